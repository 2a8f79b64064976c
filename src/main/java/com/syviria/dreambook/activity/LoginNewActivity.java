/*
 * Runs the login screen: phone-and-password login, plus third-party login through ShareSDK for QQ,
 * Sina Weibo and WeChat. Both paths POST to the user service, turn the decoded body into a User
 * and pass it to onUserLoaded. That method either reuses a device ID already bound to the user or
 * binds one through bindDevice, directly or after generateGuid calls back onSuccess. The outcome
 * reaches handleLoginMessage as message 1 or 2 through LoginHandler; on success it saves the user
 * and closes the screen. The async steps share the fields user, userId, loginType and deviceId, so
 * loginType must be set before onUserLoaded runs.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.UserAccountAndPwd;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.dreambook.view.dialog.PasswordAlertDialog;
import com.syviria.dreambook.view.dialog.ResetPasswordDialog;
import com.syviria.dreambook.view.dialog.SetPasswordDialog;
import com.syviria.dreambook.view.dialog.ToastDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginNewActivity extends AppCompatActivity implements View.OnClickListener, PlatformActionListener, GuidGenerator.GuidCallback {

	// 输入标志类型
	private final int TYPE_ONE = 1;
	/**
	 * The values 1 and 2 have two uses: they are bits in inputFlags (phone field, password field),
	 * and they are the loginType codes for QQ and Sina Weibo in handleLoginMessage.
	 */
	private final int TYPE_TWO = 2;
	private final int TYPE_THREE = 3;
	// 用户手机号输入框
	private EditText etPhone;

	/**
	 * handleLoginMessage writes these account-source codes to the User for QQ and Weibo logins;
	 * WeChat uses the literal 5 there instead.
	 */
	private final int SOURCE_QQ = 1;
	private final int SOURCE_WEIBO = 2;
	private final int SOURCE_THREE = 3;

	// 用户密码输入框
	private EditText etPassword;

	// 登录按钮
	private Button btnLogin;

	// 免费注册
	private TextView tvRegist;

	// 忘记密码
	private TextView tvForgetPsw;

	// QQ登录
	private ImageView ivQQ;

	// 使用微信
	private ImageView ivWechat;

	// 新浪微博登录
	private ImageView ivSina;

	// 用户协议声明
	private TextView tvDeclare;

	/**
	 * Used as a key suffix, for example user 42 gives "42phone". The key stores 1 when a
	 * third-party login returned a bound mobile and 0 otherwise.
	 */
	private final String phoneKey = "phone";

	// 登录加载进度条
	private ProgressBar pbLoading;

	// 帐号输入状态标志位
	private int inputFlags;

	// 登录用户
	private User user;

	// 提示对话框
	private Dialog toastDialog;

	// 等待对话框
	private Dialog progressDialog;

	// 验证对话框
	private Dialog verifyDialog;

	// 绑定对话框
	private CheckCodeDialog bindDialog;

	// 自定义对话框，用于设置密码
	private Dialog customDialog;

	// 登录失败次数
	private int failCount;

	// 登录类型
	private int loginType;

	/**
	 * Opened in initData on the "database_isBind" file; savePreferenceInt dereferences it, so
	 * initData must have run before any third-party login response arrives.
	 */
	private SharedPreferences preferences;

	/**
	 * bindDevice and onUserLoaded send message 1 (login succeeded) or 2 (binding failed) here;
	 * onDestroy removes every pending message and callback.
	 */
	private final Handler handler = new LoginHandler(this);

	// 防两次点击
	private long lastClickTime;

	// 用户ID
	private int userId;

	// 设备ID
	private String deviceId;

	// 平台是否有等待处理的请求
	private boolean platformPending;

	// 第三方平台请求是否完成
	private boolean platformDone;

	// 短信权限请求回调
	private PermissionCallback permissionCallback = new PermissionCallback() {
		@Override
		public void onPermissionsGranted(int requestCode, List<String> perms) {
			// Only request code 1004 is acted on. runOnUiThread makes sure the bind dialog's
			// toolbar is refreshed on the main thread, and a null bindDialog is skipped.
			if (requestCode == 1004) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bindDialog != null)
							bindDialog.setupToolbar();
					}
				});
			}
		}

		@Override
		public void onPermissionsDenied(final int requestCode, List<String> perms) {
			if (requestCode == 1004) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LoginNewActivity.this, R.string.str_allow_sms_permission, Toast.LENGTH_SHORT).show();
					}
				});
				// When PermissionHelper reports a permanently denied permission, a non-cancelable
				// dialog offers to open this app's system settings page.
				if (PermissionHelper.hasAlwaysDeniedPermission(LoginNewActivity.this, perms))
					DialogHelper.defaultDialog(LoginNewActivity.this).getBuilder().cancelable(false).canceledOnTouchOutside(false).title(R.string.title_dialog).titleColor(getResources().getColor(R.color.text_normal_color))
							.content(R.string.message_permission_sms).positiveText(getResources().getString(R.string.btn_dialog_yes_permission)).onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// The data URI "package:<this package>" points the details screen at
							// this app; onActivityResult does not act on request code 999.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivityForResult(intent, 999);
							dialog.dismiss();
						}
					}).negativeText(getResources().getString(R.string.btn_dialog_no_permission)).onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					}).show();

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// bindViews must come before bindClickListeners and initData, because both of them use the
		// view fields it assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);
		bindViews();
		bindClickListeners();
		initData();
		// 注销删除表
		if (getIntent().getBooleanExtra("is_log_out", false)) {
			// Any exception while clearing the book tables is swallowed, so the login screen still
			// opens.
			try {
				DatabaseHelper.getInstance(this).clearBookTables();
			} catch (Exception e) {
			}
		}
	}

	private String textOf(EditText editText) {
		return editText.getText().toString();
	}

	private void bindViews() {
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		tvRegist = (TextView) findViewById(R.id.tv_regist);
		tvForgetPsw = (TextView) findViewById(R.id.tv_forget_password);
		ivWechat = (ImageView) findViewById(R.id.iv_wechat);
		ivQQ = (ImageView) findViewById(R.id.iv_qq);
		ivSina = (ImageView) findViewById(R.id.iv_sina);
		tvDeclare = (TextView) findViewById(R.id.tv_declare);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
	}

	/**
	 * Does nothing beyond showing a network message when no connected network is found. Otherwise
	 * it posts the platform profile, builds a User from the decoded body and hands it to
	 * onUserLoaded. type is 1, 2 or 5 as chosen in onComplete.
	 */
	private void loginThirdParty(final int type, final Platform platform) {

		if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
			showPendingMessage(getString(R.string.network_error));
			return;
		}
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL + "/login/tpos", null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// On a server error header, both waiting dialogs are closed and the server's
				// message is shown; no User is built.
				if (ResponseChecker.hasError(response)) {
					ResponseHeader responseHeader = ResponseChecker.getHeader(response);
					dismissProgressDialog();
					dismissToastDialog();
					if (responseHeader != null) {
						AppUtils2.getInstance().showToast(LoginNewActivity.this, responseHeader.getErrMsg());
					}
					return;
				}
				// The Body string goes through ResponseDecoder before it is parsed. A malformed
				// result lands in the JSONException branch, which shows a generic network error.
				String data = ResponseDecoder.decode(response.optString("Body"));
				User temUser = new User();
				try {
					JSONObject resp = new JSONObject(data);
					temUser.setUserBackCode(0);
					temUser.setUserID(resp.optInt("userId"));

					// 用户是否已存在
					int isExists = resp.optInt("isExists");
					if (isExists == 1) {
						temUser.setExists(true);
					} else {
						temUser.setExists(false);
					}

					// 等级
					int grade = resp.optInt("userGrade");
					int userId = temUser.getUserID();
					AppUtils.getInstance().saveIntByKey(LoginNewActivity.this, grade, userId);

					temUser.setName(resp.optString("userNickName"));
					temUser.setImagePath(resp.optString("userIcon"));
					// 用户性别
					String gender = resp.optString("userSex");
					temUser.setGender(parseGender(gender));

					String age = resp.optString("age");
					// Age is set only for numeric strings: "18" becomes "15+", "12" stays "12",
					// and a non-numeric value leaves age unset.
					if (StringUtils.isNumeric(age)) {
						// 大于15岁时显示为15+
						temUser.setAge(Integer.parseInt(age) > 15 ? "15+" : age);
					}

					temUser.setBindPhone(resp.optString("userMobile"));
					// 是否绑定过
					temUser.setIsBindPhone(resp.optInt("IsBindPhone"));
					int isper = resp.optInt("isExists");
					temUser.setIsperExists(isper);

					// The field must be set before onUserLoaded, because handleLoginMessage
					// switches on it once binding finishes asynchronously.
					loginType = type;
					savePreferenceInt(userId + phoneKey, TextUtils.isEmpty(temUser.getBindPhone()) ? 0 : 1);
					// 标记为第三方方式登录
					PreferenceUtil.putBoolean(LoginNewActivity.this, ".is_other_way_login", true);
					onUserLoaded(temUser);
				} catch (JSONException e) {
					e.printStackTrace();
					dismissToastDialog();
					AppUtils2.getInstance().showToast(LoginNewActivity.this, getString(R.string.network_errors));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissToastDialog();
				// The generic toast appears only when handleNetworkError returns false, meaning it
				// did not deal with the error itself.
				boolean useDefault = !MxrJsonRequest.handleNetworkError(LoginNewActivity.this, error);
				if (useDefault) {
					AppUtils2.getInstance().showToast(LoginNewActivity.this, getString(R.string.network_errors));
				}
			}
		}) {

			@Override
			public byte[] getBody() {
				String source = "QQ";
				// Maps the login type to a source code: 2 gives "WB", 5 gives "WX", and any other
				// value, including 1, keeps "QQ".
				if (type == 2) {
					source = "WB";
				} else if (type == 5) {
					source = "WX";
				}
				HashMap<String, Object> bodyObj = new HashMap<String, Object>();
				// Profile fields are read from the platform's stored data, which ShareSDK fills
				// during authorization; the gender goes through toGenderCode.
				bodyObj.put("userToken", platform.getDb().getUserId());
				bodyObj.put("source", source);
				bodyObj.put("nickName", platform.getDb().getUserName());
				bodyObj.put("sex", toGenderCode(platform.getDb().getUserGender()));
				bodyObj.put("icon", platform.getDb().getUserIcon());
				return encodeBody(bodyObj);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

	private void showToast(Context context, String showMessage) {
		// Builds a ToastDialog from a custom layout and keeps it in toastDialog, so
		// dismissToastDialog can close it later. Tapping its background also closes it.
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_toast_layout, null);
		TextView textView = (TextView) v.findViewById(R.id.txt_toastcontent);
		RelativeLayout relative = (RelativeLayout) v.findViewById(R.id.dialog_background);
		textView.setText(showMessage);
		toastDialog = new ToastDialog(context);
		toastDialog.setContentView(v);
		toastDialog.setCanceledOnTouchOutside(true);
		toastDialog.show();
		relative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toastDialog.dismiss();
			}
		});
	}

	private void handleLoginMessage(android.os.Message msg) {

		// Both waiting dialogs are closed first, whichever result arrived.
		if (msg == null) {
			return;
		}

		dismissProgressDialog();
		dismissToastDialog();

		switch (msg.what) {

			case 1: // 执行登录操作

				// Stamps the account source from loginType. Phone login (4) also closes the
				// loading bar and every password, bind and verify dialog, and resets failCount so
				// the forgot-password prompt starts counting again.
				switch (loginType) {

					case TYPE_ONE: // QQ
						user.setAccountSource(SOURCE_QQ);
						break;

					case TYPE_TWO: // 新浪微博
						user.setAccountSource(SOURCE_WEIBO);
						break;

					case 4: // 手机

						hideLoading();
						dismissCustomDialog();
						dismissBindDialog();
						dismissVerifyDialog();
						// 资料为空则赋值
						String imgPath = user.getImagePath();
						if (TextUtils.isEmpty(imgPath)) {
							// Makes an empty or null image path an empty string before the user is
							// saved.
							user.setImagePath("");
						}
						failCount = 0;
						break;

					case 5: // 微信

						user.setAccountSource(5);
						break;

					default:
						break;
				}

				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(LoginNewActivity.this);
				// Existing users are logged out in the database before the new user is saved with
				// login set to true.
				databaseHelper.logoutUsers();

				user.setLogin(true);
				user.setIsRealLogin(1);

				// 保存用户信息
				databaseHelper.saveUser(user);
				// userId here has already been replaced by the server's user ID in onUserLoaded.
				EventBus.getInstance().post(new BusLogin(userId, user.getDeviceId()));
				AppUtils2.getInstance().reportUserStatistics(this, user);
				ToastUtil.makeToast(getResources().getString(R.string.login_success)).show();
				// 保存登录帐号和密码
				UserAccountAndPwd userAccountAndPwd = new UserAccountAndPwd(user.getAccount(), user.getPsw());
				UserLoginStore.save(LoginNewActivity.this, userAccountAndPwd, ".file_user_login");

				hideLoading();

				// A screen that asked for the login gets the result and stays; MainManageActivity
				// (single task) would close it.
				if (getCallingActivity() == null) {
					Intent intent = new Intent(LoginNewActivity.this, MainManageActivity.class);
					startActivity(intent);
				}
				// The caller, if any, receives RESULT_OK whether or not MainManageActivity was
				// started.
				setResult(RESULT_OK);
				finish();

				break;

			case 2:
				// Binding failed: the user is not saved, and the screen stays open for another
				// try.
				hideLoading();
				Toast.makeText(this, R.string.str_login_failed, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;

		}
	}

	/**
	 * Static, and holds only a weak reference, so queued messages do not keep a finished activity
	 * alive; a message that arrives after the activity is collected is dropped.
	 */
	private static class LoginHandler extends Handler {
		private final WeakReference<LoginNewActivity> activityRef;

		private LoginHandler(LoginNewActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (activityRef.get() == null) {
				return;
			}
			if (msg == null) {
				return;
			}
			activityRef.get().handleLoginMessage(msg);
		}
	}

	private void startPlatformAuth(Platform platform) {
		// onResume and the platform callbacks read this flag to tell whether an authorization is
		// in progress.
		platformPending = true;
		if (platform.isAuthValid()) {
			// Clearing a still-valid authorization makes showUser go through a fresh login instead
			// of reusing the old one.
			platform.removeAccount(true);
		}
		platform.setPlatformActionListener(this);
		platform.SSOSetting(false);
		// Starts authorization and user lookup; the result arrives in onComplete, onError or
		// onCancel, since this activity is the listener.
		platform.showUser(null);
		// The pending message from onClick is replaced by the "logging in" dialog held in
		// toastDialog.
		dismissProgressDialog();
		showToast(this, getString(R.string.logining_message));
	}

	private void handleOperateEvent(MyOttoEvent event) {
		// Operate type 1 goes to verifyDialog, which only showVerifyDialog assigns, always as a
		// ResetPasswordDialog. Type 2 goes to customDialog, which only showCustomDialog assigns,
		// always as a SetPasswordDialog. Success and failure both refresh the dialog's toolbar; a
		// null dialog is ignored.
		if (event.getOperateType() == 1 && event.isSuccess()) {
			if (verifyDialog == null) {
				return;
			}
			((ResetPasswordDialog)verifyDialog).setupToolbar();
		} else if (event.getOperateType() == 1 && !event.isSuccess()) {
			if (verifyDialog == null) {
				return;
			}
			((ResetPasswordDialog)verifyDialog).setupToolbar();
		} else if (event.getOperateType() == 2 && event.isSuccess()) {
			if (customDialog == null) {
				return;
			}
			((SetPasswordDialog)customDialog).setupToolbar();
		} else if (event.getOperateType() == 2 && !event.isSuccess()) {
			if (customDialog == null) {
				return;
			}
			((SetPasswordDialog)customDialog).setupToolbar();
		}
	}

	private void savePreferenceInt(String key, int value) {
		// commit writes synchronously, so the value is on disk before the login continues.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void postOperateEvent(boolean success, int type) {
		// Not posted to any bus: the event goes straight to handleOperateEvent on the calling
		// thread.
		MyOttoEvent event = new MyOttoEvent();
		event.setOperateType(type);
		event.setSuccess(success);
		handleOperateEvent(event);
	}

	/**
	 * 设置点击事件
	 */
	private void bindClickListeners() {
		btnLogin.setOnClickListener(this);
		tvRegist.setOnClickListener(this);
		tvForgetPsw.setOnClickListener(this);
		ivWechat.setOnClickListener(this);
		ivQQ.setOnClickListener(this);
		ivSina.setOnClickListener(this);
		tvDeclare.setOnClickListener(this);
	}

	/**
	 * Keeps the login button enabled only while both fields are non-empty. For example, phone
	 * filled and password empty gives inputFlags 1 and a disabled button; typing a password makes
	 * it 3 and enables it.
	 */
	class LoginTextWatcher implements TextWatcher {

		// 输入框：TYPE_ONE或TYPE_TWO
		private int watchType = 0;

		public LoginTextWatcher(int watchType) {
			this.watchType = watchType;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// 判断手机输入是否为空
			if (!TextUtils.isEmpty(etPhone.getText().toString())) {
				// Every change in either field re-reads the phone field into bit 1, so that bit
				// follows the phone text even for password edits.
				inputFlags |= TYPE_ONE;
			}

			switch (watchType) {
				case TYPE_ONE:
					if (!TextUtils.isEmpty(s)) {
						inputFlags |= TYPE_ONE;
					} else {
						// A bit is subtracted only when it is set, so inputFlags stays within 0 to
						// 3.
						if ((inputFlags & TYPE_ONE) == TYPE_ONE) {
							inputFlags -= TYPE_ONE;
						}
					}
					break;
				case TYPE_TWO:
					if (!TextUtils.isEmpty(s)) {
						inputFlags |= TYPE_TWO;
					} else {
						if ((inputFlags & TYPE_TWO) == TYPE_TWO) {
							inputFlags -= TYPE_TWO;
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 3 means both bits are set: phone and password are both non-empty.
			btnLogin.setEnabled(inputFlags == 3);
		}
	}

	private void initData() {
		// 获取登录用户
		userId = DatabaseHelper.getInstance(this).getLoginUserId();
		deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));

		// 用户协议声明
		highlightDeclareText();

		// 登录按钮
		btnLogin.setEnabled(false);
		// The watchers are attached before the phoneNumber extra is applied, so a prefilled number
		// already sets the phone bit.
		etPhone.addTextChangedListener(new LoginTextWatcher(TYPE_ONE));
		etPassword.addTextChangedListener(new LoginTextWatcher(TYPE_TWO));
		// RegistActivity opens login with the number that turned out to be registered.
		if (getIntent().getStringExtra("phoneNumber") != null) {
			etPhone.setText(getIntent().getStringExtra("phoneNumber"));
		}

		preferences = getSharedPreferences("database_isBind", Context.MODE_PRIVATE);
	}

	/**
	 * 绑定设备信息
	 *
	 * @param userId
	 *            登录用户ID
	 * @param deviceId
	 *            设备ID
	 */
	private void bindDevice(final int userId, final String deviceId) {
		// Posts userId and deviceId to the bind endpoint. On ErrCode 0 it sends message 1 and
		// remembers the device under the user ID, so the next onUserLoaded for that user skips
		// this request. Other codes, and transport errors, send message 2. An error header from
		// ResponseChecker returns without a message, and a JSON failure is only logged.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.BIND_DEVICE, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				hideLoading();
				if (ResponseChecker.hasError(response)) {
					return;
				}
				String data = response.optString("Header");

				try {

					JSONObject header = new JSONObject(data);
					int errCode = Integer.parseInt(header.optString("ErrCode"));
					// ErrCode为0表示绑定成功
					if (errCode == 0) {
						handler.sendEmptyMessage(1);
						PreferenceUtil.putString(LoginNewActivity.this, String.valueOf(userId), deviceId);
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				hideLoading();
				LogUtil.logDebug("error");
				handler.sendEmptyMessage(2);

			}
		}) {

			@Override
			public byte[] getBody() {


				HashMap<String, Object> bodyObj = new HashMap<String, Object>();
				bodyObj.put("userId", userId);
				bodyObj.put("deviceId", deviceId);
				return encodeBody(bodyObj);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

	private void highlightDeclareText() {
		SpannableStringBuilder builder = new SpannableStringBuilder(tvDeclare.getText().toString());
		ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_679AFF));
		// Colors everything from character index 9 to the end of the declaration text; the first
		// nine characters keep the default color.
		builder.setSpan(span, 9, tvDeclare.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvDeclare.setText(builder);
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The keyboard is hidden only when an input method is active and the focused view
			// still has a window token.
			if (imm.isActive() && getCurrentFocus() != null) {
				if (getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The keyboard is hidden before the activity finishes, while a focused view still exists.
		hideKeyboard();
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// 防止重复点击
		long time = System.currentTimeMillis();
		// Debounce: after a click at t=1000 ms, a click at 1500 is ignored and one at 1900 is
		// accepted. Ignored clicks do not move lastClickTime.
		if (time - lastClickTime < 800) {
			return;
		}
		lastClickTime = time;
		switch (v.getId()) {

			case R.id.btn_login: // 登录按钮

				String userPhone = textOf(etPhone);

				// The number is recorded as a known account before submitLogin checks the phone
				// format.
				if (AppUtils2.getInstance().isValidContact(userPhone)) {
					AppUtils.getInstance().addUserAccount(this, userPhone);
				}
				// 隐藏软键盘
				hideKeyboard();

				// 设置加载进度条可见
				showLoading();

				// 提交手机号登录
				submitLogin();

				break;

			case R.id.tv_regist: // 跳转到注册界面
				// Request code 3: in onActivityResult, RESULT_OK finishes this screen and result
				// 101 copies the returned phone number into the field.
				startActivityForResult(new Intent(LoginNewActivity.this, RegistActivity.class), 3);
				break;

			case R.id.tv_forget_password: // 忘记密码

				// 隐藏软键盘
				hideKeyboard();
				showVerifyDialog(2);
				break;

			case R.id.iv_qq: // qq登录
				// Offline, only the network message appears and no authorization starts.
				if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
					showPendingMessage(getString(R.string.network_error));
					return;
				} else {
					// 显示等待对话框
					showPendingMessage(getResources().getString(R.string.qq_login));
				}

				// QQ uses startPlatformAuth; Weibo and WeChat below use startPlatformAuthSso.
				Platform qqPlatform = new QQ();

				startPlatformAuth(qqPlatform);
				break;

			case R.id.iv_sina: // 新浪微博登录
				if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
					showPendingMessage(getString(R.string.network_error));
					return;
				}
				// 显示等待对话框
				showPendingMessage(getResources().getString(R.string.weibo_login));

				// 获取微博平台
				Platform sinaPlatform = new SinaWeibo();

				// 开始验证
				startPlatformAuthSso(sinaPlatform);

				// 清空登录缓存
				ShareSDK.removeCookieOnAuthorize(true);
				break;

			case R.id.iv_wechat: // 微信登录
				if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
					showPendingMessage(getString(R.string.network_error));
					return;
				}

				// WeChat login needs the client package installed; without it a 1000 ms toast is
				// shown and nothing else happens.
				if (!AppUtils2.getInstance().isPackageInstalled(this, "com.tencent.mm")) {
					AppUtils2.getInstance().showToast(this, getString(R.string.weixin_uninstall), 1000L);
					return;
				}

				// 显示等待对话框
				showPendingMessage(getResources().getString(R.string.wechat_login));
				Platform wechat = new Wechat();

				startPlatformAuthSso(wechat);
				break;

			case R.id.tv_declare:

				// Kept in toastDialog so that dismissToastDialog, which handleLoginMessage and
				// onDestroy call, can also close the agreement page.
				toastDialog = new WebsiteViewDialog(this, URLS.AGREEMENT_WEBSITE, getResources().getString(R.string.user_protocol));
				toastDialog.show();

				break;

			default:
				break;
		}
	}

	private void startPlatformAuthSso(Platform platform) {
		// Identical to startPlatformAuth except that SSOSetting receives true.
		platformPending = true;
		if (platform.isAuthValid()) {
			platform.removeAccount(true);
		}
		platform.setPlatformActionListener(this);
		platform.SSOSetting(true);
		platform.showUser(null);
		dismissProgressDialog();
		showToast(this, getString(R.string.logining_message));
	}

	/**
	 * 通过手机号登录
	 */
	private void loginByMobile(final String mobile, final String psw) {

		// Offline, the loading bar is hidden first, since onClick showed it before submitLogin.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
			hideLoading();
			showPendingMessage(getString(R.string.network_error));
			return;
		}
		String urlstring = URLS.USER_URL + "/login/mobile";

		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, urlstring, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				if (ResponseChecker.hasError(response)) {

					hideLoading();
					ResponseHeader responseHeader = ResponseChecker.getHeader(response);
					dismissToastDialog();
					// failCount is reset only after a successful phone login. The first three
					// failures show the server's message; from the fourth on, a prompt offers to
					// reset the password.
					failCount++;
					if (failCount > 3) {

						DialogHelper.defaultDialog(LoginNewActivity.this)
								.getBuilder()
								.cancelable(false)
								.content(R.string.whether_forget_password)
								.positiveText(getResources().getString(R.string.forget_password))
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										showVerifyDialog(2);
									}
								})
								.negativeText(getResources().getString(R.string.str_cancel))
								.onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										dialog.dismiss();
									}
								}).show();

					} else {

						if (responseHeader != null) {
							DialogHelper.defaultDialog(LoginNewActivity.this).getBuilder().cancelable(false).content(responseHeader.getErrMsg())
									.positiveText(getResources().getString(R.string.dialog_button_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
								}
							}).show();
						}
					}

					return;
				}
				String data = ResponseDecoder.decode(response.optString("Body"));
				User temUser = new User();
				try {
					JSONObject resp = new JSONObject(data);
					// Unlike the third-party path, this sets authority and press IDs and marks the
					// user as existing.
					temUser.setUserBackCode(0);
					temUser.setUserID(resp.optInt("userId"));
					temUser.setName(resp.optString("userNickName"));
					temUser.setImagePath(resp.optString("userIcon"));
					// 用户性别
					String gender = resp.optString("userSex");
					temUser.setGender(parseGender(gender));

					int grade = resp.optInt("userGrade");

					int userId = temUser.getUserID();
					AppUtils.getInstance().saveIntByKey(LoginNewActivity.this, grade, userId);

					String age = resp.optString("age");
					if (StringUtils.isNumeric(age)) {
						// 大于15岁时显示为15+
						temUser.setAge(Integer.parseInt(age) > 15 ? "15+" : age);
					}

					temUser.setBindPhone(resp.optString("userMobile"));
					temUser.setUserAuthority(resp.optInt("userAuthority"));
					temUser.setUserPressIds(resp.optString("userPressIds"));
					// The account and the plain password stay on the User so that
					// handleLoginMessage can store them with UserLoginStore.
					temUser.setAccount(mobile);
					temUser.setPsw(psw);
					temUser.setExists(true);
					// 4 is the phone-login type in handleLoginMessage.
					loginType = 4;
					onUserLoaded(temUser);


				} catch (JSONException e) {
					e.printStackTrace();
					dismissToastDialog();
					hideLoading();
					AppUtils2.getInstance().showToast(LoginNewActivity.this, getString(R.string.network_errors));
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				dismissToastDialog();
				hideLoading();
				boolean useDefault = !MxrJsonRequest.handleNetworkError(LoginNewActivity.this, error);
				if (useDefault) {
					AppUtils2.getInstance().showToast(LoginNewActivity.this, getString(R.string.network_errors));
				}
			}
		}) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> bodyObj = new HashMap<String, Object>();
				// The mobile is sent only when it passes isValidMobile; the password is always
				// sent.
				if (AppUtils2.getInstance().isValidMobile(mobile)) {
					bodyObj.put("mobile", mobile);
				}
				bodyObj.put("pwd", psw);
				return encodeBody(bodyObj);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * 将性别字符串转换为数字，非数字时返回0
	 *
	 * @param gender
	 * @return
	 */
	private int parseGender(String gender) {
		// Non-digit strings give 0. An empty string passes isDigitsOnly, but parseInt throws and
		// the catch keeps 0; so does an out-of-range number such as "99999999999".
		int genderCode = 0;
		if (TextUtils.isDigitsOnly(gender)) {
			try {
				genderCode = Integer.parseInt(gender);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return genderCode;
	}

	private void showLoading() {
		// Making the button unclickable blocks a second submit while a request is running;
		// hideLoading restores it.
		pbLoading.setVisibility(View.VISIBLE);
		btnLogin.setClickable(false);
	}

	private String toGenderCode(String platGender) {
		// "m" maps to "1"; any other value, including null, empty or "f", maps to "0".
		if (!TextUtils.isEmpty(platGender) && platGender.equals("m")) {
			return "1";
		}
		return "0";
	}


	private void hideLoading() {
		pbLoading.setVisibility(View.GONE);
		btnLogin.setClickable(true);
	}

	/**
	 * 提交登录按钮
	 */
	private void submitLogin() {

		// The checks run in order: phone format, then same as the current login account, then
		// password length. Each failure hides the loading bar that onClick showed.
		if (!AppUtils2.getInstance().isValidMobile(textOf(etPhone))) {
			hideLoading();
			DialogHelper.defaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.phone_format_error))
					.positiveText(getResources().getString(R.string.dialog_button_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					dialog.dismiss();
				}
			}).show();
			focusEditText(etPhone);
			return;
		}

		// 避免相同帐号重复登录
		String account = DatabaseHelper.getInstance(this).getLoginUserAccount();
		if (textOf(etPhone).equals(account)) {
			hideLoading();
			DialogHelper.defaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.same_account))
					.positiveText(getResources().getString(R.string.dialog_button_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					dialog.dismiss();
				}
			}).show();

			return;
		}

		// Length must be 6 to 16 inclusive: 5 characters are rejected, 6 and 16 are accepted.
		if (textOf(etPassword).length() < 6 || textOf(etPassword).length() > 16) {
			hideLoading();
			DialogHelper.defaultDialog(this).getBuilder().cancelable(false).content(getResources().getString(R.string.psw_len_wrong))
					.positiveText(getResources().getString(R.string.dialog_button_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					dialog.dismiss();
				}
			}).show();
			focusEditText(etPassword);
			return;
		}

		loginByMobile(textOf(etPhone), textOf(etPassword));
	}

	private void focusEditText(EditText focus) {
		focus.requestFocus();
	}

	private void dismissProgressDialog() {
		// Each dismiss helper does nothing when the dialog was never created or is not showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void dismissVerifyDialog() {
		if (verifyDialog != null && verifyDialog.isShowing()) {
			verifyDialog.dismiss();
		}
	}

	private void dismissBindDialog() {
		if (bindDialog != null && bindDialog.isShowing()) {
			bindDialog.dismiss();
		}
	}

	private void dismissToastDialog() {
		if (toastDialog != null && toastDialog.isShowing()) {
			toastDialog.dismiss();
		}
	}

	private void dismissCustomDialog() {
		if (customDialog != null && customDialog.isShowing()) {
			customDialog.dismiss();
		}
	}

	/**
	 * 展示验证对话框
	 *
	 * @param type
	 *            验证类型，2：找回密码
	 */
	public void showVerifyDialog(int type) {
		// Every call creates a new ResetPasswordDialog and replaces the reference that
		// handleOperateEvent uses.
		dismissToastDialog();
		verifyDialog = new ResetPasswordDialog(this, type);
		verifyDialog.show();
	}

	public void showBindDialog(int type, String mobile) {
		// Kept in bindDialog so that the SMS permission callback can refresh it and
		// handleLoginMessage can close it.
		bindDialog = new CheckCodeDialog(this, type, mobile);
		bindDialog.show();
	}

	public void onUserLoaded(User user) {
		// Decides how the device gets bound. If a device ID is already saved for this user,
		// message 1 is sent with no request. If none is saved and nobody is logged in with a known
		// deviceId, that ID is bound. Otherwise a new ID is requested, and onSuccess binds it. A
		// null user only shows a network message.
		if (user != null) {
			this.user = user;
			// Every non-null branch below replaces this with the server's user ID before it is
			// used.
			userId = DatabaseHelper.getInstance(this).getLoginUserId();

			boolean loggedIn = AppUtils2.getInstance().isLoggedIn(this);
			// 读取该用户已绑定的设备ID
			String boundDeviceId = PreferenceUtil.getString(this, String.valueOf(user.getUserID()));
			if (TextUtils.isEmpty(boundDeviceId)) {
				if (!loggedIn && !TextUtils.isEmpty(deviceId)) {
					userId = user.getUserID();
					user.setDeviceId(deviceId);
					bindDevice(userId, deviceId);
					return;
				} else {
					userId = user.getUserID();
					// 请求设备ID，结果在onSuccess中回调
					DataServiceFacade.getInstance().generateGuid(this, "2", AppUtils2.getInstance().getDeviceInfo());
					return;
				}
			}

			if (!TextUtils.isEmpty(boundDeviceId)) {
				userId = user.getUserID();
				user.setDeviceId(boundDeviceId);
				// Skips the bind request entirely, because this device was bound on an earlier
				// successful login.
				handler.sendEmptyMessage(1);
				return;
			}

			return;
		}
		dismissToastDialog();
		hideLoading();
		showPendingMessage(getResources().getString(R.string.network_ill));
	}

	@Override
	public void onError(String info) {

		// GuidCallback failure: the UI reset runs on the main thread, and the user is not saved.
		dismissToastDialog();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				Toast.makeText(LoginNewActivity.this, R.string.str_login_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void updatePassword(final String mobile, final String pswNew) {

		// The result reaches the SetPasswordDialog as operate type 2. On success, the app logs in
		// at once with the new password, which starts the normal loginByMobile and onUserLoaded
		// chain.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
			showPendingMessage(getString(R.string.network_error));
			postOperateEvent(false, 2);
			return;
		}

		String urlstring = URLS.USER_URL + "/update/pwd";
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, urlstring, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				if (ResponseChecker.hasError(response)) {
					ResponseHeader responseHeader = ResponseChecker.getHeader(response);
					postOperateEvent(false, 2);
					if (responseHeader != null) {
						AppUtils2.getInstance().showToast(LoginNewActivity.this, responseHeader.getErrMsg());
					}
					return;
				}
				postOperateEvent(true, 2);
				ToastUtil.makeTipToast(getResources().getString(R.string.revise_pwd_success)).show();
				loginByMobile(mobile, pswNew);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				LogUtil.logDebug("error");
				postOperateEvent(false, 2);
				MxrJsonRequest.handleNetworkError(LoginNewActivity.this, error);

			}
		}) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> bodyObj = new HashMap<String, Object>();
				bodyObj.put("mobile", mobile);
				bodyObj.put("pwd", pswNew);
				return encodeBody(bodyObj);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * 验证手机号是否存在
	 *
	 * @param type
	 * @param mobile
	 */
	public void checkMobileExists(final int type, final String mobile) {

		// The outcome reaches the ResetPasswordDialog as operate type 1. The success event is sent
		// before the body is parsed, so a parse failure sends a second, failing event.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
			showPendingMessage(getString(R.string.network_error));
			postOperateEvent(false, 1);
			return;
		}
		String urlstring = URLS.USER_URL + "/check/mobile";
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, urlstring, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				if (ResponseChecker.hasError(response)) {
					ResponseHeader responseHeader = ResponseChecker.getHeader(response);
					if (responseHeader != null) {
						AppUtils2.getInstance().showToast(LoginNewActivity.this, responseHeader.getErrMsg());
					}
					postOperateEvent(false, 1);
					return;
				}
				postOperateEvent(true, 1);
				String data = ResponseDecoder.decode(response.optString("Body"));
				try {
					JSONObject resp = new JSONObject(data);
					int isExists = resp.optInt("isExists");
					// 1:该手机号已注册
					if (isExists == 1) {
						if (type == 1) {
							return;
						}

						if (type == 3) {
							AppUtils2.getInstance().showToast(LoginNewActivity.this, getResources().getString(R.string.can_not_binding));
							return;
						}

						if (type != 2) {
							return;
						}

						showBindDialog(type, mobile);

					} else {

						if (type == 2) {
							AppUtils2.getInstance().showToast(LoginNewActivity.this, getResources().getString(R.string.not_regist));
							return;
						}

						showBindDialog(type, mobile);

					}

				} catch (JSONException e) {
					postOperateEvent(false, 1);
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				LogUtil.logDebug("error");
				postOperateEvent(false, 1);
				MxrJsonRequest.handleNetworkError(LoginNewActivity.this, error);

			}
		}) {

			@Override
			public byte[] getBody() {
				HashMap<String, Object> bodyObj = new HashMap<String, Object>();
				bodyObj.put("mobile", mobile);
				return encodeBody(bodyObj);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

	@Override
	public void onSuccess(String guid) {
		// Depends on onUserLoaded having already set user and userId; the ID is saved only once
		// bindDevice succeeds.
		user.setDeviceId(guid);
		bindDevice(userId, guid);
	}

	/**
	 * 显示一个消息
	 *
	 * @param message
	 *            要显示消息
	 */
	public void showPendingMessage(String message) {

		// A null or empty message shows nothing. Otherwise the dialog is kept in progressDialog,
		// so dismissProgressDialog can close it.
		if (!TextUtils.isEmpty(message)) {
			progressDialog = AppUtils2.getInstance().showToast(this, message);
		}
	}

	public void showCustomDialog(String number) {
		// customDialog is only ever assigned a SetPasswordDialog, which the cast in
		// handleOperateEvent relies on.
		customDialog = new SetPasswordDialog(this, number);
		customDialog.show();
	}

	public void showMessageDialog(String message) {
		// Any open toast dialog is closed before toastDialog is reused for the alert.
		dismissToastDialog();
		toastDialog = new PasswordAlertDialog(this, message);
		toastDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the registration request (3) is handled; on result 101 the phone number comes from
		// the returned intent.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				finish();
			} else if (resultCode == 101) {
				etPhone.setText(data.getStringExtra("phoneNumber"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// platformDone false lets the delayed check in onResume clear the loading state.
		platformDone = false;
		platformPending = false;
		dismissToastDialog();
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		platformDone = true;
		platformPending = false;
		// The local variable shadows the field; the field is set only once loginThirdParty
		// receives its response. The codes 1, 2 and 5 match the source mapping in that method's
		// getBody.
		int loginType = 1;
		if (QQ.NAME.equals(platform.getName())) {
			loginType = 1;
		} else if (SinaWeibo.NAME.equals(platform.getName())) {
			loginType = 2;
		} else if (Wechat.NAME.equals(platform.getName())) {
			loginType = 5;
		} else {
			// 未知的第三方平台登录，不处理
			return;
		}
		loginThirdParty(loginType, platform);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		platformDone = false;
		platformPending = false;
		dismissToastDialog();
	}

	@Override
	protected void onResume() {
		// The 500 ms delay gives a platform callback time to set platformDone before the loading
		// bar and dialog are cleared.
		if (platformPending) {
			// 从第三方授权返回后，若登录仍未完成则恢复界面状态
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!platformDone) {
						// 隐藏Loading
						hideLoading();
						// 关闭弹出对话框
						dismissToastDialog();
					}
				}
			}, 500);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removing queued messages first means handleLoginMessage cannot run once the screen is
		// being destroyed.
		handler.removeCallbacksAndMessages(null);
		hideKeyboard();
		hideLoading();
		dismissToastDialog();
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// PermissionHelper sends the results on to permissionCallback, which handles request code
		// 1004.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
	}
}
