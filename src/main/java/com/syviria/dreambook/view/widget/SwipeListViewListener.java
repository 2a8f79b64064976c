package com.syviria.dreambook.view.widget;

/**
 * Told when a SwipeListView row is swiped open or closed.
 */
public interface SwipeListViewListener {
    void onItemOpened(int position);

    void onItemClosed(int position);
}
