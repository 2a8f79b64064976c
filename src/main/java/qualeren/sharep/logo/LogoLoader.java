/*
 * Makes sure a logo image is cached locally for the current game. fetchLogo returns early below
 * API level 14 or when the .png already exists. Otherwise it requests the app info JSON with
 * JsonFetchTask, whose LogoInfoCallback calls downloadLogo to write the .tmp.png path that
 * LogoDownloadCallback later renames to .png.
 */
package qualeren.sharep.logo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.download.FileDownloadTask;
import net.qualeren.sdk.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import net.qualeren.sdk.FileNamer;
import net.qualeren.sdk.shareplus.SharePlus;

public class LogoLoader {
	
	private static final String LOG_TAG = "qualeren.sharep.h.b";
	
	private String baseUrl;		// http://host
	private Context context;
	
	private String cachedName;
	private String cachedPath;
	
	/**
	 * Set by LogoInfoCallback after a fetch with code 0; null until then.
	 */
	FetchResult result;
	
	public LogoLoader(Context context, String serverBaseUrl) {
		this.context = context;
		this.baseUrl = serverBaseUrl;
	}
	
	final void downloadLogo(String url) {
		Log.d(LOG_TAG, "fetchLogo");
		FileDownloadTask downloader = new FileDownloadTask(
			new LogoDownloadCallback(this), null);
		String resultPath = localPath(".tmp.png");
		downloader.execute(url, resultPath);
	}

	private String buildAppInfoUrl() throws UnsupportedEncodingException {
		String gameId = "" + SharePlus.getInstance().getGameId();
		// baseUrl is joined without a separator, so it must end in "/". A base "X/" with game id
		// 42 gives "X/portal/photo/api/get_app_info_photo/42".
		return baseUrl + "portal/photo/api/get_app_info_photo/" + gameId;
	}
	
	final String localPath(String extention) {
		String filename = FileNamer.logoFileName(extention);
		return FileUtils.resolveCacheFile(context, filename);
	}
	
	public void fetchLogo() {
		Log.d(LOG_TAG, "fetch");
		if (Build.VERSION.SDK_INT < 14) {
			return;
		}
		
		String localPath = localPath(".png");
		File file = new File(localPath);
		if (file.exists())
			return;
		JsonFetchTask fetcher = new JsonFetchTask(new LogoInfoCallback(this));
		try {
			fetcher.execute(buildAppInfoUrl());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
