package com.syviria.dreambook.util;

import android.graphics.PointF;

public class PointInterpolator {

    /**
     * The point at fraction (0 = from, 1 = to) of the straight line between the two points.
     */
    public static PointF interpolate(PointF from, PointF to, float fraction) {
        return new PointF(from.x + (to.x - from.x) * fraction, from.y + (to.y - from.y) * fraction);
    }
}
