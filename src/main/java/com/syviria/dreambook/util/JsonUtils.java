/*
 * Null-tolerant readers for org.json objects: a null object or name gives null for strings and 0
 * for numbers. With lenientParsing on, values come from the opt methods, so a missing key gives ""
 * or 0; otherwise the get methods are used and a JSONException leaves the default in place.
 */
package com.syviria.dreambook.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static boolean lenientParsing = true;

    public static String getString(JSONObject json, String name) {
        String res = null;
        if (json == null || name == null) {
            return res;
        } 
        if (lenientParsing) {
            res = json.optString(name);
            // For example {"n":null} yields "" rather than the four-letter text.
            if ("null".equals(res)) {
                //optString返回值不会为null，但可能是字符串"null"
                res = "";
            }
        } else {
            try {
                res = json.getString(name);
            } catch (JSONException e) {
            }
        }
        return res;
    }
    
    public static int getInt(JSONObject json, String name) {
        int res = 0;
        if (json == null || name == null) {
            return res;
        }
        if (lenientParsing) {
            // optInt coerces where it can: a string "12" gives 12, while a non-numeric string or a
            // missing key gives 0.
            res = json.optInt(name);
        } else {
            try {
                res = json.getInt(name);
            } catch (JSONException e) {
            }
        }
        return res;
    }
    
    public static long getLong(JSONObject json, String name) {
        long res = 0;
        if (json == null || name == null) {
            return res;
        }
        if (lenientParsing) {
            // Same coercion as getInt, widened to a long.
            res = json.optLong(name);
        } else {
            try {
                res = json.getLong(name);
            } catch (JSONException e) {
            }
        }
        return res;
    }

    /**
     * Same as getString.
     */
    public static String optString(JSONObject json, String name) {
        return getString(json, name);
    }

    /**
     * The nested object under name; null when it is missing or not an object.
     */
    public static JSONObject getJSONObject(JSONObject json, String name) {
        if (json == null || name == null) {
            return null;
        }
        return json.optJSONObject(name);
    }
}
