/*
 * On the recorder's start callback, relabels the panel's start button to Stop and marks the panel
 * as recording.
 */
package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Shows a started recording on the panel.
 */
class StartListenerAdapter implements RecNow.OnStartListener {
	final ControlPanel panel;

	StartListenerAdapter(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onStart(int width, int height, String path) {
		panel.startButton.setText("Stop");
		panel.recording = true;
	}
}
