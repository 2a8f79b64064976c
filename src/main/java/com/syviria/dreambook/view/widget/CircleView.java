/*
 * A view that draws one round-capped stroked arc, 8 dp wide, inside a rectangle the caller
 * supplies through setBounds, inset by 10 dp on each side. Start and sweep angles default to a
 * full circle from 0 degrees and can be changed, as can the colour. onDraw rebuilds the rectangle
 * from the stored bounds every time it runs.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.DensityUtil;

public class CircleView extends View {

	private int circleColor = -16776961;
	private Context context;
	private Paint paint;
	private RectF arcRect;
	private float startAngle = 0f;
	private float sweepAngle = 360f;
	/**
	 * All bounds are 0 until setBounds is called, and the 10 dp inset then yields an inverted
	 * rectangle.
	 */
	private float left=0f;
	private float top=0f;
	private float right=0f;
	private float bottom=0f;
	public CircleView(Context context) {
		super(context);
		this.context = context;
		initPaint();
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(DensityUtil.dpToPx(AppContextHolder.getAppContext(), 8.0f));
		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	private void drawCircle(Canvas canvas) {
			arcRect = new RectF(left+DensityUtil.dpToPx(AppContextHolder.getAppContext(), 10.0f), top+DensityUtil.dpToPx(AppContextHolder.getAppContext(), 10.0f), right-DensityUtil.dpToPx(AppContextHolder.getAppContext(), 10.0f), bottom-DensityUtil.dpToPx(AppContextHolder.getAppContext(), 10.0f));
			canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
	}
	/**
	 * Stores the bounds without invalidating, as the angle setters do too, so the change appears
	 * at the next draw.
	 */
	public void setBounds(float left,float top,float right,float bottom){
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCircle(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured size is the raw spec size whatever the mode, so wrap_content gets the full
		// size the parent offers.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	public void setCircleBackgroundColor(int color) {
		this.circleColor = color;
		// The colour goes straight into the paint and shows on the next draw.
		paint.setColor(circleColor);
	}
	public void setStartAngle(float startAngle){
		this.startAngle = startAngle;
	}
	public void setSweepAngle(float sweepAngle){
		this.sweepAngle = sweepAngle;
	}
}
