/*
 * Confirmation screen shown after a phone number change; both the back key and the toolbar
 * navigation button finish it with RESULT_OK, so the caller can tell the change succeeded.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.view.View;

import com.syviria.dreambook.R;

public class ChangePhoneSuccessActivity extends ToolbarActivity {
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_success_layout);
		toolbar.setTitle(R.string.change_phone_number);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
