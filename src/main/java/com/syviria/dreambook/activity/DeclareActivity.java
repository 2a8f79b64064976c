/*
 * Shows the declaration web page from URLS.DECLARE_WEBSITE in a WebView and, in parallel, fetches
 * the advertising list on a worker thread. The worker stores the list in advertisements and posts
 * ADS_LOADED to a Handler bound to the main thread, which hands the message to handleAdMessage
 * while the activity is still reachable. The page can ask for a reload through the LOAD bridge,
 * and load errors fall back to the bundled 404 page.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeclareActivity extends ToolbarActivity implements View.OnClickListener {
    private WebView webView;
    private final int ADS_LOADED = 1;
    private Dialog progressDialog;
    private long lastClickTime = 0;
    private List<Advertising> advertisements;
    /**
     * Created during construction on the main thread, so its messages are handled on the main
     * looper.
     */
    private Handler handler = new DeclareHandler(this);

    /**
     * Holds the activity only weakly, so a pending message or the worker thread's reference to the
     * handler does not keep a finished activity alive; messages arriving after collection are
     * dropped.
     */
    private static class DeclareHandler extends Handler {
        private final WeakReference<DeclareActivity> activityRef;

        public DeclareHandler(DeclareActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                if (msg == null){
                    return;
                }
                activityRef.get().handleAdMessage(msg);
            }
        }
    }

    private class DeclareWebViewClient extends WebViewClient {
        /**
         * Loads every link in this same WebView and reports it as handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        /**
         * Replaces a failed load with the bundled 404 page and clears history 1000 ms later, so
         * back does not lead to the failing URL.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        /**
         * Any certificate error cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    private class DeclareChromeClient extends WebChromeClient{
        /**
         * Returns an empty full-size frame as the video loading view.
         */
        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout layout = new FrameLayout(DeclareActivity.this);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return layout;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Only the LOAD name is exposed, for the page's reload call.
     */
    private void registerJsBridge(){
        webView.addJavascriptInterface(new JSNotify(), "LOAD");
    }

    public class JSNotify{

        /**
         * Called on the bridge thread, so the reload is posted to the UI thread; clearing history
         * 1000 ms later drops the earlier entries.
         */
        @JavascriptInterface
        public void reload(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(URLS.DECLARE_WEBSITE);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Acts only on ADS_LOADED with a non-empty list, and reads its first entry.
     */
    private void handleAdMessage(Message msg) {
        if (msg != null && msg.what == ADS_LOADED && advertisements != null && advertisements.size() > 0) {
            Advertising advertising = advertisements.get(0);
        }
    }

    /**
     * Empty messages are ignored. Otherwise any dialog already shown is closed, and the new one is
     * kept so dismissDialog can close it.
     */
    private void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            dismissDialog();
            progressDialog = AppUtils2.getInstance().showToast(this, message);
        }
    }

    /**
     * Sets the toolbar handler to blank the page and finish, then enables JavaScript and DOM
     * storage, starts loading the declaration page, and attaches the bridge and the clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.loadUrl("");
                }
                finish();
            }
        });

        advertisements = new ArrayList<>();
        webView = (WebView) findViewById(R.id.webview_declare);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.loadUrl(URLS.DECLARE_WEBSITE);
        registerJsBridge();
        webView.setWebChromeClient(new DeclareChromeClient());
        webView.setWebViewClient(new DeclareWebViewClient());
    }

    /**
     * When offline, no worker thread starts and only the network error message appears. When
     * online, the list is fetched off the main thread and handed over through the handler.
     */
    private void loadAdvertising() {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                advertisements = DataServiceFacade.getInstance().getAdvertisings();
                handler.sendEmptyMessage(ADS_LOADED);
            }
        }).start();
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce of 800 ms; an accepted click only records its time.
        if (System.currentTimeMillis() - lastClickTime < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declare_layout);
        // Requests hardware acceleration for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        initWebView();
        loadAdvertising();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(webView != null){
            webView.loadUrl("");
            webView.destroy();
        }
        // Pending ADS_LOADED messages are removed so that none reach the activity after it is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        dismissDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Page session start and end are reported to the analytics agent around resume and pause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
