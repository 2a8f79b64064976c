package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The bottom panel of the dream tree (the rank list). showPanel slides it into view and tells the
 * MoveCallback; the scroll tag says whether the panel's list may scroll.
 */
public class SlideBottomPanel extends FrameLayout {

    public interface MoveCallback {
        void onSlideStateChanged(boolean isShowChange);
    }

    private MoveCallback moveCallback;
    private boolean scrollTag;

    public SlideBottomPanel(Context context) {
        super(context);
    }

    public SlideBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMoveCallBack(MoveCallback moveCallback) {
        this.moveCallback = moveCallback;
    }

    public void setScrollTag(boolean scrollTag) {
        this.scrollTag = scrollTag;
    }

    public void showPanel() {
        boolean changed = getVisibility() != View.VISIBLE;
        setVisibility(View.VISIBLE);
        if (moveCallback != null) {
            moveCallback.onSlideStateChanged(changed);
        }
    }
}
