/*
 * Lets the user drag the topmost child rightwards, but only by a drag that starts at the left
 * edge. The gesture goes through a ViewDragHelper, which the touch overrides feed and whose
 * callback captures the child, keeps it between 0 and the layout width, and decides where it
 * settles. A drag is not taken over when sliding is switched off, or when the finger went down on
 * an attached view that can still scroll left. While the child is moved, a shadow is drawn down
 * its left edge and computeScroll drives the settle animation.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame whose top child can be dragged to the right from the left edge. The listener gets the
 * slid part of the width, from 0 to 1. A release past a third of the width, or a fling to the
 * right, slides the child out (1); otherwise it settles back (0).
 */
public class SlidingLayout extends FrameLayout {

    public interface SlidingListener {
        void onSlide(View view, float ratio);
    }

    private ViewDragHelper dragHelper;
    private SlidingListener slidingListener;
    private Drawable shadow;
    /**
     * When false, both touch overrides fall back to FrameLayout, so no drag begins.
     */
    private boolean needSliding = true;
    private List<View> scrollViews = new ArrayList<View>();
    /**
     * Decided on ACTION_DOWN and kept for the rest of that gesture, so one gesture either slides
     * the page or scrolls the view, never both.
     */
    private boolean touchOnScrollView = false;

    public SlidingLayout(Context context) {
        this(context, null);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        // Only left-edge drags are reported. Combined with tryCaptureView returning false, the
        // edge callback is the only way a child gets captured.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setNeedSliding(boolean needSliding) {
        this.needSliding = needSliding;
    }

    public void setShadowResource(int resId) {
        shadow = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setSlidingListener(SlidingListener listener) {
        this.slidingListener = listener;
    }

    /**
     * A drag that starts on this view while it can still scroll to the left scrolls it instead of
     * sliding the page.
     */
    public void attachScrollView(View scrollView) {
        scrollViews.add(scrollView);
    }

    /**
     * Compares raw screen coordinates with each view's on-screen rectangle.
     * canScrollHorizontally(-1) is true only while the view has content further to the left. A
     * view scrolled fully left therefore does not block the slide.
     */
    private boolean isOnScrollableView(MotionEvent ev) {
        int[] location = new int[2];
        for (View view : scrollViews) {
            view.getLocationOnScreen(location);
            if (view.isShown() && view.canScrollHorizontally(-1)
                    && ev.getRawX() >= location[0] && ev.getRawX() < location[0] + view.getWidth()
                    && ev.getRawY() >= location[1] && ev.getRawY() < location[1] + view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOnScrollView = isOnScrollableView(ev);
        }
        if (!needSliding || touchOnScrollView) {
            return super.onInterceptTouchEvent(ev);
        }
        // The helper intercepts once an edge drag has captured the child, so taps on the child
        // still reach it.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!needSliding) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps later events of the gesture coming here, so the helper sees the
        // whole drag.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame moves the settling child one step and asks for the next frame until the
        // settle ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The shadow runs down the left edge of the sliding child while it is moved.
        if (shadow != null && child == getSlidingChild() && child.getLeft() > 0) {
            // The shadow is as wide as its intrinsic width and sits just left of the child, from
            // its top to its bottom.
            shadow.setBounds(child.getLeft() - shadow.getIntrinsicWidth(), child.getTop(), child.getLeft(), child.getBottom());
            shadow.draw(canvas);
        }
        return result;
    }

    private View getSlidingChild() {
        // The last child is drawn on top, so it is the one that slides; null when the layout is
        // empty.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only a drag that starts at the left edge moves the child.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            View child = getSlidingChild();
            if (child != null) {
                dragHelper.captureChildView(child, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper treat horizontal drags as possible for the child.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // With a width of 1080, a left of -30 becomes 0 and a left of 1200 becomes 1080, so
            // the child never moves left of its place or past the right edge.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            invalidate();
            if (slidingListener != null && getWidth() > 0) {
                // Reports the slid part of the width; a left of 540 in a 1080-wide layout gives
                // 0.5. No call is made while the width is still 0.
                slidingListener.onSlide(changedView, (float) left / getWidth());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling counts from 1000 dp per second.
            float flingVelocity = 1000 * getResources().getDisplayMetrics().density;
            // getWidth() / 3 is integer division. At width 1080 the mark is 360: a release at left
            // 400 slides out to 1080. At density 2 a release at left 300 with a speed of 500 px/s
            // (the fling threshold is 2000) settles back to 0.
            int target = (xvel > flingVelocity || releasedChild.getLeft() > getWidth() / 3) ? getWidth() : 0;
            dragHelper.settleCapturedViewAt(target, releasedChild.getTop());
            invalidate();
        }
    }
}
