package qualeren.sharep.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syviria.dreambook.constant.URLS;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server whether a newer add-on exists for the game; the answer goes to the
 * listener on the main thread. No download is offered, as the add-on package is not loaded here.
 */
public class Updater {

	public interface UpdateListener {
		void onUpdateError(int error);

		void onUpdateDirectDownload(boolean isDownload);
	}

	private final String url;
	private final boolean silent;
	private final int gameId;

	public Updater(Context context, String url, boolean silent, int gameId) {
		this.url = url;
		this.silent = silent;
		this.gameId = gameId;
	}

	public void setUpdateListener(final UpdateListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(URLS.route(url) + "?gameid=" + gameId).openConnection();
					connection.setConnectTimeout(5000);
					code = connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					code = -1;
				}
				final int result = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result == HttpURLConnection.HTTP_OK) {
							listener.onUpdateDirectDownload(false);
						} else {
							listener.onUpdateError(result);
						}
					}
				});
			}
		}).start();
	}
}
