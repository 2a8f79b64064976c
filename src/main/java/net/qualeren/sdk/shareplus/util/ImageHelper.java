package net.qualeren.sdk.shareplus.util;

import android.content.Context;

/**
 * Holds the application context for the SDK's image handling.
 */
public class ImageHelper {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
