/*
 * Shows a placeholder screen inside MainManageActivity whose toolbar holds a search button and an
 * avatar button. Once the view has been laid out, it sizes the toolbar; on API 21 and later the
 * toolbar is stretched under the status bar. When the fragment is shown again, it asks the host
 * activity to show the status bar.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.PictureActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;

public class ComingSoonFragment extends Fragment {
    private MainManageActivity activity;
    private int contentOffset = 0;
    private int statusBarHeight = 0;
    private int toolbarHeight = 0;
    private Toolbar toolbar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host activity, and every callback below
        // relies on this field.
        this.activity = (MainManageActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.snap_fragment_dream, container, false);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when the fragment becomes visible; hiding it changes nothing here.
        if (!hidden && activity != null && Build.VERSION.SDK_INT >= 21) {
            activity.setStatusBarVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(activity);
        toolbar = (Toolbar) view.findViewById(R.id.coming_soon_toolbar);
        // Posting waits until after the first layout pass, when getHeight() reports the measured
        // height instead of 0.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                // 取toolbar当前的布局参数
                toolbarHeight = toolbar.getHeight() != 0 ? toolbar.getHeight() : (int) activity.getResources().getDimension(R.dimen.login_register_56);
                if (activity != null && Build.VERSION.SDK_INT >= 21) {
                    // Example: a 72 px status bar and a 168 px toolbar give a 240 px toolbar with
                    // 72 px of top padding, so its contents sit below the status bar.
                    linearParams.height = statusBarHeight + toolbarHeight;
                    toolbar.setPadding(0, statusBarHeight, 0, 0);

                    // Both bar heights are subtracted from the login_register_170 dimension here;
                    // below API 21 only the toolbar height is subtracted.
                    contentOffset = (int) activity.getResources().getDimension(R.dimen.login_register_170) - statusBarHeight - toolbarHeight;
                } else {
                    linearParams.height = toolbarHeight;
                    contentOffset = (int) activity.getResources().getDimension(R.dimen.login_register_170) - toolbarHeight;
                }
            }
        });
        view.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(getActivity()).trackPressSearch();
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // SearchActivity receives "-1" as its pressID extra.
                intent.putExtra("pressID", "-1");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.iv_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PictureActivity.class);
                startActivity(intent);
            }
        });
    }


}
