// Stand-in for the JPush SDK's AppContextHelper (cn.jpush.android.util): keeps the application context.
package cn.jpush.android.util;

import android.content.Context;

public class AppContextHelper {

    public static Context context;

    public static void init(Context context) {
        AppContextHelper.context = context.getApplicationContext();
    }
}
