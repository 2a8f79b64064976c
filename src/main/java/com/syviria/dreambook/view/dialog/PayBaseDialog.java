/*
 * Base dialog for unlocking a book by paying either coins (payType 1) or mxz (payType 2), with
 * optional coin-earning tasks, sharing, feedback and activation shortcuts. onCreate loads the user
 * and device ids, creates a MessageHandler and registers the dialog as sync and invite listener;
 * when a sync ends, requestPaymentByType queries the balance, and the result reaches
 * handleUiMessage as message 3, or as message 2 on failure, where the button text and balance
 * colour are updated. A purchase click calls BookPurchaser, whose callbacks post a BusBookUnlocked
 * event and close the dialog. Task rows come from requestCoinWays through showCoinWay and are
 * reloaded after sign-in or a ".refresh_task" broadcast; dismiss removes the listeners registered
 * in onCreate.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.activity.ScanMiddleActivity;
import com.syviria.dreambook.activity.ShareNoEnoughActivity;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.activity.UniformDeblockingActivity;
import com.syviria.dreambook.activity.UniformDeblockingMiddleActivity;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookPurchaser;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.PurchaseHistoryUploader;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.share.ShareHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/** 支付弹窗基类 */
public class PayBaseDialog extends MxrDialogFragment implements View.OnClickListener, BusEventDispatcher.SyncListener, BusEventDispatcher.InviteListener, BookPurchaser.PurchaseCallback {
    /**
     * Message code sent once userMxz holds a freshly loaded balance; code 2 is used for network or
     * parse errors.
     */
    private static final int MXZ_CHANGED = 3;
    protected FragmentActivity activity;
    /**
     * When 1, the purchase button buys without looking at the balance; any other value requires
     * (int) userMxz >= price first.
     */
    protected int purchaseMode;
    /** 支付类型：1 金币，2 mxz*/
    protected int payType;
    /**
     * Created in onCreate and set to null in onDestroyView; each callback that sends a message
     * checks it for null, so results that arrive after the view is gone do not touch the UI.
     */
    private MessageHandler messageHandler;
    protected Button closeButton;
    protected LinearLayout closeLayout;

    protected TextView balanceText;
    protected TextView mainActionText;
    protected RelativeLayout purchaseLayout;
    protected ProgressBar progressBar;

    protected View hintView;
    protected TextView hintText;
    /**
     * Registered in onAttach and unregistered in onDestroyView.
     */
    private TaskReceiver taskReceiver;
    /** 签到任务 (wayNo 10) */
    protected LinearLayout wayTenLayout;
    /** 任务 wayNo 9 */
    protected LinearLayout wayNineLayout;
    /** 任务 wayNo 7 */
    protected LinearLayout waySevenLayout;
    /** 任务 wayNo 8 */
    protected LinearLayout wayEightLayout;
    /**
     * Earn-text views for the four task rows, filled by showCoinWay with the reward for that row.
     */
    protected TextView wayTenEarnText;

    protected TextView wayNineEarnText;

    protected TextView waySevenEarnText;
    protected TextView wayEightEarnText;
    protected TextView wayTenDescText;

    protected TextView wayNineDescText;
    protected TextView waySevenDescText;
    protected TextView wayEightDescText;
    protected ImageView wayTenImage;

    protected ImageView wayNineImage;
    protected ImageView waySevenImage;

    /** 签到任务可得的金币数*/
    private int earnCoinsTen = 0;
    /** 任务 wayNo 9 可得的金币数*/
    private int earnCoinsNine = 0;
    /** 任务 wayNo 7 可得的金币数*/
    private int earnCoinsSeven = 0;
    /** 任务 wayNo 8 可得的金币数*/
    private int earnCoinsEight = 0;
    /** 实际得到的  coins*/
    private int acquiredCoins = 0;

    /** 用户余额   */
    protected float userMxz;
    /**
     * userId is the login id as a string; deviceId is looked up for that user and may be empty, in
     * which case requestPaymentByType generates one and stores it.
     */
    private String deviceId, userId;
    protected boolean unlockFlagF, unlockFlagG;
    /**
     * Compared against (int) userMxz, so a fractional balance is truncated first: userMxz 9.9 with
     * price 10 gives 9 < 10, which is treated as not enough.
     */
    protected int price;
    protected int mxzBalanceLimit;
    /** 激活类型：1 扫码激活，0 和 2 统一解锁*/
    protected int activateType;
    /** 最终要激活的 Book   对象*/
    protected BookInfo bookInfo;
    /**
     * Chooses the screen the activate button opens: the direct scan or unlock screen when true,
     * the middle screen when false.
     */
    protected boolean fromDeblocking;
    protected int unusedCounter;
    /** 防止连续点击*/
    private long lastClickTime;
    private final int maxCount = 8;

    /**
     * Holds the dialog opened by showToastDialog, so that a later call or dismissLoading can close
     * it before a new one is shown.
     */
    private Dialog loadingDialog = null;

    /** 显示获得金币的提示*/
    private void showAcquiredCoins(int earnCoins) {
        // Only argument 1 copies the sign-in reward into acquiredCoins; any other value shows
        // whatever acquiredCoins already holds, which starts at 0.
        if (1 == earnCoins) {
            acquiredCoins = earnCoinsTen;
        }
        // The amount is formatted into the acquire_coins string and shown as a CoinToast on the
        // host activity.
        CoinToast toast = new CoinToast(activity, getString(R.string.acquire_coins, acquiredCoins));
        toast.show();
    }
    /**
     * 消息处理：2 网络错误，3 用户余额已更新
     */
    private void handleUiMessage(Message msg) {
        // Runs on the thread that created messageHandler, which is the one that ran onCreate, so
        // the views below can be changed here.
        switch (msg.what) {
            case 2:
                // getString needs the fragment to be attached; a late message after detaching
                // would otherwise throw.
                if (isAdded()) {
                    Toast.makeText(activity, getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
                }
                break;

            case MXZ_CHANGED:
                /** 余额不足*/
                if ((int) userMxz < price) {
                    if (payType == 1) {
                        mainActionText.setText(R.string.go_exchange);
                        balanceText.setText(getString(R.string.remain_coin, (int) userMxz));
                        balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
                        // hintView stays null for layouts without a task section, so the hint is
                        // only toggled when it exists.
                        if (hintView != null) {
                            hintView.setVisibility(View.VISIBLE);
                            hintText.setVisibility(View.VISIBLE);
                        }
                    } else if (payType == 2) {
                        mainActionText.setText(R.string.recharge_immediately);
                        balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
                    }
                } /** 余额足够购买*/ else {
                    // Enough balance: the button offers the purchase, the balance goes back to the
                    // assistant colour with coin or mxz wording, and the task hint is hidden.
                    mainActionText.setText(R.string.buy_this_book);
                    balanceText.setTextColor(activity.getResources().getColor(R.color.text_assistant_color));
                    if (payType == 1) {
                        balanceText.setText(getString(R.string.remain_coin, (int) userMxz));
                    } else if (payType == 2) {
                        balanceText.setText(getString(R.string.remain_mxz, (int) userMxz));
                    }
                    if (hintView != null) {
                        hintView.setVisibility(View.GONE);
                        hintText.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }
    /** 显示带提示文字的对话框*/
    private void showToastDialog(String message) {
        // An empty message returns early and leaves any current loading dialog open.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The previous dialog is closed first so that at most one of these dialogs is showing.
        dismissLoading();
        loadingDialog = AppUtils2.getInstance().showLoadingDialog(activity, message);
    }

    private void initPayData() {
        // The login id is turned into a string and used as the key for looking up this user's
        // stored device id.
        userId = String.valueOf(DatabaseHelper.getInstance(activity).getLoginUserId());
        deviceId = UserDeviceStore.getInstance().getDeviceId(activity, userId);
        // The handler has to exist before any request starts, because the request callbacks only
        // report through it.
        messageHandler = new MessageHandler(PayBaseDialog.this);
        // Both registrations are removed again in dismiss.
        BusEventDispatcher.getInstance().setInviteListener(this);
        BusEventDispatcher.getInstance().setSyncListener(this);
    }

    private void requestCoinPurchase() {
        // The coin count returned by onCoinLoaded becomes userMxz and is announced with
        // MXZ_CHANGED; a failure sends message 2.
        DataServiceFacade.getInstance().reportPurchaseEmpty(new PurchaseHistoryUploader.PurchaseMarker() {
            @Override
            public void onCoinLoaded(int coinNum) {
                userMxz = coinNum;
                if(messageHandler!=null){
                    messageHandler.sendEmptyMessage(MXZ_CHANGED);
                }
            }

            @Override
            public void onFailure(String msg) {
                if(messageHandler!=null){
                    messageHandler.sendEmptyMessage(2);
                }
            }
        }, userId, deviceId);
    }
    /** 查询用户 mxz 余额*/
    private void requestUserInfo() {
        // The user id is encoded with ResponseDecoder and then Base64; any CR or LF in the result
        // is removed so that the id can be appended to the URL as one piece.
        String postData = Base64.encode(ResponseDecoder.encode(userId, true));
        postData = postData.replace("\r", "");
        postData = postData.replace("\n", "");
        String url = URLS.GET_USER_INFO + postData;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A response flagged as an error is reported as message 2 and not parsed.
                if (ResponseChecker.hasError(response)) {
                    if(messageHandler!=null){
                        messageHandler.sendEmptyMessage(2);
                    }
                    return;
                }
                // The Body field is decoded before JSON parsing; optInt makes a missing userMXZ
                // count as a balance of 0.
                String responseBody = response.optString("Body");
                responseBody = ResponseDecoder.decode(responseBody);

                try {
                    JSONObject json = new JSONObject(responseBody);
                    int tempMxz = json.optInt("userMXZ");
                    userMxz = tempMxz;
                    if(messageHandler!=null){
                        messageHandler.sendEmptyMessage(MXZ_CHANGED);
                    }
                } catch (JSONException e) {
                    if(messageHandler!=null){
                        messageHandler.sendEmptyMessage(2);
                    }
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(messageHandler!=null){
                    messageHandler.sendEmptyMessage(2);
                }
            }
        }
        );
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * While a purchase runs, the progress bar shows, the purchase row is disabled and the close
     * row is hidden; hidePurchaseLoading undoes all three. closeLayout must already have been
     * found by initViews.
     */
    private void showPurchaseLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (purchaseLayout != null) {
            purchaseLayout.setEnabled(false);
        }
        closeLayout.setVisibility(View.INVISIBLE);
    }

    private void hidePurchaseLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (purchaseLayout != null) {
            purchaseLayout.setEnabled(true);
        }
        closeLayout.setVisibility(View.VISIBLE);
    }

    /** 查询金币任务列表*/
    private void requestCoinWays() {
        // The query carries the user id, device id and current time in milliseconds, so each
        // request URL is different.
        MxrJsonRequest jRequest = new MxrJsonRequest(Request.Method.GET, URLS.GET_COIN_WAY + String.valueOf(DatabaseHelper.getInstance(activity).getLoginUserId()) + "&deviceId=" + deviceId + "&currentTime=" + System.currentTimeMillis(),
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // On a server error the task hint area is hidden; otherwise it is shown and then
                // filled.
                if (ResponseChecker.hasError(response)) {
                    hintView.setVisibility(View.GONE);
                    return;
                }
                hintView.setVisibility(View.VISIBLE);
                String responseBody = response.optString("Body");
                responseBody = ResponseDecoder.decode(responseBody);
                try {
                    JSONObject object = new JSONObject(responseBody);
                    // Each CoinWay entry is passed to showCoinWay; missing numeric keys read as 0
                    // and missing strings as empty.
                    JSONArray goodsArray = object.getJSONArray("CoinWay");
                    for (int i = 0; i < goodsArray.length(); i++) {
                        int contDay = goodsArray.getJSONObject(i).optInt("contDay");//连续天数
                        int baseCoin = goodsArray.getJSONObject(i).optInt("baseCoin");
                        int userLimit = goodsArray.getJSONObject(i).optInt("userLimt");
                        int limitTimes = goodsArray.getJSONObject(i).optInt("limtTimes");
                        int wayNo = goodsArray.getJSONObject(i).optInt("wayNo");
                        String wayDesc = goodsArray.getJSONObject(i).optString("wayDesc");
                        String url = goodsArray.getJSONObject(i).optString("url");
                        showCoinWay(contDay, baseCoin, userLimit, limitTimes, wayNo, wayDesc, url);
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
        }
        );
        RequestQueueManager.getInstance().addRequest(jRequest);
    }

    /**
     * Closes the loading dialog only if one was created and is still showing.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    /** 签到*/
    private void requestSignIn() {
        // Without a connected network a dialog shows network_error and no request is sent.
        if (DataServiceFacade.getInstance().findConnectedNetwork(activity) == null) {
            showToastDialog(getString(R.string.network_error));
            return;
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.SIGN,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    return;
                }
                // The decoded body is compared with quoted text, including the quote marks: "True"
                // shows the reward toast and then refreshes the tasks, "False" only refreshes, any
                // other non-empty body shows network_bad without a refresh, and an empty body does
                // nothing.
                String body = ResponseDecoder.decode(response.optString("Body"));
                if (!TextUtils.isEmpty(body)) {
                    if ("\"True\"".equals(body)) {
                        showAcquiredCoins(1);
                    } else if ("\"False\"".equals(body)) {
                    }else{
                        showToastDialog(getResources().getString(R.string.network_bad));
                        return;
                    }
                    refreshCoinTask();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }
        ) {
            @Override
            public byte[] getBody() {
                // The POST body sends wayNo 10 with earnCoinsTen, the value computed by
                // showCoinWay, which is still 0 if the tasks have not loaded yet.
                HashMap<String, Object> jsonParam = new HashMap<>();
                jsonParam.put("userId", userId);
                jsonParam.put("deviceId", deviceId);
                jsonParam.put("wayNo", 10);
                jsonParam.put("coinNum", earnCoinsTen);
                return encodeBody(jsonParam);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
    /** 注册任务刷新广播*/
    private void registerTaskReceiver() {
        // Uses the host activity to register, so it has to run while the fragment is attached,
        // which is why onAttach calls it.
        taskReceiver = new TaskReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".refresh_task");
        getActivity().registerReceiver(taskReceiver, intentFilter);
    }

    private class TaskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the ".refresh_task" action reloads the task list and the coin balance.
            if (intent.getAction().equals(".refresh_task")) {
                refreshCoinTask();
            }
        }

    }

    @Override
    public void onSyncStart() {
        // Sync start closes the dialog and reports the book with status 0.
        EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 0));
        dismiss();
    }

    /**
     * 显示一项金币任务：contDay 连续天数，baseCoin 基础金币数，userLimit 与 limitTimes 相等时任务已完成
     * */
    public void showCoinWay(int contDay, int baseCoin, int userLimit, int limitTimes, int wayNo, String wayDesc, String url) {
        // Task 10 is the sign-in row: its reward is baseCoin times contDay, capped at 7 days. For
        // example, contDay 3 with baseCoin 5 gives 15, and contDay 10 gives 35. Rows 10, 9 and 7
        // are marked completed and made non-clickable when limitTimes equals userLimit, while row
        // 8 only shows text. Any exception, such as a view missing from a subclass layout, is
        // silently dropped.
        try {
            if (10 == wayNo) {
                wayTenDescText.setText(wayDesc);
                if (contDay > 7) {
                    /** 最多按7天计算*/
                    earnCoinsTen = baseCoin * 7;
                    wayTenEarnText.setVisibility(View.VISIBLE);
                    wayTenEarnText.setText(getString(R.string.earn_money, earnCoinsTen));
                } else {
                    earnCoinsTen = contDay * baseCoin;
                    wayTenEarnText.setVisibility(View.VISIBLE);
                    wayTenEarnText.setText(getString(R.string.earn_money, earnCoinsTen));
                }
                // A zero difference means the task has been done as many times as allowed.
                if (limitTimes - userLimit == 0) {
                    wayTenImage.setImageResource(R.drawable.completed);
                    wayTenLayout.setClickable(false);
                }

            } else if (9 == wayNo) {
                wayNineDescText.setText(wayDesc);
                earnCoinsNine = baseCoin;
                wayNineEarnText.setVisibility(View.VISIBLE);
                wayNineEarnText.setText(getString(R.string.earn_money, earnCoinsNine));
                if (limitTimes - userLimit == 0) {
                    wayNineImage.setImageResource(R.drawable.completed);
                    wayNineLayout.setClickable(false);
                }
            } else if (7 == wayNo) {
                waySevenDescText.setText(wayDesc);
                earnCoinsSeven = baseCoin;
                waySevenEarnText.setVisibility(View.VISIBLE);
                waySevenEarnText.setText(getString(R.string.earn_money, earnCoinsSeven));
                if (limitTimes - userLimit == 0) {
                    waySevenImage.setImageResource(R.drawable.completed);
                    waySevenLayout.setClickable(false);
                }
            } else if (8 == wayNo) {
                wayEightDescText.setText(wayDesc);
                earnCoinsEight = baseCoin;
                wayEightEarnText.setVisibility(View.VISIBLE);
                wayEightEarnText.setText(getString(R.string.earn_money, earnCoinsEight));
            }
        } catch (Exception e) {
        }
    }
    /** 初始化关闭按钮，横屏时增加底部间距*/
    protected void initViews(View v) {
        // Subclasses call this with their inflated view; it wires the close button to onClick and
        // finds closeLayout, which the loading helpers rely on.
        closeButton = (Button) v.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        closeLayout = (LinearLayout) v.findViewById(R.id.ll_close);
        if (isLandscape()) {
            // In landscape the bottom padding is applied through post, so it runs from the view's
            // message queue rather than during initViews.
            closeLayout.post(new Runnable() {
                @Override
                public void run() {
                    closeLayout.setPadding(0, 0, 0, (int) activity.getResources().getDimension(R.dimen.login_register_10));
                }
            });
        }
    }
    @Override
    public void onInviteChanged() {
        // A change of invite state closes the dialog and reports the book with status 1.
        EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
        dismiss();
    }

    @Override
    public void onSyncEnd() {
        // The balance is only queried after a sync has finished.
        requestPaymentByType();
    }

    /** 购买成功*/
    @Override
    public void onPurchaseDone() {
        hidePurchaseLoading();
        ToastUtil.makeToast(AppContextHolder.getContext().getString(R.string.purchase_success)).show();
        // The book is stored as activated, and listed in the purchase history, before the unlock
        // event is posted and the dialog closes.
        BookActivationStore.getInstance().saveBook(activity, BookConverter.convert(bookInfo));
        // The same converted book is also turned into a purchase record and added to
        // PurchaseManager.
        PurchaseManager.getInstance().addPurchase(BookConverter.toPurchaseBook(BookConverter.convert(bookInfo)));
        EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 0));
        dismiss();
    }
    /** 移除监听后关闭*/
    @Override
    public void dismiss() {
        // Listeners are removed before closing, and dismissAllowingStateLoss avoids the exception
        // a plain dismiss throws after the activity has saved its state.
        BusEventDispatcher.getInstance().removeInviteListener(this);
        BusEventDispatcher.getInstance().removeSyncListener(this);
        super.dismissAllowingStateLoss();
    }
    /** 购买失败*/
    @Override
    public void onPurchaseFailure() {
        hidePurchaseLoading();
        // A failed purchase restores the button, shows a short failure toast, reports the book
        // with status 1 and closes.
        Toast.makeText(activity, AppContextHolder.getContext().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
        EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
        dismiss();
    }
    /** 按支付类型查询余额*/
    protected void requestPaymentByType() {/**判断deviceId是否 存在，不存在去生成Id */
        // With a known device id the balance query for the pay type starts at once; otherwise a
        // GUID is requested first with "2" and the device info.
        if (!TextUtils.isEmpty(deviceId)) {
            if (payType == 1) {
                requestCoinPurchase();
            } else if (payType == 2) {
                requestUserInfo();
            }
        } else {
            DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
                @Override
                public void onSuccess(String deviceID) {
                    // The new id is used for the query right away and then saved for this user, so
                    // later dialogs can skip generating it.
                    deviceId = deviceID;
                    if (payType == 1) {
                        requestCoinPurchase();
                    } else if (payType == 2) {
                        requestUserInfo();
                    }
                    UserDeviceStore.getInstance().updateDeviceId(activity, userId, deviceId);
                }

                @Override
                public void onError(String error) {
                    // Failing to get an id is shown as a network error, and no balance is queried.
                    if(messageHandler!=null){
                        messageHandler.sendEmptyMessage(2);
                    }
                }
            }, "2", AppUtils2.getInstance().getDeviceInfo());
        }
    }
    /** 根据余额是否足够刷新按钮和提示*/
    public void refreshPayButton() {
        // Like the MXZ_CHANGED branch but with the exchange-and-unlock or recharge-and-unlock
        // wording; with too few coins and a hint view present it also reloads the task list. When
        // the balance is enough, only the hint is hidden and the button text is left as it is.
        if ((int) userMxz < price) {
            if (payType == 1) {
                mainActionText.setText(R.string.exchange_and_unlock);
                balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));
                if (hintView != null) {
                    hintView.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    refreshCoinTask();
                }
            } else if (payType == 2) {
                mainActionText.setText(R.string.recharge_and_unlock);
                balanceText.setTextColor(activity.getResources().getColor(R.color.red_1));

            }
        } else {
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);
            }
        }
    }
    public boolean isLandscape() {
        // True when the current resources report landscape orientation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void refreshCoinTask() {
        //无网络连接时,不执行查询操作
        if (!AppUtils2.getInstance().hasNetwork(activity)) {
            return;
        }
        // Both requests need a device id: one reloads the task rows and the other reloads the coin
        // balance, which comes back as MXZ_CHANGED.
        if (!TextUtils.isEmpty(deviceId)) {
            /** 查询金币任务*/
            requestCoinWays();
            /**   查询Coin*/
            requestCoinPurchase();
        }
    }

    public void unregisterTaskReceiver() {
        // Any exception, for example from a receiver that is no longer registered, is printed and
        // ignored.
        try {
            if (taskReceiver != null) {
                getActivity().unregisterReceiver(taskReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results marked RESULT_OK are handled: request 1 is the recharge screen opened by
        // onClick and triggers a new balance query, and request 100 reloads the user and device
        // ids from storage.
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                /** 充值返回*/
                case 1:
                    requestPaymentByType();
                    break;
                case 100:
                    userId = String.valueOf(DatabaseHelper.getInstance(activity).getLoginUserId());
                    deviceId = UserDeviceStore.getInstance().getDeviceId(activity, userId);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        // The context must be a FragmentActivity, otherwise this cast throws; the receiver is
        // registered before super.onAttach runs.
        activity = (FragmentActivity) context;
        registerTaskReceiver();
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted click are ignored, and only accepted clicks
        // update lastClickTime. For example, a click at 1000 is accepted, one at 1500 is dropped,
        // and one at 1900 is accepted because 900 ≥ 800.
        if(System.currentTimeMillis() - lastClickTime < 800){
            return ;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.btn_close:
                 /** 不购买*/
                EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
                break;
            case R.id.rl_purchase:
                // Every branch of the purchase case returns, so the dialog stays open and
                // onPurchaseDone or onPurchaseFailure closes it later.
                if (purchaseMode == 1) {
                    showPurchaseLoading();
                    BookPurchaser.purchaseBook(bookInfo.getGUID(), PayBaseDialog.this, false);
                } else {
                    if ((int) userMxz >= price) {
                        showPurchaseLoading();
                        BookPurchaser.purchaseBook(bookInfo.getGUID(), PayBaseDialog.this, false);
                    } else {
                        if (payType == 1) {
                            /** 金币不足，去兑换*/
                            CoinToMxzDialog dialog = CoinToMxzDialog.newInstance();
                            dialog.show(activity.getSupportFragmentManager(), "coinToMxzDialog");
                        }/** 无mxz 进入充值*/  else if (payType == 2) {
                            // The recharge screen receives the needed and current amounts as ints
                            // and is started with request 1, so a successful recharge leads to a
                            // new balance query in onActivityResult.
                            Intent intent = new Intent(activity, RechargeActivity.class);
                            intent.putExtra("NEED_MXB", price);
                            intent.putExtra("TOTAL_MXB", (int) userMxz);
                            intent.putExtra("TYPE", 0);
                            startActivityForResult(intent, 1);
                        }
                    }
                }
                return;
            case R.id.rl_activate:
                Intent intent;
                // Type 1 opens a scan screen, while types 0 and 2 open a uniform unlock screen;
                // either way the event below is posted with status 2 and the break then closes
                // this dialog.
                if (activateType == 1) {
                    if (fromDeblocking) {
                        intent = new Intent(activity, ScanActivity.class);
                        intent.putExtra("BookGUID", bookInfo.getGUID());
                        intent.putExtra("fromwhere", "fromDeblocking");
                    } else {
                        intent = new Intent(activity, ScanMiddleActivity.class);
                        intent.putExtra("BookGUID", bookInfo.getGUID());
                    }
                    startActivity(intent);
                } else if (activateType == 2 || activateType == 0) {
                    if (fromDeblocking) {
                        UniformDeblockingActivity.start2(activity, bookInfo);
                    } else {
                        intent = new Intent(activity, UniformDeblockingMiddleActivity.class);
                        intent.putExtra("bookInfo", bookInfo);
                        startActivity(intent);
                    }
                }
                EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 2));
                break;

            case R.id.ll_moments_share:
                // Inside a BaseARActivity the share goes through ShareNoEnoughActivity, with
                // shareType 1 for moments and 0 for friends; elsewhere the app is shared directly.
                // The dialog stays open in both cases.
                if (activity instanceof BaseARActivity) {
                    intent = new Intent(activity, ShareNoEnoughActivity.class);
                    intent.putExtra("shareType", 1);
                    startActivity(intent);
                } else {
                    ShareHelper.getInstance().shareApp(activity, WechatMoments.NAME);
                }
                return;
            case R.id.ll_friends_share:
                if (activity instanceof BaseARActivity) {
                    intent = new Intent(activity, ShareNoEnoughActivity.class);
                    intent.putExtra("shareType", 0);
                    startActivity(intent);
                } else {
                    ShareHelper.getInstance().shareApp(activity, Wechat.NAME);
                }
                return;
            case R.id.ll_feedback:
                intent = new Intent(activity, SuggestionActivity.class);
                startActivity(intent);
                return;
            case R.id.ll_sign:
                // The check-in press is logged to analytics before the sign-in request is sent.
                AnalyticsTracker.getInstance(activity).trackPressCheckIn();
                requestSignIn();
                return;
            default:
                return;
        }

        // Only the close and activate cases reach this point; every other case returns earlier.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids, handler and listeners are set up once the base onCreate has run.
        initPayData();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here before the base view is created; the window background is made transparent and
        // outside touches do not cancel the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        // The receiver is removed, and pending messages are cleared before the handler is set to
        // null, so later callbacks skip the UI.
        unregisterTaskReceiver();
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        super.onDestroyView();
    }
    /**
     * Keeps the dialog only through a SoftReference, so queued messages do not hold a strong
     * reference to it; messages are forwarded to handleUiMessage while the dialog can still be
     * reached.
     */
    private static class MessageHandler extends Handler {

        private SoftReference<PayBaseDialog> dialogRef = null;

        public MessageHandler(PayBaseDialog activity) {
            dialogRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialogRef.get() != null){
                dialogRef.get().handleUiMessage(msg);
            }

        }
    }
}
