/*
 * Tints an activity's status bar an opaque colour scaled toward black; before Lollipop it returns
 * without doing anything.
 */
package com.syviria.dreambook.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * Colours the status bar; alpha (0-255) darkens the colour, 0 leaves it as given.
     */
    public static void setStatusBarColor4(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // Without this flag change (translucent status off, bar backgrounds on), setStatusBarColor
        // would not show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // a is the fraction of each channel kept: alpha 51 gives 0.8, so a channel of 200 becomes
        // 160.
        float a = 1 - alpha / 255f;
        int red = (int) (((color >> 16) & 0xff) * a + 0.5);
        int green = (int) (((color >> 8) & 0xff) * a + 0.5);
        int blue = (int) ((color & 0xff) * a + 0.5);
        window.setStatusBarColor(0xff << 24 | red << 16 | green << 8 | blue);
    }
}
