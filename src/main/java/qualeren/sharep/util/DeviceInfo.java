/*
 * Fills static fields once from the package, the Build constants and the package manager, so other
 * code can read them after init.
 */
package qualeren.sharep.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Device and app values for the SDK server's query strings.
 */
public class DeviceInfo {
	/**
	 * Empty until init runs.
	 */
	public static String appId = "";
	public static String osVersion = "";
	public static String deviceModel = "";
	public static String oem = "";
	public static String appVersion = "";

	public static void init(Context context) {
		appId = context.getPackageName();
		// Null Build values are stored as empty strings.
		osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
		deviceModel = Build.MODEL == null ? "" : Build.MODEL;
		oem = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			appVersion = "";
		}
	}
}
