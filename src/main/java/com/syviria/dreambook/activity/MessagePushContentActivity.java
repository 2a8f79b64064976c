/*
 * Shows a message-center push page in a WebView and lays native praise, comment and share controls
 * over it. onCreate reads the logged-in user and the Intent extras and picks the page version from
 * the URL. initViews then loads the page and registers JavaScript bridges; the bridges set reply
 * fields and open a MessageComment dialog, which reports back through the CommentCallback methods.
 * The integer currentPage, with the one-step previousPage, decides which toolbar title, icons and
 * bottom bar refreshViews shows, which endpoint the delete requests use, and how handleBack
 * unwinds. Praise and comment counts come from Volley requests and are shown through
 * updatePraiseCount and updateCommentCount.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.CollectionManager;
import com.syviria.collection.util.TimeFormatter;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.JsonParser;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.view.dialog.DeleteCommentDialog;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.model.Topic;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Implements TextWatcher for the bottom comment field and OnClickListener for the native buttons.
 * It also implements BookDetailCallback for books opened from the page and CommentCallback for the
 * results of the comment dialog.
 */
public class MessagePushContentActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener,
        BookDetailFetcher.BookDetailCallback, MessageComment.CommentCallback {

    /**
     * Page code that drives the UI. Page 4 shows the praise and comment icons with counts and uses
     * titleName as the title, and pages 5 and 6 are comment pages reached from it. Pages 0 to 2
     * select the other reply-delete endpoint. onCreate replaces this default with the mCurrentPage
     * extra, which itself defaults to 0.
     */
    public int currentPage = 4;
    /**
     * One step of page history. handleBack copies it into currentPage and resets it to 4, so 4 → 5
     * → 6 unwinds 6 → 5 → 4 as long as each step stored the page before it.
     */
    public int previousPage = 4;

    private WebView webView;
    private LinearLayout commentLayout;
    private ProgressBar progressBar;
    private MessageComment commentDialog;
    private Button commentButton;
    private EditText commentEditText;
    private ImageView shareButton;
    private ImageView backButton;
    private RelativeLayout refreshLayout;
    private FrameLayout commentDetailLayout;
    private ImageView newsIcon;
    private TextView newsText;
    private FrameLayout commentFrame;
    private Button joinButton;//用于加入相应话题
    private RelativeLayout loadingLayout;

    /**
     * shareContent holds the text the page sends through getShareContent. messageUrl is the page
     * address: initViews extends it with the app id, and handleBack may replace it with the web
     * view's original URL on page 1.
     */
    private String shareContent, messageUrl;
    /**
     * Cached login fields, read from DatabaseHelper in onCreate and read again after a login
     * result and when the comment page is opened.
     */
    private int userId = 0, userLevel = 0;
    /**
     * commentId starts from the commentId extra, but initViews replaces it with the contentid URL
     * parameter, and goComment, showUserCommentBox and ShowCommentInput overwrite it.
     * commentDetailText is the name stored by showCommentDetail and used as the reply target on
     * page 6.
     */
    private String userName, deviceId, commentId, commentDetailText;
    /**
     * Reply target fields set by the JavaScript hooks and copied into the dialog arguments by
     * prepareCommentDialog. They keep their last values from one dialog to the next.
     */
    private int replyedUserId;
    private String replyedUserName;
    private int replyIndex = 0;
    /**
     * Passed to the dialog as msgType. It is 3 for a comment started from the native icon, 1 for
     * replies opened from the page and 4 for ShowCommentInput.
     */
    private int messageType = 3;
    /**
     * Passed to the dialog as commentType. It is 0 for a new comment and 2 for a reply. It becomes
     * 1 when the dialog reports page 1 or when handleBack returns to page 1.
     */
    private int commentType = 0;
    /**
     * Time of the last accepted click in milliseconds, used by the 800 ms debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Message id taken from the mMsgId extra. The text -1 marks a page without a message, which
     * keeps page 4 from loading counts and praise state.
     */
    private String messageId;

    /**
     * Intent extra key under which callers pass the isCommentBook flag.
     */
    public static String commentBookKey = "commentBook";
    private boolean isCommentBook = false;
    /**
     * Book guid extra, passed on to the comment dialog.
     */
    private String guid;
    /**
     * Holds either v1.html or v2.html, chosen in onCreate. v2 pages post replies natively and
     * provide share content from their own script. v1 pages receive replies through their
     * SendMessageReply function.
     */
    private String pageVersion;
    /**
     * Toolbar title for page 4. A null or empty value falls back to the message_detail string.
     */
    private String titleName = "";
    /**
     * The msgType extra. The value 100 makes refreshViews hide the comment frame.
     */
    private String messageTypeName = null;
    /**
     * When non-empty, the join button is shown and opens the publish screen with this topic.
     */
    private String topicName;
    /**
     * Id used in the CollectionManager reports. The default -1 suppresses the single-media open
     * report in onPageFinished.
     */
    private int externalId;
    /**
     * Only the value singleMedia enables the open report in onPageFinished.
     */
    private String typeNotice;

    private boolean isSingleMediaReported = false;//是否已上报过单元打开
    /**
     * The comfrom extra. When it is 0, onDestroy posts no red-dot refresh event.
     */
    private int fromSource = 10;

    //评论点赞相关变量
    private ImageView praiseIcon;
    private ImageView commentIcon;
    private TextView praiseCountText;
    private TextView commentCountText;
    /**
     * Whether the user has praised this message. It is set from the server check or after a
     * successful praise or cancel, and it decides whether a tap calls requestPraise or
     * cancelPraise.
     */
    private Boolean isPraised = false;

    private FrameLayout commentContainer;
    private FrameLayout zanLayout;


    /**
     * Set by the back paths that leave the screen. onDestroy skips the red-dot event while it is
     * true.
     */
    private boolean isFinishing = false;


    /**
     * All extras and the login user are read before initViews runs, because initViews uses
     * messageUrl, messageId, currentPage and topicName right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_content_push_layout);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        userId = databaseHelper.getLoginUserId();
        userName = databaseHelper.getLoginUserName();
        userLevel = databaseHelper.getLoginUserAccountType();
        // The device id is looked up per user id, so it is read again wherever userId is
        // refreshed.
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
        messageId = getIntent().getStringExtra("mMsgId");
        currentPage = getIntent().getIntExtra("mCurrentPage", 0);
        replyedUserName = getIntent().getStringExtra("mReplyedUserName");
        commentType = getIntent().getIntExtra("commentType", 0);
        commentId = getIntent().getStringExtra("commentId");
        messageUrl = getIntent().getStringExtra("MessageUrl");
        isCommentBook = getIntent().getBooleanExtra(commentBookKey, false);
        guid = getIntent().getStringExtra("guid");
        titleName = getIntent().getStringExtra("mTitleName");
        messageTypeName = getIntent().getStringExtra("msgType");
        externalId = getIntent().getIntExtra("externalId", -1);
        typeNotice = getIntent().getStringExtra("typeNotice");
        fromSource = getIntent().getIntExtra("comfrom", 10);
        topicName = getIntent().getStringExtra("topicName");
        //判断当前push web页面版本
        pageVersion = (messageUrl.contains("v1.html")) ? "v1.html" : "v2.html";

        // The version test above maps any URL containing v1.html to v1, and every other URL,
        // including ones with neither marker, to v2. initViews must run before bindListeners,
        // which attaches listeners to the views initViews looks up.
        initViews();
        bindListeners();
    }

    public static String commentTypeKey = "commentType";

    /**
     * Looks up the views and sets their visibility from the extras, then loads the page and
     * registers the JavaScript bridges and clients. The refreshViews call at the end applies the
     * layout for the current page code.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {

        loadingLayout = (RelativeLayout) this.findViewById(R.id.rl_loading);
        joinButton = (Button) findViewById(R.id.btn_join);
        if (!TextUtils.isEmpty(topicName)) {//有话题时显示加入按钮
            joinButton.setVisibility(View.VISIBLE);
        } else {
            joinButton.setVisibility(View.GONE);
        }
        commentDetailLayout = (FrameLayout) findViewById(R.id.fl_comment_detail);
        newsIcon = (ImageView) findViewById(R.id.iv_news);
        newsText = (TextView) findViewById(R.id.tv_news);
        praiseCountText = (TextView) findViewById(R.id.tv_icon_news_praise);
        commentCountText = (TextView) findViewById(R.id.tv_icon_news_comment);
        commentContainer = (FrameLayout) findViewById(R.id.fl_comment);
        zanLayout = (FrameLayout) findViewById(R.id.fl_zan);
        commentLayout = (LinearLayout) findViewById(R.id.ll_comment);
        commentEditText = (EditText) findViewById(R.id.tv_comment_text);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        commentFrame = (FrameLayout) findViewById(R.id.frame_comment);
        shareButton.setOnClickListener(this);
        boolean openFromPush = getIntent().getBooleanExtra("externalWeb",false);
        shareButton.setVisibility(View.GONE);
        praiseIcon = (ImageView) findViewById(R.id.iv_praise);
        commentIcon = (ImageView) findViewById(R.id.iv_comment);

        // Here the praise icon and the counts are enabled for page 4 with a real message. An
        // absent cancomment extra reads as -1 and still shows the icons; only 0 hides them.
        if (currentPage == 4 && !messageId.equals("-1")) {
            if (getIntent().getIntExtra("cancomment", -1) != 0) {
                praiseIcon.setVisibility(View.VISIBLE);
                commentIcon.setVisibility(View.VISIBLE);
            }
            shareButton.setVisibility(View.GONE);
            praiseCountText.setVisibility(View.VISIBLE);
            commentCountText.setVisibility(View.VISIBLE);
            // The praise check needs a user id, so it runs only when logged in. The counts are
            // fetched either way.
            if (AppUtils2.getInstance().isLoggedIn(this)) {
                loadPraiseStatus();
            }
            loadCommentInfo();
        }
        // isCanComment 0 hides every comment entry point, and 1 shows the icon and its container
        // but keeps the frame hidden. An absent extra (-1) leaves the layout as inflated, apart
        // from the icons set above.
        int isCanComment = getIntent().getIntExtra("isCanComment", -1);
        if (isCanComment == 0) {
            commentIcon.setVisibility(View.GONE);
            commentContainer.setVisibility(View.GONE);
            commentFrame.setVisibility(View.GONE);
        } else if (isCanComment == 1) {
            commentIcon.setVisibility(View.VISIBLE);
            commentContainer.setVisibility(View.VISIBLE);
            commentFrame.setVisibility(View.GONE);

        }

        // On any page other than 4 the bottom comment bar is shown at once.
        if (currentPage != 4) {
            commentLayout.setVisibility(View.VISIBLE);
        }
        refreshLayout = (RelativeLayout) findViewById(R.id.rl_refresh);
        // The bottom field never opens the keyboard. Tapping it reaches onClick, which opens the
        // comment dialog instead.
        disableSoftKeyboard(commentEditText);
        commentButton = (Button) findViewById(R.id.btn_comment);
        webView = (WebView) findViewById(R.id.wv_ack_msg_content);
        // Query parameters are parsed before the app id is appended, so the contentid parameter of
        // the page URL overrides the commentId extra.
        HashMap<String, String> params = (HashMap<String, String>) JsonParser.parseUrlParams(messageUrl);
        backButton = (ImageView) findViewById(R.id.iv_back);
        commentId = params.get("contentid");
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network, so reloads show fresh comment lists.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(false);

        // From here on, every use of messageUrl carries the appId parameter, including reloads,
        // the retry button and the derived reply and share URLs.
        messageUrl += "&appId=" + MXRConstant.MXR_APPID;
        webView.loadUrl(messageUrl);
        // Page scripts reach these objects under the given names. Their methods are invoked on a
        // WebView background thread, which is why several of them post work to the UI thread.
        webView.addJavascriptInterface(new JsComment(), "COMMENT");
        webView.addJavascriptInterface(new JsCoin(), "GETCOIN");
        webView.addJavascriptInterface(new JsMxr(), "");
        webView.addJavascriptInterface(new JsMxr(), "LOAD");
        webView.addJavascriptInterface(new JsShare(), "SHARE");
        webView.setWebViewClient(new CommentWebViewClient());
        webView.setWebChromeClient(new CommentChromeClient());
        commentEditText.requestFocus();
        // v2 pages draw their own praise and comment controls, so the native containers are
        // hidden.
        if ("v2.html".equals(pageVersion)) {
            zanLayout.setVisibility(View.GONE);
            commentContainer.setVisibility(View.GONE);
        }
        refreshViews();
    }

    /**
     * Counts filled by loadCommentInfo and changed locally after a successful praise, cancel or
     * reply.
     */
    private int praiseCount = 0;
    private int commentCount = 0;
    private int loadState = 0;

    /**
     * 加载评论以及点赞数
     */
    private void loadCommentInfo() {
        // Sends a GET for the info of messageId. The decoded Body is parsed for praiseCount and
        // commentCount, and optInt turns an absent key into 0, which the labels show as empty
        // text.
        String url = URLS.COMMENT_REPLY_INFO + "/" + messageId;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // When an error is reported, or when the Body does not parse as JSON, the
                        // counts and views keep their previous values.
                        if (ResponseChecker.hasError(response)) {
                            return;
                        }
                        String body = ResponseDecoder.decode(response.optString("Body"));
                        try {
                            JSONObject object = new JSONObject(body);
                            praiseCount = object.optInt("praiseCount");
                            commentCount = object.optInt("commentCount");
                            updatePraiseCount();
                            updateCommentCount();
                            refreshViews();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        });


        // This request path calls init and reset on the queue manager before adding its request;
        // the other requests in this class only add.
        RequestQueueManager.getInstance().init(this);
        RequestQueueManager.getInstance().reset();
        RequestQueueManager.getInstance().addRequest(request);

    }

    /**
     * 跳转到发表动态,处理通知相关的
     */
    private void openPublishTopic() {
        // Opens PublishDynamicActivity with transmit_or_publish_code 101, a from_where marker for
        // the message center, and a Topic that carries only topicName.
        Intent intent = new Intent(this, PublishDynamicActivity.class);
        intent.putExtra("transmit_or_publish_code", 101);
        intent.putExtra("from_where", "from_message_center");
        Topic topic = new Topic();
        topic.setName(topicName);
        intent.putExtra("topic", topic);
        startActivity(intent);
    }

    /**
     * 加载当前消息点赞状态
     */
    private void loadPraiseStatus() {

        // The check URL has the user id and the message id as path segments. initViews and
        // onActivityResult call it only after the login check passes.
        String url = URLS.MESSAGE_NOTICE_PRAISE_CHECK + "/" + userId + "/" + messageId;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (ResponseChecker.hasError(response)) {
                            return;
                        }
                        String body = ResponseDecoder.decode(response.optString("Body"));

                        try {
                            JSONObject object = new JSONObject(body);
                            // Only hasPraised equal to 1 changes state. Any other value leaves
                            // isPraised and the icon as they were, so this check never clears a
                            // praise set earlier.
                            if (1 == object.optInt("hasPraised")) {
                                isPraised = true;
                                praiseIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_book_detail_praise_fill_white));
                                praiseCountText.setVisibility(View.VISIBLE);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Writes the launcher icon to ic_launcher.png under the app root path, giving shares without a
     * usable image a local file. Write errors are printed; the share calls still pass that path
     * afterwards.
     */
    private void saveLauncherIcon() {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(MXRConstant.APP_ROOT_PATH + "ic_launcher.png"));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every native click is routed to onClick. The toolbar's navigation arrow sets isFinishing
     * before calling handleBack, so onDestroy posts no event when the user leaves that way.
     */
    private void bindListeners() {
        commentButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        commentEditText.setOnClickListener(this);
        commentEditText.addTextChangedListener(this);
        refreshLayout.setOnClickListener(this);
        praiseIcon.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
        commentDetailLayout.setOnClickListener(this);
        // A null or empty titleName keeps the current toolbar title until refreshViews or
        // onReceivedTitle sets one.
        if (titleName != null && !"".equals(titleName)) {
            this.toolbar.setTitle(titleName);
        }
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFinishing = true;
                handleBack();
            }
        });

    }

    /**
     * Restores the page code from previousPage. It then steps back in the WebView when there is
     * history and the refresh overlay is hidden; otherwise it finishes with RESULT_OK.
     */
    private void handleBack() {

        // Example: on page 5 reached from page 4, previousPage is 4, so currentPage returns to 4
        // and the praise and comment controls are shown again. previousPage is reset to 4, so a
        // second back stays on page 4 while the WebView goes back.
        currentPage = previousPage;
        previousPage = 4;
        if (currentPage == 4) {
            praiseIcon.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
            praiseCountText.setVisibility(View.VISIBLE);
            commentCountText.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
        }
        // While the refresh overlay is visible, back leaves the screen instead of navigating the
        // page.
        if (webView.canGoBack() && refreshLayout.getVisibility() == View.GONE) {
            webView.goBack();
            // Going back onto page 1 treats the page as a book comment list. messageUrl becomes
            // the page's original URL, so the refresh button and the reload hooks load that page,
            // and new comments use commentType 1.
            if (currentPage == 1) {
                String currentUrl = webView.getOriginalUrl();
                messageUrl = currentUrl;
                commentType = 1;
                this.toolbar.setTitle(getResources().getString(R.string.book_comments));
            } else if (currentPage == 4 && !messageId.equals("-1")) {
                this.toolbar.setTitle(getResources().getString(R.string.detail_information));
                updatePraiseCount();
                updateCommentCount();
            } else if (currentPage == 5) {
                this.toolbar.setTitle(getResources().getString(R.string.information_comment));
            }
        } else {
            // No web history is left. This is the one place in the class that sets a result and
            // calls finish; isFinishing keeps onDestroy from posting the red-dot event.
            isFinishing = true;
            setResult(RESULT_OK);
            finish();
        }
        refreshViews();
    }

    /**
     * Shows load progress in the top bar and sets the toolbar title from the page code instead of
     * the document title.
     */
    private class CommentChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult
                result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is hidden. Any lower value shows it again, so a new load after a
            // finished one restarts the bar.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The HTML title is ignored. Page 4 shows titleName or message_detail, and every other
            // page shows comment_message, the same titles refreshViews sets.
            if (currentPage == 4) {
                if (!TextUtils.isEmpty(titleName)) {
                    toolbar.setTitle(titleName);
                } else {
                    toolbar.setTitle(getResources().getString(R.string.message_detail));
                }
            } else {
                toolbar.setTitle(getResources().getString(R.string.comment_message));
            }
        }
    }

    /**
     * Handles finished pages, load errors, certificate errors and link taps for the message
     * WebView.
     */
    private class CommentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The loading overlay stays for five seconds after each finished page. Timer runs its
            // task on its own thread, so the visibility change is posted to the UI thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });

                }
            }, 5000);
            webView.setVisibility(View.VISIBLE);

            //上报单元打开情况
            if (url.equals(messageUrl) && !TextUtils.isEmpty(typeNotice) && typeNotice.equals("singleMedia")
                    && externalId != -1) {
                // The open report fires at most once per activity. It needs the entry URL itself,
                // a singleMedia notice and a known externalId, and the flag stops reloads of that
                // URL from reporting again.
                if (!isSingleMediaReported) {
                    CollectionManager.getInstance().report(externalId, 0, 1,
                            userId, "", -1,
                            TimeFormatter.getInstance().format(System.currentTimeMillis()));
                }
                isSingleMediaReported = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error replaces the page with the bundled 404 asset, and refreshViews
            // reapplies the layout for the current page code.
            webView.loadUrl("file:///android_asset/404.html");
            refreshViews();
            // History is cleared one second later, after the error page has had time to load. Back
            // then no longer returns to the failed address, and handleBack finishes the activity
            // instead.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            }, 1000);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every load that meets a certificate error is cancelled, so that page is not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links to a host other than the host of messageUrl open in an outside
            // app. For example, with messageUrl on host A, a link to host B leaves the app and
            // another path on host A stays here. When messageUrl has no host, every link stays in
            // the WebView.
            Uri target = Uri.parse(url);
            String home = Uri.parse(messageUrl).getHost();
            if (("http".equalsIgnoreCase(target.getScheme()) || "https".equalsIgnoreCase(target.getScheme()))
                    && home != null && !home.equalsIgnoreCase(target.getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, target));
                return true;
            }
            // A link inside the WebView leaves the detail view, so the praise and comment icons
            // and counts are hidden. handleBack shows them again when it returns to page 4.
            praiseIcon.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
            praiseCountText.setVisibility(View.GONE);
            commentCountText.setVisibility(View.GONE);
            ResponseDecoder.encodeToString("" + messageId, true);
            ResponseDecoder.encodeToString("" + userId, true);
            ResponseDecoder.encodeToString("" + deviceId, true);
            // The link is loaded with the app version appended by UrlUtils. Returning true stops
            // the WebView from also loading the bare URL.
            view.loadUrl(UrlUtils.appendVersion(MessagePushContentActivity.this, url));
            refreshViews();
            // Each in-app link tap is reported with the tapped URL.
            CollectionManager.getInstance().report(externalId, 0, 2,
                    userId, url, 1,
                    TimeFormatter.getInstance().format(System.currentTimeMillis()));
            return true;
        }
    }

    /**
     * Builds dialog arguments from the current reply fields, then shows the dialog on the UI
     * thread. The JavaScript hooks call this from the bridge thread, so they must set their fields
     * before the call.
     */
    private void showCommentDialog() {

        prepareCommentDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentDialog.show(getSupportFragmentManager(), "comment");
            }
        });

    }

    /**
     * Creates a new MessageComment on each call, so its arguments are a snapshot of the fields at
     * that moment. Clearing the fullscreen flag is posted to the UI thread because callers may be
     * on the bridge thread.
     */
    private void prepareCommentDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        commentDialog = MessageComment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("guid", guid);
        bundle.putString("conentId", commentId);
        bundle.putString("replyedUserName", replyedUserName);
        bundle.putInt("msgType", messageType);
        bundle.putInt("commentType", commentType);
        bundle.putInt("", replyIndex);
        bundle.putInt("mReplyeredID", replyedUserId);
        bundle.putInt("mCurrentPage", currentPage);
        bundle.putString("conentId", commentId);
        commentDialog.setArguments(bundle);
        // The dialog reports back through onCommentPosted or onCommentPostedWithText on this
        // activity.
        commentDialog.setCallback(this);
    }

    /**
     * Applies the layout for the page code. Page 4 swaps the send button for the comment-detail
     * badge and sets the detail title; every other page shows the send button with the
     * comment_message title.
     */
    private void refreshViews() {

        Toolbar toolbar = this.toolbar;
        if (currentPage == 4) {
            commentButton.setVisibility(View.GONE);
            commentDetailLayout.setVisibility(View.VISIBLE);
            // Example: a commentCount of 3 shows the badge with the text 3, and 0 hides both the
            // icon and the text.
            if (commentCount > 0) {
                newsIcon.setVisibility(View.VISIBLE);
                newsText.setVisibility(View.VISIBLE);
                newsText.setText(String.valueOf(commentCount));
            } else {
                newsIcon.setVisibility(View.GONE);
                newsText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(titleName)) {
                toolbar.setTitle(titleName);
            } else {
                toolbar.setTitle(getResources().getString(R.string.message_detail));
            }
        } else {
            commentButton.setVisibility(View.VISIBLE);
            commentDetailLayout.setVisibility(View.GONE);
            toolbar.setTitle(getResources().getString(R.string.comment_message));
        }

        // refreshViews keeps the share button hidden on every page. Message type 100 also hides
        // the comment frame.
        shareButton.setVisibility(View.GONE);
        if (StringUtils.isNotEmpty(messageTypeName) && messageTypeName.equals("100")) {
            commentFrame.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Label rule: 1 to 99 shows the number, while 0, negative values and 100 or more show an empty
     * label. For example, 99 shows 99 and 100 shows nothing.
     */
    public void updatePraiseCount() {
        praiseCountText.setVisibility(View.VISIBLE);
        if (praiseCount > 0) {
            if (praiseCount < 100) {
                praiseCountText.setText(String.valueOf(praiseCount));
            } else {
                praiseCountText.setText("");
            }
        } else {
            praiseCountText.setText("");
        }
    }

    @Override
    public void onCommentPosted(int pageNumber) {

        if (commentDialog != null) {
            if (commentDialog.isVisible()) {
                commentDialog.dismiss();
                commentDialog = null;
            }
        }
        commentEditText.setText("");
    }

    @Override
    public void onCommentPostedWithText(int pageNumber, String text) {
        if (commentDialog != null) {
            if (commentDialog.isVisible()) {
                commentDialog.inputEditText.setText("");
                commentDialog.hideKeyboard();
                commentDialog.dismiss();
                commentDialog = null;
            }
        }
        // Page 0 posts the reply: v2 through requestReplyMessage, v1 by calling the page's
        // SendMessageReply. Pages 1 and 2 set commentType and reload so the page shows the new
        // entry. Any other number does nothing beyond clearing the field.
        switch (pageNumber) {
            case 0:
                if ("v2.html".equals(pageVersion)) {
                    requestReplyMessage(text);
                } else {
                    // The text is encoded by ResponseDecoder, Base64-encoded, and stripped of CRLF
                    // breaks. A raw line break would end the single-quoted JavaScript string and
                    // break the call.
                    webView.loadUrl("javascript:SendMessageReply('" + Base64.encode(ResponseDecoder.encodeToBytes(text, true)).replace("\r\n", "") + "')");
                }
                break;
            case 1:
                commentType = 1;
                webView.reload();
                break;
            case 2:
                commentType = 2;
                webView.reload();
                break;
        }
        commentEditText.setText("");
        // On page 4 the counts are fetched again so the badge and labels follow the new comment.
        if (currentPage == 4) {
            loadCommentInfo();
        }
    }

    /**
     * Fills the bottom field and focuses it. The keyboard still stays closed because of
     * disableSoftKeyboard.
     */
    public void setCommentText(String text) {
        commentEditText.setText(text);
        commentEditText.requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The send button is enabled only while the field holds at least one character, so an empty
     * field cannot be sent from the bar.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            commentButton.setEnabled(true);
        } else {
            commentButton.setEnabled(false);
        }
    }

    /**
     * Applies the same 1 to 99 label rule as updatePraiseCount to commentCount.
     */
    public void updateCommentCount() {
        commentCountText.setVisibility(View.VISIBLE);
        if (commentCount > 0) {
            if (commentCount < 100) {
                commentCountText.setText(String.valueOf(commentCount));
            } else {
                commentCountText.setText("");
            }
        } else {
            commentCountText.setText("");
        }
    }


    /**
     * POSTs the user id and the message id. On success it marks the message praised, shows the
     * filled icon and raises the local count by one instead of fetching the counts again.
     */
    public void requestPraise() {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                URLS.MESSAGE_NOTICE_PRAISE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A response that reports an error leaves isPraised, the icon and the count
                // unchanged, so the next tap tries to praise again.
                if (ResponseChecker.hasError(response)) {
                    return;
                }
                ResponseDecoder.decode(response.optString("Body"));

                isPraised = true;
                praiseIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_book_detail_praise_fill_white));
                praiseCountText.setVisibility(View.VISIBLE);
                praiseCount++;
                updatePraiseCount();
                Toast.makeText(MessagePushContentActivity.this, R.string.praise_success, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
                LogUtil.logVolleyError(volleyError, URLS.COMMENT_REPLY_MESSAGE);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userID", userId);
                params.put("messageID", messageId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Mirror of requestPraise. On success it clears the praise, restores the outline icon and
     * lowers the count by one; for example, 1 becomes 0 and the label turns empty.
     */
    public void cancelPraise() {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                URLS.MESSAGE_NOTICE_PRAISE_CANCEL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (ResponseChecker.hasError(response)) {
                    return;
                }
                ResponseDecoder.decode(response.optString("Body"));

                isPraised = false;
                praiseIcon.setImageDrawable(getResources().getDrawable(R.drawable.select_btn_praise_white));
                praiseCountText.setVisibility(View.VISIBLE);
                Toast.makeText(MessagePushContentActivity.this, R.string.cancel_praise, Toast.LENGTH_SHORT).show();
                praiseCount--;
                updatePraiseCount();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
                LogUtil.logVolleyError(volleyError, URLS.COMMENT_REPLY_MESSAGE);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userID", userId);
                params.put("messageID", messageId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Returns the current text of the bottom field, which is empty after each posted comment.
     */
    public String getCommentText() {
        return commentEditText.getText().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 reloads the page, and code 1 is the login started by
        // checkLoginBeforeAction. Other codes, and any result other than RESULT_OK, change nothing
        // here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    webView.reload();
                    break;
                case 1:
                    userId = DatabaseHelper.getInstance(this).getLoginUserId();
                    userLevel = DatabaseHelper.getInstance(this).getLoginUserAccountType();
                    userName = DatabaseHelper.getInstance(this).getLoginUserName();
                    deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
                    // After login the cached user fields are refreshed. When a device id exists
                    // and the login check passes, praise state is fetched on page 4 and the reply
                    // page is opened.
                    if (deviceId != null && AppUtils2.getInstance().isLoggedIn(this)) {
                        if (currentPage == 4) {
                            loadPraiseStatus();
                        }
                        // Example: dir/message_page_v1.html?id=5 becomes
                        // dir/message_page_v1_reply.html?id=5. replace changes every .html in the
                        // URL.
                        String replyPageUrl = messageUrl.replace(".html", "_reply.html");
                        webView.loadUrl(replyPageUrl);
                        refreshViews();
                        Toast.makeText(MessagePushContentActivity.this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted one are dropped. With an accepted click at
        // 1000 ms, a click at 1500 is ignored and one at 1900 passes and becomes the new
        // reference.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Cases that return skip the refreshViews call at the end. The cases that break, retry and
        // the comment-page openings, change the page state first and need the refresh.
        switch (v.getId()) {
            case R.id.iv_back:
                handleBack();
                return;
            case R.id.rl_refresh:
                // Retry hides the overlay and loads messageUrl again, including its appId
                // parameter.
                refreshLayout.setVisibility(View.GONE);
                webView.loadUrl(messageUrl);
                break;
            case R.id.tv_comment_text:
                // On the comment detail page the reply goes to the name stored by
                // showCommentDetail.
                if (currentPage == 6) {
                    replyedUserName = commentDetailText;
                }
                showCommentDialog();
                return;
            case R.id.btn_comment:
                // Send uses the dialog that was already prepared if there is one; otherwise it
                // prepares one without showing it and lets the dialog send.
                if (commentDialog == null) {
                    prepareCommentDialog();
                }
                commentDialog.clickSend();
                return;
            case R.id.btn_join:
                openPublishTopic();
                return;
            case R.id.iv_praise:
                // A logged-out user gets the login prompt. Otherwise the tap toggles by the cached
                // isPraised, which changes only after the server accepts the request.
                if (!AppUtils2.getInstance().isLoggedIn(MessagePushContentActivity.this)) {
                    checkLoginBeforeAction(5);
                    return;
                }
                if (isPraised) {
                    cancelPraise();
                } else {
                    requestPraise();
                }
                return;

            case R.id.iv_comment:
                // The move to page 5 happens before the login check, so a logged-out tap still
                // leaves the page code at 5. A successful login then opens the reply page through
                // onActivityResult.
                if (currentPage == 4) {
                    previousPage = 4;
                    currentPage = 5;
                }
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    checkLoginBeforeAction(4);
                    return;
                }
                commentType = 0;
                praiseIcon.setVisibility(View.GONE);
                commentIcon.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                praiseCountText.setVisibility(View.GONE);
                commentCountText.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                // The user fields are read again here, so a login made on another screen is used
                // for the reply page.
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
                userId = databaseHelper.getLoginUserId();
                userName = databaseHelper.getLoginUserName();
                userLevel = databaseHelper.getLoginUserAccountType();
                deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
                messageType = 3;
                // The reply page is derived from messageUrl. If messageUrl already is a reply
                // page, nothing loads and the final refreshViews is skipped.
                if (messageUrl.indexOf("_reply.html") == -1) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    webView.loadUrl(messageUrl.replace(".html", "_reply.html"));
                } else {
                    return;
                }
                break;

            case R.id.iv_share:
                // v2 asks the page's getShareContentByAndroid script for the share content, while
                // v1 builds the share link natively.
                if ("v2.html".equals(pageVersion)) {
                    webView.loadUrl("javascript:getShareContentByAndroid()");
                } else {
                    StoreBook shareBook = new StoreBook();
                    shareBook.setSdkShareType(2);
                    shareBook.setGUID("");
                    // cancomment follows whether the comment icon is visible now, so the shared
                    // page allows comments only when this screen does.
                    int isCanComment;
                    if (commentIcon.getVisibility() == View.VISIBLE) {
                        isCanComment = 1;
                    } else {
                        isCanComment = 0;
                    }
                    if (!TextUtils.isEmpty(messageUrl)) {
                        // The _share suffix goes before the first .html. For example,
                        // dir/page.html?id=7 becomes
                        // dir/page_share.html?id=7&type=notification&cancomment=1. A URL without
                        // .html is not shared.
                        int htmlIndex = messageUrl.indexOf(".html");
                        if (htmlIndex != -1) {
                            StringBuffer stringBuffer = new StringBuffer(messageUrl.substring(0, htmlIndex)).append("_share")
                                    .append(messageUrl.substring(htmlIndex, messageUrl.length())).append("&type=notification&cancomment=" + isCanComment);
                            ShareHelper.getInstance().share(MessagePushContentActivity.this, shareBook, getIntent().getStringExtra("shareBitmapUrl"), stringBuffer.toString(),
                                    getIntent().getStringExtra("shareTitle"), "");
                        }
                    }
                }
                return;
            case R.id.fl_comment_detail:
                // v2 opens the comment page only on page 4 with at least one comment; in any other
                // state the tap does nothing.
                if ("v2.html".equals(pageVersion)) {
                    if (commentCount > 0 && currentPage == 4) {
                        String commentPageUrl = messageUrl.replace("", "_v2_reply.");
                        webView.loadUrl(commentPageUrl);
                        previousPage = 4;
                        currentPage = 5;
                    } else {
                        return;
                    }
                } else {
                    // v1 takes the same path as the comment icon, including the login check and
                    // the reply-page load.
                    if (currentPage == 4) {
                        previousPage = 4;
                        currentPage = 5;
                    }
                    if (!AppUtils2.getInstance().isLoggedIn(this)) {
                        checkLoginBeforeAction(4);
                        return;
                    }
                    commentType = 0;
                    praiseIcon.setVisibility(View.GONE);
                    commentIcon.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    praiseCountText.setVisibility(View.GONE);
                    commentCountText.setVisibility(View.GONE);
                    commentLayout.setVisibility(View.VISIBLE);
                    DatabaseHelper databaseHelper2 = DatabaseHelper.getInstance(this);
                    userId = databaseHelper2.getLoginUserId();
                    userName = databaseHelper2.getLoginUserName();
                    userLevel = databaseHelper2.getLoginUserAccountType();
                    deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
                    messageType = 3;
                    if (messageUrl.indexOf("_reply.html") == -1) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        webView.loadUrl(messageUrl.replace(".html", "_reply.html"));
                    } else {
                        return;
                    }
                }
                break;
            default:
                return;
        }

        refreshViews();
    }

    /**
     * Share entry points called by page scripts. Both build a notification share link from the
     * path the page supplies, and both fall back to the saved launcher icon when the image is
     * empty or a GIF.
     */
    public class JsShare {

        @JavascriptInterface
        public void sharePlatform(String platformType, String path, String iconPath, String title, String des) {
            StoreBook shareBook = new StoreBook();
            shareBook.setSdkShareType(2);
            shareBook.setGUID("");
            int isCanComment;
            if (commentIcon.getVisibility() == View.VISIBLE) {
                isCanComment = 1;
            } else {
                isCanComment = 0;
            }
            // type and cancomment are appended with an ampersand to the path exactly as the page
            // passed it.
            StringBuffer webShareUrl = new StringBuffer(path).append("&type=notification&cancomment=" + isCanComment);
            // Wechat, Moments and QZone select their platforms. Any other value keeps the WeChat
            // friends platform set as the default.
            String sharePlatformType = Wechat.NAME;
            if ("Wechat".equals(platformType)) {
                sharePlatformType = Wechat.NAME;
            } else if ("Moments".equals(platformType)) {
                sharePlatformType = WechatMoments.NAME;
            } else if ("QZone".equals(platformType)) {
                sharePlatformType = QZone.NAME;
            }
            String sharePic = iconPath;
            // An empty icon path or a path ending in .gif is replaced with the local launcher
            // icon, which is written first if the file does not exist yet.
            if (StringUtils.isEmpty(iconPath)) {
                if (!FileUtils.exists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    saveLauncherIcon();
                }
                sharePic = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            } else if (String.valueOf(iconPath).endsWith(".gif")) {
                if (!FileUtils.exists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    saveLauncherIcon();
                }
                sharePic = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            }
            ShareHelper.getInstance().share(MessagePushContentActivity.this, shareBook, sharePic, webShareUrl.toString(),
                    title, sharePlatformType);
        }

        @JavascriptInterface
        public void getShareContentAndroid(String path, String iconPath, String title, String des) {
            StoreBook shareBook = new StoreBook();
            shareBook.setSdkShareType(2);
            shareBook.setGUID("");
            int isCanComment;
            if (commentIcon.getVisibility() == View.VISIBLE) {
                isCanComment = 1;
            } else {
                isCanComment = 0;
            }
            StringBuffer webShareUrl = new StringBuffer(path).append("&type=notification&cancomment=" + isCanComment);
            String sharePic = iconPath;
            if (StringUtils.isEmpty(iconPath)) {
                if (!FileUtils.exists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    saveLauncherIcon();
                }
                sharePic = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            } else if (String.valueOf(iconPath).endsWith(".gif")) {
                if (!FileUtils.exists(MXRConstant.APP_ROOT_PATH + "ic_launcher.png")) {
                    saveLauncherIcon();
                }
                sharePic = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
            }
            ShareHelper.getInstance().share(MessagePushContentActivity.this, shareBook, sharePic, webShareUrl.toString(),
                    title, "");
        }


    }

    /**
     * General page hooks for opening a book, reloading the entry page and switching to the v2
     * comment list.
     */
    public class JsMxr {

        @JavascriptInterface
        public void addDownloadItem(String guid) {
            // Fetches the book by guid. The result arrives in onDetailSuccess or onDetailFailed.
            BookDetailFetcher.fetchBookDetail(guid, MessagePushContentActivity.this, false);
        }

        @JavascriptInterface
        public void reload() {
            // WebView calls must run on the UI thread, so the reload is posted. History is cleared
            // one second later, so back leaves the activity instead of returning to pages loaded
            // before.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(messageUrl);
                    refreshViews();
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            });
        }

        @JavascriptInterface
        public void showMore() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only on a v2 page while on page 4; in any other state the call is
                    // ignored.
                    if ("v2.html".equals(pageVersion) && currentPage == 4) {
                        String commentPageUrl = messageUrl.replace("", "_v2_reply.");
                        webView.loadUrl(commentPageUrl);
                        previousPage = 4;
                        currentPage = 5;
                        refreshViews();
                    }
                }
            });
        }
    }

    public class JsCoin {

        @JavascriptInterface
        public void getCoin(final String coin) {
            // The dialog is shown on the UI thread. The coin text from the page is formatted into
            // feedback_acquire_coins, and the refresh flag is saved through AppUtils.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GatherGoldDialog(MessagePushContentActivity.this, getString(R.string.feedback_acquire_coins, coin)).show();
                    AppUtils.getInstance().saveRefreshFlag(MessagePushContentActivity.this, true);
                }
            });
        }
    }

    /**
     * Comment hooks called by page scripts. Each sets its reply fields first and then opens the
     * dialog, because prepareCommentDialog copies the fields when it builds the dialog. The
     * overloads differ in which fields the page passes.
     */
    public class JsComment {

        @JavascriptInterface
        public void showCommentBox(int index, int messageId, int userId, String userName) {
            // Reply to an entry: index becomes replyIndex, the argument named messageId becomes
            // replyedUserId, and userName becomes the reply target.
            messageType = 1;
            commentType = 2;
            replyIndex = index;
            replyedUserId = messageId;
            replyedUserName = userName;
            showCommentDialog();
        }

        @JavascriptInterface
        public void showCommentBox() {
            // Opens the dialog with whatever reply fields remain from the previous call.
            showCommentDialog();
        }

        @JavascriptInterface
        public void goComment(String name, String userId, String contentId) {
            commentType = 2;
            commentId = contentId;
            replyedUserName = name;
            showCommentDialog();
        }

        @JavascriptInterface
        public void showUserCommentBox(int index, int messageId, int toID, String userName) {
            replyIndex = index;
            replyedUserId = messageId;
            commentType = 2;
            messageType = 1;
            showCommentDialog();
        }

        @JavascriptInterface
        public void showUserCommentBox(String name, String contentId) {
            commentType = 2;
            commentId = contentId;
            replyedUserName = name;
            showCommentDialog();
        }

        @JavascriptInterface
        public void showCommentBox(int index, int messageId, String userName) {
            replyIndex = index;
            replyedUserId = messageId;
            replyedUserName = userName;
            commentType = 2;
            messageType = 1;
            showCommentDialog();
        }

        @JavascriptInterface
        public void openCommentBox() {
            commentType = 0;
            messageType = 1;
            showCommentDialog();
        }

        @JavascriptInterface
        public void showCommentInputBox(int userId, int messageId, int toWhichId, String name) {
            replyIndex = userId;
            replyedUserId = toWhichId;
            try {
                replyedUserName = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            messageType = 1;
            commentType = 2;
            showCommentDialog();
        }

        @JavascriptInterface
        public void deleteReply(int replyId, int userId) {
            // Asks for confirmation, then deletes with the user id the page passed.
            // requestDeleteReply uses that id on pages 0 to 2 and the cached userId on pages 4 to
            // 6.
            DeleteCommentDialog dialog = DeleteCommentDialog.newInstance();
            dialog.setMessage(getResources().getString(R.string.delete_reply));
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDeleteReply(replyId, userId);
                }
            });
            dialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
        }

        @JavascriptInterface
        public void deleteComment(int replyId, int userId) {
            // The userId parameter shadows the field, so the delete sends the id supplied by the
            // page. This dialog keeps its default message.
            DeleteCommentDialog dialog = DeleteCommentDialog.newInstance();
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDeleteComment(replyId, userId);
                }
            });
            dialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
        }

        @JavascriptInterface
        public void deleteComment(final int replyID) {
            // This overload has no user argument, so the delete sends the logged-in userId field.
            DeleteCommentDialog dialog = DeleteCommentDialog.newInstance();
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDeleteComment(replyID, userId);
                }
            });
            dialog.show(getSupportFragmentManager(), "DeleteCommentDialog");
        }

        @JavascriptInterface
        public void showCommentDetail(int replyId, int replyUserId, String name) {
            replyIndex = replyId;
            replyedUserId = replyUserId;
            commentDetailText = name;
            commentType = 2;
            messageType = 1;
            previousPage = currentPage;
            currentPage = 6;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    praiseIcon.setVisibility(View.GONE);
                    commentIcon.setVisibility(View.GONE);
                    praiseCountText.setVisibility(View.GONE);
                    commentCountText.setVisibility(View.GONE);
                    commentLayout.setVisibility(View.VISIBLE);
                    String encodedMessageId = ResponseDecoder.encodeToString("" + messageId, true);
                    String encodedUserId = ResponseDecoder.encodeToString("" + userId, true);
                    String encodedDeviceId = ResponseDecoder.encodeToString("" + deviceId, true);
                    String detailPageUrl = "";
                    if ("v2.html".equals(pageVersion)) {
                        // The page base is the part of messageUrl before the version page name.
                        // For example, dir/message_page_v2.html?x gives
                        // dir/message_page_v2_comment_reply_list.html?replyid=…, followed by the
                        // user id, the user name and, in para, the encoded message, user and
                        // device ids joined by dashes.
                        detailPageUrl = messageUrl.split("message_page_v2.html")[0] + "message_page_v2_comment_reply_list.html?replyid=" + replyId
                                + "&user_id=" + userId + "&username=" + userName + "&para=" + encodedMessageId + "-" + encodedUserId + "-" + encodedDeviceId;
                    } else {
                        // v1 uses commentdetail.html in the same directory with the same
                        // parameters.
                        detailPageUrl = messageUrl.split("message_page_v1.html")[0] + "commentdetail.html?replyid=" + replyId
                                + "&user_id=" + userId + "&username=" + userName + "&para=" + encodedMessageId + "-" + encodedUserId + "-" + encodedDeviceId;
                    }
                    // The app version is appended last, the same way as for link taps.
                    detailPageUrl = UrlUtils.appendVersion(MessagePushContentActivity.this, detailPageUrl);
                    webView.loadUrl(detailPageUrl);
                    refreshViews();
                }
            });
        }

        @JavascriptInterface
        public void getShareContent(String content) {
            // Stores the share text and hands it to ShareHelper for later shares.
            shareContent = content;
            ShareHelper.getInstance().setContent(shareContent);
        }


        @JavascriptInterface
        public void needLogin() {
            // On pages 4 to 6 the login prompt returns its result to onActivityResult. Other pages
            // start login without a result, so nothing reloads after logging in.
            if (currentPage == 4
                    || currentPage == 5
                    || currentPage == 6) {
                checkLoginBeforeAction(5);
                return;
            }
            final MaterialDialog dialog = DialogHelper.defaultDialog(MessagePushContentActivity.this);
            dialog.setCancelable(false);
            dialog.setContent(R.string.upload_after_login);
            dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessagePushContentActivity.this, LoginNewActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_login_up, 0);
                    dialog.dismiss();
                }
            });

            dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }

        /**
         * 回复任意一级评论
         */
        @JavascriptInterface
        public void ShowCommentInput(int replyID, int messageID, int target, String name) {
            // Reply to a comment at any level: message type 4, commentId set to the messageID
            // argument as text, and replyIndex set to target. The URL-encoded name is decoded as
            // UTF-8.
            commentType = 2;
            messageType = 4;
            commentId = messageID+"";
            try {
                replyedUserName = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            replyIndex = target;
            showCommentDialog();
        }
    }


    private void disableSoftKeyboard(EditText editText) {
        // API level 10 and below get TYPE_NULL input. Newer versions call the focus setter by
        // reflection and try both names, since either may be the one present. A failure is
        // ignored, which leaves the field's default behaviour.
        if (Build.VERSION.SDK_INT <= 10) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
                // ignore
            }

            try {
                Method method = EditText.class.getMethod("setSoftInputShownOnFocus", new Class[]{boolean.class});
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * 检查是否已经登录，如果没有登录，提示跳转到登录页
     */
    private void checkLoginBeforeAction(int type) {
        // Shows the login dialog only when there is no stored user or the stored id is 0; with a
        // nonzero stored id the call does nothing. Logging in starts LoginNewActivity with request
        // code 1, which onActivityResult handles.
        final User user = DatabaseHelper.getInstance(MessagePushContentActivity.this).getLoginUser();
        if (user == null || user.getUserID() == 0) {
            final MaterialDialog dialog = DialogHelper.defaultDialog(this);
            dialog.setCancelable(false);
            dialog.setContent(R.string.operation_after_login);
            dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.login_yes));
            dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessagePushContentActivity.this, LoginNewActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.anim_login_up, 0);
                    dialog.dismiss();
                }
            });

            dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.login_no));
            dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * 发送评论
     */
    private void requestReplyMessage(String text) {
        // Posts a v2 reply with the message, user and device ids and the raw text. Success only
        // raises commentCount by one and shows a toast; the labels change when loadCommentInfo
        // runs.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                URLS.REPLY_MESSAGE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (ResponseChecker.hasError(response)) {
                    return;
                }
                commentCount++;
                Toast.makeText(MessagePushContentActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("messageId", messageId);
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                params.put("replyContent", text);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * The comment-delete endpoint and replyID are used for pages 4 to 6. The userId sent here is
     * the parameter from the caller, not the field.
     */
    private void requestDeleteComment(final int replyID, final int userId) {
        String url = null;
        if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
            url = URLS.MESSAGE_NOTICE_COMMENT_DELETE;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (ResponseChecker.hasError(response)) {
                    return;
                }
                // On page 4 the counts are fetched again, and each success reloads the page so the
                // deleted entry disappears.
                if (currentPage == 4) {
                    // 重新加载评论和赞数
                    loadCommentInfo();
                }
                webView.reload();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
                // A network error shows delete_failed, while an error in a server response returns
                // without a message.
                Toast.makeText(MessagePushContentActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
                    params.put("replyID", replyID);
                }
                params.put("userId", userId);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 删除评论回复
     */
    private void requestDeleteReply(final int replyID, final int replyUserId) {
        // Pages 0 to 2 use the comment-reply endpoint with the user id that was passed in. Pages 4
        // to 6 use the message-notice endpoint with the cached userId and deviceId.
        String url = null;
        if (currentPage == 0 || currentPage == 1 || currentPage == 2) {
            url = URLS.COMMENT_REPLY_DELETE;
        } else if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
            url = URLS.MESSAGE_NOTICE_REPLY_DELETE;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    return;
                }
                webView.reload();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
                Toast.makeText(MessagePushContentActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                if (currentPage == 0 || currentPage == 1 || currentPage == 2) {
                    params.put("", replyID);
                    params.put("userId", replyUserId);
                } else if (currentPage == 4 || currentPage == 5 || currentPage == 6) {
                    params.put("replyId", replyID);
                    params.put("userId", userId);
                    params.put("deviceId", deviceId);
                }
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    @Override
    public void onDetailSuccess(Book book) {
        // A null book is ignored. Otherwise the open is reported with the book guid, and the
        // detail screen opens with download source 14.
        if (book == null) {
            return;
        }
        CollectionManager.getInstance().report(externalId, 0, 2,
                userId, book.getGUID(), 0, TimeFormatter.getInstance().format(System.currentTimeMillis()));

        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("bookGUID", book.getGUID());
        intent.putExtra("download_source_type", 14);
        startActivity(intent);
    }

    @Override
    public void onDetailFailed(VolleyError volleyError) {
    }

    @Override
    protected void onDestroy() {
        // An empty URL is loaded before the WebView is destroyed. Then, unless a back path set
        // isFinishing or comfrom was 0, an event is posted on the bus asking for the notice red
        // dot to be refreshed.
        webView.loadUrl("");
        webView.destroy();
        if (!isFinishing && fromSource != 0) {
            MyOttoEvent myOttoEvent = new MyOttoEvent();
            myOttoEvent.setRefreshInnerNoticeRedDot(true);
            BusProvider.getInstance().post(myOttoEvent);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Session timing for the analytics agent follows the activity's pause and resume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

}
