/*
 * Shows a dialog that takes an email address and asks the server to start password recovery for
 * it. onCreate inflates the layout, and setupToolbar then wires the views, prefilling the
 * registered account when it is a valid email. A text watcher keeps the confirm button enabled and
 * bright only while the field has text. A confirm tap checks the address against a pattern. If a
 * network is present, it calls forgotPassword on a worker thread and passes the User result to
 * resultHandler, which reports back through the host LoginNewActivity. With any other host context
 * no message appears.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.network.DataServiceFacade;

import java.util.regex.Pattern;

public class FindPasswordDialog extends ToolbarDialog implements
		View.OnClickListener {

	private Context context = null;
	private Button confirmButton = null;
	private Button nextButton = null;
	private Button clearButton = null;
	private Pattern emailPattern = null;
	private EditText emailEdit = null;

	/**
	 * Time of the last accepted tap. onClick uses it to drop taps that come within 800 ms of it.
	 */
	private long lastClickTime = 0;

	public FindPasswordDialog(Context context) {
		super(context);
		this.context = context;
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(true);
	}

	private void setupToolbar() {
		toolbar.setTitle(context.getResources().getString(
				R.string.pssword_to_find));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		confirmButton = (Button) findViewById(R.id.btn_passwordtofind_confirm);
		// The confirm button starts dimmed. The prefill branch below brightens it, and the other
		// branch disables it until the watcher sees text.
		confirmButton.setTextColor(context.getResources().getColor(
				R.color.white_7));
		emailEdit = (EditText) findViewById(R.id.et_passwordtofind_mail);

		clearButton = (Button) findViewById(R.id.btn_tofindpassword_del);
		String email = AppUtils.getInstance().getRegisteredAccount(context);
		if(!TextUtils.isEmpty(email) && AppUtils2.getInstance().isValidEmail(email)){
			emailEdit.setText(email);
			emailEdit.setSelection(emailEdit.length());
			clearButton.setVisibility(View.VISIBLE);
			confirmButton.setTextColor(context.getResources().getColor(
					R.color.white_100));
		}else{
			confirmButton.setEnabled(false);
		}
		confirmButton.setOnClickListener(this);

		clearButton.setOnClickListener(this);

		emailPattern = Pattern.compile(".+@.+\\.[a-z]+");

		emailEdit.addTextChangedListener(new TextWatcher() {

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
				// Runs on every edit, including the setText calls in onClick, so emptying the
				// field always disables and dims confirm again.
				if (TextUtils.isEmpty(s.toString())) {
					clearButton.setVisibility(View.GONE);
					confirmButton.setTextColor(context.getResources().getColor(
							R.color.white_7));
					confirmButton.setEnabled(false);
				} else {
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(context.getResources().getColor(
							R.color.white_100));
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void closeDialog() {
		if (isShowing()) {
			this.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		// With a tap accepted at time 0, a tap at 500 ms returns here without updating
		// lastClickTime, so a tap at 900 ms is accepted.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();

		if (v == null)
			return;
		int viewID = v.getId();
		switch (viewID) {
		case R.id.btn_tofindpassword_del:
			// setText("") fires the watcher, which hides the button with GONE; the next line then
			// leaves it INVISIBLE.
			emailEdit.setText("");
			clearButton.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_passwordtofind_confirm:
			if (!emailPattern.matcher(emailEdit.getText().toString()).matches()) {
				// Clearing the rejected address also disables confirm through the watcher.
				emailEdit.setText("");
				if (context instanceof LoginNewActivity) {
					((LoginNewActivity) context).showPendingMessage(context
							.getResources().getString(
									R.string.email_format_error));
				}
			} else {
				// The request is sent only when a connected network is found; otherwise the host
				// is told of the network error.
				if (DataServiceFacade.getInstance().findConnectedNetwork(
						context) != null) {
					// forgotPassword runs off the UI thread, and its User result, which may be
					// null, reaches resultHandler as the message object.
					new Thread(new Runnable() {

						@Override
						public void run() {
							User user = DataServiceFacade.getInstance()
									.forgotPassword(
											new String[] { emailEdit.getText()
													.toString() });
							Message message = Message.obtain();
							message.obj = user;
							resultHandler.sendMessage(message);
						}

					}).start();

				} else {
					if (context instanceof LoginNewActivity) {
						((LoginNewActivity) context).showPendingMessage(context
								.getResources().getString(
										R.string.network_error));


					}
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Created along with the dialog, so it is bound to the Looper of the constructing thread and
	 * handleMessage runs there rather than on the worker. A null user is shown as a network error.
	 * A back code above zero shows the server's error text, and any other code passes the entered
	 * email to showMessageDialog.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				User user = (User) msg.obj;
				if (user != null) {
					if (user.getUserBackCode() > 0) {
						if (context instanceof LoginNewActivity) {
							((LoginNewActivity) context).showPendingMessage(user
									.getErrorMsg());
						}
					} else {
						if (context instanceof LoginNewActivity) {
							((LoginNewActivity) context).showMessageDialog(emailEdit
									.getText().toString());
						}
					}
				} else {
					if (context instanceof LoginNewActivity) {
						((LoginNewActivity) context)
								.showPendingMessage(context
										.getString(R.string.error_net_work));
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since setupToolbar looks up its views by id.
		setContentView(R.layout.dialog_passwordtofind);

		setupToolbar();

}

}
