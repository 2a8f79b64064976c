// Stand-in for the JPush SDK's Logger (cn.jpush.android.util): the SDK's messages are hidden from its callers, so the calls log only their level.
package cn.jpush.android.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "JPush";

    public static void verbose() {
        Log.v(TAG, "verbose");
    }

    public static void debug() {
        Log.d(TAG, "debug");
    }

    public static void info() {
        Log.i(TAG, "info");
    }

    public static void warn() {
        Log.w(TAG, "warn");
    }

    public static void error() {
        Log.e(TAG, "error");
    }

    public static void exception() {
        Log.e(TAG, "exception");
    }

    public static void ioException() {
        Log.e(TAG, "io exception");
    }

    public static void write(String tag, String message) {
        Log.w(tag, message);
    }
}
