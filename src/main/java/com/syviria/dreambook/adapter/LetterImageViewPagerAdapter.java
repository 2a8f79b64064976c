/*
 * Shows a fixed set of zoomable photo views in a pager, one per image path, loading each image the
 * first time its page is instantiated. The caller supplies both arrays, aligned by index, and the
 * views are reused rather than recreated, so a page whose view already holds a drawable is not
 * loaded again. Each loaded bitmap passes through a resize transformation that shrinks it to fit
 * within two dimension resources while keeping its aspect ratio.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class LetterImageViewPagerAdapter extends android.support.v4.view.PagerAdapter {

    private Context context;
    /**
     * Owned by the caller and reused across page rebuilds; its length sets the page count, and
     * imagePaths needs at least as many entries.
     */
    private PhotoView[] photoViews;

    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;   // 图片点击事件监听器

    private String[] imagePaths;  // 图片路径

    public LetterImageViewPagerAdapter(Context context, PhotoView[] photoViews, String[] imagePaths) {
        this.context = context;
        this.photoViews = photoViews;
        this.imagePaths = imagePaths;
    }

    private void loadImage(String path, final PhotoView photoView) {
        RequestCreator creator;
        // Paths with no http or https scheme anywhere in them are read as local files; remote
        // images are decoded as RGB_565, which uses two bytes per pixel and drops alpha.
        if (!path.contains("http:") && !path.contains("https:"))
            creator = Picasso.with(context).load(new File(path)).error(R.drawable.mis_default_error);
        else
            creator = Picasso.with(context).load(path).config(Bitmap.Config.RGB_565).error(R.drawable.mis_default_error);
        // Both sources share the resize step and the error drawable.
        creator.transform(new LetterResizeTransformation()).into(photoView);
    }

    public void setPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener photoTapListener) {
        this.photoTapListener = photoTapListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return photoViews.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view that still shows its earlier drawable is put back as it is, so each image is
        // fetched once per view.
        if (photoViews[position].getDrawable() == null) {
            loadImage(imagePaths[position], photoViews[position]);
        }
        PhotoView photoView = photoViews[position];

        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Applied on every instantiation, so a listener set later reaches a page only when that
        // page is next instantiated.
        photoView.setOnPhotoTapListener(photoTapListener);

        return photoViews[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Picasso transformation that fits a bitmap inside the target box; a bitmap already within
     * both limits comes back untouched.
     */
    private class LetterResizeTransformation implements Transformation {

        @Override
        public String key() {
            return "desiredWidth desiredHeight";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = (int) context.getResources().getDimension(R.dimen.login_register_530);
            int targetHeight = (int) context.getResources().getDimension(R.dimen.login_register_1200);
            // Scaling happens only when the source exceeds the target on at least one side;
            // zero-sized bitmaps fall through to the unchanged return.
            if (source.getWidth() != 0 && source.getHeight() != 0 &&
                    (source.getHeight() > targetHeight || source.getWidth() > targetWidth)) {
                double aspectRatio;
                Bitmap result;
                // Landscape sources are fitted by width: with a 500 px target width, a 2000x1000
                // source has ratio 2.0 and becomes 500x250. If only the height is over, the size
                // is set back to the source's own, so nothing shrinks.
                if (source.getWidth() > source.getHeight()) {
                    aspectRatio = (double) source.getWidth() / (double) source.getHeight();
                    if (source.getWidth() > targetWidth) {
                        targetHeight = (int) (targetWidth / aspectRatio);
                    } else {
                        targetHeight = source.getHeight();
                        targetWidth = source.getWidth();
                    }

                    // Truncation can turn a side into 0 for very thin images; those skip scaling
                    // and reach the final return unchanged.
                    if (targetWidth != 0 && targetHeight != 0) {
                        result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                        // Picasso expects the input to be recycled when a different bitmap is
                        // returned, but not when the same one comes back.
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }
                }else{
                    // Portrait and square sources are fitted by height in the same way: with a
                    // 1000 px target height, a 600x1200 source (ratio 2.0) becomes 500x1000.
                    aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    if (source.getHeight() > targetHeight) {
                        targetWidth = (int) (targetHeight / aspectRatio);
                    } else {
                        targetHeight = source.getHeight();
                        targetWidth = source.getWidth();
                    }

                    if (targetWidth != 0 && targetHeight != 0) {
                        result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                        if (result != source) {
                            source.recycle();
                        }
                        return result;
                    }

                }

            }

            return source;
        }
    }

}
