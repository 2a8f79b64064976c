package net.qualeren.sdk.shareplus.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's start-up settings, read from the manifest's meta-data.
 */
public class SdkConfigUtil {

    /** The app's meta-data, or null when the manifest gives none. */
    public static Bundle loadConfig(Application app) {
        try {
            ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null || !appInfo.metaData.containsKey("AIPAISDK_CHANNEL")) {
                return null;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("apk-channel", appInfo.metaData.getInt("AIPAISDK_CHANNEL"));
            return bundle;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConfigValid(Bundle bundle) {
        return bundle != null && bundle.containsKey("apk-channel");
    }

    /** Defaults for the switches the caller left out. */
    public static void prepareConfig(Bundle bundle) {
        if (!bundle.containsKey("hidebar")) bundle.putBoolean("hidebar", false);
        if (!bundle.containsKey("update-silent")) bundle.putBoolean("update-silent", true);
        if (!bundle.containsKey("update-enable")) bundle.putBoolean("update-enable", true);
        if (!bundle.containsKey("debug-enable")) bundle.putBoolean("debug-enable", false);
    }

    /** Ids the caller left out count as 0. */
    public static void completeConfig(Bundle bundle) {
        if (!bundle.containsKey("gameid")) bundle.putInt("gameid", 0);
        if (!bundle.containsKey("apk-channel")) bundle.putInt("apk-channel", 0);
    }
}
