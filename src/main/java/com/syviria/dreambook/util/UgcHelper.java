package com.syviria.dreambook.util;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit state of the user's own (UGC) buttons on a reading page: which buttons are on the page,
 * whether they are being edited, which one is selected and whether it is being dragged.
 */
public class UgcHelper {

    private final List<View> views = new ArrayList<View>();
    private View selectedView;
    private boolean editing;
    private boolean dragging;

    public boolean isEditing() {
        return editing;
    }

    public void startEditing() {
        editing = true;
    }

    public void stopEditing() {
        finishDrag();
        select(null);
        editing = false;
    }

    /**
     * Selects the view while editing; true when it is one of the page's buttons, so it can be
     * dragged.
     */
    public boolean select(View view) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = (editing && views.contains(view)) ? view : null;
        if (selectedView != null) {
            selectedView.setSelected(true);
        }
        return selectedView != null;
    }

    /**
     * The selected button shows half transparent while it is dragged.
     */
    public void startDrag() {
        if (selectedView != null && !dragging) {
            dragging = true;
            selectedView.setAlpha(0.5f);
        }
    }

    public void finishDrag() {
        if (selectedView != null && dragging) {
            selectedView.setAlpha(1.0f);
        }
        dragging = false;
    }

    public void addView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    /**
     * A button just added ends any editing of the others.
     */
    public void markNew(View view) {
        stopEditing();
        addView(view);
    }

    public void removeView(View view) {
        if (view == selectedView) {
            stopEditing();
        }
        views.remove(view);
    }

    public void clear() {
        stopEditing();
        views.clear();
    }
}
