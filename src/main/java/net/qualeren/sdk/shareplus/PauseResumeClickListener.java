/*
 * Toggles pause and resume from the panel's Pause button. Clicks are ignored while the panel is
 * not recording; otherwise it calls the recorder's pause or resume, relabels pauseButton and flips
 * panel.paused at once, without waiting for a callback.
 */
package net.qualeren.sdk.shareplus;

import android.view.View;

import com.aipai.recnow.RecNow;

class PauseResumeClickListener implements View.OnClickListener {
        final ControlPanel panel;

        PauseResumeClickListener(ControlPanel cp) {
			panel = cp;
		}


        @Override
        public void onClick(View v) {
            if (!panel.recording) {
                return ;
            }

            if (!panel.paused) {
                RecNow.pauseRecord();
                panel.pauseButton.setText("Resume");
                panel.paused = true;
            } else {
                RecNow.resumeRecord();
                panel.pauseButton.setText("Pause");
                panel.paused = false;
            }
        }
    }
