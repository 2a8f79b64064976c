/*
 * Turns a JSON array of banner objects into PressBanner models, copying the id, bannerUrl,
 * bannerType and bannerContent strings of each entry.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PressBanner;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {

	private static final String categoriesByTagUrl = URLS.GET_CATEGORIES_BY_TAG;

	private static String searchServiceUrl = URLS.SEARCH_URL + "/default.asmx";
	private HttpPost httpPost = null;
	
	private final String encodedValue = "McQAAAAi3fcJECwkKyvd8e/r3REiCgoTC+gSAgAcGATZ9d3By53N1CggKyPz3CvYmfXUOuHL3tb20535kYydg5kz3sbtnJKU2eXdFU1nJ0xPI3dSIrNF2YLLhNGDnJjgm931wfEdExmr3NDN3qDaGfEd88MlqKZVoq8dvAuyHcvexubDAeXd6tnr3SMeJgEYIiDd+eHL+5QgeZN4Vd0ywzDdMwAE9NuZ4Z3jkeudK9gkyd4sIp2FmYvzUiQ1WBAtmTjaPA==";
	
	public BannerParser(){
	}
	
	/**
	 * Returns null for a null or empty string, otherwise a list. If the text is not a JSON array
	 * the list comes back empty; if a later entry is not an object, the banners read before it are
	 * returned. Missing keys become empty strings through optString.
	 */
	public List<PressBanner> parseBanners(String jsonStr){
		JSONArray obj = null;
		List<PressBanner> bannerList = null;
		if(!TextUtils.isEmpty(jsonStr)){
			bannerList = new ArrayList<PressBanner>();
			try {
				obj = new JSONArray(jsonStr);
				for(int i=0;i<obj.length();i++){
					PressBanner banner = new PressBanner();
					JSONObject json = obj.getJSONObject(i);
					banner.setBannerID(json.optString("id"));
					banner.setBannerURL(json.optString("bannerUrl"));
					banner.setBannerType(json.optString("bannerType"));
					banner.setBannerContent(json.optString("bannerContent"));
					bannerList.add(banner);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bannerList;
	}
}
