/*
 * Builds a fresh header map for each request. The map holds a fixed OS type, software version and
 * app id, plus an "mxr-key" header. That header carries client details as JSON: the logged-in user
 * id from the local database, the device id stored for that user, the application's channel id,
 * and fixed region, version, OS type and app id values. The JSON is passed through
 * ResponseDecoder.encode and then Base64-encoded.
 */
package com.syviria.dreambook.util.network;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class RequestHeaders {
    public static Map<String, String> buildRequestHeaders() {
        Map<String, String> headers = new HashMap();
        headers.put("OS-Type", "android");
        headers.put("Soft-Version", "1.3");
        headers.put("appId", MXRConstant.MXR_APPID);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(MainApplication.getInstance());
        int userId = dbHelper.getLoginUserId();
        // The device id is looked up by the string form of the logged-in user id.
        String deviceId = UserDeviceStore.getInstance().getDeviceId(MainApplication.getInstance(), String.valueOf(userId));
        String channel = ((MainApplication) MainApplication.getInstance()).getChannelId();
        JSONObject keyJsonObject = new JSONObject();
        try {
            keyJsonObject.put("userId", userId);
            keyJsonObject.put("deviceId", deviceId);
            keyJsonObject.put("region", 0);
            keyJsonObject.put("appVersion", "1.3");
            keyJsonObject.put("osType", 2);
            keyJsonObject.put("deviceUnique", channel);
            keyJsonObject.put("appId", MXRConstant.MXR_APPID);
            // Encoded client info goes out base64-wrapped, without line breaks
            headers.put("mxr-key", Base64.encode(ResponseDecoder.encode(keyJsonObject.toString(), true)).replace("\r", "").replace("\n", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }
}
