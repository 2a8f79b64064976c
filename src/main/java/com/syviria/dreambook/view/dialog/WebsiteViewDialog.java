/*
 * Shows a website, a local HTML file or a street view panorama inside a toolbar dialog. Once
 * created, setupToolbar configures the WebView and picks the source by the URL's form, and it
 * builds a street view page from the website link when a Website is set. WebsiteViewClient keeps
 * only http(s) navigation inside the view, and WebsiteChromeClient drives the progress bar. The
 * back key and the navigation button only step through web history; the close icon dismisses the
 * dialog. onDismiss then saves the reading state of an AR host activity and destroys the WebView.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.util.FileUtils;

/**
 * 网站及教授查看窗口
 */
public class WebsiteViewDialog extends ToolbarDialog implements
        DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Default for type.
     */
    private static final int INVALID_VALUE = 0;
    private RelativeLayout rootLayout = null;
    protected Context context = null;
    protected WebView webView = null;
    private ProgressBar progressBar = null;
    private String url = null;
    private String title = "";
    private int webWidth;
    private int webHeight;
    /**
     * Street view parameters parsed from the website link by loadStreetView; they stay empty
     * strings when the link is empty.
     */
    private String longitude = "";
    private String latitude = "";
    private String pitch = "";
    private String yaw = "";
    private String heading = "";
    private Website website;
    /**
     * 代表书，默认为0
     */
    private int type = INVALID_VALUE;
    private ImageView closeButton;
    private TextView titleView;
    private Drawable navigationIcon;

    /**
     * 构造函数
     * 
     * @param context
     * @param webAddress
     *            [E]网址
     */
    public WebsiteViewDialog(Context context, String webAddress) {
        // Hardware acceleration is set on the window so that video and WebGL content can render.
        // Touches outside do not close the dialog.
        super(context);
        this.context = context;
        this.url = webAddress;
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * 构造函数
     * 
     * @param context
     * @param webAddress
     *            [E]网址
     * @param type
     */
    public WebsiteViewDialog(Context context, String webAddress, int type) {
        // Same setup as the two-argument constructor, with type stored as well.
        super(context);
        this.context = context;
        this.type = type;
        this.url = webAddress;
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * 构造函数
     * 
     * @param context
     * @param webAddress
     *            [E]网址
     * @param title
     *            [E]对话框标题
     */
    public WebsiteViewDialog(Context context, String webAddress, String title) {
        // The title is applied in setupToolbar, which runs later in onCreate, so setting it after
        // the delegated constructor still takes effect.
        this(context, webAddress);
        this.title = title;
    }

    /**
     * 加载街景
     */
    private void loadStreetView() {
        String link = website.getLink();
        if (!TextUtils.isEmpty(link)) {
            link = link.substring(link.indexOf('@') + 1, link.length());
            this.longitude = link.split(",")[0];
            this.latitude = link.split(",")[1];
            if (link.split(",").length > 5) {
                this.heading = link.split(",")[3];
                this.pitch = link.split(",")[4];
                this.yaw = link.split(",")[5];
                this.yaw = yaw.substring(0, yaw.indexOf('/'));
                heading = heading.substring(0, heading.length() - 1);
                pitch = pitch.substring(0, pitch.length() - 1);
                yaw = yaw.substring(0, yaw.length() - 1);
                float yaw = Float.parseFloat(this.yaw) - 90;
                this.yaw = String.valueOf(yaw);
            }
        }
        // The page is built only after the first layout so the WebView's width and height are
        // known. The listener removes itself, so it runs once.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                webWidth = webView.getWidth();
                webHeight = webView.getHeight();
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The arguments fill the street_view_data template in this order: longitude,
                // latitude, pitch, yaw, heading, width, height.
                String html = String.format(context.getResources().getString(R.string.street_view_data), longitude, latitude,
                        pitch, yaw, heading, String.valueOf(webWidth), String.valueOf(webHeight));
                webView.loadData(html, "text/html", null);
            }
        });

    }

    /**
     * 保存阅读进度
     */
    private void saveReadProgress() {
        // Only a BaseARActivity host is notified. It saves hot points and read percent, adds read
        // time, resets and resumes Unity, and re-enables word recognition for online reading.
        if (context instanceof BaseARActivity) {
            BaseARActivity activity = (BaseARActivity) context;
            activity.saveHotPointAndReadPercent();

            activity.addReadTime();
            activity.resetState();
            activity.resumeUnity();
            if(activity.isOnlineRead()){
            	activity.MsgEnableWordRecognitionEvent();
            }
        }
    }

    protected void setupToolbar() {
        webView = (WebView) findViewById(R.id.webView);
        // 启用JavaScript、DomStorage
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 启用内置缩放机制
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // 设置是否可用插件，可播放视频
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17, so media can autoplay only on
        // those versions.
        if (Build.VERSION.SDK_INT >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        titleView = (TextView) findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // The navigation icon is kept, then cleared below; the navigation click still only steps
        // back when history allows.
        navigationIcon = toolbar.getNavigationIcon();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        toolbar.setNavigationIcon(null);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(this.url)) {
            // 可以通过加载本地html文件的方式读取相关数据
            if (url.startsWith(MXRConstant.APP_ROOT_PATH)) {
                String html = FileUtils.readFile(url);
                if (html != null) {
                    webView.loadDataWithBaseURL(null, html, "text/html",
                            "UTF-8", null);
                }
            } else {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                webView.loadUrl(this.url);
            }
        }
        // A street view page is loaded on top of any URL loaded above once layout finishes.
        if(website != null){
            loadStreetView();
        }
        addJsBridge();
        webView.setWebChromeClient(new WebsiteChromeClient());

	        /*
         * 处理超链接点击时，打开新网页仍然在该视图内显示，而不是调用系统内置浏览器 最好方式继承WebViewClient 重写shouldOverrideUrlLoading
	         * 方法，对不同的url进行拦截处理。
	         */
        webView.setWebViewClient(new WebsiteViewClient());
        // The dialog listens to its own dismissal to save progress and release the WebView.
        this.setOnDismissListener(this);
    }

    /**
     * 添加与js相关的接口
     */
    public void addJsBridge() {
        // 加载返回的js
        webView.addJavascriptInterface(new JSNotify(), "LOAD");

    }

    @Override
    public void onBackPressed() {
        // Back never closes the dialog; it only goes back in web history when possible.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_close:
                // The content and enjoy types are recorded with CollectionManager before the
                // dialog closes.
                CollectionManager.getInstance().recordContentType(5);
                CollectionManager.getInstance().recordEnjoyType(0);
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_website_show_layout);
        this.setupToolbar();
    }

    /**
     * 关闭时保存阅读进度并销毁网页
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Reading progress is saved first, then an empty page is loaded and the WebView is
        // destroyed, so the view must not be used after dismissal.
        saveReadProgress();
        webView.loadUrl("");
        webView.destroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * js 与java交互
     */
    public class JSNotify {

        /**
         * Called from page script on a background thread; it reloads url on the UI thread and
         * clears history a second later so back skips earlier pages.
         */
        @JavascriptInterface
        public void reload() {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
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

    protected class WebsiteViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            toolbar.setNavigationIcon(null);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Failures for non-http addresses, such as other apps' schemes, are left alone;
            // http(s) failures switch to the 404 asset and clear history a second later.
            if (!failingUrl.startsWith("http")) {
                // 当跳转第三方应用时，不处理404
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
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Any SSL error cancels the load, so the page is not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for non-http schemes means the WebView does not load them; http(s)
            // links load in this view.
            if (!url.startsWith("http")) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    protected class WebsiteChromeClient extends WebChromeClient {
        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size frame serves as the video loading view.
            FrameLayout loadingView = new FrameLayout(context);
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return loadingView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar hides at 100 and otherwise becomes visible again and follows the progress.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }
    }

}
