// Stand-in for the JPush SDK's PushConstants (cn.jpush.android): the push service cannot be had here; the SDK is ready once an application context exists.
package cn.jpush.android;

import android.content.Context;

public class PushConstants {

    public static String defaultValue = "";

    public static boolean isReady(Context context) {
        return context != null;
    }
}
