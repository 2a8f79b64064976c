/*
 * Sends purchase records and coin-balance queries to the purchase service, each on a new thread,
 * and reports the outcome through a callback interface. Replies are JSON with HResult and
 * ResultMessage; only an HResult of 0 counts as success, and an empty or unparsable reply fails
 * with "json is null". Callbacks run on the worker thread, so UI work in them has to be posted to
 * the main thread.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PurchaseHistory;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryUploader {

    public final int initialState = 0;

    /**
     * Posts userId, deviceId, book guid and used coin count, in that order, to
     * PurchaseHistory_Add.
     */
    public void uploadPurchaseHistory(final PurchaseCallback callback, final PurchaseHistory history) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = history.getUserId();
                String deivceId = history.getDeviceId();
                String guid = history.getGuid();
                String usedNum = String.valueOf(history.getUsedCoinNum());
                String result = AppUtils.getInstance().requestWithParams(URLS.MY_URL, "PurchaseHistory_Add", new String[] {
                        userId, deivceId, guid, usedNum
                }, 1);
                // Defaults that stand when the reply is empty or not JSON: onFailure then gets
                // "json is null".
                int hResult = 0;
                String message = "json is null";
                boolean isSucceed = false;
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.logDebug(result);
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // A missing HResult becomes -1 and fails; 0 leads to onSuccess, while a
                        // positive value such as 2 sets isSucceed yet still ends in onFailure with
                        // the server's ResultMessage.
                        hResult = resultObj.optInt("HResult", -1);
                        message = resultObj.optString("ResultMessage");
                        if (hResult >= 0) {
                            isSucceed = true;
                        } else {
                            isSucceed = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (isSucceed) {
                    if (hResult == 0) { // success
                        // callback may be null; the upload still runs and its result is dropped.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(message);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(message);
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the purchase service for the coins the user has left (userId, deviceId), on a new
     * thread; the marker hears the count, or the failure message ("json is null" when no answer).
     */
    public void reportPurchaseEmpty(final PurchaseMarker marker, final String title, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = AppUtils.getInstance().requestWithParams(URLS.MY_URL, "PurchaseHistory_GetCoin", new String[] {
                        title, data
                }, 1);
                String message = "json is null";
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        message = resultObj.optString("ResultMessage");
                        // On HResult 0 the count comes from the first ResultData entry's coinNum;
                        // if that array or key is missing, the JSONException falls through to
                        // onFailure with the ResultMessage already read.
                        if (resultObj.optInt("HResult", -1) == 0) {
                            marker.onCoinLoaded(resultObj.getJSONArray("ResultData").getJSONObject(0).getInt("coinNum"));
                            // Returning here keeps onFailure from also being called after a
                            // success.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                marker.onFailure(message);
            }
        }).start();
    }

    public interface PurchaseCallback {
        public void onSuccess();

        public void onFailure(String msg);
    }

    public interface PurchaseMarker {
        public void onCoinLoaded(int coinNum);

        public void onFailure(String msg);
    }
}
