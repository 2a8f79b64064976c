package net.qualeren.sdk.shareplus;

import android.view.View;

/**
 * Held by ControlPanel but attached to no button.
 */
class UnusedClickListener implements View.OnClickListener {
	final ControlPanel panel;

	UnusedClickListener(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onClick(View v) {
	}
}
