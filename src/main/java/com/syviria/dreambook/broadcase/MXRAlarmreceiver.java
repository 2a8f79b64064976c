package com.syviria.dreambook.broadcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives alarm broadcasts; only an intent whose action is "mxr_alarm" is matched.
 */
public class MXRAlarmreceiver extends BroadcastReceiver {
    public MXRAlarmreceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("mxr_alarm")) {
        }
    }

}
