/*
 * Requests the new-download list for a GUID and returns the decoded Body text, unparsed, to the
 * callback. A separate monitor object and done flag let the caller optionally block until either
 * listener has run. Waiting happens on whatever thread calls it.
 */
package com.syviria.dreambook.util;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import org.json.JSONObject;

public class NewDownloadListFetcher
{

	public interface NewDownloadListCallback
	{
		void onListSuccess(String page);

		void onListFailed(VolleyError error);
	}

	public static void fetchNewDownloadList(String guid, final NewDownloadListCallback callback, boolean waitForResult)
	{
		// The flag is set under the monitor before notifyAll in each listener path, so the waiting
		// loop cannot miss completion.
		final Object lock = new Object();
		final boolean[] done = new boolean[1];
		Listener<JSONObject> listener = new Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				if (ResponseChecker.isFailure(response))
				{
					if (callback != null)
					{
						// A server-side failure is turned into a VolleyError carrying a message,
						// so callers always receive a non-null error.
						callback.onListFailed(new VolleyError("Server returned a failure response"));
					}
					if (waitForResult)
					{
						synchronized (lock)
						{
							done[0] = true;
							lock.notifyAll();
						}
					}

					return;
				}
				String body = response.optString("Body");
				body = ResponseDecoder.decode(body);
				if (callback != null)
				{
					callback.onListSuccess(body);
				}

				if (waitForResult)
				{
					synchronized (lock)
					{
						done[0] = true;
						lock.notifyAll();
					}
				}
			}
		};

		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (callback != null)
				{
					callback.onListFailed(error);
				}
				if (waitForResult)
				{
					synchronized (lock)
					{
						done[0] = true;
						lock.notifyAll();
					}
				}
			}
		};

		MxrJsonRequest request = new MxrJsonRequest(Method.GET, URLS.GET_NEW_DOWNLOAD_LIST + guid, null, listener,
				errorListener);
		RequestQueueManager.getInstance().addRequest(request);

		if (waitForResult)
		{
			synchronized (lock)
			{
				try
				{
					// The loop survives spurious wake-ups; an interrupt ends the wait and the
					// method returns, possibly before the callback has run.
					while (!done[0])
					{
						lock.wait();
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
