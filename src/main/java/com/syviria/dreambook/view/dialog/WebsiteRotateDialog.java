/*
 * Shows a web page or a local HTML file in a full-screen dialog whose content can be turned on its
 * side with a rotation button. onCreate sets the layout and then initWebView loads the content,
 * installs the page clients and registers a script object named "LOAD" whose reload method reloads
 * the current URL. Failed http loads are redirected to a bundled 404 page, and non-http links are
 * swallowed. On dismiss the web view is destroyed and a BaseARActivity host is told to save
 * reading progress and resume.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.widget.X5WebView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebsiteRotateDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private X5WebView webView = null;
    private String url;
    private String title = "";
    private Context context;
    private TextView titleText;
    /**
     * Display size captured in the constructor; toggleOrientation swaps these for the rotated
     * layout.
     */
    private int screenWidth, screenHeight;
    private View rotataRoot;
    private ImageView close;
    private ImageView rotation;
    private ProgressBar progressBar;
    /**
     * Chooses what the next rotation tap does: true turns the content by 270 degrees, false puts
     * it back upright.
     */
    private boolean horizontal = false;

    public WebsiteRotateDialog(Context context, String url, boolean horizontal) {
        super(context, R.style.Dialog_Transparent);
        this.context = context;
        this.url = url;
        this.horizontal = horizontal;
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Must run after setContentView, since it looks up every view from the dialog layout.
     */
    private void initWebView() {
        webView = (X5WebView) findViewById(R.id.webView);
        webView.setInitialScale(100);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        titleText = (TextView) findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        close = (ImageView) findViewById(R.id.iv_close);
        close.setOnClickListener(this);
        rotation = (ImageView) findViewById(R.id.iv_rotation);
        rotation.setOnClickListener(this);
        rotataRoot = findViewById(R.id.website_rotate_root);
        if (!TextUtils.isEmpty(url)) {
            // Paths under the app root are read from disk and loaded as HTML with no base URL, so
            // relative links in such a file have nothing to resolve against.
            if (url.startsWith(MXRConstant.APP_ROOT_PATH)) {
                String loadData = FileUtils.readFile(url);
                if (loadData != null) {
                    webView.loadDataWithBaseURL(null, loadData, "text/html", "UTF-8", null);
                }
            } else {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                webView.loadUrl(url);
            }
        }
        addJsBridge();
        webView.setWebChromeClient(new WebChromeEventClient());
        webView.setWebViewClient(new WebPageClient());
        setOnDismissListener(this);
    }

    // 翻转视图
    private void toggleOrientation() {
        // For the sideways state the root takes swapped dimensions and is shifted by half their
        // difference so the rotated view covers the screen; on a 1080x1920 screen that is a
        // 1920x1080 root moved by -420 in x and +420 in y.
        if (horizontal) {
            rotataRoot.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
            rotataRoot.setTranslationX(-(screenHeight - screenWidth) / 2);
            rotataRoot.setTranslationY((screenHeight - screenWidth) / 2);
            rotataRoot.setRotation(270);
            horizontal = false;
        } else {
            rotataRoot.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
            rotataRoot.setTranslationX(0);
            rotataRoot.setTranslationY(0);
            rotataRoot.setRotation(0);
            horizontal = true;
        }
    }

    /**
     * Runs on every dismissal, unlike the video dialog, so reading progress and read time are
     * saved however the page was closed.
     */
    private void reportReadingProgress() {
        if (context instanceof BaseARActivity) {
            BaseARActivity baseARActivity = ((BaseARActivity) context);
            baseARActivity.saveHotPointAndReadPercent();
            baseARActivity.addReadTime();
            baseARActivity.resetState();
            baseARActivity.resumeUnity();
            if (baseARActivity.isOnlineRead()) {
                baseARActivity.MsgEnableWordRecognitionEvent();
            }
        }
    }

    public void addJsBridge() {
        webView.addJavascriptInterface(new JsBridge(), "LOAD");
    }

    /**
     * Script calls arrive off the UI thread, so reload hops to it through the owning Activity; the
     * context must therefore be an Activity.
     */
    public class JsBridge {
        @JavascriptInterface
        public void reload() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                    // 清除webView历史记录延迟
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // History is cleared a second after the reload starts, so Back does
                            // not return to pages from before the reload.
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }
    }

    protected class WebChromeEventClient extends WebChromeClient {
        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        // 加载进度回调
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar hides at 100 and reappears with the current value as soon as a new load
            // reports less than 100.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

    }

    protected class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only http and https failures are redirected, so a failing local file, including the
            // 404 page itself, cannot trigger another redirect.
            if (!failingUrl.startsWith("http")) {
                return;
            }
            webView.loadUrl("file:///android_asset/404.html");
            // 清除webView历史记录延迟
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

        @Override
        // 拦截跳转mailto tel
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for non-http schemes such as mailto or tel marks them as handled, so
            // nothing is opened.
            if (!url.startsWith("http")) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only steps through web history and never closes the dialog; closing goes through
        // the close button or a dismiss.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_rotation:
                toggleOrientation();
                break;
            case R.id.iv_close:
                // Records content type 5 and enjoy type 0 before closing.
                CollectionManager.getInstance().recordContentType(5);
                CollectionManager.getInstance().recordEnjoyType(0);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_website_rotate_layout);
        initWebView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        webView.loadUrl("");
        // The web view is destroyed before the host is notified, so nothing may use webView after
        // dismissal.
        webView.destroy();
        reportReadingProgress();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
