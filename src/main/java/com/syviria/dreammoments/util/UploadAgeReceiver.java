/*
 * Sends the logged-in user's age to the server when a broadcast arrives, the network is up and the
 * "upload_age" preference flag is set. The age is read from DatabaseHelper's getLoginUserExtStr2
 * and posted as the only form field. The flag is cleared only when the response header reports
 * ErrCode 0, so any failure leaves it set and the next broadcast tries again.
 */
package com.syviria.dreammoments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAgeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String age = DatabaseHelper.getInstance(context).getLoginUserExtStr2();
		NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(context);
		// A false flag means there is no age waiting to be sent, so the receiver does nothing.
		if (!PreferenceUtil.getBoolean(context, "upload_age") || info==null || !info.isAvailable()) {
			return;
		}
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Error responses return early without touching the flag, leaving the upload
				// pending.
				if (ResponseChecker.hasError(response)) {
					return;
				}
				// The header is read as a string and parsed again, and ErrCode is converted from
				// its string form to an int.
				String header = response.optString("Header");
				try {
					JSONObject json = new JSONObject(header);
					int errorCode = Integer.parseInt(json.getString("ErrCode"));
					if (errorCode==0) {//设置成功
						PreferenceUtil.setBoolean(context, "upload_age",false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are only logged, and the flag stays set for a later broadcast.
				LogUtil.logDebug("error");
			}
		}){

			@Override
			public byte[] getBody() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("age", age);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

}
