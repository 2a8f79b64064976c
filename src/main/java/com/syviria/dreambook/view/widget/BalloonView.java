/*
 * Shows a comment's text in a focusable popup just below an anchor view; a touch outside closes
 * it.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * A text balloon shown below a page button (a comment's text); a touch outside closes it.
 */
public class BalloonView extends PopupWindow {

	private final TextView textView;

	public BalloonView(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.balloon_view_layout, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView = (TextView) getContentView().findViewById(R.id.tv_balloon_text);
		setOutsideTouchable(true);
		setFocusable(true);
		// PopupWindow needs a background drawable for outside touches to close it on older Android
		// releases.
		setBackgroundDrawable(new BitmapDrawable());
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void showAt(View anchor) {
		// Closing a balloon that is already shown lets the same popup reopen under a new anchor.
		if (isShowing()) {
			dismiss();
		}
		showAsDropDown(anchor);
	}
}
