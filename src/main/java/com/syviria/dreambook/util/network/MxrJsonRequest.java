/*
 * Volley JSON request used for encrypted posts: it sets one timeout with no retries, adds the
 * app's common headers, and gives subclasses encodeBody to turn a parameter map into an encrypted
 * Base64 body. Callers override getBody to return encodeBody's result, as ReadingStatsReporter
 * does.
 */
package com.syviria.dreambook.util.network;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class MxrJsonRequest extends JsonObjectRequest {

	private final int defaultTimeout = 10000;

	public MxrJsonRequest(int method, String url, JSONObject jsonRequest,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Defaults the timeout to 10000 ms.
		this(10000, method, url, jsonRequest, listener, errorListener);
	}

	public MxrJsonRequest(int timeout, int method, String url, JSONObject jsonRequest,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		// Timeout in ms, 0 retries and a backoff multiplier of 1, so a request that times out
		// fails at once with no second try.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, 0, 1f);
		this.setRetryPolicy(policy);
	}

	/**
	 * Returns true, after showing the bad-network toast, only for a timeout or no-connection error
	 * with a non-null context; any other error returns false and is left to the caller.
	 */
	public static boolean handleNetworkError(Context context, VolleyError err) {
		if (context != null
				&& (err instanceof TimeoutError
				|| err instanceof NoConnectionError)) {
			ToastUtil.getInstance().showToastRes(context, R.string.network_bad);
			return true;
		}
		return false;
	}

	/**
	 * Serializes params with fastjson, encrypts that text, Base64-encodes the bytes and removes
	 * any CR and LF, so the body is one unbroken line; the map {a=1} is encrypted as the string
	 * {"a":1}.
	 */
	protected byte[] encodeBody(Map<String, Object> params) {
		// 加密正文
		String content = JSON.toJSONString(params);
		byte[] bytes = ResponseDecoder.encrypt(content, true);
		String BASE64String = Base64.encode(bytes);
		BASE64String = BASE64String.replace("\r", "");
		BASE64String = BASE64String.replace("\n", "");
		return BASE64String.getBytes();
	}

	@Override
	public Map<String, String> getHeaders() {
		return RequestHeaders.buildRequestHeaders();
	}
}
