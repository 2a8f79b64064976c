/*
 * Wraps Picasso to load cover images into ImageViews with a disk cache, showing the default cover
 * while loading and on failure. init must run before any load, because each load uses the stored
 * context. When a network load fails, the callback retries the same URL from the cache only.
 */
package com.syviria.dreambook.bus;

import android.content.Context;
import android.widget.ImageView;

import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.util.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.tsz.afinal.utils.Utils;

public class ImageLoader {

    private static ImageLoader instance;
    
    private Context context;

    /**
     * Guards the one-time Picasso setup; init still replaces the context on every call.
     */
    private boolean picassoReady;
    
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
    
    public void init(Context context) {
        this.context = context;
        // Picasso's singleton is set once per process; a host that creates the application again
        // in the same process (the tests) keeps the first one.
        if (picassoReady) {
            return;
        }
        picassoReady = true;
        // Images are cached in a "PicassoCache" directory chosen by Utils.getDiskCacheDir, which
        // is handed to the OkHttp downloader.
        File cacheDir = Utils.getDiskCacheDir(context, "PicassoCache");
        String cacheDP = cacheDir.getAbsolutePath();
        OkHttpDownloader downloader = new OkHttpDownloader(new File(cacheDP));
        Picasso.setSingletonInstance(new Picasso.Builder(context)
            .downloader(downloader)
            .build());
    }
    
    public void cancelLoad(ImageView imageView) {
        Picasso.with(context).cancelRequest(imageView);
    }
    
    public void loadImage(final String url, final ImageView imageView) {
        // Empty URLs, as judged by StringUtils.isEmpty, are passed to Picasso as null.
        String mpnUrl = url;
        boolean isNull = StringUtils.isEmpty(url);
        if (isNull) {
            mpnUrl = null;
        }
        
        Picasso.with(context).load(mpnUrl)
            .placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover())
            .error(DefaultCoverHolder.getInstance(context).getDefaultCover())
            .into(imageView, new FallbackCallback(mpnUrl, imageView));
    }
    
    /**
     * The retry it starts has no callback of its own, so a failed offline load shows the default
     * cover and stops there.
     */
    private class FallbackCallback extends Callback.EmptyCallback {
        private String url;
        private ImageView view;
        
        public FallbackCallback(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
        
        @Override
        public void onError() {
            Picasso.with(context).load(url)
                .placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover())
                .error(DefaultCoverHolder.getInstance(context).getDefaultCover())
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(view);
        }
        
    }
}
