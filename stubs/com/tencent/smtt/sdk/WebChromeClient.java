// Stand-in for Tencent X5's WebChromeClient (X5 is not served): its callbacks are fed by an Android WebChromeClient.
package com.tencent.smtt.sdk;

import android.view.View;

public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public View getVideoLoadingProgressView() {
        return null;
    }

    android.webkit.WebChromeClient toAndroidClient(final WebView webView) {
        return new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                WebChromeClient.this.onProgressChanged(webView, newProgress);
            }

            @Override
            public View getVideoLoadingProgressView() {
                return WebChromeClient.this.getVideoLoadingProgressView();
            }
        };
    }
}
