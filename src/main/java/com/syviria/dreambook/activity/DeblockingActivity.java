/*
 * Hosts the server's book activation page in a WebView and turns the page's JavaScript callbacks
 * into local unlock records, toasts and book downloads. onCreate gathers book data from the intent
 * and local stores, resolves the user and device ids, then builds the activation URL from the book
 * type and loads it. The page calls JSNotify: activateAndDownload decodes its payload and passes
 * it through handleActivateResult, onActivateResponse and saveActivations, which store the
 * activations and, on success, add the book to the shelf before finishing. showToast and reload
 * post their view work with runOnUiThread because the bridge calls them off the UI thread.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BookDetail;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.SoundPlayer;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.RequestHeaders;
import com.syviria.dreambook.view.dialog.ActivationSuccessDialog;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活弹窗
 */
public class DeblockingActivity extends ToolbarActivity implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private FrameLayout screenLayout;
    private RelativeLayout mainLayout;
    private TextView toastText;
    private TextView titleText;
    private String activateUrl = "";            // 当前页面的URL

    /**
     * Intent extras read by readIntentExtras; coverPath, createDate, fileListUrl and collected are
     * used only to build the Book queued in addBookToShelf.
     */
    private String coverPath;
    private String bookGuid;
    private String bookType;
    private String createDate;
    private String fileListUrl;
    private boolean collected;

    private int pageType;

    /**
     * Extra HTTP headers from RequestHeaders, sent on the first load and on every reload of
     * activateUrl.
     */
    private Map<String, String> headers;
    /**
     * Time of the last accepted click; onClick ignores clicks within 800 ms of it.
     */
    private long lastClickTime = 0;
    /**
     * Created empty in onCreate and filled from the stored ResBookInfo when one exists; its name
     * and size feed the unlock name and the Book built in addBookToShelf.
     */
    private BookDetail bookDetail;
    private SoundPlayer soundPlayer;

    /* JS获取到的激活码 */
    private String activationCode = "";
    /* JS获取到的激活结果 */
    private int result = -1;
    /**
     * Device id for the logged-in user, read from UserDeviceStore; when empty it is fetched
     * asynchronously by fetchDeviceId, which overwrites this field.
     */
    private String deviceId;
    /**
     * Logged-in user id from DatabaseHelper, used as the key in UserDeviceStore and on every
     * stored BookActivation.
     */
    private int userId = 0;

    /**
     * Requests a new device GUID with kind "2" and the current device info; on success it is
     * stored for this user, so later launches read it from UserDeviceStore instead. Errors are
     * ignored, leaving deviceId as it was.
     */
    private void fetchDeviceId() {
        DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
            @Override
            public void onError(String msg) {
            }

            @Override
            public void onSuccess(String deviceStr) {
                deviceId = deviceStr;
                UserDeviceStore.getInstance().updateDeviceId(DeblockingActivity.this, String.valueOf(userId), deviceId);
            }
        }, "2", AppUtils2.getInstance().getDeviceInfo());
    }

    /**
     * Routes the activation result from the page: 0 records the success event and, unless the disk
     * is full, stores the activations via onActivateResponse; any other code only shows a toast.
     * Example: 201002 shows key_exceed_num, while 500 falls to default and shows activate_fail.
     */
    private void handleActivateResult(int result, JSONObject data) {
        int messageId;
        if (result == 0) {
            AnalyticsTracker.getInstance(this).onActivateSuccess();
            // With no free disk space the activations are not saved at all; the user only gets a
            // dismissable dialog, posted to the UI thread because this runs on the JavaScript
            // bridge thread.
            if (FileUtils.isDiskFull()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.defaultDialog(DeblockingActivity.this)
                                .getBuilder()
                                .content(R.string.out_of_disk_space)
                                .positiveText(getResources().getString(R.string.i_see))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
            } else {
                onActivateResponse(data);
            }
            return;
        }
        switch (result) {
            case 201001:
                messageId = R.string.key_invalid;
                break;
            case 201002:
                messageId = R.string.key_exceed_num;
                break;
            case 404:
                messageId = R.string.network_error;
                break;
            default:
                messageId = R.string.activate_fail;
                break;
        }
        showToast(getString(messageId));
    }

    /**
     * Shows the message in the in-layout toast overlay (mainLayout over the screenLayout backdrop)
     * and hides both 1500 ms later. A second call within that window replaces the text, and the
     * first call's pending hide still fires on its own schedule.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastText.setText(message);
                mainLayout.setVisibility(View.VISIBLE);
                screenLayout.setVisibility(View.VISIBLE);
                mainLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mainLayout.setVisibility(View.GONE);
                        screenLayout.setVisibility(View.GONE);
                    }
                }, 1500);
            }
        });
    }

    /**
     * Drives the progress bar and the toolbar title from page load events.
     */
    private class DeblockingChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar is hidden at 100 and shown again when a later load reports a lower value, so
            // it reappears for reloads and for the 404 fallback.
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
        public void onReceivedTitle(WebView view, final String title) {
            super.onReceivedTitle(view, title);
            // Book types 0 and 103 show the page's own title and type 1 shows a fixed picture-book
            // title; other types leave the title unchanged.
            if ("0".equals(bookType) || "103".equals(bookType)) {
                titleText.setText(title);
            } else if ("1".equals(bookType)) {
                titleText.setText(getString(R.string.fourD_picture_book));
            }
        }
    }

    /**
     * Persists the activations, records the coin reward and the unlock name for later display,
     * then reacts to the state of the first entry, which is the activation for this book. A null
     * or empty list stops before anything is stored.
     */
    private void saveActivations(ArrayList<BookActivation> activations, int rewardCoinNum) {
        if (activations == null || activations.size() <= 0) {
            return;
        }

        BookActivationStore.getInstance().saveActivations(this, activations);
        // Zero means no reward; only a nonzero count overwrites the stored value.
        if (rewardCoinNum != 0) {
            AppUtils2.getInstance().setRewardCoinNum(this, rewardCoinNum);
        }
        if ("1".equals(bookType)) {
            AppUtils2.getInstance().setUnlockName(this, getString(R.string.hand_draw_message));
        }
        if ("103".equals(bookType)) {
            AppUtils2.getInstance().setUnlockName(this, getString(R.string.four4RZK_DABAIKE));
        }
        if ("0".equals(bookType)) {
            AppUtils2.getInstance().setUnlockName(this, bookDetail.getBookDetailName());
        }

        // Only the first entry decides the outcome; the extra entries built from UnlockBooksList
        // always carry state 0.
        BookActivation firstActivation = activations.get(0);
        if (firstActivation == null) {
            return;
        }
        int result = firstActivation.getActivatState();
        // Unlike handleActivateResult, an unknown nonzero state returns silently with no toast.
        if (result != 0) {
            int messageId;
            switch (result) {
                case 201001:
                    messageId = R.string.key_invalid;
                    break;
                case 201002:
                    messageId = R.string.key_exceed_num;
                    break;
                default:
                    return;
            }
            showToast(getString(messageId));
            return;
        }

        // Success feedback runs on the UI thread. playSound is deferred to the load-complete
        // callback because SoundPool loads samples asynchronously.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                soundPlayer = SoundPlayer.getInstance();
                soundPlayer.loadSound(getApplicationContext(),R.raw.unlock);
                soundPlayer.getSoundPool().setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        soundPlayer.playSound();
                    }
                });
                // Type 103 with a coin reward shows ActivationSuccessDialog and waits for its
                // button. The other known types show a toast and leave after the toast's 1500 ms.
                // In that branch addBookToShelf runs on the Timer's background thread.
                if ("103".equals(bookType) && rewardCoinNum != 0) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addBookToShelf();
                            finish();
                        }
                    };
                    ActivationSuccessDialog.newInstance(listener).show(getSupportFragmentManager(), "ActivationSuccessDialog");
                } else if ("1".equals(bookType) || "103".equals(bookType) || "0".equals(bookType)) {
                    showToast(getString(R.string.activate_suc));
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            addBookToShelf();
                            finish();
                        }
                    }, 1500);
                }
            }
        });
    }

    /**
     * Turns the decoded activation payload into BookActivation rows. The first row is for
     * BookGuid, with its state parsed from Result (201000 if absent). Each non-empty GUID in
     * UnlockBooksList adds a state-0 row, and all rows share the code, user and device. Example:
     * BookGuid A with UnlockBooksList [B, "", C] gives rows A, B, C.
     */
    private void onActivateResponse(JSONObject data) {
        ArrayList<BookActivation> activations = new ArrayList<>();
        BookActivation activation = new BookActivation();
        activation.setActivationCode(activationCode);
        activation.setUserID(userId);
        activation.setDeviceID(deviceId);
        activation.setBookGUID(data.optString("BookGuid"));
        activation.setActivatState(Integer.parseInt(data.optString("Result", "201000")));
        activations.add(activation);

        JSONArray dreamBookIds = data.optJSONArray("UnlockBooksList");
        if (dreamBookIds != null) {
            for (int i = 0; i < dreamBookIds.length(); i++) {
                String guid = dreamBookIds.optString(i);
                if (!TextUtils.isEmpty(guid)) {
                    BookActivation freeActivation = new BookActivation();
                    freeActivation.setActivationCode(activationCode);
                    freeActivation.setUserID(userId);
                    freeActivation.setDeviceID(deviceId);
                    freeActivation.setBookGUID(guid);
                    freeActivation.setActivatState(0);
                    activations.add(freeActivation);
                }
            }
        }
        // optDouble returns NaN for a missing RewardCoinNum, and the int cast turns NaN into 0,
        // meaning no reward; 12.7 would become 12.
        saveActivations(activations, (int) data.optDouble("RewardCoinNum"));
    }

    /**
     * Builds activateUrl from URLS.ACTIVATE_URL with the device id, the book GUID, the fixed app
     * version 1.3 and a page_type chosen by book type: 103 gives rzk, 1 gives hb, 0 gives nb. Any
     * other type leaves activateUrl empty. Example for type 1: ACTIVATE_URL +
     * "device_id=D&book_guid=G&app_version=1.3&page_type=hb&device_type=android". deviceId is read
     * as it stands at this moment, so a value fetchDeviceId delivers later does not change a URL
     * already built.
     */
    private void buildActivateUrl(){
        StringBuilder stringBuilder = new StringBuilder();
        if ("103".equals(bookType)) {
            stringBuilder.append(URLS.ACTIVATE_URL).append("device_id=").
                    append(deviceId).append("&book_guid=").
                    append(bookGuid).append("&app_version=").
                    append("1.3").
                    append("&page_type=rzk&device_type=android");
            activateUrl = stringBuilder.toString();
        } else if ("1".equals(bookType)) {
            stringBuilder.append(URLS.ACTIVATE_URL).append("device_id=").
                    append(deviceId).append("&book_guid=").
                    append(bookGuid).append("&app_version=").
                    append("1.3").
                    append("&page_type=hb&device_type=android");
            activateUrl = stringBuilder.toString();
        } else if ("0".equals(bookType)) {
            stringBuilder.append(URLS.ACTIVATE_URL).append("device_id=").
                    append(deviceId).append("&book_guid=").
                    append(bookGuid).append("&app_version=").
                    append("1.3").
                    append("&page_type=nb&device_type=android");
            activateUrl = stringBuilder.toString();
        }
    }

    /**
     * Exposes a JSNotify under each of four names, so the page may call any bridge method through
     * ACTIVATE, SCAN, LOAD or MXZTOMXB. The clients use progressBar, titleText and closeButton,
     * which initViews has already assigned by the time this runs.
     */
    private void setupWebView() {
        webView.addJavascriptInterface(new JSNotify(), "ACTIVATE");
        webView.addJavascriptInterface(new JSNotify(), "SCAN");
        webView.addJavascriptInterface(new JSNotify(), "LOAD");
        webView.addJavascriptInterface(new JSNotify(), "MXZTOMXB");
        webView.setWebChromeClient(new DeblockingChromeClient());
        webView.setWebViewClient(new DeblockingWebViewClient());
    }

    /**
     * Opens MainManageActivity with the Message extra set to false and closes this screen; used
     * after a BookUnlockDialog result of 3001.
     */
    private void openMainManage() {
        Intent intent = new Intent(this, MainManageActivity.class);
        intent.putExtra("Message",false);
        startActivity(intent);
        finish();
    }

    /**
     * Binds the views, configures the WebView for the activation page and starts loading it;
     * buildActivateUrl must run before loadUrl because it is what sets activateUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        screenLayout = (FrameLayout) findViewById(R.id.fl_screen_bg);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main);
        toastText = (TextView) findViewById(R.id.txt_toastcontent);
        titleText = (TextView) findViewById(R.id.tv_book);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//适应屏幕
        webView.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小
        webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        //加载服务端地址
        buildActivateUrl();
        webView.loadUrl(activateUrl, headers);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);

        // The toolbar shows no navigation icon, but its handler steps back through web history
        // before finishing, matching onBackPressed.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Reads the book's extras; missing string extras stay null, and isCollect defaults to false.
     */
    private void readIntentExtras(){
        Intent intent = getIntent();
        coverPath = intent.getStringExtra("bookIconPath");
        bookGuid = intent.getStringExtra("bookGUID");
        bookType = intent.getStringExtra("bookType");
        createDate = intent.getStringExtra("createDate");
        fileListUrl = intent.getStringExtra("fileListURL");
        collected = intent.getBooleanExtra("isCollect", false);
    }

    /**
     * Opens the book if the local database already holds a fully downloaded copy (download percent
     * 100 or more). Otherwise it builds a new Book from the extras and bookDetail with unlock type
     * 2, and either only adds it (when collected) or starts its download. Does nothing when
     * bookDetail is null.
     */
    private void addBookToShelf() {
        if (bookDetail != null) {
            Book book = DatabaseHelper.getInstance(DeblockingActivity.this).getBookByGuid(bookGuid);
            if(book != null && book.getDownloadPercent() >= 100){
                AppUtils.getInstance().openBookWithCheck(book,this);
                return;
            }

            book = new Book();
            book.setGUID(bookGuid);
            book.setBookName(bookDetail.getBookDetailName());
            book.setBookSize(bookDetail.getBookDetailSize());
            book.setBookType(bookType);
            book.setCoverImagePath(coverPath);
            book.setCreateDate(createDate);
            book.setFileListURL(fileListUrl);
            book.setUnlockType(2);
            if (collected) {
                DownloadManager2.getInstance(this).addBook(book);
            } else {
                DownloadManager2.getInstance(this).startBookDownload(book, false, 0);
            }
        }
    }

    /**
     * Request code 1 is the scanner started by goToScan; a RESULT_OK from it closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Debounce: clicks less than 800 ms after the previous accepted one are dropped before the
        // time is updated.
        if (System.currentTimeMillis() - lastClickTime < 800L){
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
        }
    }

    /**
     * Order matters here. The extras supply bookGuid and bookType, and the user id, device id and
     * headers must exist before initViews builds and loads the URL; setupWebView comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_deblocking);

        readIntentExtras();
        bookDetail = new BookDetail();
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
        if(TextUtils.isEmpty(deviceId)){
            fetchDeviceId();
        }
        headers = RequestHeaders.buildRequestHeaders();
        // The stored book info, when found, provides the name and size later used for the unlock
        // name and for the queued Book.
        ResBookInfo bookInfo = new BookInfoStore().loadBookInfo(this, bookGuid, false);
        if(bookInfo != null) {
            bookDetail.setBookDetailName(bookInfo.getBookName());
            bookDetail.setBookDetailSize(bookInfo.getTotalSize());
            bookDetail.setBookDesc(bookInfo.getBookDesc());
            bookDetail.setBookMailURL(bookInfo.getBookMailUrl());
        }

        initViews();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        webView.loadUrl("");
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Bridge object the page calls; its methods run on a WebView background thread, not the UI
     * thread.
     */
    public class JSNotify{
        /**
         * 激活并下载
         * @param args 加密参数
         */
        @JavascriptInterface
        public void activateAndDownload(String args){
            // The argument arrives encoded and ResponseDecoder turns it into JSON text; malformed
            // JSON is only logged.
            String jsonStr = ResponseDecoder.decode(args);
            try {
                JSONObject data = new JSONObject(jsonStr);

                activationCode = data.optString("ActivationCode");        //激活码
                result = data.optInt("Result",-1);                     //激活结果
                // optString yields the text "null" when ActivationCode holds JSON null. That case
                // asks the user for a code, unless the result is 404, which goes on to
                // handleActivateResult as a network error.
                if("null".equals(activationCode) && 404 != result){
                    showToast(getString(R.string.key_not_empty));
                    return;
                }
                handleActivateResult(result, data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void goToScan(){
            // Without a connected network the scanner is not opened and a toast is shown instead.
            if(DataServiceFacade.getInstance().findConnectedNetwork(DeblockingActivity.this) == null){
                AppUtils2.getInstance().showCustomToast(DeblockingActivity.this, getString(R.string.share_network_error_message),Toast.LENGTH_SHORT);
                return;
            }
            Intent intent = new Intent(DeblockingActivity.this, ScanActivity.class);
            intent.putExtra("fromwhere", "fromBook");
            intent.putExtra("BookGUID",bookGuid);
            // Attaches a snapshot of the current content view to the intent, then starts the
            // scanner with request code 1, which onActivityResult handles.
            ViewSnapshotCache.getInstance().attachSnapshot(intent, findViewById(android.R.id.content));
            startActivityForResult(intent, 1);
        }

        /**
         * Reloads the activation page with the same headers on the UI thread and clears history
         * 1000 ms later, so back navigation from the reloaded page has no earlier entries to
         * return to.
         */
        @JavascriptInterface
        public void reload(){
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(activateUrl, headers);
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
         * 解锁书籍
         * @param unlockType 解锁方式
         * @param price 价格
         */
        @JavascriptInterface
        public void unlockBook(int unlockType,float price){
            // Reads the user and device ids fresh from the stores rather than from the fields,
            // shadowing them by name, and opens BookUnlockDialog with the constant 4001.
            int uid = DatabaseHelper.getInstance(DeblockingActivity.this).getLoginUserId();
            String userId = String.valueOf(uid);
            String deviceId = UserDeviceStore.getInstance().getDeviceId(DeblockingActivity.this, userId);
            BookUnlockDialog dialog = BookUnlockDialog.newInstance(bookGuid, unlockType, price, userId, deviceId, 4001);
            dialog.setUnlockListener(new BookUnlockDialog.UnlockListener() {
                @Override
                public void onResult(int result) {
                    // Whatever the result, the book is queued only when a network is connected. A
                    // result of 3001 then leads to MainManageActivity, and any other result just
                    // closes this screen. Cancelling the dialog leaves the activity open.
                    if (DataServiceFacade.getInstance().findConnectedNetwork(DeblockingActivity.this) == null) {
                        AppUtils2.getInstance().showToast(DeblockingActivity.this, getString(R.string.network_error));
                    } else {
                        addBookToShelf();
                    }
                    if (result != 3001) {
                        finish();
                    } else {
                        openMainManage();
                    }
                }

                @Override
                public void onCancelled() {
                }
            });
            dialog.show(getSupportFragmentManager(), "BookUnlockDialog");
        }
    }

    /**
     * Navigation stays in this WebView. Each finished page reveals the close button, and load
     * errors switch to the bundled 404 page.
     */
    private class DeblockingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (pageType == 1) {
                webView.clearHistory();
            }
            view.canGoBack();
            toolbar.setNavigationIcon(null);
            closeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the bundled 404 page is shown and history is cleared 1000 ms later,
            // so back navigation does not return to the failing URL.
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
            // Any certificate error cancels the load rather than proceeding.
            handler.cancel();
        }
    }
}
