/*
 * Stores quiz unlock flags and plain string values in one shared-preferences file named
 * "unlocktest", always opened through the application context in multi-process mode. A lock flag
 * lives under the key and id joined with no separator, so setUnlocked, setLocked and isUnlocked
 * must get the same pair to reach the same entry; key "test" with id "12" gives the entry
 * "test12". Every write uses commit, which writes before returning.
 */
package com.syviria.dreambook.util.book;

import android.content.Context;
import android.content.SharedPreferences;

public class UnlockTestPrefs {

    private static final String UNLOCK_TEST_PRE = "unlocktest";

    public static String getValue(Context context, String key) {
        Context theApp = context.getApplicationContext();
        SharedPreferences preferences = theApp.getSharedPreferences(UnlockTestPrefs.UNLOCK_TEST_PRE, Context.MODE_MULTI_PROCESS);
        // Returns an empty string when nothing was stored under key.
        return preferences.getString(key, "");
    }

    public static void putValue(Context context, String key, String value) {
        Context theApp = context.getApplicationContext();
        SharedPreferences preferences = theApp.getSharedPreferences(UnlockTestPrefs.UNLOCK_TEST_PRE, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setUnlocked(Context context, String key, String id) {
        Context theApp = context.getApplicationContext();
        SharedPreferences preferences = theApp.getSharedPreferences(UnlockTestPrefs.UNLOCK_TEST_PRE, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key + id, true);
        editor.commit();
    }

    public static void setLocked(Context context, String key, String id) {
        Context theApp = context.getApplicationContext();
        SharedPreferences preferences = theApp.getSharedPreferences(UnlockTestPrefs.UNLOCK_TEST_PRE, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores false rather than removing the entry; isUnlocked treats it the same as an entry
        // never written.
        editor.putBoolean(key + id, false);
        editor.commit();
    }

    public static boolean isUnlocked(Context context, String key, String id) {
        Context theApp = context.getApplicationContext();
        SharedPreferences preferences = theApp.getSharedPreferences(UnlockTestPrefs.UNLOCK_TEST_PRE, Context.MODE_MULTI_PROCESS);
        // Defaults to false, so an id counts as locked until setUnlocked has run for it.
        return preferences.getBoolean(key + id, false);
    }
}
