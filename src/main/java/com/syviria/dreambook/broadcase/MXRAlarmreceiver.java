/*
 * Opens the rest screen when a broadcast with the action "mxr_alarm" arrives and ignores every
 * other action.
 */
package com.syviria.dreambook.broadcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syviria.dreambook.activity.DurationReminderActivity;

public class MXRAlarmreceiver extends BroadcastReceiver {
    public MXRAlarmreceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("mxr_alarm")) {
            // Reading time is up (ApiClient set the alarm): show the rest screen.
            Intent restIntent = new Intent(context, DurationReminderActivity.class);
            // A receiver's context is not an activity, so the rest screen has to be started in a
            // new task for startActivity to work here.
            restIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(restIntent);
        }
    }

}
