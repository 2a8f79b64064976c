/*
 * Backs a preview pager that mixes images and videos, pairing each caller-supplied
 * MediaPreviewView with the path at the same index. For a path not ending in .mp4, the page's
 * embedded photo view loads the local file through Picasso, resized to fit a target box, and gets
 * the tap listener; video pages are added without either. getItemPosition always returns
 * POSITION_NONE, so notifyDataSetChanged makes the pager drop and rebuild every page.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.widget.MediaPreviewView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPagerAdapter extends PagerAdapter {

	private Context context;

	private List<MediaPreviewView> views;

	private List<String> paths;

	/**
	 * Holds the path of the most recently instantiated page; since the pager also builds
	 * neighbouring pages, this need not be the page on screen.
	 */
	private String currentPath;

	private PhotoViewAttacher.OnPhotoTapListener photoTapListener;   // 图片点击事件监听器

	public ViewPagerAdapter(Context context, List<MediaPreviewView> views, List<String> paths) {
		this.context = context;
		this.paths = paths;
		this.views = views;
	}

	private void loadImage(String currentPath, PhotoView photoView) {
		// Only local files are loaded, with a placeholder while decoding; an empty path leaves the
		// photo view unchanged.
		if (!TextUtils.isEmpty(currentPath))
			Picasso.with(context).load(new File(currentPath)).placeholder(R.drawable.image_default_error).transform(new PhotoResizeTransformation()).into(photoView);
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
		// The page count follows views, so paths needs at least as many entries.
		return views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		MediaPreviewView mediaPreviewView = views.get(position);
		currentPath = paths.get(position);

		container.addView(mediaPreviewView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		PhotoView photoView = mediaPreviewView.getmPhotoView();

		// Videos are recognised by suffix alone, and endsWith is case-sensitive, so a path ending
		// in .MP4 goes down the image path.
		if (!currentPath.endsWith(".mp4")) {
			if (!TextUtils.isEmpty(paths.get(position))) {
				loadImage(paths.get(position), photoView);
			}
			photoView.setOnPhotoTapListener(photoTapListener);
		}
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Picasso transformation that shrinks a bitmap to fit the target box while keeping its aspect
	 * ratio; a bitmap that already fits is returned as is.
	 */
	private class PhotoResizeTransformation implements Transformation {

		@Override
		public String key() {
			return "desiredWidth desiredHeight";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			int targetWidth = (int) context.getResources().getDimension(R.dimen.login_register_350);
			int targetHeight = (int) context.getResources().getDimension(R.dimen.login_register_500);
			if (source.getWidth() != 0 && source.getHeight() != 0) {
				double aspectRatio;
				Bitmap result;
				// Landscape bitmaps are fitted by width: with a 350 px target width, a 1400x700
				// source (ratio 2.0) becomes 350x175. When the width already fits, the size is set
				// back to the source's own.
				if (source.getWidth() > source.getHeight()) {
					if ((source.getHeight() < targetHeight && source.getWidth() <= targetWidth)) {
						return source;
					}
					aspectRatio = (double) source.getWidth() / (double) source.getHeight();
					if (source.getWidth() > targetWidth) {
						targetHeight = (int) (targetWidth / aspectRatio);
					} else {
						targetHeight = source.getHeight();
						targetWidth = source.getWidth();
					}

					// Very thin images can truncate a side to 0; those skip scaling and fall
					// through to return the source.
					if (targetWidth != 0 && targetHeight != 0) {
						result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
						// Picasso expects the input to be recycled when a different bitmap is
						// returned, but not when the same one comes back.
						if (result != source) {
							source.recycle();
						}
						return result;
					}
				} else {
					if (source.getWidth() < targetWidth && source.getHeight() <= targetHeight) {
						return source;
					}
					// Portrait and square bitmaps are fitted by height: with a 500 px target
					// height, a 500x1000 source (ratio 2.0) becomes 250x500.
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
