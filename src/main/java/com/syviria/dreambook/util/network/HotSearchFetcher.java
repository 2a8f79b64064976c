/*
 * Fetches hot search keywords through DataServiceFacade on a worker thread, under a single shared
 * instance created on first use. It collects the keyWords field of each ResultData element into a
 * list for HotSearchCallback. The reply's HResult and ResultMessage decide which callback fires
 * and what error text it carries.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSearchFetcher {
    private static HotSearchFetcher instance = null;
    public final int userId = 0;

    public interface HotSearchCallback {
        void onError(String str);

        void onSuccess(ArrayList<String> arrayList);
    }

    private HotSearchFetcher() {
    }

    public static HotSearchFetcher getInstance() {
        if (instance == null) {
            instance = new HotSearchFetcher();
        }
        return instance;
    }

    /**
     * Runs on a new thread, and the callback is invoked on that thread. The request sends one
     * empty-string parameter. onSuccess fires only for HResult 0. Positive codes, a missing
     * ResultData, or an unparsable response call onError.
     */
    public void fetchHotSearchWords(final HotSearchCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String result = DataServiceFacade.getInstance().fetchRawFromService("GetHotSearchWords", new String[]{""});
                // This message is reported when the service returns nothing.
                String errorMsg = "json is null";
                boolean found = false;
                int errorCode = 0;
                ArrayList<String> hots = null;
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.logDebug(result);
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing HResult becomes -1, so ResultData is skipped and onError
                        // follows.
                        errorCode = json.optInt("HResult", -1);
                        errorMsg = json.optString("ResultMessage");
                        if (errorCode >= 0) {
                            hots = new ArrayList<>();
                            JSONArray dataArray = json.getJSONArray("ResultData");
                            for (int i = 0; i < dataArray.length(); i++) {
                                // A missing keyWords adds an empty string rather than skipping the
                                // entry. A non-object element throws.
                                hots.add(dataArray.getJSONObject(i).optString("keyWords"));
                            }
                            found = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (found) {
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(hots);
                            return;
                        }
                        return;
                    } else if (callback == null) {
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        }).start();
    }
}
