/*
 * Makes one background request to the routed URL on each check call and only logs the HTTP status
 * or the failure.
 */
package qualeren.sharep.update;

import android.content.Context;
import android.util.Log;

import com.syviria.dreambook.constant.URLS;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the SDK server in the background and logs its answer.
 */
public class UpdateChecker {

	private final String url;

	public UpdateChecker(Context context, String url) {
		this.url = url;
	}

	public void check() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(URLS.route(url)).openConnection();
					// Only the connect wait is bounded, at 5000 ms.
					connection.setConnectTimeout(5000);
					Log.d("UpdateChecker", "check: " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					// Every exception is caught and logged, so a failed check reaches no caller.
					Log.d("UpdateChecker", "check failed: " + e);
				}
			}
		}).start();
	}
}
