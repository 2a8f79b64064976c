/*
 * Shows a web page in a WebView where the user activates, exchanges or unlocks a book, and
 * connects that page's JavaScript to native screens. onCreate reads the book's fields from the
 * launching Intent, looks up the logged-in user id and the device id, builds the activation URL
 * from the book type and loads it with request headers. It then registers bridge objects under
 * names the page calls, and the bridge methods launch login, recharge and scan screens or queue
 * downloads. onActivityResult reloads the page, rebuilds the URL or finishes, depending on the
 * request code, while activateUrl, requestHeader, captureNextUrl and lastUrl are state shared by
 * the loading, navigation and back-press code.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.RequestHeaders;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.CoinToMxzDialog;
import com.syviria.dreambook.view.dialog.MultiplexDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换书本界面
 */
public class ExchangeDeblockingActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * 查看界面
     */
    private WebView webView;
    /**
     * 加载下载
     */
    private ProgressBar progressBar;
    /**
     * toolbar标题
     */
    private TextView titleView;
    /**
     * 关闭按钮
     */
    private ImageView closeButton;
    /**
     * 书本封面路径
     */
    private String bookIconPath;
    /**
     * 书本guid
     */
    private String bookGuid;
    /**
     * 书本名字
     */
    private String bookName;
    /**
     * 书本id
     */
    private String bookListId;
    /**
     * 书本类型
     */
    private String bookType;
    /**
     * 创建时间
     */
    private String createDate;
    /**
     * 书本下载地址
     */
    private String fileListUrl;

    /**
     * Read from the "isCollect" extra and defaults to false; when it is false, download() removes
     * the exchanged books from the download queue before leaving.
     */
    private boolean collectFlag;

    /**
     * Passed through unchanged from the "book_tag_list" extra to the Book built in
     * saveBookToShelf.
     */
    private String bookTagList;

    /**
     * Built once in loadUserInfo and sent with every load of activateUrl, including reloads from
     * the page and after login.
     */
    private Map<String, String> requestHeader;

    /**
     * Set from the first navigation that follows a load started with captureNextUrl true;
     * onBackPressed treats this URL as the point where going back stops and the activity finishes
     * instead.
     */
    private String lastUrl;
    /**
     * Shared by the close button and the toolbar navigation listener. A click less than 800 ms
     * after the last accepted one is ignored: clicks at 1000, 1500 and 1900 ms give the first
     * accepted, the second dropped (500 < 800) and the third accepted (900 ms later).
     */
    private long lastClickTime = 0;

    /**
     * Filled by buildActivateUrl only for book types "105" and "107", and rebuilt by
     * reloadActivateUrl after a login.
     */
    private String activateUrl = "";

    /**
     * Replaced with a fresh list on each exchangeCoupons call that finds a network, so it only
     * holds the GUIDs from the latest exchange.
     */
    private ArrayList<String> activatedGuids = new ArrayList<String>();

    private String deviceId;
    /**
     * Stays 0 until loadUserInfo reads the logged-in user id from the database.
     */
    private int userId = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK returns are acted on; a cancelled child screen changes nothing here, but
        // super is still called for every result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // scanRequestCode has the same value, so an OK result from the scan screen also
                // lands here and finishes this activity.
                case exitRequestCode:
                    this.finish();
                    break;

                // Reloads the current page after recharging, so the page fetches its data again.
                case rechargeRequestCode:
                    webView.reload();
                    break;
                //登录回调
                case loginRequestCode:
                    // Re-reads the user and device ids so the rebuilt URL carries the newly
                    // logged-in user.
                    reloadActivateUrl();
                    break;
                //登录对话框
                case loginDialogRequestCode:
                    loginJustFinished = true;
                    reloadActivateUrl();
                    // Called again after the login started from the dialog; with a user now logged
                    // in it opens the coin dialog instead of the login prompt.
                    showLoginOrCoinDialog();
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Walks back through WebView history, but once the current page is the captured lastUrl
        // the activity finishes instead of going further back.
        if (webView.canGoBack() && !webView.getUrl().equals(lastUrl)) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.iv_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the extras must supply bookType and bookGuid, and loadUserInfo must
        // supply the ids and headers, before initViews builds and loads the URL.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_deblocking_layout);
        readIntentExtras();
        loadUserInfo();
        initViews();
        registerJsInterfaces();
    }

    @Override
    protected void onDestroy() {
        webView.loadUrl("");
        // The WebView is destroyed before super.onDestroy so it is released while the activity
        // still exists.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_book);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the bridge objects registered in registerJsInterfaces to be
        // callable from the page.
        settings.setJavaScriptEnabled(true);
        // 支持缩放
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Together with overview mode, the wide viewport makes the page lay out at its own width
        // and zoom out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Needs titleView from the line above, because for type "105" it sets the toolbar title.
        buildActivateUrl();
        // The first load does not capture a URL, so lastUrl stays null until a later load asks for
        // capture.
        loadUrlWithHeaders(activateUrl, requestHeader, false);

        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        // 关闭按钮
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
                if (v == null) {
                    return;
                }
                // Unlike onBackPressed, this goes back whenever history exists and ignores
                // lastUrl.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        toolbar.setNavigationIcon(null);
    }

    /**
     * 组合激活book的url地址
     */
    private void buildActivateUrl() {
        // Type "105" sets a fixed title and builds the URL with user id and fixed version, page
        // and device parameters. With deviceId "d", bookGuid "g" and userId 7 this gives
        // ACTIVATE_URL +
        // "device_id=d&book_guid=g&user_id=7&app_version=1.3&page_type=mj_1&device_type=android".
        if ("105".equals(bookType)) {
            titleView.setText(getString(R.string.fourD_magic_glasses));
            activateUrl = URLS.ACTIVATE_URL
                    + "device_id="
                    + deviceId
                    + "&book_guid="
                    + bookGuid
                    + "&user_id="
                    + userId
                    + "&app_version="
                    + "1.3"
                    + "&page_type="
                    + "mj_1"
                    + "&device_type="
                    + "android";
        } else if ("107".equals(bookType)) {
            // Type "107" uses its own base URL and sends no user id, so its URL is the same for
            // every login.
            activateUrl = URLS.ACTIVATE_SATETY_URL + "device_id=" + deviceId + "&book_guid=" + bookGuid + "&device_type=" + "android";
        } else {
            // Any other type leaves activateUrl as it was initialised.
            return;
        }
    }

    /**
     * load user info
     */
    private void loadUserInfo() {
        // get the userId from database
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        // The device id is looked up per user id, so it can differ after a login changes the user.
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
        requestHeader = com.syviria.dreambook.util.network.RequestHeaders.buildRequestHeaders();
    }

    /**
     * get data from the extras
     */
    private void readIntentExtras() {
        // Missing string extras come back as null and are then concatenated into the URL or stored
        // on the Book as they are.
        Intent intent = getIntent();
        bookIconPath = intent.getStringExtra("bookIconPath");
        bookGuid = intent.getStringExtra("bookGUID");
        bookName = intent.getStringExtra("bookName");
        bookType = intent.getStringExtra("bookType");
        createDate = intent.getStringExtra("createDate");
        fileListUrl = intent.getStringExtra("fileListURL");
        bookListId = intent.getStringExtra("book_list_id");
        bookTagList = intent.getStringExtra("book_tag_list");
        collectFlag = intent.getBooleanExtra("isCollect", false);
    }

    /**
     * 登录后重新获取用户信息并加载激活页面
     */
    private void reloadActivateUrl() {
        // Differs from buildActivateUrl: every type other than "107" gets the "105" form of the
        // URL, the title is not touched, and the load asks to capture the next navigated URL into
        // lastUrl.
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
        if ("107".equals(bookType)) {
            activateUrl = URLS.ACTIVATE_SATETY_URL + "device_id=" + deviceId + "&book_guid=" + bookGuid + "&device_type=" + "android";
        } else {
            activateUrl = URLS.ACTIVATE_URL + "device_id=" + deviceId + "&book_guid=" + bookGuid + "&user_id=" + userId
                    + "&app_version=1.3&page_type=mj_1&device_type=android";
        }
        loadUrlWithHeaders(activateUrl, requestHeader, true);
    }

    private class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar hides at 100 and reappears as soon as a later load reports a lower value.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Empty titles are ignored, so the previous title, such as the fixed "105" title,
            // stays shown.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }

    }

    private class WebViewClientImpl extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (historyClearMode == CLEAR_MODE_AFTER_PAGE_FINISHED) {
                webView.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the failed page with the bundled 404 page, then clears history after 1000
            // ms so the new page has time to become the current entry and back navigation can't
            // return to the failing URL.
            webView.loadUrl("file:///android_asset/404.html");
            /**延时1000ms，清掉历史记录 */
            webView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Loading stops on any certificate error; the page is not shown and no error page is
            // loaded here.
            handler.cancel(); // 证书错误时不继续加载
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Captures only the first URL after a capturing load, then turns capture off.
            if (captureNextUrl) {
                lastUrl = url;
                captureNextUrl = false;
            }
            // An http or https link whose host differs from activateUrl's host opens in another
            // app through ACTION_VIEW, and returning true keeps the WebView on its page. For
            // example, with activateUrl on host A, a link to https on host B leaves the app, while
            // a link on A, or with any other scheme, loads here by default. If activateUrl has no
            // host, every link loads here.
            Uri target = Uri.parse(url);
            String home = Uri.parse(activateUrl).getHost();
            if (("http".equalsIgnoreCase(target.getScheme()) || "https".equalsIgnoreCase(target.getScheme()))
                    && home != null && !home.equalsIgnoreCase(target.getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private int historyClearMode;

    private static final int CLEAR_MODE_AFTER_PAGE_FINISHED = 1; // after page
    // finished

    private final int rechargeRequestCode = 2;// 充值界面
    /**
     * These request codes tell onActivityResult which child screen returned.
     */
    private final int loginRequestCode = 3; // 登录页面
    private final int scanRequestCode = 1;// 扫描
    private final int exitRequestCode = 1; // 退出
    private final int loginDialogRequestCode = 4;// 登录对话框

    private boolean loginJustFinished = false;
    /**
     * Read by shouldOverrideUrlLoading and set by every header-carrying load of the activation
     * URL.
     */
    private boolean captureNextUrl = false;

    /**
     * A logged-in user gets the coin dialog, added with commitAllowingStateLoss so it can be shown
     * from onActivityResult without a state-loss exception. Otherwise a login prompt is shown, and
     * its confirm button starts login for loginDialogRequestCode and then falls through to dismiss
     * the prompt.
     */
    public void showLoginOrCoinDialog() {
        if (AppUtils2.getInstance().isLoggedIn(this)) {
            CoinToMxzDialog newInstance = CoinToMxzDialog.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction addToBackStack = fragmentManager.beginTransaction();
            addToBackStack.add(newInstance, "coinToMxzDialog");
            addToBackStack.commitAllowingStateLoss();
        } else {
            final MultiplexDialog multiplexDialog = MultiplexDialog.newInstance(false, "", getResources().getString(R.string.must_login_channel), getResources()
                    .getString(R.string.login_message), getResources().getString(R.string.cancel_message));
            multiplexDialog.show(getSupportFragmentManager(), "multiplexDialog");
            multiplexDialog.setListener(new MultiplexDialog.ButtonClickListener() {
                @Override
                public void onButtonClick(int viewId) {
                    switch (viewId) {
                        case R.id.btn_confirm:
                            Intent intent = new Intent(ExchangeDeblockingActivity.this, LoginNewActivity.class);
                            startActivityForResult(intent, loginDialogRequestCode);
                            overridePendingTransition(R.anim.anim_login_up, 0);

                        case R.id.btn_cancel:
                            multiplexDialog.dismiss();

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * 重新加载激活页面
     */
    public void loadActivateUrl(boolean captureNextUrl) {
        // Public form of loadUrlWithHeaders for activateUrl; capture is set after the load starts,
        // since navigations it must see come later.
        webView.loadUrl(activateUrl, requestHeader);
        this.captureNextUrl = captureNextUrl;
    }

    /**
     * Each name becomes a JavaScript global the page calls, for example
     * EXCHANGE.exchangeCoupons(data). LOGIN, CAMERA, SCAN and LOAD each get their own JSLOGIN
     * instance with goLogin, goToScan, reload and scan.
     */
    private void registerJsInterfaces() {
        webView.addJavascriptInterface(new JSEXCHANGE(), "EXCHANGE");
        webView.addJavascriptInterface(new JSCOIN(), "COIN");
        webView.addJavascriptInterface(new JSDOWNLOAD(), "DOWNLOAD");
        webView.addJavascriptInterface(new JSRECHARGE(), "RECHARGE");
        webView.addJavascriptInterface(new JSLOGIN(), "LOGIN");
        webView.addJavascriptInterface(new JSLOGIN(), "CAMERA");
        webView.addJavascriptInterface(new JSLOGIN(), "SCAN");
        webView.addJavascriptInterface(new JsMxz(), "MXZTOMXB");
        webView.addJavascriptInterface(new JSLOGIN(), "SCAN");
        webView.addJavascriptInterface(new JSLOGIN(), "LOAD");
        // The clients are attached here, after initViews has already started the first load.
        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.setWebViewClient(new WebViewClientImpl());
    }

    /**
     * 充值界面js交互类 ， 点击充值后执行 goRecharge 方法
     */
    public class JSRECHARGE {
        @JavascriptInterface
        public void goRecharge(String jsonData) {
            // The page sends an encoded string, which is decoded before parsing. optInt gives 0
            // for a missing bookPrice or userCoinNum, and a JSON error only logs and opens
            // nothing.
            String decodeStr = ResponseDecoder.decode(jsonData);
            try {
                JSONObject jsonObject = new JSONObject(decodeStr);
                int bookPrice = jsonObject.optInt("bookPrice");
                int userCoinNum = jsonObject.optInt("userCoinNum");
                Intent intent = new Intent(ExchangeDeblockingActivity.this, RechargeActivity.class);
                intent.putExtra("NEED_MXB", bookPrice);
                intent.putExtra("TOTAL_MXB", userCoinNum);
                intent.putExtra("TYPE", 0);
                startActivityForResult(intent, rechargeRequestCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 跳转登录界面 交互类
     * 分别对应 登录 、 跳转到扫描界面 、 刷新 、正向扫描事件
     */
    public class JSLOGIN {
        @JavascriptInterface
        public void goLogin() {
            Intent intent = new Intent(ExchangeDeblockingActivity.this, LoginNewActivity.class);
            startActivityForResult(intent, loginRequestCode);
            overridePendingTransition(R.anim.anim_login_up, 0);

        }

        /**
         * 跳转到扫描界面
         */
        @JavascriptInterface
        public void goToScan() {
            // With no connected network the user gets a toast and no scan screen opens.
            if (DataServiceFacade.getInstance().findConnectedNetwork(ExchangeDeblockingActivity.this) == null) {
                AppUtils2.getInstance().showCustomToast(ExchangeDeblockingActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(ExchangeDeblockingActivity.this, ScanActivity.class);
                intent.putExtra("fromwhere", "fromBook");
                intent.putExtra("BookGUID", bookGuid);

                // A snapshot of the current content view is attached to the Intent for the scan
                // screen.
                ViewSnapshotCache.getInstance().attachSnapshot(intent, findViewById(android.R.id.content));

                startActivityForResult(intent, scanRequestCode);
            }
        }

        @JavascriptInterface
        public void reload() {
            // Bridge calls arrive off the UI thread, so the WebView is driven through
            // runOnUiThread. History is cleared 1000 ms later so back navigation stops at the
            // reloaded activation page.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(activateUrl, requestHeader);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }

        /**
         * 扫描 图书
         */
        @JavascriptInterface
        public void scan() {
            MainApplication application = (MainApplication) getApplication();
            // The scan screen opens, and the tracker event is logged, only when the application
            // reports voice as enabled; otherwise the call does nothing.
            if (application.isVoiceEnabled()) {
                // log tracker event
                AnalyticsTracker.getInstance(ExchangeDeblockingActivity.this).trackGoToScan();
                Intent intent = new Intent(ExchangeDeblockingActivity.this, ScanActivity.class);
                intent.putExtra("BookGUID", bookGuid);
                intent.putExtra("fromwhere", "fromBook");
                startActivityForResult(intent, scanRequestCode);
            }
        }
    }

    /**
     * 金币 交互类
     */
    public class JSCOIN {
        @JavascriptInterface
        public void getCoin(String jsonData) {
        }
    }

    /**
     * 兑换 交互类
     */
    public class JSEXCHANGE {
        /**
         * The decoded payload is parsed as a JSON array of store book objects. For each one the
         * code saves an activation record with state 0 for the current device and user, remembers
         * the GUID and queues the book in DownloadManager2. If parsing fails midway, books already
         * handled stay saved and queued and the rest are skipped. With no network nothing is
         * parsed and activatedGuids keeps its previous contents.
         */
        @JavascriptInterface
        public void exchangeCoupons(String jsonData) {
            String decodeStr = ResponseDecoder.decode(jsonData);
            if (DataServiceFacade.getInstance().findConnectedNetwork(ExchangeDeblockingActivity.this) == null) {
                AppUtils2.getInstance().showCustomToast(ExchangeDeblockingActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                activatedGuids = new ArrayList<String>();
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(decodeStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(i)));
                        AppUtils apiUtils = AppUtils.getInstance();
                        Book book = BookConverter.toBook(apiUtils.parseStoreBook(jsonObject));
                        //激活书本
                        BookActivation bookActivation = new BookActivation();
                        bookActivation.setDeviceID(deviceId);
                        bookActivation.setBookGUID(book.getGUID());
                        bookActivation.setActivatState(0);
                        bookActivation.setUserID(userId);

                        BookActivationStore bookActivationStore = BookActivationStore.getInstance();
                        bookActivationStore.saveActivation(ExchangeDeblockingActivity.this, bookActivation);
                        activatedGuids.add(book.getGUID());
                        DownloadManager2.getInstance(ExchangeDeblockingActivity.this).addBook(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载 交互类
     */
    public class JSDOWNLOAD {
        @JavascriptInterface
        public void download() {
            // With no network the user gets a toast. With low disk space a dialog is shown on the
            // UI thread and the activity stays open. Only the remaining case leaves the activity.
            if (DataServiceFacade.getInstance().findConnectedNetwork(ExchangeDeblockingActivity.this) == null) {
                AppUtils2.getInstance().showCustomToast(ExchangeDeblockingActivity.this, getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
            } else {
                if (FileUtils.isDiskSpaceLow()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.defaultDialog(ExchangeDeblockingActivity.this).getBuilder()
                                    .content(R.string.out_of_disk_space).positiveText(getResources().getString(R.string.i_see))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                            dialog.dismiss();
                                        }
                                    }).show(); // 提示磁盘空间不足
                        }
                    });
                } else {
                    // When the book was not collected, every GUID is removed from the queue: the
                    // loop skips bookGuid and the call after it removes bookGuid itself. With
                    // activatedGuids ["a", "g"] and bookGuid "g", "a" goes in the loop and "g"
                    // after it; when collectFlag is true the queue is left as it is.
                    if (!collectFlag) {
                        for (String guid : activatedGuids) {
                            if (guid.equals(bookGuid)) {
                                continue;
                            }
                            DownloadManager2.getInstance(ExchangeDeblockingActivity.this).removeBookFromQueue(guid, false);
                        }

                        // 如果没有添加到书架，需要删除这个书本
                        DownloadManager2.getInstance(ExchangeDeblockingActivity.this).removeBookFromQueue(bookGuid, false);
                    }
                    goToMainManage();
                }

            }
        }
    }

    /**
     * 加载url地址
     *
     * @param url           加载url
     * @param requestHeader 请求头
     */
    private void loadUrlWithHeaders(String url, Map<String, String> requestHeader, boolean captureNextUrl) {
        // The capture flag is set after the load starts; shouldOverrideUrlLoading reads it on
        // later navigations.
        webView.loadUrl(url, requestHeader);
        this.captureNextUrl = captureNextUrl;
    }

    /**
     * 保存兑换的书到数据库
     */
    private void saveBookToShelf() {
        // Builds the Book only from the Intent extras held in the fields, not from the page, and
        // passes unlock type 4 to the download manager, which starts the download at once.
        Book book = new Book();
        book.setGUID(bookGuid);
        book.setBookName(bookName);
        book.setBookType(bookType);
        book.setCoverImagePath(bookIconPath);
        book.setCreateDate(createDate);
        book.setFileListURL(fileListUrl);
        book.setBookListID(bookListId);
        book.setBookTagList(bookTagList);
        book.setUnlockType(4);
        DownloadManager2.getInstance(this).startBookDownload(book, false, 0);
    }

    private void goToMainManage() {
        // Opens the main screen with "Message" set to false and finishes, so back does not return
        // to this page.
        Intent intent = new Intent(ExchangeDeblockingActivity.this, MainManageActivity.class);
        intent.putExtra("Message", false);
        startActivity(intent);
        finish();
    }

    public class JsMxz {
        @JavascriptInterface
        public void mxzToMxb() {
            // Bridge calls arrive off the UI thread, so the dialog is shown through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginOrCoinDialog();
                }
            });
        }

        @JavascriptInterface
        public void unlockBook(int bookService, float bookPrice) {
            // The ids are read again here instead of using the fields, so the dialog gets the
            // current login even if it changed after the fields were set.
            String userId = String.valueOf(DatabaseHelper.getInstance(ExchangeDeblockingActivity.this).getLoginUserId());

            String deviceId = UserDeviceStore.getInstance().getDeviceId(ExchangeDeblockingActivity.this, userId);

            // 4001 is passed to the dialog as it stands, along with the page-supplied service and
            // price.
            BookUnlockDialog bookUnlockDialog = BookUnlockDialog.newInstance(bookGuid, bookService, bookPrice, userId, deviceId, 4001);

            bookUnlockDialog.setUnlockListener(new BookUnlockDialog.UnlockListener() {
                @Override
                public void onResult(int statusCode) {
                    // The book is saved and downloaded only when a network is connected; either
                    // way, status 3001 then goes to the main screen and any other status finishes
                    // the activity.
                    if (DataServiceFacade.getInstance().findConnectedNetwork(ExchangeDeblockingActivity.this) == null) {
                        AppUtils2.getInstance().showToast(ExchangeDeblockingActivity.this, getString(R.string.network_error));
                    } else {
                        saveBookToShelf();
                    }
                    switch (statusCode) {
                        case 3001:
                            goToMainManage();
                            break;
                        default:
                            finish();
                            break;
                    }
                }

                @Override
                public void onCancelled() {

                }
            });


            // Added with commitAllowingStateLoss, so the dialog is still added even if the
            // activity's state has already been saved.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(bookUnlockDialog, "BookUnlockDialog");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
