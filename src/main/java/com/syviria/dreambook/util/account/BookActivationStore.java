package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;

import java.util.List;

/**
 * Book activations in the Activation table, one row per book GUID. A book counts as activated
 * only while its row holds activatState 0; the column defaults to 201000 (not activated).
 */
public class BookActivationStore {

    private static BookActivationStore instance;

    private BookActivationStore() {
    }

    public static synchronized BookActivationStore getInstance() {
        if (instance == null) {
            instance = new BookActivationStore();
        }
        return instance;
    }

    public boolean isActivated(Context context, String bookGuid) {
        if (bookGuid == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).queryRows(
                    DatabaseHelper.TableName.activationTable,
                    new String[]{"id"},
                    "bookGUID=? AND activatState=?",
                    new String[]{bookGuid, "0"},
                    null,
                    null,
                    null
            );
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the activation, replacing the stored state of the same book. A null activation or
     * one without a GUID is ignored.
     */
    public void saveActivation(Context context, BookActivation activation) {
        if (activation == null || activation.getBookGUID() == null) {
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("userID", activation.getUserID());
        values.put("deviceID", activation.getDeviceID());
        values.put("activationCode", activation.getActivationCode());
        values.put("bookGUID", activation.getBookGUID());
        values.put("activatState", activation.getActivatState());
        int updated = helper.updateRows(DatabaseHelper.TableName.activationTable, values,
                "bookGUID=?", new String[]{activation.getBookGUID()});
        if (updated <= 0) {
            helper.insertRow(DatabaseHelper.TableName.activationTable, values);
        }
    }

    public void saveActivations(Context context, List<BookActivation> activations) {
        for (BookActivation activation : activations) {
            saveActivation(context, activation);
        }
    }

    /**
     * Marks a book bought or unlocked on this device as activated.
     */
    public void saveBook(Context context, Book book) {
        if (book == null) {
            return;
        }
        BookActivation activation = new BookActivation();
        activation.setBookGUID(book.getGUID());
        activation.setActivatState(0);
        saveActivation(context, activation);
    }

    /**
     * Drops every stored activation (on logout).
     */
    public void reset(Context context) {
        DatabaseHelper.getInstance(context).deleteRows(DatabaseHelper.TableName.activationTable, null, null);
    }
}
