// Stand-in for the JPush SDK's ApiMessageHelper (cn.jpush.android.api): tells the app that a pushed app was installed or that a held message can be shown, as a MESSAGE_RECEIVED broadcast to the app's own package.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.message.PushMessage;

public class ApiMessageHelper {

    public static void onAppReady(Context context, String msgId) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, msgId);
        context.sendBroadcast(intent);
    }

    public static void sendPending(Context context, PushMessage message) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, message.msgId);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, message.getDisplayText());
        context.sendBroadcast(intent);
    }
}
