/*
 * Shows a web activation page for one book, passes the key typed there to an activation manager,
 * and acts on the result. onCreate reads the BookInfo extra, builds the request headers and the
 * manager, sizes a transparent toolbar, loads the page URL built from the book, and registers the
 * JavaScript bridge and WebView clients. The page calls activateAndDownload through the bridge.
 * The manager was built with this activity, whose listener methods then receive the outcome.
 * onBooksLoaded either stores the books and returns RESULT_OK, or stores them and starts downloads
 * depending on network and storage. Scrolling the page fades the toolbar background in.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.util.ActivationManager;
import com.syviria.dreambook.util.ActivityInitializer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.RequestHeaders;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.widget.ObservableWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 统一解锁/解禁
 */
public class UniformDeblockingActivity extends AppCompatActivity implements View.OnClickListener
        , ActivationManager.ActivationListener
        , ActivationManager.RequestListener {

    /* 是否外部点击解锁按钮应用的标识 */
    private static final String IS_EXTERNAL_UNLOCK = "is_external_unlock";
    /* 书籍对象的标示 */
    private static final String BOOK_INFO_KEY = "bookInfo";

    /* 布局组件 */
    private ObservableWebView webView;
    private ImageView queryButton;
    private Toolbar toolbar;


    /**
     * Holds the logged-in user id read from DatabaseHelper in initData.
     */
    private int keyCount;
    /**
     * Extra HTTP headers from RequestHeaders, sent with the activation page request in initViews.
     */
    private Map<String, String> headers;
    /* 请求对象 */
    private ActivationManager activationManager;

    /* 书籍对象 */
    private BookInfo bookInfo;
    /**
     * Tracks the dialog last shown by onBooksLoaded; dismissDialog closes it before a new one is
     * assigned.
     */
    private Dialog dialog;
    /* 是否是外部点击应用进入的标识 */
    private boolean isExternalUnlock;

    /* 状态栏高度 */
    private int statusBarHeight;
    /* Toolbar高度 */
    private int toolbarHeight;
    /* 滚动Y值 */
    private int scrollY;
    /* 滚动透明度 */
    private int scrollAlpha;

    /**
     * 初始化数据
     */
    private void initData() {

        keyCount = DatabaseHelper.getInstance(this).getLoginUserId();
        headers = RequestHeaders.buildRequestHeaders();

        activationManager = new ActivationManager(this);
    }

    /**
     * 读取启动参数
     */
    private void readIntent() {

        Intent intent = getIntent();
        bookInfo = (BookInfo) intent.getSerializableExtra(BOOK_INFO_KEY);
        // Defaults to true when the extra is absent; start2 never sets it, so an activity opened
        // through start2 always takes the download branch of onBooksLoaded.
        isExternalUnlock = intent.getBooleanExtra(IS_EXTERNAL_UNLOCK, true);
    }

    /**
     * 启动激活页面
     *
     * @param context  上下文对象
     * @param bookInfo 书籍对象
     */
    public static void start2(Context context, BookInfo bookInfo) {

        Intent intent = new Intent(context, UniformDeblockingActivity.class);
        intent.putExtra(BOOK_INFO_KEY, bookInfo);
        context.startActivity(intent);
    }

    /**
     * 初始化View
     */
    private void initViews() {

        // Read before the runnable is posted so the value is ready when the toolbar is resized
        // after layout.
        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(this);
        queryButton = (ImageView) findViewById(R.id.iv_query);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar高度为0时使用默认高度
        toolbar.post(new Runnable() {
            @Override
            public void run() {

                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                // This runs in a posted runnable because getHeight is still 0 before the toolbar
                // is measured; the login_register_56 dimension is the fallback when it stays 0.
                toolbarHeight = toolbar.getHeight() != 0 ? toolbar.getHeight() : (int) getResources().getDimension(R.dimen.login_register_56);
                // 5.0及5.0以上版本增加状态栏高度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // On API 21 and up the bar grows by the status bar height and is top-padded by
                    // the same amount, so its items sit below that strip; e.g. 56 + 24 gives
                    // height 80 with 24 padding.
                    params.height = toolbarHeight + statusBarHeight;
                    toolbar.setPadding(0, statusBarHeight, 0, 0);
                } else {
                    params.height = toolbarHeight;
                }
            }
        });

        // The background starts fully transparent; the scroll callback raises its alpha as the
        // page scrolls.
        toolbar.getBackground().setAlpha(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (ObservableWebView) findViewById(R.id.webView_activate);
        // SDK21以上允许加载混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, letting a secure page load plain-HTTP
            // resources.
            webView.getSettings().setMixedContentMode(0);
        }

        // 设置WebView属性
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        String url = "";

        try {
            // The query carries the book's GUID plus its name and cover path URL-encoded as UTF-8,
            // so spaces or non-ASCII characters survive; otype and aversion are fixed values.
            url = URLS.ACTIVATE_PAGE + "&bgid=" + bookInfo.getGUID() + "&bname=" + URLEncoder.encode(bookInfo.getBookName(), "utf-8") + "&bcover=" + URLEncoder.encode(bookInfo.getCoverImagePath(), "utf-8") + "&otype=2&aversion=1.3";
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The headers go out with this first request only; links followed later inside the page do
        // not carry them.
        webView.loadUrl(url, headers);
    }

    /**
     * 设置WebView的客户端
     */
    private void setupWebView() {

        // The page reaches JSNotify as window.ACTIVATE, for example
        // ACTIVATE.activateAndDownload(key).
        webView.addJavascriptInterface(new JSNotify(), "ACTIVATE");
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
    }

    /**
     * 设置事件监听
     */
    private void setListeners() {

        queryButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 可返回上一网页时先返回网页
                if (webView.canGoBack()) {
                    webView.goBack(); //goBack()表示返回WebView的上一页面
                } else {
                    // Reached only when the WebView has no history, including after
                    // onReceivedError has cleared it.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        webView.setOnScrollChangedCallback(new ObservableWebView.ScrollChangedCallback() {

            @Override
            public void onScrollChanged(int dx, int dy) {

                // Deltas are summed into a total offset, clamped at 0 so scrolling back past the
                // top cannot make it negative.
                scrollY += dy;
                if (scrollY < 0) {
                    scrollY = 0;
                }

                // Maps 0 up to the login_register_100 dimension onto alpha 0..255 with integer
                // math: with a 200 px dimension, scrollY 100 gives 100*255/200 = 127, and anything
                // past 200 is clamped to 255.
                scrollAlpha = scrollY * 255 / (int) getResources().getDimension(R.dimen.login_register_100);
                if (scrollAlpha > 255) {
                    scrollAlpha = 255;
                }

                if (scrollAlpha < 0) {
                    scrollAlpha = 0;
                }

                toolbar.getBackground().setAlpha(scrollAlpha);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置窗口背景
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.content_background_gray));

        setContentView(R.layout.activity_uniform_deblocking_layout);
        ActivityInitializer.init(this);

        // Order matters: readIntent must fill bookInfo before initViews builds the URL from it,
        // and initData must create headers and activationManager before the page loads and the
        // bridge can call activateBook.
        readIntent();
        initData();
        initViews();
        setListeners();
        setupWebView();
    }

    @Override
    public void onBackPressed() {

        // Hardware back closes at once with RESULT_CANCELED, unlike the toolbar up button, which
        // first walks back through page history.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void bindViews() {
        // Listener callback that here only shows the single_code_used message.
        Toast.makeText(this, getString(R.string.single_code_used), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFinished(boolean successful, boolean busy) {

    }

    @Override
    public void onUsageUpdated(int usageNow, int usageMax) {

    }

    @Override
    public void releaseCamera() {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void initCamera() {
        // Listener callback that here only shows the single_code_timeout message.
        Toast.makeText(this, getString(R.string.single_code_timeout), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void initHandlers() {
        // Listener callback that here only shows the activate_code_in_correct message.
        Toast.makeText(this, getString(R.string.activate_code_in_correct), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBooksLoaded(Book book, final List<Book> dataLoaded) {

        // 如果是从内部点击解锁按钮进入"统一解锁"
        if (!isExternalUnlock) {
            // Internal entry: each book is stored as activated but not downloaded, and the caller
            // receives RESULT_OK.
            setResult(RESULT_OK);
            for (Book loadedBook : dataLoaded) {
                BookActivationStore.getInstance().saveBook(this, loadedBook);
            }

            Toast.makeText(UniformDeblockingActivity.this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
            finish();
        } else {

            // 下载网络请求
            NetworkInfo networkInfo = DataServiceFacade.getInstance().findConnectedNetwork(this);
            if (networkInfo == null) {

                // With no connected network nothing is saved or downloaded and the activity stays
                // open.
                AppUtils2.getInstance().showToast(UniformDeblockingActivity.this, getString(R.string.network_no_connect));
            } else {

                if (FileUtils.isStorageFull()) {

                    // Storage full: only a notice is shown and the books are not saved.
                    dismissDialog();
                    dialog = DialogHelper.createBuilder(UniformDeblockingActivity.this).content(R.string.out_of_disk_space).positiveText(R.string.i_see).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).build();
                    dialog.show();
                } else {

                    // Only Wi-Fi downloads without asking; any other connection type goes to the
                    // confirmation dialog.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                        for (Book loadedBook : dataLoaded) {
                            BookActivationStore.getInstance().saveBook(UniformDeblockingActivity.this, loadedBook);
                            // Each book is saved before its download starts, with the same false
                            // and 17 arguments for every book.
                            DownloadManager2.getInstance(UniformDeblockingActivity.this).startBookDownload(loadedBook, false, 17);
                        }

                        Toast.makeText(UniformDeblockingActivity.this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {

                        dismissDialog();
                        // On a non-Wi-Fi connection the user chooses: download now saves and
                        // downloads as on Wi-Fi, while download later only closes the dialog,
                        // leaving the books unsaved and the activity open.
                        dialog = DialogHelper.createLightBuilder(UniformDeblockingActivity.this).content(R.string.network_2g_3g).positiveText(R.string.download_now).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                for (Book loadedBook : dataLoaded) {
                                    BookActivationStore.getInstance().saveBook(UniformDeblockingActivity.this, loadedBook);
                                    DownloadManager2.getInstance(UniformDeblockingActivity.this).startBookDownload(loadedBook, false, 17);
                                }

                                Toast.makeText(UniformDeblockingActivity.this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
                                finish();
                                // Here dialog is the callback's MaterialDialog parameter, which
                                // shadows the field, so the field keeps its reference.
                                dialog.dismiss();
                            }
                        }).negativeText(R.string.download_later).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).build();
                        dialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onUnlockBooks(List<Book> books) {

        // Shows the key_exceed_num message; the books passed in are not stored.
        Toast.makeText(UniformDeblockingActivity.this, getString(R.string.key_exceed_num), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    // JS通信的接口
    public class JSNotify {

        /**
         * 激活并开始下载
         *
         * @param activationKey 激活码
         */
        @JavascriptInterface
        public void activateAndDownload(final String activationKey) {

            // 激活码为空的情况
            if (TextUtils.isEmpty(activationKey)) {
                // An empty or null key is turned away here without any request being made.
                Toast.makeText(UniformDeblockingActivity.this, getString(R.string.key_not_empty), Toast.LENGTH_SHORT).show();
            } else {
                // Empty strings fill the last two arguments; the outcome arrives later through
                // this activity's listener methods, such as onBooksLoaded.
                activationManager.activateBook(bookInfo.getGUID(), activationKey, "", "");
            }
        }

    }

    /**
     * 自定义的浏览器客户端
     */
    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Returning the default result lets the WebView load every link itself, inside this
            // page.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts are ignored; only a failed main
            // page is replaced by the local 404 page.
            if (!request.isForMainFrame()) {
                return;
            }

            // 显示404页面
            webView.loadUrl("file:///android_asset/404.html");

            // 延迟清空WebView的历史记录
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing once the 404 load has begun removes the failed page from history,
                    // so canGoBack turns false and the up button closes the activity.
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
            // Any SSL certificate error cancels the load, so such a page is not shown.
            handler.cancel();
        }
    }

    /**
     * 自定义的浏览器Chrome
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * 关闭弹窗
     */
    private void dismissDialog() {

        // Works when no dialog exists; the field is set to null either way, so the next dialog
        // starts fresh.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }


}
