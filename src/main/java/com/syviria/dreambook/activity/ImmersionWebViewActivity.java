package com.syviria.dreambook.activity;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.network.RequestHeaders;
import com.syviria.dreambook.view.widget.ObservableWebView;

import java.util.Map;

/**
 * Web page under a transparent toolbar that fades in as the page scrolls.
 */
public class ImmersionWebViewActivity extends AppCompatActivity {

    private ObservableWebView webView;
    private Toolbar toolbar;

    private TextView titleView;
    private String url;
    private String title;
    private int titleAlpha;
    private int toolbarHeight;
    private int scrollY;
    private int statusBarHeight;
    private Map<String, String> headers;

    /**
     * read from intent
     */
    private void readIntentExtras() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("toolbar_title");
    }

    /**
     * init headers and statusBarHeight
     */
    private void initHeadersAndStatusBar() {
        headers = RequestHeaders.buildRequestHeaders();
        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(this);
    }

    /**
     * init views
     */
    private void initViews() {
        FrameLayout.LayoutParams toolbarParams;

        webView = (ObservableWebView) findViewById(R.id.webview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);

        toolbarParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // getHeight() is 0 before the first layout pass, so the dimension resource is used
        // instead.
        toolbarHeight = toolbar.getHeight() == 0 ?
                (int) getResources().getDimension(R.dimen.login_register_56) : toolbar.getHeight();

        // From Lollipop the toolbar extends under the status bar. Its height grows by
        // statusBarHeight, and its content is padded down by the same amount.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarParams.height = statusBarHeight + toolbarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            toolbarParams.height = toolbarHeight;
        }

        // The background starts fully transparent; the scroll callback raises its alpha.
        toolbar.getBackground().setAlpha(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView.setText(title);
    }

    /**
     * setClient
     */
    private void setupWebView() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings()
                    .setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url, headers);
        webView.setWebViewClient(new ImmersionWebViewClient());
        webView.setWebChromeClient(new ImmersionWebChromeClient());
    }

    /**
     * set listeners on toolbar and webView
     */
    private void setupListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through web history first and finishes only when there is none.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        webView.setOnScrollChangedCallback(new ObservableWebView.ScrollChangedCallback() {
            @Override
            public void onScrollChanged(int l, int t) {

                // scrollY is a running sum of t, so t is treated as a change, not an offset. The
                // sum never goes below 0.
                scrollY += t;
                if (scrollY < 0) {
                    scrollY = 0;
                }

                // Alpha rises linearly over the login_register_100 distance. With 200 px, a 100 px
                // scroll gives 100*255/200 = 127; past 200 px it stays at 255.
                titleAlpha = scrollY * 255 / (int) (getResources().getDimension(R.dimen.login_register_100));
                if (titleAlpha > 255) {
                    titleAlpha = 255;
                }

                if (titleAlpha < 0) {
                    titleAlpha = 0;
                }

                toolbar.getBackground().setAlpha(titleAlpha);
            }
        });
    }

    private class ImmersionWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    private class ImmersionWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (!request.isForMainFrame()) {
                return;
            }

            // A main-frame load error shows the bundled 404 page. History is cleared a second later, after
            // the error page has had time to load, so back does not return to the failed page.
            webView.loadUrl("file:///android_asset/404.html");

            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.content_background_gray));
        setContentView(R.layout.activity_immersion_webview_layout);

        readIntentExtras();
        initHeadersAndStatusBar();
        initViews();
        setupWebView();
        setupListeners();
    }
}
