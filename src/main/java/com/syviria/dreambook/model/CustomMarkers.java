/*
 * Holds the per-page CustomMarker objects in a list ordered by page index, with bounds-checked
 * lookup, ordered insertion and removal.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;

public class CustomMarkers {
    private ArrayList<CustomMarker> mCustomMarkers = null;

    public CustomMarkers() {
        mCustomMarkers = new ArrayList<CustomMarker>();
    }

    /**
     * Returns the live list, so edits made through it skip the page-order insertion.
     */
    public ArrayList<CustomMarker> getCustomMarkers() {
        return mCustomMarkers;
    }

    public CustomMarker getCustomMarkerByIndex(int index) {
        CustomMarker customMarker = null;
        // An out-of-range index returns null instead of throwing.
        if (mCustomMarkers != null && mCustomMarkers.size() > index
                && index >= 0) {
            customMarker = mCustomMarkers.get(index);
        }
        return customMarker;
    }

    public int size() {
        if (mCustomMarkers != null) {
            return mCustomMarkers.size();
        }
        return 0;
    }

    public void clear() {
        if (mCustomMarkers != null) {
            mCustomMarkers.clear();
        }
    }

    /**
     * 按页码顺序添加CustomMarker
     */
    public void addCustomMarkerByOrder(CustomMarker customMarker) {
        if (customMarker == null) {
            return;
        }

        if (mCustomMarkers == null) {
            mCustomMarkers = new ArrayList<CustomMarker>();
        }

        // For pages [1, 3], adding page 2 stops at i = 1 and gives [1, 2, 3]. An equal page index
        // goes after the existing ones.
        int i = 0;
        for (i = 0; i < mCustomMarkers.size(); i++) {
            CustomMarker temp = mCustomMarkers.get(i);
            if (temp != null && temp.getPageIndex() > customMarker.getPageIndex()) {
                break;
            }
        }

        mCustomMarkers.add(i, customMarker);
    }

    public void remove(CustomMarker customMarker) {
        if (mCustomMarkers == null || customMarker == null) {
            return;
        }

        // CustomMarker does not override equals, so only the same instance is removed.
        mCustomMarkers.remove(customMarker);
    }
}
