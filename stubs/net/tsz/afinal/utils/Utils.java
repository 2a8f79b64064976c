// Stand-in for afinal's Utils (net.tsz.afinal.utils): the disk cache directory of a cache name.
package net.tsz.afinal.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Utils {

    /**
     * The named directory under the external cache when external storage is mounted, else under
     * the internal cache.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }
}
