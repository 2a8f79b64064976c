/*
 * Lets the user set a login password for a phone number and reports completion to the calling
 * activity. Two PasswordTextWatcher instances keep one bit each in filledFlags, and the finish
 * button is enabled only while both fields have text. A click on finish, throttled to one per 800
 * ms, shows loading and runs submitPassword, which checks length, equality and network before
 * POSTing the mobile number and password. Success records a per-user flag in the "sequence"
 * preferences. Both success and the skip link end through finishWithResult with RESULT_CODE_DONE.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;

import org.json.JSONObject;

public class SetLoginPwdActivity extends ToolbarNotSlidingActivity implements View.OnClickListener {
    /**
     * pwd and confirmPwd are captured in submitPassword and read later by the request's getBody.
     */
    private String pwd, confirmPwd,phoneNumber;
    private EditText pwdEdit, confirmEdit;
    private RelativeLayout finishButton;
    private ProgressBar progressBar;
    private TextView finishText,skipText;
    private Dialog dialog;
    private SharedPreferences prefs;
    /**
     * Taken from the "userId" extra, else from the login user, else left at -1.
     */
    private int userId;
    private User user;
    /**
     * When true, the result intent carries the phone number and user id back to the caller.
     */
    private boolean goBack;

    /**
     * 计算颜色
     * @param color
     * @param alpha
     * @return
     */
    private int blendStatusBarColor(int color, int alpha) {
        // Darkens each RGB channel toward black by alpha/255 and forces full opacity. With alpha 0
        // the color comes back unchanged apart from the 0xFF alpha; with alpha 128 the factor is
        // about 0.498, so a channel of 128 becomes (int)(128*0.498+0.5) = 64.
        float alphaPercent = 1.0f - alpha / 255.0f;
        int r = (int) (((color >> 16) & 0xFF) * alphaPercent + 0.5);
        int g = (int) (((color >> 8) & 0xFF) * alphaPercent + 0.5);
        int b = (int) ((color & 0xFF) * alphaPercent + 0.5);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /**
     * 加载意图携带的数据
     */
    private void readIntent(){
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        // -1 marks a missing extra; the stored login user then supplies the id, and if there is
        // none userId stays -1.
        userId = intent.getIntExtra("userId",-1);
        if(userId == -1){
            user = DatabaseHelper.getInstance(this).getLoginUser();
            if(user!=null){
                userId = user.getUserID();
            }
        }
        // prefs must be set here before savePasswordFlag can run; skipText is used just below, so
        // initViews has to run before this method.
        prefs = getSharedPreferences("sequence",Context.MODE_PRIVATE);
        boolean notShowSkip = intent.getBooleanExtra("notshowSkip",false);
        if(notShowSkip){
            skipText.setVisibility(View.GONE);
        }else{
            skipText.setVisibility(View.VISIBLE);
        }
        goBack = intent.getBooleanExtra("back",false);


    }
    /**
     * 保存密码标识
     */
    private void savePasswordFlag(String key,Boolean used) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, used);
        // commit writes the flag synchronously.
        editor.commit();
    }

    /**
     * 初始化VIEW对象
     */
    private void initViews(){
        toolbar.setNavigationIcon(null);
        toolbar.setTitle("");
        pwdEdit = (EditText) findViewById(R.id.et_phone_pwd);
        confirmEdit = (EditText) findViewById(R.id.et_confirm_pwd);

        finishButton = (RelativeLayout) findViewById(R.id.btn_finish);
        finishText = (TextView) findViewById(R.id.tv_finish_btn);
        skipText = (TextView) findViewById(R.id.tv_skip);
        progressBar = (ProgressBar)findViewById(R.id.loading_progress);

        // The finish button starts disabled until both watchers have set their bits.
        finishButton.setEnabled(false);
        finishText.setTextColor(getResources().getColor(R.color.white_7));
    }

    /**
     * 添加监听事件
     */
    private void bindListeners(){
        finishButton.setOnClickListener(this);
        skipText.setOnClickListener(this);
        pwdEdit.addTextChangedListener(new PasswordTextWatcher(FLAG_PWD));
        confirmEdit.addTextChangedListener(new PasswordTextWatcher(FLAG_CONFIRM));
    }
    /**
     * Bit set of fields that hold text: FLAG_PWD is 1, FLAG_CONFIRM is 2, and FLAG_ALL (3) means
     * both are filled.
     */
    private int filledFlags = 0;
    final private int FLAG_PWD = 1;
    final private int FLAG_CONFIRM = 1 << 1;
    final private int FLAG_ALL = 3;
    final private int RESULT_CODE_FAILED = 101;
    final private int RESULT_CODE_DONE = 102;

    class PasswordTextWatcher implements TextWatcher {
        private int fieldType = 0;

        public PasswordTextWatcher(int fieldType) {
            this.fieldType = fieldType;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (fieldType) {
                case FLAG_PWD:
                    if (!TextUtils.isEmpty(s)) {
                        filledFlags |= FLAG_PWD;
                    } else {
                        // The bit is subtracted only when it is set, so clearing an already empty
                        // field leaves the other bit alone; for example, flags 3 with the password
                        // cleared become 2.
                        if ((filledFlags & FLAG_PWD) == FLAG_PWD) {
                            filledFlags -= FLAG_PWD;
                        }
                    }
                    break;
                case FLAG_CONFIRM:
                    if(!TextUtils.isEmpty(s)){
                        filledFlags |= FLAG_CONFIRM;
                    }else{
                        if((filledFlags & FLAG_CONFIRM) == FLAG_CONFIRM){
                            filledFlags -= FLAG_CONFIRM;
                        }
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each edit to either field, so the button always follows the latest
            // filledFlags.
            if (filledFlags == FLAG_ALL) {
                finishButton.setEnabled(true);
                finishText.setTextColor(getResources().getColor(R.color.white_100));
            } else {
                finishButton.setEnabled(false);
                finishText.setTextColor(getResources().getColor(R.color.white_7));
            }
        }
    }
    /**
     * 发送返回结果并销毁当前界面
     */
    private void finishWithResult(){
        // Without goBack only the result code is set; with it, the phone number and user id go
        // back in the result intent.
        if(!goBack){
            setResult(RESULT_CODE_DONE);
        }else{
            Intent intent = new Intent();
            intent.putExtra("phone_number",phoneNumber);
            intent.putExtra("userId",userId);
            setResult(RESULT_CODE_DONE, intent);
        }
        finish();
    }
    private void submitPassword(){
        // Both values are trimmed, so surrounding spaces count toward neither length nor equality.
        pwd = pwdEdit.getText().toString().trim();
        confirmPwd = confirmEdit.getText().toString().trim();

        // The trimmed password must be 6 to 16 characters; with 5 characters, for example,
        // psw_len_wrong is shown, loading is hidden and the method stops.
        if (pwd.length() < 6 || pwd.length() > 16) {
            hideLoading();
            DialogHelper.defaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.psw_len_wrong))
                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    }).show();

            return;
        }
        if(!pwd.equals(confirmPwd)){
            // 密码与确认密码不一致。
            hideLoading();
            DialogHelper.defaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.password_not_same))
                    .positiveText(getResources().getString(R.string.dialog_button_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    }).show();
            return;
        }
        // With no connected network a message is shown, loading is hidden and no request is sent.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null
                || DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
            hideLoading();
            return;
        }
        MxrJsonRequest mxrJsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/update/pwd", null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response) ) {
                    // A flagged response is reported, a failure toast is shown and loading is
                    // hidden so the user can try again.
                    ResponseChecker.reportError(response);
                    Toast.makeText(SetLoginPwdActivity.this,R.string.str_set_pwd_failed,Toast.LENGTH_SHORT).show();
                    hideLoading();

                } else {
                    ToastUtil.makeToast(getResources().getString(R.string.str_set_pwd_success)).show();
                    // The key joins the user id with a fixed suffix, so user 42 gives
                    // "42Boolean_pwd" and a missing id gives "-1Boolean_pwd".
                    savePasswordFlag(userId + "Boolean_pwd",true);

                    finishWithResult();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SetLoginPwdActivity.this,R.string.str_set_pwd_failed,Toast.LENGTH_SHORT).show();
                hideLoading();
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                jsonMap.put("mobile",phoneNumber);
                // The body sends the phone number from the intent and the trimmed password.
                jsonMap.put("pwd", pwd);
                return encodeBody(jsonMap);
            }
        };
        RequestQueueManager.getInstance().add(mxrJsonRequest);
    }
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Clicks less than MIN_CLICK_DELAY_TIME apart are dropped: a click at 1000 ms after one at
        // 500 ms is ignored, and the first click passes because lastClickTime starts at 0.
        if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return;
        }
        lastClickTime = currentTime;
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_finish:
                // Loading is shown before validation, and each early return in submitPassword
                // hides it again.
                showLoading();
                submitPassword();
                break;
            case R.id.tv_skip:
                finishWithResult();
                break;
            default:
                break;
        }

    }
    /**
     * Change the status bar color according to the given color.
     * @param activity
     * @param color
     * @param opacity
     */
    public void setStatusBarColor3(Activity activity, int color, int opacity) {
        // The status bar color is set only on Lollipop and later; older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(blendStatusBarColor(color, opacity));
        }
    }

    /**
     * 显示正在加载图标
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        finishText.setText(getResources().getText(R.string.complete_message));
        finishButton.setClickable(false);
    }

    /**
     * 隐藏正在加载图标
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        finishText.setText(getResources().getText(R.string.complete_message));
        finishButton.setClickable(true);
    }

    /**
     * 显示信息
     * @param message
     */
    public void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
           // TextUtils.isEmpty skips null and empty messages; the returned dialog is kept in the
           // dialog field.
           dialog = AppUtils2.getInstance().showToast(this, message);
        }
    }

    private long lastClickTime;
    private static final long MIN_CLICK_DELAY_TIME = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setloginpwd_layout);
        // initViews must run before readIntent, which sets skipText visibility.
        initViews();
        readIntent();
        bindListeners();
        // Opacity 0 applies colorPrimary unchanged.
        setStatusBarColor3(this, getResources().getColor(R.color.colorPrimary),0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
