package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in one preferences file (alarm time, rest counts, age upload flag,
 * home/voice flags, bound device ids …).
 */
public class PreferenceUtil {

    private static final String PREFS_NAME = "dreambook_preferences";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static int getCount(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    /**
     * The device id bound to a user, stored under the user id; read back with getString(userId).
     */
    public static void saveBindInfo(Context context, String userId, String deviceId) {
        putString(context, userId, deviceId);
    }
}
