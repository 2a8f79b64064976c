/*
 * Process-wide bitmap cache keyed by string, held in one lazily created instance. Entries are
 * weighed by their byte size against a budget of 10,485,760 bytes, and once the total passes it
 * the least recently used bitmaps are evicted; putBitmap never replaces a bitmap already cached
 * under a key.
 */
package com.syviria.dreambook.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class BitmapCache {

    private static BitmapCache instance;

    private LruCache<String, Bitmap> cache = null;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    private BitmapCache() {
        // cache is still null at this point, so this evicts nothing.
        clear();
        cache = new LruCache<String, Bitmap>(10*1024*1024) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighing by bytes makes the constructor's limit a byte count: a bitmap with 400
                // row bytes and 100 rows costs 40,000.
                return sizeOfBitmap(value);
            }
        };
    }

    private static int sizeOfBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    public Bitmap getBitmap(String key) {
        if (cache != null) {
            Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (TextUtils.isEmpty(key) || bitmap == null) {
            return;
        }
        if (cache != null) {
            Bitmap bmp = cache.get(key);
            if (bmp == null) {
                cache.put(key, bitmap);
            }
        }
    }

    public void clear() {
        if (cache != null) {
            cache.evictAll();
        }
    }
}
