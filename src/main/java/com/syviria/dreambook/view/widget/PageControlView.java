/*
 * Creates one dot per page, lights the current one, and takes over the gallery's item-selected
 * listener to light the new dot on each change.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots under a GuideGallery; the dot of the selected page (position modulo the page
 * count) is lit.
 */
public class PageControlView extends LinearLayout {

    private int count;

    public PageControlView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @SuppressWarnings("deprecation")
    public void bindGallery(GuideGallery gallery, int count) {
        this.count = count;
        removeAllViews();
        // Six density-independent pixels: at density 2 each dot is 12 px.
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = size / 2;
            // Half a dot on each side puts one full dot of space between neighbours, 12 px at
            // density 2.
            lp.rightMargin = size / 2;
            addView(dot, lp);
        }
        // Lights the dot for the gallery's current selection right away, before any selection
        // event arrives.
        select(gallery.getSelectedItemPosition());
        // Setting this listener replaces any listener the gallery already had.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void select(int position) {
        // With no pages nothing is lit, and the modulo below never divides by zero.
        if (count <= 0) {
            return;
        }
        // Negative positions count as 0, and larger ones wrap: with 3 pages, position 7 lights dot
        // 1.
        int selected = Math.max(0, position) % count;
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets a new oval drawable on every selection, white when selected and
            // half-transparent white otherwise.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selected ? Color.WHITE : Color.argb(0x80, 0xFF, 0xFF, 0xFF));
            ((ImageView) getChildAt(i)).setImageDrawable(dot);
        }
    }
}
