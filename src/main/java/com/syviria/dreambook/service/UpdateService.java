/*
 * Runs on the IntentService worker thread and reads the url extra. It routes that url through
 * URLS.route and streams the response into update.apk under the app root. On success it starts an
 * ACTION_VIEW intent for that file; on any failure it posts a short toast to the main thread
 * instead.
 */
package com.syviria.dreambook.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version of the app from the "url" extra and hands the file to the package
 * installer. The file URI is allowed because MainApplication clears the StrictMode VM policy.
 */
public class UpdateService extends IntentService {

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is treated the same as a missing url.
		String url = intent == null ? null : intent.getStringExtra("url");
		File apk = new File(MXRConstant.APP_ROOT_PATH + "update.apk");
		// Short-circuit: an empty url skips download entirely and goes straight to the failure
		// toast.
		if (TextUtils.isEmpty(url) || !download(URLS.route(url), apk)) {
			// The worker thread has no Looper and Toast needs one, so the toast is posted to the
			// main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.app_download_failed, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Starting an activity from a Service context requires NEW_TASK.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}

	private boolean download(String url, File target) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read fail after 30 seconds, so a stalled server ends in false
			// rather than blocking the worker indefinitely.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Any status other than 200 returns before the file is opened, so an earlier
			// update.apk is left as it was.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			FileUtils.createDir(target.getParent());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, including the early non-200 return and exceptions.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
