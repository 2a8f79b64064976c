/*
 * Each click asks the SharePlus singleton for quality level 2, whichever view was clicked.
 */
package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Sets the video quality to 2 (UVQ).
 */
class UvqClickListener implements View.OnClickListener {
	final ControlPanel panel;

	UvqClickListener(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onClick(View v) {
		SharePlus.getInstance().setVideoQuality(2);
	}
}
