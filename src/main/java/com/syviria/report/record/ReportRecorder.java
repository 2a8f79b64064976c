/*
 * Queues reports in a JSON array stored as text in private SharedPreferences and retries them.
 * record appends an entry carrying the type, id, message type, reason and the logged-in user's id.
 * Creating a recorder while a network is available sends every queued entry, and each reply
 * without an error removes the matching entry by comparing its JSON text. Failed requests leave
 * entries in place for the next recorder.
 */
package com.syviria.report.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the reports that could not reach the server and sends them when a screen that reports
 * starts with a network. Types: 1 and 2 a post, 3 a post comment, 4 a reply (with its message
 * type).
 */
public class ReportRecorder {

    private static final String PREFS = "report_record";
    private static final String KEY_REPORTS = "reports";

    private final Context context;

    public ReportRecorder(Context context) {
        // Holds the application context rather than the caller's, so the stored reference is never
        // a screen.
        this.context = context.getApplicationContext();
        if (AppUtils2.getInstance().hasNetwork(this.context)) {
            sendRecorded();
        }
    }

    public void record(int type, long id, String reason) {
        // Types 1 to 3 carry no message type, so 0 is stored.
        record(type, id, 0, reason);
    }

    /**
     * Load, append and save run under the instance lock, so two records made through one recorder
     * do not lose each other. The user id stored is the one logged in now, not at send time.
     */
    public synchronized void record(int type, long id, int msgType, String reason) {
        JSONArray reports = load();
        try {
            JSONObject report = new JSONObject();
            report.put("type", type);
            report.put("id", id);
            report.put("msgType", msgType);
            report.put("reason", reason);
            report.put("userId", DatabaseHelper.getInstance(context).getLoginUserId());
            reports.put(report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        save(reports);
    }

    private JSONArray load() {
        try {
            // A missing value reads as an empty array.
            return new JSONArray(prefs().getString(KEY_REPORTS, "[]"));
        } catch (JSONException e) {
            // Unreadable stored text yields an empty array, and the next save replaces it, so the
            // old entries are lost.
            return new JSONArray();
        }
    }

    private void save(JSONArray reports) {
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next load already sees it.
        prefs().edit().putString(KEY_REPORTS, reports.toString()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private synchronized void remove(JSONObject sent) {
        JSONArray reports = load();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            // Matching is on the whole serialized entry, so identical reports, such as the same
            // post reported twice with the same reason, all leave on one success. Entries that are
            // not objects are dropped as well.
            if (report != null && !report.toString().equals(sent.toString())) {
                kept.put(report);
            }
        }
        save(kept);
    }

    /** Each report leaves the store once the server has answered it without an error. */
    private void sendRecorded() {
        JSONArray reports = load();
        for (int i = 0; i < reports.length(); i++) {
            final JSONObject report = reports.optJSONObject(i);
            if (report == null) {
                continue;
            }
            final int type = report.optInt("type");
            // Type 4 goes to the reply report, 3 to the comment report, and 1, 2 or any other type
            // to the post report.
            String url = type == 4 ? URLS.COMMENT_REPLY_REPORT
                    : type == 3 ? URLS.INFORM_DYNAMIC_COMMENT : URLS.INFORM_DYNAMIC;
            MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (!ResponseChecker.hasError(response)) {
                                remove(report);
                            }
                        }
                    }, new Response.ErrorListener() {
                        // Network errors keep the entry for the next start.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                @Override
                public byte[] getBody() {
                    Map<String, Object> params = new HashMap<>();
                    // Reply reports send the stored id as msgId and msgType as repType; the others
                    // send the id as reportId.
                    if (type == 4) {
                        params.put("msgId", report.optLong("id"));
                        params.put("userId", report.optInt("userId"));
                        params.put("repType", report.optInt("msgType"));
                        params.put("repReason", report.optString("reason"));
                    } else {
                        params.put("userId", report.optInt("userId"));
                        params.put("reportId", report.optLong("id"));
                        params.put("reportReason", report.optString("reason"));
                    }
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().add(request);
        }
    }
}
