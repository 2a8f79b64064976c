/*
 * Takes the fetched app info JSON and, only when its code is 0, stores it on the LogoLoader and
 * starts downloading the logo URL picked for the screen size.
 */
package qualeren.sharep.logo;

import android.graphics.Point;

import net.qualeren.sdk.shareplus.SharePlus;

import org.json.JSONException;
import org.json.JSONObject;

class LogoInfoCallback implements JsonFetchTask.ResultCallback {
	final LogoLoader owner;
	LogoInfoCallback(LogoLoader fetcher) {
		this.owner = fetcher;
	}
	
	@Override
	public void onResult(FetchResult fetchResult) {
		if (fetchResult.code != 0) {
			return;
		}
		owner.result = fetchResult;
		try {
			Point point = SharePlus.getInstance().getScreenSize();
			// Smaller screens get the small logo
			int minsize = (point.x < point.y) ? point.x : point.y;
			String logoUrl;
			// A 480x800 screen has a shorter side of 480 and takes "small", while 1080x1920 takes
			// "big". A missing key is logged and no download starts.
			if (minsize < 540) {
				logoUrl = fetchResult.json.getString("small");
			} else {
				logoUrl = fetchResult.json.getString("big");
			}
			owner.downloadLogo(logoUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
