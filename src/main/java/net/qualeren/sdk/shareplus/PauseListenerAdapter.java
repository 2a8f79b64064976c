package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Shows a paused recording on the panel.
 */
class PauseListenerAdapter implements RecNow.OnPauseListener {
	final ControlPanel panel;

	PauseListenerAdapter(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onPause() {
		panel.pauseButton.setText("Resume");
		panel.paused = true;
	}
}
