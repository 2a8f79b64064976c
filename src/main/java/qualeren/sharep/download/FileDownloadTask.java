/*
 * Fetches one URL into a file on AsyncTask's worker thread and passes a result code to the
 * callback on the main thread.
 */
package qualeren.sharep.download;

import android.os.AsyncTask;

import com.syviria.dreambook.constant.URLS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] to the file params[1] and reports 1 (OK), -1 (HTTP or IO error) or -2 (bad
 * arguments) to the callback.
 */
public class FileDownloadTask extends AsyncTask<String, Void, Integer> {

	public interface DownloadCallback {
		void onDownloadComplete(int resultCode);
	}

	private final DownloadCallback callback;

	public FileDownloadTask(DownloadCallback callback, Object unused) {
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Fewer than two arguments or a null one gives -2 before any network work.
		if (params == null || params.length < 2 || params[0] == null || params[1] == null) {
			return -2;
		}
		HttpURLConnection connection = null;
		try {
			// The address goes through URLS.route before it is opened.
			connection = (HttpURLConnection) new URL(URLS.route(params[0])).openConnection();
			connection.setRequestProperty("User-Agent", "SharePlus/Android");
			// Any status but 200 gives -1 before the target file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			File target = new File(params[1]);
			// Missing parent folders are created; a bare file name has no parent and skips this.
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			// Both streams are closed when the copy ends or fails; an IOException here also gives
			// -1.
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			return 1;
		} catch (IOException e) {
			return -1;
		} finally {
			// The connection is closed on every outcome, success or error.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (callback != null) {
			callback.onDownloadComplete(result);
		}
	}
}
