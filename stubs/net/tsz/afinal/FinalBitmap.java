// Stand-in for afinal's FinalBitmap (net.tsz.afinal): loads images (http urls through URLS.route, or local paths) on pool threads into a memory cache and shows them on views.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.syviria.dreambook.constant.URLS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {

    private static FinalBitmap instance;

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The url each view waits for; a view reused for another url ignores the older load.
    private final Map<View, String> pending = new WeakHashMap<>();

    private FinalBitmap() {
    }

    /**
     * The context is ignored and only the memory cache exists, whereas afinal's create uses the
     * context to set up a disk cache directory as well.
     */
    public static synchronized FinalBitmap create(Context context) {
        if (instance == null) {
            instance = new FinalBitmap();
        }
        return instance;
    }

    public void display(View view, String url) {
        display(view, url, null, null);
    }

    /**
     * Shows the image of url on view: the cached one at once, else loadingBitmap until it is
     * loaded, or failedBitmap when it cannot be. An ImageView gets it as its image, any other
     * view as its background. Call on the main thread.
     */
    public void display(final View view, final String url, Bitmap loadingBitmap, final Bitmap failedBitmap) {
        if (view == null) {
            return;
        }
        Bitmap cached = getBitmapFromCache(url);
        if (cached != null) {
            pending.remove(view);
            show(view, cached);
            return;
        }
        if (loadingBitmap != null) {
            show(view, loadingBitmap);
        }
        if (TextUtils.isEmpty(url)) {
            if (failedBitmap != null) {
                show(view, failedBitmap);
            }
            return;
        }
        pending.put(view, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            cache.put(url, bitmap);
                        }
                        if (!url.equals(pending.get(view))) {
                            return;
                        }
                        pending.remove(view);
                        if (bitmap != null) {
                            show(view, bitmap);
                        } else if (failedBitmap != null) {
                            show(view, failedBitmap);
                        }
                    }
                });
            }
        });
    }

    public Bitmap getBitmapFromCache(String url) {
        return url == null ? null : cache.get(url);
    }

    private static void show(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }

    private static Bitmap load(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(URLS.route(url)).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
