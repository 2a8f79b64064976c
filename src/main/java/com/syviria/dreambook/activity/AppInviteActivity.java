/*
 * Loads invitation content from the server, fills two layouts from it, and lets the user share a
 * picture of one of them. onCreate runs initViews, initInvitees, bindClickListeners and
 * loadInviteContent in that order, so views and the invitee list exist before the request's
 * callback uses them. loadInviteContent stores the parsed reply in fields that updateViews and
 * onClick read later. shareLayout is a card that is rendered to a JPEG file and shared. Moments
 * and WeChat share that file straight away, while QZone first uploads it through ImageUploader and
 * shares from the complete callback using the uploaded file's URL.
 */
package com.syviria.dreambook.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.InviteeAvatarAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.InviteeAvatar;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.util.upload.ImageUploader;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.view.dialog.FaceShareDialog;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** APP邀请好友页 */
public class AppInviteActivity extends AppCompatActivity implements View.OnClickListener, ImageUploader.UploadCallback {

    /**
     * Shown when a load starts and hidden again on every outcome: success, error reply, parse
     * failure, Volley error, or the delayed no-network path.
     */
    private RelativeLayout loadingLayout;

    private Toolbar toolbar;
    /**
     * Shown whenever loading fails; its text view loadFailedText is wired to onClick, which
     * retries loadInviteContent.
     */
    private LinearLayout loadFailedLayout;
    private TextView loadFailedText;

    /** 截屏布局 */
    private LinearLayout shareLayout;
    /**
     * These card widgets are children of shareLayout, so whatever they show at the moment
     * saveShareImage runs is what ends up in the shared image.
     */
    private TextView shareCoinNum;
    private TextView shareCoinType;
    private CircleImageView shareAvatar;
    private TextView shareName;
    private TextView shareWords;
    private ImageView shareQrCode;
    private TextView shareGetCoin;

    /** show布局 */
    private LinearLayout showLayout;
    /**
     * Visible summary widgets; updateViews fills them from the same award fields as the share
     * card.
     */
    private TextView showCoinNum;
    private TextView showCoinType;
    private TextView showExplain;
    private RelativeLayout inviteEnter; // 跳转至列表
    private TextView avatarListContent; // 未读取到列表显示的文字
    private RecyclerView avatarList; // 邀请好友列表
    private TextView invitedNum;

    /** 分享相关 */
    private LinearLayout momentsLayout;
    /**
     * The four share entries below are all dispatched by id in onClick.
     */
    private LinearLayout wechatLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout faceShareLayout;

    /** json解析数据 */
    private View lineView;
    /**
     * statusBarHeight and toolbarHeight are worked out in initViews to push the toolbar and the
     * divider line below a drawn-under status bar.
     */
    private int statusBarHeight;
    private int toolbarHeight;
    private int activityId; // 互动id
    private String activityName; // 互动名称
    private String awardDesc; // 互动内容(赠送内容数额)
    private String awardComment; // 互动Comment(钻石、积分、梦币、银币)
    private int awardPrice; // 奖品金额
    /**
     * Number of successful invitees from the reply; zero picks the empty-state branch in
     * updateViews.
     */
    private int inviteeNum;
    /**
     * Controls both whether avatarEnter is visible and whether clicking the entry or avatar list
     * opens the invitee web page.
     */
    private boolean hasShowList;
    /**
     * Fed to the QR bitmap on the share card, and passed as share_url to FaceShareDialog.
     */
    private String qrCode;
    private int userId;
    private String userName;
    private int userAge;
    private int userSex;
    private String writeDesc;
    private String userLogo;
    private String userPhone;
    private String shareDesc;
    /**
     * Created once in initInvitees and appended to by each successful parse. The adapter receives
     * this same list, so notifyDataSetChanged reflects later additions.
     */
    private List<InviteeAvatar> invitees;  // 邀请好友的头像信息
    private InviteeAvatarAdapter avatarAdapter;
    private String noListMsg; // 不显示列表时提示语

    /** 预防过多点击 */
    private long lastClickTime;

    /**
     * Created lazily on the first QZone share, started once, with this activity registered as its
     * callback; paused in onDestroy.
     */
    private ImageUploader screenshotHelper;
    private RelativeLayout uploadLoading;
    /**
     * One fixed file that every saveShareImage call overwrites; both the upload and the
     * ShareHelper call read from this path.
     */
    private static final String SHARE_IMAGE_PATH = MXRConstant.APP_ROOT_PATH + "ShareAppInvite.jpg";
    private ImageView avatarEnter;

    /**
     * Created at field initialisation with the activity, and used only for the delayed no-network
     * failure display.
     */
    private Handler handler = new Handler();

    /**
     * Binds every view and sizes the toolbar and divider; it must run after setContentView and
     * before any other method touches a view field.
     */
    private void initViews() {
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareCoinNum = (TextView) findViewById(R.id.tv_share_coin_num);
        shareCoinType = (TextView) findViewById(R.id.tv_share_coin_type);
        shareAvatar = (CircleImageView) findViewById(R.id.civ_share_avatar);
        shareName = (TextView) findViewById(R.id.tv_share_name);
        shareWords = (TextView) findViewById(R.id.tv_share_words);
        shareQrCode = (ImageView) findViewById(R.id.iv_share_qrcode);
        shareGetCoin = (TextView) findViewById(R.id.tv_share_get_coin);

        showLayout = (LinearLayout) findViewById(R.id.ll_show);
        showCoinNum = (TextView) findViewById(R.id.tv_show_coin_num);
        showCoinType = (TextView) findViewById(R.id.tv_show_coin_type);
        showExplain = (TextView) findViewById(R.id.tv_show_explain);
        inviteEnter = (RelativeLayout) findViewById(R.id.rl_invite_enter);
        avatarListContent = (TextView) findViewById(R.id.tv_avatar_list_content);
        avatarList = (RecyclerView) findViewById(R.id.rv_show_avatar);
        invitedNum = (TextView) findViewById(R.id.tv_invited_num);

        momentsLayout = (LinearLayout) findViewById(R.id.ll_show_moments);
        wechatLayout = (LinearLayout) findViewById(R.id.ll_show_wechat);
        qzoneLayout = (LinearLayout) findViewById(R.id.ll_show_qzone);
        faceShareLayout = (LinearLayout) findViewById(R.id.ll_show_face_share);
        uploadLoading = (RelativeLayout) findViewById(R.id.rl_upload_loading);
        avatarEnter = (ImageView) findViewById(R.id.iv_avatar_enter);
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        /* 透明视图 */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        lineView = findViewById(R.id.view_line);
        statusBarHeight = AppUtils.getInstance().getStatusBarHeight(this);
        FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        // getHeight() returns 0 before the first layout pass, which is the usual case inside
        // onCreate, so the dimension resource is the fallback height.
        toolbarHeight = toolbar.getHeight() != 0 ? toolbar.getHeight() : (int) getResources().getDimension(R.dimen.login_register_56);
        // From Lollipop on, the toolbar grows by the status bar height and pads its content down.
        // For example, a 24-pixel status bar and a 56-pixel toolbar give an 80-pixel toolbar with
        // 24 pixels of top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarParams.height = statusBarHeight + toolbarHeight;
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        } else {
            toolbarParams.height = toolbarHeight;
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInviteActivity.this.finish();
            }
        });
        // The divider gets the same offset as the toolbar's total height, so it sits just below
        // it.
        FrameLayout.LayoutParams lineViewParams = (FrameLayout.LayoutParams) lineView.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lineViewParams.setMargins(0, statusBarHeight + toolbarHeight, 0, 0);
        } else {
            lineViewParams.setMargins(0, toolbarHeight, 0, 0);
        }
        lineView.setLayoutParams(lineViewParams);
    }

    /**
     * Snapshots the card again, records the share with AnalyticsTracker, then hands ShareHelper a
     * StoreBook filled with fixed values, the image path and the title. The third argument is only
     * non-empty for QZone, where complete supplies the uploaded image URL.
     */
    private void shareToPlatform(Context context, String shareType, String qrCode) {
        // 首先截屏
        saveShareImage();

        // Taking the snapshot first ensures the file matches the card as currently filled,
        // including for Moments and WeChat, which never go through captureScreenshot.
        AnalyticsTracker.getInstance(context).trackShareApp();
        StoreBook storeBook = new StoreBook();
        storeBook.setCoverImagePath("about");
        storeBook.setGUID("011C3EEAB8C342559C0A141DC9056B58");
        storeBook.setBookName("downloadapp");
        storeBook.setBookType("102");
        storeBook.setBookPress("1");
        storeBook.setSdkShareType(3);
        // For QZone, shareType's qrCode parameter carries the uploaded image URL built in
        // complete, not the field of the same name.
        if (QZone.NAME.equals(shareType)) { //QQ空间
            ShareHelper.getInstance().share(context, storeBook, SHARE_IMAGE_PATH, qrCode, MXRConstant.SHARE_TITLE, shareType);
        } else {
            ShareHelper.getInstance().share(context, storeBook, SHARE_IMAGE_PATH, "", MXRConstant.SHARE_TITLE, shareType);
        }

    }

    private void captureScreenshot(String platform) {
        // With no connected network it shows a toast and returns before any upload or loading
        // indicator.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) { // 无网络提示用户
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        } else {
            // The uploader is built once and then reused; addCallback(this) routes progress and
            // complete back to this activity.
            if (screenshotHelper == null) {
                screenshotHelper = new ImageUploader("screenshot");
                screenshotHelper.start();
                screenshotHelper.addCallback(this);
            }
            // 回调上传接口,上传成功分享
            if (QZone.NAME.equals(platform)) {
                // A random 32-character uppercase hex name plus ".jpg". complete receives the same
                // name back and appends it to SCREENSHOT_IMAGE_URL to form the share link.
                final String fileName = UUID.randomUUID().toString().replace("-", "").toUpperCase() + ".jpg";
                saveShareImage();
                // The snapshot is saved just before enqueueing so the uploaded file is current;
                // the loading overlay shown after this stays up until complete hides it.
                screenshotHelper.enqueue(SHARE_IMAGE_PATH, fileName);

            }
        }
        // 上传显示loading
        uploadLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Must run before loadInviteContent, because the response listener adds to this list.
     */
    private void initInvitees() {
        invitees = new ArrayList<>();
    }

    /**
     * Shows the loading overlay, then either fails after a delay when there is no network, or
     * posts a request whose listeners update the fields and views.
     */
    private void loadInviteContent() {
        loadingLayout.setVisibility(View.VISIBLE);
        if (!AppUtils2.getInstance().hasNetwork(this)) {
            // The 2000 ms delay keeps the loading overlay visible briefly before switching to the
            // failure layout. A white toolbar is set here, whereas a successful load sets it
            // transparent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                    toolbar.setBackgroundColor(Color.WHITE);
                }
            }, 2000);
            return;
        }
        // The JSON body argument is null; the overridden getBody below supplies the real payload.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.GET_INVITE_CONTENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An error flagged by ResponseChecker shows the failure layout without touching
                // any stored fields.
                if (ResponseChecker.hasError(response)) {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // The reply's Body string is decoded first and only then parsed. A malformed
                // result throws JSONException and ends in the failure layout.
                String content = ResponseDecoder.decode(response.optString("Body"));
                try {
                    JSONObject json = new JSONObject(content);
                    if(json != null){
                        inviteeNum = json.optInt("inviteeNums", 0);
                        hasShowList = json.optBoolean("hasShowList", false);
                        // 邀请好友
                    JSONArray inviteesArray = json.optJSONArray("details");
                    // Each entry in details becomes one InviteeAvatar; missing keys fall back to
                    // optInt's 0 and optString's empty string.
                    if (inviteesArray != null && inviteesArray.length()>0) {
                            for (int i = 0; i < inviteesArray.length(); i++) {
                                JSONObject inviteeJson = inviteesArray.optJSONObject(i);
                                InviteeAvatar inviteeAvatar = new InviteeAvatar();
                                inviteeAvatar.setInviteeId(inviteeJson.optInt("inviteeId"));
                                inviteeAvatar.setInviteeName(inviteeJson.optString("inviteeName"));
                                inviteeAvatar.setInviteeLogo(inviteeJson.optString("inviteeLogo"));
                                invitees.add(inviteeAvatar);
                            }
                        }
                        // 邀请人
                        JSONObject inviterModel = json.optJSONObject("inviterModel");
                        // When inviterModel is absent, every inviter and award field keeps its
                        // previous value, which is null or 0 on the first load.
                        if(inviterModel!=null){
                            activityId = inviterModel.optInt("activityId");
                            awardDesc = inviterModel.optString("awardDesc");
                            awardComment = inviterModel.optString("awardComment");
                            activityName = inviterModel.optString("activityName");
                            awardPrice = inviterModel.optInt("awardPrice");
                            userName = inviterModel.optString("userName");
                            userId = inviterModel.optInt("userId");
                            userLogo = inviterModel.optString("logo");
                            userSex = inviterModel.optInt("sex");
                            userPhone = inviterModel.optString("phone");
                            userAge = inviterModel.optInt("age");
                            shareDesc = inviterModel.optString("shareDesc");
                            writeDesc = inviterModel.optString("writeDesc");
                        }
                        // Missing qrCode or noListMsg become empty strings, which updateViews then
                        // shows or encodes as they are.
                        qrCode = json.optString("qrCode");
                        noListMsg = json.optString("noListMsg");
                        // 更新
                        showLayout.setVisibility(View.VISIBLE);
                        // showLayout is made visible only on a successfully parsed reply, and
                        // updateViews runs only after all fields above are set.
                        updateViews();
                    }
                    toolbar.setBackgroundResource(android.R.color.transparent);
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                loadingLayout.setVisibility(View.GONE);
                loadFailedLayout.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public byte[] getBody() {
                // The payload holds the current region and a device id looked up for the logged-in
                // user's id, serialised by encodeBody.
                HashMap<String, Object> body = new HashMap<>();
                body.put("region", AppUtils2.getInstance().getCurrentRegion(AppInviteActivity.this));
                body.put("device", UserDeviceStore.getInstance().getDeviceId(AppInviteActivity.this, String.valueOf(DatabaseHelper.getInstance(AppInviteActivity.this).getLoginUserId())));
                return encodeBody(body);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Every share entry, the retry text and both invitee-list targets go to the single onClick, so
     * all of them share its click throttle.
     */
    private void bindClickListeners() {
        inviteEnter.setOnClickListener(this);
        momentsLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        faceShareLayout.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        avatarList.setOnClickListener(this);
    }

    /**
     * Renders shareLayout through its drawing cache and writes it to SHARE_IMAGE_PATH as a JPEG at
     * quality 100. File and IO errors are only printed, so callers carry on with whatever file is
     * left.
     */
    private void saveShareImage() {
        //手机截屏方法
        shareLayout.setDrawingCacheEnabled(true);
        shareLayout.buildDrawingCache();
        BufferedOutputStream bos = null;
        try {
            File file = new File(SHARE_IMAGE_PATH);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            Bitmap screenBitmap = shareLayout.getDrawingCache();//截取图片
            // If the cache yields no bitmap, the file has still been opened and truncated, leaving
            // it empty.
            if (screenBitmap != null) {
                screenBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed again in finally, so it is closed whether the write succeeded,
            // was skipped or threw.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 更新 */
    private void updateViews() {
        // This local userName hides the field; the card shows the logged-in user's name and image
        // from DatabaseHelper, not the inviterModel values.
        String userName = DatabaseHelper.getInstance(this).getLoginUserName();
        String imgDefaultPath = DatabaseHelper.getInstance(this).getLoginUserImgPath();

        // 顶部分享截屏布局
        shareCoinNum.setText(awardDesc);
        shareCoinType.setText(awardComment);
        if (StringUtils.isNotEmpty(imgDefaultPath)) {
            Picasso.with(this).load(imgDefaultPath).placeholder(R.drawable.message_dreamer_default).error(R.drawable.message_dreamer_default).into(shareAvatar);
        } else {
            shareAvatar.setImageResource(R.drawable.message_dreamer_default);
        }
        shareName.setText(userName);
        shareWords.setText(writeDesc);
        // A 500 by 500 QR bitmap is built from qrCode, so an empty qrCode is encoded as it stands.
        Bitmap bitmap = AppUtils2.getInstance().createQrCode(qrCode, 500, 500);
        shareQrCode.setImageBitmap(bitmap);
        shareGetCoin.setText(shareDesc);

        //show布局显示
        showCoinNum.setText(awardDesc);
        showCoinType.setText(awardComment);
        // awardDesc is used as the format argument of the explanation string, and inviteeNum is
        // converted to a string for the count text.
        showExplain.setText(getString(R.string.app_invite_explain, awardDesc));
        invitedNum.setText(getString(R.string.invited_success_people, String.valueOf(inviteeNum)));
        // With zero invitees, the avatar widgets are hidden and noListMsg is shown in their place;
        // INVISIBLE keeps their space so the layout does not shift.
        if (inviteeNum == 0) {
            // 不显示跳转,列表,小人显示,提示文字显示
            avatarEnter.setVisibility(View.INVISIBLE);
            avatarList.setVisibility(View.INVISIBLE);
            invitedNum.setVisibility(View.INVISIBLE);
            avatarListContent.setVisibility(View.VISIBLE);
            avatarListContent.setText(noListMsg);
        } else {
            if (hasShowList) {
                avatarEnter.setVisibility(View.VISIBLE);
            } else {
                avatarEnter.setVisibility(View.INVISIBLE);
            }
            avatarList.setVisibility(View.VISIBLE);
            invitedNum.setVisibility(View.VISIBLE);
            avatarListContent.setVisibility(View.INVISIBLE);
            // The adapter is created on the first non-empty update and only notified afterwards,
            // since it already holds the shared invitees list.
            if (avatarAdapter != null) {
                avatarAdapter.notifyDataSetChanged();
            } else {
                avatarAdapter = new InviteeAvatarAdapter(this, invitees);
                avatarList.setAdapter(avatarAdapter);
            }
            // A fresh horizontal layout manager is set on every non-empty update.
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            avatarList.setLayoutManager(manager);
        }
    }

    /**
     * Upload progress is ignored; uploadLoading is the only feedback during an upload.
     */
    @Override
    public void progress(String fileName, double progress) {

    }

    /**
     * The loading overlay is hidden whether or not the upload worked, but sharing to QZone happens
     * only on success.
     */
    @Override
    public void complete(String fileName, boolean success) {
        uploadLoading.setVisibility(View.GONE);
        if (success) {
            shareToPlatform(this, QZone.NAME, MXRConstant.SCREENSHOT_IMAGE_URL + fileName);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click within 800 ms of the last accepted click is dropped without updating
        // lastClickTime. For example, with clicks accepted at 1000 ms, one at 1700 ms is dropped
        // and one at 1900 ms is accepted.
        if (System.currentTimeMillis() - lastClickTime > 800) {
            lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        switch (v.getId()){
            // The entry row and the avatar list behave the same: they open the invitee web page
            // for the logged-in user's id, but only when hasShowList is true.
            case R.id.rl_invite_enter:
            case R.id.rv_show_avatar:
                if (hasShowList) {
                    Intent intent = new Intent(this, ImmersionWebViewActivity.class);
                    intent.putExtra("url", URLS.INVITE_LIST + DatabaseHelper.getInstance(this).getLoginUserId());
                    intent.putExtra("toolbar_title", getString(R.string.invite_success_friends));
                    startActivity(intent);
                }
                break;
            // Moments and WeChat share immediately, passing an empty third argument.
            case R.id.ll_show_moments:
                shareToPlatform(this, WechatMoments.NAME, "");
                break;
            case R.id.ll_show_wechat:
                shareToPlatform(this, Wechat.NAME, "");
                break;
            // QZone goes through captureScreenshot, so its share runs later from complete.
            case R.id.ll_show_qzone:
                captureScreenshot(QZone.NAME);
                break;
            case R.id.ll_show_face_share:
                // FaceShareDialog is started as an activity with qrCode as its URL, and the window
                // transition animation is turned off.
                Intent intent = new Intent(this, FaceShareDialog.class);
                intent.putExtra("share_url", qrCode);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            // Retries the whole load; entries from this reply are appended to the same invitees
            // list.
            case R.id.tv_load_failed:
                loadInviteContent();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views, and the later calls rely on the
        // fields that initViews and initInvitees set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_invite_layout);
        initViews();
        initInvitees();
        bindClickListeners();
        loadInviteContent();
    }

    @Override
    protected void onDestroy() {
        // The uploader exists only if a QZone share was tried; it is paused before the activity is
        // torn down.
        if (screenshotHelper != null) {
            screenshotHelper.pause();
        }
        super.onDestroy();
    }
}
