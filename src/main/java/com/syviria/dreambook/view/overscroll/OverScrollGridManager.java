/*
 * A grid layout manager that sends vertical scrolling through OverScrollHelper, so content pushed
 * past an edge shifts visually instead of stopping. While dragging, steps with negative dy scroll
 * normally, and so does the first settling step after such a drag. Other steps go to the helper,
 * which calls back into superScrollVerticallyBy for the real scroll and turns any leftover
 * distance into a translation offset.
 */
package com.syviria.dreambook.view.overscroll;

import android.support.v7.widget.RecyclerView;

import com.syviria.dreambook.view.widget.FullyGridLayoutManager;

public class OverScrollGridManager extends FullyGridLayoutManager implements OverScrollHelper.ScrollDelegate {
    private boolean overScrollEnabled = true;
    OverScrollHelper overScrollHelper;
    /**
     * Set by a dragging step with negative dy and cleared by the first settling step after it, so
     * only that one settling step bypasses the helper.
     */
    private boolean wasDragging = false;
    private RecyclerView recyclerView;

    public OverScrollGridManager(RecyclerView recyclerView, int spanCount) {
        super(recyclerView.getContext(), spanCount);
        overScrollHelper = new OverScrollHelper(recyclerView);
        this.recyclerView = recyclerView;
    }

    public OverScrollGridManager(RecyclerView recyclerView, int spanCount, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), spanCount, orientation, reverseLayout);
        overScrollHelper = new OverScrollHelper(recyclerView);
        this.recyclerView = recyclerView;
    }


    @Override
    public int superScrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!overScrollEnabled) {
            return super.scrollVerticallyBy(dy, recycler, state);
        }

        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && dy < 0) { //滚动事件交给super处理
            wasDragging = true;
            return super.scrollVerticallyBy(dy, recycler, state);
        }

        if (wasDragging && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) { //惯性滑动中的情况也交给super处理
            wasDragging = false;
            return super.scrollVerticallyBy(dy, recycler, state);
        }

        return overScrollHelper.overScrollBy(this, dy, recycler, state);
    }

}
