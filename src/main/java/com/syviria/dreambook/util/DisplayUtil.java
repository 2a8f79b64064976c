/*
 * Static entry points for screen size and dp conversion that hand off to AppUtils2's shared
 * instance and DensityUtil, plus rounding of a pixel dimension.
 */
package com.syviria.dreambook.util;

import android.content.Context;

public class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return AppUtils2.getInstance().getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return AppUtils2.getInstance().getScreenHeight(context);
    }

    public static int dip2px(Context context, float dp) {
        return DensityUtil.dip2px(context, dp);
    }

    /**
     * A pixel dimension (as Resources.getDimension gives it) rounded to whole pixels.
     */
    public static float convertDimension(Context context, float px) {
        // Math.round on a float returns an int, which is widened back to float here, so 12.5
        // becomes 13.0.
        return Math.round(px);
    }
}
