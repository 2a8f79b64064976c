// Stand-in for the JPush SDK's MessageDispatcher (cn.jpush.android.message): turns pushed content into a notification and hands it to the app as a NOTIFICATION_RECEIVED broadcast.
package cn.jpush.android.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

public class MessageDispatcher {

    public static NotificationEntity create(Context context, String content, String msgId, String extra) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        NotificationEntity entity = new NotificationEntity();
        entity.content = content;
        entity.msgId = msgId;
        entity.extra = extra;
        entity.enabled = true;
        return entity;
    }

    public static void dispatch(Context context, NotificationEntity entity) {
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_ALERT, entity.content);
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, entity.msgId);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, entity.extra);
        context.sendBroadcast(intent);
    }

    public static boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The message's content object under key, if it has one.
     */
    public static JSONObject getContentJson(Context context, String msgId, JSONObject msgJson, String key) {
        return msgJson.optJSONObject(key);
    }
}
