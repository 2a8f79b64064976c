/*
 * Uploads a Base64 screenshot to the UploadAppScreenshots service and pulls the picture ID out of
 * the reply.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.ResponseDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotUploader {

	/**
	 * Runs the request on the calling thread, decodes the reply and reads pictureID from the first
	 * ResultData entry; an empty reply, or a JSONException from any missing piece, leaves the
	 * result null.
	 */
	public String uploadScreenshot(String base64Image){
		String pictureID = null;
		String result  = AppUtils.getInstance().requestService(URLS.AVATAR_URL, "UploadAppScreenshots", AppUtils.getInstance().encodeQuotedParams(new String[]{base64Image}),"UploadAppScreenshotsResult");
		if(!TextUtils.isEmpty(result)){
			result = ResponseDecoder.decode(result);
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				JSONArray resultData = jObj.getJSONArray("ResultData");
				JSONObject temp = resultData.getJSONObject(0);
				pictureID = temp.getString("pictureID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pictureID;
	}
}
