package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * Bottom menu for recovering a password: by email, by phone, or cancel. Each row's click goes to
 * the given listener, which tells them apart by view id. A width or height of 0 means full width
 * and the menu's own height.
 */
public class FindPasswordPopup extends PopupWindow {

	private final TextView emailText;
	private final TextView phoneText;
	private final TextView cancelText;

	public FindPasswordPopup(Context context, View.OnClickListener listener, int width, int height) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_find_password_layout, null),
				width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width,
				height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height, true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		View root = getContentView();
		emailText = (TextView) root.findViewById(R.id.tv_findpassword_email);
		phoneText = (TextView) root.findViewById(R.id.tv_findpassword_phone);
		cancelText = (TextView) root.findViewById(R.id.cancel);
		emailText.setOnClickListener(listener);
		phoneText.setOnClickListener(listener);
		cancelText.setOnClickListener(listener);
	}

	public void setItemTexts(String email, String phone, String cancel) {
		emailText.setText(email);
		phoneText.setText(phone);
		cancelText.setText(cancel);
	}
}
