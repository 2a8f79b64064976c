/*
 * Each click asks the SharePlus singleton for quality level 0, whichever view was clicked.
 */
package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Sets the video quality to 0 (SVQ).
 */
class SvqClickListener implements View.OnClickListener {
	final ControlPanel panel;

	SvqClickListener(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onClick(View v) {
		SharePlus.getInstance().setVideoQuality(0);
	}
}
