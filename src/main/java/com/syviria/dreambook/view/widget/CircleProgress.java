/*
 * An image view that shows a book's download state: a bitmap for each state, or while downloading
 * a progress arc with a percentage label. Callers drive it through setStateType and setProgress or
 * setMainProgress, and each of these invalidates so that onDraw picks the picture from stateType
 * and the ratio mainProgress/maxProgress. onSizeChanged has CircleAttribute compute two arc
 * rectangles, its own and the view's arcRect field, and onDraw chooses between them by whether a
 * background is present. ProgressAnimator raises mainProgress by one per handler message until it
 * reaches maxProgress, and it is stopped together with its Timer when the view detaches.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.EditBooksActivity;
import com.syviria.dreambook.activity.MainManageActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CircleProgress extends AppCompatImageView {
	 /**
	  * Captured from getBackground in onMeasure; whether it is null decides which drawing branch
	  * onDraw takes in the downloading state.
	  */
	 private Drawable backgroundDrawable;
	 private Context context = null;
	 private Bitmap downloadBitmap = null;
	 private Bitmap downloadingBitmap = null;
	 private Bitmap waitBitmap = null;
	 private Bitmap pauseBitmap = null;
	 private Bitmap goReadBitmap = null;
	 /**
	  * Outer arc rectangle, inset by a full stroke width and used only when there is no
	  * background; updateBounds creates it, so it is null until the first size change.
	  */
	 private RectF arcRect = null;
	 private int strokeWidth = 0;
	 private int stateType = -1;//-1 初始状态  0 等待 1 暂停 2 正在下载 3 可以阅读（已下载）
	 /**
	  * Denominator of the drawn ratio and upper clamp for setMainProgress and setSubProgress; 100
	  * unless the cpf_max attribute or ProgressAnimator.stop changes it.
	  */
	 private int maxProgress;
	
	/*
	 * 圆弧数据
	 */
	private float mainProgress;

	/*
	 * ring数据
	 */
	private int subProgress;

	/*
	 * 圆弧Style
	 */
	private CircleAttribute circleAttribute;

	/*
	 * 文字Style
	 */
	private int textSize;
	private int textColor;

	/*
	 * 缓慢调动器
	 */
	private ProgressAnimator progressAnimator;

	/**
	 * 圆弧样式类
	 */
	public class CircleAttribute {
		/**
		 * Inner arc rectangle, inset by half a stroke so the stroke's outer edge meets the
		 * padding; the ring and progress arc use it when a background exists.
		 */
		public RectF arcRect = new RectF();
		public boolean filled = true;
		public int color = 0xffffcc00;
		public float padding = 0;
		public Paint fillPaint;
		public Paint ringPaint;
		public Paint textPaint;

		/**
		 * -90 puts the start at 12 o'clock, and positive sweeps run clockwise from there.
		 */
		public int startAngle = -90;

		/**
		 * init builds this before any attributes are parsed, so the fill and ring paints take the
		 * outer strokeWidth as it is then, 0 on a fresh view.
		 */
		public CircleAttribute() {
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setStrokeWidth(strokeWidth);
			fillPaint.setColor(color);
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setStyle(Paint.Style.FILL);
			/**
			 * 空心圆圆环 画原色
			 */
			ringPaint = new Paint();
			ringPaint.setAntiAlias(true);
			ringPaint.setStyle(Paint.Style.FILL);
			ringPaint.setStrokeWidth(strokeWidth);
			ringPaint.setColor(Color.argb(150, 222, 219, 219));
		}

		/**
		 * Applies the given width to both arc paints and also refreshes the text size from the
		 * outer textSize field.
		 */
		public void setStrokeWidth(float strokeWidth) {
			fillPaint.setStrokeWidth(strokeWidth);
			textPaint.setTextSize(textSize);
			ringPaint.setStrokeWidth(strokeWidth);

		}

		public void setRingColor(int color) {
			ringPaint.setColor(color);
		}

		/**
		 * 更新
		 * @param width
		 * @param height
		 */
		public void updateBounds(int width, int height) {
			int paddingLeft;
			int paddingRight;
			int paddingTop;
			int paddingBottom;

			// A padding of 0 means the view's own padding is used on each side; otherwise the
			// single padding value applies to all four sides. Example: width 100, no padding,
			// stroke 10 gives the inner rect 5..95 and the outer 10..90; strokeWidth/2 is integer
			// division, so a stroke of 9 insets by 4.
			if (padding == 0) {
				paddingLeft = getPaddingLeft();
				paddingRight = getPaddingRight();
				paddingTop = getPaddingTop();
				paddingBottom = getPaddingBottom();
				arcRect.set(paddingLeft+strokeWidth/2, paddingTop+strokeWidth/2,
						width - strokeWidth/2 - paddingRight,
						height - strokeWidth/2 - paddingBottom);
				if (CircleProgress.this.arcRect == null) {
					CircleProgress.this.arcRect = new RectF();
				}
				CircleProgress.this.arcRect.set(paddingLeft+strokeWidth, paddingTop+strokeWidth,
						width - strokeWidth - paddingRight, height - strokeWidth - paddingBottom);
				
			} else {
				float pad = padding;
				arcRect.set(pad+strokeWidth/2, pad+strokeWidth/2, width - strokeWidth/2 - pad, height
						- strokeWidth/2 - pad);
				CircleProgress.this.arcRect = new RectF(CircleProgress.this.getLeft(),
						CircleProgress.this.getTop(),
						CircleProgress.this.getRight(),
						CircleProgress.this.getBottom());
				CircleProgress.this.arcRect.set(pad+strokeWidth, pad+strokeWidth, width - strokeWidth - pad,
						height - strokeWidth - pad);
			}
		}

		/**
		 * onDraw passes this same flag to drawArc as useCenter, so filled draws wedges while
		 * unfilled draws an outline of the stroke width.
		 */
		public void setFilled(boolean filled) {
			this.filled = filled;
			if (filled) {
				fillPaint.setStyle(Paint.Style.FILL);
				ringPaint.setStyle(Paint.Style.FILL);
			} else {
				fillPaint.setStyle(Paint.Style.STROKE);
				ringPaint.setStyle(Paint.Style.STROKE);
			}
		}

		/**
		 * Also copies the outer textColor into the text paint, so the label colour follows
		 * textColor rather than the given colour.
		 */
		public void setFillColor(int color) {
			fillPaint.setColor(color);
			textPaint.setColor(textColor);
		}
	}


	/**
	 * 进度动画类
	 */
	class ProgressAnimator {
		public Timer timer;
		public AnimatorTask task;
		public boolean running;
		public int endProgress;
		public int interval;
		public float currentProgress;


		public ProgressAnimator() {
			running = false;
			timer = new Timer();
			endProgress = 0;
			interval = 50;
			currentProgress = 0;
		}

		/**
		 * Does nothing unless running. Copies endProgress into the view's maxProgress, which
		 * changes the denominator of later drawings, and pushes the current step before cancelling
		 * the task.
		 */
		public synchronized void stop() {
			if (!running)
				return;
			running = false;
			maxProgress = endProgress;
			setMainProgress((int) currentProgress);
			if (task != null) {
				task.cancel();
				task = null;
			}
		}

		/**
		 * 定时task
		 */
		class AnimatorTask extends TimerTask {
			ProgressAnimator animator;

			@Override
			public void run() {
				// 16 is the only message code handleMessage reacts to.
				animator.handler.obtainMessage(16).sendToTarget();
			}
		}

		/**
		 * Handler
		 */
		public Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 16:
					if (!running)
						return;
					// Example: with maxProgress 100 and currentProgress at 99, this step reaches
					// 100, draws it, and stop ends the run.
					currentProgress += 1;
					setMainProgress((int) currentProgress);
					if (currentProgress >= maxProgress) {
						stop();
					}
					break;
				}
			}
		};

	}

	public CircleProgress(Context context) {
		super(context);
		init(context);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		// Attributes are read after init, so they override init's defaults; missing ones fall back
		// to max 100, filled, stroke 10, text size 18 and the white colour resource for text.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		maxProgress = typedArray.getInteger(R.styleable.CircleProgressBar_cpf_max, 100);

		boolean filled = typedArray.getBoolean(R.styleable.CircleProgressBar_cpe_fill, true);
		strokeWidth = (int) (typedArray.getDimension(R.styleable.CircleProgressBar_cpd_strokeWidth, 10));
		circleAttribute.setFilled(filled);
		textSize = (int) typedArray.getDimension(R.styleable.CircleProgressBar_cph_textSize, 18);
		circleAttribute.textPaint.setTextSize(textSize);
		textColor = typedArray.getColor(R.styleable.CircleProgressBar_cpg_textColor, context.getResources().getColor(R.color.white));
		// Only the unfilled style pushes the parsed stroke width into the paints; filled paints
		// keep the width they were built with.
		if (!filled) {
			circleAttribute.setStrokeWidth(strokeWidth);
		}

		int ringColor = typedArray.getColor(R.styleable.CircleProgressBar_cpb_ringColor, -1);
		circleAttribute.setRingColor(ringColor);

		int fillColor = typedArray.getColor(R.styleable.CircleProgressBar_cpc_fillColor, 0xffffcc00);
		circleAttribute.setFillColor(fillColor);
		// Takes effect at the next onSizeChanged, when updateBounds reads it.
		circleAttribute.padding = typedArray.getDimension(R.styleable.CircleProgressBar_cpa_padding, 0f);
		typedArray.recycle();
	}

	private void init(Context context) {
		this.context = context;
		circleAttribute = new CircleAttribute();
		progressAnimator = new ProgressAnimator();
		maxProgress = 100;
		// BooksActivity hosts get the plain icon set; every other host gets the blue variants.
		if (context instanceof BooksActivity) {
			this.downloadBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.icon_download);
			this.downloadingBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.icon_downloading);
			this.pauseBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_pause);
			this.waitBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_wait);
			this.goReadBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_go_read);
		} else {
			this.downloadBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.icon_download_blue);
			this.downloadingBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.icon_downloading_blue);
			this.pauseBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_pause_blue);
			this.waitBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_wait_blue);
			this.goReadBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_go_read_blue);
		}
	}

	/**
	 * 圆弧样式
	 */
	public CircleAttribute getCircleAttribute() {
		return circleAttribute;
	}

	/**
	 * 获取进度
	 * 
	 * @return
	 */
	public synchronized float getMainProgress() {
		return mainProgress;
	}

	/**
	 * 获取次进度
	 * 
	 */
	public synchronized int getSubProgress() {
		return subProgress;
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint paint = circleAttribute.textPaint;
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics m = paint.getFontMetrics();
		// The baseline centres the text box vertically. Example: height 100, top -20, bottom 5
		// gives textHeight 25 and y = 100 - 37.5 - 5 = 57.5, so the box spans 37.5..62.5 around
		// the middle at 50.
		float textHeight = m.bottom - m.top;
		float y = this.getHeight() - (this.getHeight() - textHeight) / 2
				- m.bottom;
		// Example: mainProgress 37.5 of max 100 gives ang 0.375 and a sweep of 135 degrees.
		float ang = (((float) this.mainProgress) / (float) this.maxProgress);
		float process = (ang * 360);
		// State 2 (downloading) draws arcs; every other state only swaps the image bitmap.
		if (stateType == 2) {
			// The ring-and-label layout needs both one of these four host activities and a
			// background; with a background under any other host, this state draws nothing extra.
			if ((context instanceof MainManageActivity
					|| context instanceof BookDetailActivity
					|| context instanceof BooksActivity
					|| context instanceof EditBooksActivity)
					&& backgroundDrawable != null) {
				// The full 360-degree ring is drawn first, so the progress arc drawn last lands on
				// top.
				canvas.drawArc(circleAttribute.arcRect, 0, 360f,
						circleAttribute.filled, circleAttribute.ringPaint);
				if (context instanceof MainManageActivity
						|| context instanceof BooksActivity
						|| context instanceof EditBooksActivity){
					String progress;
					// Below 100% one decimal is shown, e.g. 37.5%; at or above it the value is
					// truncated to a whole number, so the label reads 100% rather than 100.0%.
					if(ang < 1.0f){
						progress = String.format("%.1f%%", ang*100);
					}else{
						progress = (int)(ang * 100) + "%";
					}
					canvas.drawText(progress, this.getWidth() / 2.0f, y, paint);
				}else{
					// BookDetailActivity shows whole percents only, truncated, so 37.5 reads 37%.
					canvas.drawText((int) (ang * 100) + "%", this.getWidth() / 2.0f, y, paint);
				}
				canvas.drawArc(circleAttribute.arcRect,
						circleAttribute.startAngle, process,
						circleAttribute.filled, circleAttribute.fillPaint);
			} else if (backgroundDrawable == null) {
				// Without a background the downloading icon is the base image, and the arc uses
				// the outer rectangle inset by a full stroke.
				setImageBitmap(this.downloadingBitmap);
				canvas.drawArc(this.arcRect, circleAttribute.startAngle,
						process, circleAttribute.filled,
						circleAttribute.fillPaint);
			} else {
				return;
			}
		} else {
			Bitmap bitmap = null;
			if (stateType == 1) {
				bitmap = this.pauseBitmap;
			} else if (stateType == -1 || stateType == -2) {
				bitmap = this.downloadBitmap;
			} else if (stateType == 3) {
				bitmap = this.goReadBitmap;
			} else if (stateType == 0) {
				bitmap = this.waitBitmap;
			} else {
				return;
			}
			setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// A background fixes the width to its minimum width, and the height is resolved from that
		// same width, so the view aims to be square; e.g. min width 60 under an AT_MOST 200 spec
		// gives 60, under EXACTLY 48 gives 48.
		backgroundDrawable = this.getBackground();
		if (backgroundDrawable != null) {
			desiredWidth = backgroundDrawable.getMinimumWidth();// 背景大小
			backgroundDrawable.getMinimumHeight();
		}
		desiredHeight = resolveSize(desiredWidth, heightMeasureSpec);
		desiredWidth = resolveSize(desiredWidth, widthMeasureSpec);
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A Timer cancelled in onDetachedFromWindow cannot schedule again, so a reattached view
		// gets a fresh one.
		if (progressAnimator.timer == null) {
			progressAnimator.timer = new Timer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the animator first so its pending task is cancelled before the Timer itself.
		progressAnimator.stop();
		if (progressAnimator.timer != null) {
			progressAnimator.timer.cancel();
			progressAnimator.timer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputes both arc rectangles from the new size; the no-background branch of onDraw
		// needs this to have run, since the outer arcRect starts null.
		circleAttribute.updateBounds(w, h);
	}

	/**
	 * Clamps to [0, maxProgress]; with max 100, 130 stores 100 and -5 stores 0. stateType is left
	 * unchanged.
	 */
	public synchronized void setMainProgress(int mainProgress) {
		this.mainProgress = mainProgress;
		if (this.mainProgress < 0) {
			this.mainProgress = 0;
		}
		if (this.mainProgress > maxProgress) {
			this.mainProgress = maxProgress;
		}
		invalidate();
	}

	public void setPaintColor(int color) {
		circleAttribute.setFillColor(color);
	}

	/**
	 * Also switches to the downloading state and stores the value unclamped, keeping fractions.
	 */
	public synchronized void setProgress(float mainProgress) {
		stateType = 2;
		this.mainProgress = mainProgress;
		invalidate();
	}

	/**
	 * Values follow the field's legend: -1 initial, 0 waiting, 1 paused, 2 downloading, 3
	 * readable.
	 */
	public synchronized void setStateType(int stateType) {
		this.stateType = stateType;
		invalidate();
	}

	/**
	 * Clamped to [0, maxProgress] in the same way as setMainProgress.
	 */
	public synchronized void setSubProgress(int progress) {
		this.subProgress = progress;
		if (this.subProgress < 0) {
			this.subProgress = 0;
		}
		if (this.subProgress > maxProgress) {
			this.subProgress = maxProgress;
		}
		invalidate();
	}
}
