/*
 * Hosts the React userInfo module and supplies native account actions around it: opening other
 * screens, a password reset flow built from several dialogs, a phone-registration check and a
 * password update over POST, logout, and SMS permission handling. Dialog references are kept in
 * fields so network results and permission callbacks can later refresh or close them. A successful
 * update saves the credentials and posts a message to uiHandler, which shows a toast and closes
 * the password-flow dialogs. Returning from the profile screen with RESULT_OK re-emits the user
 * map to React.
 */
package com.syviria.react;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.syviria.dreambook.activity.AboutActivity;
import com.syviria.dreambook.activity.BindAccountActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserAccountAndPwd;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.ChangePwdDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.SetPasswordDialog;
import com.mxrcorp.dzyj.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class UserInfoActivity extends BaseReactActivity {

    /**
     * A static handler that reaches the activity only through a WeakReference, so queued messages
     * do not keep a finished activity reachable. Messages arriving after the activity is collected
     * are dropped.
     */
    private static class UserInfoHandler extends Handler {
        private final WeakReference<UserInfoActivity> activityRef;

        private UserInfoHandler(UserInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserInfoActivity activity = activityRef.get();
            if (activity == null || msg == null) {
                return;
            }
            activity.handleUiMessage(msg);
        }
    }

    /**
     * Built with the no-argument Handler constructor during field initialization, so messages run
     * on the main thread's looper, where activities are constructed.
     */
    private final Handler uiHandler = new UserInfoHandler(this);
    /**
     * Message code for a completed password update. As a final int with a constant initializer, it
     * can serve as a switch case label.
     */
    private final int updateMessageWhat = 5;

    /**
     * Each dialog field is replaced every time its show method runs and is never cleared, which is
     * why the dismiss methods check both null and isShowing.
     */
    private DialogFragment changePwdDialog;
    private Dialog bindPhoneDialog;
    private Dialog changePwdInputDialog;
    private Dialog verifyCodeDialog;

    /**
     * Holds the dialog returned by AppUtils2's showToast, so a later message can close it first.
     */
    private Dialog loadingDialog;

    /**
     * Code 5 (a successful updatePassword) shows the success toast and closes the change-password
     * fragment and the three password-flow dialogs; any other code is ignored.
     */
    private void handleUiMessage(Message msg) {
        switch (msg.what) {
            case updateMessageWhat:
                ToastUtil.makeToast(getResources().getString(R.string.revise_pwd_success)).show();
                dismissChangePwdDialog();
                dismissBindPhoneDialog();
                dismissChangePwdInputDialog();
                dismissVerifyCodeDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Operate type 1 targets bindPhoneDialog and type 2 targets changePwdInputDialog, and success
     * and failure both call setupToolbar. The casts hold because those fields are only ever
     * assigned ResetPasswordDialog and SetPasswordDialog instances.
     */
    private void handleOttoEvent(MyOttoEvent event) {
        if ((event.getOperateType() == 1 && event.isSuccess())) {
            if (bindPhoneDialog != null) {
                ((ResetPasswordDialog) bindPhoneDialog).setupToolbar();
            }
        } else if (event.getOperateType() == 2 && event.isSuccess()) {
            if (changePwdInputDialog != null) {
                ((SetPasswordDialog) changePwdInputDialog).setupToolbar();
            }
        } else if (event.getOperateType() == 1 && !event.isSuccess()) {
            if (bindPhoneDialog != null) {
                ((ResetPasswordDialog) bindPhoneDialog).setupToolbar();
            }
        } else if (event.getOperateType() == 2 && !event.isSuccess()) {
            if (changePwdInputDialog != null) {
                ((SetPasswordDialog) changePwdInputDialog).setupToolbar();
            }
        }
    }

    /**
     * Hands the event straight to handleOttoEvent on the calling thread; nothing goes through an
     * event bus.
     */
    private void postOperateResult(boolean isSuccess, int operateType) {
        MyOttoEvent myOttoEvent = new MyOttoEvent();
        myOttoEvent.setOperateType(operateType);
        myOttoEvent.setSuccess(isSuccess);
        handleOttoEvent(myOttoEvent);
    }

    /**
     * A new fragment is created on every call and stored so dismissChangePwdDialog can close it
     * after an update.
     */
    private void showChangePwdDialog() {
        changePwdDialog = ChangePwdDialog.newInstance();
        changePwdDialog.show(getSupportFragmentManager(), "changePwdDialog");
    }

    /**
     * Mirrors getUserParamsJson field by field, but as a bridge map nested under the user key.
     * With no logged-in user, it returns an empty map without that key instead of an empty string.
     */
    private WritableMap buildUserInfoMap() {
        WritableMap map = Arguments.createMap();
        WritableMap userMap = Arguments.createMap();
        User user = DatabaseHelper.getInstance(this).getLoginUser();
        if (user != null) {
            userMap.putBoolean("isGuestLogin", user.getIsRealLogin() != 1);
            userMap.putString("userAge", user.getAge());
            userMap.putString("userClassID", user.getClassID());
            userMap.putString("userDiamonad", "0");
            userMap.putInt("userID", user.getUserID());
            userMap.putString("userImage", user.getImagePath());
            userMap.putInt("userHasBandlePhoneOrEmail", user.getIsBindPhone());

            String name = user.getName();
            String fullName = user.getFullName();
            String account = user.getAccount();
            if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
                userMap.putString("userNickName", name);
            } else if (!TextUtils.isEmpty(fullName) && !"null".equals(fullName)) {
                userMap.putString("userNickName", fullName);
            } else {
                if (account != null) {
                    int atIndex = account.lastIndexOf("@");
                    if (atIndex != -1) {
                        userMap.putString("userNickName", account.substring(0, atIndex));
                    } else {
                        userMap.putString("userNickName", "");
                    }
                }
            }

            // isEmpty runs first, so isDigitsOnly never receives null; a numeric account becomes
            // the phone, otherwise the bound phone is used.
            if (TextUtils.isEmpty(account) || !TextUtils.isDigitsOnly(account) || "null".equals(account)) {
                userMap.putString("userPhone", user.getBindPhone());
            } else {
                userMap.putString("userPhone", account);
            }

            userMap.putInt("userSex", user.getGender());

            // Any nonzero account source maps to 1.
            if (user.getAccountSource() != 0) {
                userMap.putInt("userThirdLogin", 1);
            } else {
                userMap.putInt("userThirdLogin", 0);
            }

            userMap.putInt("userThirdLoginDetail", user.getAccountSource());
            userMap.putString("userTotalCount", user.getMxrCoin());
            userMap.putInt("userType", user.getAccountType());
            map.putMap("user", userMap);
        }
        return map;
    }

    /**
     * The CheckCodeDialog is kept so the SMS permission callback can refresh its toolbar.
     */
    public void showVerifyCodeDialog(int isFrom, String phone) {
        verifyCodeDialog = new CheckCodeDialog(this, isFrom, phone);
        verifyCodeDialog.show();
    }

    /**
     * The SetPasswordDialog is kept so operate-type-2 results and a successful update can reach
     * it.
     */
    public void showChangePwdInputDialog(String phone, String code) {
        changePwdInputDialog = new SetPasswordDialog(this, phone, code);
        changePwdInputDialog.show();
    }

    /**
     * The ResetPasswordDialog is kept so operate-type-1 results can refresh its toolbar.
     */
    public void showBindPhoneDialog(int type) {
        bindPhoneDialog = new ResetPasswordDialog(this, type);
        bindPhoneDialog.show();
    }

    /**
     * With no connected network, it shows the network error, reports failure for operate type 1
     * and sends nothing. Otherwise it POSTs the phone number to check/mobile and acts on the
     * decoded isExists flag.
     */
    public void checkPhoneRegistered(final int type, final String phoneNum) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showLoadingDialog(getString(R.string.network_error));
            postOperateResult(false, 1);
            return;
        }
        RequestQueueManager queueHttp = RequestQueueManager.getInstance();
        queueHttp.addRequest(new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/check/mobile", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An error response shows the server's message when the header can be
                        // parsed, then reports failure.
                        if (ResponseChecker.isError(response)) {
                            ResponseHeader responseHeader = ResponseChecker.parseHeader(response);
                            if (responseHeader != null) {
                                AppUtils2.getInstance().showToast(UserInfoActivity.this, responseHeader.getErrMsg());
                            }
                            postOperateResult(false, 1);
                            return;
                        }
                        // Success is reported before the body is parsed, so a JSON failure below
                        // triggers a second, failing report.
                        postOperateResult(true, 1);
                        String decodeBody = ResponseDecoder.decode(response.optString("Body"));

                        try {
                            JSONObject bodyJson = new JSONObject(decodeBody);
                            // optInt returns 0 when isExists is absent, so a missing flag is
                            // treated as not registered.
                            int isExist = bodyJson.optInt("isExists");
                            // A registered number opens the verification-code dialog only for type
                            // 2; any other type gets a cannot-bind message.
                            if (isExist == 1) {
                                if (type == 2) {
                                    showVerifyCodeDialog(2, phoneNum);
                                } else {
                                    showMessageDialog(getResources().getString(R.string.can_not_binding));
                                }
                            } else {
                                AppUtils2.getInstance().showToast(UserInfoActivity.this, getResources().getString(R.string.not_regist));
                            }
                        } catch (JSONException e) {
                            postOperateResult(false, 1);
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors only report failure; no message is shown to the user here.
                postOperateResult(false, 1);
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // The body is built when Volley asks for it; the mobile number is encoded by
                // encodeBody.
                HashMap<String, Object> map = new HashMap<>();
                map.put("mobile", phoneNum);
                return encodeBody(map);
            }

        });
    }

    /**
     * Empty messages are ignored. Otherwise any previous loading dialog is closed before the new
     * one replaces the reference, so only one is tracked.
     */
    public void showLoadingDialog(String messageStr) {
        if (TextUtils.isEmpty(messageStr)) {
            return;
        }
        dismissLoadingDialog();
        loadingDialog = AppUtils2.getInstance().showToast(this, messageStr);
    }

    /**
     * Same network precondition as checkPhoneRegistered, but failures are reported for operate
     * type 2.
     */
    public void updatePassword(final String phone, final String pwd) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showLoadingDialog(getString(R.string.network_error));
            postOperateResult(false, 2);
            return;
        }

        RequestQueueManager queueHttp = RequestQueueManager.getInstance();

        queueHttp.addRequest(new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/pwd", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An error response reports failure for type 2 and shows no message.
                        if (ResponseChecker.isError(response)) {
                            postOperateResult(false, 2);
                            return;
                        }
                        // On success, the phone and new password are saved to the .file_user_login
                        // store, then message 5 closes the dialogs through uiHandler. No success
                        // event is reported for type 2.
                        UserAccountAndPwd userAccountAndPwd = new UserAccountAndPwd(phone, pwd);
                        UserLoginStore.save(UserInfoActivity.this, userAccountAndPwd, ".file_user_login");
                        uiHandler.sendEmptyMessage(updateMessageWhat);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postOperateResult(false, 2);
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // Sends mobile and pwd, encoded by encodeBody.
                HashMap<String, Object> map = new HashMap<>();
                map.put("mobile", phone);
                map.put("pwd", pwd);
                return encodeBody(map);
            }

        });
    }

    /**
     * Closes any loading dialog first. The message dialog cannot be cancelled and closes only
     * through its confirm button.
     */
    public void showMessageDialog(String message) {
        dismissLoadingDialog();
        DialogHelper.defaultDialog(this)
                .getBuilder()
                .cancelable(false)
                .content(message)
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * getDialog() is null before the fragment has shown and after it is torn down, so it is
     * checked before isShowing.
     */
    public void dismissChangePwdDialog() {
        if (changePwdDialog != null && changePwdDialog.getDialog() != null
                && changePwdDialog.getDialog().isShowing()) {
            changePwdDialog.dismiss();
        }
    }

    /**
     * Each dismiss method does nothing when its dialog was never created or is already hidden.
     */
    public void dismissBindPhoneDialog() {
        if (bindPhoneDialog != null && bindPhoneDialog.isShowing()) {
            bindPhoneDialog.dismiss();
        }
    }

    public void dismissChangePwdInputDialog() {
        if (changePwdInputDialog != null && changePwdInputDialog.isShowing()) {
            changePwdInputDialog.dismiss();
        }
    }

    public void dismissVerifyCodeDialog() {
        if (verifyCodeDialog != null && verifyCodeDialog.isShowing()) {
            verifyCodeDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void openBindAccount() {
        startActivity(new Intent(this, BindAccountActivity.class));
    }

    /**
     * Password changes start in the ChangePwdDialog fragment rather than a separate activity.
     */
    public void openChangePwd() {
        showChangePwdDialog();
    }

    public void openSuggestion() {
        startActivity(new Intent(this, SuggestionActivity.class));
    }

    public void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Logout happens only through the confirm button. It logs out the database's users, then
     * starts the login screen with is_log_out set and NEW_TASK|CLEAR_TASK, which clears the
     * current task, including this activity.
     */
    public void confirmLogout() {
        DialogHelper.createCenteredBuilder(this)
                .content(R.string.logout_message)
                .cancelable(false)
                .positiveText(R.string.confirm_message)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        DatabaseHelper.getInstance(UserInfoActivity.this).logoutUsers();
                        Intent intent = new Intent(UserInfoActivity.this, LoginNewActivity.class);
                        intent.putExtra("is_log_out", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.cancel_message)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Cancelling only closes the dialog and leaves the user logged in.
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * Only request code 1004 is handled; results for other codes are ignored.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<String> permissions) {
            if (requestCode == 1004) {
                // Posted with runOnUiThread because dialogs must be touched on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes the verification-code dialog after permission is granted;
                        // nothing happens if that dialog was never shown.
                        if (verifyCodeDialog != null) {
                            ((CheckCodeDialog) verifyCodeDialog).setupToolbar();
                        }
                    }
                });
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> permissions) {
            if (requestCode == 1004) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserInfoActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                // After a permanent denial, the user is offered this app's system settings page.
                // Its request code 999 has no branch in onActivityResult.
                if (PermissionHelper.hasAlwaysDeniedPermission(UserInfoActivity.this,
                        permissions)) {
                    DialogHelper.defaultDialog(UserInfoActivity.this)
                            .getBuilder()
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_sms)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // A package URI for this app makes the settings screen open on
                                    // the app's own details.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivityForResult(intent,
                                            999);
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(
                                        @NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which)
                                {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 (from openPersonalInfo) with RESULT_OK rebuilds the user map and
        // sends it to React as userInfoUpdateEventReminer.
        if (resultCode == RESULT_OK && requestCode == 1) {
            WritableMap map = buildUserInfoMap();
            emitEvent(reactInstanceManager.getCurrentReactContext(), "userInfoUpdateEventReminer", map);
        }

        // super is called after the emit, and for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same initial properties as the other screens, with module userInfo and empty params.
        super.onCreate(savedInstanceState);
        reactRootView = new ReactRootView(this);
        Bundle bundle = new Bundle();
        bundle.putString("header", ReactParamsBuilder.getRequestHeaderJson());
        bundle.putString("server", ReactParamsBuilder.getApiHostConfig());
        bundle.putString("user", ReactParamsBuilder.getUserParamsJson(this));
        bundle.putString("params", "{}");
        bundle.putString("module", "userInfo");
        reactRootView.startReactApplication(reactInstanceManager, "huashida_home", bundle);
        setContentView(reactRootView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are forwarded to PermissionHelper, which reports back through
        // permissionCallback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    /**
     * Request code 1 links this launch to the refresh branch in onActivityResult.
     */
    public void openPersonalInfo() {
        startActivityForResult(new Intent(this, PersonalInfoActivity.class), 1);
    }
}
