/*
 * Each click asks the SharePlus singleton for quality level 1, whichever view was clicked.
 */
package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Sets the video quality to 1 (HVQ).
 */
class HvqClickListener implements View.OnClickListener {
	final ControlPanel panel;

	HvqClickListener(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onClick(View v) {
		SharePlus.getInstance().setVideoQuality(1);
	}
}
