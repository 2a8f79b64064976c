// Stand-in for the JPush SDK's MessageParser (cn.jpush.android.message): looks up what was stored for a package that a pushed message asked to install.
package cn.jpush.android.message;

import android.content.Context;

public class MessageParser {

    private static final String PREFS = "jpush_pending_installs";

    public static String lookup(Context context, String packageName) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(packageName, null);
    }
}
