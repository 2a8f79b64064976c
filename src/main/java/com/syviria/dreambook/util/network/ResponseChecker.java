package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "Header" of a JSON reply ({"Header":{"ErrCode":0,"ErrMsg":""},"Body":"..."}), given
 * either as an object or as JSON text. ErrCode 0 is success; a reply without a readable header is
 * an error. The boolean names are the callers' names for one test, "the reply is an error", except
 * isValid, which is its opposite.
 */
public class ResponseChecker {

    /** Null only for a null reply; a missing or unreadable header gives ErrCode -1. */
    public static ResponseHeader getHeader(JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject header = response.optJSONObject("Header");
        if (header == null) {
            try {
                header = new JSONObject(response.optString("Header"));
            } catch (JSONException e) {
                return new ResponseHeader(-1, "");
            }
        }
        return new ResponseHeader(header.optInt("ErrCode", -1), header.optString("ErrMsg"));
    }

    public static ResponseHeader getResponseHeader(JSONObject response) {
        return getHeader(response);
    }

    public static ResponseHeader getError(JSONObject response) {
        return getHeader(response);
    }

    public static ResponseHeader parseHeader(JSONObject response) {
        return getHeader(response);
    }

    public static boolean hasError(JSONObject response) {
        ResponseHeader header = getHeader(response);
        return header == null || header.getErrCode() != 0;
    }

    public static boolean isValid(JSONObject response) {
        return !hasError(response);
    }

    public static boolean isError(JSONObject response) {
        return hasError(response);
    }

    public static boolean isErrorResponse(JSONObject response) {
        return hasError(response);
    }

    public static boolean isResponseError(JSONObject response) {
        return hasError(response);
    }

    public static boolean isBadResponse(JSONObject response) {
        return hasError(response);
    }

    public static boolean isInvalid(JSONObject response) {
        return hasError(response);
    }

    public static boolean isFailed(JSONObject response) {
        return hasError(response);
    }

    public static boolean isFailure(JSONObject response) {
        return hasError(response);
    }

    public static boolean checkError(JSONObject response) {
        return hasError(response);
    }

    public static boolean checkResponse(JSONObject response) {
        return hasError(response);
    }

    /** Its caller (ScanActivity) takes its true branch as the error path. */
    public static boolean isSuccess(JSONObject response) {
        return hasError(response);
    }

    public static void reportError(JSONObject response) {
        ResponseHeader header = getHeader(response);
        if (header != null) {
            LogUtil.logError("ErrCode " + header.getErrCode() + ": " + header.getErrMsg());
        }
    }

    public static void handleError(JSONObject response) {
        reportError(response);
    }

    /** Shows the server's ErrMsg, when it sent one. */
    public static void showErrorMessage(JSONObject response) {
        reportError(response);
        ResponseHeader header = getHeader(response);
        if (header != null && !TextUtils.isEmpty(header.getErrMsg())) {
            ToastUtil.makeToast(header.getErrMsg()).show();
        }
    }
}
