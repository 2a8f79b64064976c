/*
 * Keeps a user's hot point count in two places: the user table in the database, and a shared
 * preferences file where it is stored encrypted under a per-user key. getLoginHotPointCount and
 * updateHotPointCount work on the database column, while getHotPointCount and saveHotPointCount
 * encrypt and decrypt the preferences value through ResponseDecoder. No method here copies one
 * store into the other, so each must be written on its own. Failures are printed and become a
 * count of 0 or a skipped write.
 */
package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.syviria.dreambook.util.ResponseDecoder;

/**
 * 管理用户的书币（热点币）持久化状态。
 */
public class UserCoinStore {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static UserCoinStore instance;

    private final String prefName = "user_coin";
    /**
     * Used as a prefix: for user "42" the preferences key becomes "DeltaHotPointCount_42".
     */
    private final String hotPointKey = "DeltaHotPointCount";

    private UserCoinStore() {
    }

    public static UserCoinStore getInstance() {
        if (instance == null) {
            instance = new UserCoinStore();
        }
        return instance;
    }

    public int getLoginHotPointCount(Context context) {
        int count = 0;
        Cursor cursor = null;
        try {
            // Only rows with isLogin equal to "1" are selected, and only the first one is read; if
            // none matches, 0 is returned.
            cursor = DatabaseHelper.getInstance(context).queryRows(
                    DatabaseHelper.TableName.userTable,
                    new String[] {"hotPointCount"},
                    "isLogin=?",
                    new String[] {"1"},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("hotPointCount"));
            }
        } catch (Exception e) {
            // Any exception, including one from a missing column, leaves the count at 0.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public int getHotPointCount(Context context, String userId) {
        int hotPointCount = 0;
        // Opens the same file and key format that saveHotPointCount writes.
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        String key = String.format("%s_%s", hotPointKey, userId);
        // A missing key yields the default "0", which is then passed through decrypt like a stored
        // value; if decrypting fails or gives empty text, the result stays 0.
        String countStr = pref.getString(key, "0");
        try {
            countStr = ResponseDecoder.decrypt(countStr);
            if (!TextUtils.isEmpty(countStr)) {
                // Decrypted text that is not a number throws NumberFormatException, which is
                // caught below, so 0 is returned.
                hotPointCount = Integer.parseInt(countStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hotPointCount;
    }

    public void saveHotPointCount(Context context, int hotPointCount, int userId) {
        try {
            String key = String.format("%s_%s", hotPointKey, userId);
            // The count is stored as an encrypted decimal string, never as an int.
            String content = ResponseDecoder.encryptString(String.valueOf(hotPointCount), true);
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
            // commit() writes synchronously; its boolean result is ignored.
            pref.edit().putString(key, content).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateHotPointCount(Context context, int hotPointCount, String userId) {
        ContentValues cv = new ContentValues();
        cv.put("hotPointCount", hotPointCount);
        // Only the hotPointCount column of the row whose userID matches is changed, and exceptions
        // are not caught here.
        DatabaseHelper.getInstance(context).updateRows(
                DatabaseHelper.TableName.userTable,
                cv,
                "userID=?",
                new String[]{userId}
        );
    }
}
