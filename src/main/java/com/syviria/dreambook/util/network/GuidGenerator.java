/*
 * Makes a random upper-case UUID string and hands it to the callback's onSuccess on the calling
 * thread, before generate returns.
 */
package com.syviria.dreambook.util.network;

import java.util.UUID;

public class GuidGenerator {

	public void generate(final GuidCallback callback, String appid,
			String devid, String channel) {
        String guid = UUID.randomUUID().toString().toUpperCase();
        if(guid != null){
            callback.onSuccess(guid);
        }else{
            callback.onError("error");
        }
	}

	public interface GuidCallback{
		public void onSuccess(String guid);
		public void onError(String msg);
	}
}
