package qualeren.sharep.logo;

import org.json.JSONObject;

/**
 * Outcome of a JsonFetchTask: code 0 OK, 2 IO or JSON error; the HTTP response code; the JSON.
 */
public class FetchResult {
	public final int code;
	public final int responseCode;
	public final JSONObject json;

	public FetchResult(int code, int responseCode, JSONObject json) {
		this.code = code;
		this.responseCode = responseCode;
		this.json = json;
	}
}
