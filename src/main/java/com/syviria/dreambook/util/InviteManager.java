/*
 * Checks whether the logged-in user has an invite award and shows it. start3 begins a city lookup
 * on a background thread and a GET to a location service; whether that GET succeeds or fails,
 * checkInvite then posts the phone account, the province text and the device model. A server error
 * flag, a network error or an unparsable body notify InviteState 3, a body without an award
 * notifies state 2, and an award opens InviteSuccessDialogActivity from the context held when the
 * response arrives.
 */
package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syviria.dreambook.activity.InviteSuccessDialogActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.bus.InviteStateNotifier;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.InviteState;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteManager {
    /**
     * Replaced by setContext; the dialog launch reads it only when checkInvite's response comes
     * in, so the latest context set by then is used.
     */
    private Context context;
    private String city = "";
    private String province = "";

    public InviteManager(Context context) {
        this.context = context;
    }

    private void showInviteDialog(final int userType, final int awardType, final int awardPrice, final String inviterName) {
        if (context != null) {
            final Intent intent = new Intent(context, InviteSuccessDialogActivity.class);
            intent.putExtra("userType", userType);
            intent.putExtra("awardType", awardType);
            intent.putExtra("awardPrice", awardPrice);
            intent.putExtra("inviterName", inviterName);

            if (context instanceof MainManageActivity) {
                final MainManageActivity activity = (MainManageActivity) context;
                // Request code 9 routes the dialog's result back to MainManageActivity's
                // onActivityResult; other contexts start it without expecting a result.
                activity.startActivityForResult(intent, 9);
            } else {
                context.startActivity(intent);
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // Passing 0 for both animations shows the dialog activity with no transition.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    private void checkInvite(final String region) {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.INVITE_CHECK_MONEY,
                null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            InviteStateNotifier.getInstance().notifyInviteState(new InviteState(3));
                            return;
                        }
                        // The payload sits encoded in the Body field; ResponseDecoder turns it
                        // into JSON text before parsing.
                        String data = ResponseDecoder.decode(response.optString("Body"));
                        try {
                            JSONObject jsonTree = new JSONObject(data);
                            boolean hasAward = jsonTree.optBoolean("hasAward", false);
                            if (hasAward) {
                                int userType = jsonTree.optInt("userType", -1);
                                int awardType = jsonTree.optInt("awardType", -1);
                                // Missing fields fall back to -1 for userType and awardType, 0 for
                                // awardPrice and an empty inviter name.
                                int awardPrice = jsonTree.optInt("awardPrice");
                                String inviterName = jsonTree.optString("inviterName");
                                // No InviteState is sent on this path; the dialog itself is the
                                // outcome.
                                showInviteDialog(userType, awardType, awardPrice, inviterName);
                            } else {
                                InviteStateNotifier.getInstance().notifyInviteState(new InviteState(2));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            InviteStateNotifier.getInstance().notifyInviteState(new InviteState(3));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                        InviteStateNotifier.getInstance().notifyInviteState(new InviteState(3));
                    }
                }) {

            // Volley asks for the body when it sends the request, so the account is read at send
            // time rather than when checkInvite runs.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("phone", DatabaseHelper.getInstance(context).getLoginUserAccount());
                params.put("region", region);
                params.put("model", Build.MODEL);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    private void loadLocalCity() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Written from the worker thread; nothing here waits for it before requestProvince
                // runs.
                city = IpCityLocator.getInstance().fetchCity();
            }
        }).start();
    }

    public void start3() {
        loadLocalCity();
        requestProvince();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int op = msg.what;
        }
    };

    public void setContext(Context context) {
        this.context = context;
    }

    public void requestProvince() {
        StringRequest request = new StringRequest(Request.Method.GET,
                "http://pv.sohu.com/cityjson?ie=utf-8", new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Remove redundant info
                        if (response != null) {
                            try {
                                // The +9 skips the key, its closing quote, the colon, a space and
                                // the opening quote. For a response ending in "cname": "AA省BB"};
                                // the cut from beginIndex to length()-3 drops the trailing quote,
                                // brace and semicolon, leaving AA省BB, and the text after the first
                                // 省 gives province BB.
                                int beginIndex = response.indexOf("cname") + 9;
                                String newStr = response.substring(beginIndex, response.length() - 3);
                                // When 省 is absent endIndex is -1, so the whole cut string is
                                // kept.
                                int endIndex = newStr.indexOf("省");
                                province = newStr.substring(endIndex + 1, newStr.length());
                            } catch (Exception e) {
                                // A parse failure, such as a response too short for the offsets,
                                // leaves province at its earlier value, initially empty, and the
                                // check below still runs.
                                e.printStackTrace();
                            }
                        }
                        checkInvite(province);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The invite check still runs on a failed lookup, with whatever province
                        // is already held.
                        checkInvite(province);
                    }
                });
        RequestQueueManager.getInstance().add(request);
    }
}
