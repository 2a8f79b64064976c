/*
 * Draws five stars side by side and fills them up to the current level, clipping the filled colour
 * so that part of a star can show. setStarLevel takes levels in half steps. Touch sets whole stars
 * from the finger's x position, and does so only while a grade listener is set and the view is
 * enabled. The level is kept only in the view, and getFillStars reads back its whole part.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars showing a level from 0 to 5 in half steps. A listener set with
 * setOnFinishGradeListener makes it a grading control: touching it sets the level, and lifting
 * the finger reports the grade.
 */
public class StarView extends View {

    private static final int STAR_COUNT = 5;

    public interface OnGradeFinished {
        void onGradeFinished();
    }

    /**
     * Always within 0 to 5. It moves in half steps when set from code and in whole steps when set
     * by touch.
     */
    private float level = 0;
    private OnGradeFinished gradeListener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    public StarView(Context context) {
        this(context, null);
    }

    public StarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillPaint.setColor(Color.rgb(0xFF, 0xB4, 0x00));
        emptyPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
    }

    /** Shows the level, rounded down to a half star and kept within 0 to 5. */
    public void setStarLevel(Context context, float level) {
        // For 3.7, floor(7.4) / 2 = 3.5. A value of 6 becomes 5 and a value of -1 becomes 0.
        this.level = Math.max(0, Math.min(STAR_COUNT, (float) Math.floor(level * 2) / 2));
        invalidate();
    }

    /** The number of whole stars filled. */
    public int getFillStars() {
        // The cast drops any half, so a level of 3.5 gives 3.
        return (int) level;
    }

    public void setOnFinishGradeListener(OnGradeFinished listener) {
        gradeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, or while disabled, the view handles touch like a plain View and the
        // level cannot change by touch.
        if (gradeListener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setLevelAt(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                setLevelAt(event.getX());
                gradeListener.onGradeFinished();
                return true;
            default:
                // Other actions are still consumed, so the view keeps getting the gesture.
                return true;
        }
    }

    private void setLevelAt(float x) {
        float starWidth = (float) getWidth() / STAR_COUNT;
        // With a width of 500 each star is 100 wide. At x = 250, ceil(2.5) gives 3 stars; x = 0
        // gives 0, and an x beyond the end gives 5.
        level = starWidth <= 0 ? 0 : Math.max(0, Math.min(STAR_COUNT, (float) Math.ceil(x / starWidth)));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each star wants a 16 dp square, so the wanted width is five times the wanted height.
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STAR_COUNT, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float starWidth = (float) getWidth() / STAR_COUNT;
        // The radius fits the star in both its slot width and the view height.
        float radius = Math.min(starWidth, getHeight()) / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float cx = starWidth * i + starWidth / 2f;
            float cy = getHeight() / 2f;
            buildStar(cx, cy, radius);
            canvas.drawPath(starPath, emptyPaint);
            // The part of star i to fill. With a level of 3.5, star 3 gets 0.5, so only the left
            // half of its bounding square is painted over the grey star.
            float filled = Math.max(0, Math.min(1, level - i));
            if (filled > 0) {
                canvas.save();
                canvas.clipRect(cx - radius, 0, cx - radius + 2 * radius * filled, getHeight());
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float cx, float cy, float radius) {
        starPath.reset();
        for (int p = 0; p < 10; p++) {
            // The points start straight up and step 36 degrees, alternating between the outer
            // radius and 0.45 of it, which gives ten points and five tips. y is subtracted because
            // canvas y grows downward.
            double angle = Math.PI / 2 + p * Math.PI / 5;
            float r = p % 2 == 0 ? radius : radius * 0.45f;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy - (float) (r * Math.sin(angle));
            if (p == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }
}
