/*
 * Draws a book tile: a cover bitmap, or a rounded placeholder, stretched over the whole bounds,
 * with a title plate and an author plate laid over it. Sizes and text positions are computed once
 * in initialize from the pixel width and height and the two scale factors, and every draw reuses
 * them. Call loadCover or reloadCover to replace the placeholder. setRoundCorners affects only
 * covers decoded after it is set. Titles longer than four characters are split over two lines
 * inside the title plate.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BitmapCache;
import com.syviria.dreambook.util.BitmapRounder;

public class BookItemDrawable extends Drawable {
	private Bitmap bookNameBg = null;
	private Bitmap authorBg = null;
	private Bitmap coverBitmap = null;
	private Bitmap placeholderCover = null;
	private Paint namePaint = null;
	private Paint authorPaint = null;
	private String bookName;
	private String authorName;
	private Context context = null;
	private RectF coverRect = new RectF();
	private RectF nameBgRect = new RectF();
	private RectF authorBgRect = new RectF();

	/**
	 * Tile size in pixels; draw fills exactly this box, and cover decoding samples to it.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Text anchors in pixels, derived in initialize from the plate rectangles.
	 */
	private int nameX = 0;
	private int secondNameX = 0;
	private int nameY = 0;
	private int secondNameY = 0;
	private int authorX = 0;
	private int authorY = 0;
	/**
	 * Ratios applied to the layout constants; they stay 1 when the one-argument constructor is
	 * used.
	 */
	private float widthScale = 1.f;
	private float heightScale = 1.f;
	private boolean roundCorners = true;

	private DisplayMetrics displayMetrics;

	/**
	 * argWScale and argHScale are sizes in dip; dividing by 92 and 120 makes each layout constant
	 * proportional, e.g. argWScale 184 gives widthScale 2, so the 55-dip title plate becomes 110
	 * dip wide.
	 */
	public BookItemDrawable(Context context, float argWScale, float argHScale) {
		this.context = context;

		widthScale = argWScale / 92;
		heightScale = argHScale / 120;

		// displayMetrics must be set before toPixels runs, since toPixels reads the density from
		// it.
		displayMetrics = context.getResources().getDisplayMetrics();
		width = toPixels(argWScale);
		height = toPixels(argHScale);
		initialize();
	}

	
   /**
    * Takes its size directly from dimension resources in pixels and leaves both scales at 1.
    */
   public BookItemDrawable(Context context) {
		this.context = context;

		width = context.getResources().getDimensionPixelSize(R.dimen.login_register_92);
		height = context.getResources().getDimensionPixelSize(R.dimen.login_register_120);

		displayMetrics = context.getResources().getDisplayMetrics();
		initialize();
	}

	/**
	 * Converts dip to pixels, doubling the result on large or larger screens and rounding half up;
	 * e.g. 10 dip at density 2 gives 20 on a normal screen and 40 on a large one.
	 */
	private int toPixels(float argDip) {
		int multiple=1;
		if (isLargeScreen(context)){
			multiple=2;
		}else{
			multiple=1;
		}
		return (int) (multiple * displayMetrics.density * argDip + 0.5);
	}

	private void initialize() {

		namePaint = new Paint();
		namePaint.setColor(Color.WHITE);
		namePaint.setAntiAlias(true);
		namePaint.setStyle(Style.FILL);
		namePaint.setStrokeWidth(1);
		// Both text sizes follow widthScale only; heightScale does not change them.
		namePaint.setTextSize(toPixels(10 * widthScale));

		authorPaint = new Paint();
		authorPaint.setColor(Color.WHITE);
		authorPaint.setAntiAlias(true);
		authorPaint.setStyle(Style.FILL);
		authorPaint.setTextAlign(Align.RIGHT);
		authorPaint.setStrokeWidth(1);
		authorPaint.setTextSize(toPixels(7 * widthScale));

		bookNameBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.diy_book_name_bg);
		authorBg = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.diy_bookauthor_bg);

		// The title plate starts a fifth of the way across and a quarter of the way down; the
		// author plate has its bottom-right corner at four fifths across and thirteen twentieths
		// down. With width 184 and height 240 the title plate starts at (36, 60) and the author
		// plate ends at (147, 156).
		int nameAreaStartX = width / 5;
		int nameAreaStartY = height / 4;
		int nameAreaWidth = toPixels(55 * widthScale);
		int nameAreaHeight = toPixels(31 * heightScale);
		int authorAreaEndX = width * 4 / 5;
		int authorAreaEndY = height * 13 / 20;
		int authorAreaWidth = toPixels(38 * widthScale);
		int authorAreaHeight = toPixels(13 * heightScale);

		nameBgRect.set(nameAreaStartX, nameAreaStartY, nameAreaStartX
				+ nameAreaWidth, nameAreaStartY + nameAreaHeight);
		authorBgRect.set(authorAreaEndX - authorAreaWidth, authorAreaEndY
				- authorAreaHeight, authorAreaEndX, authorAreaEndY);

		nameX = nameAreaStartX + toPixels(5 * widthScale);
		// The second title line is right-aligned against a point measured from the author plate's
		// right edge, not the title plate's.
		secondNameX = authorAreaEndX - toPixels(12 * widthScale);
		nameY = nameAreaStartY + toPixels(13 * heightScale);
		secondNameY = nameAreaStartY + toPixels(25 * heightScale);
		authorX = authorAreaEndX - toPixels(4 * widthScale);
		authorY = authorAreaEndY - toPixels(4 * heightScale);
		// The placeholder is rounded once here with the book_item_bg_radius dimension, whatever
		// roundCorners holds.
		placeholderCover = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_cover);
		if (placeholderCover != null) {
			placeholderCover = new BitmapRounder(context.getResources().getDimension(R.dimen.book_item_bg_radius)).transform(placeholderCover);
		}
	}

	public void setBookName(String argName) {
		bookName = argName;
	}

	/**
	 * Only covers decoded afterwards by loadCover or reloadCover honour this flag.
	 */
	public void setRoundCorners(boolean need) {
		roundCorners = need;
	}

	/**
	 * Compares the screen-size bits of screenLayout, so both large and extra-large layouts count.
	 */
	public boolean isLargeScreen(Context context)
	{
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	public void setAuthorName(String argName) {
		authorName = argName;
	}

	public void loadCover(String argPath) {
		if (!TextUtils.isEmpty(argPath)) {
			// A cached bitmap is used as it is, so its rounding reflects the roundCorners value
			// that applied when that path was first decoded.
			coverBitmap = BitmapCache.getInstance().getBitmap(argPath);
			if (coverBitmap == null) {
				// Decodes with sampling against the tile's pixel size.
				coverBitmap = AppUtils.getInstance().decodeSampledBitmap(argPath, width, height);
				if (coverBitmap != null && roundCorners) {
					coverBitmap = new BitmapRounder(context.getResources().getDimension(R.dimen.login_register_5)).transform(coverBitmap);
				}
				// The rounded result is stored under argPath, so a later loadCover for the same
				// path can take it from the cache without decoding.
				BitmapCache.getInstance().putBitmap(argPath, coverBitmap);
			}
		}
	}

	/**
	 * Forces a fresh decode: the cached bitmap for the path is recycled first, and the new bitmap
	 * is kept only in this drawable, not written back to the cache.
	 */
	public void reloadCover(String argPath) {
		if (!TextUtils.isEmpty(argPath)) {
			coverBitmap = BitmapCache.getInstance().getBitmap(argPath);
			if (coverBitmap != null) {
				if (coverBitmap.isRecycled() == false) {
					coverBitmap.recycle();
				}
			}
			coverBitmap = AppUtils.getInstance().decodeSampledBitmap(argPath, width, height);
			if (coverBitmap != null && roundCorners) {
				coverBitmap = new BitmapRounder(context.getResources().getDimension(R.dimen.login_register_5)).transform(coverBitmap);
			}
		}
	}


	@Override
	public void draw(Canvas canvas) {
		// coverRect spans the full tile, so the cover is stretched to width by height whatever its
		// own aspect ratio.
		coverRect.set(0, 0, width, height);
		// Falls back to the rounded placeholder whenever no cover has been loaded or decoding
		// returned null.
		canvas.drawBitmap(coverBitmap != null ? coverBitmap : placeholderCover, null, coverRect, null);
		canvas.drawBitmap(bookNameBg, null, nameBgRect, null);

		int nameOffsetX = nameX;
		int secondNameOffsetX = secondNameX;
		if (!TextUtils.isEmpty(bookName)) {
			// Names over four characters are split: e.g. "ABCDEFG" draws "ABCD" left-aligned at
			// (nameX, nameY) and "EFG" right-aligned ending at (secondNameX, secondNameY).
			if (bookName.length() > 4) {
				namePaint.setTextAlign(Align.LEFT);
				canvas.drawText(bookName.substring(0, 4), nameOffsetX, nameY,
						namePaint);
				// The alignment is set before each drawText because namePaint is shared by both
				// lines and by the short-name branch.
				namePaint.setTextAlign(Align.RIGHT);
				canvas.drawText(bookName.substring(4), secondNameOffsetX,
						secondNameY, namePaint);
			} else {
				namePaint.setTextAlign(Align.LEFT);
				canvas.drawText(bookName, nameOffsetX, nameY, namePaint);
			}
		}
		// The author plate and text are drawn after the cover and title, so they sit on top.
		canvas.drawBitmap(authorBg, null, authorBgRect, null);
		canvas.drawText(authorName, authorX, authorY, authorPaint);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}

}
