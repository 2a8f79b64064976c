package com.syviria.mcl;

/**
 * Told by mclCamera whether the camera opened.
 */
public interface IMXRCameraListener {

	void onCameraOpenFailed(String msg);

	void onCameraOpenCompleted();
}
