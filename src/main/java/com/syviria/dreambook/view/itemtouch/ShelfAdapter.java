package com.syviria.dreambook.view.itemtouch;

/**
 * What the shelf's touch callback asks of the adapter it drags in.
 */
public interface ShelfAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onDragFinished();

    void onItemRemove(int position);
}
