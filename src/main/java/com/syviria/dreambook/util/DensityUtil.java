/*
 * Turns dp into whole pixels by the display's density; the other two names forward to dip2px.
 */
package com.syviria.dreambook.util;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds the result: 9 dp at density 1.5 is 13.5, which gives
        // 14.
        return (int) (dp * scale + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }
}
