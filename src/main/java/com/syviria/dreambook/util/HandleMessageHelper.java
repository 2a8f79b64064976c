/*
 * Sends a one-time POST to the handle-message endpoint for a user and remembers a successful
 * result in shared preferences, so later calls for the same user return without a request.
 * handleMessageOnce checks the stored flag and then queues the request. Only a response that
 * ResponseChecker reports as error-free sets the flag through markHandled. Error responses and
 * network failures leave the flag unset, so the next call sends the request again.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HandleMessageHelper {

    /**
     * Preference keys are this prefix followed by the user id, so user "42" is stored under
     * "hasHandle_42".
     */
    private static String keyPrefix = "hasHandle_";

    public static void handleMessageOnce(final Context context, final String userId) {
        // The check runs before any request is built, so an already handled user costs only a
        // preference read.
        if (isHandled(context, userId)) {
            return;
        }
        MxrJsonRequest handleRequest = new MxrJsonRequest(Request.Method.POST, URLS.HANDLE_MESSAGE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (ResponseChecker.hasError(response)) {
                } else {
                    markHandled(context, userId);
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is built when Volley asks for it, putting the user id under "userID"
                // and passing the map to the request's encodeBody.
                Map<String, Object> mParams = new HashMap<String, Object>();
                mParams.put("userID", userId);
                return encodeBody(mParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(handleRequest);
    }

    private static boolean isHandled(Context context, String userId) {
        // isHandled and markHandled must use the same preference file name "HandeMessage" and the
        // same key scheme, or the flag written on success would never be found.
        SharedPreferences preferences = context.getSharedPreferences("HandeMessage", Context.MODE_MULTI_PROCESS);
        return preferences.getBoolean(keyPrefix + userId, false);
    }

    private static void markHandled(Context context, String userId) {
        SharedPreferences preferences = context.getSharedPreferences("HandeMessage",
                Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(keyPrefix + userId, true);
        // commit writes synchronously, so the flag is stored before the response callback returns.
        editor.commit();
    }
}
