/*
 * A nickname editor validates the new name on the device, then posts it to the user endpoint. On
 * success it updates the host activity's display and the local store, then closes. initViews
 * prefills the current name and keeps the delete and finish buttons in step with the text. onClick
 * sends finish taps to setupToolbar, which runs the checks and the request.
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.HashMap;

import org.json.JSONObject;

public class NicknameDialog extends ToolbarDialog implements View.OnClickListener {

	private Context context = null;

	private Button finishButton = null;
	private Button cancelButton = null;
	private Button deleteButton = null;
	private EditText nickEdit = null;
	/**
	 * Time of the last accepted click. Clicks within 800 ms of it are dropped, and dropped clicks
	 * do not update it.
	 */
	private long lastClickTime = 0;
	private String nickname = null;

	public NicknameDialog(Context context, String nickname) {
		super(context);
		this.context = context;
		this.nickname = nickname;

		setCancelable(false);
		setCanceledOnTouchOutside(true);

	}

	private void initViews() {
		toolbar.setTitle(R.string.modified_nickname);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		finishButton = (Button) this.findViewById(R.id.btn_finish);
		nickEdit = (EditText) this.findViewById(R.id.et_nick_name);
		deleteButton = (Button) this.findViewById(R.id.btn_del);
		// Puts the cursor after the prefilled name and shows delete, so the user can clear it at
		// once.
		if (!TextUtils.isEmpty(nickname)) {
			nickEdit.setText(nickname);
			// 设置光标位置
			nickEdit.setSelection(nickEdit.length());
			deleteButton.setVisibility(View.VISIBLE);
		}
		finishButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		nickEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field hides delete and dims finish to alpha 0.4 with it disabled. Any
				// text enables finish at 0.8.
				if (TextUtils.isEmpty(s.toString())) {
					deleteButton.setVisibility(View.GONE);
					finishButton.setAlpha((float) 0.4);
					finishButton.setEnabled(false);
				} else {
					finishButton.setEnabled(true);
					finishButton.setAlpha((float) 0.8);
					deleteButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

	}

	private void dismissDialog() {
		if (this.isShowing()) {
			this.dismiss();
		}
	}

	/**
	 * Rejects the name in a fixed order, showing one toast per failure. For example, "  a  " trims
	 * to length 1, passes the empty check, and fails the 2 to 24 range.
	 */
	public void setupToolbar() {

		int length = nickEdit.getText().toString().trim().length();
		if (length == 0) {
			Toast.makeText(context, R.string.not_null, Toast.LENGTH_LONG)
					.show();
			return;
		} else if ("null".equals(nickEdit.getText().toString())) {
			Toast.makeText(context, R.string.illegal_string, Toast.LENGTH_LONG)
					.show();
			return;

		} else if (length < 2 || length > 24) {
			Toast.makeText(context, R.string.nick_name_format_error,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Any name containing the xiao_meng_message string is refused, wherever it appears in the
		// name.
		if (nickEdit.getText().toString().contains(context.getString(R.string.xiao_meng_message))) {
			Toast.makeText(context, R.string.nickname_not_use_xiaomeng,
					Toast.LENGTH_SHORT).show();
			return;
		}

		MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.USER_URL
				+ "/update/nickname", null, new Response.Listener() {

					@Override
					public void onResponse(Object result) {
						JSONObject response = (JSONObject) result;
						// On an error response nothing is shown and the dialog stays open.
						if (ResponseChecker.hasError(response)) {

						} else {

							((PersonalInfoActivity) context).updateFieldDisplay(nickEdit
									.getText().toString());
							Toast.makeText(context, R.string.revise_success, Toast.LENGTH_SHORT).show();
							// 更新本地保存的昵称
							DatabaseHelper
									.getInstance(context)
									.saveNickName(
											nickEdit.getText().toString());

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

			@Override
			public byte[] getBody() {

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userId",
						DatabaseHelper.getInstance(context)
								.getUserId());
				// The untrimmed text is what gets sent, shown and saved, while the length check
				// uses the trimmed length.
				params.put("nickName", nickEdit.getText().toString());

				return encodeBody(params);
			}
		};

		// The listeners above run when the request completes. Nothing stops a repeat tap from
		// queueing another request, apart from the 800 ms debounce.
		RequestQueueManager.getInstance().addRequest(jsonRequest);

	}

	@Override
	public void onClick(View v) {

		long delta = 800;
		if (System.currentTimeMillis() - this.lastClickTime < delta) {
			return;
		}
		this.lastClickTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		// 完成
		case R.id.btn_finish:
			setupToolbar();
			break;

		case R.id.btn_del:
			// Clearing the text triggers the watcher, which sets GONE. The next line then
			// overrides that to INVISIBLE, so the button keeps its space in the layout.
			nickEdit.setText("");
			deleteButton.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.dialog_edit_nickname_layout);
		initViews();
	}
}
