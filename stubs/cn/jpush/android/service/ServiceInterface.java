// Stand-in for the JPush SDK's ServiceInterface (cn.jpush.android.service): there is no push server here, so connection calls only track the state and reports are logged.
package cn.jpush.android.service;

import android.content.Context;
import android.util.Log;

public class ServiceInterface {

    private static final String TAG = "JPush";

    public static void scheduleReconnect(Context context, int delayMillis) {
        PushService.reconnectEnabled = true;
    }

    public static void reconnect(Context context) {
        PushService.reconnectEnabled = true;
    }

    public static void onConnected(Context context) {
        PushService.started = true;
    }

    public static void onDisconnected(Context context) {
        PushService.reconnectEnabled = false;
    }

    public static boolean isPushStopped(Context context) {
        return !PushService.started;
    }

    public static void sendReport(Context context, String report) {
        Log.d(TAG, "report " + report);
    }

    public static void reportStatus(String msgId, int status, Context context) {
        Log.d(TAG, "message " + msgId + " status " + status);
    }

    public static void reportStatusWithDetail(String msgId, int status, String detail, Context context) {
        Log.d(TAG, "message " + msgId + " status " + status + " " + detail);
    }
}
