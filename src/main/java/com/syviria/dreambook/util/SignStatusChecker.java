/*
 * Polls sign-in state on the main thread. startPolling posts a runnable that sends one request and
 * reposts itself every POLL_INTERVAL ms, until paused is set or no listener is held. Each request
 * carries the logged-in user id and that user's device id, both ciphered. A reply without an error
 * has its Body deciphered and passed to the listener.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import org.json.JSONObject;

/**
 * Asks the server for today's sign-in state (GET_SING_DAYS) until it is paused; each answer goes
 * to the listener. The listener sets paused once it has an answer.
 */
public class SignStatusChecker {

    private static final long POLL_INTERVAL = 10 * 1000;

    private static SignStatusChecker instance;

    /**
     * Read at each tick and again when a reply arrives. Once a tick finds it set, polling is
     * cleared, and startPolling must be called to resume.
     */
    public boolean paused = false;

    private SignStatusListener listener;
    /**
     * Stops a second loop from starting: startPolling does nothing while a loop is running.
     */
    private boolean polling = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (paused || listener == null) {
                polling = false;
                return;
            }
            requestSignStatus();
            // Reposts without waiting for the reply, so with slow replies several requests can be
            // in flight at once.
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    public static synchronized SignStatusChecker getInstance() {
        if (instance == null) {
            instance = new SignStatusChecker();
        }
        return instance;
    }

    public void setListener(SignStatusListener listener) {
        this.listener = listener;
    }

    public void startPolling() {
        if (polling) {
            return;
        }
        polling = true;
        handler.post(poll);
    }

    private void requestSignStatus() {
        Context context = AppContextHolder.getContext();
        int userId = DatabaseHelper.getInstance(context).getLoginUserId();
        String deviceId = UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId));
        // Both values are ciphered and Base64-encoded by ResponseDecoder; deviceId + "" turns a
        // null device id into the text "null".
        String url = URLS.GET_SING_DAYS + "?userId=" + ResponseDecoder.encodeParam(userId + "", true)
                + "&deviceId=" + ResponseDecoder.encodeParam(deviceId + "", true);
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            return;
                        }
                        try {
                            JSONObject body = new JSONObject(ResponseDecoder.decode(response.optString("Body")));
                            // Checked again because paused may have been set while the request was
                            // in flight, and such a late reply is then dropped.
                            if (!paused && listener != null) {
                                listener.onSignStatus(body.optBoolean("signState"), body.optString("signDays"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                });
        RequestQueueManager.getInstance().add(request);
    }

    public interface SignStatusListener {
        void onSignStatus(boolean signed, String continuousDays);
    }
}
