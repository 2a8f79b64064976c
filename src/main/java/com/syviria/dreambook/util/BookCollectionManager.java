/*
 * Keeps book collection records keyed by book GUID and reports them to the server.
 * addPendingCollection puts a record in pendingCollections. promoteCollection copies it into
 * bookCollections and writes it as JSON to the "book_collection" SharedPreferences file, and
 * loadCollections refills bookCollections from that file after a restart. reportCollection takes
 * the record out of memory and preferences and posts it to the downloaded-log endpoint, first
 * fetching IP data when ipData is not yet cached. sendShareStatistic is a separate POST that
 * shares only the request queue.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookCollection;
import com.syviria.dreambook.model.IpData;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookCollectionManager {

	private static BookCollectionManager instance;
	/**
	 * Confirmed records, mirrored by the preferences file. Only promoteCollection and
	 * loadCollections add entries here.
	 */
	private HashMap<String, BookCollection> bookCollections = new HashMap<String, BookCollection>();
	/**
	 * Memory-only records waiting for promotion. A promoted entry is copied, not moved, so it
	 * stays here too, and nothing here survives a restart.
	 */
	private HashMap<String, BookCollection> pendingCollections = new HashMap<String, BookCollection>();

	/**
	 * Set after the first successful IP lookup and reused, so later reports skip the lookup once
	 * it is filled.
	 */
	private IpData ipData;

	public static BookCollectionManager getInstance() {
		if (null == instance) {
			instance = new BookCollectionManager();
		}
		return instance;
	}

	public void loadCollections(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"book_collection", Context.MODE_PRIVATE);
		Map<String, ?> all = preferences.getAll();
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			// Each stored value is cast to String, so a non-string entry in this file throws
			// ClassCastException. The map key comes from the parsed record's GUID, not from the
			// preference key.
			BookCollection bookCollection = JSON.parseObject(
					(String) entry.getValue(), BookCollection.class);
			bookCollections.put(bookCollection.getBookGuid(), bookCollection);
		}
	}

	public void saveCollection(Context context, BookCollection bookCollection) {
		SharedPreferences preferences = context.getSharedPreferences(
				"book_collection", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(bookCollection.getBookGuid(),
				JSON.toJSONString(bookCollection));
		// commit writes synchronously. A second save for the same GUID replaces the earlier JSON.
		edit.commit();
	}

	public void promoteCollection(Context context, String bookGuid) {
		BookCollection bookCollection = pendingCollections.get(bookGuid);
		// GUIDs that were never added as pending are ignored.
		if (null == bookCollection) {
			return;
		}
		bookCollections.put(bookCollection.getBookGuid(), bookCollection);
		saveCollection(context, bookCollection);
	}

	public void sendShareStatistic(final Context context,
			final String shareContent, final String shareType,
			final int shareWay, final String bookGuid) {
		// The sharer and device ids are read once, at call time. The body is built later, when
		// Volley calls getBody.
		final String sharerId = String.valueOf(DatabaseHelper.getInstance(
				context).getLoginUserId());
		final String udid = UserDeviceStore.getInstance().getDeviceId(context,
				sharerId);
		MxrJsonRequest request = new MxrJsonRequest(Method.POST,
				URLS.STATISTIC_SHARE, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The check's result is not used, and error responses are only logged.
						ResponseChecker.checkResponse(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						LogUtil.logDebug("error");
					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("shareContent", shareContent);
				param.put("shareType", shareType);
				param.put("shareWay", shareWay);
				param.put("bookGuid", bookGuid);
				param.put("sharerId", sharerId);
				param.put("deviceId", udid);
				return encodeBody(param);
			};
		};

		RequestQueueManager.getInstance().add(request);
	}

	public void addPendingCollection(BookCollection bookCollection) {
		pendingCollections.put(bookCollection.getBookGuid(), bookCollection);
	}

	public void reportCollection(String bookGuid) {
		// The record is removed first, so a second report for the same GUID returns early. The
		// record is also out of preferences before any network call, so a failed lookup or post is
		// not retried from here.
		BookCollection bookCollection = removeCollection(
				MainApplication.getInstance(), bookGuid);
		if (null == bookCollection) {
			return;
		}
		if (null == ipData) {
			fetchIpData(bookCollection);
		} else {
			sendDownloadedLog(bookCollection);
		}
	}

	private void fetchIpData(final BookCollection bookCollection) {
		String location = IpCityLocator.getInstance().fetchCity();
		// The value from fetchCity is appended as the ip query parameter.
		String url = "http://ip.taobao.com/service/getIpInfo.php?ip="
				+ location;
		StringRequest request = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							IpData data = JSON.parseObject(response, IpData.class);
							// A non-null parse both caches ipData and sends the log. A parse
							// exception is printed, and this record is not sent.
							if (null != data) {
								ipData = data;
								sendDownloadedLog(bookCollection);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				});
		RequestQueueManager.getInstance().add(request);
	}

	private void sendDownloadedLog(final BookCollection bookCollection) {
		MxrJsonRequest request = new MxrJsonRequest(Method.POST,
				URLS.DOWNLOADED_LOG, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ResponseChecker.checkResponse(response)) {
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						LogUtil.logDebug("error");
					}
				}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("sourceType", bookCollection.getSourceType());
				param.put("sourceKey", bookCollection.getSourceKey());
				param.put("deviceId", bookCollection.getDeviceId());
				param.put("bookGuid", bookCollection.getBookGuid());
				// ipData is read when the body is built. Both callers set it before queuing this
				// request.
				param.put("ipData", JSON.toJSON(ipData.getMxrData()));
				return encodeBody(param);
			};
		};
		RequestQueueManager.getInstance().add(request);
	}

	public BookCollection removeCollection(Context context, String bookGuid) {
		// Returns null when the GUID is not in bookCollections; in that case the preferences file
		// is left untouched.
		BookCollection bookCollection = bookCollections.remove(bookGuid);
		if (null != bookCollection) {
			deleteCollectionPref(context, bookGuid);
		}
		return bookCollection;
	}

	public void deleteCollectionPref(Context context, String bookGuid) {
		SharedPreferences preferences = context.getSharedPreferences(
				"book_collection", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(bookGuid);
		edit.commit();
	}

}
