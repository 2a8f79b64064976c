package com.syviria.dreambook.view.itemtouch;

import android.support.v7.widget.RecyclerView;

/**
 * Told which holder a touch went down on, so that it can start a drag on it.
 */
public interface ItemHolderCallback {

    void onItemHolderChanged(RecyclerView.ViewHolder viewHolder);
}
