/*
 * Lays out a post's pictures in shaped or square cells. setImagesData creates one ImageView per
 * item, trimmed to nine, and asks the adapter to load each one and handle its clicks. onMeasure
 * picks the column count and cell size from the child count and the single-image type and stores
 * them in fields. onLayout then reads those fields, placing child i at column i % columns and row
 * i / columns.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syviria.dreammoments.adapter.NineGridImageViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows up to nine pictures of a post: one picture alone in the shape of its single-image type
 * ("H" wide, "V" tall, "S" square), four in two columns, any other count in three columns.
 */
public class NineGridImageView<T> extends ViewGroup {

    private static final int MAX_COUNT = 9;

    /**
     * Four density-independent pixels converted to screen pixels, used between cells in both
     * directions.
     */
    private final int gap;
    private NineGridImageViewAdapter<T> adapter;
    private List<T> images = new ArrayList<>();
    private String singleImageType = "S";
    private int columns = 1;
    private int cellWidth;
    private int cellHeight;

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(NineGridImageViewAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setSingleImageType(String type) {
        singleImageType = type;
        requestLayout();
    }

    public void setImagesData(List<T> data) {
        // Lists of nine or fewer are kept as given, not copied, so the click handler receives that
        // same list.
        images = data.size() > MAX_COUNT ? new ArrayList<>(data.subList(0, MAX_COUNT)) : data;
        removeAllViews();
        // Without an adapter the old views are still removed, but nothing new is added.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < images.size(); i++) {
            final int index = i;
            final ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler gets the picture's index and the whole trimmed list.
                    adapter.onItemImageClick(getContext(), index, images, imageView);
                }
            });
            addView(imageView);
            adapter.onDisplayImage(getContext(), imageView, images.get(i));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        // With no children the height stays 0, and columns keeps its previous value.
        int height = 0;
        if (count == 1) {
            // Example: 900 px of content width gives a side of 600, so "V" cells are 450 by 600,
            // "H" cells 600 by 450, and any other type 600 square.
            int side = width * 2 / 3;
            columns = 1;
            cellWidth = "V".equals(singleImageType) ? side * 3 / 4 : side;
            cellHeight = "H".equals(singleImageType) ? side * 3 / 4 : side;
            height = cellHeight;
        } else if (count > 1) {
            columns = count == 4 ? 2 : 3;
            // Cells are a third of the width even with two columns, so four pictures fill two
            // thirds of a row. Example: 5 pictures give 3 columns and 2 rows, so height = 2 * cell
            // + gap.
            cellWidth = (width - gap * 2) / 3;
            cellHeight = cellWidth;
            int rows = (count + columns - 1) / columns;
            height = rows * cellHeight + (rows - 1) * gap;
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + (i % columns) * (cellWidth + gap);
            int top = getPaddingTop() + (i / columns) * (cellHeight + gap);
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
