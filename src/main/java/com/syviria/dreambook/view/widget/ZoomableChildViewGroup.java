package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Child of a ZoomableViewGroup that is told the zoom the parent draws it at.
 */
public class ZoomableChildViewGroup extends FrameLayout {

    private float scale = 1.f;

    public ZoomableChildViewGroup(Context context) {
        super(context);
    }

    public ZoomableChildViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableChildViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Keeps the parent's zoom; redraws only when it changed. */
    public void updateScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            invalidate();
        }
    }
}
