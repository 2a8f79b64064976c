/*
 * Collects reading statistics and sends them to the data-collection service. Reading time is
 * summed per book GUID in the "BookDuration" preferences by addReadingDuration and sent later by
 * flushStoredDurations, one encrypted post per book; share counts are posted at once, and banner
 * clicks go through a service call on a new thread. Posts are added to the shared Volley queue
 * from RequestQueueManager, and their bodies are built by MxrJsonRequest.encodeBody.
 */
package com.syviria.dreambook.util.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingStatsReporter {

    private static final String readingDurationUrl = "http://datacollection.api.example/book/readingduration";
    private static final String shareCountUrl = "http://datacollection.api.example/book/sharecount";

    /**
     * Queues one post; its response and any error are only logged.
     */
    private void sendReadingDuration(final Context context, final String bookGuid, final int duration) {
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, readingDurationUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                LogUtil.logDebug(response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.getMessage());
            }
        }) {
            // Volley calls getBody when it sends the request, so the device ID is looked up then,
            // for whichever user is logged in at that moment.
            @Override
            public byte[] getBody() {
                String deviceId = UserDeviceStore.getInstance().getDeviceId(context,
                        String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId()));
                HashMap<String, Object> mBody = new HashMap<String, Object>();
                mBody.put("deviceId", deviceId);
                mBody.put("bookGuid", bookGuid);
                mBody.put("readingDuration", duration);
                return encodeBody(mBody);
            }
        };

        RequestQueueManager.getInstance().add(jsonRequest);
    }

    /**
     * Queues a post for every book in the store, then clears the whole store right after queuing,
     * without waiting for any response; three stored books give three requests and an empty store.
     */
    public void flushStoredDurations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BookDuration",
                Context.MODE_MULTI_PROCESS);
        // The cast relies on the file holding only int values, as addReadingDuration writes them.
        Map<String, Integer> all = (Map<String, Integer>) prefs.getAll();
        for (Map.Entry<String, Integer> entry : all.entrySet()) {
            sendReadingDuration(context, entry.getKey(), entry.getValue());
        }
        prefs.edit().clear().commit();
    }

    /**
     * Posts one share of bookGuid with the device ID; neither the reply nor an error is passed
     * back to the caller.
     */
    public void reportShareCount(final Context context, final String bookGuid) {
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, shareCountUrl, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.isValid(response)) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public byte[] getBody() {
                String deviceId = UserDeviceStore.getInstance().getDeviceId(context,
                        String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId()));
                HashMap<String, Object> mBody = new HashMap<String, Object>();
                mBody.put("deviceId", deviceId);
                mBody.put("bookGuid", bookGuid);
                return encodeBody(mBody);
            }
        };

        RequestQueueManager.getInstance().add(jsonRequest);
    }

    /**
     * Adds duration to the book's stored total, starting from 0: a stored 30 plus 45 becomes 75.
     * The unit is whatever callers pass, and commit writes before returning.
     */
    public void addReadingDuration(Context context, String guid, int duration) {
        SharedPreferences prefs = context.getSharedPreferences("BookDuration",
                Context.MODE_MULTI_PROCESS);
        int old = prefs.getInt(guid, 0);
        old += duration;
        prefs.edit().putInt(guid, old).commit();
    }

    /**
     * Sends the click parameters, quoted by encodeQuotedParams, to CollectBannerClickData on a new
     * thread; the decoded reply's HResult is read but nothing goes back to the caller.
     */
    public void reportBannerClick(final String[] params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = AppUtils.getInstance().requestServiceWithVersion("http://datacollection.service.example/default.asmx", "CollectBannerClickData",
                        AppUtils.getInstance().encodeQuotedParams(params),
                        "CollectBannerClickDataResult", 1);
                if (!TextUtils.isEmpty(result)) {
                    result = ResponseDecoder.decode(result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int hResult = object.getInt("HResult");
                    } catch (JSONException e) {
                    }
                }
            }
        }).start();
    }
}
