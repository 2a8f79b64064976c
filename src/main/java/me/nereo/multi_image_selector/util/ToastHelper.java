/*
 * Keeps a single app-wide toast: each showToast cancels the one before it, uses the long length
 * above 2000 ms and the short one otherwise, and cancels the new toast after durationMs through a
 * main-looper handler.
 */
package me.nereo.multi_image_selector.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time for a given number of milliseconds.
 */
public class ToastHelper {

    private static ToastHelper instance;
    private Toast toast;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so two threads calling it first cannot create two instances.
     */
    public synchronized static ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void showToast(Context context, String text, long durationMs) {
        if (toast != null) {
            toast.cancel();
        }
        final Toast shown = Toast.makeText(context.getApplicationContext(), text,
                durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast = shown;
        shown.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.cancel();
            }
        }, durationMs);
    }
}
