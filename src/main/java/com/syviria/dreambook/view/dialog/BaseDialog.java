/*
 * Wraps a dialog layout in a swipe-to-dismiss frame. setContentView inflates the fixed sliding
 * layout, puts the caller's layout inside its content frame and registers the dialog as the slide
 * listener. As the slide fraction grows, onSlide moves a preview view from a third of the screen
 * width off to the left back to rest, and a full slide dismisses the dialog. setContentView must
 * run first, since it sets the fields onSlide reads.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.SlidingLayout;

public class BaseDialog extends Dialog implements SlidingLayout.SlidingListener {

    /**
     * Starting X offset of the preview, minus one third of the screen width; on a 1080-pixel-wide
     * screen it is -360.
     */
    private float hiddenOffset;

    private View previewView;

    public BaseDialog(Context aContext) {
        super(aContext, R.style.sliding_style);
    }

    @Override
    public void onSlide(View aView, float aFloat) {
        // Fractions at or below zero leave the preview where it is.
        if(aFloat <= 0) {
            return;
        }
        // Between 0 and 1 the preview moves right linearly: with an offset of -360 and a fraction
        // of 0.25 it sits at -360 * 0.75 = -270.
        if(aFloat < 1) {
            previewView.setTranslationX(hiddenOffset * (1 - aFloat));
        } else {
            previewView.setTranslationX(0);
            if(this.isShowing()) {
                this.dismiss();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setContentView(int layoutResID) {
        // The given layout id is not passed up: the window always holds the sliding frame, and the
        // given layout is inflated into that frame's content area below.
        super.setContentView(R.layout.slide_layout);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        hiddenOffset = getContext().getResources().getDisplayMetrics().widthPixels * -0.33333334F;
        previewView = findViewById(R.id.iv_preview);
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content_view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        int top = 0;
        top = AppUtils2.getInstance().getStatusBarHeight(getContext());
        // The status-bar-height top padding keeps the content below the translucent status bar
        // that is requested on KitKat and later at the end of this method.
        contentLayout.setPadding(0, top, 0, 0);
        contentLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
        contentLayout.addView(inflater.inflate(layoutResID, null), params);
        SlidingLayout layout = (SlidingLayout) findViewById(R.id.slide_layout);
        layout.setShadowResource(R.drawable.sliding_back_shadow);
        layout.setSlidingListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            previewView.setBackground(getContext().getResources().getDrawable(R.drawable.translucent_background_model));
        } else {
            previewView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.translucent_background_model));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
