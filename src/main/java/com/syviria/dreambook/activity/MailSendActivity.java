/*
 * Collects an email address as a local part plus a domain picked from an autocomplete list,
 * validates the joined address and submits it with the guid from the launching intent on a
 * background thread. Two InputStateWatcher instances share the inputState bitmask: each sets or
 * clears its own bit, and after every edit the submit button is enabled only when both bits are
 * set. Clicks on the button are debounced by 800 ms. At most one dialog is tracked in
 * currentDialog; showing a tip or loading dialog dismisses the previous one first, and onDestroy
 * dismisses whatever is left.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class MailSendActivity extends ToolbarActivity implements View.OnClickListener {
	private Pattern emailPattern;
	private String[] postfixes = { "qq.com", "163.com", "126.com", "outlook.com",
			"company.example", "sina.com", "gmail.com" };
	private long lastClickTime = 0;
	private View commitButton;
	private AutoCompleteTextView postfixInput;
	private EditText emailNameInput;
	private Dialog currentDialog;
	private String guid;

	/**
	 * The flags are constant variables, so they can serve as switch case labels; completeFlag
	 * equals nameFlag | postfixFlag.
	 */
	private final int nameFlag = 1; // 00000001
	private final int postfixFlag = 2; // 00000010
	private final int completeFlag = 3; // 00000011
	/**
	 * Holds one bit per field that currently has text; 0 means both fields are empty.
	 */
	private int inputState = 0; // 00000000

	private void initViews() {
		commitButton = this.findViewById(R.id.iv_commit);
		commitButton.setOnClickListener(MailSendActivity.this);
		// Starts disabled and dimmed until both watchers report non-empty text.
		commitButton.setEnabled(false);
		commitButton.setAlpha(0.4f);

		postfixInput = (AutoCompleteTextView) this.findViewById(R.id.auto_mail_postfix);
		emailNameInput = (EditText) this.findViewById(R.id.et_mail_name);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.mail_name_listview_item, postfixes);
		postfixInput.setAdapter(adapter);
		// Opens the suggestion list as soon as the domain field gains focus rather than waiting
		// for typing.
		postfixInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView autoInput = (AutoCompleteTextView) v;
				if (hasFocus) {
					autoInput.showDropDown();
				}
			}
		});

		emailPattern = Pattern.compile(".+@.+\\.[a-z]+");

		// Each watcher owns one bit of inputState, chosen by the flag it is built with.
		emailNameInput.addTextChangedListener(new InputStateWatcher(nameFlag));
		postfixInput.addTextChangedListener(new InputStateWatcher(postfixFlag));
	}

	class InputStateWatcher implements TextWatcher {
		private int flag = 0;

		public InputStateWatcher(int flag) {
			this.flag = flag;
		}

		@Override
		public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2,
				int paramInt3) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int paramInt1, int paramInt2,
				int paramInt3) {
			switch (flag) {
			case nameFlag:
				if (!TextUtils.isEmpty(charSequence)) {
					inputState |= nameFlag;
				} else {
					// The bit is subtracted only when it is set, so the other field's bit is
					// untouched and the state never goes negative: state 3 with the name cleared
					// becomes 2.
					if ((inputState & nameFlag) > 0) {
						inputState -= nameFlag;
					}
				}
				break;
			case postfixFlag:
				if (!TextUtils.isEmpty(charSequence)) {
					inputState |= postfixFlag;
				} else {
					if ((inputState & postfixFlag) > 0) {
						inputState -= postfixFlag;
					}
				}
				break;
			}
		}

		@Override
		public void afterTextChanged(Editable paramEditable) {
			// Runs after every edit in either field; for example, state 2 (domain only) keeps the
			// button disabled, and only state 3 enables it.
			if (inputState == completeFlag) {
				commitButton.setEnabled(true);
				commitButton.setAlpha(1.0f);
			} else {
				commitButton.setEnabled(false);
				commitButton.setAlpha(0.4f);
			}
		}
	}

	private boolean isValidMail(String input) {
		// Empty or null input is rejected without running the pattern.
		if (TextUtils.isEmpty(input)) {
			return false;
		} else {
			return emailPattern.matcher(input).matches();
		}
	}

	private void dismissCurrentDialog() {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		// The reference is cleared even when the dialog was already hidden, so the next dialog
		// starts from an empty slot.
		currentDialog = null;
	}

	private void showTipDialog(String text) {
		// Empty text is ignored and any current dialog stays up.
		if (!TextUtils.isEmpty(text)) {
			dismissCurrentDialog();
			currentDialog = AppUtils2.getInstance().showToast(MailSendActivity.this, text);
		}
	}

	/**
	 * Validates the address and submits it together with the guid in the background.
	 */
	private void sendMail() {
		if ((emailNameInput == null) || (postfixInput == null)) {
			return;
		}
		// The "@" is inserted here, so the name field holds only the local part and the domain
		// field only the domain.
		final String address = emailNameInput.getText().toString() + "@"
				+ postfixInput.getText().toString();
		if (!isValidMail(address)) {
			showTipDialog(this.getString(R.string.mail_address_error));
			return;
		}
		// Without a network connection only a tip is shown and no request is started.
		if (AppUtils2.getInstance().hasNetwork(MailSendActivity.this)) {
			
			showLoadingDialog(MailSendActivity.this
					.getString(R.string.sending_mail_message));

			// The service call runs off the UI thread. Its result is handed back through
			// runOnUiThread before any view is touched, and dropped once the screen is left.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					DataServiceFacade facade = DataServiceFacade.getInstance();
					// Blocking call on the worker thread; guid is null if the launching intent
					// carried no "guid" extra.
					final boolean isSucceed = facade.sendBookToEmail(guid, address);
					MailSendActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}
							if (isSucceed) {		
								showTipDialog(MailSendActivity.this
										.getString(R.string.send_success_message));
								// Posting through the button's handler runs finish on the UI
								// thread 1200 ms later, leaving time for the success tip to be
								// read.
								commitButton.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										finish();
									}
								}, 1200);
							} else {
								showTipDialog(MailSendActivity.this.getString(R.string.commit_failed));
							}
						}
					});
				}
			}).start();

		} else {
			showTipDialog(this.getString(R.string.network_error));
		}
	}

	private void showLoadingDialog(String tipText) {
		if (!TextUtils.isEmpty(tipText)) {
			dismissCurrentDialog();
			currentDialog = AppUtils2.getInstance().showLoadingDialog(MailSendActivity.this, tipText);
		}
	}

	@Override
	public void onClick(View v) {
		long nowTime = System.currentTimeMillis();
		// Clicks less than 800 ms apart are dropped: clicks at 1000 and 1500 ms send once.
		// lastClickTime starts at 0, so the first click always passes.
		if ((nowTime - lastClickTime) < 800)
			return;
		lastClickTime = System.currentTimeMillis();

		switch (v.getId()) {
		case R.id.iv_commit:
			sendMail();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_send_layout);
		if (this.getIntent() != null) {
			guid = this.getIntent().getStringExtra("guid");
		}
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the superclass teardown so no tracked dialog stays attached to the
		// window being destroyed.
		dismissCurrentDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Analytics pause and resume are paired across onPause and onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
