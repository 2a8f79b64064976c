package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The face-record countdown: an arc that fills as the recording's seconds (0 to 60) pass.
 */
public class OvalProgressBar extends View {

	private static final int MAX = 60;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int mProgress = 0;

	public OvalProgressBar(Context context) {
		this(context, null);
	}

	public OvalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.RED);
	}

	/** May be called from any thread; the arc is redrawn on the UI thread. */
	public void setmProgressInUiThread(int progress) {
		mProgress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		oval.set(3, 3, getWidth() - 3, getHeight() - 3);
		canvas.drawArc(oval, -90, 360f * mProgress / MAX, false, paint);
	}
}
