/*
 * A thin Java front for native recording code: each public method calls its matching native method
 * and passes back any result unchanged. The constructor hands nativeSetup a weak reference to this
 * object, so native code can refer to it without keeping it reachable. finalize calls
 * nativeFinalize when the object is collected.
 */
package net.qualeren.sdk.shareplus;

import java.lang.ref.WeakReference;

public class JMediaPlus {
    private static final String TAG = JMediaPlus.class.getName();

    public JMediaPlus() {
        nativeSetup(new WeakReference<JMediaPlus>(this));
    }

    public void guessVideoQuality() {
        nativeGuessVideoQuality();
    }

    public int startRecord() {
        return nativeStartRecord();
    }

    public void pauseRecord() {
        nativePauseRecord();
    }

    public void resumeRecord() {
        nativeResumeRecord();
    }

    public void stopRecord() {
        nativeStopRecord();
    }

    public void takeScreenshot() {
        nativeTakeScreenshot();
    }

    public long getTotalTimesMs() {
        return nativeGetTotalTimesMs();
    }

    private native void nativeGuessVideoQuality();

    private native int nativeStartRecord();

    private native void nativePauseRecord();

    private native void nativeResumeRecord();

    private native void nativeStopRecord();

    private native void nativeTakeScreenshot();

    private native long nativeGetTotalTimesMs();

    private native void nativeFinalize();

    private native void nativeSetup(Object mediaPlus_this);

    @Override
    protected void finalize() {
        nativeFinalize();
    }
}
