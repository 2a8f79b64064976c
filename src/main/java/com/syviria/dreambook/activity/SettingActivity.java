/*
 * Settings screen: it shows or hides the account rows according to login state, sends row clicks
 * to other screens or dialogs, checks in the background for a newer app version, and runs the
 * phone-check and password-update requests for the password dialogs it opens. A successful
 * password update goes through the handler as msgRevisePwdSuccess, which closes every password
 * dialog. Other request outcomes go through postOperateEvent to dispatchOperateEvent, which
 * refreshes the toolbar of the dialog that is open. onCreate registers the screen on the event bus
 * and onDestroy unregisters it. When the login screen opened from logout returns OK, activation
 * state is reset and this screen finishes with that result.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.NewVersionInfo;
import com.syviria.dreambook.view.dialog.ClearCacheDialog;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.ChangePwdDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.SetPasswordDialog;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {

	/**
	 * Set by updateAccountViews from the stored login user; stays 0 if no user was ever found, and
	 * is sent as userID by updatePasswordById.
	 */
	private int userId;
	private FrameLayout feedbackLayout, declareLayout, aboutLayout, clearCacheLayout;
	private FrameLayout updateVersionLayout, accountBindLayout,reminderLayout;
	private LinearLayout logoutLayout;
	private TextView logoutText, aboutText, latestVersionText;
	private View alterPwdLayout, alterPwdLine, accountBindLine;
	/**
	 * Operate-type codes for postOperateEvent: checkMobile reports with operateTypePassword
	 * (routed to statusDialog) and updatePassword with operateTypeMobile (routed to alertDialog).
	 */
	private final int operateTypeAccount = 1;
	private final int operateTypePassword = 1;
	private final int operateTypeMobile = 2;
	/**
	 * Handler message code for a successful password change; it must differ from 1, which the
	 * handler uses for the new-version result.
	 */
	private final int msgRevisePwdSuccess = 5;
	/**
	 * Request code for the login screen started from the logout dialog; onActivityResult acts only
	 * on results carrying this code.
	 */
	private final int requestCodeLogin = 6;

	/**
	 * Both the logout dialog and onActivityResult read the code through this getter, so the launch
	 * and the result check always compare the same value.
	 */
	public int getLoginRequestCode() {
		return requestCodeLogin;
	}

	/**
	 * 保存帐号来源
     */
	private int accountSource = 0; // 是否使用第三方帐号登陆
	/**
	 * Time of the last accepted click, used by onClick to drop taps that come within 800 ms.
	 */
	private long lastClickTime = 0;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity, so the
	 * messages sent from the network callbacks are handled on the UI thread, where the views and
	 * dialogs can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null || SettingActivity.this == null) {
				return;
			}
			switch (msg.what) {
			// msg.obj carries the NewVersionInfo from checkNewVersion, which sends it only when
			// the server version differs from the installed one; it is kept so the update row can
			// show the prompt again later.
			case 1: // 有新版本可以更新
				if (msg.obj != null) {
					newVersionInfo = (NewVersionInfo) msg.obj;
                    // The prompt opens only when there is a download path, but the label still
                    // turns orange without one.
                    if (!TextUtils.isEmpty(newVersionInfo.getAppDownloadPath())) {
                        showUpdateDialog(newVersionInfo.getAppDownloadPath(),
                                newVersionInfo.getNewVersionDesc(), true);
                    }
					// The label text and the orange color are set only in this branch.
					latestVersionText.setText(getString(R.string.has_new_version));
					latestVersionText.setTextColor(getResources().getColor(
							R.color.orange));
				} else {
					latestVersionText.setText(getString(R.string.is_latest_version));
				}
				break;
			// All four password dialogs are closed because the success can come from either the
			// change or the forgot-password flow; each dismiss method checks for null and for
			// showing, so closing a dialog that never opened does nothing.
			case msgRevisePwdSuccess: // 重设密码成功
				ToastUtil.makeToast(getResources().getString(R.string.revise_pwd_success)).show();
                dismissChangePwdDialog();
                dismissStatusDialog(); // 关闭用户中心的"修改密码"
                dismissAlertDialog(); // 关闭忘记密码时的"第一步"
                dismissVerifyDialog(); // 关闭忘记密码时的"第二步"
				break;
			default:
				break;
			}
		}
	};
	/**
	 * statusDialog is only ever a ResetPasswordDialog, verifyDialog a CheckCodeDialog and
	 * alertDialog a SetPasswordDialog, which the casts below rely on. updateDialog is shared by
	 * the update prompt and by showMessage.
	 */
	private Dialog statusDialog, verifyDialog, alertDialog, updateDialog;
	/**
	 * Kept so that dismissChangePwdDialog can close the fragment opened by showChangePwdDialog.
	 */
	private DialogFragment changePwdFragment;

	/**
	 * Handed to PermissionHelper in onRequestPermissionsResult; both methods act only on request
	 * code 1004, the SMS permission.
	 */
	private PermissionCallback permissionCallback = new PermissionCallback() {
		@Override
		public void onPermissionsGranted(int requestCode, List<String> acceptedPermissionList) {
			// 1004: 短信权限请求码
			if (requestCode == 1004) {
				// The toolbar refresh runs through runOnUiThread before it touches the dialog's
				// views.
				SettingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (verifyDialog != null) {
							((CheckCodeDialog) verifyDialog).setupToolbar();
						}
					}
				});
			}
		}

		@Override
		public void onPermissionsDenied(int requestCode, List<String> refusedPermissionList) {
            // The toast asking for SMS access appears on every denial; the settings dialog below
            // appears only when the denial is permanent.
            if (requestCode == 1004){
                SettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this,
                                R.string.str_allow_sms_permission,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // Once a permission is always denied, the system stops asking, so the dialog sends
                // the user to this app's details page in system settings, built from a package
                // URI.
                if (PermissionHelper.hasAlwaysDeniedPermission(
                        SettingActivity.this,
                        refusedPermissionList)) {
                    DialogHelper
                            .defaultDialog(
                                    SettingActivity.this)
                                    .getBuilder()
                                    .cancelable(false)
                                    .canceledOnTouchOutside(false)
                                    .title(R.string.title_dialog)
                                    .titleColor(getResources().getColor(R.color.text_normal_color))
                                    .content(R.string.message_permission_sms)
                                    .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(
                                                MaterialDialog dialog,
                                                DialogAction which) {
                                            Intent intent = new Intent(
                                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts(
                                                    "package",
                                                    getPackageName(),
                                                    null);
                                            intent.setData(uri);
                                            // Request code 999 is not the login code, so
                                            // onActivityResult passes this result to super without
                                            // acting on it.
                                            startActivityForResult(
                                                    intent,
                                                    999);
                                            dialog.dismiss();
                                        }
                                    })
                                    .negativeText(getResources().getString(R.string.btn_dialog_no_permission))
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(
                                                MaterialDialog dialog,
                                                DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
			}
		}
	};

	@Override
	public void onClick(View v) {
		// 防止连点
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		// Rows that open a screen set the intent, which is started after the switch; rows that
		// show a dialog leave it null.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.fl_alter_pwd: // 更改密码
            showChangePwdDialog();
			break;
		case R.id.fl_message_feedback: // 信息反馈
			intent = new Intent(this, SuggestionActivity.class);
			break;
		case R.id.fl_responsibility_declare: // 责任声明
			intent = new Intent(this, DeclareActivity.class);
			break;
		case R.id.fl_about_dream_book: // 关于绘本
			intent = new Intent(this, AboutActivity.class);
			break;
		case R.id.fl_clear_cache: // 清除缓存
			ClearCacheDialog.newInstance(false).show(getSupportFragmentManager(), "ClearCacheDialog");
			break;
        case R.id.fl_duration_reminder: // 每日阅读提醒
            intent = new Intent(this, SetReminderActivity.class);
            break;
		case R.id.fl_account_bind: // 账号绑定
			// The login user is read again from the database on each click, so a login change made
			// elsewhere is seen.
			currentUser = DatabaseHelper.getInstance(this).getLoginUser();
			if (currentUser != null) {
				//通过手机登录，或者手机注册
				if (currentUser.getAccountSource() == 0) {
					// A phone account opens binding only when its account is a non-empty,
					// all-digit string that is not the text "null"; otherwise the click does
					// nothing and shows no message.
					String account = currentUser.getAccount();
					if (TextUtils.isEmpty(account)
							|| !TextUtils.isDigitsOnly(account)
							|| "null".equals(account)) {
						return;
					}
					intent = new Intent(this, BindAccountActivity.class);
				} else { // 第三方平台登录
					intent = new Intent(this, BindAccountActivity.class);
				}
			} else {
				return;
			}
			break;
		case R.id.fl_update_version: // 检查更新
			// newVersionInfo stays null until the handler receives a newer version, so before
			// that, or without a download path, only the "latest version" toast appears.
			if (newVersionInfo == null || TextUtils.isEmpty(newVersionInfo.getAppDownloadPath())) {
				Toast.makeText(this,getResources().getString(R.string.is_new_version),Toast.LENGTH_SHORT).show();
			} else {
				showUpdateDialog(newVersionInfo.getAppDownloadPath(), newVersionInfo.getNewVersionDesc(), true);
			}
			break;
		// After confirmation, the login screen opens with type 1 and a "fromswitch" flag saying
		// whether the user is logged in now. It is started for a result so onActivityResult can
		// close this screen after a new login.
		case R.id.tv_logout: // 注销
			DialogHelper
					.defaultDialog(SettingActivity.this)
					.getBuilder()
					.cancelable(false)
                    .content(getResources().getString(R.string.logout_account_message))
					.positiveText(getResources().getString(R.string.confirm_message)).onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent logoutIntent = new Intent(SettingActivity.this, LoginNewActivity.class);
                            logoutIntent.putExtra("type", 1);
                            logoutIntent.putExtra("fromswitch", AppUtils2.getInstance().isLoggedIn(SettingActivity.this)?"hasLogin":"notLogin");
                            startActivityForResult(logoutIntent, getLoginRequestCode());
                            // The login screen slides up and this screen has no exit animation
                            // (0).
                            overridePendingTransition(R.anim.anim_login_up, 0);
						}
					}).negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					}).show();
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	private NewVersionInfo newVersionInfo;
	private User currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before bindViews, and bindViews must run before setClickListeners
		// and updateAccountViews because both use the bound fields. Registering on the bus lets
		// refreshUserLogin receive login events.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_layout);
		EventBus.getInstance().register(this);
		bindViews();
        setClickListeners();
		updateAccountViews();
		checkNewVersion();
	}

    /* 发送事件到分发者处理 */
    private void postOperateEvent(boolean success, int operateType){
        // The event goes straight to dispatchOperateEvent on this thread; it is never posted to
        // the bus.
        MyOttoEvent operateEvent = new MyOttoEvent();
        operateEvent.setOperateType(operateType);
        operateEvent.setSuccess(success);
        dispatchOperateEvent(operateEvent);
    }
    /* 根据事件类型,分发事件 */
    private void dispatchOperateEvent(MyOttoEvent operateEvent){
        // Success and failure of each type both call setupToolbar on the matching dialog, so the
        // dialog refreshes either way; if that dialog was never opened the event is dropped.
        if (operateEvent.getOperateType() == operateTypePassword && operateEvent.isSuccess()){
            if (statusDialog == null){
                return;
            }
            ((ResetPasswordDialog)statusDialog).setupToolbar();
        }else if (operateEvent.getOperateType() == operateTypePassword && !operateEvent.isSuccess()){
            if (statusDialog == null){
                return;
            }
            ((ResetPasswordDialog)statusDialog).setupToolbar();
        }else if (operateEvent.getOperateType() == operateTypeMobile && operateEvent.isSuccess()){
            if (alertDialog == null){
                return;
            }
            ((SetPasswordDialog)alertDialog).setupToolbar();
        }else if (operateEvent.getOperateType() == operateTypeMobile && !operateEvent.isSuccess()){
            if (alertDialog == null){
                return;
            }
            ((SetPasswordDialog)alertDialog).setupToolbar();
        }
    }
    /* 绑定view */
    private void bindViews(){
		latestVersionText = (TextView) findViewById(R.id.tv_latest_version);
		feedbackLayout = (FrameLayout) findViewById(R.id.fl_message_feedback);
		declareLayout = (FrameLayout) findViewById(R.id.fl_responsibility_declare);
		aboutLayout = (FrameLayout) findViewById(R.id.fl_about_dream_book);
		logoutLayout = (LinearLayout) findViewById(R.id.ll_logout);
		accountBindLayout = (FrameLayout) findViewById(R.id.fl_account_bind);
		aboutText = (TextView) findViewById(R.id.tv_about);
		// The about row text is the about_dream_book format string filled with the app name.
		aboutText.setText(getString(R.string.about_dream_book,getString(R.string.app_name)));
		updateVersionLayout = (FrameLayout) findViewById(R.id.fl_update_version);
		logoutText = (TextView) findViewById(R.id.tv_logout);
		accountBindLine = findViewById(R.id.line_account_bind);
		alterPwdLine = findViewById(R.id.line_alter_pwd);
		alterPwdLayout = findViewById(R.id.fl_alter_pwd);
		clearCacheLayout = (FrameLayout) findViewById(R.id.fl_clear_cache);
        reminderLayout = (FrameLayout) findViewById(R.id.fl_duration_reminder);
    }
    /* 更新帐号信息 */
    private void updateAccountViews(){
        // If no stored user is found, userId and accountSource keep their earlier values (0 on
        // first use).
        User user = DatabaseHelper.getInstance(this).getLoginUser();
        if (user != null) {
            userId = user.getUserID();
            accountSource = user.getAccountSource(); // 设置帐号来源
        }
		// 如果没有登陆，则不显示修改密码的界面
		if (!AppUtils2.getInstance().isLoggedIn(this)) {
			logoutLayout.setVisibility(View.GONE);
			accountBindLayout.setVisibility(View.GONE);
			accountBindLine.setVisibility(View.GONE);
			alterPwdLayout.setVisibility(View.GONE);
			alterPwdLine.setVisibility(View.GONE);
		} else {
			accountBindLayout.setVisibility(View.VISIBLE);
			accountBindLine.setVisibility(View.VISIBLE);
			logoutLayout.setVisibility(View.VISIBLE);
			logoutText.setText(getString(R.string.switch_account));
			// 如果有登陆，判断是否用的是手机号登陆，如果用手机号登陆，则显示忘记密码界面。否则不显示。
			if (accountSource == 0) {
				alterPwdLayout.setVisibility(View.VISIBLE);
				alterPwdLine.setVisibility(View.VISIBLE);
			} else {
				alterPwdLayout.setVisibility(View.GONE);
				alterPwdLine.setVisibility(View.GONE);
			}
		}

    }
    /* 设置监听器 */
    private void setClickListeners(){
        feedbackLayout.setOnClickListener(this);
        declareLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        updateVersionLayout.setOnClickListener(this);
        accountBindLayout.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        alterPwdLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
    }
    /* 检测新版本*/
    private void checkNewVersion() {
        // Without a network connection no request is sent; showMessage shows the network error
        // instead.
        if (AppUtils2.getInstance().hasNetwork(this)) { // 先检测网络
            String url = URLS.BASIC_URL + "/core/app/version/check";
            MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
						// Error responses and the error listener below both end quietly, leaving
						// the version label as it was.
						if (ResponseChecker.isError(response)) {
							return;
						}
						final String BODY = "Body";
						final String DESC = "desc";
						final String PATH = "path"; // APK地址
						final String VERSION = "version";
						// The "Body" field is run through ResponseDecoder and the result is parsed
						// as JSON with desc, path and version keys.
						String bodyResult = ResponseDecoder.decode(response
								.optString(BODY));
						NewVersionInfo versionInfo = new NewVersionInfo();
						try {
							JSONObject jsonObject = new JSONObject(bodyResult);
							versionInfo.setNewVersionDesc(JsonUtils.getString(jsonObject, DESC));
							versionInfo.setAppDownloadPath(JsonUtils.getString(jsonObject, PATH));
							String jsonObjectString = JsonUtils.getString(jsonObject,VERSION);
							// Exact string match with the installed version name: server "2.1.0"
							// against installed "2.1.0" sends no message, while any other string,
							// lower or higher, counts as a new version.
							if (jsonObjectString.equals(AppUtils2.getInstance().getAppVersionName(SettingActivity.this))) {
								return;
							}
							// Message.obtain takes a message from the shared pool; what = 1
							// selects the new-version case in the handler.
							Message message = Message.obtain();
							message.obj = versionInfo;
							message.what = 1;
							handler.sendMessage(message);
						} catch (JSONException e) {
						}
                    } },
                    new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
            RequestQueueManager.getInstance().addRequest(request);
        } else { // 没有网络
            showMessage(getString(R.string.network_error));
        }
    }
    /* 显示重置密码对话框 */
    private void showChangePwdDialog(){
       // Each click creates a new fragment and overwrites the field, so dismissChangePwdDialog
       // closes only the latest one.
       changePwdFragment = ChangePwdDialog.newInstance();
        changePwdFragment.show(getSupportFragmentManager(), "changePwdDialog");
    }
    public void resetLoginState() {
        // Clears the activation store. If the application's account type is not UN_KNOW, the type
        // is set to UN_KNOW and the logged-in flag to true; if it is already UN_KNOW, both are
        // left unchanged.
        BookActivationStore.getInstance().reset(this);
        if (((MainApplication) getApplication()).getAccountType() != MXRConstant.ACCOUNT2_TYPE.UN_KNOW){
            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
            ((MainApplication) getApplication()).setLoggedIn(true);
        }

    }
    /* 显示修改密码Dialog */
    public void showStatusDialog(int type) {
		// A new dialog replaces the field each time; an instance already showing is not dismissed
		// here.
		statusDialog = new ResetPasswordDialog(this,type);
        statusDialog.show();
    }
    /* 显示验证码对话框 */
    public void showVerifyDialog(int type, String account) {
        verifyDialog = new CheckCodeDialog(this, type, account);
        verifyDialog.show();
    }
    /* 关闭修改密码框 */
    public void dismissStatusDialog() {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
        }
    }
    /* 关闭验证对话框*/
    public void dismissVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
    }
    /* 关闭修改密码 */
    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
    /* 关闭更新对话框 */
    public void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }
    /* 显示自定义信息提示框 */
    public void showMessage(String message) {
        // Empty or null messages are ignored. A message takes the shared updateDialog slot, so it
        // first closes any update prompt, and onDestroy can then close it.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        dismissUpdateDialog();
        updateDialog = AppUtils2.getInstance().showToast(this, message);
    }
    /* 显示修改密码提示框 */
    public void showAlertDialog(String num, String code) {
        alertDialog = new SetPasswordDialog(this, num, code);
        alertDialog.show();
    }
    /* 显示更新提示框 */
    public void showUpdateDialog(final String url, String content,
                                 final boolean showContent) {
        // The previous prompt or message is always closed, even when the url is empty and nothing
        // new is shown.
        dismissUpdateDialog();
        if (!TextUtils.isEmpty(url)) {
            updateDialog = DialogHelper
                    .defaultDialog(SettingActivity.this);
            // With showContent false, the server text is replaced by the fixed
            // download_app_content string.
            if (!showContent) {
                content = getResources().getString(R.string.download_app_content);
            }
            ((MaterialDialog) updateDialog).getBuilder().cancelable(false).title(getResources().getString(R.string.update_message)).titleGravity(GravityEnum.CENTER)
                    .content(content)
                    .positiveText(getResources().getString(R.string.update_now))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // Downloading is left to UpdateService, which gets the url and
                            // startActivity = 2.
                            Intent startIntent = new Intent(SettingActivity.this, UpdateService.class);
                            startIntent.putExtra("url", url);
                            startIntent.putExtra("startActivity", 2);
                            startService(startIntent);
                        }
                    }).negativeText(getResources().getString(R.string.update_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }
    /* 检查手机号是否已注册 */
    public void checkMobile(final int type, final String mobile) {
        // Results go to statusDialog as operateTypePassword: no network, a server error, a network
        // error or an unparsable body post failure. A good response posts success first and then,
        // when isExists is 1, either opens the code-check step (type 2) or shows the can-not-bind
        // message; when isExists is not 1 it shows a not-registered toast.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
            postOperateEvent(false, operateTypePassword);
            return;
        }
        String url = URLS.USER_URL + "/check/mobile";
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Responses that come back after isActivityAlive turns false are dropped
                        // before any dialog is touched.
                        if (!isActivityAlive) {
                            return;
                        }
                        if (ResponseChecker.isError(response)) {
                            ResponseHeader header = ResponseChecker.getHeader(response);
                            AppUtils2.getInstance().showToast(SettingActivity.this, header.getErrMsg());
                            postOperateEvent(false, operateTypePassword);
                            return;
                        }
                        postOperateEvent(true, operateTypePassword);
                        String bodyResult = ResponseDecoder.decode(response.optString("Body"));
                        try {
                            // For example, with isExists 1 and type 2, showVerifyDialog(2, mobile)
                            // opens the SMS code step; with isExists 0 the user only gets a toast.
                            if (new JSONObject(bodyResult).optInt("isExists") == 1) {
                                if (type == 2) {
                                    showVerifyDialog(2, mobile);
                                    return;
                                }
                                showConfirmDialog(getResources().getString(R.string.can_not_binding));
                                return;
                            }
                            AppUtils2.getInstance().showToast(SettingActivity.this, getResources().getString(R.string.not_regist));
                        } catch (JSONException e) {
                            // The success event was already posted above, so a parse failure sends
                            // a second, failure event to the same dialog.
                            postOperateEvent(false, operateTypePassword);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        postOperateEvent(false, operateTypePassword);
                        LogUtil.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                // The request body is a single mobile field, serialized by the request's
                // encodeBody.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("mobile", mobile);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
    /* 显示确认提示框 */
    public void showConfirmDialog(String message) {
        // The update slot is closed first, but the confirm dialog itself is not stored, so
        // onDestroy does not dismiss it.
        dismissUpdateDialog();
		DialogHelper
				.defaultDialog(SettingActivity.this)
                .getBuilder()
				.cancelable(false)
				.content(message)
				.positiveText(getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
    }
    /* 更改密码*/
    public void updatePassword(String num, String code) {
        // Results go to alertDialog as operateTypeMobile. Only a good response while the activity
        // is alive goes through the handler's success path; every other case, including a good
        // response after isActivityAlive turns false, posts a failure event.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
            postOperateEvent(false, operateTypeMobile);
            return;
        }
        String url = URLS.USER_URL + "/update/pwd";
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isActivityAlive && !ResponseChecker.isError(response)) {
                            handler.sendEmptyMessage(msgRevisePwdSuccess); // 重设密码成功
                            return;
                        }
                        ResponseChecker.getHeader(response);
                        postOperateEvent(false, operateTypeMobile);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        postOperateEvent(false, operateTypeMobile);
                        LogUtil.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Sends the phone number and the new password as the mobile and pwd fields.
                params.put("mobile", num);
                params.put("pwd", code);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
    /* 根据用户id更新密码 */
    public void updatePasswordById(String password) {
        // Unlike updatePassword, this path posts no operate events: when the network is missing,
        // the server returns an error or the request fails, the open dialog hears nothing and the
        // user gets no message.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            showMessage(getString(R.string.network_error));
            return;
        }
        String url = URLS.USER_URL + "/update/user/password/id";
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isActivityAlive && !ResponseChecker.isError(response)) {
                            handler.sendEmptyMessage(msgRevisePwdSuccess);
                            return;
                        }
                        ResponseChecker.getHeader(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // userId comes from the last updateAccountViews call, so a user must be loaded
                // before this request is built.
                params.put("userID", userId);
                params.put("userNewPassword", password);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
    /* 关闭修改密码框 */
    public void dismissChangePwdDialog() {
        // getDialog is checked because a fragment's dialog may not exist yet, or may be gone after
        // dismissal, even when the fragment reference is set.
        if (changePwdFragment!=null && changePwdFragment.getDialog() != null && changePwdFragment.getDialog().isShowing()) {
            changePwdFragment.dismiss();
        }
    }
    @Override
    protected void onDestroy() {
        // Unregistering matches the register call in onCreate, so bus events no longer reach a
        // destroyed screen; dismissing the shared dialog slot keeps its window from outliving the
        // activity.
        EventBus.getInstance().unregister(this);
        dismissUpdateDialog();
        super.onDestroy();
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		super.onRequestPermissionsResult
				(requestCode,
						permissions,
						grantResult);
		// Forwards the system permission result to PermissionHelper, which calls
		// permissionCallback with the granted or refused lists.
		PermissionHelper.onRequestPermissionsResult
				(requestCode,
						permissions,
						grantResult,
						permissionCallback);
	}
    @Override
    protected void onPause() {
        // The MobclickAgent pause and resume calls are paired across onPause and onResume to
        // bracket this screen's session.
        MobclickAgent.onPause(this);
        super.onPause();
    }
    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the login screen resets activation and account-type state, passes
        // the login intent's data back to this screen's caller and closes the screen; all other
        // results reach only super.
        if (resultCode == RESULT_OK && requestCode == getLoginRequestCode()) {
            resetLoginState();
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /* 接收登陆事件 */
    @Subscribe
    public void refreshUserLogin(BusLogin user){
        updateAccountViews();
    }

}
