/*
 * On the recorder's stop callback, returns both panel buttons to their idle labels and clears the
 * recording and paused flags together.
 */
package net.qualeren.sdk.shareplus;

import com.aipai.recnow.RecNow;

/**
 * Shows a stopped recording on the panel.
 */
class StopListenerAdapter implements RecNow.OnStopListener {
	final ControlPanel panel;

	StopListenerAdapter(ControlPanel cp) {
		panel = cp;
	}

	@Override
	public void onStop(int width, int height, String path) {
		panel.startButton.setText("Start");
		panel.pauseButton.setText("Pause");
		panel.recording = false;
		panel.paused = false;
	}
}
