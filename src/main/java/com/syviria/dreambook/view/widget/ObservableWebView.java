/*
 * Forwards each content scroll to one optional callback as a change in position.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports each scroll of its content to a callback.
 */
public class ObservableWebView extends WebView {

    public interface ScrollChangedCallback {
        void onScrollChanged(int dx, int dy);
    }

    private ScrollChangedCallback scrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback callback) {
        scrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first so the view's own scroll handling is done before the callback hears of
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedCallback != null) {
            // Reports the difference, not the new offset: a top going from 100 to 130 gives dy 30.
            scrollChangedCallback.onScrollChanged(l - oldl, t - oldt);
        }
    }
}
