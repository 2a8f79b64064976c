/*
 * Splits a url's query into a name-to-value map, keeping the text after '?' and before '#'. Text
 * without '?' is parsed whole, null gives an empty map, and values are kept exactly as written.
 */
package com.syviria.dreambook.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the "key=value&…" query of a url (or of scanned code text) into a map.
 */
public class JsonParser {

    public static Map<String, String> parseUrlParams(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (url == null) {
            return params;
        }
        String query = url;
        int start = url.indexOf('?');
        if (start >= 0) {
            query = url.substring(start + 1);
        }
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs with no '=' or with an empty name, and a repeated name keeps its
            // last value: "a=1&b&=2&a=3" gives {a=3}.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    public static Map<String, String> parseParams(String url) {
        return parseUrlParams(url);
    }

    public static Map<String, String> parseMap(String content) {
        return parseUrlParams(content);
    }
}
