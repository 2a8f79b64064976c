/*
 * Opens a web dialog on the ranking page for one user. newInstance builds the page URL from
 * URLS.RANK_URL plus the user id and the URL-encoded level, then adds version data through
 * UrlUtils. It stores that URL and the title as fragment arguments under TITLE_NAME and URL.
 * onCreateView only turns off horizontal scrolling on the inherited webView.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.network.UrlUtils;

import java.net.URLEncoder;

public class RankDialog extends WebDialog {

    public static RankDialog newInstance(Context resourceContext, String title, int userId, String userLevel) {
        RankDialog rankDialog = new RankDialog();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE_NAME", title);
		// The appended text starts with '&', so RANK_URL must already carry a query part. The
		// single-argument URLEncoder.encode uses the platform default charset. userId is an int
		// and needs no encoding.
		String url = URLS.RANK_URL + "&user_id=" + userId + "&user_level=" + URLEncoder.encode(userLevel);
        bundle.putString("URL", UrlUtils.appendVersion(resourceContext, url));
        rankDialog.setArguments(bundle);
        return rankDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView must run first, because webView is used on the next line.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        webView.setHorizontalScrollBarEnabled(false);
        return rootView;
    }

}
