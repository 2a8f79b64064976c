/*
 * Registers a new account by phone number. The four form fields keep a bitmask that enables the
 * register button, and a click runs local validation and then a server check of whether the number
 * already exists. After a successful register call, onUserLoaded either binds a stored device id
 * directly or asks DataServiceFacade for a new one, whose answer re-enters through onSuccess or
 * onError. bindDevice delivers its outcome through messageHandler to handleResult. On success,
 * handleResult saves the user as the logged-in record, posts a login event and restarts the main
 * screen in a fresh task. The fields step, user and userId carry state between these asynchronous
 * steps.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator.GuidCallback;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends ToolbarActivity implements View.OnClickListener,
        GuidCallback {

    /**
     * Form inputs, read through getText during validation, in the request bodies and again in
     * handleResult when the new user is filled in.
     */
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText passwordRepeatEdit;
    private EditText nicknameEdit;

    private Button registButton;
    private TextView declareView;

    /**
     * Assigned only in onUserLoaded. onSuccess and handleResult dereference it, so they must not
     * run before a register response has produced a user.
     */
    private User user;
    private ProgressBar progressBar;
    private CheckCodeDialog phoneVerifyDialog;
    private Dialog registerDialog;
    /**
     * Time of the last click that onClick accepted, used for its 800 ms debounce.
     */
    private long lastClickTime;
    private Dialog loadingDialog;

    // 绑定设备结果的消息类型
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAILURE = 2;

    /**
     * Becomes 3 once submitRegister parses a successful register response, and handleResult copies
     * the form values into user only in that case.
     */
    private int step = 0;
    /**
     * OR of the four field bits (1 | 2 | 4 | 8 = 15). The register button is enabled only while
     * validMask equals this value.
     */
    private final int FULL_MASK = 0x000F; // 0000_1111
    private final int PHONE_MASK = 0x0001; // 0000_0001
    private final int PASSWORD_MASK = 0x0002; // 0000_0010
    private final int REPEAT_MASK = 0x0004; // 0000_0100
    private final int NICKNAME_MASK = 0x0008; // 0000_1000
    /**
     * Bit set of the fields that currently hold text, kept up to date by RequiredFieldWatcher.
     */
    private int validMask;
    /**
     * onUserLoaded first reads the logged-in id from DatabaseHelper into it, then replaces it with
     * the id from the register response before bindDevice or the guid request uses it.
     */
    private int userId;//注册用户id

    /**
     * bindDevice's network callbacks post their result here, so handleResult runs on this
     * handler's looper, the main thread for an activity field.
     */
    private final Handler messageHandler = new ActivityHandler(this);

    /**
     * Static with a weak reference so queued messages do not keep a finished activity alive. A
     * message that arrives after the activity was collected is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<RegistActivity> activityRef;

        private ActivityHandler(RegistActivity activity) {
            activityRef = new WeakReference<RegistActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                if (msg == null) {
                    return;
                }
                activityRef.get().handleResult(msg);
            }
        }
    }

    /**
     * Any message dialog and registered-phone dialog are closed first, then the method branches on
     * the result type.
     */
    private void handleResult(Message msg) {
        if (msg == null) {
            return;
        }
        dismissLoadingDialog();
        dismissRegisterDialog();
        switch (msg.what) {
            case MSG_FAILURE:
                hideProgress();
                Toast.makeText(this, R.string.str_commit_info_failed, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SUCCESS:
                // step is 3 only after a successful register response. In that case the new
                // account's nickname, phone and password are copied from the form, and an empty
                // image path is stored.
                if (step == 3) {
                    final String registerMessage = getString(R.string.register_succeed_message);
                    showMessageDialog(registerMessage);

                    // 隐藏验证手机号Dialog
                    dismissVerifyDialog();

                    user.setName(getText(nicknameEdit));
                    user.setAccount(getText(phoneEdit));
                    user.setPsw(getText(passwordEdit));
                    user.setImagePath("");
                }
                // Every stored user is logged out before the save, so the newly registered user
                // becomes the single logged-in record.
                DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance(this);
                // 将已登录的用户退出登录状态
                mDatabaseHelper.logoutUsers();

                // 将新用户的状态更改为登录状态
                user.setLogin(true);
                user.setIsRealLogin(1);
                mDatabaseHelper.saveUser(user);
                // Announces the login, with the new user id and the bound device id, to
                // subscribers of the app's event bus.
                EventBus.getInstance().post(new BusLogin(userId, user.getDeviceId()));

                String message = getResources().getString(R.string.register_succeed_message);
                ToastUtil.showMessage(message).show();
                hideProgress();
                Intent intent = new Intent(RegistActivity.this, MainManageActivity.class);
                // NEW_TASK with CLEAR_TASK removes this activity and everything beneath it, so
                // Back from the main screen cannot return to registration.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                break;

        }

    }

    /**
     * Only operate type 1 is acted on. Success and failure both stop the verification dialog's
     * loading indicator, and nothing happens while no dialog exists.
     */
    private void handleOttoEvent(MyOttoEvent waitingOttoEvent) {

        if (waitingOttoEvent.getOperateType() == 1) {
            if (waitingOttoEvent.isSuccess()) {
                if (phoneVerifyDialog != null)
                    phoneVerifyDialog.hideLoading();
            } else {
                if (phoneVerifyDialog != null)
                    phoneVerifyDialog.hideLoading();
            }
        }
    }

    /**
     * Receives the user built from the register response. If AppUtils2 reports no login and a
     * device id is stored, it binds that id at once. Otherwise it requests a new id with type "2"
     * and the device info, and the answer arrives in onSuccess or onError.
     */
    private void onUserLoaded(User user) {
        if (user != null) {
            this.user = user;
            userId = DatabaseHelper.getInstance(this).getLoginUserId();

            String deviceId = UserDeviceStore.getInstance().getDeviceId(this, "0");
            if (!AppUtils2.getInstance().isLoggedIn(this) && !TextUtils.isEmpty(deviceId)) {
                userId = user.getUserID();
                user.setDeviceId(deviceId);
                bindDevice(userId, deviceId);
            } else {
                userId = user.getUserID();
                DataServiceFacade.getInstance().generateGuid(RegistActivity.this, "2", AppUtils2.getInstance().getDeviceInfo());
            }
        } else {
            // Reached with a null user: the register dialog and progress are cleared, a network
            // message is shown and the flow stops here.
            dismissRegisterDialog();
            hideProgress();
            showMessageDialog(getResources().getString(R.string.network_ill));
        }
    }

    /**
     * Builds an operate-type-1 event and hands it straight to handleOttoEvent, so the verification
     * dialog's loading state changes synchronously on the calling thread.
     */
    private void postOperateEvent(boolean success) {
        MyOttoEvent event = new MyOttoEvent();
        event.setOperateType(1);
        event.setSuccess(success);
        handleOttoEvent(event);
    }

    private void focusView(EditText view) {
        view.requestFocus();
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordRepeatEdit = (EditText) findViewById(R.id.et_password_repeat);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);

        registButton = (Button) findViewById(R.id.btn_regist_next);

        declareView = (TextView) findViewById(R.id.tv_declare);
    }

    private void bindListeners() {
        registButton.setOnClickListener(this);

        declareView.setOnClickListener(this);
    }

    /**
     * Colors the declaration text from character index 9 to its end. The text must be at least 9
     * characters long, or setSpan throws.
     */
    private void setupTextWatchers() {
        SpannableStringBuilder style = new SpannableStringBuilder(declareView.getText().toString());
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_679AFF)), 9,
                declareView.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        declareView.setText(style);

        // Stays disabled until all four watchers have reported non-empty text.
        registButton.setEnabled(false);

        // Each field gets its own watcher carrying only that field's bit.
        nicknameEdit.addTextChangedListener(new RequiredFieldWatcher(NICKNAME_MASK));
        phoneEdit.addTextChangedListener(new RequiredFieldWatcher(PHONE_MASK));
        passwordEdit.addTextChangedListener(new RequiredFieldWatcher(PASSWORD_MASK));
        passwordRepeatEdit.addTextChangedListener(new RequiredFieldWatcher(REPEAT_MASK));
    }

    private String getText(EditText et) {
        return et.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted click are ignored, and lastClickTime moves
        // only on accepted clicks. For clicks at 1000, 1500 and 1900 ms, the first is accepted,
        // the second ignored and the third accepted (1900 − 1000 = 900).
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.btn_regist_next:
                // Progress is shown and the button is made unclickable before validation. Each
                // failing check and each outcome of checkPhone calls hideProgress to undo this.
                hideKeyboard(); // 关闭键盘
                showProgress();
                validateAndRegister();
                break;
            case R.id.tv_declare:
                showWebsiteDialog(this, URLS.AGREEMENT_WEBSITE, getResources().getString(R.string.user_protocol));
                break;
            default:
                break;
        }
    }

    /**
     * 验证输入，并注册,规则
     */
    private void validateAndRegister() {
        // Checks run in order and stop at the first failure: phone format, password length 6 to 16
        // inclusive (5 rejected, 16 accepted), an identical repeat, nickname length 2 to 24, then
        // a reserved text the nickname may not contain. Each failure shows a message and focuses
        // the offending field. The one exception is a password mismatch, which returns without
        // moving focus.
        EditText focusView = null;
        if (!AppUtils2.getInstance().isValidMobile(getText(phoneEdit))) { // 手机号格式不合规范
            hideProgress();
            DialogHelper.defaultDialog(this)
                    .getBuilder()
                    .cancelable(false)
                    .content(getResources().getString(R.string.phone_format_error))
                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            focusView = phoneEdit;
        } else if (getText(passwordEdit).length() < 6 || getText(passwordEdit).length() > 16) { // 密码长度不合规范
            hideProgress();
            DialogHelper.defaultDialog(this)
                    .getBuilder()
                    .cancelable(false)
                    .content(getResources().getString(R.string.psw_len_wrong))
                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            focusView = passwordEdit;
        } else if (!getText(passwordEdit).equals(getText(passwordRepeatEdit))) { // 两次密码输入不相同
            hideProgress();
            DialogHelper.defaultDialog(this)
                    .getBuilder()
                    .cancelable(false)
                    .content(getResources().getString(R.string.password_not_same))
                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        } else if (getText(nicknameEdit).length() < 2 || getText(nicknameEdit).length() > 24) { // 昵称长度不合规范
            hideProgress();
            DialogHelper.defaultDialog(this)
                    .getBuilder()
                    .cancelable(false)
                    .content(getResources().getString(R.string.nick_name_format_error))
                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            focusView = nicknameEdit;
        } else if (getText(nicknameEdit).contains(getString(R.string.xiao_meng_message))) {
            hideProgress();
            Toast.makeText(this, R.string.nickname_not_use_xiaomeng, Toast.LENGTH_SHORT).show();
            focusView = nicknameEdit;
        } else { // 输入检测都通过
            // Type 1 selects the registration behaviour in checkPhone. Returning here keeps a null
            // focusView from reaching focusView, whose requestFocus would fail on null.
            final int checkMessage = 1;
            checkPhone(checkMessage, getText(phoneEdit));
            return;
        }
        focusView(focusView);
    }

    /**
     * Asks the server whether mobile is already registered and acts according to type. If the
     * number exists, 1 shows the registered-phone dialog, 3 shows a cannot-bind message and 2
     * opens the code dialog. If it does not exist, 2 shows a not-registered message and any other
     * type opens the code dialog. With no connected network, no request is sent.
     */
    public void checkPhone(final int type, final String mobile) {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessageDialog(getString(R.string.network_error));
            hideProgress();
            return;
        }
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/check/mobile", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response flagged by ResponseChecker ends the check with a failure
                        // toast and opens no dialog.
                        if (ResponseChecker.isError(response)) {
                            Toast.makeText(RegistActivity.this, R.string.str_commit_info_failed, Toast.LENGTH_SHORT).show();
                            hideProgress();
                            return;
                        }
                        hideProgress();
                        // The Body field is decoded by ResponseDecoder before parsing. isExists
                        // equal to 1 means the number is taken, and a missing field reads as 0,
                        // which takes the not-registered branch.
                        String body = ResponseDecoder.decode(response.optString("Body"));
                        try {
                            JSONObject object = new JSONObject(body);
                            if (object.optInt("isExists") == 1) {
                                if (type == 1) {
                                    showPhoneRegisteredDialog();
                                } else if (type == 3) {
                                    AppUtils2.getInstance().showLoadingDialog(RegistActivity.this, getResources().getString(R.string.can_not_binding));
                                } else if (type == 2) {
                                    showVerifyDialog(type, mobile);
                                }
                            } else {
                                if (type == 2) {
                                    AppUtils2.getInstance().showLoadingDialog(RegistActivity.this, getResources().getString(R.string.not_regist));
                                } else {
                                    showVerifyDialog(type, mobile);
                                }
                            }
                        } catch (JSONException e) {
                            hideProgress();
                            Toast.makeText(RegistActivity.this, R.string.str_commit_info_failed, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                hideProgress();
                MxrJsonRequest.handleNetworkError(RegistActivity.this, error);
            }
        }) {

            // The POST body is built from the captured mobile and encoded by the request's
            // encodeBody.
            @Override
            public byte[] getBody() {
                HashMap<String, Object> bodyMap = new HashMap<String, Object>();
                bodyMap.put("mobile", mobile);
                return encodeBody(bodyMap);
            }
        };
        RequestQueueManager.getInstance().add(jsonRequest);

    }

    /**
     * 显示条约网页
     */
    public void showWebsiteDialog(Context context, String url, String title) {
        if (!TextUtils.isEmpty(url)) {
            new WebsiteViewDialog(context, url, title).show();
        }
    }

    /**
     * 手机号码已注册Dialog
     */
    public void showPhoneRegisteredDialog() {
        // Any earlier instance is dismissed before registerDialog is replaced, so only one copy is
        // ever on screen.
        dismissRegisterDialog();
        registerDialog = DialogHelper.defaultDialog(this);
        ((MaterialDialog) registerDialog).setContent(R.string.phone_registered);
        ((MaterialDialog) registerDialog).setActionButton(DialogAction.POSITIVE, getResources().getString(R.string.login_message));
        ((MaterialDialog) registerDialog).getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the login screen with the typed number, sets result code 101 with the
                // same intent as data, finishes this activity, then closes the dialog.
                Intent intent = new Intent(RegistActivity.this, LoginNewActivity.class);
                intent.putExtra("phoneNumber", getText(phoneEdit));
                startActivity(intent);
                RegistActivity.this.overridePendingTransition(R.anim.anim_login_up, 0);
                setResult(101, intent);
                finish();
                registerDialog.dismiss();

            }
        });
        ((MaterialDialog) registerDialog).setActionButton(DialogAction.NEGATIVE, getResources().getString(R.string.cancel_message));
        ((MaterialDialog) registerDialog).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog.dismiss();
            }
        });
        registerDialog.show();
    }

    /**
     * GuidCallback failure. The register dialog is hidden, and runOnUiThread resets the button and
     * shows a failure toast, so the UI work runs on the main thread whichever thread delivers the
     * callback.
     */
    @Override
    public void onError(String msg) {
        // 隐藏注册的Dialog
        dismissRegisterDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(RegistActivity.this, R.string.str_commit_info_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends phone, password and nickname to the register endpoint. Every failure path clears the
     * verification dialog's loading state with postOperateEvent(false). Success clears it with
     * true, sets step to 3 and passes onUserLoaded a User that holds only the returned userId.
     */
    public void submitRegister() {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessageDialog(getString(R.string.network_error));
            postOperateEvent(false);
            return;
        }
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/register/mobile", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        User user = new User();
                        JSONObject object = null;
                        // An error-flagged response is reported through ResponseChecker and ends
                        // registration with a register-failed toast. step stays unchanged.
                        if (ResponseChecker.isError(response)) {
                            ResponseChecker.reportError(response);
                            dismissRegisterDialog();
                            postOperateEvent(false);
                            Toast.makeText(RegistActivity.this, R.string.str_register_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        postOperateEvent(true);
                        String body = ResponseDecoder.decode(response.optString("Body"));
                        try {
                            object = new JSONObject(body);
                            user.setUserBackCode(0);
                            user.setUserID(object.optInt("userId"));
                            user.setExists(false);
                            step = 3;
                            onUserLoaded(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissRegisterDialog();
                            postOperateEvent(false);
                            AppUtils2.getInstance().showLoadingDialog(RegistActivity.this, getString(R.string.network_errors));
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postOperateEvent(false);
                LogUtil.logDebug("error");
                dismissRegisterDialog();
                if (!MxrJsonRequest.handleNetworkError(RegistActivity.this, error)) {
                    AppUtils2.getInstance().showLoadingDialog(RegistActivity.this, getString(R.string.network_errors));
                }

            }
        }) {

            @Override
            public byte[] getBody() {
                HashMap<String, Object> bodyMap = new HashMap<String, Object>();
                // Volley calls getBody when it sends the request, so the field values are read at
                // that moment rather than when submitRegister was called.
                bodyMap.put("mobile", getText(phoneEdit));
                bodyMap.put("password", getText(passwordEdit));
                bodyMap.put("nickName", getText(nicknameEdit));
                return encodeBody(bodyMap);
            }
        };
        RequestQueueManager.getInstance().add(jsonRequest);
    }

    /**
     * Replaces phoneVerifyDialog with a new code dialog for the given type and number. The
     * permission callback and handleOttoEvent reach the dialog through this field.
     */
    public void showVerifyDialog(int type, String mobile) {
        phoneVerifyDialog = new CheckCodeDialog(RegistActivity.this, type, mobile);
        phoneVerifyDialog.show();
    }

    // 显示正在加载…
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Only clickability is changed here. Enabling the button is left to the text watchers, so
        // the two states do not overwrite each other.
        registButton.setClickable(false);
    }

    // 隐藏正在加载…
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        registButton.setClickable(true);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus and that view has a window token to
        // pass.
        if (inputMethodManager != null && inputMethodManager.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be bound before listeners and watchers are attached, because both steps
        // dereference them.
        setContentView(R.layout.activity_regist_new);
        bindViews();
        bindListeners();
        setupTextWatchers();
    }

    private void dismissVerifyDialog() {
        if (phoneVerifyDialog != null && phoneVerifyDialog.isShowing()) {
            phoneVerifyDialog.dismiss();
        }
    }

    private void dismissRegisterDialog() {
        if (registerDialog != null && registerDialog.isShowing()) {
            registerDialog.dismiss();
        }
    }

    /**
     * GuidCallback success: stores the generated device id on user and binds it to userId.
     * onUserLoaded sets both before it issues the guid request.
     */
    @Override
    public void onSuccess(String deviceId) {
        user.setDeviceId(deviceId);
        bindDevice(userId, deviceId);
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Binds deviceId to userId on the server and reports the outcome to handleResult through
     * messageHandler. A JSONException while reading the header posts no message, so the progress
     * and dialogs stay as they were.
     */
    public void bindDevice(final int userId, final String deviceId) {
        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.BIND_DEVICE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.isError(response)) {
                            return;
                        }
                        // Success is decided by ErrCode in the Header JSON: 0 posts MSG_SUCCESS
                        // and any other value posts MSG_FAILURE. Responses flagged by
                        // ResponseChecker post nothing; network errors post MSG_FAILURE.
                        String header = response.optString("Header");
                        try {
                            JSONObject json = new JSONObject(header);
                            String errCode = json.getString("ErrCode");
                            if (Integer.parseInt(errCode) != 0) {
                                messageHandler.sendEmptyMessage(MSG_FAILURE);
                            } else {
                                messageHandler.sendEmptyMessage(MSG_SUCCESS);
                                // Only a zero ErrCode records the pair in preferences, with the
                                // user id written as a string.
                                PreferenceUtil.saveBindInfo(RegistActivity.this, String.valueOf(userId), deviceId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                messageHandler.sendEmptyMessage(MSG_FAILURE);
            }
        }) {

            @Override
            public byte[] getBody() {
                HashMap<String, Object> bodyMap = new HashMap<String, Object>();
                // userId is put into the map as an int and deviceId as a string before encoding.
                bodyMap.put("userId", userId);
                bodyMap.put("deviceId", deviceId);
                return encodeBody(bodyMap);
            }
        };
        RequestQueueManager.getInstance().add(jsonRequest);
    }

    /**
     * The returned dialog is kept in loadingDialog so handleResult and onDestroy can close it.
     * Dialogs opened elsewhere directly through AppUtils2 are not kept in this field.
     */
    public void showMessageDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            loadingDialog = AppUtils2.getInstance().showLoadingDialog(this, message);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps one bit of validMask in step with whether its field is empty, and afterTextChanged
     * enables the button only at FULL_MASK. For example, phone and password filled give 1 | 2 = 3
     * (disabled). All four filled give 15 (enabled). Clearing the nickname then gives 15 − 8 = 7
     * (disabled again).
     */
    class RequiredFieldWatcher implements TextWatcher {

        private int mask = 0;

        public RequiredFieldWatcher(int mask) {
            super();
            this.mask = mask;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A bit is subtracted only if it is set, so repeated empty events cannot push
            // validMask below its true value. Setting uses OR, so repeated non-empty events leave
            // it unchanged.
            switch (mask) {
                case NICKNAME_MASK:
                    if (TextUtils.isEmpty(s)) {
                        if ((validMask & NICKNAME_MASK) == NICKNAME_MASK) {
                            validMask -= NICKNAME_MASK;
                        }
                    } else {
                        validMask |= NICKNAME_MASK;
                    }
                    break;
                case PHONE_MASK:
                    if (TextUtils.isEmpty(s)) {
                        if ((validMask & PHONE_MASK) == PHONE_MASK) {
                            validMask -= PHONE_MASK;
                        }
                    } else {
                        validMask |= PHONE_MASK;
                    }
                    break;
                case PASSWORD_MASK:
                    if (TextUtils.isEmpty(s)) {
                        if ((validMask & PASSWORD_MASK) == PASSWORD_MASK) {
                            validMask -= PASSWORD_MASK;
                        }
                    } else {
                        validMask |= PASSWORD_MASK;
                    }
                    break;
                case REPEAT_MASK:
                    if (TextUtils.isEmpty(s)) {
                        if ((validMask & REPEAT_MASK) == REPEAT_MASK) {
                            validMask -= REPEAT_MASK;
                        }
                    } else {
                        validMask |= REPEAT_MASK;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only an exact match with FULL_MASK enables the button. Any missing bit disables it.
            if (validMask == FULL_MASK) {
                registButton.setEnabled(true);
            } else {
                registButton.setEnabled(false);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Pending bindDevice results are removed first, so handleResult cannot run on a destroyed
        // activity. The keyboard, progress and tracked dialogs are then cleared.
        messageHandler.removeCallbacksAndMessages(null);
        hideKeyboard();
        hideProgress();
        dismissRegisterDialog();
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with the MobclickAgent.onResume call in onResume, so the analytics agent sees
        // this screen's visible period.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results, together with permissionCallback, to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * Only request code 1004 is acted on. A grant sets up the verification dialog's toolbar on the
     * UI thread when the dialog exists. A denial shows a toast and, when shouldShowRationale
     * returns true, a non-cancelable dialog whose positive button leads to the app's system
     * settings.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {//申请权限成功
            if (requestCode == 1004) {//发送验证码
                RegistActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (phoneVerifyDialog != null) {
                            phoneVerifyDialog.setupToolbar();
                        }
                    }
                });
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {//申请权限失败
            if (requestCode == 1004) {//发送验证码
                RegistActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegistActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                if (PermissionHelper.shouldShowRationale(RegistActivity.this, perms)) {
                    DialogHelper.defaultDialog(RegistActivity.this)
                            .getBuilder()
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(RegistActivity.this.getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_sms)
                            .positiveText(RegistActivity.this.getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Opens this app's details page in system settings, addressed
                                    // by a package URI built from the app's own package name.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    RegistActivity.this.startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(RegistActivity.this.getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }
    };
}
