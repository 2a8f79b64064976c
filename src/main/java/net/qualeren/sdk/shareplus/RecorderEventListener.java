/*
 * Receives result bundles with "what", "arg1", "arg2" and "ext" entries, as ResultReceiver builds
 * them, and routes each code to the matching listener held by the SharePlus singleton. Start and
 * stop pass arg1, arg2 and ext along, error passes arg1, screenshot passes ext, and pause and
 * resume pass nothing. Each notify step logs first and calls the listener only if one is set, so
 * events with no registered listener are dropped. Code 114 and unknown codes do nothing.
 */
package net.qualeren.sdk.shareplus;

import android.os.Bundle;
import android.util.Log;

import com.aipai.recnow.RecNow;

import net.qualeren.sdk.listener.ResultListener;

public class RecorderEventListener extends ResultListener {
    private static final String TAG = "net.qualeren.sdk.shareplus.b";

    @Override
    public void onResult(Bundle result) {
        // Missing int keys read as 0 and a missing "ext" reads as null, so a bundle without "what"
        // falls to the default case.
        int code = result.getInt("what");
        int detail = result.getInt("arg1");
        int arg2 = result.getInt("arg2");
        String ext = result.getString("ext");

        switch (code) {
            case 99:
                notifyRecorderPaused();
                break;
            case 100:
                notifyRecorderResumed();
                break;
            case 97:
                // For start and stop, arg1 and arg2 reach the listener as width and height.
                notifyRecorderStarted(detail, arg2, ext);
                break;
            case 98:
                notifyRecorderStopped(detail, arg2, ext);
                break;
            case 101:
                notifyRecorderError(detail);
                break;
            case 113:
                notifyScreenshotSaved(ext);
                break;
            case 114:
                notifyUnhandled(detail);
                break;
            default:
                break;
        }
    }

    private void notifyUnhandled(int detail) {
    }

    private void notifyScreenshotSaved(String path) {
        Log.d(TAG, "screenshot ok: " + path);

        RecNow.OnScreenshotListener listener = SharePlus.getInstance().getOnScreenshotListener();
        if (listener != null) {
            listener.onOver(path);
        }
    }

    private void notifyRecorderError(int detail) {
        Log.d(TAG, "recorder error");
        RecNow.OnErrorListener listener = SharePlus.getInstance().getOnErrorListener();
        if (listener != null) {
            listener.onError(detail);
        }
    }

    private void notifyRecorderResumed() {
        Log.d(TAG, "recorder resume");

        RecNow.OnResumeListener listener = SharePlus.getInstance().getOnResumeListener();
        if (listener != null) {
            listener.onResume();
        }
    }

    private void notifyRecorderPaused() {
        Log.d(TAG, "recorder pause");
        RecNow.OnPauseListener listener = SharePlus.getInstance().getOnPauseListener();
        if (listener != null) {
            listener.onPause();
        }
    }

    private void notifyRecorderStopped(int width, int height, String gifPath) {
        Log.d(TAG, "recorder stop: " + width + "x" + height + " " + gifPath);

        RecNow.OnStopListener listener = SharePlus.getInstance().getOnStopListener();
        if (listener != null) {
            listener.onStop(width, height, gifPath);
        }
    }

    private void notifyRecorderStarted(int width, int height, String filepath) {
        Log.d(TAG, "recorder start: " + width + "x" + height + " " + filepath);

        RecNow.OnStartListener listener = SharePlus.getInstance().getOnStartListener();
        if (listener != null) {
            listener.onStart(width, height, filepath);
        }
    }
}
