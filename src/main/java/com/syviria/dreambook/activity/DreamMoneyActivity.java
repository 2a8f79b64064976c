/*
 * Shows the coin-earning screen and keeps its rows in step with the server and with the logged-in
 * user. onCreate registers with the event bus and calls initViews, which binds views, reads the
 * user id and stored device id, and ends in reload. reload ensures a device id exists, generating
 * one if it is empty, and then fetches the coin ways. applyCoinWay fills one row per wayNo and
 * records the coin amounts that the sign-in request and the coin dialog later read. Clicks,
 * results from launched activities and BusLogin events all lead back to reload or initViews, so
 * userId and deviceId are the state every request depends on.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.view.dialog.EarnMoneyExplainDialog;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 做梦赚钱首页
 */
public class DreamMoneyActivity extends ToolbarActivity implements OnClickListener {
    /**
     * Request code for the coupons screen; onActivityResult matches it and reloads the coin ways
     * when that screen returns RESULT_OK.
     */
    private final int exchangeRequestCode = 8;

    private LinearLayout contentLayout;
    private LinearLayout registerLayout;
    private LinearLayout signLayout;
    private LinearLayout friendsShareLayout;
    private LinearLayout momentsShareLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout channelLayout;
    private HorizontalScrollView contentScroll;

    /**
     * Time of the last accepted click, used by onClick to drop taps that arrive within 800 ms of
     * it.
     */
    private long lastClickTime = 0;

    private TextView registerCountView;
    private TextView signCountView;
    private TextView shareFriendCountView;
    private TextView shareMomentsCountView;
    private TextView feedbackCountView;
    private TextView moneyExplainView;
    private TextView moneyStoreView;

    private RelativeLayout loadingLayout;
    private ViewGroup loadFailedLayout;

    /**
     * Coin amounts per earning way, filled by applyCoinWay on each load; signCoins is also sent as
     * coinNum in the sign-in body, so it reflects the most recent load.
     */
    private int signCoins = 0;
    private int shareFriendCoins = 0;
    private int shareMomentsCoins = 0;
    private int registerCoins = 0;
    private int feedbackCoins = 0;
    /**
     * Amount shown by the last coin dialog; showCoinsDialog overwrites it only for types 1 and 6.
     */
    private int displayedCoins = 0;

    private TextView signView;
    private TextView shareFriendView;
    private TextView shareMomentsView;
    private TextView feedbackView;

    private ImageView signImage;
    private ImageView shareFriendImage;
    private ImageView shareMomentsImage;
    private ImageView feedbackImage;
    /**
     * Holds the dialog from showMessage so the next message or onDestroy can dismiss it.
     */
    private Dialog progressDialog = null;
    private Dialog pendingDialog = null;

    /**
     * Stays "0" until initViews reads the login id; the toolbar back handler compares it with the
     * current login id to detect a user change.
     */
    private String userId = "0";
    /**
     * An empty value makes reload generate and store a new id before fetching coin ways.
     */
    private String deviceId = "";

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dream_money_layout);
        EventBus.getInstance().register(this);
        initViews();
    }

    /**
     * Type 1 shows the sign-in amount and type 6 the register amount; any other type reuses the
     * previous displayedCoins. Example: after a load with contDay 3 and baseCoin 5, signCoins is
     * 15, so showCoinsDialog(1) shows 15.
     */
    private void showCoinsDialog(int type) {
        if (1 == type) {
            displayedCoins = signCoins;
        } else if (6 == type) {
            displayedCoins = registerCoins;
        }
        new GatherGoldDialog(this, getString(R.string.acquire_coins, displayedCoins)).show();
    }

    private void setTextGravity(TextView textView, String text) {
        // Text longer than five characters is left-aligned and shorter text is centred; a
        // six-character description goes LEFT, a five-character one CENTER_HORIZONTAL.
        textView.setGravity(text.length() > 5 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
    }

    private void showMessage(String msg) {
        // Null or empty messages are ignored, and any dialog already showing is left open.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Dismisses the previous dialog before the field is overwritten, so the old one is not
        // left on screen with no reference.
        dismissProgressDialog();
        progressDialog = AppUtils2.getInstance().showToast(this, msg);
    }

    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        registerLayout = (LinearLayout) findViewById(R.id.ll_register);
        signLayout = (LinearLayout) findViewById(R.id.ll_sign);
        friendsShareLayout = (LinearLayout) findViewById(R.id.ll_friends_share);
        momentsShareLayout = (LinearLayout) findViewById(R.id.ll_moments_share);
        feedbackLayout = (LinearLayout) findViewById(R.id.ll_feedback);
        channelLayout = (LinearLayout) findViewById(R.id.ll_channel);

        contentScroll = (HorizontalScrollView) findViewById(R.id.hs_content);

        registerCountView = (TextView) findViewById(R.id.tv_register_count);
        signCountView = (TextView) findViewById(R.id.tv_signin_count);
        shareFriendCountView = (TextView) findViewById(R.id.tv_share_friend_count);
        shareMomentsCountView = (TextView) findViewById(R.id.tv_share_moments_count);
        feedbackCountView = (TextView) findViewById(R.id.tv_feedback_count);
        moneyExplainView = (TextView) findViewById(R.id.tv_money_explain);
        moneyStoreView = (TextView) findViewById(R.id.tv_money_store);

        signImage = (ImageView) findViewById(R.id.iv_signin);
        shareFriendImage = (ImageView) findViewById(R.id.iv_share_friend);
        shareMomentsImage = (ImageView) findViewById(R.id.iv_share_moments);
        feedbackImage = (ImageView) findViewById(R.id.iv_feedback);

        signView = (TextView) findViewById(R.id.tv_signin);
        shareFriendView = (TextView) findViewById(R.id.tv_share_friend);
        shareMomentsView = (TextView) findViewById(R.id.tv_share_moments);
        feedbackView = (TextView) findViewById(R.id.tv_feedback);

        // A missing user or a user id of 0 counts as logged out, which keeps the register row
        // visible.
        User user = DatabaseHelper.getInstance(this).getLoginUser();
        if (user != null && user.getUserID() != 0) {
            // 已经登录
            registerLayout.setVisibility(View.GONE);
        } else {
            registerLayout.setVisibility(View.VISIBLE);
            registerLayout.setOnClickListener(this);
        }

        loadFailedLayout = (ViewGroup) findViewById(R.id.load_failed);
        loadFailedLayout.setOnClickListener(this);

        // Captures the user id at this moment and looks up that user's stored device id; if the
        // lookup is empty, reload generates one.
        userId = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, userId);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        // The loading view stays up until the coin-way request succeeds or fails.
        loadingLayout.setVisibility(View.VISIBLE);

        scrollHelper.attachScrollView(contentScroll);

        moneyExplainView.setOnClickListener(this);
        moneyStoreView.setOnClickListener(this);
        // The listener is set here whatever the login state, so a hidden register row still has a
        // handler; setting a listener also makes every row clickable again after applyCoinWay
        // disabled it.
        registerLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        friendsShareLayout.setOnClickListener(this);
        momentsShareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        channelLayout.setOnClickListener(this);

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // If the login user changed while this screen was open, the caller receives
                // BackLogin 1 before the activity finishes; otherwise any result set earlier is
                // kept.
                if (!userId.equals(String.valueOf(DatabaseHelper.getInstance(DreamMoneyActivity.this).getLoginUserId()))) {
                    Intent intent = new Intent();
                    intent.putExtra("BackLogin", 1);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        // initViews also runs on each BusLogin event, so every such event triggers a fresh load.
        reload();
    }

    private void openCoupons() {
        Intent intent = new Intent(this, ExchangeCouponsActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, exchangeRequestCode);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void loadCoinWays() {
        // The URL appends the login user id, deviceId and the current time; the time parameter
        // makes each request URL differ.
        MxrJsonRequest request = new MxrJsonRequest(com.android.volley.Request.Method.GET, URLS.GET_COIN_WAY + DatabaseHelper.getInstance(this).getLoginUserId() + "&deviceId=" + deviceId + "&currentTime=" + System.currentTimeMillis(), null, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Responses that arrive while isActivityAlive is false are dropped, so no views are
                // touched.
                if (!isActivityAlive) {
                    return;
                }

                if (!ResponseChecker.hasError(response)) {
                    // The Body string is decoded by ResponseDecoder and then parsed as an object
                    // holding a CoinWay array.
                    String jsonStr = response.optString("Body");
                    String result = ResponseDecoder.decode(jsonStr);
                    try {
                        JSONArray array = new JSONObject(result).getJSONArray("CoinWay");
                        int baseCoin, userLimit, limitTimes, wayNo, contDay;
                        String wayDesc, url;
                        // Each entry is applied in order; optInt gives 0 for a missing field. The
                        // keys are read exactly as spelled here and must match the server's keys.
                        for (int i = 0; i < array.length(); i++) {
                            contDay = array.getJSONObject(i).optInt("contDay");
                            baseCoin = array.getJSONObject(i).optInt("baseCoin");
                            userLimit = array.getJSONObject(i).optInt("userLimt");
                            limitTimes = array.getJSONObject(i).optInt("limtTimes");
                            wayNo = array.getJSONObject(i).optInt("wayNo");
                            wayDesc = array.getJSONObject(i).optString("wayDesc");
                            url = array.getJSONObject(i).optString("url");
                            applyCoinWay(contDay, baseCoin, userLimit, limitTimes, wayNo, wayDesc, url);
                        }
                        // Content is shown only after every entry is applied; an empty array still
                        // shows the content, with no row updated.
                        loadingLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingLayout.setVisibility(View.GONE);
                        loadFailedLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Errors flagged inside the response are handled the same way as transport
                    // errors.
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error logs and shows the failure layout, which can be tapped to
                // retry.
                LogUtil.logDebug("error");
                if (!isActivityAlive) {
                    return;
                }
                loadingLayout.setVisibility(View.GONE);
                loadFailedLayout.setVisibility(View.VISIBLE);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    private void signIn() {
        // Without a connected network the user sees a message and no request is sent.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(com.android.volley.Request.Method.POST, URLS.SIGN, null, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (!isActivityAlive) {
                    return;
                }

                if (!ResponseChecker.hasError(response)) {
                    String jsonStr = response.optString("Body");
                    String result = ResponseDecoder.decode(jsonStr);
                    if (!TextUtils.isEmpty(result)) {
                        // The decoded body is compared with strings that include the quote
                        // characters. "True" shows the sign-in coin dialog, reloads and returns
                        // BackLogin 0; "False" only reloads; any other non-empty text shows the
                        // network_bad message; an empty result does nothing.
                        if ("\"True\"".equals(result)) {
                            showCoinsDialog(1);
                            reload();
                            Intent intent = new Intent();
                            intent.putExtra("BackLogin", 0);
                            setResult(RESULT_OK, intent);
                        } else if ("\"False\"".equals(result)) {
                            reload();
                        } else {
                            showMessage(getResources().getString(R.string.network_bad));
                        }
                    }
                }
            }
        }, new ErrorListener() {

            // Transport errors are only logged; the user gets no feedback on screen.
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body sends wayNo 10, the same code applyCoinWay uses for the sign-in row,
                // together with signCoins from the last load.
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("userId", userId);
                hashMap.put("deviceId", deviceId);
                hashMap.put("wayNo", 10);
                hashMap.put("coinNum", signCoins);
                return encodeBody(hashMap);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 重新载入数据
     */
    public void reload() {
        // With no network only the failure layout is shown; the loading view is left in whatever
        // state it had.
        if (!AppUtils2.getInstance().hasNetwork(this)) {
            loadFailedLayout.setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(deviceId)) {
                loadCoinWays();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                // Generates a device id with the arguments "2" and the device info. On error the
                // UI update is posted to the main thread.
                DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {

                    @Override
                    public void onError(String reason) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                loadingLayout.setVisibility(View.GONE);
                                loadFailedLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String guid) {
                        // Storing the id here means later reloads skip generation; it is also
                        // saved per user after the request is queued.
                        deviceId = guid;
                        loadCoinWays();
                        UserDeviceStore.getInstance().updateDeviceId(DreamMoneyActivity.this, userId, deviceId);
                    }
                }, "2", AppUtils2.getInstance().getDeviceInfo());
            }
        }
    }

    /**
     * 获得赚钱渠道
     */
    public void applyCoinWay(int contDay, int baseCoin, int userLimit, int limitTimes, int wayNo, String wayDesc, String url) {
        // 每日签到
        if (10 == wayNo) {
            signView.setText(wayDesc);
            setTextGravity(signView, wayDesc);
            // 连续签到大于7天按照7天算
            if (contDay > 7) {
                // The streak is capped at seven days: contDay 10 with baseCoin 5 gives 35, contDay
                // 3 gives 15, and contDay 0 gives 0.
                signCoins = baseCoin * 7;
                signCountView.setVisibility(View.VISIBLE);
                signCountView.setText(getString(R.string.earn_money, signCoins));
            } else {
                signCoins = (contDay * baseCoin);
                signCountView.setVisibility(View.VISIBLE);
                signCountView.setText(getString(R.string.earn_money, signCoins));
            }
            // When limitTimes equals userLimit, the row shows the completed image and stops taking
            // clicks until initViews sets its listener again.
            if (limitTimes - userLimit == 0) {
                signImage.setImageResource(R.drawable.completed);
                signLayout.setClickable(false);
            }
        } else if (9 == wayNo) {
            shareFriendView.setText(wayDesc);
            setTextGravity(shareFriendView, wayDesc);
            shareFriendCoins = baseCoin;
            shareFriendCountView.setVisibility(View.VISIBLE);
            shareFriendCountView.setText(getString(R.string.earn_money, shareFriendCoins));
            if (limitTimes - userLimit == 0) {
                shareFriendImage.setImageResource(R.drawable.completed);
                friendsShareLayout.setClickable(false);
            }
        } else if (7 == wayNo) {
            shareMomentsView.setText(wayDesc);
            setTextGravity(shareMomentsView, wayDesc);
            shareMomentsCoins = baseCoin;
            shareMomentsCountView.setVisibility(View.VISIBLE);
            shareMomentsCountView.setText(getString(R.string.earn_money, shareMomentsCoins));
            if (limitTimes - userLimit == 0) {
                shareMomentsImage.setImageResource(R.drawable.completed);
                momentsShareLayout.setClickable(false);
            }
        } else if (8 == wayNo) {
            // The feedback row has no completion check, so it stays clickable whatever the limits
            // say.
            feedbackView.setText(wayDesc);
            setTextGravity(feedbackView, wayDesc);
            feedbackCoins = baseCoin;
            feedbackCountView.setVisibility(View.VISIBLE);
            feedbackCountView.setText(getString(R.string.earn_money, feedbackCoins));
        }
    }

    /**
     * 注册成功之后
     */
    public void onRegisterSuccess() {
        // Hides the register row and fetches the coin ways again.
        registerLayout.setVisibility(View.GONE);
        reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; request code 4 returns BackLogin 0 to this screen's
        // caller and reloads.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4:
                    Intent intent = new Intent();
                    intent.putExtra("BackLogin", 0);
                    setResult(RESULT_OK, intent);
                    reload();
                    break;
                case 7:
                    if (data != null) {
                        GatherGoldDialog dialog;
                        // getCoinType 1 shows the registration reward and 2 the login reward, each
                        // read from AppUtils with a default of 100; any other value shows no
                        // dialog.
                        int type = data.getIntExtra("getCoinType", 0);
                        if (type == 1) {
                            int coins = AppUtils.getInstance().getCoinValue(this, "register", 100);
                            dialog = new GatherGoldDialog(this, getString(R.string.register_acquire_coins, coins));
                            dialog.show();
                        } else if (type == 2) {
                            int coins = AppUtils.getInstance().getCoinValue(this, "tpos", 100);
                            dialog = new GatherGoldDialog(this, getString(R.string.login_acquire_coins, coins));
                            dialog.show();
                        }

                        // After registration the content is hidden and BackLogin 1 is returned; no
                        // reload happens in this branch.
                        contentLayout.setVisibility(View.GONE);
                        Intent i = new Intent();
                        i.putExtra("BackLogin", 1);
                        setResult(RESULT_OK, i);
                    }
                    break;
                case exchangeRequestCode:
                    reload();
                    break;
                case 100:
                    // After login, the user id and device id are refreshed, but no reload is
                    // started here.
                    userId = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
                    deviceId = UserDeviceStore.getInstance().getDeviceId(this, userId);
                    break;
            }
        }
        // Passes every result, handled or not, to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("static-access")
    @Override
    public void onClick(View view) {

        // 控制按钮点击事件
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.tv_money_explain:
                new EarnMoneyExplainDialog(this, URLS.COIN_EARN_EXPLAIN).show();
                break;
            case R.id.tv_money_store:
                AnalyticsTracker.getInstance(this).trackMoneyStoreClick();
                Intent storeIntent = new Intent(this, BooksActivity.class);
                storeIntent.putExtra("tagId", 31);
                storeIntent.putExtra("tagName", getString(R.string.my_mxb_balance));
                storeIntent.putExtra("moneyPage", true);
                storeIntent.putExtra("download_source_type", 4);
                startActivity(storeIntent);
                break;
            case R.id.ll_register:
                Intent intent = new Intent(this, RegistActivity.class);
                startActivityForResult(intent, 7);
                break;
            case R.id.ll_sign:
                // A logged-out user is sent to login with request code 100 instead of signing in.
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    Intent loginIntent = new Intent(this, LoginNewActivity.class);
                    startActivityForResult(loginIntent, 100);
                    return;
                }
                AnalyticsTracker.getInstance(this).trackPressCheckIn();
                signIn();
                break;
            case R.id.ll_friends_share:
                ShareHelper.getInstance().shareApp(this, Wechat.NAME);
                break;
            case R.id.ll_moments_share:
                ShareHelper.getInstance().shareApp(this, WechatMoments.NAME);
                break;
            case R.id.ll_feedback:
                Intent feedbackIntent = new Intent(this, SuggestionActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.ll_channel:
                openCoupons();
                break;
            // Tapping the failure layout swaps it for the loading view and retries the load.
            case R.id.load_failed:
                loadFailedLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                reload();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any message dialog so it does not outlive the activity.
        dismissProgressDialog();
        // Matches the register call in onCreate so the bus stops delivering BusLogin events to
        // this activity.
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        // Analytics session tracking is paired between onPause and onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe
    public void refreshUser(BusLogin busLogin) {
        // A login event rebinds the views, re-reads the user and device ids and, through
        // initViews, reloads the coin ways.
        initViews();
    }
}
