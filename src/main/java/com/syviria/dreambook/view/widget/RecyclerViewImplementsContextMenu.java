/*
 * Builds the menu info in showContextMenuForChild and hands it out from getContextMenuInfo.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * RecyclerView that, when an item asks for a context menu, hands the menu the item's adapter
 * position (-1 when the view is not an item).
 */
public class RecyclerViewImplementsContextMenu extends RecyclerView {

    public static class ContextMenuPosition implements ContextMenu.ContextMenuInfo {
        /**
         * The item's adapter position, or -1.
         */
        public final int position;

        public ContextMenuPosition(int position) {
            this.position = position;
        }
    }

    private ContextMenuPosition contextMenuInfo;

    public RecyclerViewImplementsContextMenu(Context context) {
        super(context);
    }

    public RecyclerViewImplementsContextMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewImplementsContextMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Null until a child first asks for a menu; after that it holds the position from the
        // latest request.
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // findContainingItemView gives null when the view is not inside an item.
        // getChildAdapterPosition can itself give -1 when the item has no adapter position.
        View item = findContainingItemView(originalView);
        contextMenuInfo = new ContextMenuPosition(item == null ? -1 : getChildAdapterPosition(item));
        // The info is stored before calling super, since building the menu during that call reads
        // it through getContextMenuInfo.
        return super.showContextMenuForChild(originalView);
    }
}
