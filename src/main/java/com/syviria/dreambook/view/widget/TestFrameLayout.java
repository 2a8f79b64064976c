/*
 * FrameLayout that takes a touch sequence away from its children once the finger moves
 * horizontally more than the system touch slop. lastRawX is updated on every intercepted event
 * except the one that triggers the takeover. The distance is therefore measured from the previous
 * intercepted event, not from the down point. For example, with a slop of 8, a single step of 10
 * px is taken over, while steps of 5 px never are.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TestFrameLayout extends FrameLayout {

	private Context context;
	private int touchSlop;
	private float lastRawX;

	public TestFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTouchSlop(context);
	}

	public TestFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouchSlop(context);
	}

	public TestFrameLayout(Context context) {
		super(context);
		initTouchSlop(context);
	}
	
	private void initTouchSlop(Context context){
		this.context = context;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_MOVE){
			if(Math.abs(lastRawX - ev.getRawX()) > touchSlop){
				return true;
			}
		}
		
		this.lastRawX = ev.getRawX();
		return super.onInterceptTouchEvent(ev);
	}
}
