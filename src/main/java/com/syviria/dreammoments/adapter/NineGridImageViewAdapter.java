package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

/**
 * Tells a NineGridImageView how to show one picture and what a tap on a cell does.
 */
public abstract class NineGridImageViewAdapter<T> {

    public abstract void onDisplayImage(Context context, ImageView imageView, T item);

    public void onItemImageClick(Context context, int index, List<T> items, ImageView imageView) {
    }
}
