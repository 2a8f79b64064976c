/*
 * Draws a full grey ring and a coloured arc over it whose sweep is the stored rate times 360
 * degrees.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The practice result ring: a grey circle with an arc of the right-answer rate (0..1) over it.
 */
public class PracticeResultProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private int progressColor = Color.GREEN;

    public PracticeResultProgressBar(Context context) {
        super(context);
    }

    public PracticeResultProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float rate, int color) {
        // Rates outside 0..1 are clamped, so the arc never sweeps past a full turn or backwards.
        progress = Math.max(0f, Math.min(1f, rate));
        progressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is a tenth of the shorter side thick. The oval is inset by half of that so the
        // stroke stays inside the view: at 100×100 the stroke is 10 and the bounds run from 5 to
        // 95.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(progressColor);
        // -90 degrees starts the arc at the top, and it runs clockwise: a rate of 0.25 sweeps 90
        // degrees.
        canvas.drawArc(bounds, -90, progress * 360, false, paint);
    }
}
