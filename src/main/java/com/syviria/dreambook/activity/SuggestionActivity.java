/*
 * Collects a feedback text and an optional contact, checks the text's length and posts it to the
 * feedback service; it also opens EditInformDialog for the book and offers a phone call. onCreate
 * binds the views, reads the book context from the intent and installs a watcher that caps the
 * text and updates a length counter. A commit tap, throttled with the other buttons to one per 800
 * ms, validates the text, builds the message on a worker thread and hands it to submitFeedback,
 * whose Volley callbacks reset the button and post the outcome to resultHandler. The handler drops
 * results while the activity is stopped and, after a success, finishes the screen two seconds
 * later.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.EditInformDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SuggestionActivity extends ToolbarActivity implements
		View.OnClickListener {
	/**
	 * 书籍名称
	 */
	private String bookName;
	/**
	 * 卡片类型
	 */
	private String cardType;
	/**
	 * 当前页面数
	 */
	private int currentIndex = 0;
	/**
	 * 书籍guid
	 */
	private String bookGuid;
	/**
	 * 书籍类型
	 */
	private String bookType;
	/**
	 * 点击时间
	 */
	private long lastClickTime = 0;
	/**
	 * ideaInput holds the feedback text that addLengthWatcher caps and counts; contactInput is
	 * sent as contactWay.
	 */
	private EditText ideaInput,contactInput;
	// 提交反馈
	private TextView commitButton;
	/**
	 * The tappable commit area; showCommittingState makes it unclickable and showIdleState
	 * restores it, so a second tap cannot start another submit while one is pending.
	 */
	private RelativeLayout commitLayout;
	// 提交进度
	private ProgressBar progressBar;
	/**
	 * 用于统计反馈字符串长度
	 */
	private TextView lengthText;
	/**
	 * 标识是否是正在更新EditText
	 */
	private boolean isUpdatingText = false;
	/**
	 * 用于记录反馈内容
	 */
	private String feedbackText = "";
	/**
	 * 对话框提示
	 */
	private Dialog dialog = null;
	/**
	 * 标识是否已经停止
	 */
	private boolean isStopped = false;

	/***************************************
	 * 最短提交内容和最大的提交长度
	 ******************************************/
	private final int minLength = 3;
	/**
	 * The watcher lets the field reach maxLength + 1 characters so the counter can show the
	 * over-limit state; anything longer is rolled back.
	 */
	private final int maxLength = 250;

	private String readText(EditText textView) {
		return textView.getText().toString();
	}

	private TextView feedbackMessageText;
	private FrameLayout contactLayout;
	private LinearLayout telLayout;

	/**
	 * 提交结果消息
	 */
	private final int successWhat = 1;
	/**
	 * Codes sent to resultHandler: successWhat when the decoded Body is "1", failureWhat for any
	 * other body.
	 */
	private final  int failureWhat = 2;

	/**
	 * Must run after setContentView; it also reads userId from DatabaseHelper and ends with
	 * readIntent, which needs informView, contactLayout and telLayout already found.
	 */
	private void bindViews() {
		userId = DatabaseHelper.getInstance(this).getUserId();
		commitButton = (TextView) findViewById(R.id.tv_commit_btn);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);

		contactInput = (EditText) findViewById(R.id.et_contact_way);
		feedbackMessageText = (TextView) findViewById(R.id.tv_feed_back_message);
		contactLayout = (FrameLayout) findViewById(R.id.ll_contact);
		telLayout = (LinearLayout) findViewById(R.id.ll_detail_tel);
		TextView tv_dial_tel = (TextView) findViewById(R.id.tv_tel);

		ideaInput = (EditText) findViewById(R.id.et_idea);
		lengthText = (TextView) findViewById(R.id.tv_text_length);

		commitLayout = (RelativeLayout) findViewById(R.id.iv_commit);
		informView = findViewById(R.id.tv_inform);

		informView.setOnClickListener(this);
		commitLayout.setOnClickListener(this);
		tv_dial_tel.setOnClickListener(this);//电话联系

		// tipHtml is built when the activity object is created, from AppContextHolder's context,
		// and Html.fromHtml renders it as styled text.
		feedbackMessageText.setText(Html.fromHtml(tipHtml));
		readIntent();
	}

	/**
	 * Only one message dialog is kept at a time: a non-empty message first dismisses the previous
	 * one, while an empty or null message shows nothing.
	 */
	private void showMessageDialog(String messageString) {
		if (!TextUtils.isEmpty(messageString)) {
			dismissDialog();
			dialog = AppUtils2.getInstance().showToast(this, messageString);
		}
	}

	private View informView;
	private boolean showFeedbackView; //为true时隐藏联系方式和电话

	/**
	 * Joins the strings tip_1 to tip_5, with tip_2 and tip_4 each wrapped in their own font tag
	 * inside an outer one.
	 */
	private String tipHtml = "<font size=\"4\" color:\"#000000\">" + AppContextHolder.getContext().getString(R.string.tip_1) + "<font size=\"4\" color=\"#FF845D\">" + AppContextHolder.getContext().getString(R.string.tip_2) + "</font>，" + AppContextHolder.getContext().getString(R.string.tip_3) + "<font size=\"4\" color=\"#FF845D\">" + AppContextHolder.getContext().getString(R.string.tip_4) + "</font>" + AppContextHolder.getContext().getString(R.string.tip_5) + "</font>";

	/**
	 * Reads the book context used later for the message prefix and request fields; a missing
	 * bookName, cardType, bookGUID or bookType stays null, and a missing currentIndex is 0.
	 */
	private void readIntent() {
		Intent intent = getIntent();

		showFeedbackView = intent.getBooleanExtra("showFeedBackView", false);
		bookName = intent.getStringExtra("bookName");
		cardType = intent.getStringExtra("cardType");
		currentIndex = intent.getIntExtra("currentIndex", 0);
		bookGuid = intent.getStringExtra("bookGUID");
		bookType = intent.getStringExtra("bookType");

		// Any non-empty bookType makes the inform entry visible; otherwise its visibility is left
		// as the layout sets it.
		if (!TextUtils.isEmpty(bookType)) {
			informView.setVisibility(View.VISIBLE);
		}

		if (showFeedbackView) {
			contactLayout.setVisibility(View.GONE);
			telLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Filled from DatabaseHelper in bindViews and sent as text in both the device lookup and the
	 * request.
	 */
	private int userId = 0;

	private void addLengthWatcher() {
		ideaInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// Saves the text before each user edit, giving onTextChanged a state to roll back
				// to; it is skipped during a rollback so that saved state is not overwritten.
				if (!isUpdatingText)
					feedbackText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only text longer than maxLength + 1 is rolled back. With maxLength 250, typing
				// one character into a 250-character text gives 251 and is kept, while a paste
				// that reaches 260 is replaced by the saved 250-character text. isUpdatingText
				// keeps the setText from starting another rollback.
				if (s.length() > maxLength+1 && !isUpdatingText) {
					isUpdatingText = true;
					ideaInput.setText(feedbackText);
					ideaInput.setSelection(ideaInput.length());
					isUpdatingText = false;
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Within the limit the counter shows length over maximum, for example 42/250, and
				// 0/250 for an empty field.
				if (s.length() <= maxLength) {
					feedbackText = s.toString();
					lengthText
							.setText((TextUtils.isEmpty(feedbackText) ? "0/"
									+ maxLength : feedbackText.length() + "/"
									+ maxLength));
					return;
				}

				// At exactly maxLength + 1 the counter shows the beyond text over the maximum with
				// its first two characters in red, and feedbackText keeps the last text that was
				// within the limit.
				if (s.length() == maxLength + 1) {
					lengthText.setText(getResources().getString(R.string.beyond) + "/" + maxLength);

					SpannableStringBuilder textBuilder = new SpannableStringBuilder(
							lengthText.getText().toString());
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xffff0000);

					textBuilder.setSpan(colorSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lengthText.setText(textBuilder);
				}

			}
		});
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void showIdleState() {
		progressBar.setVisibility(View.GONE);
		commitButton.setText(getResources().getText(R.string.commit_message));
		commitLayout.setClickable(true);
	}

	/**
	 * showIdleState and showCommittingState switch the progress bar, button text and clickability
	 * together; every path out of a commit attempt ends in showIdleState.
	 */
	private void showCommittingState() {
		progressBar.setVisibility(View.VISIBLE);
		commitButton.setText(getResources().getText(R.string.commit_message_now));
		commitLayout.setClickable(false);
	}

	/**
	 * Posts one feedback entry whose body is built by the overridden getBody; onClick calls it
	 * from a worker thread, and the listeners put the commit area back to idle.
	 */
	public void submitFeedback(final String message, final String contactWay,  final String userId, final String deviceId, final String bookGuid, final int bookIndex) {
		// Device model followed by the OS release in parentheses.
		final String phoneInfo = Build.MODEL + "(" + Build.VERSION.RELEASE + ")";

		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.FEEDBACK, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A flagged response shows a toast here directly; otherwise the decoded Body
				// decides which code resultHandler gets.
				if (ResponseChecker.hasError(response)) {
					showIdleState();
					Toast.makeText(SuggestionActivity.this, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				showIdleState();
				// Only a decoded Body of exactly "1" counts as success.
				if ("1".equals(ResponseDecoder.decode(response.optString("Body")))) {
					resultHandler.sendEmptyMessage(successWhat);
				} else {
					resultHandler.sendEmptyMessage(failureWhat);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport error is logged and the button reset, with no message shown to the
				// user.
				LogUtil.logVolleyError(error, URLS.FEEDBACK);
				showIdleState();
			}
		}) {

			@Override
			public byte[] getBody() {
				// Volley calls getBody when it sends the request, so the fields come from the
				// final arguments captured by submitFeedback; the map is handed to encodeBody for
				// the request bytes.
				HashMap<String, Object> params = new HashMap();
				params.put("phoneType", "android");
				params.put("appVersion", "1.3");
				params.put("phoneSystemInfo", phoneInfo);
				params.put("feedBackContent", message);
				params.put("contactWay", contactWay);
				params.put("userId", userId);
				params.put("deviceId", deviceId);
				params.put("bookGuid", bookGuid);
				// Carries currentIndex from the intent, the same number used in the message
				// prefix.
				params.put("pageIndex", bookIndex);
				return encodeBody(params);
			}
		};

		/**
		 * 上传数据
		 */
		RequestQueueManager.getInstance().add(request);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindViews needs the inflated layout, and addLengthWatcher needs the ideaInput that
		// bindViews finds.
		setContentView(R.layout.activity_suggestion_layout);
		bindViews();
		addLengthWatcher();
	}

	@Override
	protected void onDestroy() {
		// Any message dialog still showing is dismissed before the activity goes.
		dismissDialog();
		super.onDestroy();
	}

	/**
	 * 当提交意见之后，会自动关闭当前页面
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after onStop are dropped, so no toast and no finish happen while
			// the screen is not visible.
			if (isStopped) {
				return;
			}
			switch (msg.what) {
			case successWhat: {
				showIdleState();
				ToastUtil.makeToast(getResources().getString(R.string.str_feedback_success)).show();
				// finish runs 2000 ms later, posted through ideaInput, so the success toast shows
				// before the screen closes.
				ideaInput.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}
				break;
			case failureWhat: {
				Toast.makeText(SuggestionActivity.this, R.string.str_commit_failed, Toast.LENGTH_SHORT).show();
			}
				break;
			}
		}
	};

	@Override
	public void onClick(final View v) {
		// Taps within 800 ms of the previous handled tap are ignored on every button; the time is
		// stored before the null check.
		if(System.currentTimeMillis() - lastClickTime < 800) return;
		lastClickTime = System.currentTimeMillis();

		if (null == v) {
			return;
		}

		switch (v.getId()) {
		case R.id.tv_inform:
			// Passes the book GUID from the intent, which is null when the extra is absent.
			EditInformDialog.newInstance(bookGuid).show(getSupportFragmentManager(), "editInformDialog");
			break;

		case R.id.tv_tel: //电话联系
			DialogHelper.defaultDialog(SuggestionActivity.this).getBuilder().cancelable(false)
					.title(getResources().getString(R.string.contact_title))
					.titleGravity(GravityEnum.CENTER)
					.content(
							getResources().getString(R.string.contact_phone))
					.positiveText(
							getResources().getString(R.string.detail))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) { //发起具体拨打电话的事件
							// On Android 6.0 and up the call waits for CALL_PHONE through
							// PermissionHelper under request code 1001, and permissionCallback
							// places it; older versions call at once.
							if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
								PermissionHelper.with(SuggestionActivity.this)
										.requestCode(1001)// 设置请求码
										.permission(new String[]{Manifest.permission.CALL_PHONE})
										.send();
							}
							else {
								try {
									Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:555-0100"));
									startActivity(callIntent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					})
					.negativeText(
							getResources().getString(R.string.cancel_message))
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
						}
					})
					.show();
            break;
			case R.id.iv_commit:

			// The commit area goes busy before validation, and each rejection below puts it back
			// with showIdleState.
			showCommittingState();


			// A 251-character text, which the watcher allows, is refused here.
			if ( !TextUtils.isEmpty(readText(ideaInput)) && readText(ideaInput).length()>=minLength/*意见箱的反馈内容最短3个字*/ ) {
				if ( readText(ideaInput).length() > maxLength ) {
					showIdleState();
					showMessageDialog(getString(R.string.max_size_length_message));
				} else {
					// A null result from findConnectedNetwork means no network, so nothing is sent
					// and a message dialog explains why.
					if (DataServiceFacade.getInstance().findConnectedNetwork(this) != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs off the main thread and builds the message from
								// feedbackText, which keeps the text as typed, so a second submit
								// sends the same message. Newlines become "#n", and when bookName
								// is set the book prefix is added. For bookName "A", no cardType,
								// currentIndex 4 and text "hi\nyo", the message is
								// "《A》-4-hi#nyo". With cardType "C" it is "《A》-C-4-hi#nyo".
								String message = feedbackText.replace("\n", "#n");

								if (!TextUtils.isEmpty(bookName)) {
									if (TextUtils.isEmpty(cardType)) {
										message = new StringBuilder()
												.append("《")
												.append(bookName)
												.append("》-")
												.append(currentIndex)
												.append("-")
												.append(message)
												.toString();
									} else {
										message = new StringBuilder()
												.append("《")
												.append(bookName)
												.append("》-")
												.append(cardType)
												.append("-")
												.append(currentIndex)
												.append("-")
												.append(message)
												.toString();
									}
								}

								// The device id is looked up on this worker thread, keyed by the
								// user id as text.
								String deviceId = UserDeviceStore.getInstance().getDeviceId(SuggestionActivity.this, String.valueOf(userId));

								submitFeedback(message, readText(contactInput), String.valueOf(userId), deviceId, bookGuid, currentIndex);
							}
						}).start();
					} else {
						showIdleState();
						showMessageDialog(getString(R.string.network_error));
					}
				}
			} else {
				showIdleState();
				showMessageDialog(getString(R.string.min_size_length_message));
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Hands the result to PermissionHelper, which calls the granted or denied branch of
		// permissionCallback.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback); //分发权限请求结果
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * 拨打电话
	 */
	private PermissionCallback permissionCallback = new PermissionCallback() {
		@Override
		public void onPermissionsGranted(int requestCode, List<String> deniedPermissions) {
			// 1001 matches the request made from the call dialog, and runOnUiThread starts the
			// call on the main thread.
			if (requestCode == 1001) { //权限申请成功
				runOnUiThread(new Runnable() {
					@Override
					public void run() {	//权限获取成功后拨打电话
						try {
							Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:555-0100"));
							startActivity(callIntent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		@Override
		public void onPermissionsDenied(int requestCode, List<String> deniedPermission) {
			if (requestCode == 1001) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SuggestionActivity.this, R.string.str_allow_phone_permission, Toast.LENGTH_SHORT).show();
					}
				});

				// The settings dialog is offered only when the permission is denied for good; its
				// positive button opens this app's details page with request code 999, whose
				// result onActivityResult only passes on to super.
				if (PermissionHelper.hasAlwaysDeniedPermission(SuggestionActivity.this, deniedPermission)) {
					DialogHelper.defaultDialog(SuggestionActivity.this).getBuilder().cancelable(false)
							.canceledOnTouchOutside(false)
							.title(R.string.title_dialog)
							.titleColor(getResources().getColor(R.color.text_normal_color))
							.content(R.string.message_permission_phone)
							.positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									startActivityForResult(intent, 999);
									dialog.dismiss();
								}
							})
							.negativeText(getResources().getString(R.string.btn_dialog_no_permission))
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
	protected void onStart() {
		// isStopped is read by resultHandler; it is cleared here before super.onStart.
		isStopped = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Set before super.onStop so results arriving from now on are ignored.
		isStopped = true;
		super.onStop();
	}
}
