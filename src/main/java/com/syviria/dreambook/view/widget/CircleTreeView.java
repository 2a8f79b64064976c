/*
 * A plain view that draws a grey stroked arc from 12 o'clock clockwise, covering progress percent
 * of a full circle; setProgress stores the value and redraws.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.R;

public class CircleTreeView extends View {

	private RectF arcRect;
	private Paint paint;
	/**
	 * Field initializers run before any constructor body, so initPaint already sees this width.
	 */
	private int strokeWidth = (int) (getResources().getDimension(R.dimen.login_register_5));
	private int progress = 0;

	public CircleTreeView(Context context) {
		super(context);
		initPaint();
	}

	public CircleTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CircleTreeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		arcRect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Uses the smaller side, anchored at the top-left, so the arc stays circular; the
		// half-stroke insets keep the stroke inside the view.
		if (width != height) {
			int min = Math.min(width, height);
			width = min;
			height = min;
		}
		arcRect.left = strokeWidth / 2;
		arcRect.top = strokeWidth / 2;
		arcRect.right = width - strokeWidth / 2;
		arcRect.bottom = height - strokeWidth / 2;
		paint.setColor(Color.parseColor("#999999"));
		// Example: progress 25 sweeps 90 degrees; the float cast keeps 33 at 118.8 rather than
		// truncating.
		canvas.drawArc(arcRect, -90, (float) progress / 100 * 360, false, paint);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
}
