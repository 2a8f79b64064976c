/*
 * Static string helpers that add the app version, a platform tag and the logged-in user id to URLs
 * as query parameters, and pick between a local file path and a web address for a book's link.
 */
package com.syviria.dreambook.util.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.io.File;

public class UrlUtils {
    /**
     * Falls back to "1.0" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0";
    }

    public static String appendVersion(Context context, String url) {
        // Appends only if either marker is missing, so "a?v=2" becomes "a?v=2&v=1.3&t=android" for
        // version 1.3.
        if (!url.contains("v=") || !url.contains("&t=android")) {
            if (url.contains("?")) {
                url = String.format("%s&v=%s&t=android", url, getVersionName(context));
            } else {
                url = String.format("%s?v=%s&t=android", url, getVersionName(context));
            }
        }
        return url;
    }

    /**
     * Replaces the value of the first user_id= and keeps what follows from the next "&";
     * "p?user_id=5&x=1" with 9 gives "p?user_id=9&x=1". URLs without user_id= come back unchanged.
     */
    public static String setUserId(String url, int userId) {
        if (!url.contains("user_id=")) {
            return url;
        }
        int index = url.indexOf("user_id=");
        if (index != -1) {
            StringBuilder newUrl = new StringBuilder();
            newUrl.append(url.substring(0, index));
            newUrl.append("user_id=").append(userId);
            int index1 = url.indexOf("&", index);
            if (index1 != -1) {
                newUrl.append(url.substring(index1));
            }
            return newUrl.toString();
        }
        return url;
    }

    private static int getUserId(Context context) {
        return DatabaseHelper.getInstance(context).getLoginUserId();
    }

    /**
     * Adds the logged-in user's id only when user_id= is absent; an existing value is kept, unlike
     * setUserId, which overwrites it.
     */
    public static String appendUserId(Context context, String url) {
        if (!url.contains("user_id=")) {
            if (url.contains("?")) {
                url = String.format("%s&user_id=%d", url, getUserId(context));
            } else {
                url = String.format("%s?user_id=%d", url, getUserId(context));
            }
        }
        return url;
    }

    /**
     * A book's website link: a page that the book's own folder holds opens from there (under the
     * app root, which WebsiteRotateDialog loads as local HTML); any other link is a web address.
     */
    public static String buildUrl(String bookGuid, String link) {
        // Null or empty links come back as they are, with no file check.
        if (link == null || link.length() == 0) {
            return link;
        }
        // The link is joined to the app path with no separator added; a directory or missing file
        // makes the original link the result.
        String localPath = AppUtils.getInstance().getAppPath(bookGuid) + link;
        return new File(localPath).isFile() ? localPath : link;
    }
}
