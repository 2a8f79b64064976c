/*
 * Shows a ViewPager whose page swiping can be switched off with setScrollEnable. While it is off,
 * the pager neither intercepts nor handles touches, so child views receive them. Intercepted
 * events still feed a GestureDetector, and a horizontal fling longer than the login_register_1
 * dimension in either direction calls onFlingPage, which asks the attached ShelfPageFragment to
 * start its highlight. While enabled, touch handling is the standard ViewPager's.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.ShelfPageFragment;

public class ShelfViewPager extends ViewPager {
    private boolean scrollEnabled = true;
    private final int idleState = 0;
    private final int activeState = 1;

    private GestureDetector gestureDetector;
    private int flingThreshold = 0;

    private ShelfPageFragment pageFragment;

    public ShelfViewPager(Context context) {
        super(context);
        initGesture();
    }

    public ShelfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // Minimum horizontal fling distance in pixels, read once when the pager is built.
        flingThreshold = (int) getResources().getDimension(R.dimen.login_register_1);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception raised while measuring the fling is dropped, and the fling is still
            // reported as consumed.
            try {
                float x = e2.getX() - e1.getX();
                // Both directions lead to the same call. With a 3 px threshold, a 10 px or -10 px
                // fling triggers it and a 2 px fling does not.
                if (x > flingThreshold) {
                    onFlingPage();
                } else if (x < -flingThreshold) {
                    onFlingPage();
                }
            } catch (Exception e) {
                // ignored
            }
            return true;
        }
    };

    public void onFlingPage() {
        // Flings do nothing until setShelfPageFragment has supplied a fragment.
        if (pageFragment != null) {
            pageFragment.startHighlight();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            // Because the pager does not intercept, every event keeps passing through here, so the
            // detector sees the full gesture while children still get the touches.
            gestureDetector.onTouchEvent(ev);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            // Returning false leaves the touch unhandled, so a disabled pager never changes pages
            // by dragging.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 设置左右可滑动
     *
     * @param enabled
     */
    public void setScrollEnable(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setShelfPageFragment(ShelfPageFragment pageFragment) {
        this.pageFragment = pageFragment;
    }
}
