/*
 * Receives JPush broadcasts and handles each one according to its intent action. Custom messages
 * and notifications are parsed from the JSON extra and passed on to registered listeners. Tapping
 * a notification opens the message center, and a custom action posts a local reminder. A static
 * key-to-listener map, filled by addMessageListener and emptied by removeMessageListener, is
 * shared by every receiver instance. For a custom message that is not a known command, a
 * background thread checks whether the pushed book is on the shelf, refreshes its detail and file
 * states, and notifies observers of any book marked as updated.
 */
package com.syviria.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.syviria.dreambook.activity.LaunchActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.model.WrapBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BadgeManager;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.NewDownloadListFetcher;
import com.syviria.dreambook.util.ObserverHub;
import com.syviria.dreambook.util.account.BookOpenManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.mxrcorp.dzyj.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {

    /**
     * Static, so listeners added through one receiver instance are seen by every broadcast. The
     * map is created on the first add and stays null until then, which is why every reader checks
     * it for null first.
     */
    private static HashMap<String, IMessageListener> messageListeners;

    /**
     * 标识app是否运行
     */
    public static boolean appRunning = false;
    /**
     * Context of the latest onReceive call. The update thread and its callbacks read it through
     * MyReceiver.this.context after onReceive has returned.
     */
    private Context context;
    /**
     * Guid the update thread is currently processing. The fetch, merge and date-check steps later
     * in the same loop pass read it.
     */
    private String currentBookGuid;
    /**
     * Guids that passed the date check in the latest update run. It is rebuilt empty at the start
     * of each run and handed to ObserverHub observers at the end.
     */
    private List<String> updatedBookGuids;
    /**
     * BookGuid taken from the latest custom message's JSON extra. The assignment is skipped when
     * the key is missing, because getString throws before it happens.
     */
    private String pushBookGuid = null;
    /**
     * Result of the new-download-list request. It changes only when onListSuccess gets a non-null
     * result, and while it is empty the merge step is skipped.
     */
    private String updateJson = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so that code running after onReceive returns can still reach a context.
        this.context = context;
        Bundle bundle = intent.getExtras();
        String extraJson = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // Stays null when the extra is empty, unparsable or an empty object. Only the
        // notification-opened branch reads it.
        String msgType = null;
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject msgobj = new JSONObject(extraJson);
                if (msgobj.length() > 0) {
                    // For example, an extra of {"messageType":" notice-message "} yields
                    // "notice-message" after trim. A missing key yields an empty string.
                    msgType = msgobj.optString("messageType", "").trim();
                }
            } catch (JSONException e) {
            }
        }
        // The action is compared against each constant in turn, so exactly one branch runs per
        // broadcast. Unmatched actions are only logged.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("JPush", "[MyReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            handleCustomMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            handleNotification(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户点击打开了通知将跳到消息页面");

            //打开自定义的Activity
            JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
            Intent notIntent = new Intent(context, NewMessageCenterActivity.class);
            Bundle notBundle = new Bundle();
            notBundle.putBoolean("newMsg", true);
            // The message center always gets newMsg=true. mMessageType is added only for these
            // three types, so any other or missing type opens the center with no type hint.
            if ("private-message".equals(msgType) || "comment-message".equals(msgType) || "notice-message".equals(msgType)) {
                notBundle.putString("mMessageType", msgType);
            }
            notIntent.putExtras(notBundle);
            // A receiver's context is not an Activity, and starting an activity from it without
            // FLAG_ACTIVITY_NEW_TASK throws.
            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(notIntent);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.e("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else if ("action_custom_notification".equals(intent.getAction())) {
            // 弹出提醒通知
            showIdleReminder(context);
        } else {
            Log.d("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 显示空闲提醒
     *
     * @param context
     */
    private void showIdleReminder(Context context) {
        // Tapping the reminder opens LaunchActivity. FLAG_IMMUTABLE stops whoever fires the
        // PendingIntent from changing the wrapped intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        // getNotification() builds the object, and the icon, defaults and flags are then set
        // directly on its fields.
        Notification notification = builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.long_not_go_alert))
                .setContentIntent(contentIntent).getNotification();
        notification.icon = R.drawable.ic_launcher;
        notification.defaults = Notification.DEFAULT_ALL;
        // Assigned rather than OR-ed, so auto-cancel is the only flag and the reminder disappears
        // once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The fixed id means a new reminder replaces one still showing instead of stacking beside
        // it.
        notificationManager.notify(1234, notification);
    }


    //Send message to the UI that show messageListener
    private void handleCustomMessage(Context context, Bundle bundle) {
        // Dispatches on the message text. "research" and "qrcodeScanned" go to onReceiveInfo,
        // "unshelve" goes to onReceiveMsg with the pushed guid, and anything else, including a
        // null message, starts the book update thread.
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String title = bundle.getString(JPushInterface.EXTRA_TITLE);
        String jsonString = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = null;
            try {
                json = new JSONObject(jsonString);
                if (json.length() > 0) {
                    // getString throws JSONException when "BookGuid" is absent. That exception is
                    // caught below, so the field is written only when the key exists.
                    pushBookGuid = json.getString("BookGuid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The literal is on the left of equals, so a null message falls through to the update
        // branch instead of throwing.
        if ("research".equals(message) || "qrcodeScanned".equals(message)) {
            if (messageListeners != null) {
                for (IMessageListener messageListener : messageListeners.values()) {
                    messageListener.onReceiveInfo(message);
                }
            }
        } else if ("unshelve".equals(message)) {
            if (messageListeners != null) {
                for (IMessageListener messageListener : messageListeners.values()) {
                    messageListener.onReceiveMsg(message, pushBookGuid, "");
                }
            }
        } else {
            // Runs the database reads and network requests off the broadcast thread. onReceive
            // returns without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i("wz", "\u6709\u53ef\u80fd\u63a5\u6536\u5230\u4e66\u672c\u7684\u66f4\u65b0\u4fe1\u606f\uff0c\u9700\u8981\u518d\u6b64\u5904\u586b\u5199\u5904\u7406\u4ee3\u7801");
                    // With no pushed guid the run ends here, and observers are not notified.
                    if (TextUtils.isEmpty(pushBookGuid))
                        return;
                    updatedBookGuids = new ArrayList<String>();
                    // Always holds just the single pushed guid, so the loop body runs at most
                    // once.
                    List<String> guids = new ArrayList<String>();
                    guids.add(pushBookGuid);
                    List<Book> booksList = DatabaseHelper.getInstance(context).getBooksByOrder();
                    // A missing or empty shelf ends the run before observers are notified.
                    if (null == booksList) return;
                    if (booksList.size() == 0) return;
                    if (guids != null) {
                        for (String guid : guids) {
                            currentBookGuid = guid;
                            boolean isShelf = false;
                            // Every shelf book is scanned. Any guid match marks the book as
                            // shelved, and a match whose load state is 0 is also removed from the
                            // download cache.
                            for (Book book : booksList) {
                                if (book.getGUID().equals(guid) && book.getLoadState() == 0) {
                                    // 未下载完成的书从下载缓存中移除
                                    DownloadCacheManager.getInstance().removeBook(book.getGUID());
                                    isShelf = true;
                                } else if (book.getGUID().equals(guid)) {
                                    isShelf = true;
                                }
                            }
                            // When the guid is not on the shelf, the loop ends and observers
                            // receive an empty list.
                            if (!isShelf)
                                continue;

                            // Holds the detail result across the callback. The callback stores
                            // whatever it receives, including null.
                            final WrapBook wrapBook = new WrapBook();
                            BookDetailFetcher.fetchBookDetail(currentBookGuid, new BookDetailFetcher.BookDetailCallback() {

                                @Override
                                public void onDetailSuccess(Book book) {
                                    wrapBook.setBook(book);
                                    if (book == null) {
                                        return;
                                    }
                                    // A fetched book is saved with load state 1 before the update
                                    // check runs.
                                    book.setLoadState(1);
                                    DatabaseHelper.getInstance(MyReceiver.this.context).saveBook(book);
                                }

                                @Override
                                public void onDetailFailed(VolleyError error) {

                                }
                            }, true);

                            // Read after fetchBookDetail returns. If the success callback has not
                            // stored a book by then, or the request failed, book is null and the
                            // whole update step is skipped.
                            Book book = wrapBook.getBook();
                            if (book != null) {
                                String bookGuid = book.getGUID();
                                if (!TextUtils.isEmpty(bookGuid)) {
                                    BookInfoStore store = new BookInfoStore();
                                    NewDownloadListFetcher.fetchNewDownloadList(bookGuid, new NewDownloadListFetcher.NewDownloadListCallback() {
                                        @Override
                                        public void onListSuccess(String result) {
                                            if (result != null) {
                                                updateJson = result;
                                            }
                                        }

                                        @Override
                                        public void onListFailed(VolleyError error) {
                                            error.printStackTrace();
                                        }
                                    }, true);
                                    // Stored file-state JSON for this book. Merging needs both
                                    // this and the fetched list.
                                    String localJson = store.getBookJson(context, currentBookGuid);
                                    // Runs only when both the fetched download list and the local
                                    // JSON are non-empty. Otherwise nothing is merged or marked.
                                    if (!TextUtils.isEmpty(updateJson) && !TextUtils.isEmpty(localJson)) {
                                        store.mergeFileStates(context, localJson, updateJson, currentBookGuid);
                                        // Compares the fetched detail's create date with the one
                                        // the database returns for this guid. Only when the
                                        // fetched date is not older is the book queued, marked
                                        // with update state 1, and given the fetched create date.
                                        if (isPushNewerThanBook(context, currentBookGuid, book.getCreateDate())) {
                                            ShelfUpdateQueue.getInstance().addUpdate(currentBookGuid);
                                            updatedBookGuids.add(currentBookGuid);
                                            BookOpenManager.getInstance().setBookUpdateState(context, currentBookGuid, 1);
                                            DatabaseHelper.getInstance(context).updateCreateDate(currentBookGuid, book.getCreateDate());
                                        }

                                        LogUtil.logDebug("finish update json");
                                    }
                                }
                            }

                            // Ends the loop after the first shelved guid, whether or not that book
                            // was marked as updated.
                            break;
                        }
                        // Observers always get the list here, which is empty when no book passed
                        // the date check.
                        ObserverHub.getInstance().notifyObservers(updatedBookGuids);
                        LogUtil.logDebug("send update listener");
                    }
                }
            }).start();
        }
    }

    /**
     * Removing an unknown key, or removing before any listener was added, does nothing.
     */
    public static void removeMessageListener(String key) {
        if (null != messageListeners) {
            messageListeners.remove(key);
        }
    }

    /**
     * Adding with an existing key replaces the earlier listener, so each key keeps one listener.
     */
    public static void addMessageListener(String key, IMessageListener listener) {
        if (null == messageListeners) {
            messageListeners = new HashMap<String, IMessageListener>();
        }
        messageListeners.put(key, listener);
    }

    /**
     * 判断推送的书本信息是否比当前书库中的版本更新
     *
     * @param bookGuid    本地书本guid
     * @param createDatea 推送书籍的创建时间
     * @return 如果推送的书籍版本更新则返回true，否则返回false
     */
    private boolean isPushNewerThanBook(Context context, String bookGuid, String createDatea) {
        String createDateb = DatabaseHelper.getInstance(context).getBookByGuid(bookGuid).getCreateDate();
        // Both strings must parse with the pattern yyyy-MM-dd HH:mm:ss. If either fails, the
        // method logs the error and returns false, so the book is not marked.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date dateA = null;
        Date dateB = null;
        try {
            dateA = sdf.parse(createDatea);
            dateB = sdf.parse(createDateb);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        long timeA = dateA.getTime();
        long timeB = dateB.getTime();
        // Equal times count as newer, so a push that carries the same create date still marks the
        // book as updated.
        return timeA >= timeB;
    }

    private void handleNotification(Context context, Bundle bundle) {
        String message = bundle.getString(JPushInterface.EXTRA_ALERT);
        String jsonString = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // An empty extra skips everything below, including the badge notification.
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = null;
            String messageTitle = null;
            String messageContent = null;
            String messageUrl = null;
            String messageType = null;
            String bookGuid = null;
            String messageId = null;
            String createrName = null;
            String createDate = null;
            String auditResult = null;
            try {
                json = new JSONObject(jsonString);
                // optString falls back to an empty string for missing keys. Invalid JSON or an
                // empty object leaves every field null, and TextUtils.isEmpty treats null and
                // empty the same way.
                if (json.length() > 0) {
                    messageTitle = json.optString("messageTitle", "");
                    messageContent = json.optString("messageContent", "");
                    messageUrl = json.optString("messageUrl", "");
                    messageType = json.optString("messageType", "");
                    bookGuid = json.optString("bookGuid", "");
                    messageId = json.optString("messageId", "");
                    createrName = json.optString("userName", "");
                    createDate = json.optString("pushTime", "");
                    auditResult = json.optString("AuditResult", "");
                }
            } catch (JSONException e) {
            }
            // 显示通知栏图标
            BadgeManager.getInstance(context).showNotification(context, bundle.getString(JPushInterface.EXTRA_ALERT), messageType);
            // Three tiers, chosen in order. Type, guid, title, content and url together make an
            // audit message; title, content and url alone make a plain message; anything else
            // leads to the no-argument onReceiveInfo.
            if (!TextUtils.isEmpty(messageType) && !TextUtils.isEmpty(bookGuid) && !TextUtils.isEmpty(messageTitle) && !TextUtils.isEmpty(messageContent) && !TextUtils.isEmpty(messageUrl)) {
                List<Message> list = new ArrayList<Message>();
                Message msg = new Message();
                msg.setMessageID(messageId);
                msg.setMessageTitle(messageTitle);
                msg.setMessageUrl(messageUrl);
                msg.setIsimportant(0);
                msg.setMessagePraise(null);
                msg.setMessageThumbImg("");
                msg.setCreateDate(createDate);
                msg.setCreaterName(createrName);
                msg.setCreaterType(null);
                list.add(0, msg);
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                int userId = db.getLoginUserId();
                List<Message> lists = db.getMessages(DatabaseHelper.TableName.inboxTable, userId);
                if (!lists.contains(messageId)) {
                }

                // AuditResult "0" or "1" sets the book's load state to 3, and "2" sets it to -4.
                // Any other value leaves the load state unchanged.
                if ("0".equals(auditResult) || "1".equals(auditResult))
                    db.updateLoadState(bookGuid, 3);
                else if ("2".equals(auditResult))
                    db.updateLoadState(bookGuid, -4);
                // The message is stored under the login user id, converted to a string.
                AppUtils.getInstance().saveMessage(context, String.valueOf(userId), auditResult, messageContent, messageUrl, messageId);
                if (messageListeners != null) {
                    for (IMessageListener messageListener : messageListeners.values()) {
                        messageListener.onReceiveMsg(messageTitle, messageContent, messageUrl, auditResult, bookGuid);
                    }
                }

            } else if (!TextUtils.isEmpty(messageTitle) && !TextUtils.isEmpty(messageContent) && !TextUtils.isEmpty(messageUrl)) {
                if (messageListeners != null) {
                    for (IMessageListener messageListener : messageListeners.values()) {
                        messageListener.onReceiveMsg(messageTitle, messageContent, messageUrl);
                    }
                }
            } else if (messageListeners != null && messageListeners.size() > 0) {
                for (IMessageListener messageListener : messageListeners.values()) {
                    messageListener.onReceiveInfo();
                }
            }
        }
    }
}
