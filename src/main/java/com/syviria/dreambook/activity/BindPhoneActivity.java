/*
 * Screen where the user either binds a phone number to an account or changes the account's
 * existing phone, after proving ownership with an SMS verification code. On send, the activity
 * checks the number and the network, asks for RECEIVE_SMS permission where needed, starts a
 * 60-second resend countdown and asks SMSSDK to send the code. An SmsReceiver fills the code field
 * when a message arrives. On submit, SMSSDK verifies the code and its event handler then calls
 * either changePhone or bindLogin on the backend through Volley. InputWatcher keeps a two-bit
 * inputState, shared by both text fields, so the bind button is enabled only while both fields are
 * non-empty.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.broadcase.SmsReceiver;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BindInformation;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserAccountAndPwd;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.ResponseDecoder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends ToolbarNotSlidingActivity implements OnClickListener {
    /**
     * Read from the launching intent; chooses between the change-phone request and the bind-login
     * request once the code is verified.
     */
    private boolean isChangePhone;
    private String oldPhone;//原来的手机号

    /**
     * Bit for a non-empty phone field in inputState; CODE_FLAG is the second bit, and BOTH_FLAG (1
     * | 2 = 3) means both fields hold text.
     */
    private final int PHONE_FLAG = 0X01;
    private final int CODE_FLAG = 0X02;
    private final int BOTH_FLAG = 0X03;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeButton;
    private RelativeLayout bindButton;
    private TextView skipButton;
    private TextView nextButton;
    private String phoneNumber;
    private BindInformation bindInformation;
    /**
     * Taken from the "userId" extra, or else from the logged-in user in the local database; stays
     * -1 if neither gives one.
     */
    private int userId;
    /**
     * The "sequence" prefs hold the server's bind record Id and the "database_isBind" prefs hold
     * the bind flag, both under the key userId + lower-cased bind type.
     */
    private SharedPreferences sequencePrefs;
    private SharedPreferences bindPrefs;
    private final String BIND_TYPE_PHONE = "phone";
    /**
     * Request code used to launch SetLoginPwdActivity; RESULT_BOUND is the result code this screen
     * returns on skip, on back, and when set-password reports success.
     */
    private final int REQUEST_SET_PASSWORD = 0x0065;
    private final int RESULT_BOUND = 0x0066;
    //是否显示跳过
    private boolean showSkip;
    /**
     * Time of the last accepted click, used by onClick to drop taps that come within 800 ms of it.
     */
    private long lastClickTime;
    /**
     * Bitmask that both InputWatchers update: bit 1 for a non-empty phone field, bit 2 for a
     * non-empty code field.
     */
    private int inputState = 0;
    /**
     * The 60-second, 1-second-tick countdown that locks the send button after a code request; it
     * is built once in loadIntentData and restarted on each send.
     */
    private SendCodeTimer resendTimer = null;
    private SmsReceiver smsReceiver;
    private TextView currentPhoneText;
    private TextView reminderText;
    private LinearLayout currentPhoneLayout;
    private User user;
    private ProgressBar loadingProgress;
    private ProgressBar identifyProgress;
    private RelativeLayout progressLayout;
    /**
     * Five-second timer started instead of a send when no network is connected; it runs with
     * sendingCode true, so its ticks show a spinner and its finish shows a network error.
     */
    private SendCodeTimer networkTimeoutTimer;
    /**
     * Read by SendCodeTimer to choose spinner mode (true) or countdown-text mode (false); set just
     * before each timer starts.
     */
    private boolean sendingCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphone_layout);

        // The receiver is registered for incoming SMS broadcasts here and unregistered in
        // onDestroy, so it lives only as long as this activity.
        smsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
        //收到短信验证码后自动填入验证码输入框
        smsReceiver.setListener(new SmsReceiver.SmsCodeListener() {
            @Override
            public void onCodeReceived(String smsCodes) {
                // The field is cleared before the new code is set, so the old text is replaced and
                // not appended to.
                if (!TextUtils.isEmpty(smsCodes) && codeEdit != null) {
                    codeEdit.setText("");
                    codeEdit.setText(smsCodes.trim());
                }
            }
        });
        // Views must be found before loadIntentData, which changes their visibility and text, and
        // before setListeners, which attaches handlers to them.
        bindViews();
        loadIntentData();
        setListeners();
        setStatusBarColor2(this, getResources().getColor(R.color.colorPrimary), 0);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        isChangePhone = intent.getBooleanExtra("is_change_phone", false);
        oldPhone = intent.getStringExtra("old_phone");
        showSkip = intent.getBooleanExtra("show_skip", false);
        // The resend countdown is built here with 60000 ms in total and a tick every 1000 ms, so
        // it shows about 60 seconds before the send button is restored.
        sequencePrefs = getSharedPreferences("sequence", Context.MODE_PRIVATE);
        bindPrefs = getSharedPreferences("database_isBind", Context.MODE_PRIVATE);
        resendTimer = new SendCodeTimer(60000, 1000);
        userId = intent.getIntExtra("userId", -1);
        // The -1 default means no "userId" extra was passed; the logged-in user is then used, and
        // if there is none userId stays -1 and is still sent to the server.
        if (userId == -1) {
            user = DatabaseHelper.getInstance(this).getLoginUser();
            if (user != null) {
                userId = user.getUserID();
            }
        }
        // In skip mode the toolbar back arrow is removed, so the visible way out is the skip
        // button, which returns RESULT_BOUND.
        if (showSkip) {
            skipButton.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(null);
        }
        // Change mode shows the current number and hides the bind reminder; bind mode does the
        // reverse.
        if (isChangePhone) {
            currentPhoneLayout.setVisibility(View.VISIBLE);
            currentPhoneText.setText(getString(R.string.current_phone, oldPhone));
            reminderText.setVisibility(View.GONE);
            toolbar.setTitle(R.string.change_phone_number);
        } else {
            currentPhoneLayout.setVisibility(View.GONE);
            reminderText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 保存绑定记录ID到本地
     *
     * @param key    用户ID与绑定类型组成的键
     * @param bindId 绑定记录ID
     */
    private void saveSequenceValue(String key, int bindId) {
        // commit writes at once, so the value is stored before the set-password screen opens.
        SharedPreferences.Editor editor = sequencePrefs.edit();
        editor.putInt(key, bindId);
        editor.commit();
    }

    /**
     * 保存变更手机号
     *
     * @param phone 新手机号
     */
    private void changePhone(final String phone) {
        // Posts the new phone in the body built by getBody; on success it keeps the saved
        // password, stores the new phone as the login account, and opens the success screen.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.CHANGE_USER_PHONE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A server-side error and a network failure end the same way: the loading state is
                // cleared and an "alter failed" toast is shown.
                if (ResponseChecker.isError(response)) {
                    hideLoading();
                    Toast.makeText(BindPhoneActivity.this, R.string.alter_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                hideLoading();

                MainApplication.dispatchMessage(phoneNumber);
                // The saved login object is read only for its password; if nothing is stored, an
                // empty password is written with the new phone.
                UserAccountAndPwd userAccountAndPwd = (UserAccountAndPwd) UserLoginStore.readObject(BindPhoneActivity.this, ".file_user_login");
                String password = "";
                if (userAccountAndPwd != null)
                    password = userAccountAndPwd.getPassword();
                UserAccountAndPwd userAccPwd = new UserAccountAndPwd(phone, password);
                UserLoginStore.writeObject(BindPhoneActivity.this, userAccPwd, ".file_user_login");

                Intent it = new Intent();
                it.putExtra("change_phone", phone);
                // RESULT_OK with the new number is set now but delivered only when this activity
                // finishes, which onActivityResult does when the success screen returns RESULT_OK
                // for request 4.
                setResult(Activity.RESULT_OK, it);
                Intent i = new Intent(BindPhoneActivity.this, ChangePhoneSuccessActivity.class);
                startActivityForResult(i, 4);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Toast.makeText(BindPhoneActivity.this, R.string.alter_failed, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("phone", phone);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 保存绑定状态到本地
     *
     * @param key       用户ID与绑定类型组成的键
     * @param bindState 绑定状态
     */
    private void saveBindValue(String key, int bindState) {
        // Stores the bind flag; bindLogin passes 1 after a successful phone bind.
        SharedPreferences.Editor editor = bindPrefs.edit();
        editor.putInt(key, bindState);
        editor.commit();
    }

    private void bindViews() {
        //绑定监听回调，处理SMS发送事件
        SMSSDK.registerEventHandler(smsEventHandler);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progressbar);
        identifyProgress = (ProgressBar) findViewById(R.id.identify_loading_progress);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        nextButton = (TextView) findViewById(R.id.tv_next_btn);
        phoneEdit = (EditText) findViewById(R.id.et_account_phone);
        codeEdit = (EditText) findViewById(R.id.et_identify_code);
        sendCodeButton = (TextView) findViewById(R.id.tv_send_code);
        bindButton = (RelativeLayout) findViewById(R.id.btn_bind);
        // The bind button starts disabled with dimmed text; InputWatcher enables it only once both
        // fields hold text.
        bindButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.white_7));
        skipButton = (TextView) findViewById(R.id.tv_skip);
        currentPhoneLayout = (LinearLayout) findViewById(R.id.ll_current_phone);
        currentPhoneText = (TextView) findViewById(R.id.tv_current_phone);
        reminderText = (TextView) findViewById(R.id.tv_reminder);
    }

    private void setListeners() {
        sendCodeButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        // Each watcher knows which bit it owns; both write the shared inputState, so the button
        // reacts to the combined state of the two fields.
        phoneEdit.addTextChangedListener(new InputWatcher(PHONE_FLAG));
        codeEdit.addTextChangedListener(new InputWatcher(CODE_FLAG));
    }

    private void openSetPassword() {
        // The verified phone goes to SetLoginPwdActivity along with userId; when that screen
        // returns RESULT_BOUND, onActivityResult finishes this one with the same result.
        MainApplication.dispatchMessage(phoneNumber);
        Intent it = new Intent(this, SetLoginPwdActivity.class);
        it.putExtra("phone_number", phoneNumber);
        it.putExtra("userId", userId);
        startActivityForResult(it, REQUEST_SET_PASSWORD);
    }

    private void bindLogin() {
        // Binds the verified phone to userId on the server, saves the returned bind record
        // locally, then moves on to set a login password.
        String url = URLS.BIND_LOGIN;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject response) {
                                                            // On a server-side error, the server's own message
                                                            // is shown in a dialog and nothing is saved.
                                                            if (ResponseChecker.isError(response)) {
                                                                ResponseHeader head = ResponseChecker.getHeader(response);
                                                                hideLoading();
                                                                new MaterialDialog.Builder(BindPhoneActivity.this).content(head.getErrMsg()).positiveText(R.string.confirm_message).onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                    @Override
                                                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }).build().show();
                                                                return;
                                                            }
                                                            hideLoading();
                                                            // The "Body" string is run through ResponseDecoder
                                                            // before JSON parsing; if decoding yields text that
                                                            // is not JSON, the catch below shows a bind-failed
                                                            // toast.
                                                            String body = ResponseDecoder.decode(response.optString("Body"));
                                                            try {
                                                                JSONObject data = new JSONObject(body);
                                                                bindInformation = new BindInformation();
                                                                bindInformation.setDbId(data.optInt("Id"));
                                                                bindInformation.setUserId(data.optInt("UserId"));
                                                                bindInformation.setLoginName(data.optString("LgName"));
                                                                bindInformation.setBindType(data.optString("BindType"));
                                                                bindInformation.setNickName(data.optString("NickName"));
                                                                // Local key is userId plus the lower-cased BindType;
                                                                // for example userId 42 and BindType "Phone" give
                                                                // key "42phone", which stores the Id in the sequence
                                                                // prefs and 1 in the bind prefs.
                                                                saveSequenceValue(userId + bindInformation.getBindType().toLowerCase(), bindInformation.getDbId());
                                                                saveBindValue(userId + bindInformation.getBindType().toLowerCase(), 1);

                                                                openSetPassword();
                                                            } catch (JSONException e) {
                                                                hideLoading();
                                                                Toast.makeText(BindPhoneActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            hideLoading();
                                                            Toast.makeText(BindPhoneActivity.this, R.string.str_bind_failed, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
        ) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> map = new HashMap<>();
                // The fixed "phone" bind type is sent along with the number and user id.
                map.put("LgName", phoneNumber);
                map.put("UserId", userId);
                map.put("BindType", BIND_TYPE_PHONE);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant result is passed to PermissionHelper, which calls permissionCallback below
        // with the same request code.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<String> grantPermissions) {
            // Request code 1004 is the RECEIVE_SMS request made by the send button, so granting it
            // goes on to the same send steps as the pre-M branch of onClick.
            if (requestCode == 1004) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Countdown mode is chosen before the timer starts, so the first tick
                        // shows seconds left and not the spinner.
                        sendingCode = false;
                        resendTimer.start();
                        SMSSDK.getVerificationCode("86", phoneNumber);//发送验证码短信到手机
                    }
                });
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {

            if (requestCode == 1004) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BindPhoneActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                // A denial alone only shows a toast; if the permission is flagged as always
                // denied, a dialog offers to open this app's page in system settings, since the
                // prompt can no longer be shown.
                if (PermissionHelper.hasAlwaysDeniedPermission(BindPhoneActivity.this, deniedPermissions)) {
                    DialogHelper.createBuilder(BindPhoneActivity.this).cancelable(false).canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_sms)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", BindPhoneActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 999); // 打开系统设置中设置App访问权限界面
                                    dialog.dismiss();
                                }
                            }).negativeText(BindPhoneActivity.this.getResources().getString(R.string.btn_dialog_no_permission))
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        //多次点击判定
        if (System.currentTimeMillis() - lastClickTime < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (v == null)
            return;

        switch (v.getId()) {
            // Skip returns RESULT_BOUND, the same result code as a finished bind or a back press.
            case R.id.tv_skip:
                setResult(RESULT_BOUND);
                finish();
                break;
            case R.id.tv_send_code:
                // The number is saved to phoneNumber here because the permission callback and the
                // SMS event handler read this field later, not the text box.
                phoneNumber = phoneEdit.getText().toString().trim();
                if (AppUtils2.getInstance().isPhoneNumber(phoneNumber)) {
                    // With no connected network, no send is tried: the five-second timer runs with
                    // sendingCode true, so the button shows a spinner and then a network error
                    // toast.
                    if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
                        sendingCode = true;
                        networkTimeoutTimer = new SendCodeTimer(5000, 1000);
                        networkTimeoutTimer.start();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            //Android 6.0及以上需动态申请接收短信权限
                            PermissionHelper.with(BindPhoneActivity.this).requestCode(1004)
                                    .permission(new String[]{
                                            Manifest.permission.RECEIVE_SMS
                                    })
                                    .send();
                        } else {
                            // Below Android 6.0 no runtime permission is needed, so the countdown
                            // starts and the code is requested at once, the same as in the
                            // permission-granted callback.
                            sendingCode = false;
                            resendTimer.start();
                            SMSSDK.getVerificationCode("86", phoneNumber);//发送验证码短信到手机
                        }
                    }
                } else {
                    DialogHelper.createBuilder(BindPhoneActivity.this).cancelable(false)
                            .content(getResources().getString(R.string.phone_format_error))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            case R.id.btn_bind:
                // Loading starts before validation, so the invalid-number branch must clear it
                // again itself.
                showLoading();
                phoneNumber = phoneEdit.getText().toString().trim();
                if (AppUtils2.getInstance().isPhoneNumber(phoneNumber)) {
                    // Only the request is made here; the result comes back through smsEventHandler
                    // as EVENT_SUBMIT_VERIFICATION_CODE, which then calls changePhone or
                    // bindLogin.
                    SMSSDK.submitVerificationCode("86", phoneNumber, codeEdit.getText().toString().trim());// 提交验证码
                } else {
                    hideLoading();
                    DialogHelper.createBuilder(BindPhoneActivity.this).cancelable(false)
                            .content(getResources().getString(R.string.phone_format_error))
                            .positiveText(getResources().getString(R.string.dialog_button_ok))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles SMSSDK callbacks for both sending and checking codes; every UI change goes through
     * runOnUiThread.
     */
    private EventHandler smsEventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, final int result, Object data) {
            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                //提交验证码事件
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a complete verification reaches the backend call; any other result
                        // clears loading and shows a wrong-code dialog.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if (isChangePhone) {
                                changePhone(phoneNumber);
                            } else {
                                bindLogin();
                            }
                        } else {
                            hideLoading();
                            DialogHelper.createBuilder(BindPhoneActivity.this).cancelable(false)
                                    .content(getResources().getString(R.string.identifying_code_error))
                                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
            }
            if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                //获取验证码事件
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
            // This check is separate from the event checks above, so an error on either event also
            // runs it and calls hideLoading a second time.
            if (result == SMSSDK.RESULT_ERROR) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
                try {
                    // The error is read as a Throwable whose message is JSON with a "status"
                    // field; a message that is not JSON is caught below, and no toast is shown.
                    String strJson = ((Throwable) data).getMessage();
                    JSONObject obj = new JSONObject(strJson);
                    final int status = obj.getInt("status");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Five listed status values each map to their own over_number toast;
                            // any other status shows nothing beyond the cleared loading state.
                            if (status == 477) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_1, Toast.LENGTH_LONG).show();
                            } else if (status == 478) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_2, Toast.LENGTH_LONG).show();
                            } else if (status == 463) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_3, Toast.LENGTH_LONG).show();
                            } else if (status == 464) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_4, Toast.LENGTH_LONG).show();
                            } else if (status == 462) {
                                Toast.makeText(BindPhoneActivity.this, R.string.over_number_5, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Restores the button label and makes the bind button clickable again; whether it is enabled
     * is still decided by InputWatcher.
     */
    private void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
        nextButton.setText(getResources().getText(R.string.next_step));
        bindButton.setClickable(true);
    }

    /**
     * Makes the button unclickable while a verification or backend request is in flight, so it
     * can't be submitted twice.
     */
    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        nextButton.setText(getResources().getText(R.string.next_step_now));
        bindButton.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        // The handler, receiver and both timers are released here, so no SMS callback, broadcast
        // or timer tick touches this activity's views after it is destroyed.
        SMSSDK.unregisterEventHandler(smsEventHandler);// 取消注册回调接口
        unregisterReceiver(smsReceiver);
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        if (networkTimeoutTimer != null) {
            networkTimeoutTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set-password reports success with RESULT_BOUND; this screen passes that same code on to
        // its caller and closes.
        if (requestCode == REQUEST_SET_PASSWORD && resultCode == RESULT_BOUND) {
            setResult(RESULT_BOUND);
            finish();
        }
        // Request 4 is the change-phone success screen; closing here delivers the RESULT_OK and
        // "change_phone" extra set in changePhone.
        if (resultCode == Activity.RESULT_OK && requestCode == 4){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_BOUND as well, the same as skip.
        setResult(RESULT_BOUND);
        super.onBackPressed();
    }


    /**
     * Turns on drawing of system bar backgrounds and clears translucent status, so
     * setStatusBarColor can take effect; onCreate passes overlay 0, which leaves the primary
     * color's RGB unchanged but fully opaque.
     */
    public void setStatusBarColor2(Activity activity,

                                   int statusColor, int statusBarColor) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Calculate the status bar color

            int color = blendColor(statusColor, statusBarColor);

            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


        }

    }

    /**
     * Darkens each RGB channel by overlay/255; for example a red channel of 200 with overlay 51
     * gives alpha 0.2, keepRatio 0.8, and (int)(160 + 0.5) = 160.
     */
    private int blendColor(int color, int overlay) {

        final float alpha = overlay / 255.0f;

        float keepRatio = (1.0f - alpha);

        int r = (int) ((color >> 16 & 0xff) * keepRatio + 0.5);

        int g = (int) ((color >> 8 & 0xff) * keepRatio + 0.5);

        int b = (int) ((color & 0xff) * keepRatio + 0.5);

        // The source alpha is dropped and replaced with 0xff, so the result is always fully
        // opaque; overlay 255 gives black.
        return 0xff000000 | r << 16 | g << 8 | b;

    }

    /**
     * 输入文本监听器，主要做页面上的按钮颜色切换
     */
    class InputWatcher implements TextWatcher {
        /**
         * These values match PHONE_FLAG and CODE_FLAG, which the switch below tests.
         */
        private int inputKind = 0; // 1-phoneNumber, 2-identify code

        /**
         * The flag must be PHONE_FLAG or CODE_FLAG; any other value matches no case in
         * onTextChanged and leaves inputState unchanged.
         */
        public InputWatcher(int flag) {
            super();
            this.inputKind = flag;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // onTextChanged has already updated inputState by the time this runs; for example
            // phone typed (1) plus code typed (3) enables the button, and clearing the phone gives
            // 3 - 1 = 2 and disables it again.
            if (inputState == BOTH_FLAG) {
                bindButton.setEnabled(true);
                nextButton.setTextColor(getResources().getColor(R.color.white_100));
            } else {
                bindButton.setEnabled(false);
                nextButton.setTextColor(getResources().getColor(R.color.white_7));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            switch (inputKind) {
                case PHONE_FLAG:
                    // Setting the bit with OR is idempotent, so typing more characters keeps the
                    // state at the same value.
                    if (!TextUtils.isEmpty(s)) {
                        inputState = inputState | PHONE_FLAG;
                    } else {
                        // The bit is subtracted only when it is set, which keeps the mask from
                        // going below zero or borrowing from the other field's bit.
                        if ((inputState & PHONE_FLAG) == PHONE_FLAG)
                            inputState = inputState - PHONE_FLAG;
                        else
                            return;
                    }
                    break;
                case CODE_FLAG:
                    if (!TextUtils.isEmpty(s)) {
                        inputState = inputState | CODE_FLAG;
                    } else {
                        if ((inputState & CODE_FLAG) == CODE_FLAG)
                            inputState = inputState - CODE_FLAG;
                        else
                            return;
                    }
                    break;
            }
        }
    }

    private class SendCodeTimer extends CountDownTimer {

        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 定时结束时回调该方法  倒计时完毕时恢复到初始状态等待再次重新发送验证码
         */
        @Override
        public void onFinish() {
            // Only the no-network wait runs with sendingCode true, so only that timer ends with a
            // network error toast.
            if (sendingCode) {
                Toast.makeText(BindPhoneActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            // Both modes end here: the spinner is hidden and the send button becomes clickable
            // again with its default label and color.
            progressLayout.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
            sendCodeButton.setText(R.string.identifying_code);
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundDrawable(null);
            sendCodeButton.setTextColor(getResources().getColor(R.color.identifying_code_color));
        }

        /**
         * 定时时间实现更新时该方法来处理
         *
         * @param millisUntilFinished 表示剩余的毫秒数
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Spinner mode clears the button text and shows the progress layout for the no-network
            // wait.
            if (sendingCode) {
                sendCodeButton.setClickable(false);
                sendCodeButton.setText("");
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                sendCodeButton.setClickable(false);
                // Integer division floors the remaining time; with 59999 ms left the label reads
                // 59 s, so the first tick after start shows 59 and not 60.
                sendCodeButton.setText(getResources().getString(R.string.send_finish) + millisUntilFinished / 1000 + " s");
                sendCodeButton.setBackgroundDrawable(null);
                sendCodeButton.setTextColor(getResources().getColor(R.color.text_assistant_color));
            }
        }
    }
}
