/*
 * Fetches a JSON object over the network on a background thread and hands it to a callback on the
 * UI thread. execute passes a route string to doInBackground, which builds the URL through
 * URLS.route, reads the whole body as text and parses it. onPostExecute then passes the
 * FetchResult to the listener given at construction, if any. An I/O or parse failure yields a
 * result of 2 with response code -1 and no JSON rather than an exception.
 */
package qualeren.sharep.logo;

import android.os.AsyncTask;
import android.util.Log;

import com.syviria.dreambook.constant.URLS;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<String, Void, FetchResult> {

	/**
	 * Used only as the connect timeout; no read timeout is set here.
	 */
	private static final int TIMEOUT_MS = 1000;
	private static final String LOG_TAG = "qualeren.sharep.h.a";
	
	public static interface ResultCallback {
		void onResult(FetchResult fetchResult);
	}
	private ResultCallback listener;
	
	public JsonFetchTask(ResultCallback listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * Joins every line with a trailing newline, so a body of lines "a" and "b" becomes "a\nb\n". A
	 * read error keeps the lines read so far, and the finally block closes the stream either way.
	 */
	private String readStream(InputStream is) {
		BufferedReader breader = new
				BufferedReader(new InputStreamReader(is), 1024);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = breader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	protected FetchResult fetchJson(String... params) {
		int result = 0;
		int responseCode = 0;
		try {
			Log.d(LOG_TAG, "FetchLogoPathTask doInBackground");
			URL url= new URL(URLS.route(params[0]));
			Log.d(LOG_TAG, "url:" + url);
			
	        URLConnection urlConnection = url.openConnection();
			urlConnection.addRequestProperty("User-Agent", "SharePlus/Android");
			urlConnection.setRequestProperty("connection", "close");
			urlConnection.setConnectTimeout(TIMEOUT_MS);
			InputStream is = new BufferedInputStream(urlConnection.getInputStream());
			String jsonString = readStream(is);
			is.close();
			Log.d(LOG_TAG, "jsonString:" + jsonString);
			// The status is read only for HTTP connections; any other connection type leaves
			// responseCode at 0.
			if (urlConnection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = 
						(HttpURLConnection) urlConnection;
				responseCode = httpConnection.getResponseCode();
			}
			JSONObject json;
			json = new JSONObject(jsonString);
			
		    return new FetchResult(result, responseCode, json);
		} catch (IOException e) {
			result = 2;
		} catch (JSONException e) {
			result = 2;
		}
		return new FetchResult(result, -1, null);
	}
	
	protected void deliverResult(FetchResult fetchResult) {
		// Executed on the UI thread
		super.onPostExecute(fetchResult);
		if (listener != null) {
			listener.onResult(fetchResult);
		}
	}
	
	@Override
	protected FetchResult doInBackground(String... params) {
		return fetchJson(params);
	}
	
	@Override
	protected void onPostExecute(FetchResult fetchResult) {
		deliverResult(fetchResult);
	}
}
