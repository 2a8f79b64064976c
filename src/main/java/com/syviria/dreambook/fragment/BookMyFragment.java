/*
 * Backs the personal-center tab of MainManageActivity. It binds the profile, coin, diamond,
 * sign-in, notification and menu views, then fills them from the local login database and from
 * server requests queued through RequestQueueManager. Those request callbacks write straight into
 * the views and into shared fields such as userId, deviceId, signCoins and rankTitle. Whenever the
 * tab becomes visible (onViewCreated, onHiddenChanged), refreshOnShow re-reads the login ids, then
 * refreshAll starts sign-status polling and re-fetches user info, coins, avatar, sign state and
 * notification count. Sign-in starts from a click: an empty stored device id is first replaced by
 * a generated GUID, signIn posts, and loadSignStatus then sets the button from the server's
 * answer, while bus events, a broadcast receiver and onActivityResult trigger the same reloads
 * from outside.
 */
package com.syviria.dreambook.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.AppInviteActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.DreamMoneyActivity;
import com.syviria.dreambook.activity.EditBooksActivity;
import com.syviria.dreambook.activity.ExchangeCouponsActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.MyCommentActivity;
import com.syviria.dreambook.activity.MyKnowledgeTreeActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.activity.NotificationActivity;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.activity.SetReminderActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.activity.ShareAppActivity;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.SignStatusChecker;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.MyReadingGrade;
import com.syviria.dreambook.view.dialog.RankDialog;
import com.syviria.dreammoments.activity.MyDynamicActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的（个人中心）
 */
public class BookMyFragment extends ToolbarFragment implements View.OnClickListener, SignStatusChecker.SignStatusListener {

    /**
     * Host activity, cast in onAttach; every view lookup, toast and request callback uses it as
     * the Context, so the fragment must be attached before any of the load methods run.
     */
    private MainManageActivity mainActivity;
    private RelativeLayout userInfoLayout;
    private FrameLayout dreamDiamondFrame, dreamMoneyFrame,myBookFrame;
    private FrameLayout msgRemindFrame, newsFrame;
    private ImageView newsIcon;
    private TextView newsText;// 消息中心消息数量

    private TextView coinText;// 阅金币
    private TextView coinUnitText;
    private TextView diamondText;// 梦想钻
    private TextView diamondUnitText;
    private TextView continueDaysText;// 连续签到
    private TextView loginText; // 登录未登录
    private TextView userNameText; // 用户名
    private TextView signNowText;// 立即签到

    private ImageView avatarImage;
    private ImageView qrcodeIcon;// 二维码
    private FrameLayout myCommentFrame, inviteFriendsFrame;
    private FrameLayout couponFrame, myTaskFrame, myRankFrame, settingFrame, myDynamicFrame;
    private FrameLayout noLoginFrame, loginFrame;

    private TextView mxzText; // 我的梦想钻文案
    private ProgressBar loadingProgress;
    private ImageView rankIcon;


    /**
     * Logged-in user id, read from DatabaseHelper in bindViews and refreshUserIds or taken from a
     * BusLogin event; it is sent with the sign, sign-status and notification requests and suffixes
     * the unread-count preference key.
     */
    private int userId = 0;
    private int userLevel = 0;

    private static int UNSET_VALUE = 9999;


    private Bitmap background;

    private View redDotView;
    private TextView infoNumText;

    /**
     * coinNum holds the last coin count parsed by loadCoinInfo and is the input to
     * updateRankByCoins.
     */
    private int coinNum = 0;
    private int coinRatio = 0;

    /**
     * userCoins is what the handler writes into coinText; signCoins is the reward amount from
     * loadSignStatus, sent as coinNum in the sign-in body and shown in the reward dialog.
     */
    private int userCoins = 0;
    private int signCoins = 0;

    private LinearLayout rankNoLoginLayout;
    private LinearLayout rankLoginLayout;
    /**
     * Set only by setRankLevel, so it stays null until the first coin response arrives, and the
     * rank click ignores taps until then.
     */
    private String rankTitle;

    private FrameLayout knowledgeTreeFrame;
    private View knowledgeTreeCutline;

    /**
     * Request code shared by the diamond recharge screen and the task screen, so returning from
     * either with RESULT_OK runs the same reload in onActivityResult.
     */
    private static final int RECHARGE_REQUEST = 4;
    /**
     * Diamond balance from the user-info response; passed to RechargeActivity as the MXB extra.
     */
    private int mxbCount = 0;

    private View myDynamicCutline;

    private boolean signDisabled = false;// 无网时，禁用签到
    private final int initialType = 1;

    private NoviceReceiver noviceReceiver;
    private boolean signedToday = false;// 是否已签到

    /**
     * Device id used by the sign-in and sign-status calls; filled by refreshUserIds, by the
     * sign-in click (possibly with a freshly generated GUID) or by a BusLogin event.
     */
    private String deviceId = null;
    private String deviceKey;

    /**
     * Raw decoded body of the last notification-count response, handed unchanged to
     * NotificationActivity.
     */
    private String notificationJson = "";

    // 收到 what 为 0 的消息时显示阅金币数量
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the fragment;
        // loadCoinInfo sends message 0 after storing userCoins, so the coin text is written
        // through this handler rather than inside the network callback.
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // Only what 0 is handled, and loadCoinInfo is its only sender.
            if (msg.what != 0) {
                return;
            }
            coinText.setText("" + userCoins);
            coinUnitText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Maps a coin count to a rank at 500 coins per step, capped at 5. For example, 1200 coins
     * gives 1200 / 500 = 2 (scholar), while 3100 gives 6, which the cap turns into 5. Integer
     * division truncates, so 0 to 499 coins is rank 0.
     */
    private void updateRankByCoins(int coins) {
        int residue = 0;
        int rank = 0;
        if (coins < 2500) {
            residue = coins % 500;
        }
        rank = coins / 500;
        // Rank 5 is the highest case setRankLevel handles; without the cap anything from 3000
        // coins up would fall to its default branch and leave the old icon and title.
        if (rank >= 6) {
            rank = 5;
        }
        setRankLevel(rank);
    }

    /**
     * aliveSign true means today's sign-in is still available; false means it is done. The
     * connectivity check refreshes signDisabled on every call, so the offline state is
     * re-evaluated whenever a response or status callback lands here.
     */
    private void updateSignButton(boolean aliveSign) {
        NetworkInfo netInfo = DataServiceFacade.getInstance().findConnectedNetwork(mainActivity);
        if (netInfo == null) {
            signDisabled = true;
        } else {
            signDisabled = false;
        }
        if (aliveSign) {
            hideSignLoading();

            // Offline, the available state stops after hiding the spinner, and the background
            // stays whatever was set before, for example the network-error drawable from
            // refreshSignBtn.
            if (signDisabled) {
                return;
            }
            signNowText.setText("");
            signNowText.setClickable(true);
            signNowText.setBackgroundResource(R.drawable.icon_sign);
        } else {
            // hideSignLoading makes the button clickable, so setClickable(false) has to come after
            // it for an already-signed button to stay inert.
            hideSignLoading();

            signNowText.setText("");
            signNowText.setClickable(false);
            signNowText.setBackgroundResource(R.drawable.icon_has_sign);
        }
    }

    /**
     * Sets both the title later shown by the rank dialog and the rank icon; ranks 4 and 5 share
     * one icon, and any value outside 0 to 5 changes nothing.
     */
    private void setRankLevel(int rank) {
        switch (rank) {
            case 0:
                rankTitle = mainActivity.getString(R.string.mxr_commoner);
                rankIcon.setImageResource(R.drawable.icon_rank_1);
                break;
            case 1:
                rankTitle = mainActivity.getString(R.string.mxr_child);
                rankIcon.setImageResource(R.drawable.icon_rank_2);
                break;
            case 2:
                rankTitle = mainActivity.getString(R.string.mxr_scholar);
                rankIcon.setImageResource(R.drawable.icon_rank_3);
                break;
            case 3:
                rankTitle = mainActivity.getString(R.string.mxr_candidate);
                rankIcon.setImageResource(R.drawable.icon_rank_4);
                break;
            case 4:
                rankTitle = mainActivity.getString(R.string.mxr_jinshi);
                rankIcon.setImageResource(R.drawable.icon_rank_5);
                break;
            case 5:
                rankTitle = mainActivity.getString(R.string.mxr_master);
                rankIcon.setImageResource(R.drawable.icon_rank_5);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up every view from the inflated layout, wires this fragment as the click listener for
     * the menu entries, and reads the current login user id and account type from DatabaseHelper.
     * It runs from onCreateView, before onViewCreated starts the loads that write into these
     * views.
     */
    private void bindViews(View view) {
        redDotView = view.findViewById(R.id.fl_red);
        infoNumText = (TextView) view.findViewById(R.id.tv_info_num);

        knowledgeTreeFrame = (FrameLayout) view.findViewById(R.id.my_knowledge_tree);
        knowledgeTreeCutline = view.findViewById(R.id.my_knowledge_tree_cutline);

        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        avatarImage = (ImageView) view.findViewById(R.id.iv_avatar);
        qrcodeIcon = (ImageView) view.findViewById(R.id.fl_qrcode);
        qrcodeIcon.setVisibility(View.GONE);// 隐藏二维码
        myCommentFrame = (FrameLayout) view.findViewById(R.id.fl_my_comment);
        couponFrame = (FrameLayout) view.findViewById(R.id.fl_coupon);
        myTaskFrame = (FrameLayout) view.findViewById(R.id.fl_my_task);
        myRankFrame = (FrameLayout) view.findViewById(R.id.fl_my_rank);
        settingFrame = (FrameLayout) view.findViewById(R.id.fl_setting);
        myDynamicFrame = (FrameLayout) view.findViewById(R.id.fl_my_dynamic);
        inviteFriendsFrame = (FrameLayout) view.findViewById(R.id.fl_invite_friends);
        myDynamicCutline = view.findViewById(R.id.my_dynamic_cutline);

        loginText = (TextView) view.findViewById(R.id.tv_user_login);
        userNameText = (TextView) view.findViewById(R.id.tv_user_name);
        userInfoLayout = (RelativeLayout) view.findViewById(R.id.rl_user_information);
        dreamDiamondFrame = (FrameLayout) view.findViewById(R.id.fl_my_dream_diamond);
        dreamMoneyFrame = (FrameLayout) view.findViewById(R.id.fl_my_dream_money);
        msgRemindFrame = (FrameLayout) view.findViewById(R.id.fl_msg_remind);
        myBookFrame = (FrameLayout)view.findViewById(R.id.fl_my_book);
        coinText = (TextView) view.findViewById(R.id.tv_user_coin);
        coinUnitText = (TextView) view.findViewById(R.id.tv_user_coin_unit);
        diamondText = (TextView) view.findViewById(R.id.tv_user_diamond);
        diamondUnitText = (TextView) view.findViewById(R.id.tv_user_diamond_unit);
        continueDaysText = (TextView) view.findViewById(R.id.tv_continue_days);
        signNowText = (TextView) view.findViewById(R.id.tv_continue_sign_now);

        rankNoLoginLayout = (LinearLayout) view.findViewById(R.id.ll_rank_no_login);
        rankLoginLayout = (LinearLayout) view.findViewById(R.id.ll_rank_login);

        noLoginFrame = (FrameLayout) view.findViewById(R.id.fl_no_login);
        loginFrame = (FrameLayout) view.findViewById(R.id.fl_login);

        rankIcon = (ImageView) view.findViewById(R.id.iv_my_rank);
        mxzText = (TextView) view.findViewById(R.id.tv_my_mxz);

        // 消息中心点击
        View msgCentLayout = view.findViewById(R.id.fl_notification);
        msgCentLayout.setOnClickListener(this);
        qrcodeIcon.setOnClickListener(this);
        settingFrame.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        //设置按钮点击监听
        myCommentFrame.setOnClickListener(this);
        myTaskFrame.setOnClickListener(this);
        myRankFrame.setOnClickListener(this);
        dreamDiamondFrame.setOnClickListener(this);// 梦想钻
        dreamMoneyFrame.setOnClickListener(this);
        msgRemindFrame.setOnClickListener(this);
        couponFrame.setOnClickListener(this);//我的优惠券
        myBookFrame.setOnClickListener(this);//我的云书架
        myDynamicFrame.setOnClickListener(this);// 我的动态
        inviteFriendsFrame.setOnClickListener(this);
        view.findViewById(R.id.fl_duration_reminder).setOnClickListener(this);

        rankNoLoginLayout.setOnClickListener(this);
        rankLoginLayout.setOnClickListener(this);

        knowledgeTreeFrame.setOnClickListener(this);

        rankIcon.setOnClickListener(this);

        newsIcon = (ImageView) view.findViewById(R.id.iv_icon_news);
        newsFrame = (FrameLayout) view.findViewById(R.id.fl_icon_news);
        newsText = (TextView) view.findViewById(R.id.tv_icon_news);
        // newsSmallIcon is declared further down beside the receiver code; updateNewsBadge toggles
        // it as the system-notice dot.
        newsSmallIcon = (ImageView) view.findViewById(R.id.fl_icon_small);

        loginText.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        signNowText.setOnClickListener(this);

        // Initial user id and account type come from the local login database; onViewCreated reads
        // the id again through refreshUserIds.
        DatabaseHelper helper = DatabaseHelper.getInstance(mainActivity);
        userId = helper.getLoginUserId();
        userLevel = helper.getLoginUserAccountType();
        deviceKey = UserDeviceStore.getInstance().getDeviceId(mainActivity, String.valueOf(userId));

        // 初始化禁用
        signNowText.setClickable(false);
    }

    /**
     * Disables the sign button and shows the spinner while a sign-in is in flight; when offline
     * (signDisabled), only the spinner appears and the background is left untouched.
     */
    private void showSignLoading() {
        if (!signDisabled) {
            signNowText.setBackgroundResource(R.drawable.icon_signing);
            signNowText.setText("");
        }
        loadingProgress.setVisibility(View.VISIBLE);

        signNowText.setClickable(false);
    }

    /**
     * Always restores clickability, so a caller that wants a disabled button must disable it again
     * afterwards, as updateSignButton does for the signed state.
     */
    private void hideSignLoading() {
        loadingProgress.setVisibility(View.GONE);

        signNowText.setClickable(true);
    }

    /**
     * Opens the login screen with type 1 through the host activity, so its result with request
     * code 1 reaches MainManageActivity's onActivityResult first rather than going straight to
     * this fragment.
     */
    private void goToLogin() {
        Intent intent = new Intent(mainActivity, LoginNewActivity.class);
        intent.putExtra("type", 1);
        mainActivity.startActivityForResult(intent, 1);
        mainActivity.overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * Re-reads the login user id and that user's stored device id, so later sign and status
     * requests use the current account; refreshOnShow calls it before refreshAll for that reason.
     */
    private void refreshUserIds() {
        DatabaseHelper helper = DatabaseHelper.getInstance(mainActivity);
        userId = helper.getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(mainActivity, String.valueOf(userId));
    }

    // refresh on show
    private void refreshAll() {
        // Polling starts first, then the server loads are queued; each load returns as soon as its
        // request is queued, so their responses can arrive in any order.
        registerRefreshListener();
        loadUserInfo();
        checkNetwork();
        updateUserName();
        loadCoinInfo();
        loadAvatar();
        loadSignStatus();
        loadNotificationCount();
    }

    /**
     * Shows the reward dialog with signCoins, the amount last reported by loadSignStatus, which is
     * 0 if no status response has arrived yet.
     */
    private void showCoinsDialog() {
        String content = getString(R.string.acquire_coins, signCoins);
        GatherGoldDialog d = new GatherGoldDialog(mainActivity, content);
        d.show();
    }

    /**
     * Posts the sign-in for userId and deviceId. Offline, it shows the network error and returns
     * the button to the available state without sending anything.
     */
    private void signIn() {
        NetworkInfo netInfo = DataServiceFacade.getInstance().findConnectedNetwork(mainActivity);
        if (netInfo == null) {
            AppUtils2.getInstance().showCustomToast(mainActivity,
                    mainActivity.getString(R.string.network_error), Toast.LENGTH_SHORT);
            updateSignButton(true);
            return;
        }
        String loginUrl = URLS.SIGN;
        MxrJsonRequest myReq = new MxrJsonRequest(Method.POST, loginUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isError(jsonObject)) {
                            updateSignButton(true);
                            Toast.makeText(mainActivity, R.string.str_signed_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The decoded body is a JSON string literal, so the expected values
                        // include their quotes: "True" means success and "False" a refusal, while
                        // any other non-empty text is treated as a network error.
                        String jsonStr = ResponseDecoder.decode(jsonObject.optString("Body"));
                        if (!TextUtils.isEmpty(jsonStr)) {
                            if ("\"True\"".equals(jsonStr)) {
                                // signed success
                                showCoinsDialog();
                                checkNetwork();
                            } else if ("\"False\"".equals(jsonStr)) {
                                Toast.makeText(mainActivity, R.string.str_signed_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                AppUtils2.getInstance().showCustomToast(mainActivity,
                                        mainActivity.getString(R.string.network_error), Toast.LENGTH_SHORT);
                                updateSignButton(true);
                                return;
                            }
                            // Both the success and refusal paths fall through to reload the sign
                            // status, which sets the button to signed or available from the server
                            // rather than from this response.
                            loadSignStatus();
                        } else {
                            // An empty body leaves the sign state unknown, so the button is simply
                            // made available again.
                            updateSignButton(true);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport failure the button goes back to available so the user can retry.
                updateSignButton(true);
                Toast.makeText(mainActivity, R.string.str_signed_failed, Toast.LENGTH_SHORT).show();
                LogUtil.logDebug("error");
            }
        }) {

            // The POST body carries userId, deviceId, way number 10 and the reward signCoins,
            // serialized by the request's encodeBody. getBody runs when the queue sends the
            // request, so it reads the field values at that moment.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("userId", userId);
                data.put("deviceId", deviceId);
                data.put("wayNo", 10);
                data.put("coinNum", signCoins);
                return encodeBody(data);
            }
        };
        RequestQueueManager.getInstance().add(myReq);
    }

    // 加载消息中心是否有未处理的消息
    private void loadNotificationCount() {
        // The user id passes through ResponseDecoder.encodeParam before it goes into the query
        // string, as in loadSignStatus.
        final String userIdstr = ResponseDecoder.encodeParam(userId + "", true);
        String loadUrl = URLS.NOTIFICATION_COUNT + "?userId=" + userIdstr;
        MxrJsonRequest myReq = new MxrJsonRequest(Method.GET, loadUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isError(jsonObject)) {
                            return;
                        }
                        String jsonStr = ResponseDecoder.decode(jsonObject.optString("Body"));
                        // Stored before parsing, so NotificationActivity receives the body even
                        // when it is not valid JSON.
                        notificationJson = jsonStr;
                        try {
                            JSONObject object = new JSONObject(jsonStr);
                            int totalCount = object.optInt("totalCount");
                            int priseCount = object.optInt("priseCount");
                            int msgCount = object.optInt("msgCount");
                            // Only a non-zero totalCount changes the view, showing the dot and
                            // setting the number; zero leaves the dot in its previous state.
                            if (totalCount != 0) {
                                redDotView.setVisibility(View.VISIBLE);
                                infoNumText.setText("" + totalCount);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(myReq);
    }

    /**
     * 新手任务广播接收器
     */
    private class NoviceReceiver extends BroadcastReceiver {
        /**
         * The filter from registerNoviceReceiver admits only novice_root, so every delivered
         * intent passes the action check; the visible effect is the network-error toast when
         * offline.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("novice_root")) {
                checkNetwork();
            }
        }
    }

    private ImageView newsSmallIcon;
    /**
     * Registered on the host activity from onAttach; unregisterNoviceReceiver removes it in
     * onDestroyView.
     */
    private void registerNoviceReceiver() {
        noviceReceiver = new NoviceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("novice_root");
        getActivity().registerReceiver(noviceReceiver, filter);
    }

    /**
     * 注册签到状态监听并开始轮询
     */
    public void registerRefreshListener() {
        // Unpauses the checker and starts polling; onSignStatus pauses it again after the first
        // answer, so each showing of the tab yields one sign-state update from the checker.
        SignStatusChecker.getInstance().setListener(this);
        SignStatusChecker.getInstance().paused = false;
        SignStatusChecker.getInstance().startPolling();
    }

    @Override
    public void onSignStatus(boolean signed, String continuousDays) {
        // Same mapping as loadSignStatus: signed shows the used icon and disables the button, and
        // unsigned makes it available.
        if (signed) {
            updateSignButton(false);
            signedToday = true;
        } else {
            updateSignButton(true);
            signedToday = false;
        }
        continueDaysText.setText(continuousDays);

        // pause polling
        SignStatusChecker.getInstance().paused = true;
    }

    /**
     * Shows the offline toast if needed and re-fetches the diamond balance and profile fields;
     * callers reload the sign state separately through loadSignStatus.
     */
    public void reloadData() {
        checkNetwork();
        // 获得用户的详细信息
        loadUserInfo();
    }

    // 若为新用户设置成默认头像
    public void loadAvatar() {
        // The stored path may hold the literal text "null", "register" or "login" instead of a
        // URL; those, like an empty path, fall back to the default head image with no network
        // load.
        String imgPath = DatabaseHelper.getInstance(mainActivity).getLoginUserImgPath();

        if (TextUtils.isEmpty(imgPath) || "null".equals(imgPath) || imgPath.equals("register") || imgPath.equals("login")) {
            avatarImage.setImageResource(R.drawable.head_default_new);
            return;
        }
        // Picasso shows head_default both while loading and when the load fails.
        Picasso.with(mainActivity).load(imgPath).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(avatarImage);
    }

    // 显示未登录或者登录
    public void updateUserName() {
        // Shows the login-prompt frame when there is no stored user or the app reports no login.
        // Otherwise it picks a display name in this order: alias, then full name, then the account
        // text before its last '@' (an account of the form name@host shows name).
        User user = DatabaseHelper.getInstance(mainActivity).getLoginUser();
        // The text view is null until bindViews has run, so a call arriving before onCreateView
        // does nothing.
        if (userNameText == null) {
            return;
        }
        if (user == null || !AppUtils2.getInstance().isLoggedIn(mainActivity)) {
            userNameText.setText(getResources().getString(R.string.need_login_message));
            noLoginFrame.setVisibility(View.VISIBLE);
            loginFrame.setVisibility(View.GONE);
            return;
        }
        String useralias = user.getName();
        String userFullName = user.getFullName();
        String userAccount = user.getAccount();
        // The literal string "null" is rejected as well as empty text, because stored names can
        // hold it.
        if (!TextUtils.isEmpty(useralias) && !"null".equals(useralias)) {
            userNameText.setText(useralias);
        } else if (!TextUtils.isEmpty(userFullName) && !"null".equals(userFullName)) {
            userNameText.setText(userFullName);
        } else if (userAccount != null) {
            int index = userAccount.lastIndexOf("@");
            // An account without '@' blanks the name; if the alias and full name are unusable and
            // the account is null, the previous text stays.
            if (index != -1) {
                userAccount = userAccount.substring(0, index);
                userNameText.setText(userAccount);
            } else {
                userNameText.setText("");
            }
        }
        noLoginFrame.setVisibility(View.GONE);
        loginFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the reading-grade dialog for the current userId and deviceId; both the grade menu
     * entry and the rank icon use it.
     */
    public void showGradeDialog() {
        MyReadingGrade gradeDialog = MyReadingGrade.newInstance(userId, deviceId);
        gradeDialog.setActivity(mainActivity);
        gradeDialog.show(getActivity().getSupportFragmentManager(), "myGrade");
    }


    /**
     * Computes the unread badge as the stored count for this user plus 2 while the first_novice
     * flag is still true; for example, 0 stored unread items with the flag set shows 2.
     */
    public void updateNewsBadge() {
        if (newsFrame != null) {
            int signUserId = DatabaseHelper.getInstance(mainActivity).getLoginUserId();
            // A user id of 0 from the database is taken as logged out; then only the small dot is
            // shown, and the badge frame keeps its current visibility.
            if (signUserId != 0) {// 用户登录
                // The preference key is suffixed with the userId field, so it follows the id last
                // loaded into the fragment rather than signUserId.
                int unread = PreferenceUtil.getInt(getActivity(), ".unread_count_all" + userId, 0);
                boolean novice = PreferenceUtil.getBoolean(getActivity(), "first_novice", true);
                if (novice) {
                    unread = unread + 2;
                }
                if (unread > 0) {
                    newsFrame.setVisibility(View.VISIBLE);
                    newsSmallIcon.setVisibility(View.GONE);
                } else {
                    newsFrame.setVisibility(View.GONE);
                    newsSmallIcon.setVisibility(View.GONE);
                    // With no unread items, the small dot instead reports whether a system-notice
                    // count is stored.
                    int count = PreferenceUtil.getCount(getActivity(), "has_system_notice");
                    // 是否有系统公告
                    if (count > 0) {
                        newsSmallIcon.setVisibility(View.VISIBLE);
                    } else {
                        newsSmallIcon.setVisibility(View.GONE);
                    }
                }
                newsText.setText("" + unread);
                // The badge background widens with the digit count: one digit under 10, two for 10
                // to 99, and above 99 the three-digit shape with the text capped, so 150 unread
                // shows "99+".
                if (unread < 10) {
                    newsIcon.setBackgroundResource(R.drawable.red_icon_big);
                } else if (unread >= 10 && unread <= 99) {
                    newsIcon.setBackgroundResource(R.drawable.red_icon_two);
                } else if (unread > 99) {
                    newsIcon.setBackgroundResource(R.drawable.red_icon_three);
                    newsText.setText(String.valueOf(99) + "+");
                }

            } else {
                newsSmallIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used whenever the tab becomes visible: ids are refreshed first and every load after, so the
     * requests carry the current account.
     */
    public void refreshOnShow() {
        refreshUserIds();
        refreshAll();
    }

    /**
     * Only shows the network-error toast when no connected network is found; it loads nothing.
     */
    public void checkNetwork() {
        NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(mainActivity);
        if (info != null) {
            return;
        }
        AppUtils2.getInstance().showCustomToast(mainActivity,
                mainActivity.getString(R.string.network_error), Toast.LENGTH_SHORT);
    }

    /**
     * Offline, it returns without touching the coin views. Online, it fetches the coin count,
     * derives the rank from it, and hands the number to the handler for display.
     */
    public void loadCoinInfo() {
        NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(mainActivity);

        if (info == null) {
            return;
        }
        MxrJsonRequest request2 = new MxrJsonRequest(Method.GET, URLS.MYCOIN_READ, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.isError(response)) {
                            return;
                        }
                        String body = ResponseDecoder.decode(response.optString("Body"));
                        JSONObject json;
                        try {
                            json = new JSONObject(body);
                            // getInt throws when a key is missing or not numeric; the catch then
                            // skips both the rank and the coin update.
                            coinNum = json.getInt("coinNum");
                            coinRatio = json.getInt("ratio");
                            updateRankByCoins(coinNum);
                            // userCoins has to be set before the message is sent, because the
                            // handler reads the field, not the message.
                            userCoins = coinNum;
                            handler.sendEmptyMessage(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        RequestQueueManager.getInstance().add(request2);

    }

    // 加载用户信息
    public void loadUserInfo() {
        // When logged out, the diamond area shows zero with the zero-balance wording, and no
        // request is made.
        AppUtils2 utils2 = AppUtils2.getInstance();
        if (!utils2.isLoggedIn(mainActivity)) {
            mxzText.setText(getResources().getString(R.string.my_mxz_zero));
            diamondText.setText("" + 0);
            diamondUnitText.setVisibility(View.VISIBLE);
            return;
        }
        String url = URLS.GET_USER_INFO_NEW;
        MxrJsonRequest request2 = new MxrJsonRequest(Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.isError(response)) {
                            return;
                        }
                        String body = ResponseDecoder.decode(response.optString("Body"));
                        JSONObject json;
                        try {
                            json = new JSONObject(body);
                            // optInt yields 0 for a missing value, which selects the zero-balance
                            // wording below.
                            mxbCount = json.optInt("userMXZ");
                            User user = DatabaseHelper.getInstance(mainActivity).getLoginUser();
                            // 保存用户的年龄范围
                            int userAuthority = json.optInt("userAuthority");
                            String UserPressIds = json.optString("userPressIds");
                            String age = json.optString("age");

                            // Only numeric ages are stored, and anything over 15 collapses to
                            // "15+": "18" becomes "15+", "12" is kept, and a non-numeric age
                            // leaves the stored age unchanged.
                            if (StringUtils.isNumeric(age)) {
                                if (Integer.parseInt(age) > 15) {
                                    age = "15+";
                                }
                                user.setAge(age);// 年龄
                            }
                            user.setUserAuthority(userAuthority);// 用户权限
                            user.setUserPressIds(UserPressIds);// 用户权限ids

                            // Authority and press ids are written back to the local user record on
                            // every successful response, before the diamond text is updated.
                            DatabaseHelper.getInstance(mainActivity).updateUser(user);
                            if (mxbCount > 0) {
                                mxzText.setText(getString(R.string.my_mxz));
                                diamondText.setText("" + String.valueOf(mxbCount));
                                diamondUnitText.setVisibility(View.VISIBLE);
                            } else {
                                mxzText.setText(getResources().getString(R.string.my_mxz_zero));
                                diamondText.setText("" + 0);
                                diamondUnitText.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.getMessage());
            }
        });
        RequestQueueManager.getInstance().add(request2);
    }

    /**
     * 加载签到状态
     */
    public void loadSignStatus() {
        // Both ids pass through encodeParam before they go into the query string.
        final String userIdstr = ResponseDecoder.encodeParam(userId + "", true);
        final String deviceId1 = ResponseDecoder.encodeParam(deviceId + "", true);
        String loadUrl = URLS.GET_SING_DAYS + "?userId=" + userIdstr + "&deviceId=" + deviceId1 + "";
        MxrJsonRequest myReq = new MxrJsonRequest(Method.GET, loadUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isError(jsonObject)) {
                            updateSignButton(true);
                            return;
                        }
                        String jsonStr = ResponseDecoder.decode(jsonObject.optString("Body"));

                        JSONObject signJson;
                        try {
                            signJson = new JSONObject(jsonStr);
                            boolean signSate = signJson.optBoolean("signState");
                            String continuousDays = signJson.optString("signDays");
                            // CoinNum is read as text and used only when numeric, so a missing or
                            // malformed value keeps the previous signCoins.
                            String CoinNum = signJson.optString("CoinNum");
                            if (StringUtils.isNumeric(CoinNum)) {
                                signCoins = Integer.parseInt(CoinNum);
                            }
                            // The signed flag drives both the button and signedToday, which
                            // refreshSignBtn checks before showing the network-error state.
                            if (signSate) {
                                updateSignButton(false);
                                signedToday = true;
                            } else {
                                updateSignButton(true);
                                signedToday = false;
                            }
                            continueDaysText.setText(continuousDays);
                        } catch (JSONException e) {
                            // For an unparseable body the button is made available, so the user
                            // can still try to sign.
                            updateSignButton(true);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateSignButton(true);
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(myReq);
    }

    /**
     * Exceptions from unregistering, for example when the receiver is not currently registered,
     * are printed and swallowed so view teardown continues.
     */
    public void unregisterNoviceReceiver() {
        try {
            if (noviceReceiver != null) {
                getActivity().unregisterReceiver(noviceReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request codes match the launches in onClick and goToLogin: 1 for profile or login, 2 for
     * settings or coupons, 3 for the share screen, RECHARGE_REQUEST (4) for recharge or tasks, and
     * 7 for the message screens. Launches made through mainActivity reach the activity's own
     * handler first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Returning from the share screen reloads profile data and sign status.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    reloadData();
                    loadSignStatus();
                }
                break;
            case 1:
                // After the profile or login screen, only the name and avatar are redrawn.
                if (resultCode == Activity.RESULT_OK) {
                    updateUserName();
                    loadAvatar();
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // 获得用户的详细信息，刷新签到状态
                    reloadData();
                    loadSignStatus();
                }
                break;
            case RECHARGE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // 是否需要重新登录
                    int result = intent.getIntExtra("BackLogin", 0);
                    if (result == 1) {// 重新登录
                        updateUserName();
                        loadAvatar();
                    }
                    // 获得用户的详细信息
                    reloadData();
                    loadSignStatus();
                }
                break;
            case 7:// 消息中心返回
                // The news badge lives on the host activity, so it is refreshed through the
                // activity's static instance, which is checked for null first.
                if (resultCode == Activity.RESULT_OK && MainManageActivity.getInstance() != null) {
                    MainManageActivity.getInstance().updateNewsBadge();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainManageActivity or this cast throws; the novice receiver is
        // registered as soon as the host is known.
        mainActivity = (MainManageActivity) activity;

        registerNoviceReceiver();// 注册新手任务接收器

        super.onAttach(activity);
    }

	/**
	 * Time of the last accepted click, used to drop repeated taps that come within 800 ms.
	 */
	private long lastClickTime = 0;

    @Override
    public void onClick(View view) {

		// 短时间内多次点击则屏蔽
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800L) {
            return;
        }

        // Only accepted clicks move lastClickTime: taps at 0, 500 and 900 ms open two screens,
        // because the 500 ms tap is dropped without restarting the window. Math.abs also drops a
        // tap when the clock has moved back by less than 800 ms.
        lastClickTime = System.currentTimeMillis();

        if (view == null) {
            return;
        }

        switch (view.getId()) {

            // The share screen is started from the fragment itself, so its result with code 3
            // arrives in this fragment's onActivityResult.
            case R.id.fl_qrcode:// 扫一扫
                AnalyticsTracker.getInstance(mainActivity).trackBookMyQrcodeClick();
                Intent intentScan = new Intent(mainActivity, ShareAppActivity.class);
                startActivityForResult(intentScan, 3);
                break;
            case R.id.fl_setting:// 设置
                AnalyticsTracker.getInstance(mainActivity).trackMySetting();
                Intent intentSet = new Intent(mainActivity, SettingActivity.class);
                mainActivity.startActivityForResult(intentSet, 2);

                break;
            // These four views share one action: a logged-in user gets profile editing with
            // request code 1, and anyone else gets the login screen.
            case R.id.rl_user_information:// 用户个人信息
            case R.id.iv_avatar:// 用户个人信息 头像
            case R.id.tv_user_name:// 用户个人信息 昵称
            case R.id.tv_user_login:// 用户个人信息 暂未登录
                // 用户登录，跳转到个人信息界面
                if (AppUtils2.getInstance().isLoggedIn(mainActivity)) {
                    AnalyticsTracker.getInstance(mainActivity).trackMyMenuEditMyInfoClick();
                    Intent personalInfoIntent = new Intent(mainActivity, PersonalInfoActivity.class);
                    startActivityForResult(personalInfoIntent, 1);
                }
                // 用户未登录，跳转到登录界面
                else {
                    goToLogin();
                }
                break;
            case R.id.ll_rank_login:
            case R.id.ll_rank_no_login:
                AnalyticsTracker.getInstance(mainActivity).trackRankClick();
                if (AppUtils2.getInstance().isLoggedIn(mainActivity)) {

                    // rankTitle is set only after loadCoinInfo succeeds, so a tap before that does
                    // nothing.
                    if (TextUtils.isEmpty(rankTitle))
                        return;// 等级尚未加载时不弹

                    RankDialog rankDialog = RankDialog.newInstance(mainActivity, mainActivity.getString(R.string.my_rank), userId, rankTitle);
                    rankDialog.show(mainActivity.getSupportFragmentManager(), "rank");
                } else {
                    // When logged out, a non-cancelable dialog offers login; its positive button
                    // opens the login screen, and both buttons dismiss it.
                    final MaterialDialog dd = DialogHelper.defaultDialog(mainActivity);
                    dd.setCancelable(false);
                    dd.setContent(R.string.go_login);
                    dd.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
                    dd.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //去登录界面
                            goToLogin();
                            dd.dismiss();
                        }
                    });
                    dd.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
                    dd.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dd.dismiss();
                        }
                    });
                    dd.show();
                }
                break;

            case R.id.my_knowledge_tree:
                Intent intent = new Intent(mainActivity, MyKnowledgeTreeActivity.class);
                startActivity(intent);
                break;
            case R.id.fl_notification:
                if (AppUtils2.getInstance().isLoggedIn(mainActivity)) {
                    Intent msgCentIntnet = new Intent(mainActivity, NotificationActivity.class);
                    // Passes the last notification-count body, so the notification screen starts
                    // from the counts already fetched.
                    msgCentIntnet.putExtra("jsonObject", notificationJson);
                    startActivityForResult(msgCentIntnet, 7);
                } else {
                    goToLogin();
                }

                break;
            case R.id.fl_msg_remind://私信
                AnalyticsTracker.getInstance(mainActivity).trackMyMessage();
                Intent intent1 = new Intent();
                intent1.setClass(mainActivity, NewMessageCenterActivity.class);
                Bundle extras = new Bundle();
                extras.putString("mMessageType", "private-message");
                intent1.putExtras(extras);
                // Launched through the host with code 7, like the notification screen.
                mainActivity.startActivityForResult(intent1, 7);
                break;
            case R.id.fl_my_book:// 我的云书架
                AnalyticsTracker.getInstance(mainActivity).trackMyDiyBook();
                Intent bookIntent = new Intent(getActivity(), EditBooksActivity.class);
                bookIntent.putExtra("title_type", 1);
                // Attaches a snapshot of the host's content view to the intent through
                // ViewSnapshotCache before the shelf editor starts.
                ViewSnapshotCache.getInstance().attachSnapshot(bookIntent, mainActivity.findViewById(android.R.id.content));
                startActivity(bookIntent);
                break;
            case R.id.fl_my_dynamic:// 我的动态
                Intent dynamicIntent = new Intent(mainActivity, MyDynamicActivity.class);
                startActivity(dynamicIntent);
                break;
            case R.id.fl_my_rank:
                AnalyticsTracker.getInstance(mainActivity).trackMyLevel();
                showGradeDialog();
                break;
            case R.id.fl_duration_reminder:
                Intent reminderIntent = new Intent(mainActivity, SetReminderActivity.class);
                startActivity(reminderIntent);
                break;
            case R.id.fl_my_dream_diamond:// 购买梦想钻
                AnalyticsTracker.getInstance(mainActivity).trackBuyMXZ();
                // The recharge screen receives the current diamond balance, and code
                // RECHARGE_REQUEST brings a reload on RESULT_OK.
                Intent intent2 = new Intent(mainActivity, RechargeActivity.class);
                intent2.putExtra("TYPE", 1);
                intent2.putExtra("MXB", mxbCount);
                startActivityForResult(intent2, RECHARGE_REQUEST);
                break;

            case R.id.fl_my_dream_money:// 我的梦想币
                AnalyticsTracker.getInstance(mainActivity).trackBuyMXB();
                // Opens the book list for tag 31 in its balance mode, with download source type 6.
                Intent intentTag = new Intent(mainActivity, BooksActivity.class);
                intentTag.putExtra("tagId", 31);
                intentTag.putExtra("tagName", getString(R.string.my_mxb_balance));
                intentTag.putExtra("moneyPage", true);
                intentTag.putExtra("download_source_type", 6);
                startActivity(intentTag);
                break;

            case R.id.tv_continue_sign_now:// 立即签到
                if (AppUtils2.getInstance().isLoggedIn(mainActivity)) {
                    AnalyticsTracker.getInstance(mainActivity).trackCheckIn();
                    // The spinner appears before any device-id work, so the button can't be tapped
                    // again while the sign-in is being prepared.
                    showSignLoading();
                    deviceId = UserDeviceStore.getInstance().getDeviceId(mainActivity, String.valueOf(userId));
                    // Without a stored device id, the sign-in waits for a generated GUID: on
                    // success the id is saved for this user and signIn runs, and on failure the
                    // button is reset with a failure toast.
                    if (TextUtils.isEmpty(deviceId)) {
                        DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {

                            @Override
                            public void onError(String error) {
                                // onError touches views, so its work is posted to the main thread
                                // through AppContextHolder.
                                AppContextHolder.runOnMainThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateSignButton(true);
                                        Toast.makeText(mainActivity, R.string.str_signed_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(String guid) {
                                deviceId = guid;

                                UserDeviceStore.getInstance().updateDeviceId(mainActivity, String.valueOf(userId), deviceId);
                                signIn();
                            }
                        }, "2", AppUtils2.getInstance().getDeviceInfo());

                        // Returns so that signIn doesn't run before the GUID exists; the GUID
                        // callback starts it.
                        return;
                    }
                    signIn();
                } else {
                    goToLogin();
                }
                break;

            case R.id.fl_my_task:// 我的任务  领取梦想币
                AnalyticsTracker.getInstance(mainActivity).trackMyTask();
                Intent sIntent = new Intent(mainActivity, DreamMoneyActivity.class);
                // Uses RECHARGE_REQUEST so that returning from tasks reloads data the same way as
                // returning from recharge.
                startActivityForResult(sIntent, RECHARGE_REQUEST);
                break;
            case R.id.fl_my_comment:// 我的点评
                AnalyticsTracker.getInstance(mainActivity).trackMyComment();
                Intent intent22 = new Intent(mainActivity, MyCommentActivity.class);
                startActivity(intent22);
                break;
            case R.id.fl_coupon:// 我的优惠券
                AnalyticsTracker.getInstance(mainActivity).trackMyCoupon();
                Intent intent3 = new Intent(mainActivity, ExchangeCouponsActivity.class);
                intent3.putExtra("type", 0);
                // Coupons return with code 2, which reloads profile data and sign status.
                startActivityForResult(intent3, 2);
                break;
            case R.id.fl_invite_friends:
                if (AppUtils2.getInstance().isLoggedIn(mainActivity)) {
                    Intent intentInvite = new Intent(mainActivity, AppInviteActivity.class);
                    startActivity(intentInvite);
                } else {
                    goToLogin();
                }
                break;

            case R.id.iv_my_rank:
                AnalyticsTracker.getInstance(mainActivity).trackMyGradeButtonClick();
                showGradeDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created, and onViewCreated does not run.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_bookmine, container, false);
        // Giving the root a click listener makes it clickable, so taps on empty areas stop here
        // and fall into onClick's default branch.
        view.setOnClickListener(this);
        bindViews(view);

        // The badge is computed once at creation, from stored preferences.
        updateNewsBadge();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the two bus registrations made in onViewCreated.
        BusProvider.getInstance().unregister(this);
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Removes the novice receiver registered in onAttach.
        unregisterNoviceReceiver();

        if (background != null && !background.isRecycled()) {
            background.recycle();
            background = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab is shown again, it recomputes the offline state, disables the button until
        // a sign status arrives, and reloads everything.
        if (!hidden) {
            if (mainActivity != null) {
                // setStatusBarVisible is only called on API 21 and above.
                if (Build.VERSION.SDK_INT >= 21) {
                    mainActivity.setStatusBarVisible(false);
                }
            }
            NetworkInfo netInfo = DataServiceFacade.getInstance().findConnectedNetwork(mainActivity);
            if (netInfo == null) {
                signDisabled = true;
            } else {
                signDisabled = false;
            }
            // 初始化禁用
            signNowText.setClickable(false);
            refreshOnShow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The refresh flag is cleared before reloading, so a set flag triggers a single reload on
        // the next start.
        if (AppUtils.getInstance().needsRefresh(mainActivity)) {

            AppUtils.getInstance().saveRefreshFlag(mainActivity, false);
            reloadData();
            loadSignStatus();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These registrations are undone in onDestroy; the @Subscribe methods below receive events
        // only while registered.
        BusProvider.getInstance().register(this);
        EventBus.getInstance().register(this);
        toolbar.setTitle(getString(R.string.me));
        // 判断有无网络
        NetworkInfo netInfo = DataServiceFacade.getInstance().findConnectedNetwork(mainActivity);
        if (netInfo == null) {
            signDisabled = true;
        } else {
            signDisabled = false;
        }

        signNowText.setText("");
        // 初始化禁用
        signNowText.setClickable(false);

        refreshUserIds();
        // The dynamic and knowledge-tree entries are shown only to a logged-in user;
        // refreshUserLogin shows them after a later login.
        if (AppUtils2.getInstance().isLoggedIn(mainActivity)) {
            myDynamicFrame.setVisibility(View.VISIBLE);
            myDynamicCutline.setVisibility(View.VISIBLE);
            knowledgeTreeFrame.setVisibility(View.VISIBLE);
            knowledgeTreeCutline.setVisibility(View.VISIBLE);
        } else {
            myDynamicFrame.setVisibility(View.GONE);
            myDynamicCutline.setVisibility(View.GONE);
            knowledgeTreeFrame.setVisibility(View.GONE);
            knowledgeTreeCutline.setVisibility(View.GONE);
        }

        refreshOnShow();
        if (mainActivity != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                mainActivity.setStatusBarVisible(false);
            }
        }
        // 开启轮询检查签到状态
        SignStatusChecker.getInstance().setListener(this);
        SignStatusChecker.getInstance().paused = false;
        SignStatusChecker.getInstance().startPolling();
    }

    /**
     * A successful event clears the offline state and reloads everything. A failure shows the
     * network-error sign icon only when today's sign-in is not already done, so a signed icon is
     * left in place.
     */
    @Subscribe
    public void refreshSignBtn(MyOttoEvent event) {
        if (event.isSuccess()) {
            signDisabled = false;
            refreshOnShow();
        } else {
            if (!event.isSuccess() && !signedToday) {
                signDisabled = true;
                signNowText.setText("");
                signNowText.setBackgroundDrawable(getResources().getDrawable(R.drawable.net_error_sign));
                signNowText.setClickable(false);
            }
        }
    }

    /**
     * On login, the event carries the new user and device ids; refreshAll is called instead of
     * refreshOnShow, so these ids are not first overwritten from local storage.
     */
    @Subscribe
    public void refreshUserLogin(BusLogin busLogin) {
        myDynamicCutline.setVisibility(View.VISIBLE);
        myDynamicFrame.setVisibility(View.VISIBLE);
        knowledgeTreeFrame.setVisibility(View.VISIBLE);
        knowledgeTreeCutline.setVisibility(View.VISIBLE);
        userId = busLogin.getUserId();
        deviceId = busLogin.getDeviceId();
        refreshAll();
    }
}
