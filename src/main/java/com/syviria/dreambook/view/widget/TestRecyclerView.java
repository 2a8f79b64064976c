/*
 * RecyclerView whose setEnabled only toggles a touch flag. When the flag is off, every event is
 * intercepted so the children get no touches. The view's own enabled state is left unchanged,
 * because super.setEnabled is not called.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TestRecyclerView extends RecyclerView {

	private boolean touchEnabled = true;

	public TestRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TestRecyclerView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if(!touchEnabled){
			return true;
		}
		return super.onInterceptTouchEvent(e);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}

}
