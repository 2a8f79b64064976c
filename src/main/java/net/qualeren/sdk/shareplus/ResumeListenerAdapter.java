package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Shows a resumed recording on the panel.
 */
class ResumeListenerAdapter implements RecNow.OnResumeListener {
	final ControlPanel panel;

	ResumeListenerAdapter(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onResume() {
		panel.pauseButton.setText("Pause");
		panel.paused = false;
	}
}
