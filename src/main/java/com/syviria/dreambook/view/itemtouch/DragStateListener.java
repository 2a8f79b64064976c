package com.syviria.dreambook.view.itemtouch;

/**
 * A view holder that shows when it is being dragged.
 */
public interface DragStateListener {

    void onDragStart();

    void onDragEnd();
}
