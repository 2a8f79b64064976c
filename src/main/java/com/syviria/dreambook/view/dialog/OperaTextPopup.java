/*
 * Shows a popup holding one line of text, placed next to or below an anchor view by the same rules
 * as OperaPopupWindow. The constructor inflates the content and finds its TextView, so setText
 * works as soon as the popup exists.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;

/**
 * 
 * 弹出文字特效功能窗口
 *
 */
public class OperaTextPopup extends PopupWindow {

	private Context context;
	private TextView textView;
	private View contentView;

	public OperaTextPopup(Context context, int popupWidth, int popupHeight) {
		this.context = context;
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(popupWidth);
		setHeight(popupHeight);
		setBackgroundDrawable(new BitmapDrawable());
		contentView = LayoutInflater.from(this.context).inflate(
				R.layout.opera_popup_text, null);
		setContentView(contentView);
		initViews();
	}

	private void initViews() {
		textView = (TextView) getContentView().findViewById(R.id.tv_item_text);
	}

	public void showAnchored(View anchorView) {
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		if(context instanceof BaseARActivity){
			if(((BaseARActivity)context).isLandscape()){
				// In landscape the popup goes 30 px right of the anchor, top aligned, without
				// measuring.
				showAtLocation(anchorView, Gravity.NO_GRAVITY,location[0] + anchorView.getWidth() + 30, location[1]);
				return;
			}
		}
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
				1 << 29,
				View.MeasureSpec.AT_MOST);
		getContentView().measure(widthMeasureSpec, widthMeasureSpec);
		int withPopup = getContentView().getMeasuredWidth();
		
		// Using the width measured above, the right edge ends 28 px right of the anchor's center
		// and the top sits 10 px below the anchor's bottom.
		showAtLocation(anchorView, Gravity.NO_GRAVITY,
				location[0] + anchorView.getWidth() / 2 - withPopup + 28, location[1]
						+ anchorView.getHeight() + 10);
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
