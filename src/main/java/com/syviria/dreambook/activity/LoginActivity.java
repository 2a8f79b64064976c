/*
 * Runs the login screen, which offers account login with a mobile number or email plus a password,
 * and QQ, Weibo or WeChat authorization through ShareSDK. Each route posts its credentials to the
 * user service and builds a User from the decoded reply. handleLoginUser then obtains a device id,
 * either reused from UserDeviceStore or generated asynchronously and delivered to onSuccess. It
 * calls the first-login endpoint for new accounts, then binds the device to the user. The bind
 * reply becomes a messageHandler message whose success case saves the user, updates push tags and
 * the app's account type, posts BusLogin, syncs the stored age and finishes with RESULT_OK. With
 * the "hasLogin" switch flag, onCreate parks the database login user id at 0, and the back press,
 * the back button and onDestroy each restore the saved id if no login replaced it.
 */
package com.syviria.dreambook.activity;

import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.HandleMessageHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserCoinStore;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.BindPhoneDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.FindPasswordDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.ToastDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.FindPasswordPopup;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All events land in this one activity: platform authorization callbacks (onComplete, onError,
 * onCancel), device id callbacks (onSuccess, onError(String)), and click and focus listeners. They
 * coordinate only through the activity's fields, so the order in which they run matters.
 */
public class LoginActivity extends AppCompatActivity implements
        PlatformActionListener, View.OnClickListener, GuidGenerator.GuidCallback, View.OnFocusChangeListener {

    /**
     * Source codes compared against loginSource. messageHandler's success branch treats 1, 2 and 5
     * as third-party logins and 4 as account login. onComplete passes the literal 5 for WeChat and
     * loginWithAccount sets 4.
     */
    private final int sourceQq = 1;
    private final int sourceWeibo = 2;
    private final int sourceWechat = 3;
    private final int modeAccount = 1;
    private final int modeEmail = 2;
    private final int modeThird = 3;
    /**
     * Message code that checkRestMxb sends to messageHandler when the server accepts the stored
     * rest count. The handler then shows that count in a toast and zeroes it.
     */
    private final int restCountCode = 93;
    private final String loginTypePhone = "phone";
    /**
     * Request code used for both BindPhoneActivity and RegistActivity. onActivityResult resumes a
     * pending third-party login only when this code returns together with requestBindResult.
     */
    private final int requestBindPhone = 101;
    private final int requestBindResult = 102;

    /**
     * Preferences file "database_isBind". saveIntPref writes each user's bind-phone flag here
     * under the key userId + "phone".
     */
    private SharedPreferences bindPrefs;
    /**
     * Preferences file "first_open", holding a single int. It reads -1 until the first third-party
     * reply sets it to 1, and becomes 2 once a bind-phone prompt has been shown.
     */
    private SharedPreferences firstOpenPrefs;
    /**
     * User being logged in. handleLoginUser assigns it, and onSuccess and the handler read it, so
     * both assume handleLoginUser has already run for this login.
     */
    private User currentUser;
    private PopupClickListener popupListener;
    private ProgressBar loadingProgress;
    private TextView loginButtonText;
    private ImageView qqLoginIcon;
    private ImageView weiboLoginIcon;
    private ImageView wechatLoginIcon;
    private EditText accountInput;
    private EditText passwordInput;
    private Button clearAccountButton;
    private Button clearPasswordButton;
    private RelativeLayout loginButton;
    private TextView forgetPasswordText;
    private TextView registerText;
    private TextView statement;
    private FindPasswordPopup loginPopup;
    private ImageView backgroundImage;
    /**
     * Dialog returned by AppUtils2.showToast through showProgress. It is replaced on each
     * non-empty message, and dismissProgressDialog closes only the latest one.
     */
    private Dialog progressDialog;
    private InputMethodManager inputManager;
    private RelativeLayout dreamerBg;
    private Dialog alertDialog;
    private Dialog bindDialog;
    private CheckCodeDialog loadingDialog;
    /**
     * Shared by showToastDialog and showFindPasswordDialog. dismissWaitingDialog closes whichever
     * of the two was stored last.
     */
    private Dialog messageDialog;
    private View topBar;
    private View emailSource;
    private View phoneSource;
    private View btnCancel;
    private ImageView ivBackLoginRegister;
    /**
     * Prompt shown on a first third-party login of an unbound existing account. onActivityResult
     * dismisses it if it is still up when BindPhoneActivity reports a result.
     */
    private BindPhoneDialog firstLoginDialog;
    /**
     * Holds the reply's user while BindPhoneActivity runs. onActivityResult passes it to
     * handleLoginUser when the activity returns requestBindResult.
     */
    private User pendingUser;

    /**
     * Failed account logins in this screen. After more than three failures the error dialog offers
     * password recovery instead of the server message. Only the account-login success case resets
     * it.
     */
    private int failCount = 0;
    /**
     * Bit mask kept by LoginTextWatcher: bit 1 means the account field is non-empty and bit 2
     * means the password field is non-empty. The login button is enabled only at value 3.
     */
    private int inputState = 0;
    private int loginSource = 0;
    /**
     * Starts as the login user id read from the database. handleLoginUser replaces it with the new
     * user's id, and later steps use it for binding, coin lookup, push tags and BusLogin.
     */
    private String userIdText = "0";
    /**
     * Id that was logged in before this login. The success case removes it from the push tag set
     * before adding the new id.
     */
    private String previousUserId = "0";
    /**
     * Prefill for the account field, taken from the "phoneNumber" intent extra.
     */
    private String presetPhone = "";
    /**
     * Set only on the branch of handleLoginUser that reuses a stored device id. On success it
     * makes the database record this user as the creating user.
     */
    private boolean needBindDevice = false;
    /**
     * waitingPlatform and authCompleted track a third-party authorization. This lets onResume
     * clear the waiting UI when the user comes back without a result.
     */
    private boolean waitingPlatform = false;
    private boolean authCompleted = false;
    /**
     * Time of the last accepted click, used by onClick to ignore taps that come within 800 ms of
     * it.
     */
    private long lastClickTime;
    /**
     * Set when a child activity returns RESULT_OK. finish() then uses no exit animation instead of
     * the slide-down one.
     */
    private Boolean finishWithResult = false;
    /**
     * Holds "hasLogin" when the screen is opened from account switching. It defaults to a non-null
     * value so the equals calls elsewhere never see null.
     */
    private String fromSwitch = "";
    /**
     * Login user id captured in onCreate before the switch flow resets it, so that cancel paths
     * can put it back.
     */
    private int loginUserId = 0;
    /**
     * Passed to JPush when alias and tags are set; its result is ignored.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String s, Set<String> set) {
        }

    };
    /**
     * Receives results forwarded by onRequestPermissionsResult and reacts only to request code
     * 1004.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            if (requestCode == 1004) {
                // The UI work is posted with runOnUiThread, so it runs on the main thread whatever
                // thread delivers the callback.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.setupToolbar();
                        }
                    }
                });

            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            if (requestCode == 1004) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.str_allow_sms_permission,
                                Toast.LENGTH_SHORT).show();
                    }
                });

                // When the permission is permanently denied, a plain retry would not prompt again.
                // A non-cancelable dialog offers to open this app's system details page instead.
                if (PermissionHelper.hasAlwaysDeniedPermission(LoginActivity.this, perms)) {
                    DialogHelper.createBuilder(LoginActivity.this).cancelable(false).canceledOnTouchOutside(false).title(R.string.title_dialog)
                            .titleColor(getResources().getColor(R.color.text_normal_color)).content(R.string.message_permission_sms)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            // 前往应用设置页
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, 999);
                            dialog.dismiss();
                        }
                    }).negativeText(getResources().getString(R.string.btn_dialog_no_permission)).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        }
    };
    /**
     * Created while the activity is constructed, so messages are handled on the main thread.
     * Codes: 1 means device binding succeeded, 2 means login failed, 3 means sync purchases, and
     * restCountCode means show the rest count.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // Every message first closes the progress and waiting dialogs. This includes code
                // 3, which handleLoginUser and onSuccess send before the bind request starts.
                dismissProgressDialog();
                dismissWaitingDialog();
                switch (msg.what) {
                    case 1:
                        // Runs before the user is saved and may later post restCountCode from its
                        // own network reply.
                        checkRestMxb();
                        // Returned as the result data. For new third-party accounts (isExists
                        // false) it carries getCoinType 2.
                        Intent intent = new Intent();
                        switch (loginSource) {
                            case 1:
                                if (!currentUser.isExists()) {
                                    intent.putExtra("getCoinType", 2);
                                }
                                currentUser.setAccountSource(1);
                                break;
                            case 2:
                                if (!currentUser.isExists()) {
                                    intent.putExtra("getCoinType", 2);
                                }
                                currentUser.setAccountSource(2);
                                break;
                            // Account login: closes every dialog this screen may have opened,
                            // resets the failure counter and sets no account source.
                            case 4:
                                hideLoading();
                                dismissAlertDialog();
                                dismissLoadingDialog();
                                dismissBindDialog();

                                // A null or empty image path is replaced with an empty string
                                // before the user is saved.
                                if (TextUtils.isEmpty(currentUser.getImagePath())) {
                                    currentUser.setImagePath("");
                                }
                                failCount = 0;
                                break;
                            case 5:
                                if (!currentUser.isExists()) {
                                    intent.putExtra("getCoinType", 2);
                                }
                                currentUser.setAccountSource(5);
                                break;
                        }

                        // All stored users are logged out first, then currentUser is saved with
                        // the login flag and isRealLogin 1.
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(LoginActivity.this);
                        dbHelper.logoutUsers();
                        currentUser.setLogin(true);
                        // userIdText already holds the new user's id here, so the hot point count
                        // is read for that user.
                        currentUser.setDeltaHotPointCount(UserCoinStore.getInstance().getHotPointCount(LoginActivity.this, userIdText));
                        currentUser.setIsRealLogin(1);

                        dbHelper.saveUser(currentUser);

                        // The push tag set swaps the previous user's id for the new one. For
                        // example, with previous "0" and new "42", "0" is removed and "42" is
                        // added before setAliasAndTags runs.
                        Set<String> allKeys = ((MainApplication) getApplication()).getSelectedKeys();
                        allKeys.remove(previousUserId);

                        allKeys.add(userIdText);
                        //JPush Register
                        JPushInterface.setAliasAndTags(getApplicationContext(), "dds", allKeys, aliasCallback);
                        // The app account type comes from the user: the ECNU type becomes an ECNU
                        // account and is marked logged in; otherwise a user not authorized for 1
                        // gets UN_KNOW without a logged-in flag; everything else becomes a related
                        // account marked logged in.
                        if (currentUser != null && (currentUser.getType() == MXRConstant.ACCOUNT_TYPE.ECNU_ACCOUNT)) {
                            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT);
                            ((MainApplication) getApplication()).setLoggedIn(true);
                        } else if (!DatabaseHelper.getInstance(LoginActivity.this).isAuthorized(currentUser.getUserID(), 1)) {

                            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);

                        } else {
                            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
                            ((MainApplication) getApplication()).setLoggedIn(true);
                        }

                        if (needBindDevice) {
                            DatabaseHelper.getInstance(LoginActivity.this).updateCreaterUserId(String.valueOf(userIdText));
                        }

                        // userIdText comes from User.getUserID, so it parses back to the numeric
                        // id.
                        EventBus.getInstance().post(new BusLogin(Integer.parseInt(userIdText), currentUser.getDeviceId()));

                        AppUtils2.getInstance().reportUserStatistics(LoginActivity.this, currentUser);

                        //提示登录成功
                        ToastUtil.makeText(getResources().getString(R.string.login_success)).show();
                        //隐藏加载的进度条
                        LoginActivity.this.hideLoading();

                        // A stored age counts as missing when it is null, empty, "0", "-1" or
                        // contains a dash.
                        String savedAge = DatabaseHelper.getInstance(LoginActivity.this).getLoginUserExtStr2();
                        // In the switch flow a missing age opens the age picker and finishes.
                        // Control still falls through to the common setResult and finish below.
                        if (fromSwitch.equals("hasLogin")) {
                            if (savedAge == null || savedAge.contains("-") || savedAge.equals("") || savedAge.equals("0") || savedAge.equals("-1")) {
                                Intent intentSelectAge = new Intent(LoginActivity.this, SelecteAgeActivity.class);
                                intentSelectAge.putExtra("from", "login");
                                startActivity(intentSelectAge);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        } else {
                            // Outside the switch flow, the locally stored "user_age" is copied
                            // into the database and posted to the server without waiting for the
                            // reply.
                            if (savedAge == null || savedAge.contains("-") || savedAge.equals("") || savedAge.equals("0") || savedAge.equals("-1")) {
                                final String age = PreferenceUtil.getString(LoginActivity.this, "user_age");
                                DatabaseHelper.getInstance(LoginActivity.this).updateLoginUserExtStr2(age);
                                MxrJsonRequest saveAge = new MxrJsonRequest(Request.Method.POST, URLS.SAVE_AGE, null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (ResponseChecker.hasError(response)) {
                                            return;
                                        }
                                        String result = response.optString("Header");
                                        try {
                                            JSONObject resultObj = new JSONObject(result);
                                            String errCode = resultObj.getString("ErrCode");
                                            Integer.parseInt(errCode);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        LogUtil.logDebug("error");
                                    }
                                }) {
                                    @Override
                                    public byte[] getBody() {

                                        HashMap<String, Object> params = new HashMap();
                                        // Login replies map ages above 15 to "15+", and this maps
                                        // that back to "16" for the upload. For example, a reply
                                        // age of 18 is stored as "15+" and sent as "16", while
                                        // "12" is sent unchanged.
                                        if (age.equals("15+")) {
                                            params.put("age", "16");
                                        } else {
                                            params.put("age", age);
                                        }
                                        return encodeBody(params);
                                    }
                                };
                                RequestQueueManager.getInstance().add(saveAge);
                            }
                        }
                        // Both success paths end here with RESULT_OK and the intent built above.
                        LoginActivity.this.setResult(RESULT_OK, intent);
                        LoginActivity.this.finish();

                        break;
                    case 2:
                        // Failure restores the login button and shows a generic failure toast. The
                        // user stays on this screen.
                        hideLoading();
                        Toast.makeText(LoginActivity.this, R.string.str_login_failed, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Sent before the bind request, so the purchase sync starts with the
                        // device id chosen in handleLoginUser and the new user id.
                        PurchaseManager.getInstance().updateSyncState(currentUser.getDeviceId(), userIdText, true, null);
                        break;
                    case restCountCode:
                        // After the toast, the stored count is zeroed, so the next checkRestMxb
                        // returns early.
                        int restCount = PreferenceUtil.getInt(LoginActivity.this, "rest_count");
                        Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.getrest_mxb, restCount), Toast.LENGTH_SHORT).show();
                        PreferenceUtil.putInt(LoginActivity.this, "rest_count", 0);
                        break;
                }
            }
        }
    };

    private String readText(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * Posts the authorized platform's stored user data to the third-party login endpoint. The
     * reply either continues straight into handleLoginUser or first detours through a bind-phone
     * prompt.
     */
    private void requestThirdPartyLogin(final int source, final Platform plat) {
        // Without a connected network, no request is made and only a message is shown.
        if (DataServiceFacade.getInstance().findConnectedNetwork(LoginActivity.this) == null) {
            showProgress(getString(R.string.network_error));
            return;
        }
        String url = URLS.USER_URL + "/login/tpos";
        MxrJsonRequest loginRequest = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A server-side error shows its message and closes the dialogs. No user is
                        // built.
                        if (ResponseChecker.hasError(response)) {
                            ResponseHeader header = ResponseChecker.getHeader(response);
                            dismissProgressDialog();
                            dismissWaitingDialog();
                            AppUtils2.getInstance().showToast(LoginActivity.this,
                                    header.getErrMsg());
                            return;
                        }
                        // On the very first reply (no stored state, -1) the state becomes 1. This
                        // enables the one-time bind-phone prompts below.
                        if (getFirstOpenState() == -1) {
                            if (getFirstOpenState() != 2) {
                                setFirstOpenOne();
                            }
                        }
                        String data = ResponseDecoder.decode(response.optString("Body"));

                        User user = new User();
                        try {
                            JSONObject result = new JSONObject(data);

                            user.setUserBackCode(0);
                            user.setUserID(result.optInt("userId"));

                            // isExists 1 marks an existing account. A new one later triggers the
                            // first-login request and the getCoinType extra.
                            if (result.optInt("isExists") == 1) {
                                user.setExists(true);
                            } else {
                                user.setExists(false);
                            }

                            int grade = result.optInt("userGrade");
                            int userId = user.getUserID();
                            // The grade is stored keyed by the user id.
                            AppUtils.getInstance().saveIntByKey(LoginActivity.this, grade, userId);

                            user.setName(result.optString("userNickName"));
                            user.setImagePath(result.optString("userIcon"));
                            user.setGender(parseIntSafe(result.optString("userSex")));
                            String age = result.optString("age");
                            // Ages above 15 collapse to "15+". For example, "17" becomes "15+" and
                            // "9" stays "9". An empty age leaves the user's age unset.
                            if (StringUtils.isNotEmpty(age)) {
                                if (Integer.parseInt(age) > 15) {
                                    age = "15+";
                                }
                                user.setAge(age);
                            }
                            user.setBindPhone(result.optString("userMobile"));
                            user.setIsBindPhone(result.optInt("IsBindPhone"));
                            user.setIsperExists(result.optInt("isExists"));
                            // Set before handleLoginUser so that the handler's success switch
                            // knows which source to record.
                            loginSource = source;
                            // For example, user 42 with IsBindPhone 1 stores 1 under the key
                            // "42phone".
                            saveIntPref(userId + "phone", user.getIsBindPhone());
                            // Login proceeds directly when the phone is bound or the first-open
                            // state is not 1. Otherwise an unbound new account (isExists not 1)
                            // goes to BindPhoneActivity with a skip option, and an unbound
                            // existing account gets BindPhoneDialog. Both prompt paths store state
                            // 2, so later logins skip them.
                            if (user.getIsBindPhone() > 0 || user.getIsperExists() != 1 || getFirstOpenState() != 1) {
                                if (user.getIsBindPhone() > 0 || getFirstOpenState() != 1) {
                                    handleLoginUser(user);
                                } else {
                                    setFirstOpenTwo();
                                    pendingUser = user;
                                    Intent toBindPhone = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                    toBindPhone.putExtra("show_skip", true);
                                    toBindPhone.putExtra("userId", user.getUserID());
                                    // The user is parked in pendingUser, and the login resumes in
                                    // onActivityResult.
                                    startActivityForResult(toBindPhone, requestBindPhone);
                                }
                            } else {
                                setFirstOpenTwo();
                                firstLoginDialog = new BindPhoneDialog(LoginActivity.this, user);
                                firstLoginDialog.show();
                            }

                        } catch (JSONException e) {
                            // A malformed body closes the waiting dialog and shows a network error
                            // toast.
                            e.printStackTrace();

                            dismissWaitingDialog();
                            AppUtils2.getInstance().showToast(LoginActivity.this, getString(R.string.network_errors));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                dismissWaitingDialog();

                // handleNetworkError returns false when it did not handle the error itself. Only
                // then is the generic toast shown.
                if (!MxrJsonRequest.handleNetworkError(LoginActivity.this, error)) {
                    AppUtils2.getInstance().showToast(LoginActivity.this, getString(R.string.network_errors));
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                // sourceWeibo maps to "WB", source 5 maps to "WX", and any other source is sent as
                // "QQ".
                String thirdPartyType = "QQ";
                if (source == sourceWeibo) {
                    thirdPartyType = "WB";
                } else if (source == 5) {
                    thirdPartyType = "WX";
                }
                HashMap<String, Object> params = new HashMap();
                params.put("userToken", plat.getDb().getUserId());
                params.put("source", thirdPartyType);
                params.put("nickName", plat.getDb().getUserName());
                // The platform's gender string is converted to "1" or "0" by convertGender.
                params.put("sex", convertGender(plat.getDb().getUserGender()));
                params.put("icon", plat.getDb().getUserIcon());
                return encodeBody(params);
            }

        };
        RequestQueueManager.getInstance().add(loginRequest);
    }

    /**
     * Called for accounts that did not exist before. It reports the first login with this device
     * and, only on success, goes on to bind the device using userIdText, which handleLoginUser set
     * to the same user.
     */
    private void requestFirstLogin(final int userId, final String deviceId) {
        String url = URLS.FIRST_LOGIN;
        MxrJsonRequest firstLoginRequest = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A server error shows a failure toast and stops. The device is not bound
                        // and no handler message is sent.
                        if (ResponseChecker.hasError(response)) {
                            Toast.makeText(LoginActivity.this, R.string.str_login_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        bindDeviceWithHint(userIdText, deviceId);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");

                MxrJsonRequest.handleNetworkError(LoginActivity.this, error);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap();
                params.put("userId", userId);
                params.put("deviceId", deviceId);

                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(firstLoginRequest);
    }

    /**
     * Inflates a toast-style layout into a ToastDialog stored in messageDialog. Tapping its
     * background or outside closes it.
     */
    private void showToastDialog(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_toast_layout, null);
        TextView txtContent = (TextView) view.findViewById(R.id.txt_toastcontent);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.dialog_background);
        txtContent.setText(text);
        messageDialog = new ToastDialog(context);
        messageDialog.setContentView(view);
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        authCompleted = false;
        waitingPlatform = false;
        dismissWaitingDialog();
    }

    private void clearInput(EditText editText, Button clearButton) {
        editText.setText("");
        clearButton.setVisibility(View.GONE);
    }

    /**
     * Forces a fresh authorization: any valid stored auth is removed first. showUser(null) then
     * requests the current user, and the outcome arrives in onComplete, onError or onCancel.
     */
    private void authorizePlatform(Platform platform) {
        waitingPlatform = true;
        if (platform.isAuthValid()) {
            platform.removeAccount(true);
        }

        platform.setPlatformActionListener(this);
        platform.SSOSetting(true);
        platform.showUser(null);

        // The progress dialog is swapped for the waiting dialog that dismissWaitingDialog later
        // closes.
        dismissProgressDialog();
        showToastDialog(LoginActivity.this, getString(R.string.logining_message));
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        authCompleted = true;
        waitingPlatform = false;
        int source = sourceQq;
        // Any platform other than QQ, Weibo or WeChat returns without a login request.
        if (QQ.NAME.equals(platform.getName())) {
            source = sourceQq;
        } else if (SinaWeibo.NAME.equals(platform.getName())) {
            source = sourceWeibo;
        } else if (Wechat.NAME.equals(platform.getName())) {
            source = 5;
        } else
            return;

        requestThirdPartyLogin(source, platform);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        authCompleted = false;
        waitingPlatform = false;
        dismissWaitingDialog();
    }

    /**
     * commit writes synchronously, so the flag is on disk before the login continues.
     */
    private void saveIntPref(String name, int value) {
        SharedPreferences.Editor editor = bindPrefs.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    @TargetApi(19)
    private void setStatusBarTranslucent(boolean compat) {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (compat) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }

    /**
     * The clear button is shown only when the field has focus and holds text.
     */
    private void updateClearButton(boolean hasFocus, String text, Button button) {
        if (hasFocus && !TextUtils.isEmpty(text)) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the database's login user id. The switch flow sets it to 0 in onCreate and restores
     * the saved id on cancel.
     */
    private void resetLoginUser(int id) {
        DatabaseHelper.getInstance(LoginActivity.this).updateLoginUserId(id);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_login_account:
                updateClearButton(hasFocus, readText(accountInput), clearAccountButton);
                String account = readText(accountInput);
                // When the account field loses focus holding a valid contact, that account is
                // remembered for later.
                if (!hasFocus && AppUtils2.getInstance().isValidContact(account)) {
                    AppUtils.getInstance().addUserAccount(LoginActivity.this, account);
                }
                break;
            case R.id.et_login_password:
                updateClearButton(hasFocus, readText(passwordInput), clearPasswordButton);
                break;
        }

    }

    private void focusInput(EditText editText) {
        editText.requestFocus();
    }

    private void bindDeviceWithHint(final String userId, final String deviceId) {
        bindDeviceToUser(userId, deviceId);
    }

    /**
     * Only "m" maps to "1". Null, empty or any other value maps to "0".
     */
    private String convertGender(String gender) {
        if (!TextUtils.isEmpty(gender) && gender.equals("m")) {
            return "1";
        } else {
            return "0";
        }
    }

    private void readIntentExtras() {
        Intent extras = getIntent();
        // Values are copied only when present, so presetPhone and fromSwitch keep their non-null
        // defaults.
        if (extras != null) {
            if (extras.getStringExtra("phoneNumber") != null) {
                presetPhone = extras.getStringExtra("phoneNumber");
            }
            if (extras.getStringExtra("fromswitch") != null) {
                fromSwitch = extras.getStringExtra("fromswitch");
            }
        }
    }

    private int parseIntSafe(String originStr) {
        // TextUtils.isDigitsOnly rejects signs, so "-1" gives 0. Overflowing input such as
        // "99999999999" passes the digit check, then parseInt throws and the method returns 0.
        // "12" gives 12.
        if (TextUtils.isDigitsOnly(originStr)) {
            try {
                return Integer.parseInt(originStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private void initViews() {
        // Input views are set up first because they read presetPhone, which readIntentExtras has
        // already filled.
        initInputViews();
        statement = (TextView) findViewById(R.id.tv_shengming);
        SpannableStringBuilder sp = new SpannableStringBuilder(statement.getText().toString());
        // The first 9 characters keep their color. For example, a 20-character statement gets
        // green and underline on characters 9 to 19.
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green_light)), 9,
                statement.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new UnderlineSpan(), 9,
                statement.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        statement.setText(sp);
        statement.setOnClickListener(LoginActivity.this);

        topBar = findViewById(R.id.status_bar);
        emailSource = findViewById(R.id.btn_get_from_email);
        phoneSource = findViewById(R.id.btn_get_from_phone);
        btnCancel = findViewById(R.id.btn_cancel);
        ivBackLoginRegister = (ImageView) findViewById(R.id.btn_back_login_register);
        registerText = (TextView) findViewById(R.id.tv_register);
        backgroundImage = (ImageView) findViewById(R.id.iv_screen_bg);
        dreamerBg = (RelativeLayout) findViewById(R.id.rl_dreamer_bg);
        backgroundImage.setOnClickListener(LoginActivity.this);
        emailSource.setOnClickListener(LoginActivity.this);
        phoneSource.setOnClickListener(LoginActivity.this);
        btnCancel.setOnClickListener(LoginActivity.this);
        ivBackLoginRegister.setOnClickListener(LoginActivity.this);
        dreamerBg.setOnClickListener(LoginActivity.this);

        // From API 19 the status bar is translucent, so a spacer view sized to the status bar
        // height keeps the content below it. Older versions hide the spacer.
        if (Build.VERSION.SDK_INT >= 19) {
            setStatusBarTranslucent(true);
            topBar.setVisibility(View.VISIBLE);
            int statusBarHeight = AppUtils2.getInstance().getStatusBarHeight(LoginActivity.this);
            topBar.getLayoutParams().height = statusBarHeight;
            Log.e("height", statusBarHeight + "");
            topBar.setLayoutParams(topBar.getLayoutParams());
        } else {
            topBar.setVisibility(View.GONE);
        }
        // From API 23 the layout extends under a transparent status bar with dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(0x0);
        }
    }

    private void initInputViews() {
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loginButtonText = (TextView) findViewById(R.id.tv_login);
        qqLoginIcon = (ImageView) findViewById(R.id.iv_login_qq);
        weiboLoginIcon = (ImageView) findViewById(R.id.iv_login_sina_weibo);
        wechatLoginIcon = (ImageView) findViewById(R.id.iv_login_wechat);
        qqLoginIcon.setOnClickListener(LoginActivity.this);
        weiboLoginIcon.setOnClickListener(LoginActivity.this);
        wechatLoginIcon.setOnClickListener(LoginActivity.this);
        accountInput = (EditText) findViewById(R.id.et_login_account);
        // The prefill is set before the text watchers are attached, so it sets no inputState bit
        // here.
        accountInput.setText(presetPhone);
        passwordInput = (EditText) findViewById(R.id.et_login_password);
        clearAccountButton = (Button) findViewById(R.id.btn_login_del1);
        clearPasswordButton = (Button) findViewById(R.id.btn_login_del2);

        clearAccountButton.setOnClickListener(LoginActivity.this);
        clearPasswordButton.setOnClickListener(LoginActivity.this);

        accountInput.setOnFocusChangeListener(LoginActivity.this);
        passwordInput.setOnFocusChangeListener(LoginActivity.this);

        loginButton = (RelativeLayout) findViewById(R.id.btn_login);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forget_password);
        forgetPasswordText.getPaint().setAntiAlias(true);
        registerText = (TextView) findViewById(R.id.tv_register);
        registerText.setOnClickListener(LoginActivity.this);
        accountInput.addTextChangedListener(new LoginTextWatcher(1));
        passwordInput.addTextChangedListener(new LoginTextWatcher(2));
        loginButton.setOnClickListener(LoginActivity.this);
        forgetPasswordText.setOnClickListener(LoginActivity.this);
        // The button starts disabled and dimmed until both fields hold text.
        loginButton.setEnabled(false);
        loginButtonText.setTextColor(getResources().getColor(R.color.white_7));
    }

    /**
     * Each instance watches one field, where fieldIndex 1 is the account and 2 is the password. It
     * keeps inputState and the clear buttons in step with the text.
     */
    class LoginTextWatcher implements TextWatcher {
        private int fieldIndex = 0;

        public LoginTextWatcher(int num) {
            fieldIndex = num;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This catches account text that no watcher saw, such as the prefill. For example,
            // with a prefilled account, typing the first password character sets bit 1 here and
            // bit 2 below, giving 3.
            if (!TextUtils.isEmpty(accountInput.getText().toString())) {
                inputState = inputState | 1;
            }
            switch (fieldIndex) {
                case 1:
                    if (!TextUtils.isEmpty(s)) {
                        clearAccountButton.setVisibility(View.VISIBLE);
                        inputState = inputState | 1;
                    } else {
                        clearAccountButton.setVisibility(View.GONE);
                        // The bit is subtracted only when set, so inputState never drops below 0.
                        // For example, 3 with the account emptied becomes 2.
                        if ((inputState & 1) == 1) {
                            inputState = inputState - 1;
                        }
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(s)) {
                        clearPasswordButton.setVisibility(View.VISIBLE);
                        inputState = inputState | 2;
                    } else {
                        clearPasswordButton.setVisibility(View.GONE);
                        if ((inputState & 2) == 2) {
                            inputState = inputState - 2;
                        }
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // State 3 enables the button with full-white text, and state 0 disables it with dim
            // text. States 1 and 2 only disable it and keep the current color, so emptying one of
            // two filled fields leaves bright text on a disabled button.
            if (inputState == 3) {
                loginButton.setEnabled(true);
                loginButtonText.setTextColor(LoginActivity.this.getResources().getColor(R.color.white_100));
            } else if (inputState == 0) {
                loginButton.setEnabled(false);
                loginButtonText.setTextColor(LoginActivity.this.getResources().getColor(R.color.white_7));
            } else {
                loginButton.setEnabled(false);
            }
        }
    }

    private void dismissWaitingDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * Reports a locally stored rest count to the server. With a count of 0 or no stored time,
     * nothing is sent.
     */
    private void checkRestMxb() {
        final int restCount = PreferenceUtil.getInt(this, "rest_count");
        final String time = PreferenceUtil.getString(this, "rest_time");
        if (restCount == 0 || time == null) {
            return;
        }
        String url = URLS.GET_REST_MXB;
        MxrJsonRequest reguest = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            return;
                        }
                        String resultStr = response.optString("Header");
                        try {
                            JSONObject resultObj = new JSONObject(resultStr);
                            String errCode = resultObj.getString("ErrCode");
                            // Only ErrCode "0" triggers the toast. The handler then zeroes the
                            // count.
                            if (errCode.equals("0")) {
                                messageHandler.sendEmptyMessage(restCountCode);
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
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                // The body carries the count, type 1 and the stored time under "seconds".
                map.put("coin", restCount);
                map.put("type", 1);
                map.put("seconds", time);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().add(reguest);
    }


    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void dismissBindDialog() {
        if (bindDialog != null && bindDialog.isShowing()) {
            bindDialog.dismiss();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void hideLoading() {
        // Restores the idle login button. Clickable is re-enabled here and cleared in showLoading,
        // so taps cannot start a second request while one is loading.
        loadingProgress.setVisibility(View.GONE);
        loginButtonText.setText(R.string.login_message);
        loginButton.setClickable(true);
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        loginButtonText.setText(R.string.login_now);
        loginButton.setClickable(false);
    }

    //获得首开状态
    private int getFirstOpenState() {
        // Returns -1 when nothing has been written yet.
        return firstOpenPrefs.getInt("first_open", -1);
    }

    //如果是第一次启动,置为1
    private void setFirstOpenOne() {
        SharedPreferences.Editor editor = firstOpenPrefs.edit();
        editor.putInt("first_open", 1);
        editor.commit();
    }

    private void setFirstOpenTwo() {
        // State 2 records that a bind-phone prompt was shown. The checks in requestThirdPartyLogin
        // need state 1 to prompt again.
        SharedPreferences.Editor editor = firstOpenPrefs.edit();
        editor.putInt("first_open", 2);
        editor.commit();
    }

    private void hideKeyboard() {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService
                (Context.INPUT_METHOD_SERVICE);
        // Proceeds only when the input method is active and a focused view with a window token
        // exists, so the call has a window to act on.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //找回密码popwindow的点击监听
    class PopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    break;
                case R.id.tv_findpassword_phone:
                    showDialogForType(2);
                    break;
                case R.id.tv_findpassword_email:
                    showFindPasswordDialog();
                    break;
                default:
                    return;
            }
            loginPopup.dismiss();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Stored in bindDialog so that the handler's success case can close it.
     */
    public void showDialogForType(int type) {
        dismissWaitingDialog();
        bindDialog = new ResetPasswordDialog(LoginActivity.this, type);
        bindDialog.show();
    }

    public void openWebsite(Context context, String url, String title) {
        // An empty or null URL opens nothing.
        if (!TextUtils.isEmpty(url)) {
            WebsiteViewDialog dialog = new WebsiteViewDialog(context, url, title);
            dialog.show();
        }
    }

    /**
     * 登录成功后保存用户信息,并与设备绑定
     */
    public void handleLoginUser(User user) {
        // The login user id is read before being replaced and becomes previousUserId. A new device
        // id is generated when the app reports a logged-in state or no device id is stored for
        // "0". Otherwise the stored id is reused immediately, with message 3 and first-login or
        // binding following at once.
        if (user != null) {
            currentUser = user;
            userIdText = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
            // Runs once for the user that was logged in before this login.
            HandleMessageHelper.handleMessageOnce(this, userIdText);

            previousUserId = userIdText;

            String exsitDeviceId = UserDeviceStore.getInstance().getDeviceId(this, "0");
            if (AppUtils2.getInstance().isLoggedIn(this) || TextUtils.isEmpty(exsitDeviceId)) {
                userIdText = String.valueOf(user.getUserID());
                // The result arrives asynchronously in onSuccess or onError(String), which
                // continue the login.
                DataServiceFacade.getInstance().generateGuid(this, "2",
                        AppUtils2.getInstance().getDeviceInfo());
            } else {
                userIdText = String.valueOf(user.getUserID());
                user.setDeviceId(exsitDeviceId);
                messageHandler.sendEmptyMessage(3);
                if (!currentUser.isExists()) {
                    requestFirstLogin(currentUser.getUserID(), exsitDeviceId);
                } else {
                    bindDeviceWithHint(userIdText, exsitDeviceId);
                }

                // Marks that the stored device id was reused, so the success case updates the
                // creating user id.
                needBindDevice = true;
            }

        } else {
            // A null user ends the attempt with a network message.
            dismissWaitingDialog();
            hideLoading();
            showProgress(getResources().getString(R.string.network_ill));
        }
    }

    @Override
    public void onError(final String error) {
        // Device id generation failed, so the login stops with a failure toast and restored UI.
        // The UI work goes through runOnUiThread, so it runs on the main thread whatever thread
        // calls back.
        dismissWaitingDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Toast.makeText(LoginActivity.this, R.string.str_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
        LogUtil.logDebug(error);
    }

    //使用邮箱或手机号码进行登陆
    public void loginWithAccount(final String account, final String psw) {
        // Without a network the loading state shown by the click handler is undone.
        if (DataServiceFacade.getInstance().findConnectedNetwork(LoginActivity.this) == null) {
            hideLoading();
            showProgress(getString(R.string.network_error));
            return;
        }
        boolean isMobile = AppUtils2.getInstance().isValidMobile(account);
        // The same mobile check in getBody picks "mobile" or "email" as the body key, so the
        // endpoint and the body always agree.
        String url = isMobile == true ? URLS.USER_URL + "/login/mobile" : URLS.USER_URL + "/login/email";
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    //隐藏界面的loading
                    hideLoading();
                    ResponseHeader header = ResponseChecker.getHeader(response);
                    dismissWaitingDialog();
                    // Pre-increment means the first three failures show the server's message, and
                    // the fourth and each later one offer password recovery instead.
                    if (++failCount > 3) {
                        DialogHelper.createBuilder(LoginActivity.this).cancelable(false)
                                .content(R.string.whether_forget_password).positiveText(getResources().getString(R.string.forget_password))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        //进入找回密码界面
                                        showDialogForType(2);
                                    }
                                }).negativeText(getResources().getString(R.string.str_cancel))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        return;
                    }
                    //登录失败请重试
                    DialogHelper.createBuilder(LoginActivity.this).cancelable(false)
                            .content(header.getErrMsg())
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }
                String data = ResponseDecoder.decode(response.optString("Body"));
                User user = new User();
                try {
                    JSONObject result = new JSONObject(data);

                    // The reply fields are copied onto a fresh User. The account and password used
                    // are stored on it as well.
                    user.setUserBackCode(0);
                    user.setUserID(result.optInt("userId"));
                    user.setName(result.optString("userNickName"));
                    user.setImagePath(result.optString("userIcon"));
                    user.setGender(parseIntSafe(result.optString("userSex")));
                    int grade = result.optInt("userGrade");
                    int userID = user.getUserID();
                    AppUtils.getInstance().saveIntByKey(LoginActivity.this, grade, userID);
                    String age = result.optString("age");
                    if (StringUtils.isNotEmpty(age)) {
                        // Same collapse as in third-party login: ages above 15 become "15+".
                        if (Integer.parseInt(age) > 15) {
                            age = "15+";
                        }
                        user.setAge(age);
                    }
                    user.setBindPhone(result.optString("userMobile"));
                    user.setUserAuthority(result.optInt("userAuthority"));
                    user.setUserPressIds(result.optString("userPressIds"));
                    user.setAccount(account);
                    user.setPsw(psw);
                    // Account logins are always treated as existing, so handleLoginUser binds the
                    // device directly without the first-login request.
                    user.setExists(true);
                    loginSource = 4;
                    handleLoginUser(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissWaitingDialog();

                    hideLoading();

                    AppUtils2.getInstance().showToast(LoginActivity.this, getString(R.string.network_errors));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                dismissWaitingDialog();
                // Transport errors restore the button, and handleNetworkError gets the first
                // chance to report them.
                hideLoading();
                if (!MxrJsonRequest.handleNetworkError(LoginActivity.this, error)) {
                    AppUtils2.getInstance().showToast(LoginActivity.this, getString(R.string.network_errors));
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap();
                boolean isMobile = AppUtils2.getInstance().isValidMobile(account);
                if (isMobile) {
                    params.put("mobile", account);
                } else {
                    params.put("email", account);
                }
                params.put("pwd", psw);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);

    }

    //弹出找回密码方式选择框
    public void showForgetPasswordPopup() {
        // Shows the dim background first. The popup's dismiss listener hides it again.
        backgroundImage.setVisibility(View.VISIBLE);
        openforgetPwdPopup(forgetPasswordText);
    }

    /**
     * 绑定deviceId到UserId
     */
    @Override
    public void onSuccess(String deviceId) {
        // currentUser must already be set by handleLoginUser. Message 3 starts the purchase sync
        // before the first-login or bind request.
        currentUser.setDeviceId(deviceId);
        messageHandler.sendEmptyMessage(3);

        if (!currentUser.isExists()) {
            requestFirstLogin(currentUser.getUserID(), deviceId);
        } else {
            bindDeviceWithHint(userIdText, deviceId);
        }
    }

    //设备与用户id进行绑定
    public void bindDeviceToUser(final String id, final String deviceId) {
        String url = URLS.BIND_DEVICE;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            messageHandler.sendEmptyMessage(2);
                            return;
                        }
                        String result = response.optString("Header");
                        try {
                            JSONObject resultObj = new JSONObject(result);
                            String errCode = resultObj.getString("ErrCode");
                            int error = Integer.parseInt(errCode);
                            if (error == 0) {
                                messageHandler.sendEmptyMessage(1);
                            } else {
                                messageHandler.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            messageHandler.sendEmptyMessage(2);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                messageHandler.sendEmptyMessage(2);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap();
                params.put("userId", id);
                params.put("deviceId", deviceId);

                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }


    //弹出邮箱找回密码对话框
    public void showFindPasswordDialog() {
        dismissWaitingDialog();

        // Reuses messageDialog, so dismissWaitingDialog also closes this dialog.
        messageDialog = new FindPasswordDialog(LoginActivity.this);
        messageDialog.show();
    }


    public void showProgress(String message) {
        // An empty message shows nothing and leaves the previous progressDialog reference in
        // place.
        if (!TextUtils.isEmpty(message)) {
            progressDialog = AppUtils2.getInstance()
                    .showToast(LoginActivity.this, message);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is chosen after super.finish: a slide-down normally, none when
        // finishing because a child returned RESULT_OK.
        if (!finishWithResult) {
            overridePendingTransition(0, R.anim.anim_login_down);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK passes its data up and closes this screen too. Result code
        // 101 fills the account field from the "phoneNumber" extra.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finishWithResult = true;
            finish();
        } else if (resultCode == 101) {
            String phoneNumber = data.getStringExtra("phoneNumber");
            accountInput.setText(phoneNumber);
        }
        // A bind-phone result closes a still-showing prompt and continues the parked third-party
        // login.
        if (requestCode == requestBindPhone && resultCode == requestBindResult) {
            if (firstLoginDialog != null && firstLoginDialog.isShowing()) {
                firstLoginDialog.dismiss();
            }
            handleLoginUser(pendingUser);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        hideKeyboard();
        // Cancelling tells listeners the login failed.
        EventBus.getInstance().post(new BusLoginFail());
        int resetLoginUserId = DatabaseHelper.getInstance(LoginActivity.this).getLoginUserId();
        // A database login id that is still 0 means no new login was saved during the switch flow.
        // The id captured in onCreate is written back and the switch preferences are cleared.
        if (fromSwitch.equals("hasLogin") && resetLoginUserId == 0) {//如果是从切换账号界面获取的登录,并且用户取消登录,更改logInUserId为0的用户信息
            resetLoginUser(loginUserId);
            PreferenceUtil.putInt(LoginActivity.this, "login_user_id", 0);
            PreferenceUtil.putBoolean(LoginActivity.this, "need_rest", false);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Taps within 800 ms of the last accepted tap are ignored. Ignored taps do not move the
        // window, so taps at 1000 and 1500 ms count once and a tap at 1900 ms counts again.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.btn_back_login_register:
                // Same restore as onBackPressed, followed by the same failure event and
                // RESULT_CANCELED.
                int resetLoginUserId = DatabaseHelper.getInstance(LoginActivity.this).getLoginUserId();
                if (fromSwitch.equals("hasLogin") && resetLoginUserId == 0) {//如果是从切换账号界面获取的登录,并且用户取消登录,更改logInUserId为0的用户信息
                    resetLoginUser(loginUserId);
                    PreferenceUtil.putInt(LoginActivity.this, "login_user_id", 0);
                    PreferenceUtil.putBoolean(LoginActivity.this, "need_rest", false);
                }
                hideKeyboard();
                EventBus.getInstance().post(new BusLoginFail());
                LoginActivity.this.setResult(RESULT_CANCELED);
                LoginActivity.this.finish();
                break;
            case R.id.btn_login_del1: //点击账号后的删除按钮 ,清除
                clearInput(accountInput, clearAccountButton);
                break;
            case R.id.btn_login_del2: //点击密码后的删除按钮,清除
                clearInput(passwordInput, clearPasswordButton);
                break;
            case R.id.tv_register:
                Intent intent = new Intent(LoginActivity.this, RegistActivity.class);

                if (StringUtils.isNotEmpty(fromSwitch)) {
                    intent.putExtra("fromswitch", this.fromSwitch);
                }
                // Registration uses the same request code as binding, and its RESULT_OK closes
                // this screen through onActivityResult.
                startActivityForResult(intent, requestBindPhone);
                break;
            case R.id.tv_shengming:
                AnalyticsTracker.getInstance(this).trackLoginRegisterDeclare();
                openWebsite(LoginActivity.this, URLS.AGREEMENT_WEBSITE, getResources().getString(R.string.user_protocol));
                break;
            case R.id.btn_login:
                //如果邮箱或者手机不符合要求,直接返回
                hideKeyboard(); //点击登录后,隐藏键盘
                // Loading is shown before validation, so each rejection below calls hideLoading
                // before returning.
                showLoading();
                EditText currentField;
                // The account must be a valid mobile number or a valid email. Otherwise an error
                // dialog opens and the account field is focused.
                if (!AppUtils2.getInstance().isValidMobile(readText(accountInput))) {
                    if (!AppUtils2.getInstance().isValidEmail(readText(accountInput))) {

                        hideLoading();

                        DialogHelper.createBuilder(LoginActivity.this).cancelable(false)
                                .content(getResources().getString(R.string.email_phone_format_error))
                                .positiveText(getResources().getString(R.string.dialog_button_ok))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        currentField = accountInput;
                        focusInput(currentField);
                        return;
                    }
                }
                String lastlogInuserNeme = DatabaseHelper.getInstance(LoginActivity.this).getLoginUserAccount();
                // Logging in again as the account already stored as logged in is refused.
                if (readText(accountInput).equals(lastlogInuserNeme)) {
                    hideLoading();
                    DialogHelper.createBuilder(LoginActivity.this).cancelable(false)
                            .content(getResources().getString(R.string.same_account))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();

                    return;
                }

                // The password must be 6 to 16 characters long. For example, 5 characters are
                // rejected and 16 are accepted.
                if (readText(passwordInput).length() < 6 || readText(passwordInput).length() > 16) {
                    hideLoading();
                    DialogHelper.createBuilder(LoginActivity.this).cancelable(false)
                            .content(getResources().getString(R.string.psw_len_wrong))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    currentField = passwordInput;
                    focusInput(currentField);
                    return;
                }

                //使用邮箱和手机号码进行登录
                loginWithAccount(readText(accountInput), readText(passwordInput));

                break;
            case R.id.iv_login_qq:
                if (DataServiceFacade.getInstance().findConnectedNetwork(LoginActivity.this) == null) {
                    showProgress(getString(R.string.network_error));
                    return;
                }
                showProgress(getResources().getString(R.string.qq_login));
                Platform qq = new QQ();
                // QQ authorization continues in the platform callbacks.
                authorizePlatform(qq);
                break;
            case R.id.iv_login_sina_weibo:
                if (DataServiceFacade.getInstance().findConnectedNetwork(LoginActivity.this) == null) {
                    showProgress(getString(R.string.network_error));
                    return;
                }
                showProgress(getResources().getString(R.string.weibo_login));
                Platform weibo = new SinaWeibo();
                authorizePlatform(weibo);
                // Set after the Weibo authorization request has been started.
                ShareSDK.removeCookieOnAuthorize(true);
                break;
            case R.id.iv_login_wechat:
                if (DataServiceFacade.getInstance().findConnectedNetwork(LoginActivity.this) == null) {
                    showProgress(getString(R.string.network_error));
                    return;
                }
                // WeChat authorization is attempted only when that client package is installed.
                // Otherwise a toast is shown.
                boolean installed = AppUtils2.getInstance().isPackageInstalled(this, "com.tencent.mm");
                if (!installed) {
                    AppUtils2.getInstance().showToast(LoginActivity.this, getString(R.string.weixin_uninstall), 1000L);
                    return;
                }
                showProgress(getResources().getString(R.string.wechat_login));
                Platform we = new Wechat();
                authorizePlatform(we);
                break;
            case R.id.tv_forget_password:
                AnalyticsTracker.getInstance(this).trackForgetPassword();
                AppUtils2.getInstance().hideKeyboard(LoginActivity.this);
                showForgetPasswordPopup();//弹舞台选择框选择邮箱和手机
                break;
            case R.id.iv_screen_bg:
                // Dismissing the popup also hides this background through the listener set in
                // openforgetPwdPopup.
                loginPopup.dismiss();
                break;
            case R.id.rl_dreamer_bg:
                // The input method manager is fetched on first use and cached for later taps.
                if (inputManager == null) {
                    inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Both preference files are opened before any login can use them.
        bindPrefs = this.getSharedPreferences("database_isBind", Context.MODE_PRIVATE);
        firstOpenPrefs = this.getSharedPreferences("first_open", Context.MODE_PRIVATE);
        // Captured before the switch flow overwrites it, so cancel paths can restore it.
        loginUserId = DatabaseHelper.getInstance(LoginActivity.this).getLoginUserId();
        //从intent中读取信息
        readIntentExtras();
        //初始化控件
        initViews();
        // In the switch flow the current id is saved to preferences with need_rest true, and the
        // database login id is set to 0 until a login completes or is cancelled.
        if (fromSwitch.equals("hasLogin")) {
            PreferenceUtil.putBoolean(LoginActivity.this, "need_rest", true);
            PreferenceUtil.putInt(LoginActivity.this, "login_user_id", loginUserId);
            resetLoginUser(0);
        }
    }

    @Override
    protected void onDestroy() {
        int resetLoginUserId = DatabaseHelper.getInstance(LoginActivity.this)
                .getLoginUserId();
        // Same restore as the cancel paths, so leaving the screen in any way puts the saved id
        // back when no login replaced it.
        if (fromSwitch.equals("hasLogin") && resetLoginUserId == 0) {
            resetLoginUser(loginUserId);
            PreferenceUtil.putInt(LoginActivity.this, "login_user_id", 0);
            PreferenceUtil.putBoolean(LoginActivity.this, "need_rest", false);
        }

        // Drops queued messages and the delayed runnable from onResume so they cannot touch this
        // activity after it is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        hideKeyboard();
        hideLoading();
        dismissWaitingDialog();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to PermissionHelper, which calls permissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // Returning from a platform screen without a result leaves the waiting UI up. After 500 ms
        // it is cleared unless onComplete has arrived by then.
        if (waitingPlatform) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!authCompleted) {
                        hideLoading();
                        dismissWaitingDialog();
                    }
                }
            }, 500);
        }
        super.onResume();
    }

    public void openforgetPwdPopup(View view) {

        // The popup and its listener are created once and reused. Each call shows it again at the
        // bottom of the main layout.
        if (loginPopup == null) {
            popupListener = new PopupClickListener();
            loginPopup = new FindPasswordPopup(LoginActivity.this, popupListener, 0, 0);
            loginPopup.setItemTexts(getString(R.string.findpwd_byemail), getString(R.string.findpwd_byphone),
                    getString(R.string.findpwd_quit));
            loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundImage.setVisibility(View.GONE);
                }
            });
        }
        loginPopup.setAnimationStyle(R.style.popupWindow_animation);
        loginPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loginPopup.showAtLocation((View) findViewById(R.id.fl_mian_login), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
