package com.syviria.dreambook.util;

import android.content.Context;

import com.syviria.dreambook.util.account.DatabaseHelper;

/**
 * Used by the age pages when nobody is logged in: tells the listener whether a user id is
 * known yet.
 */
public class AgeDialogManager {

    public static void show(Context context, AgeDialogListener listener) {
        if (DatabaseHelper.getInstance(context).getLoginUserId() != 0) {
            listener.onUserIdSuccess();
        } else {
            listener.onDetailFailed();
        }
    }

    public interface AgeDialogListener {
        void onUserIdSuccess();

        void onDetailFailed();
    }
}
