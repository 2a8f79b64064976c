// Stand-in for the aipai RecNow facade: hands each call on to the bundled SharePlus recorder SDK.
package com.aipai.recnow;

import android.app.Application;
import android.os.Bundle;

import net.qualeren.sdk.AddonHost;
import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.shareplus.SharePlus;

public class RecNow {

    public interface OnInitListener {
        void onInit(int code);
    }

    public interface OnStartListener {
        void onStart(int width, int height, String path);
    }

    public interface OnStopListener {
        void onStop(int width, int height, String path);
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnResumeListener {
        void onResume();
    }

    public interface OnErrorListener {
        void onError(int code);
    }

    public interface OnScreenshotListener {
        void onOver(String path);
    }

    /** Starts the add-on host from the manifest meta-data, then the recorder with the same settings. */
    public static void initializeWithApplication(Application app, OnInitListener listener) {
        AddonHost host = Invoker.initializeWithApplication(app, null, listener);
        if (host != null) {
            SharePlus.setup(app, host.getExtra(), listener);
        }
    }

    public static int startRecord() {
        return SharePlus.getInstance().startRecord();
    }

    public static void stopRecord() {
        SharePlus.getInstance().stopRecord();
    }

    public static void pauseRecord() {
        SharePlus.getInstance().pauseRecord();
    }

    public static void resumeRecord() {
        SharePlus.getInstance().resumeRecord();
    }

    public static long getVideoTimesMs() {
        return SharePlus.getInstance().getVideoTimesMs();
    }

    public static void setOnStartListener(OnStartListener listener) {
        SharePlus.getInstance().setOnStartListener(listener);
    }

    public static void setOnStopListener(OnStopListener listener) {
        SharePlus.getInstance().setOnStopListener(listener);
    }

    public static void setOnPauseListener(OnPauseListener listener) {
        SharePlus.getInstance().setOnPauseListener(listener);
    }
}
