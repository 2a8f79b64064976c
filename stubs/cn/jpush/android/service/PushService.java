// Stand-in for the JPush SDK's PushService (cn.jpush.android.service): the push connection's state; no connection is made here.
package cn.jpush.android.service;

public class PushService {

    public static boolean started = false;

    public static boolean reconnectEnabled = false;

    public static boolean isRunning() {
        return started;
    }
}
