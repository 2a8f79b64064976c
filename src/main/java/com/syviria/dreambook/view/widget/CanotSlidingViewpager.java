/*
 * A ViewPager whose paging by touch can be switched off: while setScrollble(false) is in effect,
 * both touch hooks return false without calling the superclass, so swipes are neither intercepted
 * from children nor used to move pages.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CanotSlidingViewpager extends ViewPager {
	public interface OnScrolledListener {

	}

	/**
	 * Starts true, so the pager swipes normally until setScrollble(false) is called.
	 */
	private boolean scrollable = true;
	// 滚动改变监听器
	private OnScrolledListener onScrolledListener;

	public CanotSlidingViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CanotSlidingViewpager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (scrollable)
			return super.onInterceptTouchEvent(ev);
		else
			return false;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrollable)
			return super.onTouchEvent(ev);
		else
			return false;

	}

	/*
	 * 设置滚动改变监听器
	 */
	public void setOnScrolledListener(OnScrolledListener onScrolledListener) {
		this.onScrolledListener = onScrolledListener;
	}

	public void setScrollble(boolean scrollble) {
		this.scrollable = scrollble;
	}

}
