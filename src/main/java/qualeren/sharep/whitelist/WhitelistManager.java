/*
 * Holds the SDK's enabled flag, derived from the cached whitelist and device checks, and offers
 * static entry points that start the whitelist download, the update check and the logo fetch. The
 * constructor runs loadWhitelist, which applies DeviceFilter to the cached file and then forces
 * the flag off below API level 14 or on an ABI other than armeabi-v7a.
 */
package qualeren.sharep.whitelist;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.update.UpdateChecker;
import qualeren.sharep.logo.LogoLoader;

import net.qualeren.sdk.FileUtils;

public class WhitelistManager {

	private static final String LOG_TAG =
			"qualeren.sharep.i.a";
	private Context context;
	private boolean enabled;
	private String whitelistFileName;
	
	public WhitelistManager(Context context) {
		this.enabled = true;
		this.whitelistFileName = "shareplus/whitelist.json";
		this.context = context;
		loadWhitelist();
	}
	
	public static void startFetch(Context context) {
		WhitelistFetcher fetcher = new WhitelistFetcher(context,
				"https://sdk-server.example/");
		fetcher.fetch();
	}
	
	private void loadWhitelist() {
		readWhitelistFile();
		// Must run after readWhitelistFile, which overwrites enabled; in the other order the API
		// and ABI checks would be lost.
		checkDeviceSupport();
	}
	
	public static void checkUpdate(Context context) {
		UpdateChecker checker = new UpdateChecker(context,
				"http://sdk-server.example/");
		checker.check();
	}
	
	private void checkDeviceSupport() {
		if (Build.VERSION.SDK_INT < 14) {
			this.enabled = false;
		}
		if (!Build.CPU_ABI.equals("armeabi-v7a")) {
			this.enabled = false;
		}
	}
	
	public static void fetchLogo(Context context) {
      Log.d(LOG_TAG, "fetchLogo");
      LogoLoader loader = new LogoLoader(context, 
    			"http://media-server.example/");
      loader.fetchLogo();
    
	}
	
	
	private void readWhitelistFile() {
		String whitelistFile = FileUtils.resolveCacheFile(this.context,
				whitelistFileName);
		DeviceFilter filter = new DeviceFilter(this.context, whitelistFile);
		enabled = filter.isSupported();
	}
	
	public boolean isEnabled() {
		// A false flag triggers a full re-read, so a whitelist saved after construction can enable
		// the SDK on a later call. A true flag is returned without rechecking.
		if (!enabled) {
			loadWhitelist();
		}
		return enabled;
	}
}
