/*
 * Shows a Toast and cancels it after cnt milliseconds using a one-shot Timer; the task also
 * cancels the Timer, which ends the Timer's thread.
 */
package com.syviria.dreambook.util;

import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ToastUtils {

    public static void showToast(final Toast toast, int cnt) {
        final Timer timer = new Timer();

        toast.show();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);


    }
}
