/*
 * Builds and shows a social-share panel for a StoreBook through the OnekeyShare library, then
 * reports the result to the server once a share ends. A call to share, shareWithCallback or
 * shareWithCustomLogo stores the book and context on the singleton and configures the panel. It
 * then hands the panel to prepareShareContent, which either shows it at once or first fetches
 * share text over the network. When the SDK reports completion, ShareListener records the outcome
 * and posts a reward request; grantShareReward or reportPlatformShare may then post topic
 * statistics and close a ShareActivity. The book, context, content, userId, deviceId and coin
 * fields are shared mutable state, so a new share call changes what the callbacks of an earlier
 * one read.
 */
package com.syviria.dreambook.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DreamMoneyActivity;
import com.syviria.dreambook.activity.LetterFriendsActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.ShareActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.syviria.dreammoments.activity.TopicPageActivity;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

    /**
     * The one shared helper, created on the first getInstance call; every share call and callback
     * works on its fields.
     */
    private static ShareHelper instance = null;

    public static ShareHelper getInstance() {
        if (null == instance) {
            instance = new ShareHelper();
        }
        return instance;
    }

    /**
     * Callback set on each panel. Its own context is the one the panel was opened from, while
     * onComplete also reads the outer context field, which the latest share call set.
     */
    private class ShareListener implements PlatformActionListener {
        private Context context;

        public ShareListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // A cancelled share clears the publish flag and closes a ShareActivity at once, with
            // no server call.
            finishShareActivity(context, 0);
        }

        @Override
        public void onComplete(Platform platform, int action,
                               HashMap<String, Object> res) {
            // A null platform leaves the name empty, so it matches no branch below; no reward
            // request is sent, but the shared count is still increased.
            String platformName = "";
            if (platform != null) {
                platformName = platform.getName();
            }
            // The book comes from the outer field, so it is the book of the most recent share
            // call.
            int shareType = book.getSdkShareType();
            // WeChat friends leads to the friends reward request and record code 1. Moments, QZone
            // and Sina Weibo lead to the circle request with codes 2, 4 and 3. The last argument 1
            // marks success, and any other platform sends nothing.
            if (Wechat.NAME.equals(platformName)) {
                shareToFriends(context, platformName);
                CollectionManager.getInstance().recordShare(shareType, 1, 1);
            } else if (WechatMoments.NAME.equals(platformName)) {
                shareToCircle(context, platformName);
                CollectionManager.getInstance().recordShare(shareType, 2, 1);
            } else if (QZone.NAME.equals(platformName)) {
                shareToCircle(context, platformName);
                CollectionManager.getInstance().recordShare(shareType, 4, 1);
            } else if (SinaWeibo.NAME.equals(platformName)) {
                shareToCircle(context, platformName);
                CollectionManager.getInstance().recordShare(shareType, 3, 1);
            }

            // Runs for every completed share, including platforms with no branch above.
            AppUtils2.getInstance().increaseSharedCount(context);
            // A DreamMoneyActivity reloads itself directly; any other context gets a
            // ".refresh_task" broadcast instead.
            if (ShareHelper.this.context instanceof DreamMoneyActivity) {
                ((DreamMoneyActivity) ShareHelper.this.context).reload();
            } else {
                Intent intent = new Intent();
                intent.setAction(".refresh_task");
                ShareHelper.this.context.sendBroadcast(intent);
            }
        }

        /**
         * Uses the same platform codes as onComplete, with 0 as the last argument for failure,
         * then closes a ShareActivity at once.
         */
        @Override
        public void onError(Platform platform, int action, Throwable t) {
            String platformName = "";
            if (platform != null) {
                platformName = platform.getName();
            }
            int shareType = book.getSdkShareType();
            if (Wechat.NAME.equals(platformName)) {
                CollectionManager.getInstance().recordShare(shareType, 1, 0);
            } else if (WechatMoments.NAME.equals(platformName)) {
                CollectionManager.getInstance().recordShare(shareType, 2, 0);
            } else if (QZone.NAME.equals(platformName)) {
                CollectionManager.getInstance().recordShare(shareType, 4, 0);
            } else if (SinaWeibo.NAME.equals(platformName)) {
                CollectionManager.getInstance().recordShare(shareType, 3, 0);
            }
            finishShareActivity(context, 0);
        }

    }

    /**
     * Posts topic share statistics, with shareWay from reportPlatformShare. Only a good response
     * closes the ShareActivity; a bad response or a failed request does nothing, so the activity
     * stays open.
     */
    private void countShare(final int shareWay, final boolean hasSharedComplete) {
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST,
                URLS.TOPIC_SHARE_STATISTICS, null, new Response.Listener<JSONObject>() {

            public void handleResponse(JSONObject response) {
                boolean isBadResponse = ResponseChecker.isBadResponse(response);
                if (isBadResponse) {
                    return;
                }

                // True only when a reward was granted, so the delayed close leaves the
                // GatherGoldDialog shown by grantShareReward visible for a moment.
                if (hasSharedComplete) {
                    finishShareActivity(context, 2000);
                } else {
                    finishShareActivity(context, 0);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley calls getBody when it sends the request, so these fields hold their
                // values at send time, not at enqueue time; the topicId is the book's press ID.
                HashMap<String, Object> map = new HashMap<String, Object>(); // 存放上传的数据
                map.put("topicId", book.getPressID());
                map.put("shareWay", shareWay);
                map.put("sharerId", userId);
                map.put("deviceId", deviceId);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /**
     * 关闭分享页面
     *
     * @param context
     * @param delay
     */
    private void finishShareActivity(final Context context, int delay) {
        // The publish flag is cleared on every call, even when the context is not a ShareActivity
        // and nothing is closed.
        clearPublishPending();
        if (!(context instanceof ShareActivity)) {
            return;
        }

        // Zero finishes at once. Any other value finishes on a Timer thread after a fixed 2000 ms,
        // so the argument only picks the path.
        if (0 == delay) {
            ((ShareActivity) context).finish();
        } else {
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    ((ShareActivity) context).finish();
                }

            }, 2000);
        }
    }

    /**
     * 分享成功后给用户奖励
     *
     * @param shareedWay 0:好友 1：朋友圈
     */
    private void grantShareReward(final Context context, final int shareedWay, final String platformName) {
        // Way 0 takes friendsCoins and way 1 takes circleCoins, both loaded by the last share
        // call; any other value keeps the previous rewardCoins. The amount goes into the dialog
        // text, then the topic page is told the share completed. Any exception is only printed.
        try {
            //如果是分享给好友
            if (0 == shareedWay) {
                rewardCoins = friendsCoins;
            } else if (1 == shareedWay) {
                rewardCoins = circleCoins;
            }

            new GatherGoldDialog(context, context.getString(R.string.share_acquire_coins, rewardCoins)).show();
            AppUtils.getInstance().saveRefreshFlag(context, true);
            reportPlatformShare(platformName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * book and context are replaced at the start of every share call; imagePath is the cover path;
     * content is optional preset text from setContent that showShare clears.
     */
    private StoreBook book;
    private Context context;
    private String imagePath;
    private String content;

    /**
     * 准备分享内容
     *
     * @param context
     * @param book
     * @param oks
     */
    private void prepareShareContent(final Context context, StoreBook book,
                                     OnekeyShare oks) {
        // A non-empty description is shown directly, cut to its first 40 characters, so a
        // 55-character text loses its last 15. With no description and no connected network, the
        // panel is never shown.
        String desc = book.getBookDesc();
        if (!TextUtils.isEmpty(desc)) {
            if (desc.length() > 40) {
                desc = desc.substring(0, 40);
            }
            showShare(context, desc, oks);
        } else {
            if (DataServiceFacade.getInstance()
                    .findConnectedNetwork(context) != null) {
                // Preset push text is used as is for MessagePushContentActivity. A topic page uses
                // its own description. Any other context fetches text from the server and returns,
                // and the panel then appears from that response.
                if (context instanceof MessagePushContentActivity
                        && !TextUtils.isEmpty(content)) {
                    // 直接使用已设置的推送内容
                } else if (context instanceof TopicPageActivity) {
                    content = ((TopicPageActivity) context).getDescription();
                } else {
                    String userID = String.valueOf(DatabaseHelper
                            .getInstance(context).getLoginUserId());

                    String deviceID = UserDeviceStore.getInstance()
                            .getDeviceId(context, userID);
                    fetchShareContent(context, book, deviceID, userID, oks);
                    return;
                }
                // Reached only for the push and topic cases; content may still be empty here.
                showShare(context, content, oks);
            }
        }
    }

    /**
     * 随机获得一段分享内容
     *
     * @param context
     */
    private void fetchShareContent(final Context context, final StoreBook book,
                                   final String deviceID, final String userID, final OnekeyShare oks) {
        // Sends the book's tag list, device, user and GUID, then reads ShareContent from the
        // decoded Body of the reply.
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST,
                URLS.GET_SHARE_CONTENT, null,
                new Response.Listener<JSONObject>() {

                    public void handleResponse(JSONObject response) {
                        boolean isBadResponse = ResponseChecker.isBadResponse(response);
                        if (isBadResponse) {
                            return;
                        }
                        String body = response.optString("Body");
                        String orignStr = ResponseDecoder.decode(body);
                        String desc = "";
                        try {
                            // An empty decoded body or the literal text "null" counts as no
                            // content, so desc stays empty.
                            if (!TextUtils.isEmpty(orignStr) && !"null".equals(orignStr)) {
                                JSONObject json = new JSONObject(orignStr);
                                desc = json.optString("ShareContent", "");
                            }
                            // The book name is inserted right after the first "《" only. For
                            // example, text with an empty "《》" and the name "Moon" becomes
                            // "《Moon》".
                            if (!TextUtils.isEmpty(desc)) {
                                StringBuffer sbuffer = new StringBuffer(desc);
                                int index = sbuffer.indexOf("《");
                                if (-1 != index) {
                                    index += 1;
                                    String bookname = book.getBookName();
                                    sbuffer.insert(index, bookname);
                                    desc = sbuffer.toString();
                                }
                            }
                            // The panel is shown even with empty text. A JSON parse error, or a
                            // bad response above, means it is not shown at all.
                            showShare(context, desc, oks);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the panel is not shown; the shared handler deals with the
                // error and it is logged against the request URL.
                MxrJsonRequest.handleNetworkError(context, error);
                LogUtil.logVolleyError(error, URLS.GET_SHARE_CONTENT);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<String, Object>(); // 存放上传的数据
                map.put("TagID", book.getBookTagList());
                map.put("DeviceID", deviceID);
                map.put("UserID", userID);
                map.put("BookGuid", book.getGUID());
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /**
     * 展示分享面板
     *
     * @param context
     * @param desc
     * @param oks
     */
    private void showShare(final Context context, String desc, OnekeyShare oks) {
        // Null or empty text becomes "", so setText always gets a string.
        if (TextUtils.isEmpty(desc)) {
            desc = "";
        }
        oks.setText(desc);
        // Clearing content means a preset text from setContent is used for one panel only.
        content = "";
        // hasPlatforms was fixed during setup, before the QQ platform was hidden.
        oks.show(context, hasPlatforms);
    }

    /**
     * Must be called before a share call to take effect; prepareShareContent uses the text only
     * for a MessagePushContentActivity. Every "<br>" is removed; it has no regex metacharacters,
     * so replaceAll matches it literally.
     */
    public void setContent(String content) {
        this.content = content;
        if (!TextUtils.isEmpty(this.content)) {
            this.content = this.content.replaceAll("<br>", "");
        }
    }

    /**
     * 话题页分享后上报分享信息
     *
     * @param platformName
     */
    private void reportPlatformShare(String platformName, boolean hasSharedComplete) {
        // Only the stored context matters here, not the one the panel used. These codes differ
        // from the recordShare codes: QZone is 3 and Sina Weibo is 4 here, against 4 and 3 in
        // ShareListener. Any other platform reports nothing.
        if (context instanceof TopicPageActivity) {
            int shareWay;
            if (Wechat.NAME.equals(platformName)) {
                shareWay = 1;
            } else if (WechatMoments.NAME.equals(platformName)) {
                shareWay = 2;
            } else if (QZone.NAME.equals(platformName)) {
                shareWay = 3;
            } else if (SinaWeibo.NAME.equals(platformName)) {
                shareWay = 4;
            } else {
                return;
            }
            countShare(shareWay, hasSharedComplete);
        }

    }

    /**
     * True when the panel listed at least one platform during setup; it is passed to oks.show.
     */
    private boolean hasPlatforms = false;

    /**
     * Set from outside; cleared by finishShareActivity and after the custom publish icon starts
     * PublishDynamicActivity.
     */
    private boolean publishPending = false;//是否需要去发布动态

    public void setPublishPending(boolean isPending) {
        publishPending = isPending;
    }

    private void clearPublishPending() {
        publishPending = false;
    }

    // 好友分享的涨龙币
    private int friendsCoins;

    // 圈子分享的涨龙币
    private int circleCoins;

    // 实际奖励的涨龙币
    private int rewardCoins;

    /**
     * Set at the end of each share call, after prepareShareContent. A userId of "0" makes
     * letterClickListener send the user to login.
     */
    private String userId;
    private String deviceId;

    /**
     * 分享给朋友
     */
    private void shareToFriends(final Context context, final String platformName) {
        // Posts wayNo 9 with the friends coin amount. Only a decoded body that equals the quoted
        // string "True", quotes included, grants the reward. Any other non-empty body shows a
        // completed toast and reports the topic share without reward; an empty body, a bad
        // response or an error does nothing more.
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST,
                URLS.SHARE_TO_FRIENDS, null,
                new Response.Listener<JSONObject>() {

                    public void handleResponse(JSONObject response) {
                        boolean isBadResponse = ResponseChecker.isBadResponse(response);
                        if (isBadResponse) {
                            return;
                        }
                        String body = response.optString("Body");
                        String orignStr = ResponseDecoder.decode(body);
                        if (!TextUtils.isEmpty(orignStr)) {
                            if ("\"True\"".equals(orignStr)) {
                                grantShareReward(context, 0, platformName);
                            } else {
                                Toast.makeText(context,
                                        R.string.ssdk_oks_share_completed,
                                        Toast.LENGTH_LONG).show();
                                reportPlatformShare(platformName, false);
                            }
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<String, Object>(); // 存放上传的数据
                map.put("userId", userId);
                map.put("deviceId", deviceId);
                map.put("wayNo", 9);
                map.put("coinNum", friendsCoins);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /**
     * 分享给朋友圈
     */
    private void shareToCircle(final Context context, final String platformName) {
        // Same flow as shareToFriends, but with wayNo 7, the circle coin amount and reward way 1.
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST,
                URLS.SHARE_TO_CIRCLE, null,
                new Response.Listener<JSONObject>() {

                    public void handleResponse(JSONObject response) {
                        boolean isBadResponse = ResponseChecker.isBadResponse(response);
                        if (isBadResponse) {
                            return;
                        }
                        String body = response.optString("Body");
                        String orignStr = ResponseDecoder.decode(body);
                        if (!TextUtils.isEmpty(orignStr)) {
                            if ("\"True\"".equals(orignStr)) {
                                grantShareReward(context, 1, platformName);
                            } else {
                                Toast.makeText(context,
                                        R.string.ssdk_oks_share_completed,
                                        Toast.LENGTH_LONG).show();
                                reportPlatformShare(platformName, false);
                            }
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<String, Object>(); // 存放上传的数据
                map.put("userId", userId);
                map.put("deviceId", deviceId);
                map.put("wayNo", 7);
                map.put("coinNum", circleCoins);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    /**
     * 通过书的信息组建可分享的访问网址
     *
     * @param book
     * @return
     */
    public String buildShareUrl(Context context, StoreBook book) {
        // Query pairs are appended in a fixed order with no escaping. A book named "downloadapp",
        // as built by shareApp, gets pageType=download; all others get share. isLock is 1 or 0 and
        // versions is always 1.
        StringBuffer shareUrl = new StringBuffer();
        shareUrl.append(URLS.SHARE_CONTENT_HTML);
        if ("downloadapp".equals(book.getBookName())) {
            shareUrl.append("&pageType=download");
        } else {
            shareUrl.append("&pageType=share");
        }
        shareUrl.append("&guid=");
        shareUrl.append(book.getGUID());
        shareUrl.append("&PressID=");
        shareUrl.append(book.getPressID());
        shareUrl.append("&appType=");
        shareUrl.append("DreamBook(HandDraw).apk");
        shareUrl.append("&bookType=");
        shareUrl.append(book.getBookType());
        shareUrl.append("&pictureID=");
        shareUrl.append(AppUtils.getInstance().getScreenShotsUrl(context));
        shareUrl.append("&isLock=");
        if (book.isSerialLock()) {
            shareUrl.append(1);
        } else {
            shareUrl.append(0);
        }
        shareUrl.append("&versions=");
        shareUrl.append(1);
        shareUrl.append("&series=");
        shareUrl.append(book.getSerialNum());

        return shareUrl.toString();
    }

    /**
     * Same as shareWithCallback with no content-customize callback.
     */
    public void share(Context context, StoreBook book, String coverImagePath,
                      String shareUrl, String shareTitle, String shareType) {
        shareWithCallback(context, book, coverImagePath, shareUrl, shareTitle, shareType, null);
    }

    public void shareWithCallback(Context context, StoreBook book, String coverImagePath,
                                  String shareUrl, String shareTitle, String shareType, ShareContentCustomizeCallback shareCallback) {
        // These are stored before the network check, so a call that returns early still replaces
        // the book and context used by pending callbacks.
        this.book = book;
        this.context = context;
        // 先判断当前的网络是否可用，不可用提示用户网络异常，并返回
        if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        imagePath = coverImagePath;
        OnekeyShare oks = new OnekeyShare();
        // A panel opened from ShareActivity is shown full screen.
        if (context instanceof ShareActivity) {
            oks.setFullScreen(true);
        }
        // The platform count is read before QQ is hidden below.
        if (oks.getPlatformSize() > 0) {
            hasPlatforms = true;
        } else {
            hasPlatforms = false;
        }

        // 过滤掉qq
        oks.addHiddenPlatform(QQ.NAME);
        // 分享标题
        oks.setTitle(shareTitle);
        // titleUrl是标题的网络链接，QQ和QQ空间等使用
        oks.setTitleUrl(shareUrl);
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(MXRConstant.MXR_CORP_NAME);
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(shareUrl);
        if (!TextUtils.isEmpty(shareType)) {
            oks.setPlatform(shareType);
        }
        // A null path or one containing "http" goes through encodeUrl as an image URL; a local
        // path such as the launcher icon file from shareApp is passed as an image file.
        if (null == coverImagePath || coverImagePath.contains("http")) {
            oks.setImageUrl(AppUtils2.getInstance().encodeUrl(coverImagePath));
        } else {// no logo不分享图片的情况下也走这个
            oks.setImagePath(coverImagePath);
        }
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(shareUrl);
        oks.setCallback(new ShareListener(context));
        // The panel may be shown inside this call, before the user, device and coin fields below
        // are filled in; those fields are read later by the reward requests and the coin dialog.
        prepareShareContent(context, book, oks);
        userId = String.valueOf(DatabaseHelper.getInstance(context)
                .getLoginUserId());
        deviceId = UserDeviceStore.getInstance()
                .getDeviceId(context, userId);
        // Reward amounts are read again on each share call; 30 and 100 are passed as the last
        // argument for the friends and circle keys.
        friendsCoins = AppUtils.getInstance().getCoinValue(context, "share_friends", 30);
        circleCoins = AppUtils.getInstance().getCoinValue(context, "share_circle", 100);

        if (shareCallback != null) {
            oks.setShareContentCustomizeCallback(shareCallback);
        }
    }

    /**
     * description：分享面板中加入自定义图标
     * method：调用onekeyshare的setCustomerLogo()方法传递自定义布局相关参数
     *
     * @param context
     * @param book
     * @param coverImagePath
     * @param shareUrl
     * @param shareTitle
     * @param shareType
     * @param imagePath
     * @param shareCallback
     * @param shareMethod
     */
    public void shareWithCustomLogo(Context context, StoreBook book, String coverImagePath,
                                    String shareUrl, String shareTitle, String shareType, final String imagePath,
                                    ShareContentCustomizeCallback shareCallback, final String shareMethod) {
        // Same flow as shareWithCallback, plus two custom icons on the panel. The preference flag
        // is written first, even when there is no network.
        PreferenceUtil.putBoolean(context, ".share_no_upload_img", true);
        this.book = book;
        this.context = context;
        // 先判断当前的网络是否可用，不可用提示用户网络异常，并返回
        if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        this.imagePath = coverImagePath;

        OnekeyShare oks = new OnekeyShare();
        // 自定义的地方
        if (context instanceof ShareActivity) {
            oks.setFullScreen(true);
        }
        // The publish icon reads the stored context and book when clicked, so a later share call
        // changes what it sends. It passes the imagePath parameter, not the cover path, and the
        // shareMethod.
        oks.setCustomerLogo(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.icon_mxq_share),
                context.getResources().getString(R.string.str_dream_group),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShareHelper.this.context, PublishDynamicActivity.class);
                        intent.putExtra("from_where", "from_share");
                        intent.putExtra("method", shareMethod);
                        intent.putExtra("StoreBook", ShareHelper.this.book);
                        intent.putExtra("imagePath", imagePath);
                        ShareHelper.this.context.startActivity(intent);
                        clearPublishPending();
                    }
                });
        // The letter icon uses letterClickListener, which reads userId when clicked.
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share),
                context.getString(R.string.message_tab_letter), letterClickListener);

        // The count is taken after the custom icons were added and before QQ is hidden.
        if (oks.getPlatformSize() > 0) {
            hasPlatforms = true;
        } else {
            hasPlatforms = false;
        }

        // 过滤掉qq
        oks.addHiddenPlatform(QQ.NAME);
        // 分享标题
        oks.setTitle(shareTitle);
        // titleUrl是标题的网络链接，QQ和QQ空间等使用
        oks.setTitleUrl(shareUrl);
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(MXRConstant.MXR_CORP_NAME);
        oks.setSites();
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(shareUrl);
        if (!TextUtils.isEmpty(shareType)) {
            oks.setPlatform(shareType);
        }
        if (null == coverImagePath || coverImagePath.contains("http")) {
            oks.setImageUrl(AppUtils2.getInstance().encodeUrl(coverImagePath));
        } else {// no logo不分享图片的情况下也走这个
            oks.setImagePath(coverImagePath);
        }
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(shareUrl);
        oks.setCallback(new ShareListener(context));
        prepareShareContent(context, book, oks);
        userId = String.valueOf(DatabaseHelper.getInstance(context)
                .getLoginUserId());
        deviceId = UserDeviceStore.getInstance()
                .getDeviceId(context, userId);
        friendsCoins = AppUtils.getInstance().getCoinValue(context, "share_friends", 30);
        circleCoins = AppUtils.getInstance().getCoinValue(context, "share_circle", 100);

        if (shareCallback != null) {
            oks.setShareContentCustomizeCallback(shareCallback);
        }
    }

    /**
     * The stored context must be an Activity. A logged-in user opens PublishDynamicActivity, and
     * that Activity finishes; an image path containing "bookIcon" is sent as "". Otherwise login
     * opens with request code 1 and a slide-up animation.
     */
    private View.OnClickListener publishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils2.getInstance().isLoggedIn(context)) {
                Intent intent = new Intent(context, PublishDynamicActivity.class);
                intent.putExtra("from_where", "from_share");

                intent.putExtra("StoreBook", book);
                intent.putExtra("imagePath", imagePath.contains("bookIcon") ? "" : imagePath);
                context.startActivity(intent);
                ((Activity) context).finish();
                clearPublishPending();
            } else {
                Intent intent = new Intent(context, LoginNewActivity.class);
                ((Activity) context).startActivityForResult(intent, 1);
                ((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
            }
        }
    };

    /**
     * A userId of "0" opens login with type 1 and request code 1. Otherwise LetterFriendsActivity
     * opens with request code 2, so its result returns to the hosting Activity.
     */
    private View.OnClickListener letterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ("0".equals(userId)) {
                Intent intent = new Intent(context, LoginNewActivity.class);
                intent.putExtra("type", 1);
                ((Activity) context).startActivityForResult(intent, 1);
                ((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
            } else {
                Intent intent = new Intent(context, LetterFriendsActivity.class);
                intent.putExtra("image_path", imagePath);
                intent.putExtra("StoreBook", book);
                ((Activity) context).startActivityForResult(intent, 2);
            }
        }
    };

    /**
     * 分享应用下载页面
     *
     * @param context
     */
    public void shareApp(final Context context, final String shareType) {
        // Tracks the event, then builds a book object that exists only to describe the app
        // download page.
        AnalyticsTracker.getInstance(context).trackShareApp();

        StoreBook book = new StoreBook();
        book.setCoverImagePath("about");
        book.setGUID("011C3EEAB8C342559C0A141DC9056B58");
        // This name makes buildShareUrl choose pageType=download.
        book.setBookName("downloadapp");
        book.setBookType("102");
        book.setBookPress("1");
        // ShareListener passes this share type to recordShare.
        book.setSdkShareType(3);

        // The launcher icon is written to disk only when the file is missing; later calls reuse
        // that file as the share image.
        String destFile = MXRConstant.APP_ROOT_PATH + "ic_launcher.png";
        if (!FileUtils.exists(destFile)) {
            Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.ic_launcher);

            BufferedOutputStream out;
            try {
                // If opening or writing the file fails, the error is only printed and sharing goes
                // on with the same path.
                out = new BufferedOutputStream(new FileOutputStream(destFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The share uses the title constant and the caller's platform choice.
        String url = buildShareUrl(context, book);
        share(context, book, destFile,
                url, MXRConstant.SHARE_TITLE, shareType);
    }

    /**
     * 书城跳转请求，H5页面回来后【分享】时带的分享地址
     *
     * @param pressGUID 商品ID
     * @return String
     */
    public String buildBookstoreUrl(String pressGUID) {
        // For example, a pressGUID of "ABC" gives SHARE_BOOKSTORE_HTML followed by
        // "&bookGUID=ABC&tagID=0". The value is not escaped, and tagID is always 0.
        StringBuffer shareUrl = new StringBuffer();
        shareUrl.append(URLS.SHARE_BOOKSTORE_HTML);
        shareUrl.append("&bookGUID=");
        shareUrl.append(pressGUID);
        shareUrl.append("&tagID=0");

        return shareUrl.toString();
    }
}
