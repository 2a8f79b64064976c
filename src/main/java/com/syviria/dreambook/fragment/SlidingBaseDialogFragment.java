/*
 * Base dialog fragment that shows content inside a swipe-to-dismiss SlidingLayout laid over a
 * translucent preview view. onCreateView inflates slide_layout, sets this fragment as the sliding
 * listener and computes hiddenOffset from the screen width. Subclasses add their own views through
 * addContentView, which needs rootView and so works only after onCreateView. onSlide slides the
 * preview from a third of the screen to the left back toward its place as the swipe grows, and
 * dismisses the dialog once the ratio reaches 1.
 */
package com.syviria.dreambook.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.SlidingLayout;

public class SlidingBaseDialogFragment extends DialogFragment implements SlidingLayout.SlidingListener {

    private View previewView;
    private float hiddenOffset;
    protected View rootView;

    /**
     * Adds v full size into the content_view frame, with a top margin of the status bar height so
     * it sits below the translucent status bar. It does nothing while rootView is null.
     */
    protected void addContentView(View v) {
        if (rootView instanceof ViewGroup) {
            FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.content_view);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
            layoutParams.topMargin = AppUtils2.getInstance().getStatusBarHeight(getActivity());
            frameLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            frameLayout.addView(v, layoutParams);
        }
    }

    @Override
    public void onSlide(View v, float ratio) {
        if (ratio <= 0) {
            return;
        }
        if (ratio < 1) {
            float offset = hiddenOffset * (1 - ratio);
            previewView.setTranslationX(offset);
        } else {
            previewView.setTranslationX(0);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied here because the dialog is built from it after onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.sliding_style);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Negative, so the preview starts off to the left by one third of the screen width.
        hiddenOffset = -displayMetrics.widthPixels * 0.33333333f;
        rootView = inflater.inflate(R.layout.slide_layout, container, false);
        previewView = rootView.findViewById(R.id.iv_preview);
        SlidingLayout slideLayout = (SlidingLayout) rootView.findViewById(R.id.slide_layout);
        slideLayout.setShadowResource(R.drawable.sliding_back_shadow);
        slideLayout.setSlidingListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            previewView.setBackground(getResources().getDrawable(R.drawable.translucent_background_model));
        } else {
            previewView.setBackgroundDrawable(getResources().getDrawable(R.drawable.translucent_background_model));
        }
        // On API 19 and above the status bar becomes translucent, which is why addContentView adds
        // a top margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        return rootView;
    }

}
