/*
 * Writes and reads the deviceId column of the user table, keyed by userID, and checks whether a
 * row with userID "0" exists. Each method goes through the DatabaseHelper singleton for the given
 * context. The reading methods close their cursor in finally and turn exceptions into null or
 * false.
 */
package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 负责用户设备 ID 的持久化写入与读取。
 */
public class UserDeviceStore {
    private static UserDeviceStore instance;

    private UserDeviceStore() {
    }

    /**
     * synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized UserDeviceStore getInstance() {
        if (instance == null) {
            instance = new UserDeviceStore();
        }
        return instance;
    }

    public int updateDeviceId(Context context, String userId, String deviceId) {
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        // Returns whatever updateRows returns for the rows matching this userID.
        return DatabaseHelper.getInstance(context).updateRows(
                DatabaseHelper.TableName.userTable,
                values,
                "userID=?",
                new String[]{userId}
        );
    }

    public String getDeviceId(Context context, String userId) {
        String deviceId = null;
        Cursor cursor = null;
        try {
            // Only the first matching row is read.
            cursor = DatabaseHelper.getInstance(context).queryRows(
                    DatabaseHelper.TableName.userTable,
                    new String[] {"deviceId"},
                    "userID=?",
                    new String[]{userId},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                // deviceId stays null when no row matches, when the column holds null, or when the
                // query throws.
                deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceId;
    }

    public boolean hasLoginUser(Context context) {
        Cursor cursor = null;
        try {
            // A null projection selects all columns; only whether some row has userID "0" matters.
            cursor = DatabaseHelper.getInstance(context).queryRows(
                    DatabaseHelper.TableName.userTable,
                    null,
                    "userID=?",
                    new String[]{"0"},
                    null,
                    null,
                    null
            );
            // The result is computed before the finally block closes the cursor.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
