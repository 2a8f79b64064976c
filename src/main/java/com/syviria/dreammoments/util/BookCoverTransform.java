package com.syviria.dreammoments.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Shrinks a book cover for the small cover cards of the feed, keeping its proportions, so that
 * the longer side is at most MAX_SIDE pixels. Smaller covers pass unchanged.
 */
public class BookCoverTransform implements Transformation {

    private static final int MAX_SIDE = 300;

    @Override
    public Bitmap transform(Bitmap source) {
        int longSide = Math.max(source.getWidth(), source.getHeight());
        if (longSide <= MAX_SIDE) {
            return source;
        }
        int width = Math.max(1, source.getWidth() * MAX_SIDE / longSide);
        int height = Math.max(1, source.getHeight() * MAX_SIDE / longSide);
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        // Picasso expects the source recycled whenever another bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "BookCoverTransform" + MAX_SIDE;
    }
}
