/*
 * Shows which third-party logins and phone number are bound to the logged-in account, and lets the
 * user bind, unbind or change them. On creation it loads the logged-in user, fetches the account's
 * bindings from the server and redraws the rows. The main account fills the header and its own row
 * is hidden; the other rows show a bound or unbound state. Binding QQ, WeChat or Weibo first
 * authorizes through ShareSDK, whose completion callback posts the bind request, while unbinding
 * posts the bind id saved in the "sequence" preferences. The four bound flags follow the rows and
 * decide in onClick whether a tap binds a new account or manages an existing one.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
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
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BindInformation;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 账号绑定页面响应事件 */
public class BindAccountActivity extends ToolbarActivity implements View.OnClickListener,
		PlatformActionListener, ToolbarActivity.ActivityListener {

	/**
	 * Lower-cased bind type of the main account, set by fetchBindAccounts; it selects the branch
	 * in refreshBindState and gates the phone-change paths. It stays null until a fetch succeeds.
	 */
	private String mainAccountType;
	/**
	 * Set from the main entry on fetch, then overwritten entry by entry in refreshBindState; the
	 * phone header formats it when the main account is the phone.
	 */
	private String loginName;
	private String nickName;
	private String bindType;
	/**
	 * Login name of the phone binding, set on fetch, on change-phone results and by onPhoneBound;
	 * startChangePhone passes it on as "old_phone".
	 */
	private String phoneNumber;

	private User currentUser;
	/**
	 * Bindings from the last fetch, or one synthesized main entry when the server returns none;
	 * initData replaces it with a new list on every reload.
	 */
	private List<BindInformation> bindInformations;
	private BindInformation lastBindInfo;

	/**
	 * Holds each binding's server id under the key userId + lower-cased bind type, plus the
	 * password flag; unbindAccount reads the id back from here.
	 */
	private SharedPreferences sequencePrefs;

	/**
	 * Time of the last accepted click in milliseconds; starting at 0 lets the first tap through.
	 */
	private long lastClickTime;
	/**
	 * Id of the logged-in user; it stays 0 when no user is stored, and it prefixes every
	 * preference key and the fetch URL.
	 */
	private int userId;

	private ImageView accountRegistIcon;
	private TextView accountRegistText;

	private FrameLayout phoneBindLayout;
	private ImageView phoneBindIcon;
	private TextView phoneBindText;
	private View phoneDivider;

	private FrameLayout weixinBindLayout;
	private ImageView weixinBindIcon;
	private TextView weixinBindText;
	private View weixinDivider;

	private FrameLayout qqBindLayout;
	private ImageView qqBindIcon;
	private TextView qqBindText;
	private View qqDivider;

	private FrameLayout sinaBindLayout;
	private ImageView sinaBindIcon;
	private TextView sinaBindText;

	private LinearLayout contentLayout;
	private ViewGroup loadFailedView;
	private Dialog bindDialog;
	private FrameLayout registerLayout;

	/**
	 * These five are constant variables because they are final and initialized with literals,
	 * which lets refreshBindState use them as switch case labels. They are also the values sent as
	 * BindType and compared against server values.
	 */
	private final String phoneType = "phone";
	private final String qqType = "qq";
	private final String weiboType = "wb";
	private final String weixinType = "wx";
	private final String emailType = "email";

	private final int requestCodeBind = 101;
	private final int requestCodeUnbind = 102;

	/**
	 * Each flag mirrors whether its row currently shows a binding; onClick reads it to choose
	 * between starting a bind and managing the existing one.
	 */
	private boolean phoneBound = false;
	private boolean weixinBound = false;
	private boolean qqBound = false;
	private boolean weiboBound = false;


	/**
	 * Ignores taps that come within 800 ms of the last accepted tap, then routes by view id. For
	 * example, with an accepted tap at 1000 ms, a tap at 1500 ms is dropped and one at 1800 ms
	 * passes. The window is measured from the last accepted tap only, because dropped taps do not
	 * update lastClickTime.
	 */
	@Override
	public void onClick(View view) {
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		// 手机
		case R.id.fl_phone_bind:
			if (!phoneBound) {
				startBindPhone();
			} else {
				handleAccountClick(phoneType);
			}
			break;
		// 微信
		case R.id.fl_weixin_bind:
			if (!weixinBound) {
				bindWeixin();
			} else {
				handleAccountClick(weixinType);
			}
			break;
		// QQ
		case R.id.fl_qq_bind:
			if (!qqBound) {
				bindQq();
			} else {
				handleAccountClick(qqType);
			}
			break;
		// 微博
		case R.id.fl_sina_bind:
			if (!weiboBound) {
				bindWeibo();
			} else {
				handleAccountClick(weiboType);
			}
			break;
		// 重新加载
		case R.id.load_failed:
			loadFailedView.setVisibility(View.GONE);
			initData();
			break;
		case R.id.fl_bind_register:
			// The header row acts only when the main account is the phone; tapping it then opens
			// the change-phone flow.
			if (phoneType.equals(mainAccountType)) {
				startChangePhone();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A phone binding is never unbound here: it can only be changed. The change is refused when
	 * the user registered by phone (account source 0) but the main account is now a different
	 * type. Any other type asks for confirmation first and unbinds only on the positive button.
	 */
	private void handleAccountClick(final String accountType) {

		if (accountType.equals(phoneType)){
			if (currentUser.getAccountSource() == 0
					&& !mainAccountType.equals(phoneType)){
				return;
			}
			startChangePhone();
		return;
		}
		//没有嵌套手机号解绑操作


		DialogHelper.defaultDialog(this)
				.getBuilder()
				.content(R.string.delete_bind)
				.positiveText(R.string.delete_bind_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						unbindAccount(accountType);
					}
				})
				.negativeText(R.string.cancel_message)
				.onNegative(new MaterialDialog.SingleButtonCallback(){

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**绑定或者更改手机号*/

	private void startBindPhone() {
		// No result is requested, so this screen updates the phone row only when onPhoneBound is
		// called.
		Intent intent = new Intent(this, BindPhoneActivity.class);
		startActivity(intent);
	}

	/**
	 * Request code 1 is what onActivityResult matches. The old number is passed only when it
	 * passes the mobile check; otherwise an empty string goes.
	 */
	private void startChangePhone(){
		Intent intent = new Intent(this, BindPhoneActivity.class);
		intent.putExtra("is_change_phone", true);
		intent.putExtra("old_phone",
				AppUtils2.getInstance().isValidMobile(phoneNumber) ? phoneNumber : "");
		startActivityForResult(intent, 1);
	}

	/**
	 * Acts only on RESULT_OK for request code 1. The masked form keeps characters 0–2 and 7–10, so
	 * "13812345678" shows as "138****5678"; this needs at least 11 characters. The header is
	 * rewritten only when the main account is the phone.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			String newPhone = data.getStringExtra("change_phone");
			if (phoneType.equals(mainAccountType)) {
				accountRegistText.setText(newPhone.substring(0, 3) + "****"
						+ newPhone.substring(7, 11));
			}
			// The stored number becomes the new one, so the next change-phone request passes it
			// as "old_phone".
			loginName = newPhone;
			phoneNumber = newPhone;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 绑定QQ账号 */
	private void bindQq() {
		// Authorizes only when a connected network is found; otherwise it shows the network error
		// text in the loading dialog.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			Platform platform = new QQ();
			authorizePlatform(platform);
		} else {
			showLoading(getString(R.string.network_error));
		}
	}

	/** 绑定微信账号 */
	private void bindWeixin() {
		// WeChat also needs its client app installed, checked by package name, and a toast
		// replaces the flow when it is missing. The loading text switches to the WeChat message
		// only after authorization has started. authorizePlatform dismisses any earlier dialog, so
		// the dialog shown at the end is the current one.
		String loadingText = getString(R.string.network_error);
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			if (!AppUtils2.getInstance().isPackageInstalled(this, "com.tencent.mm")) {
				AppUtils2.getInstance().showToast(this, getString(R.string.weixin_uninstall), 1000L);
				return;
			}
			Platform platform = new Wechat();
			authorizePlatform(platform);
			loadingText = getResources().getString(R.string.wechat_login);
		}
		showLoading(loadingText);
	}

	/** 绑定微博账号 */
	private void bindWeibo() {
		// Same flow as bindQq, using the Weibo platform.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
			Platform platform = new SinaWeibo();
			authorizePlatform(platform);
		} else {
			showLoading(getString(R.string.network_error));
		}
	}

	/**
	 * Removes a still-valid stored authorization first, so every bind starts a fresh login rather
	 * than reusing the last account. The activity is set as listener before showUser, so its
	 * result arrives in onComplete, onError or onCancel.
	 */
	private void authorizePlatform(Platform platform) {
		if (platform.isAuthValid()) {
			platform.removeAccount(true);
		}
		platform.setPlatformActionListener(this);
		// true屏蔽客户端, false使用客户端和网页
		platform.SSOSetting(false);
		platform.showUser(null);
		dismissLoading();
	}

	/**
	 * Maps the ShareSDK platform name to this screen's bind type and posts the bind request.
	 * Callbacks from any other platform are ignored.
	 */
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
		String bindType;
		if (QQ.NAME.equals(platform.getName())) {
			bindType = qqType;
		} else if (SinaWeibo.NAME.equals(platform.getName())) {
			bindType = weiboType;
		} else if (Wechat.NAME.equals(platform.getName())) {
			bindType = weixinType;
		} else {
			return;
		}
		bindAccount(bindType, platform);
	}

	/**
	 * Only authorization failures are reported. The toast is posted with runOnUiThread so it is
	 * shown on the main thread whatever thread delivers the callback.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		if (action == Platform.ACTION_AUTHORIZING) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils2.getInstance().showToast(BindAccountActivity.this,
							getString(R.string.band_failed));
				}
			});
		}
	}

	/**
	 * A cancelled authorization leaves every row as it was.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
	}

	/**
	 * The order matters: views must be found before initData touches their visibility, and
	 * listeners are attached last. Registering with MainApplication lets onPhoneBound and
	 * onPhoneUnbound reach this screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_layout);
		MainApplication.addActivityListener(this);
		initViews();
		initData();
		bindClickListeners();
	}

	/**
	 * Closes any loading dialog so it does not outlive the activity's window, and unregisters the
	 * listener added in onCreate.
	 */
	@Override
	protected void onDestroy() {
		dismissLoading();
		MainApplication.removeActivityListener(this);
		super.onDestroy();
	}

	/**
	 * Looks up every view once; the click handlers and refreshBindState use these fields directly.
	 */
	private void initViews() {
		accountRegistIcon = (ImageView) findViewById(R.id.iv_account_regist);
		accountRegistText = (TextView) findViewById(R.id.tv_account_regist);


		phoneBindLayout = (FrameLayout) findViewById(R.id.fl_phone_bind);
		phoneBindIcon = (ImageView) findViewById(R.id.iv_phone_bind);
		phoneBindText = (TextView) findViewById(R.id.tv_phone_bind);
		phoneDivider = (View) findViewById(R.id.v_phone);

		weixinBindLayout = (FrameLayout) findViewById(R.id.fl_weixin_bind);
		weixinBindIcon = (ImageView) findViewById(R.id.iv_weixin_bind);
		weixinBindText = (TextView) findViewById(R.id.tv_weixin_bind);
		weixinDivider = (View) findViewById(R.id.v_weixin);

		qqBindLayout = (FrameLayout) findViewById(R.id.fl_qq_bind);
		qqBindIcon = (ImageView) findViewById(R.id.iv_qq_bind);
		qqBindText = (TextView) findViewById(R.id.tv_qq_bind);
		qqDivider = (View) findViewById(R.id.v_qq);

		sinaBindLayout = (FrameLayout) findViewById(R.id.fl_sina_bind);
		sinaBindIcon = (ImageView) findViewById(R.id.iv_sina_bind);
		sinaBindText = (TextView) findViewById(R.id.tv_sina_bind);

		contentLayout = (LinearLayout) findViewById(R.id.ll_content);
		loadFailedView = (ViewGroup) findViewById(R.id.load_failed);

		registerLayout = (FrameLayout) findViewById(R.id.fl_bind_register);
	}

	/**
	 * The activity itself handles all six clickable areas; onClick tells them apart by view id.
	 */
	private void bindClickListeners() {
		phoneBindLayout.setOnClickListener(this);
		weixinBindLayout.setOnClickListener(this);
		qqBindLayout.setOnClickListener(this);
		sinaBindLayout.setOnClickListener(this);
		loadFailedView.setOnClickListener(this);
		registerLayout.setOnClickListener(this);

	}

	// 请求第三方绑定帐号
	private void bindAccount(final String bindType, final Platform platform) {
		// Posts the third-party id, the user id and the type to the bind endpoint.
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
			showLoading(getString(R.string.network_error));
			return;
		}

		// Volley calls getBody when it sends the request, so the body reads the platform's stored
		// user id and name at send time.
		MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.BIND_LOGIN, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// On a server-reported error the header's message is shown. "Rebind"
						// restarts the authorization for the same platform, so a retry goes
						// through ShareSDK again instead of re-posting.
						if (ResponseChecker.isErrorResponse(response)) {
							final ResponseHeader header = ResponseChecker.parseHeader(response);
							DialogHelper
									.confirmDialog(BindAccountActivity.this)
									.getBuilder()
									.content(header.getErrMsg())
									.positiveText(R.string.str_re_bind)
									.onPositive(new MaterialDialog.SingleButtonCallback(){

										@Override
										public void onClick(MaterialDialog dialog, DialogAction which) {
											if (bindType.equals(qqType)) {
												bindQq();
											} else if (bindType.equals(weiboType)) {
												bindWeibo();
											} else if (bindType.equals(weixinType)) {
												bindWeixin();


											}
											dialog.dismiss();
										}
									})
									.negativeText(R.string.cancel_message)
									.onNegative(new MaterialDialog.SingleButtonCallback(){

										@Override
										public void onClick(MaterialDialog dialog, DialogAction which) {
											dialog.dismiss();
										}
									})
									.show();
							return;
						}
						// The Body field is decoded before parsing, and a body that is not a JSON
						// object ends in the catch with no toast.
						String body = response.optString("Body");
						body = ResponseDecoder.decode(body);
						try {
							JSONObject objNode = new JSONObject(body);

							// The row to mark is chosen from the type echoed by the server,
							// compared ignoring case. The returned id is then saved under userId
							// plus the lower-cased type, for example user 42 binding "QQ" gives
							// key "42qq", which is the key unbindAccount reads. The header is left
							// untouched.
							lastBindInfo = new BindInformation();
							lastBindInfo.setDbId(objNode.optInt("Id"));
							lastBindInfo.setUserId(objNode.optInt("UserId"));
							lastBindInfo.setLoginName(objNode.optString("LgName"));
							lastBindInfo.setBindType(objNode.optString("BindType"));
							lastBindInfo.setNickName(objNode.optString("NickName"));
							if (lastBindInfo.getBindType().equalsIgnoreCase(qqType)) {
								qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
								qqBindText.setText(lastBindInfo.getNickName());
								qqBindText.setTextColor(getResources().getColor(R.color.black));
								qqBound = true;
							} else if (lastBindInfo.getBindType().equalsIgnoreCase(weixinType)) {
								weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
								weixinBindText.setText(lastBindInfo.getNickName());
								weixinBindText.setTextColor(getResources().getColor(R.color.black));
								weixinBound = true;
							} else if (lastBindInfo.getBindType().equalsIgnoreCase(weiboType)) {
								sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
								sinaBindText.setText(lastBindInfo.getNickName());
								sinaBindText.setTextColor(getResources().getColor(R.color.black));
								weiboBound = true;
							}
							// 保存bindId
							saveIntPreference(userId + lastBindInfo.getBindType().toLowerCase(), lastBindInfo.getDbId());

							Toast.makeText(BindAccountActivity.this, R.string.str_bind_success,
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					// Transport failures only show the bind-failed toast; the rows and flags keep
					// their prior state.
					@Override
					public void onErrorResponse(VolleyError error) {
						AppUtils2.getInstance().showToast(BindAccountActivity.this,
								getString(R.string.band_failed));
					}
				}) {
			// LgName carries the platform's user id, and NickName carries its user name.
			@Override
			public byte[] getBody() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("LgName", platform.getDb().getUserId());
				data.put("UserId", userId);
				data.put("BindType", bindType);
				data.put("LgPwd", "");
				data.put("NickName", platform.getDb().getUserName());
				return encodeBody(data);
			}
		};
		RequestQueueManager.getInstance().addToQueue(jsonRequest);
	}

	/** 请求解除绑定帐号 */

	private void unbindAccount(final String accountType) {
		// This uses the hasNetwork check rather than findConnectedNetwork, and without a network
		// only a toast is shown.
		if (!AppUtils2.getInstance().hasNetwork(this)) {
			Toast.makeText(this, R.string.error_net_work, Toast.LENGTH_SHORT).show();
			return;
		}
		MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.UNBIND, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Server-reported errors are dropped silently, with the row still showing
						// as bound.
						if (ResponseChecker.isErrorResponse(response)) {
							return;
						}
						String body = response.optString("Body");
						String result = ResponseDecoder.decode(body);
						// The decoded body is a JSON string literal, so the comparison includes
						// the quotes. Any non-error response other than "NO" resets the row
						// below to unbound.
						if (result.equals("\"OK\"")) {
							Toast.makeText(BindAccountActivity.this, R.string.unbind_success,
									Toast.LENGTH_SHORT).show();
						} else if (result.equals("\"NO\"")) {
							Toast.makeText(BindAccountActivity.this, R.string.bind_failed,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// Resets the chosen row to its unbound icon, placeholder text and hint
						// color, and clears its flag so the next tap binds again.
						if (accountType.equals(phoneType)) {
							phoneBindIcon.setImageResource(R.drawable.tel_bind);
							phoneBindText.setText(R.string.example_2);
							phoneBindText
									.setTextColor(getResources().getColor(R.color.bind_text_color));
							phoneBound = false;
						} else if (accountType.equals(weixinType)) {
							weixinBindIcon.setImageResource(R.drawable.weixin_bind);
							weixinBindText.setText(R.string.example_2);
							weixinBindText
									.setTextColor(getResources().getColor(R.color.bind_text_color));
							weixinBound = false;

						} else if (accountType.equals(qqType)) {
							qqBindIcon.setImageResource(R.drawable.qq_bind);
							qqBindText.setText(R.string.example_2);
							qqBindText
									.setTextColor(getResources().getColor(R.color.bind_text_color));
							qqBound = false;
						} else if (accountType.equals(weiboType)) {
							sinaBindIcon.setImageResource(R.drawable.sina_bind);
							sinaBindText.setText(R.string.example_2);
							sinaBindText
									.setTextColor(getResources().getColor(R.color.bind_text_color));
							weiboBound = false;
						}
					}
				}, new Response.ErrorListener() {
					// Transport failures are ignored, and no toast is shown.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			public byte[] getBody() {
				// The key mirrors the one saved on bind or fetch, for example "42wx". When nothing
				// was saved, getSavedBindId yields -1 and that is what gets posted as Id.
				String key = userId + accountType;
				int bindId = getSavedBindId(key);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("Id", bindId);
				return encodeBody(data);
			}
		};
		RequestQueueManager.getInstance().addToQueue(jsonRequest);
	}

	/**
	 * Safe to call again from the retry tap: it re-reads the logged-in user and starts a fresh
	 * list, so entries from an earlier fetch are not duplicated. With no logged-in user, userId
	 * keeps its last value, which is 0 on first load.
	 */
	private void initData() {
		sequencePrefs = getSharedPreferences("sequence", Context.MODE_PRIVATE);
		bindInformations = new ArrayList<BindInformation>();
		currentUser = DatabaseHelper.getInstance(this).getLoginUser();
		if (currentUser != null) {

			userId = currentUser.getUserID();
		}
		contentLayout.setVisibility(View.VISIBLE);
		loadFailedView.setVisibility(View.GONE);
		fetchBindAccounts();
	}

	/**
	 * Maps the account source stored for the user to a bind type: 0 phone, 1 QQ, 2 Weibo, 5
	 * WeChat. Any other source gives "", which matches no branch in refreshBindState, so the rows
	 * stay unchanged.
	 */
	private String accountSourceToType(User user) {
		int source = user.getAccountSource();
		switch (source) {
		case 0:
			return phoneType;
		case 1:
			return qqType;
		case 2:
			return weiboType;
		case 5:
			return weixinType;
		default:
			return "";
		}
	}

	/** 请求绑定帐号信息 */
	private void fetchBindAccounts() {
		// Without a network, the content is hidden and the retry view is shown; tapping that view
		// calls initData again.
		if (!AppUtils2.getInstance().hasNetwork(this)) {
			contentLayout.setVisibility(View.GONE);
			loadFailedView.setVisibility(View.VISIBLE);
			Toast.makeText(this, R.string.error_net_work, Toast.LENGTH_SHORT).show();
			return;
		}

		// The user id goes into the path, and the overridden body sends it as well.
		String url = URLS.USER_URL + "/account/show/" + userId;
		MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A server-reported error shows its message and swaps in the retry view,
						// so the user can reload.
						if (ResponseChecker.isErrorResponse(response)) {
							final com.syviria.dreambook.model.ResponseHeader header = ResponseChecker
									.parseHeader(response);
							DialogHelper
									.confirmDialog(BindAccountActivity.this)
									.getBuilder()
									.content(header.getErrMsg())
									.positiveText(R.string.ok)
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
								}
							}).show();
					contentLayout.setVisibility(View.GONE);
					loadFailedView.setVisibility(View.VISIBLE);
					return;
				}
				String body = response.optString("Body");
				body = ResponseDecoder.decode(body);
				try {
					// Each element becomes a BindInformation. The entry flagged IsMain supplies
					// the main type, lower-cased so it matches the switch constants, along with
					// the login and nick names.
					JSONArray jsonArray = new JSONArray(body);
					JSONObject objNode;
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						objNode = jsonArray.optJSONObject(i);
						BindInformation bindInfo = new BindInformation();
						bindInfo.setDbId(objNode.optInt("Id"));
						bindInfo.setUserId(objNode.optInt("UserId"));
						bindInfo.setBindType(objNode.optString("BindType"));
						bindInfo.setLoginName(objNode.optString("LgName"));
						bindInfo.setNickName(objNode.optString("NickName"));
						bindInfo.setIsMain(objNode.optBoolean("IsMain"));
						bindInfo.setIsSetPwd(objNode.optBoolean("IsSetPwd"));
						if (bindInfo.getIsMain()) {
							mainAccountType = bindInfo.getBindType().toLowerCase();
							Log.e("mMainAccount", mainAccountType);
							loginName = bindInfo.getLoginName();
							Log.e("mLoginName", loginName);
							nickName = bindInfo.getNickName();
							Log.e("mNickName", nickName);
						}

						// Only the phone binding supplies phoneNumber and the has-password flag,
						// stored under userId + "Boolean_pwd". Every entry's server id is saved
						// under userId + lower-cased type for later unbinding.
						if (bindInfo.getBindType().toLowerCase().equals(phoneType)) {
							phoneNumber = bindInfo.getLoginName();
							saveBooleanPreference(userId+"Boolean_pwd", bindInfo.getIsSetPwd());
							Log.e("Boolean_pwd",bindInfo.getIsSetPwd()+"");
						}
						// 保存bindId
						saveIntPreference(
								userId + bindInfo.getBindType().toLowerCase(),
								bindInfo.getDbId());
						bindInformations.add(bindInfo);

					}
					// Both branches show the content. When the server lists no bindings, a main
					// entry is built from the stored user, so the header still shows how the user
					// registered.
					if (bindInformations.size() > 0) {
						contentLayout.setVisibility(View.VISIBLE);
						loadFailedView.setVisibility(View.GONE);
					} else {
						contentLayout.setVisibility(View.VISIBLE);
						loadFailedView.setVisibility(View.GONE);
						BindInformation bindInfo = new BindInformation();
						// The type comes from the user's account source, and the names from the
						// user's stored name.
						String bindType = accountSourceToType(currentUser);
						bindInfo.setIsMain(true);
						bindInfo.setBindType(bindType);
						bindInfo.setLoginName(currentUser.getName());
						bindInfo.setNickName(currentUser.getName());
						mainAccountType = bindType;
						// The phone row shows the account (the phone number), not the nickname.
						loginName = currentUser.getAccount();
						nickName = bindInfo.getNickName();
						bindInformations.add(bindInfo);
					}
					// Runs once the list and main type are settled; a body that fails to parse
					// skips it and leaves the earlier rows.
					refreshBindState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// On transport failure only the retry view is shown, with no message.
			@Override
			public void onErrorResponse(VolleyError error) {
				contentLayout.setVisibility(View.GONE);
				loadFailedView.setVisibility(View.VISIBLE);
			}
		}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("userId", userId);
				return encodeBody(data);
			}
		};
		RequestQueueManager.getInstance().addToQueue(jsonRequest);
	}

	/**
	 * Each branch puts the main account in the header, marks its flag bound, and hides its own row
	 * and divider. It then makes the other rows visible and walks the list to mark whichever of
	 * them are bound. The loop never matches the main type, so its hidden row is not touched. Rows
	 * with no entry keep whatever they last showed.
	 */
	private void refreshBindState() {
		switch (mainAccountType) {
		case phoneType:
			// A phone main account is shown masked, for example "13812345678" as "138****5678",
			// which needs at least 11 characters.
			accountRegistIcon.setImageResource(R.drawable.tel_cur_bind);
			accountRegistText.setText(loginName.substring(0, 3) + "****"
					+ loginName.substring(7, 11));
			accountRegistText.setTextColor(getResources().getColor(R.color.black));
			phoneBound = true;
			phoneBindLayout.setVisibility(View.GONE);
			phoneDivider.setVisibility(View.GONE);
			qqDivider.setVisibility(View.VISIBLE);
			weixinDivider.setVisibility(View.VISIBLE);
			weixinBindLayout.setVisibility(View.VISIBLE);
			qqBindLayout.setVisibility(View.VISIBLE);
			sinaBindLayout.setVisibility(View.VISIBLE);
			// Each pass overwrites the loginName, nickName and bindType fields, so after the loop
			// they hold the last entry's values, not the main account's. startChangePhone reads
			// the phone binding's own number (phoneNumber) instead.
			for (int i = 0; i < bindInformations.size(); i++) {
				bindType = bindInformations.get(i).getBindType();
				loginName = bindInformations.get(i).getLoginName();
				nickName = bindInformations.get(i).getNickName();
				if (bindType.equalsIgnoreCase(weixinType)) {
					weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
					weixinBindText.setText(nickName);
					weixinBindText.setTextColor(getResources().getColor(R.color.black));
					weixinBound = true;
				}
				if (bindType.equalsIgnoreCase(qqType)) {
					qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
					qqBindText.setText(nickName);
					qqBindText.setTextColor(getResources().getColor(R.color.black));
					qqBound = true;
				}
				if (bindType.equalsIgnoreCase(weiboType)) {
					sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
					sinaBindText.setText(nickName);
					sinaBindText.setTextColor(getResources().getColor(R.color.black));
					weiboBound = true;
				}
			}
			break;
		// Same pattern with WeChat as the main account: the header shows its nickname, and a bound
		// phone row shows the masked number.
		case weixinType:
			accountRegistIcon.setImageResource(R.drawable.weixin_cur_bind);
			accountRegistText.setText(nickName);
			accountRegistText.setTextColor(getResources().getColor(R.color.black));
			weixinBound = true;
			weixinBindLayout.setVisibility(View.GONE);
			weixinDivider.setVisibility(View.GONE);
			phoneDivider.setVisibility(View.VISIBLE);
			qqDivider.setVisibility(View.VISIBLE);
			phoneBindLayout.setVisibility(View.VISIBLE);
			qqBindLayout.setVisibility(View.VISIBLE);
			sinaBindLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < bindInformations.size(); i++) {
				bindType = bindInformations.get(i).getBindType();
				loginName = bindInformations.get(i).getLoginName();
				nickName = bindInformations.get(i).getNickName();
				if (bindType.equalsIgnoreCase(phoneType)) {
					phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
					phoneBindText.setText(loginName.substring(0, 3) + "****"
							+ loginName.substring(7, 11));
					phoneBindText.setTextColor(getResources().getColor(R.color.black));
					phoneBound = true;
				}
				if (bindType.equalsIgnoreCase(qqType)) {
					qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
					qqBindText.setText(nickName);
					qqBindText.setTextColor(getResources().getColor(R.color.black));
					qqBound = true;
				}
				if (bindType.equalsIgnoreCase(weiboType)) {
					sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
					sinaBindText.setText(nickName);
					sinaBindText.setTextColor(getResources().getColor(R.color.black));
					weiboBound = true;
				}
			}
			break;
		// Same pattern with QQ as the main account.
		case qqType:
			accountRegistIcon.setImageResource(R.drawable.qq_cur_bind);
			accountRegistText.setText(nickName);
			accountRegistText.setTextColor(getResources().getColor(R.color.black));
			qqBound = true;
			qqBindLayout.setVisibility(View.GONE);
			qqDivider.setVisibility(View.GONE);
			phoneDivider.setVisibility(View.VISIBLE);
			weixinDivider.setVisibility(View.VISIBLE);
			phoneBindLayout.setVisibility(View.VISIBLE);
			weixinBindLayout.setVisibility(View.VISIBLE);
			sinaBindLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < bindInformations.size(); i++) {
				bindType = bindInformations.get(i).getBindType();
				loginName = bindInformations.get(i).getLoginName();
				nickName = bindInformations.get(i).getNickName();
				if (bindType.equalsIgnoreCase(phoneType)) {
					phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
					phoneBindText.setText(loginName.substring(0, 3) + "****"
							+ loginName.substring(7, 11));
					phoneBindText.setTextColor(getResources().getColor(R.color.black));
					phoneBound = true;
				}
				if (bindType.equalsIgnoreCase(weixinType)) {
					weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
					weixinBindText.setText(nickName);
					weixinBindText.setTextColor(getResources().getColor(R.color.black));
					weixinBound = true;
				}
				if (bindType.equalsIgnoreCase(weiboType)) {
					sinaBindIcon.setImageResource(R.drawable.sina_cur_bind);
					sinaBindText.setText(nickName);
					sinaBindText.setTextColor(getResources().getColor(R.color.black));
					weiboBound = true;
				}
			}
			break;
		// Weibo's row has no divider of its own, so only the row is hidden and all three dividers
		// are shown.
		case weiboType:
			accountRegistIcon.setImageResource(R.drawable.sina_cur_bind);
			accountRegistText.setText(nickName);
			accountRegistText.setTextColor(getResources().getColor(R.color.black));
			weiboBound = true;
			sinaBindLayout.setVisibility(View.GONE);
			weixinDivider.setVisibility(View.VISIBLE);
			phoneDivider.setVisibility(View.VISIBLE);
			qqDivider.setVisibility(View.VISIBLE);

			phoneBindLayout.setVisibility(View.VISIBLE);
			qqBindLayout.setVisibility(View.VISIBLE);
			weixinBindLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < bindInformations.size(); i++) {
				bindType = bindInformations.get(i).getBindType();
				loginName = bindInformations.get(i).getLoginName();
				nickName = bindInformations.get(i).getNickName();
				if (bindType.equalsIgnoreCase(phoneType)) {
					phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
					phoneBindText.setText(loginName.substring(0, 3) + "****"
							+ loginName.substring(7, 11));
					phoneBindText.setTextColor(getResources().getColor(R.color.black));
					phoneBound = true;
				}
				if (bindType.equalsIgnoreCase(qqType)) {
					qqBindIcon.setImageResource(R.drawable.qq_cur_bind);
					qqBindText.setText(nickName);
					qqBindText.setTextColor(getResources().getColor(R.color.black));
					qqBound = true;
				}
				if (bindType.equalsIgnoreCase(weixinType)) {
					weixinBindIcon.setImageResource(R.drawable.weixin_cur_bind);
					weixinBindText.setText(nickName);
					weixinBindText.setTextColor(getResources().getColor(R.color.black));
					weixinBound = true;
				}
			}
			break;
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so the id is stored before any later
	 * unbind request reads it.
	 */
	private void saveIntPreference(String key, int value) {
		SharedPreferences.Editor editor = sequencePrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Same synchronous write, used for the phone binding's has-password flag.
	 */
	private void saveBooleanPreference(String key, boolean value) {
		SharedPreferences.Editor editor = sequencePrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Returns -1 when no id was ever saved for the key.
	 */
	private int getSavedBindId(String key) {
		return sequencePrefs.getInt(key, -1);
	}

	/** 弹出提示绑定Loading */
	public void showLoading(String text) {
		// Null or empty text shows nothing. Otherwise the returned dialog replaces the stored
		// reference, so dismissLoading closes only the most recent one.
		if (!TextUtils.isEmpty(text)) {
			bindDialog = AppUtils2.getInstance().showToast(BindAccountActivity.this, text);
		}
	}

	/**
	 * The null and showing checks let this run at any time, including before any dialog was shown.
	 */
	public void dismissLoading() {
		if (bindDialog != null && bindDialog.isShowing()) {
			bindDialog.dismiss();
		}
	}

	/**
	 * Called through the ActivityListener registered in onCreate. It marks the phone row bound
	 * with the masked number, which needs 11 or more characters, and stores the number for later
	 * change-phone requests.
	 */
	@Override
	public void onPhoneBound(String phone) {
		phoneBindIcon.setImageResource(R.drawable.tel_cur_bind);
		phoneBindText.setText(phone.substring(0, 3) + "****" + phone.substring(7, 11));
		phoneBindText.setTextColor(getResources().getColor(R.color.black));
		phoneNumber = phone;
		phoneBound = true;
	}

	/**
	 * Resets the phone row to its unbound look and flag, so the next tap starts a new bind.
	 */
	@Override
	public void onPhoneUnbound() {
		phoneBindIcon.setImageResource(R.drawable.tel_bind);
		phoneBindText.setText(getResources().getString(R.string.example_2));
		phoneBindText.setTextColor(getResources().getColor(R.color.bind_text_color));
		phoneBound = false;
	}
}
