/*
 * Adds a zero-height indicator before and after the inflated children. It watches moves in
 * onInterceptTouchEvent and takes over the gesture once the scrolling child can go no further that
 * way. onTouchEvent then grows the header or footer by half the finger's travel. On release,
 * release either holds the indicator open and calls its listener, or collapses it. While a refresh
 * is open no new pull starts until the matching complete method runs. Subclasses change pull-down
 * rules and notification through canPullDown and notifyHeaderRefresh.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Vertical layout around one scrolling child. Pulling down when the child is at its top opens a
 * header and asks the header listener to refresh; pulling up when the child is at its end opens a
 * footer and asks the footer listener for more. Each stays open until its refresh is completed.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private View headerView;
    private View footerView;
    /**
     * 50 dp: the height an indicator must reach to trigger a refresh, and the height it stays at
     * while refreshing. Indicators are capped at twice this.
     */
    private final int refreshHeight;
    /**
     * Starts at 10 dp, 20 px at density 2.
     */
    private int scrollSensitive;
    private int pullState = PULL_NONE;
    /**
     * Raw screen Y, so growing an indicator does not shift the reference point when this view's
     * children move.
     */
    private float lastY;
    private boolean headerRefreshing;
    private boolean footerRefreshing;
    private boolean mHasNoMoreMessage;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
        scrollSensitive = (int) (10 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = createIndicator();
        // Runs after the XML children are added, so the header goes first and the footer last. A
        // view built in code and never inflated keeps both null, and no pull can start.
        addView(headerView, 0);
        footerView = createIndicator();
        addView(footerView);
    }

    private View createIndicator() {
        LinearLayout indicator = new LinearLayout(getContext());
        indicator.setGravity(Gravity.CENTER);
        indicator.addView(new ProgressBar(getContext()));
        // Zero height keeps the indicator hidden until a pull opens it.
        indicator.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return indicator;
    }

    /** The distance in pixels a finger must move before a pull starts. */
    public void setScrollSensitive(int sensitive) {
        scrollSensitive = sensitive;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setmHasNoMoreMessage(boolean hasNoMoreMessage) {
        mHasNoMoreMessage = hasNoMoreMessage;
    }

    public boolean getmHasNoMoreMessage() {
        return mHasNoMoreMessage;
    }

    /**
     * Collapsing the header and clearing the flag lets interception, and so new pulls, start
     * again.
     */
    public void onHeaderRefreshComplete() {
        headerRefreshing = false;
        setIndicatorHeight(headerView, 0);
    }

    public void onFooterRefreshComplete() {
        footerRefreshing = false;
        setIndicatorHeight(footerView, 0);
    }

    /** The child that scrolls: the first one that is not an indicator. */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    /** Called when a pull down is released far enough. */
    protected void notifyHeaderRefresh() {
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    /** Whether a pull down may start now. */
    protected boolean canPullDown() {
        return headerView != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No pull can begin while either refresh is open.
        if (headerRefreshing || footerRefreshing) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down event is not intercepted, so the child still receives the gesture; only
                // the reference point and state are reset.
                lastY = ev.getRawY();
                pullState = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                View content = getContentView();
                // Short moves and layouts with no content child are left to the child.
                if (content == null || Math.abs(dy) < scrollSensitive) {
                    break;
                }
                // canScrollVertically(-1) false means the content is at its top. lastY restarts
                // here so the header grows from the point of takeover. Returning true sends the
                // rest of the gesture to onTouchEvent.
                if (dy > 0 && canPullDown() && !content.canScrollVertically(-1)) {
                    pullState = PULL_DOWN;
                    lastY = ev.getRawY();
                    return true;
                }
                // Unlike pulling down, pulling up also needs a footer listener set.
                if (dy < 0 && footerView != null && footerListener != null && !content.canScrollVertically(1)) {
                    pullState = PULL_UP;
                    lastY = ev.getRawY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pullState == PULL_NONE) {
            // Without an active pull, touches get the default LinearLayout handling.
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Halving the travel means at density 2, where refreshHeight is 100 px, the finger
                // must move 200 px to reach the threshold. Upward moves give a negative dy, so the
                // footer subtracts it to grow.
                float dy = (event.getRawY() - lastY) / 2;
                lastY = event.getRawY();
                if (pullState == PULL_DOWN) {
                    setIndicatorHeight(headerView, (int) (headerView.getLayoutParams().height + dy));
                } else {
                    setIndicatorHeight(footerView, (int) (footerView.getLayoutParams().height - dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                // Every other action is consumed while a pull is active.
                return true;
        }
    }

    private void release() {
        if (pullState == PULL_DOWN) {
            // Below the threshold the header just collapses and no listener is called.
            if (headerView.getLayoutParams().height >= refreshHeight) {
                headerRefreshing = true;
                setIndicatorHeight(headerView, refreshHeight);
                notifyHeaderRefresh();
            } else {
                setIndicatorHeight(headerView, 0);
            }
        } else if (pullState == PULL_UP) {
            if (footerView.getLayoutParams().height >= refreshHeight) {
                footerRefreshing = true;
                setIndicatorHeight(footerView, refreshHeight);
                // A pull up only starts when a footer listener is set, which is why no null check
                // is made here.
                footerListener.onFooterRefresh(this);
            } else {
                setIndicatorHeight(footerView, 0);
            }
        }
        // Reset in every case, so the next gesture starts without a pull.
        pullState = PULL_NONE;
    }

    private void setIndicatorHeight(View indicator, int height) {
        if (indicator == null) {
            return;
        }
        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        // Heights are clamped between 0 and twice refreshHeight, 0 to 200 px at density 2.
        lp.height = Math.max(0, Math.min(height, refreshHeight * 2));
        indicator.setLayoutParams(lp);
    }
}
