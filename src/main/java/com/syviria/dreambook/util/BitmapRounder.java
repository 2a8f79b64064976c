package com.syviria.dreambook.util;

import android.graphics.Bitmap;

/**
 * Rounds the corners of covers with a fixed radius in pixels.
 */
public class BitmapRounder {

    private final float radius;

    public BitmapRounder(float radius) {
        this.radius = radius;
    }

    public Bitmap transform(Bitmap source) {
        return AppUtils2.getInstance().roundBitmap(source, radius);
    }
}
