/*
 * Lazily created singleton that requests a routed IP-to-city page and returns the text between the
 * first '[' and the last ']' of what readBracketContent returns. fetchCity returns null when the
 * URL is malformed, an IOException occurs, the status is not 200 or no bracket pair is found.
 * getInstance is synchronized, so concurrent first calls still create a single instance.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.syviria.dreambook.constant.URLS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IpCityLocator {

    private static IpCityLocator instance;

    private IpCityLocator() {
    }

    public static synchronized IpCityLocator getInstance() {
        if (instance == null) {
            instance = new IpCityLocator();
        }

        return instance;
    }

    /**
     * get city
     *
     * @return city which this http request ip belongs to
     */
    public String fetchCity() {
        String city = null;
        URL url;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            url = new URL(URLS.route("http://city.ip138.com/ip2city.asp"));
            conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, at 15 seconds; no read timeout is set.
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            // Any status other than 200 skips parsing and leaves city null.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                String result = AppUtils2.getInstance().readBracketContent(is);
                if (!TextUtils.isEmpty(result)) {
                    int start = result.indexOf("[");
                    int end = result.lastIndexOf("]");
                    if (start != -1 && end != -1) {
                        // Example: "You are in [Some City]" gives start at the '[' and end at the
                        // ']', and the substring between them, "Some City", becomes the result.
                        city = result.substring(start + 1, end);
                    }
                } else {
                    city = result;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected and the stream closed on every path. Exceptions are
            // only printed, so a caller sees null rather than an error.
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return city;
    }
}
