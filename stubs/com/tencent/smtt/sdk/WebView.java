// Stand-in for Tencent X5's WebView (X5 is not served): Android's own WebView, taking X5-style clients.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * X5's WebView is a FrameLayout over its own engine; this one subclasses Android's.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client == null ? null : client.toAndroidClient(this));
    }

    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client == null ? null : client.toAndroidClient(this));
    }
}
