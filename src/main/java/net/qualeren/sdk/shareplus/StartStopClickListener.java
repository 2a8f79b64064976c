/*
 * Toggles recording from the panel's Start button. When idle, it starts the recorder and only on a
 * zero return relabels the button Stop and sets panel.recording. When recording, it logs the
 * recorded time, stops the recorder, and resets the label and the flag.
 */
package net.qualeren.sdk.shareplus;

import android.util.Log;
import android.view.View;

import com.aipai.recnow.RecNow;

class StartStopClickListener implements View.OnClickListener {
	final ControlPanel panel;

		StartStopClickListener(ControlPanel cp) {
			panel = cp;
		}

        @Override
        public void onClick(View v) {
            if (!panel.recording) {
                int ret = RecNow.startRecord();
                
                // A nonzero result leaves the panel idle, so the next click tries to start again.
                if (ret != 0) {
                    return;
                }

                panel.startButton.setText("Stop");
                panel.recording = true;
            } else {
                Log.d(ControlPanel.TAG, "videoTimes: " + RecNow.getVideoTimesMs());
                RecNow.stopRecord();
                panel.startButton.setText("Start");
                panel.recording = false;
            }
        }


    }
