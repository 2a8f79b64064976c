// Stand-in for the JPush SDK's PushStats (cn.jpush.android.util): connection counters.
package cn.jpush.android.util;

public class PushStats {

    public static int disconnectCount = 0;

    public static int reconnectCount = 0;
}
