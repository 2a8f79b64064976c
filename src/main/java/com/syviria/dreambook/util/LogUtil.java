/*
 * Android logging helpers under tag MXR that do nothing while debugEnabled is false; it starts
 * true and setDebugEnabled switches it.
 */
package com.syviria.dreambook.util;

import android.util.Log;

import com.android.volley.VolleyError;

public class LogUtil {
    
    private static boolean debugEnabled = true;
    
    public static void logVolleyError(VolleyError e, String url) {
        if (debugEnabled) {
            if (e != null) {
                Log.e("MXR", e.getMessage(), e);
                if (e.networkResponse != null) {
                    byte[] data = e.networkResponse.data;
                    // The raw response body is decoded with the platform default charset.
                    String error = new String(data);
                    Log.e("MXR", error, e);
                    StringBuilder builder = new StringBuilder();
                    builder.append("-----------------------url:");
                    builder.append(url);
                    // The URL is logged only when a network response exists, and at info level.
                    Log.i("MXR", "" + builder);
                }
            }
        }
    }
    
    public static void logDebug(String str) {
        if (debugEnabled) {
            // Prefixing "" turns a null argument into the text null.
            Log.d("MXR", "" + str);
        }
    }
    
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
    
    public static void logError(String str) {
        if (debugEnabled) {
            Log.e("MXR", "" + str);
        }
    }
}
