/*
 * Draws a scanner overlay: a square frame at a set position and size, with a colored mask over
 * everything outside it. The constructor reads the mask color, an optional frame image and the
 * frame geometry from XML attributes, then stores the default display's width and height. onDraw
 * either draws the frame image at the frame's top-left corner or draws a transparent rectangle
 * there, then paints the mask as four rectangles sized to the screen rather than to the view.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.syviria.dreambook.R;

public class ScannerView extends View {

	private int maskColor;

	private int imageResId;

	private int frameLeft;

	private int frameTop;

	private int frameSize;

	private Paint paint;

	// 屏幕宽
	private int screenWidth;

	// 屏幕高
	private int screenHeight;

	public ScannerView(Context context) {
		this(context, null);
	}

	public ScannerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScannerView, defStyle, 0);
		int n = ta.getIndexCount();
		// Only attributes actually set in XML are visited, so any of these five that is left out
		// keeps its field at 0; a missing mask color then gives a fully transparent mask, and a
		// missing image sends onDraw into the rectangle branch.
		for (int i = 0; i < n; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case R.styleable.ScannerView_sv_a_maskColor:
				maskColor = ta.getColor(attr,
						getResources().getColor(R.color.black_trans));
				break;
			case R.styleable.ScannerView_sv_b_scanImage:
				imageResId = ta.getResourceId(attr, 0);
				break;
			case R.styleable.ScannerView_sv_c_frameLeft:
				frameLeft = ta.getDimensionPixelSize(attr,
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 260,
								getResources().getDisplayMetrics()));
				break;
			case R.styleable.ScannerView_sv_d_frameTop:
				frameTop = ta.getDimensionPixelSize(attr,
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 260,
								getResources().getDisplayMetrics()));
				break;
			case R.styleable.ScannerView_sv_e_frameSize:
				frameSize = ta.getDimensionPixelSize(attr,
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 260,
								getResources().getDisplayMetrics()));
				break;
			}

		}

		ta.recycle();
		paint = new Paint();

		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 绘制出镂空框
		if (imageResId == 0) {
			paint.setColor(Color.TRANSPARENT);
			Rect rect = new Rect();
			rect.set(frameLeft, frameTop, frameLeft + frameSize, frameTop
					+ frameSize);
			canvas.drawRect(rect, paint);
		} else {
			// The resource is decoded again on every draw and placed at its own pixel size; it is
			// not scaled to frameSize.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					imageResId);
			canvas.drawBitmap(bitmap, frameLeft, frameTop, new Paint());
		}
		paint.setColor(maskColor);
		// Four bands: the full-width top band, left and right strips at frame height, and the
		// bottom band; e.g. on a 1080x1920 screen with the frame at 200,400 and size 600, they
		// cover y 0-400, x 0-200, x 800-1080 and y 1000-1920.
		canvas.drawRect(new Rect(0, 0, screenWidth, frameTop), paint);
		canvas.drawRect(new Rect(0, frameTop, frameLeft, frameTop + frameSize),
				paint);
		canvas.drawRect(new Rect(frameLeft + frameSize, frameTop, screenWidth,
				frameTop + frameSize), paint);
		canvas.drawRect(new Rect(0, frameTop + frameSize, screenWidth,
				screenHeight), paint);
	}

}
