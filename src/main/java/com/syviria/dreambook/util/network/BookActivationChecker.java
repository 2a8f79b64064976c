/*
 * Checks on a background thread whether a book is activated for a user and device, and reports the
 * result through ActivationCallback on that same thread. The single shared instance is created on
 * the first getInstance call. Each check sends four parameters to DataServiceFacade in this order:
 * user id, book id, device id, book GUID. The reply is parsed as JSON with HResult, ResultMessage
 * and ResultData, and only codes 0 and 201000 produce onActivated.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookActivationChecker {
    private static BookActivationChecker instance = null;
    public final int userId = 0;

    public interface ActivationCallback {
        void onActivated(BookActivation bookActivation);

        void onError(String str);
    }

    private BookActivationChecker() {
    }

    public static BookActivationChecker getInstance() {
        if (instance == null) {
            instance = new BookActivationChecker();
        }
        return instance;
    }

    /**
     * The userId parameter shadows the constant field of the same name inside this method.
     */
    public void checkBookActivated(final int userId, final String bookID, final String deviceId, final String bookGuid, final ActivationCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String result = DataServiceFacade.getInstance().fetchStringForParams("CheckBookActivatedState", new String[]{String.valueOf(userId), bookID, deviceId, bookGuid});
                BookActivation bookActivation = new BookActivation();
                // This message is reported when the service returns nothing.
                String errorMsg = "json is null";
                boolean found = false;
                int errorCode = 0;
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.logDebug(result);
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        // A missing HResult becomes -1, so ResultData is never read and onError
                        // follows.
                        errorCode = json.optInt("HResult", -1);
                        errorMsg = json.optString("ResultMessage");
                        if (errorCode >= 0) {
                            JSONArray resultArray = json.getJSONArray("ResultData");
                            // Each element overwrites the activation code, so the last element
                            // wins. An empty array still marks the result found, with no code set.
                            for (int i = 0; i < resultArray.length(); i++) {
                                bookActivation.setActivationCode(resultArray.getJSONObject(i).optString("activationCode"));
                            }
                            found = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (found) {
                    // 201000 also counts as an activation state to report
                    if (errorCode == 0 || errorCode == 201000) {
                        bookActivation.setUserID(userId);
                        bookActivation.setDeviceID(deviceId);
                        bookActivation.setBookGUID(bookGuid);
                        bookActivation.setActivatState(errorCode);
                        if (callback != null) {
                            callback.onActivated(bookActivation);
                            return;
                        }
                        return;
                    }
                    // Other non-negative codes fall through to onError. For example, HResult 5
                    // calls onError with the server's ResultMessage.
                    if (callback == null) {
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
