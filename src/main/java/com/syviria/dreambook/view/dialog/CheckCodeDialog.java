/*
 * A verification-code dialog sends an SMS code to a phone number, lets the user type or receive
 * it, and checks it through the SMS SDK. What happens next depends on mode: 1 calls the
 * registering activity's submitRegister, 2 opens a password dialog on the host activity, and 3
 * posts a phone binding to the server. SDK callbacks come through eventHandler and are posted to
 * the UI thread. A 60-second ResendTimer locks the resend button, and a 5-second one reports a
 * missing network. The dismiss listener unregisters the handler and the receiver and cancels both
 * timers, so dismiss is the only place this cleanup happens.
 */
package com.syviria.dreambook.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.activity.RegistActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.broadcase.SmsReceiver;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.react.UserInfoActivity;
import com.runtime.permission.PermissionHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckCodeDialog extends ToolbarDialog implements View.OnClickListener {

    private TextView checkCodeText;

    private Context context = null;
    private TextView sendAlertText = null;
    private EditText codeInput = null;
    private TextView resendButton = null;
    private Button deleteButton = null;
    private RelativeLayout finishLayout = null;
    /**
     * Time of the last accepted click, used by onClick to drop clicks within 800 ms of it.
     */
    private long lastClickTime = 0;

    /**
     * Selects both the labels shown and the action taken after a verified code: 1, 2 or 3, and any
     * other value does nothing on success.
     */
    private int mode = 0;

    private String phoneNumber = null;

    private TextView agreementText = null;
    private ProgressBar loadingProgress;

    // 短信SDK的应用凭据
    private static String appKey = "YOUR_SMS_APP_KEY";
    private static String appSecret = "YOUR_SMS_APP_SECRET";

    /**
     * Registered in initViews and unregistered on dismiss, so SDK results only reach the dialog
     * while it exists.
     */
    private EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(int event, final int result, Object data) {
            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A matching code on submit leads to the mode's next step, and any other
                        // result falls through to the error dialog.
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            switch (mode) {
                                case 1:
                                    // 当提交验证码事件返回结果为RESULT_COMPLETE时，表示验证成功，跳转注册流程
                                    ((RegistActivity) context).submitRegister();
                                    Toast.makeText(context, R.string.identify_success, Toast.LENGTH_SHORT)
                                            .show();

                                    break;
                                case 2:

                                    // In mode 2 the host activity decides what comes next: each of
                                    // the three activity types gets its own dialog, and any other
                                    // host gets only the loading reset.
                                    hideLoading();
                                    if (context instanceof LoginNewActivity) {
                                        ((LoginNewActivity) context).showCustomDialog(phoneNumber);
                                    } else if (context instanceof SettingActivity) {
                                        ((SettingActivity) context).showAlertDialog(phoneNumber, "");
                                    } else if (context instanceof UserInfoActivity) {
                                        ((UserInfoActivity) context).showChangePwdInputDialog(phoneNumber, "");
                                    }
                                    break;
                                case 3:
                                    // The loading state is cleared before the request starts, so
                                    // the finish button becomes clickable again while bindPhone's
                                    // request is in flight.
                                    hideLoading();
                                    bindPhone();
                                    break;
                                default:

                                    break;
                            }
                        } else {
                            // 验证码错误
                            hideLoading();
                            // A non-cancelable dialog that closes only through its OK button, so
                            // the user has to acknowledge the wrong code.
                            DialogHelper
                                    .defaultDialog(context)
                                    .getBuilder()
                                    .cancelable(false)
                                    .content(context.getString(R.string.identifying_code_error))
                                    .positiveText(context.getResources().getString(R.string.dialog_button_ok))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog,
                                                            DialogAction action) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
            } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }

            // This check sits outside the event branches above, so it applies to both send and
            // submit events. In that case data is treated as a Throwable whose message holds a
            // JSON object with a "status" field.
            if (result == 0) {
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
                // If the message is not valid JSON or has no "status" field, the catch below only
                // clears the loading state and shows no toast.
                String json = ((Throwable) data).getMessage();
                try {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(json);
                    final int status = jsonObject.getInt("status");

                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Each of these five status values maps to its own long toast, and any
                            // other status shows nothing.
                            if (status == 477) {
                                Toast.makeText(context, R.string.over_number_1,
                                        Toast.LENGTH_LONG).show();
                            } else if (status == 478) {
                                Toast.makeText(context, R.string.over_number_2,
                                        Toast.LENGTH_LONG).show();
                            } else if (status == 463) {
                                Toast.makeText(context, R.string.over_number_3,
                                        Toast.LENGTH_LONG).show();
                            } else if (status == 464) {
                                Toast.makeText(context, R.string.over_number_4,
                                        Toast.LENGTH_LONG).show();
                            } else if (status == 462) {
                                Toast.makeText(context, R.string.over_number_5,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    });

                } catch (JSONException e) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                    e.printStackTrace();
                }

            }
        }
    };
    private RelativeLayout progressContainer;
    /**
     * The 60-second, 1-second-tick timer that runs after each send request. It is created once in
     * initViews and restarted by setupToolbar.
     */
    private ResendTimer countdownTimer = null;
    /**
     * The 5-second timer created on each resend click made while no network is found. It may stay
     * null, so the dismiss listener checks it first.
     */
    private ResendTimer resendCodeTimer;
    /**
     * Shared by both timers. While it is true, ticks show the progress view instead of the
     * countdown, and onFinish shows a network error toast. Only setupToolbar sets it back to
     * false.
     */
    private boolean resendRequested;
    /**
     * Created in onCreate and unregistered in the dismiss listener.
     */
    private SmsReceiver smsReceiver;

    /**
     * Stores the host, mode and number used by every later step. Back-press cancel is turned off,
     * but a touch outside still dismisses and so runs the same cleanup.
     */
    public CheckCodeDialog(Context context, int mode, String phoneNumber) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.phoneNumber = phoneNumber;

        setCancelable(false);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Colors characters 10 through 20 (end index 21, exclusive) of the trimmed text blue. The text
     * must be at least 21 characters long, or setSpan throws.
     */
    private void highlightText(TextView textView) {
        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(context.getResources()
                .getColor(R.color.blue));
        String text = textView.getText().toString().trim();
        SpannableString spanStr = new SpannableString(text);
        spanStr.setSpan(yellowSpan, 10, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanStr);
    }

    /**
     * Runs from onCreate after setContentView, because every findViewById here needs the inflated
     * layout.
     */
    private void initViews() {

        // Registered before the first send below, so the send result is not missed.
        SMSSDK.registerEventHandler(eventHandler);

        // 60 * 1000 = 60000 ms total with a tick every 1000 ms, so the label counts down about one
        // second at a time.
        countdownTimer = new ResendTimer(60 * 1000, 1000);
        // On API 23 and above only the RECEIVE_SMS permission request is made here. The code is
        // sent directly only on older versions.
        if (Build.VERSION.SDK_INT >= 23) {
            requestSmsPermission();
        } else {
            setupToolbar();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        progressContainer = (RelativeLayout) findViewById(R.id.rl_progressbar);
        identifyLoadingProgress = (ProgressBar) findViewById(R.id.identify_loading_progress);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        checkCodeText = (TextView) findViewById(R.id.tv_check_code);
        sendAlertText = (TextView) findViewById(R.id.tv_send_alert);
        codeInput = (EditText) findViewById(R.id.et_checkcode);
        deleteButton = (Button) findViewById(R.id.btn_checkcode_del);
        resendButton = (TextView) findViewById(R.id.btn_resend);
        finishLayout = (RelativeLayout) findViewById(R.id.btn_finish);
        agreementText = (TextView) findViewById(R.id.tv_shengming);
        SpannableStringBuilder spanAgreement = new SpannableStringBuilder(
                agreementText.getText().toString());

        // Colors and underlines from index 9 to the end of the agreement text. For example, a
        // 20-character text gets spans over characters 9 to 19.
        spanAgreement.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.agreement_text_color)),
                9, agreementText.getText().toString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanAgreement.setSpan(new UnderlineSpan(), 9, agreementText.getText().toString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spanAgreement);
        agreementText.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
        // Finish stays disabled until the input holds text, and the watcher below switches it.
        finishLayout.setEnabled(false);

        // Releases everything set up in onCreate and initViews. countdownTimer is always non-null
        // here because initViews creates it.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SMSSDK.unregisterEventHandler(eventHandler);
                context.unregisterReceiver(smsReceiver);
                countdownTimer.cancel();
                if (resendCodeTimer != null) {
                    resendCodeTimer.cancel();
                }
            }
        });

        // Keeps three things in step with the input: the delete button's visibility, the finish
        // button's enabled state, and the label's dim or full color.
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    deleteButton.setVisibility(View.GONE);
                    finishLayout.setEnabled(false);
                    checkCodeText.setTextColor(context.getResources().getColor(R.color.white_7));
                } else {
                    finishLayout.setEnabled(true);
                    deleteButton.setVisibility(View.VISIBLE);
                    checkCodeText.setTextColor(context.getResources().getColor(R.color.white_100));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });

        // Shows the number in the prompt, then highlights part of it. highlightText trims and
        // rebuilds the text, so it must run after setText.
        sendAlertText.setText(context.getResources().getString(R.string.send_alert,
                phoneNumber));
        highlightText(sendAlertText);

        // Only modes 1 to 3 set a title and label, and mode 2 also hides the agreement text.
        if (mode == 1) {
            toolbar.setTitle(context.getResources().getString(R.string.regist_title));
            checkCodeText.setText(context.getResources().getString(R.string.finish));

        } else if (mode == 2) {
            toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
            checkCodeText.setText(context.getResources().getString(R.string.next_step));
            agreementText.setVisibility(View.INVISIBLE);
        } else if (mode == 3) {
            toolbar.setTitle(context.getResources().getString(R.string.bind_phone_num));
            checkCodeText.setText(context.getResources().getString(R.string.next_step));
        }

        // Starts with the resend button in its idle, clickable state. A running countdown
        // overwrites this on its next tick.
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setText(R.string.identifying_code);
        resendButton.setClickable(true);
        resendButton.setBackgroundDrawable(null);
        resendButton.setTextColor(context.getResources().getColor(
                R.color.identifying_code_color));

    }

    /**
     * Drives the resend button during both the 60-second send cooldown and the 5-second no-network
     * wait. The shared resendRequested flag chooses which display each tick uses.
     */
    private class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The toast shows only for the no-network wait, while the button reset below runs for
            // both timers.
            if (resendRequested) {
                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            progressContainer.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setText(R.string.identifying_code);
            resendButton.setClickable(true);
            resendButton.setBackgroundDrawable(null);
            resendButton.setTextColor(context.getResources().getColor(
                    R.color.identifying_code_color));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Both branches keep the button unclickable until onFinish runs.
            if (resendRequested) {
                resendButton.setClickable(false);
                resendButton.setText("");
                progressContainer.setVisibility(View.VISIBLE);
            } else {
                resendButton.setClickable(false);
                // The remaining time is floored to whole seconds, so millisUntilFinished = 59999
                // shows "59 s".
                resendButton.setText(context.getString(R.string.send_finish)
                        + ((int) (millisUntilFinished / 1000) + " s"));
                sendAlertText.setText(context.getResources().getString(R.string.send_alert,
                        phoneNumber));
                highlightText(sendAlertText);
                resendButton.setTextColor(context.getResources().getColor(
                        R.color.text_assistant_color));
            }

        }

    }

    /**
     * The isShowing check stops a second dismiss, which would re-run the dismiss listener's
     * cleanup.
     */
    private void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Clears the no-network flag, starts the 60-second cooldown and asks the SDK to send a code.
     * Its result arrives through eventHandler.
     */
    public void setupToolbar() {
        resendRequested = false;
        countdownTimer.start();
        // Uses the fixed country code 86 with the stored number. submitVerificationCode in onClick
        // uses the same pair.
        SMSSDK.getVerificationCode("86", phoneNumber);
    }

    /**
     * An empty or null url opens nothing.
     */
    public void showWebsite(Context context, String url, String title) {
        if (!TextUtils.isEmpty(url)) {
            new WebsiteViewDialog(context, url, title).show();
        }
    }

    /**
     * Only these five activity types get the request. For any other host the method returns
     * without asking.
     */
    public void requestSmsPermission() {
        // 申请权限
        AppCompatActivity appCompatActivity = null;
        if (context instanceof BindPhoneSuccessActivity) {
            appCompatActivity = (BindPhoneSuccessActivity) context;
        } else if (context instanceof LoginNewActivity) {
            appCompatActivity = (LoginNewActivity) context;
        } else if (context instanceof RegistActivity) {
            appCompatActivity = (RegistActivity) context;
        } else if (context instanceof SettingActivity) {
            appCompatActivity = (SettingActivity) context;
        } else if (context instanceof UserInfoActivity) {
            appCompatActivity = (UserInfoActivity) context;
        } else {
            return;
        }

        // Asks for RECEIVE_SMS with request code 1004, which is what lets SmsReceiver get incoming
        // messages.
        PermissionHelper.with(appCompatActivity).requestCode(1004).permission(new String[]{Manifest.permission.RECEIVE_SMS}).send();
    }

    /**
     * Posts the user id, the number and the device id to the bind endpoint. On success it updates
     * the host's display and the local store, then closes the dialog.
     */
    public void bindPhone() {

        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL
                + "/bind/mobile", null, new Response.Listener() {

            @Override
            public void onResponse(Object result) {
                JSONObject response = (JSONObject) result;
                // Among error responses, only an error code of 404 shows the server's message, for
                // 2000 ms. Other errors show nothing.
                if (ResponseChecker.hasError(response)) {
                    ResponseHeader header = ResponseChecker.getHeader(response);
                    if (header.getErrCode() == 404) {
                        AppUtils2.getInstance().showToast(getContext(),
                                header.getErrMsg(), 2000L);
                    }
                } else {
                    ((PersonalInfoActivity) context).updateFieldDisplay(phoneNumber);
                    // After the host's display update, the success toast and local save run, and
                    // the dialog is dismissed last.
                    Toast.makeText(context, R.string.bind_success, Toast.LENGTH_LONG)
                            .show();
                    DatabaseHelper.getInstance(context).saveMobile(
                            phoneNumber);
                    dismissDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                LogUtil.logDebug("error");
                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            // The body is built when the request is sent, so the user id and device id are read at
            // that moment.
            @Override
            public byte[] getBody() {
                String userId = String.valueOf(DatabaseHelper.getInstance(context).getUserId());
                String deviceId = UserDeviceStore.getInstance().getDeviceId(context, userId);

                HashMap<String, Object> params = new HashMap<>();

                params.put("userId", userId);
                params.put("mobile", phoneNumber);
                params.put("deviceId", deviceId);

                return encodeBody(params);
            }
        };

        // Sends the request through the shared queue. The listeners above run when it completes.
        RequestQueueManager.getInstance().addRequest(jsonRequest);
    }

    private ProgressBar identifyLoadingProgress;

    /**
     * Restores the mode's idle label and lets finish be clicked again. Every SDK result path calls
     * it.
     */
    public void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
        if (mode == 1) {
            checkCodeText.setText(R.string.finish);
        } else if (mode == 2) {
            checkCodeText.setText(R.string.next_step);
        } else if (mode == 3) {
            checkCodeText.setText(context.getResources().getString(R.string.next_step));
        }
        // This undoes the click lock set in showLoading.
        finishLayout.setClickable(true);

    }

    /**
     * Marks a submit as in progress. Mode 1 keeps its label, and modes 2 and 3 switch to their
     * in-progress text.
     */
    public void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        if (mode == 1) {
            checkCodeText.setText(R.string.finish);
        } else if (mode == 2) {
            checkCodeText.setText(R.string.next_step_now);
        } else if (mode == 3) {
            checkCodeText.setText(context.getResources().getString(R.string.next_step_now));
        }

        // Blocks a second submit until hideLoading runs.
        finishLayout.setClickable(false);
    }

    @Override
    public void onClick(View v) {

        // Debounce: with a click accepted at t=1000, a click at 1500 is dropped (500 < 800) and
        // one at 1900 is accepted. Dropped clicks do not move lastClickTime.
        long delta = 800;
        if (System.currentTimeMillis() - this.lastClickTime < delta) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        // A null view still refreshes lastClickTime, because the time is stored before this check.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // 返回按钮
            case R.id.btn_back:
                dismissDialog();
                break;
            // The loading state is shown first so finish cannot be clicked again while the SDK
            // checks the code.
            case R.id.btn_finish: // 完成 ，点击完成按钮，开始验证
                showLoading();
                // The typed text is sent as it is, without trimming.
                SMSSDK.submitVerificationCode("86", phoneNumber, codeInput.getText().toString());
                break;

            // Clearing the text triggers the watcher, which hides this button and disables finish.
            case R.id.btn_checkcode_del:
                codeInput.setText("");
                break;
            case R.id.btn_resend:

                // 无网络时显示加载状态，5秒后提示网络错误；有网络时申请短信权限或直接发送验证码
                if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {

                    // Sets the flag so the ticks show progress and the finish reports a network
                    // error. A new timer replaces the field on each such click.
                    resendRequested = true;
                    resendCodeTimer = new ResendTimer(5 * 1000, 1000);
                    resendCodeTimer.start();

                } else {
                    // With a network present, this follows the same permission-or-send choice as
                    // initViews.
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestSmsPermission();
                    } else {
                        setupToolbar();
                    }
                }

                break;

            // Opens the agreement page titled with the user-protocol string.
            case R.id.tv_shengming:
                showWebsite(context, URLS.AGREEMENT_WEBSITE,
                        context.getResources().getString(R.string.user_protocol));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the layout is set, so the listener may run before
        // initViews has set codeInput. That is why it checks for null.
        smsReceiver = new SmsReceiver();
        // Listens for the system's SMS_RECEIVED broadcast, which needs the RECEIVE_SMS permission
        // asked for above.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        context.registerReceiver(smsReceiver, filter);
        // Fills the input from a received message, so the watcher enables finish without the user
        // typing.
        smsReceiver.setListener(new SmsReceiver.SmsCodeListener() {

            @Override
            public void onCodeReceived(String message) {
                // Empty messages are ignored, and the trimmed message replaces any text already
                // typed.
                if (!TextUtils.isEmpty(message) && codeInput != null) {
                    codeInput.setText("");
                    codeInput.setText(message.trim());
                }
            }
        });
        // The layout has to be set before initViews looks up its views.
        setContentView(R.layout.dialog_check_code_layout);

        initViews();

    }

    /**
     * Only calls the parent.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
