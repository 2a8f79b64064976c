/*
 * A focusable pop-up menu with four items, each handing its click to the
 * ShelfFragment.ShelfEditListener given at construction. Any item click first dismisses the pop-up
 * and then calls the matching listener method. setEditEnabled switches only the edit item on or
 * off.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.ShelfFragment;

/**
 * The shelf's menu: edit the shelf, update every book, purchase history, DIY book. Each item
 * closes the menu and tells the listener; the edit item can be switched off.
 */
public class ShelfMenuPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Called without a null check on every item click, so it must not be null.
     */
    private ShelfFragment.ShelfEditListener listener;

    private View editItem;

    public ShelfMenuPopup(Context context, ShelfFragment.ShelfEditListener listener) {
        // The layout is inflated with no parent and wraps its content; the final true makes the
        // pop-up focusable.
        super(LayoutInflater.from(context).inflate(R.layout.popup_shelf_menu, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.listener = listener;
        View view = getContentView();
        editItem = view.findViewById(R.id.tv_menu_edit);
        editItem.setOnClickListener(this);
        view.findViewById(R.id.tv_menu_update).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_purchase).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_diy).setOnClickListener(this);
        // Together with a background, this lets a touch outside the menu close it.
        // ColorDrawable(0) is fully transparent, so the layout's own look is all that shows.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setEditEnabled(boolean enabled) {
        // A disabled view does not deliver clicks, so the edit callback cannot fire while this is
        // false.
        editItem.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // The pop-up is already closed when the listener runs, whatever that listener goes on to
        // open.
        dismiss();
        // An id not listed here only closes the menu.
        switch (v.getId()) {
            case R.id.tv_menu_edit:
                listener.onEditClick();
                break;
            case R.id.tv_menu_update:
                listener.onRefreshClick();
                break;
            case R.id.tv_menu_purchase:
                listener.onPurchaseHistoryClick();
                break;
            case R.id.tv_menu_diy:
                listener.onDiyBookClick();
                break;
        }
    }
}
