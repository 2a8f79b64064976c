package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.syviria.dreambook.R;

/**
 * Tells the reader that the course progress was dropped and asks to start the course again; only
 * the confirm button closes it.
 */
public class ResetCourseDialog extends Dialog implements View.OnClickListener {

	public interface OnConfirmListener {
		void onConfirm();
	}

	private OnConfirmListener listener;

	public ResetCourseDialog(Context context) {
		super(context, R.style.Model_Dialog_Transparent);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reset_course_layout);
		findViewById(R.id.btn_reset_course).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onConfirm();
		}
	}
}
