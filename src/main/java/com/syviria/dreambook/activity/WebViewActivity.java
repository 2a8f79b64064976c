package com.syviria.dreambook.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shows the page from the url extra, a local HTML file under the app root, or a street-view page
 * built from a Website link.
 */
public class WebViewActivity extends ToolbarActivity implements OnClickListener {
    private WebView webView;
    private TextView titleView;
    private Website website;
    private String url;
    private String title;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private String panoramaId = "";
    private String panoramaParam = "";
    private String fovParam = "";
    private String pitchParam ="";
    private String headingParam = "";
    private int webHeight;
    private int webWidth;

    private void readUrlExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
        }
    }

    private void bindCloseButton() {
        closeButton.setOnClickListener(this);
    }

    /**
     * Page scripts reach JsBridge through the global object LOAD.
     */
    public void addJsBridge() {
        webView.addJavascriptInterface(new JsBridge(), "LOAD");
    }

    private void initWebView() {
        toolbar.setNavigationIcon(null);
        webView = (WebView) findViewById(R.id.wb_webpage);
        titleView = (TextView) findViewById(R.id.tv_title);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        addJsBridge();
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebClient());

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(url)) {
            // Local files are read only when their canonical path is inside the app root, so ".."
            // segments cannot leave it. The whole file is loaded, decoded as UTF-8.
            if (url.startsWith(MXRConstant.APP_ROOT_PATH)) {
                try {
                    if (isInsideAppRoot(url)) {
                        String loadStr = FileUtils.readFile(url);
                        if (loadStr != null) {
                            webView.loadDataWithBaseURL(null, loadStr, "text/html", "UTF-8", null);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // https URLs already start with "http" and are left unchanged.
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                webView.loadUrl(url);
            }
        }
        if (website != null) {
            parseWebsiteLink();
        }
    }

    private boolean isInsideAppRoot(String path) throws IOException {
        String base = new File(MXRConstant.APP_ROOT_PATH).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling such as "root2" from matching the prefix "root".
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(basePrefix);
    }

    private void parseWebsiteLink() {

        String panoramaLinkStr = website.getLink();
        if (!TextUtils.isEmpty(panoramaLinkStr)){
            // Without '@' the whole link is split. Example: with more than five fields such as
            // "…,90h,75y,100t/…", field 0 is the panorama id and field 1 a parameter. Fields 3 to
            // 5 give heading 90, fov 75 and pitch 100 - 90 = 10.0. Pitch is cut at '/', and each
            // of the three loses its last character.
            String subLinkStr = panoramaLinkStr.substring(panoramaLinkStr.indexOf('@')+1,panoramaLinkStr.length());
            panoramaId = subLinkStr.split(",")[0];
            panoramaParam = subLinkStr.split(",")[1];
            if(subLinkStr.split(",").length>5){
                headingParam = subLinkStr.split(",")[3];
                fovParam = subLinkStr.split(",")[4];
                pitchParam = subLinkStr.split(",")[5];
                pitchParam = pitchParam.substring(0,pitchParam.indexOf('/'));
                headingParam = headingParam.substring(0,headingParam.length()-1);
                fovParam = fovParam.substring(0,fovParam.length()-1);
                pitchParam = pitchParam.substring(0,pitchParam.length()-1);
                pitchParam = String.valueOf((Float.parseFloat(pitchParam))-90);
            }
        }
        // The WebView's size is known only after layout, so the page is built on the first layout
        // pass.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                webWidth = webView.getWidth();
                webHeight = webView.getHeight();
                // Removed at once so the page is generated only once.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                String code = String.format(getResources().getString(R.string.street_view_data), panoramaId,panoramaParam,fovParam,
                        pitchParam, headingParam, String.valueOf(webWidth),String.valueOf(webHeight));
                webView.loadData(code, "text/html", null);
            }
        });
    }

    public class JsBridge {
        @JavascriptInterface
        public void reload() {
            // Bridge methods are called off the UI thread, so WebView calls are posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                    // History is cleared a second later so Back cannot return to pages loaded
                    // before the reload.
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

    @Override
    public void onBackPressed() {
        // Back steps through the page history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the window is hardware accelerated when the WebView
        // attaches.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_webview);
        readUrlExtra();
        initWebView();
        bindCloseButton();
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout loadingView = new FrameLayout(WebViewActivity.this);
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return loadingView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is hidden at 100 and shown again when a new load reports progress.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            toolbar.setNavigationIcon(null);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only http and https failures switch to the bundled 404 page. Its history entry is
            // cleared a second later.
            if (!failingUrl.startsWith("http")) {
                return;
            }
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
            // Every SSL error cancels the load.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true drops non-http links; http and https links load in this WebView.
            if (!url.startsWith("http")) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
