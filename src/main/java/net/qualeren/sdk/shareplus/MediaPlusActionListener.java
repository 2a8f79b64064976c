/*
 * Turns action bundles into recorder work, keyed by the integer stored under "mediaplus_action".
 * Quality, screenshot and quality-guess actions are handled here directly. Start, stop, pause and
 * resume actions are mapped to SharePlus event codes and posted through postEventFromNative with
 * zero arguments and a null object. Unknown ids are ignored.
 */
package net.qualeren.sdk.shareplus;

import android.os.Bundle;
import android.util.Log;

import net.qualeren.sdk.listener.ActionListener;

public class MediaPlusActionListener extends ActionListener {
    private static final String TAG = MediaPlusActionListener.class.getName();

    /**
     * May be null. Each call through it is guarded, so with null the screenshot and quality-guess
     * actions do nothing.
     */
    private JMediaPlus mMediaPlus;

    public MediaPlusActionListener(JMediaPlus mediaPlus) {
        mMediaPlus = mediaPlus;
    }

    @Override
    public void onAction(Bundle action) {
        // getInt returns 0 when the key is missing; 0 falls to the default case and nothing
        // happens.
        int actionId = action.getInt("mediaplus_action");
        Log.d(TAG, "mediaplus_action = " + actionId);

        int eventCode = 0;

        // Cases that return finish the action here, while cases that break share the single post
        // below. Example: 73 selects ACTION_PAUSE_RECORD, which is then posted.
        switch (actionId) {
            case 76:
                onSetVideoQuality(action);
                return;
            case 80:
                onTakeScreenshot();
                return;
            case 81:
                onGuessVideoQuality();
                return;
            case 71:
                eventCode = SharePlus.ACTION_START_RECORD;
                break;
            case 72:
                eventCode = SharePlus.ACTION_STOP_RECORD;
                break;
            case 73:
                eventCode = SharePlus.ACTION_PAUSE_RECORD;
                break;
            case 74:
                eventCode = SharePlus.ACTION_RESUME_RECORD;
                break;
            default:
                return;
        }

        SharePlus.postEventFromNative(eventCode, 0, 0, null);
    }

    private void onStartRecord() {
        if (mMediaPlus != null) {
            mMediaPlus.startRecord();
        }
    }

    private void onStopRecord() {
        if (mMediaPlus != null) {
            mMediaPlus.stopRecord();
        }
    }

    private void onPauseRecord() {
        if (mMediaPlus != null) {
            mMediaPlus.pauseRecord();
        }
    }

    private void onResumeRecord() {
        if (mMediaPlus != null) {
            mMediaPlus.resumeRecord();
        }
    }

    private void onSetVideoQuality(Bundle action) {
        // Defaults to 0 when the bundle has no "video-quality" entry.
        int videoQulity = action.getInt("video-quality", 0);

        SharePlus.getInstance().setVideoQuality(videoQulity);
    }

    private void onTakeScreenshot() {
        if (mMediaPlus != null) {
            mMediaPlus.takeScreenshot();
        }
    }

    private void onGuessVideoQuality() {
        if (mMediaPlus != null) {
            mMediaPlus.guessVideoQuality();
        }
    }

}
