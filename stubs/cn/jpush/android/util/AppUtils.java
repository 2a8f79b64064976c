// Stand-in for the JPush SDK's AppUtils (cn.jpush.android.util): package and receiver checks through the PackageManager.
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppUtils {

    /**
     * Whether the installed package's version name is the one expected.
     */
    public static boolean verify(Context context, String packageName, String expected) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return expected != null && expected.equals(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAllowed(Context context) {
        return context != null;
    }

    /**
     * Whether a receiver of the app's own package answers the action.
     */
    public static boolean hasReceiver(Context context, String action, boolean ownPackage) {
        Intent intent = new Intent(action);
        if (ownPackage) {
            intent.setPackage(context.getPackageName());
        }
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    public static void handleMissingReceiver(Context context) {
        Log.w("JPush", "no receiver for push messages in " + context.getPackageName());
    }

    public static String buildReportDetail(Context context, String url) {
        return context.getPackageName() + " " + url;
    }

    public static String getUrlParameter(Context context) {
        return "package=" + context.getPackageName();
    }
}
