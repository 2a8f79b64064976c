package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.network.UrlUtils;

/**
 * The user's reading rank: the rank page of the web site for this user, in a web dialog.
 */
public class MyReadingGrade extends WebDialog {

    private int userId;

    private String deviceId;

    public static MyReadingGrade newInstance(int userId, String deviceId) {
        MyReadingGrade dialog = new MyReadingGrade();
        dialog.userId = userId;
        dialog.deviceId = deviceId;
        return dialog;
    }

    /**
     * Gives the dialog its title and page, which need the host's resources.
     */
    public void setActivity(Activity activity) {
        String url = URLS.RANK_URL + "&user_id=" + userId + "&device_id=" + deviceId;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, activity.getString(R.string.my_rank));
        bundle.putString(KEY_URL, UrlUtils.appendVersion(activity, url));
        setArguments(bundle);
    }
}
