package com.syviria.dreambook.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Short toasts on the application context; the static makers return the Toast for the caller to
 * show.
 */
public class ToastUtil {

    private static ToastUtil instance;

    public static ToastUtil getInstance() {
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    public static Toast makeToast(String message) {
        return Toast.makeText(AppContextHolder.getContext(), message, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(String message) {
        return makeToast(message);
    }

    public static Toast showMessage(String message) {
        return makeToast(message);
    }

    /**
     * A tip shows in the middle of the screen.
     */
    public static Toast makeTipToast(String message) {
        Toast toast = makeToast(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    public void showToastRes(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }
}
