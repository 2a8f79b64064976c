/*
 * Keeps one open or closed flag per adapter position and moves a row's front view with the finger
 * once a drag passes a small threshold. On release it animates the front view to the open or
 * closed place and records the result. That record calls SwipeListView's notify methods only when
 * a flag really changes. updateItemPositions must be called when the adapter's count changes,
 * because positions outside the flag list count as closed and cannot be recorded. Scrolling the
 * list by touch can close every open row.
 */
package com.syviria.dreambook.view.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch handling of SwipeListView: a row's front view slides left to uncover its back view, and
 * slides back to close. A row counts as opened when released past a quarter of its width.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    /**
     * A swipe mode equal to this disables all touch handling; the default of 1 allows it.
     */
    private static final int SWIPE_MODE_NONE = 0;

    private final SwipeListView swipeListView;
    private final int frontViewId;
    private final int backViewId;
    private long animationTime = 200;
    /**
     * Width of the front view that stays in view when a row is open; the open travel is the front
     * width minus this.
     */
    private float offsetLeft = 0;
    private int swipeMode = 1;
    private boolean closeAllItemsWhenMoveList = true;
    private final List<Boolean> opened = new ArrayList<>();

    /**
     * These four fields hold the gesture in progress. ACTION_DOWN sets them, and release or cancel
     * clears frontView.
     */
    private int downPosition = ListView.INVALID_POSITION;
    private View frontView;
    private float downX;
    private boolean swiping;

    public SwipeTouchListener(SwipeListView swipeListView, int frontViewId, int backViewId) {
        this.swipeListView = swipeListView;
        this.frontViewId = frontViewId;
        this.backViewId = backViewId;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeCloseAllItemsWhenMoveList(boolean closeAll) {
        this.closeAllItemsWhenMoveList = closeAll;
    }

    public boolean canSwipe() {
        return swipeMode != SWIPE_MODE_NONE;
    }

    public boolean isItemOpen() {
        return opened.contains(Boolean.TRUE);
    }

    /** Keeps one open flag per adapter row; rows beyond the old count start closed. */
    public void updateItemPositions() {
        // Flags are kept by index, not by item. For 3 flags and a count of 5, two closed flags are
        // added; for a count of 1, the last two are dropped.
        int count = swipeListView.getAdapter() == null ? 0 : swipeListView.getAdapter().getCount();
        while (opened.size() < count) {
            opened.add(Boolean.FALSE);
        }
        while (opened.size() > count) {
            opened.remove(opened.size() - 1);
        }
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a scroll that the finger drives closes rows; a fling alone does not.
                if (closeAllItemsWhenMoveList && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    closeAllItems();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public void closeAllItems() {
        // A row that is off screen has no view to animate, but its flag is still cleared and its
        // close is still reported.
        for (int position = 0; position < opened.size(); position++) {
            if (opened.get(position)) {
                View row = rowAt(position);
                if (row != null) {
                    slide(row.findViewById(frontViewId), 0);
                }
                setOpened(position, false);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!canSwipe()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                swiping = false;
                downX = event.getRawX();
                downPosition = swipeListView.pointToPosition((int) event.getX(), (int) event.getY());
                View row = rowAt(downPosition);
                frontView = row == null ? null : row.findViewById(frontViewId);
                // Returning false lets the list still handle the press as a normal touch.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (frontView == null) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                // The drag counts as a swipe past a twentieth of the front width, which is 20 px
                // for a 400 px row. The back view is shown at that moment.
                if (!swiping && Math.abs(dx) > frontView.getWidth() / 20f) {
                    swiping = true;
                    View row = rowAt(downPosition);
                    View back = row == null ? null : row.findViewById(backViewId);
                    if (back != null) {
                        back.setVisibility(View.VISIBLE);
                    }
                }
                if (swiping) {
                    // An open row starts from the open place. With a 400 px front and offsetLeft
                    // 100, open travel is 300. A finger moving 50 px right from open gives -250,
                    // and the result is clamped to between -300 and 0.
                    float start = isOpened(downPosition) ? -openDistance() : 0;
                    frontView.setTranslationX(Math.max(-openDistance(), Math.min(0, start + dx)));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A press that never became a swipe is left to the list, for example as an item
                // click.
                if (frontView == null || !swiping) {
                    frontView = null;
                    return false;
                }
                // The row opens when it was released past a quarter of its width, which is 100 px
                // for a 400 px row. A translation of -120 opens and slides to -300, while -80
                // slides back to 0.
                boolean open = -frontView.getTranslationX() > frontView.getWidth() / 4f;
                slide(frontView, open ? -openDistance() : 0);
                setOpened(downPosition, open);
                frontView = null;
                swiping = false;
                return true;
            }
            default:
                return false;
        }
    }

    private float openDistance() {
        return frontView == null ? 0 : frontView.getWidth() - offsetLeft;
    }

    private boolean isOpened(int position) {
        return position >= 0 && position < opened.size() && opened.get(position);
    }

    private void setOpened(int position, boolean open) {
        // Out-of-range positions and unchanged states do nothing, so no duplicate open or close is
        // reported.
        if (position < 0 || position >= opened.size() || opened.get(position) == open) {
            return;
        }
        opened.set(position, open);
        if (open) {
            swipeListView.notifyItemOpened(position);
        } else {
            swipeListView.notifyItemClosed(position);
        }
    }

    private View rowAt(int position) {
        if (position == ListView.INVALID_POSITION) {
            return null;
        }
        // List children exist only for visible rows, so the adapter position is shifted by the
        // first visible one; getChildAt gives null for a row that is not on screen.
        return swipeListView.getChildAt(position - swipeListView.getFirstVisiblePosition());
    }

    private void slide(View view, float translationX) {
        if (view != null) {
            // The property animation starts by itself on the next frame.
            view.animate().translationX(translationX).setDuration(animationTime);
        }
    }
}
