/*
 * Lazily created singleton that writes a shelf book's updateState flag into the Book table row
 * whose guid matches.
 */
package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;

/**
 * The update flag of a shelf book: Book.updateState 1 = an update is waiting, 0 = none.
 */
public class BookOpenManager {

    private static BookOpenManager instance;

    private BookOpenManager() {
    }

    public static synchronized BookOpenManager getInstance() {
        if (instance == null) {
            instance = new BookOpenManager();
        }
        return instance;
    }

    public void setBookUpdateState(Context context, String bookGuid, int updateState) {
        ContentValues values = new ContentValues();
        values.put("updateState", updateState);
        // When the GUID is not on the shelf no row matches and nothing is inserted; the
        // updated-row count is dropped.
        DatabaseHelper.getInstance(context).updateRows(DatabaseHelper.TableName.bookTable,
                values, "guid=?", new String[]{bookGuid});
    }
}
