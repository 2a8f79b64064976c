/*
 * Turns the part of a vertical scroll that the content could not take into a translationY on every
 * attached child, and winds that offset back. overScrollBy first spends dy on shrinking an
 * existing offset. Otherwise it asks the ScrollDelegate to scroll for real and converts the
 * leftover: half of it while dragging, a decaying share while settling. On idle a scroll listener
 * calls springBack, and an adapter observer reapplies the offset after a data-change relayout.
 */
package com.syviria.dreambook.view.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

/*
处理over scroll 处理的过程，调用子类的方法
 */
public class OverScrollHelper {
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * 下拉过程中偏移量
     */
    private int overScrollOffset = 0;
    /**
     * 弹性动画的最大下拉量
     */
    private int maxOverScroll = 40;
    /**
     * 弹性动画的最小下拉量
     */
    private int minOffset = 0;
    /**
     * 松手后，下拉量缩小的动画起始时间
     */
    long settleStartTime;

    /**
     * Only onChanged is handled: it waits for the next global layout, removes its listener so it
     * runs once, then reapplies the stored offset to the children laid out after the change.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setOverScrollOffset(overScrollOffset);
                }
            });
        }
    };

    public OverScrollHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // maxOverScroll starts as 40 dp and becomes pixels here, e.g. density 3 gives 120.
        this.maxOverScroll = (int) (this.maxOverScroll * recyclerView.getContext().getResources().getDisplayMetrics().density);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    springBack();
                }
            }
        });
    }

    private void springBack() {
        // A positive offset springs back only down to minOffset, e.g. offset 50 with minOffset 10
        // smooth-scrolls by 40; a negative offset is used whole. Zeroing settleStartTime lets the
        // next fling restart its decay.
        int recoverStartPos = this.overScrollOffset;
        if (this.overScrollOffset > 0) {
            //  根据起始OverScroll偏移,弹回或是根据minOffset进行处理
            recoverStartPos = Math.max(this.overScrollOffset - this.minOffset, 0);
        }

        recyclerView.smoothScrollBy(0, recoverStartPos);
        this.settleStartTime = 0;
    }

    private void syncAdapterObserver() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter newAdapter = recyclerView.getAdapter();
        // Moves the observer from the previously seen adapter to the current one, so only one
        // adapter is observed at a time.
        if (newAdapter != adapter) {

            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(dataObserver);
            }
            if (newAdapter != null) {
                newAdapter.registerAdapterDataObserver(dataObserver);
            }

            adapter = newAdapter;
        }
    }

    /**
     * @return 返回over scroll 的偏移量
     */
    public int getOverScrollOffset() {
        return this.overScrollOffset;
    }

    public int overScrollBy(ScrollDelegate scrollDelegate, int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // 已有偏移且向回滑动时,先收回偏移量
        if (this.getOverScrollOffset() > 0 && dy > 0) {
            // Retracting consumes all of dy even when it exceeds the offset: offset 30 with dy 50
            // clamps to 0 and reports 50, so the extra 20 never scrolls the content.
            int offset = this.getOverScrollOffset() - dy;
            if (offset < 0) {
                offset = 0;
            }
            this.setOverScrollOffset(offset);
            return dy;
        }

        if (this.getOverScrollOffset() < 0 && dy < 0) {
            // Mirror case for a negative offset and negative dy, e.g. offset -30 with dy -10 gives
            // -20.
            int offset = this.getOverScrollOffset() - dy;
            if (offset > 0) {
                offset = 0;
            }
            this.setOverScrollOffset(offset);
            return dy;
        }

        //  super类中根据Content View的大小来处理.Content View未到底是,不Over Scroll
        int realDy = dy - scrollDelegate.superScrollVerticallyBy(dy, recycler, state);
        // realDy is what the content did not consume; zero means it scrolled fully, and the offset
        // is cleared.
        if (realDy != 0) {

            if (realDy < 0) {
                //  ScrollBy <0为下拉操作,偏移量小于minOffset时直接调整
                if (this.overScrollOffset < this.minOffset) {
                    // Below minOffset a pull moves the offset one-for-one, e.g. realDy -8 adds 8.
                    this.offsetBy(-realDy);
                    return dy;
                }
            }

            int overScrollBy = 0;

            if (this.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                //惯性滑动,需要弹回
                //松手后,下拉到一定程度被回弹
                if (this.settleStartTime <= 0) {
                    this.settleStartTime = System.currentTimeMillis();
                }
                // The elapsed time is divided as a float, so this falls from 1 to 0 over 180 ms
                // and goes negative afterwards.
                float durationWeight = 1 - (System.currentTimeMillis() - this.settleStartTime) / 180f;//动画时间为180ms

                // This falls from 1 when the offset is 0 to 0 when the offset reaches
                // maxOverScroll.
                float offsetWeight = (this.maxOverScroll - Math.abs(this.getOverScrollOffset())) / (float) this.maxOverScroll;

                // p = (offsetWeight + 2·durationWeight)/3. For example, offset 0 at the first step
                // gives scale 1, and larger offsets or later steps give smaller scales.
                float p = (offsetWeight + durationWeight * 2) / 3;
                // Cubing sharpens the fall, e.g. p 0.5 gives 0.125; scales at or below 0.05 become
                // 0.
                float scale = p * p * p;
                if (scale <= 0.05f) {
                    scale = 0;
                }

                overScrollBy = (int) (realDy * scale);
                // The int cast truncates toward zero, so a small scale on a small realDy gives 0,
                // which ends the fling's over-scroll with a spring back.
                if (Math.abs(overScrollBy) <= 0) {
                    this.springBack();
                    return dy;
                }
                // Negated so a negative realDy becomes a positive offset, matching the drag
                // branch.
                overScrollBy = -overScrollBy;
            } else if (this.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                //  正在拖动时候,直接根据dy缩放一半距离处理
                overScrollBy = -realDy / 2;
            } else {
                // In the idle state the leftover is dropped and the offset is left as it is.
                return dy;
            }
            this.offsetBy(overScrollBy);

        } else {
            this.setOverScrollOffset(0);
        }

        return dy;
    }


    /**
     * 设置OverScroll偏移值
     */
    public void setOverScrollOffset(int offset) {
        // Applies the offset to each child attached right now; the observer is synced here because
        // the adapter may be set after this helper is built.
        this.overScrollOffset = offset;

        if (recyclerView != null) {
            syncAdapterObserver();
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = recyclerView.getChildAt(i);
                child.setTranslationY(offset);
            }
        }
    }

    /**
     * 设置偏移
     */
    public void offsetBy(int offset) {
        this.setOverScrollOffset(this.overScrollOffset + offset);
    }


    /**
     * 滚动委托类
     */
    public interface ScrollDelegate {

        /**
         * Scrolls the content by dy through the layout manager's own logic and returns the pixels
         * actually scrolled.
         */
        int superScrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state);

    }
}
