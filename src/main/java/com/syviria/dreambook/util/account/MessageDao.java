package com.syviria.dreambook.util.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.Reply;

import java.util.List;

/**
 * Local read and delete state of the message centre's letters (msgType 0) and replies
 * (msgType 1), kept in the InboxRecord table under the message's key.
 */
public class MessageDao {

    private static MessageDao instance;

    private final DatabaseHelper helper;

    private MessageDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    public static synchronized MessageDao getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDao(context);
        }
        return instance;
    }

    /**
     * Records a message fetched from the server and returns its local id, or -1 when the user
     * deleted it locally. A message seen before with another latest time counts as unread again.
     */
    public synchronized int insertMessage(int userId, String msgId, int msgType, String latestTime) {
        String[] args = {msgId, String.valueOf(userId), String.valueOf(msgType)};
        Cursor cursor = helper.queryRows(DatabaseHelper.TableName.inboxRecordTable, null,
                "msgID=? AND userID=? AND msgType=?", args, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                if (cursor.getInt(cursor.getColumnIndex("hasDelete")) == 1) {
                    return -1;
                }
                String storedTime = cursor.getString(cursor.getColumnIndex("latestTime"));
                if (latestTime != null && !latestTime.equals(storedTime)) {
                    ContentValues values = new ContentValues();
                    values.put("latestTime", latestTime);
                    values.put("hasRead", 0);
                    helper.updateRows(DatabaseHelper.TableName.inboxRecordTable, values, "id=?",
                            new String[]{String.valueOf(id)});
                }
                return id;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("msgID", msgId);
        values.put("userID", userId);
        values.put("msgType", msgType);
        values.put("latestTime", latestTime);
        return (int) helper.insertRow(DatabaseHelper.TableName.inboxRecordTable, values);
    }

    /**
     * Sets the delete and read flags of one message, or of all the user's messages of this type
     * when msgId is empty. A flag of -1 is left unchanged.
     */
    public void updateMessageStatus(String msgId, int userId, int msgType, int hasDelete, int hasRead) {
        ContentValues values = new ContentValues();
        if (hasDelete != -1) {
            values.put("hasDelete", hasDelete);
        }
        if (hasRead != -1) {
            values.put("hasRead", hasRead);
        }
        if (values.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(msgId)) {
            helper.updateRows(DatabaseHelper.TableName.inboxRecordTable, values, "userID=? AND msgType=?",
                    new String[]{String.valueOf(userId), String.valueOf(msgType)});
        } else {
            helper.updateRows(DatabaseHelper.TableName.inboxRecordTable, values,
                    "msgID=? AND userID=? AND msgType=?",
                    new String[]{msgId, String.valueOf(userId), String.valueOf(msgType)});
        }
    }

    /**
     * Stores the read state of letters that are shown as read (the user's own).
     */
    public void saveMessages(List<Letter> letters, int msgType, int userId) {
        for (Letter letter : letters) {
            if (letter.getmHasread() == 1) {
                updateMessageStatus(letter.getmMessageListID() + "", userId, msgType, -1, 1);
            }
        }
    }

    public void insertMessages(List<Reply> replies, int msgType, int userId) {
        for (Reply reply : replies) {
            if (reply.getmHasread() == 1) {
                updateMessageStatus("" + reply.getmMsgId() + reply.getReplyMessageID(), userId, msgType, -1, 1);
            }
        }
    }

    /**
     * Unread messages of the given type (the message centre's tab) that are not deleted.
     */
    public int getNewMessageCount(int userId, int msgType) {
        Cursor cursor = helper.queryRows(DatabaseHelper.TableName.inboxRecordTable, new String[]{"id"},
                "userID=? AND msgType=? AND hasRead=0 AND hasDelete=0",
                new String[]{String.valueOf(userId), String.valueOf(msgType)}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
