/*
 * Records serial numbers in the SerialUnlock table through DatabaseHelper and answers whether one
 * is already recorded. bindSerialNum asks isSerialUnlocked first, so a serial that is already
 * recorded is not inserted again.
 */
package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Serial numbers of books unlocked by binding an account, kept in the SerialUnlock table.
 */
public class SerialBindManager {

    private static SerialBindManager instance;

    private SerialBindManager() {
    }

    public static synchronized SerialBindManager getInstance() {
        if (instance == null) {
            instance = new SerialBindManager();
        }
        return instance;
    }

    public void bindSerialNum(Context context, String serialNum) {
        // A null serial returns here, before isSerialUnlocked would bind it as a query argument.
        if (serialNum == null || isSerialUnlocked(context, serialNum)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("serialNum", serialNum);
        DatabaseHelper.getInstance(context).insertRow(DatabaseHelper.TableName.serialUnlockTable, values);
    }

    public boolean isSerialUnlocked(Context context, String serialNum) {
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).queryRows(
                    DatabaseHelper.TableName.serialUnlockTable,
                    new String[]{"id"},
                    "serialNum=?",
                    new String[]{serialNum},
                    null,
                    null,
                    null
            );
            // Only the presence of a first row matters: one or more matching rows give true, none
            // gives false.
            return cursor != null && cursor.moveToFirst();
        } finally {
            // Closing in finally releases the cursor even when the query or moveToFirst throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
