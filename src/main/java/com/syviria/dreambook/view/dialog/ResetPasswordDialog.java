/*
 * Takes a phone number, either to bind it to the account (mode 3) or to recover a password, and
 * hands it to the host activity for checking. onCreate inflates the layout, and initViews wires
 * the toolbar, the next-step button, a clear button and a text watcher. The watcher enables next
 * step only while the field has text. A next-step tap shows a loading state, validates the number
 * locally, and on success calls the check method that matches the host activity's type.
 * showLoading and setupToolbar switch the button between its loading and ready states.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BindPhoneSuccessActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.react.UserInfoActivity;

/**
 * 
 * 找回密码(或绑定手机)对话框
 *
 */
public class ResetPasswordDialog extends ToolbarDialog implements View.OnClickListener {

	private Context context = null;
	private ProgressBar loadingBar;
	private TextView restPwdText;
	private Button clearButton = null;
	private EditText phoneEdit = null;
	private RelativeLayout nextStepLayout = null;
	private TextView bindAlertText = null;
	private long lastClickTime = 0;

	/**
	 * 3 - 绑定手机，其他 - 找回密码
	 */
	private int mode = 0;

	public ResetPasswordDialog(Context context, int mode) {
		super(context);
		this.context = context;
		this.mode = mode;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * Shows a one-button modal message that back and outside taps cannot cancel; the button only
	 * dismisses it.
	 */
	private void showErrorDialog(String message) {
		DialogHelper
				.defaultDialog(context)
				.getBuilder()
				.cancelable(false)
				.content(message)
				.positiveText(context.getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void initViews() {
		toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
		restPwdText = (TextView) findViewById(R.id.tv_restpwd_btn);
		bindAlertText = (TextView) findViewById(R.id.tv_bind_alert);
		nextStepLayout = (RelativeLayout) findViewById(R.id.btn_next_step);
		restPwdText.setTextColor(context.getResources().getColor(R.color.white_100));
		phoneEdit = (EditText) findViewById(R.id.et_phone_num);
		clearButton = (Button) findViewById(R.id.btn_del);
		// Mode 3 starts with next step disabled and keeps the bind alert visible. Other modes hide
		// the alert and prefill the logged-in account when it is a valid mobile number.
		if (mode == 3) {
			toolbar.setTitle(context.getResources().getString(R.string.bind_phone_num));
			nextStepLayout.setEnabled(false);
		} else {
			toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
			bindAlertText.setVisibility(View.GONE);

			String phone = AppUtils.getInstance().getLoggedInAccount(context);
			if(!TextUtils.isEmpty(phone) && AppUtils2.getInstance().isValidMobile(phone)){
				phoneEdit.setText(phone);
				phoneEdit.setSelection(phoneEdit.length());
				clearButton.setVisibility(View.VISIBLE);
			}else{
				nextStepLayout.setEnabled(false);
			}
		}

		nextStepLayout.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including the clear button's setText, so an empty field
				// always disables next step and dims its label.
				if (TextUtils.isEmpty(s.toString())) {
					clearButton.setVisibility(View.GONE);
					restPwdText.setTextColor(context.getResources().getColor(R.color.white_7));
					nextStepLayout.setEnabled(false);
				} else {
					nextStepLayout.setEnabled(true);
					clearButton.setVisibility(View.VISIBLE);
					restPwdText.setTextColor(context.getResources().getColor(R.color.white_100));
				}
			}
		});
	}

	private void closeDialog() {
		if (isShowing()) {
			this.dismiss();
		}
	}

	/**
	 * Restores the ready state: hides the spinner, shows the next-step label and makes the button
	 * tappable again.
	 */
	public void setupToolbar() {
		loadingBar.setVisibility(View.GONE);
		restPwdText.setText(R.string.next_step);
		nextStepLayout.setClickable(true);
	}

	/**
	 * Blocks further taps with setClickable, leaving untouched the enabled state that the text
	 * watcher manages.
	 */
	public void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
		restPwdText.setText(R.string.next_step_now);
		nextStepLayout.setClickable(false);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Taps within 800 ms of the last accepted tap are dropped, and they do not move
		// lastClickTime.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}

		lastClickTime = System.currentTimeMillis();

		if (v == null)
			return;
		int viewID = v.getId();
		switch (viewID) {
		case R.id.btn_del:
			// The watcher hides the button with GONE on this empty text; the next line then sets
			// it INVISIBLE.
			phoneEdit.setText("");
			clearButton.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_next_step:
			// Loading is shown before validation, so an invalid number briefly enters the loading
			// state and setupToolbar undoes it.
			showLoading();
			String phone = phoneEdit.getText().toString();
			boolean isNext = AppUtils2.getInstance().isValidMobile(phone);
			if (!isNext) {
				setupToolbar();
				showErrorDialog(context.getString(R.string.phone_format_error));
			} else {
				// The check is delegated by host type, and LoginNewActivity gets a fixed 2 instead
				// of mode. With any other host nothing is checked and the loading state stays,
				// since only setupToolbar clears it.
				if (context instanceof LoginNewActivity) {
					((LoginNewActivity) context).checkMobileExists(2, phone);
				} else if (context instanceof SettingActivity) {
					((SettingActivity) context).checkMobile(mode, phone);
				} else if (context instanceof BindPhoneSuccessActivity) {
					((BindPhoneSuccessActivity) context).checkMobileBinding(mode, phone);
				} else if (context instanceof UserInfoActivity) {
					((UserInfoActivity) context).checkPhoneRegistered(mode, phone);
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since initViews finds views by id.
		setContentView(R.layout.dialog_reset_psw_layout);

		initViews();
	}

}
