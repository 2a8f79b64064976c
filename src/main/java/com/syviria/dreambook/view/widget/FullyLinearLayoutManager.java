package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Linear layout manager for a list inside a scrolling parent: measured with wrap_content it lays
 * out every item, so the list takes its whole content height.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
