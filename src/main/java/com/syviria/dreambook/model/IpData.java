package com.syviria.dreambook.model;

import com.alibaba.fastjson.JSONObject;

/**
 * The IP lookup reply ({"code":0,"data":{...}}) read by fastjson; its data goes to the server as
 * "ipData".
 */
public class IpData {

	private int code;

	private JSONObject data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getMxrData() {
		return data;
	}
}
