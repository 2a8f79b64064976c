package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Full-screen popup for the bottom menus: the given view fills the window (its own background
 * dims the screen and its panel slides in), back and outside taps close it.
 */
public class DynamicPopupWindow extends PopupWindow {

    public DynamicPopupWindow(Context context, View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
    }
}
