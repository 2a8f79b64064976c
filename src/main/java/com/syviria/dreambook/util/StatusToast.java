package com.syviria.dreambook.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts for download status, which is reported from worker threads: shown on the main thread.
 */
public class StatusToast {

    public static void startStatusToast(Context context, final String message, final int duration) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, duration).show();
            }
        });
    }
}
