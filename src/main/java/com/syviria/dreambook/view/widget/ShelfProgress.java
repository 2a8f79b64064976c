/*
 * Draws a circular progress ring inside the view's top-left square, whose side is the smaller of
 * width and height, starting at the top and sweeping clockwise by progress percent. A full-circle
 * track is painted underneath, but only after setBackColor has stored a non-zero colour resource.
 * The setters only change paints or the stored progress, so the ring updates when the view is next
 * drawn.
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

public class ShelfProgress extends View {
    private Paint progressPaint;
    private Paint backPaint;
    private float progress = 0;
    private RectF arcRect;
    private final int startAngle = -90;
    private final String defaultColor = "#FFFFFF";
    /**
     * Colour resource id of the track, not a colour value; 0 means no track is drawn.
     */
    private int backColor = 0;

    public ShelfProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public ShelfProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ShelfProgress(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        arcRect = new RectF();

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(Color.parseColor(defaultColor));
        progressPaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.login_register_2));
        progressPaint.setStyle(Paint.Style.STROKE);


        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(getResources().getColor(R.color.transparent));
        backPaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.login_register_2));
        backPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Despite its name this is the square's side length, so both arcs stay circular in a
        // non-square view.
        int minRadius = Math.min(getWidth(), getHeight());
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the square: for a 200 by 150 view with a 4 px stroke the box is (2, 2, 148, 148).
        float half = progressPaint.getStrokeWidth() / 2;
        arcRect.set(half,
                half,
                minRadius - half,
                minRadius - half);
        if (backColor != 0) {
            canvas.drawArc(arcRect, startAngle, 360, false, backPaint);
        }
        // Percent to degrees, clockwise from the top: 50 sweeps 180 degrees.
        canvas.drawArc(arcRect, startAngle, progress * 360 / 100, false, progressPaint);
    }

    /**
     * Takes a colour resource id, resolved here for the paint and also kept as the flag that turns
     * the track on.
     */
    public void setBackColor(int color) {
        this.backColor = color;
        backPaint.setColor(getResources().getColor(color));
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(getResources().getColor(color));
    }

    /**
     * width is a dimension resource id; both paints take it so the track and the progress arc keep
     * the same thickness.
     */
    public void setStrokeWidth(int width) {
        progressPaint.setStrokeWidth(getContext().getResources().getDimension(width));
        backPaint.setStrokeWidth(getContext().getResources().getDimension(width));
    }
}
