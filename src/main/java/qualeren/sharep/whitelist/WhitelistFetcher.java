/*
 * Downloads this app's device whitelist into the cache. fetch builds a request URL from the server
 * base and the DeviceInfo fields, then starts a FileDownloadTask that writes to the .tmp.json
 * path. WhitelistFileCallback keeps that file as the .json path only if hasWhitelist can read it
 * as JSON, and deletes it otherwise.
 */
package qualeren.sharep.whitelist;

import android.content.Context;
import android.provider.Settings;

import qualeren.sharep.download.FileDownloadTask;
import qualeren.sharep.util.DeviceInfo;
import net.qualeren.sdk.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.qualeren.sdk.FileNamer;

public class WhitelistFetcher {

	private static final String LOG_TAG = "qualeren.sharep.i.d";

	private String baseUrl;		// http://host
	private String cachedName;
	private String cachedPath;
	
	private Context context;


	public WhitelistFetcher(Context context, String serverBaseUrl) {
		this.baseUrl = serverBaseUrl;
		this.context = context;
		// Called in the constructor, ahead of fetch, which reads DeviceInfo's static fields into
		// the URL.
		DeviceInfo.init(context);
	}
	
	final String toLocalPath(String extension) {
		String filename = FileNamer.whitelistFileName(extension);
		return FileUtils.resolveCacheFile(context, filename);
	}

	private String buildWhitelistUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("api/2/apps/");
		sb.append(DeviceInfo.appId);
		sb.append("?format=whitelist");
		// The ANDROID_ID is appended only when it is non-null. Every value is URL-encoded as
		// UTF-8, so a device model "Mi 3" is sent as "Mi+3".
		String udid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (udid != null) {
			sb.append("&udid=" + URLEncoder.encode(udid, "UTF-8"));
		}

		sb.append("&os=Android")
				.append("&os_version=" + URLEncoder.encode(DeviceInfo.osVersion, "UTF-8"))
				.append("&device=" + URLEncoder.encode(DeviceInfo.deviceModel, "UTF-8"))
				.append("&oem=" + URLEncoder.encode(DeviceInfo.oem, "UTF-8"))
				.append("&app_version=" + URLEncoder.encode(DeviceInfo.appVersion, "UTF-8"));
		return sb.toString();
	}

	final boolean hasWhitelist(String localFilePath) {
		return FileUtils.readJsonFile(localFilePath) != null;
	}

	public void fetch() {
		FileDownloadTask downloader = new FileDownloadTask(
				new WhitelistFileCallback(this), null);
		try {
			String url = buildWhitelistUrl();
			String resultPath = toLocalPath(".tmp.json");
			downloader.execute(url, resultPath);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
