/*
 * Schedules the rest reminder and answers a few device lookups. Each start first cancels, then
 * reads alarm_time (default 600 seconds) and, if it is positive, sets one RTC_WAKEUP broadcast
 * that far ahead, so repeated starts never stack alarms. The paired hooks (foreground/background,
 * begin/end of a setting change, rest start/stop) each map to one start or one cancel. A begin or
 * a rest start therefore leaves no alarm until its matching end or stop.
 */
package com.syviria.dreambook.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.syviria.dreambook.broadcase.MXRAlarmreceiver;

/**
 * Hooks for the rest reminder: while the app is in the foreground an "mxr_alarm" broadcast is
 * set to go off after the "alarm_time" setting (seconds, 0 = never); going to the background,
 * resting or changing the setting cancels it. Also a few device facts.
 */
public class ApiClient {

    private static final String ALARM_ACTION = "mxr_alarm";
    private static final String ALARM_TIME_KEY = "alarm_time";
    private static final int DEFAULT_ALARM_TIME = 600;

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, MXRAlarmreceiver.class);
        intent.setAction(ALARM_ACTION);
        // The same component, action and request code 0 give an equal PendingIntent on every call,
        // so cancel matches the one set earlier.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void startAlarm(Context context) {
        cancelAlarm(context);
        int seconds = PreferenceUtil.getInt(context, ALARM_TIME_KEY, DEFAULT_ALARM_TIME);
        // Zero or a negative setting leaves no alarm, since the cancel above already ran.
        if (seconds <= 0) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 1000L forces long arithmetic. With the default 600 this is 600000 ms ahead, and
        // values above about 2.1 million seconds would overflow int.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L,
                alarmIntent(context));
    }

    private static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    public static void onAppForeground(Context context) {
        startAlarm(context);
    }

    public static void onAppBackground(Context context) {
        cancelAlarm(context);
    }

    public static void beginAlarmUpdate(Context context) {
        cancelAlarm(context);
    }

    public static void endAlarmUpdate(Context context) {
        startAlarm(context);
    }

    public static void onRestStart(Context context) {
        cancelAlarm(context);
    }

    public static void onRestStop(Context context) {
        startAlarm(context);
    }

    /**
     * Whether the user lets the screen rotate with the device.
     */
    public static boolean isAutoRotate(Context context) {
        // A missing setting reads as 0, so the result is false.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isAutoOrientation(Context context) {
        return isAutoRotate(context);
    }

    public static String getPackageKey() {
        return AppContextHolder.getContext().getPackageName();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
