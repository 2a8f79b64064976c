/*
 * Lets shelf tiles be reordered by long-press drag in all four grid directions, with swiping
 * turned off. Each move goes to the ShelfAdapter, which decides whether it happened. A holder that
 * implements DragStateListener is told when its drag starts and ends. The adapter hears
 * onDragFinished once the touch ends.
 */
package com.syviria.dreambook.view.itemtouch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags shelf tiles in any direction of the grid and hands moves to the ShelfAdapter; a long press
 * starts a drag only while drag is enabled. Tiles are not swiped away.
 */
public class ShelfTouchCallback extends ItemTouchHelper.Callback {

    private final ShelfAdapter adapter;

    /**
     * Checked on each long press, so a change takes effect from the next one.
     */
    private boolean dragEnabled = true;

    public ShelfTouchCallback(ShelfAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // Zero swipe flags, together with isItemViewSwipeEnabled returning false, keep items from
        // being swiped.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A tile only trades places with a holder of the same view type; returning false leaves
        // both where they are.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemRemove(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof DragStateListener) {
            ((DragStateListener) viewHolder).onDragStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DragStateListener) {
            ((DragStateListener) viewHolder).onDragEnd();
        }
        // Runs whenever an interaction ends, even if no move was made, after the holder has been
        // told its drag ended.
        adapter.onDragFinished();
    }
}
