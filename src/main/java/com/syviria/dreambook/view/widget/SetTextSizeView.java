/*
 * Draws a horizontal slider with one stop per label, a thumb drawable over the current stop and
 * label text under each stop, and reports the chosen index when a touch ends. init reads the
 * attributes and builds the paints, and onSizeChanged turns the view width into evenly spaced stop
 * positions. onDraw and the touch handlers both read those positions, so the view must be laid out
 * before it draws or takes touches. Dragging moves the thumb freely and snaps it on release; a
 * short tap picks a nearby stop; setPosition changes the index from code without notifying the
 * listener.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syviria.dreambook.R;

import java.util.ArrayList;
import java.util.List;

public class SetTextSizeView extends View {

	private int lineColor = Color.GRAY;

	private int lineWidth = 2;

	private int highlightColor = Color.GRAY;

	private int highlightWidth = 20;

	private int circleColor = Color.GRAY;

	private int selectedCircleColor = Color.GRAY;

	private int circleRadius;

	private Paint linePaint;

	private Paint highlightPaint;

	private Paint circlePaint;

	private Drawable thumbDrawable;

	private CharSequence[] labels;

	private TextPaint labelPaint;

	private int labelTextSize;

	private int labelColor;

	/**
	 * Y of the label baseline, set in onSizeChanged so the text sits below the thumb and the
	 * offset gap.
	 */
	private int labelBaseline;

	private int labelOffset;

	/**
	 * X where the thumb was last drawn: either the clamped drag position or the x of the current
	 * stop.
	 */
	private float currentX;

	/**
	 * Index into both points and labels.
	 */
	private int currentPosition = 0;

	private float centerY;

	/**
	 * One stop per label, rebuilt on every size change; every y equals centerY.
	 */
	private List<Point> points;

	private int viewWidth;

	private int pointSpacing;

	private int firstPointX;

	private int lastPointX;

	float touchDownX = 0f;

	/**
	 * Set only when ACTION_DOWN lands within circleRadius of the current stop; cleared on
	 * ACTION_UP.
	 */
	private boolean dragging = false;

	private float dragX = 0;

	private OnPositionChangedListener positionListener;

	public SetTextSizeView(Context context) {
		this(context, null);
	}

	public SetTextSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		points = new ArrayList<Point>();
		init(context, attrs);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * 读取attrs一个属性
	 * 
	 * @param attr
	 * @param ta
	 */

	private void readAttribute(int attr, TypedArray ta) {

		// The fallbacks here apply only when a present attribute can't be read; attributes absent
		// from XML keep the field initializers.
		if (attr == R.styleable.SetTextSizeView_tsiLineColor) {
			lineColor = ta.getColor(attr, Color.GRAY);
		} else if (attr == R.styleable.SetTextSizeView_tslLineWidth) {
			lineWidth = ta.getDimensionPixelSize(attr, 2);
		} else if (attr == R.styleable.SetTextSizeView_tsjHighlightColor) {
			highlightColor = ta.getColor(attr, Color.GRAY);
		} else if (attr == R.styleable.SetTextSizeView_tskHighlightWidth) {
			highlightWidth = ta.getDimensionPixelSize(attr, 2);
		} else if (attr == R.styleable.SetTextSizeView_tsaCircleColor) {
			circleColor = ta.getColor(attr, Color.GRAY);
		} else if (attr == R.styleable.SetTextSizeView_tsbCircleRadius) {
			circleRadius = ta.getDimensionPixelSize(attr, 20);
		} else if (attr == R.styleable.SetTextSizeView_tscSelectedCircleColor) {
			selectedCircleColor = ta.getColor(attr, Color.GRAY);

		} else if (attr == R.styleable.SetTextSizeView_tshLabels) {
			labels = ta.getTextArray(attr);
		} else if (attr == R.styleable.SetTextSizeView_tsfLabelColor) {
			labelColor = ta.getColor(attr, Color.GRAY);
		} else if (attr == R.styleable.SetTextSizeView_tsgLabelTextSize) {
			labelTextSize = ta.getDimensionPixelSize(attr, 20);
		} else if (attr == R.styleable.SetTextSizeView_tsdThumb) {
			thumbDrawable = ta.getDrawable(attr);
		} else if (attr == R.styleable.SetTextSizeView_tseLabelOffset) {
			labelOffset = ta.getDimensionPixelSize(attr, 0);
		}
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SetTextSizeView);
		int n = a.getIndexCount();
		// 缩略图和labels是必选的
		if (!a.hasValue(R.styleable.SetTextSizeView_tsdThumb)
				|| !a.hasValue(R.styleable.SetTextSizeView_tshLabels)) {
			throw new RuntimeException("need set image and labels attr");
		}

		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			readAttribute(attr, a);
		}
		a.recycle();
		// 初始化线的画笔
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(lineColor);
		linePaint.setStyle(Style.FILL_AND_STROKE);
		linePaint.setStrokeWidth(lineWidth);
		// 初始化当前选中的线
		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(highlightColor);
		highlightPaint.setStyle(Style.FILL_AND_STROKE);
		highlightPaint.setStrokeWidth(highlightWidth);
		// 初始化标示点
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Style.FILL);
		// 初始化标示点labels文字
		labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setColor(labelColor);
		labelPaint.setTextAlign(Align.CENTER);
	}

	/**
	 * Reads points, so onSizeChanged must already have filled it.
	 */
	private boolean isNearCurrentPoint(float x) {
		Point point = points.get(currentPosition);
		return Math.abs(point.x - x) < circleRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = points.size();
		float tempX = 0f;
		// Clamps the drag to [circleRadius, viewWidth - circleRadius]; e.g. with width 500 and
		// radius 20, a dragX of 10 becomes 20 and 495 becomes 480.
		if (dragging) {
			if (dragX < circleRadius) {
				dragX = circleRadius;
			}

			if (dragX > viewWidth - circleRadius) {
				dragX = viewWidth - circleRadius;
			}

			tempX = dragX;
		} else {
			tempX = points.get(currentPosition).x;
		}
		currentX = tempX;

		// At or left of the first stop the whole track is plain, at or right of the last it is
		// fully highlighted, and otherwise it splits at currentX.
		if (currentX <= firstPointX) {
			canvas.drawLine(firstPointX, centerY, lastPointX, centerY,
					linePaint);
		} else if (currentX >= lastPointX) {
			canvas.drawLine(firstPointX, centerY, lastPointX, centerY,
					highlightPaint);
		} else {
			canvas.drawLine(firstPointX, centerY, currentX, centerY,
					highlightPaint);
			canvas.drawLine(currentX, centerY, lastPointX, centerY, linePaint);
		}

		// 绘制标示点和文字
		for (int i = 0; i < size; i++) {
			Point p = points.get(i);

			// Only stops strictly left of the thumb are marked selected; the stop under a resting
			// thumb keeps circleColor.
			if (currentX > p.x) {
				circlePaint.setColor(selectedCircleColor);
			} else {
				circlePaint.setColor(circleColor);
			}
			canvas.drawCircle(p.x, p.y, circleRadius, circlePaint);
			canvas.drawText(labels[i].toString(), p.x, labelBaseline, labelPaint);
		}

		// 在当前位置绘制缩略图
		thumbDrawable.setBounds(
				(int) (currentX - thumbDrawable.getIntrinsicWidth() / 2),
				getPaddingTop() + 0,
				(int) (currentX + thumbDrawable.getIntrinsicWidth() / 2),
				getPaddingTop() + thumbDrawable.getIntrinsicHeight());
		thumbDrawable.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int desiredHeight;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Under wrap_content or an unspecified height (a scroll container) the height is the thumb
		// plus one label line plus labelOffset. Padding is added in every mode, including on top of
		// an exact size.
		if (heightMode == MeasureSpec.AT_MOST
				|| heightMode == MeasureSpec.UNSPECIFIED) {
			desiredHeight = (int) (thumbDrawable.getIntrinsicHeight()
					+ labelPaint.getFontMetrics().descent
					- labelPaint.getFontMetrics().ascent + labelOffset);
		} else {
			desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
		// The width is taken from the spec whatever its mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				desiredHeight + getPaddingBottom() + getPaddingTop());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		// The track runs through the vertical middle of the thumb.
		centerY = getPaddingTop() + thumbDrawable.getIntrinsicHeight() / 2;
		int pointCount = labels.length;
		int thumbWidth = thumbDrawable.getIntrinsicWidth() / 2;
		int labelWidth = (int) (labelPaint.measureText(labels[0], 0,
				labels[0].length()) / 2);
		// Each end is inset by the largest of half the end label's width, the circle radius and
		// half the thumb width, so none is clipped; e.g. 30, 20 and 25 give paddingLeft + 30.
		firstPointX = getPaddingLeft()
				+ Math.max(Math.max(labelWidth, circleRadius), thumbWidth);

		labelWidth = (int) (labelPaint.measureText(labels[pointCount - 1], 0,
				labels[pointCount - 1].length()) / 2);
		lastPointX = w
				- getPaddingRight()
				- Math.max(Math.max(labelWidth, circleRadius), thumbWidth);

		// 计算每个标示点的位置
		pointSpacing = (lastPointX - firstPointX) / (pointCount - 1);

		// The spacing is truncated by integer division, so the loop resets lastPointX to the last
		// stop actually placed; e.g. first 30, last 470 and 4 labels give a spacing of 146, stops
		// at 30, 176, 322 and 468, and lastPointX 468. A single label makes the divisor zero, and
		// the division then throws ArithmeticException.
		points.clear();
		for (int i = 0; i < pointCount; i++) {
			int pointX = firstPointX + pointSpacing * i;
			if (i == 0) {
				firstPointX = pointX;
			} else if (i == pointCount - 1) {
				lastPointX = pointX;
			}

			points.add(new Point(pointX, (int) centerY));
		}

		// Font ascent is negative, so subtracting it drops the baseline by the text height below
		// the thumb plus labelOffset.
		labelBaseline = (int) (getPaddingTop()
				+ thumbDrawable.getIntrinsicHeight() + labelOffset - labelPaint
				.getFontMetrics().ascent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event so the view keeps receiving the rest of the gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			dragging = isNearCurrentPoint(touchDownX);
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				dragX = event.getX();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			dragX = 0;
			float touchUpX = event.getX();
			Point point = null;

			// A drag snaps to the stop within half a spacing of the release point. Otherwise, a
			// press that moved less than 30 px counts as a tap and picks a stop within 30 px. When
			// nothing matches, currentPosition is unchanged.
			if (dragging) {
				point = findPointAt(touchUpX);

			} else if (Math.abs(touchDownX - touchUpX) < 30) {
				point = findNearestPoint(touchUpX);
			}

			// The redraw runs after dragging is cleared below, so the thumb is drawn at
			// points[currentPosition] rather than at the drag position.
			if (point != null || dragging) {
				invalidate();
			}
			// Called on every release, even when the position did not change.
			if(positionListener!=null){
				positionListener.onPositionChanged(currentPosition);
			}
			touchDownX = 0;
			dragging = false;
			break;

		}
		return true;
	}

	/**
	 * 查找当前滑动最终到达的位置
	 */
	private Point findPointAt(float x) {
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			// Half the spacing is truncated; with a spacing of 146 the window is 73 px on each
			// side, so a release between two stops always matches one of them.
			if (Math.abs(p.x - x) < pointSpacing / 2) {
				currentPosition = i;
				return p;
			}

		}
		return null;
	}

	/**
	 * Uses a fixed 30 px window and returns the first stop in order that matches.
	 */
	private Point findNearestPoint(float x) {
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			if (Math.abs(p.x - x) < 30) {
				currentPosition = i;
				return p;
			}
		}
		return null;
	}

	public void setOnPointResultListener(OnPositionChangedListener l) {
		positionListener = l;
	}

	/**
	 * Ignores calls made before labels exist, calls for the current index and indices outside the
	 * label range; it never calls the listener.
	 */
	public void setPosition(int position) {
		if(labels == null){
			return;
		}
		
		if (position == currentPosition) {
			return;
		}

		if (position < 0 || position >= labels.length) {
			return;
		}
		currentPosition = position;
		invalidate();
	}

	/**
	 * Receives the index of the selected label.
	 */
	public interface OnPositionChangedListener {
		public void onPositionChanged(int position);
	}

}
