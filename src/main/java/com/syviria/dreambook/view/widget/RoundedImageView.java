/*
 * Shows the image clipped to a rounded rectangle and, when a border colour and a positive width
 * are both set, strokes a border of the same rounding over it. Each draw rebuilds the clip path
 * from the current size, lets ImageView draw inside that clip, then draws the border outside the
 * clip. The two setters only store their value and request a redraw; onDraw reads them.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside a rounded rectangle, with an optional border along its edge.
 */
public class RoundedImageView extends ImageView {

    /**
     * Set to 6 dp in the constructor and used for both corner radii of the clip and of the border;
     * for example, at a density of 2 it is 12 px.
     */
    private float cornerRadius;
    private float borderWidth = 0;
    private ColorStateList borderColor;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cornerRadius = 6 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /** A null colour draws no border. */
    public void setBorderColor(ColorStateList colors) {
        borderColor = colors;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shared RectF is reset to the full view each draw, because the border step below
        // shrinks it in place.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip covers only ImageView's own drawing, and restore removes it before the border,
        // so the border is not cut by the clip.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (borderColor != null && borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // The colour follows the view's current drawable state, such as pressed, and falls
            // back to the list's default colour.
            borderPaint.setColor(borderColor.getColorForState(getDrawableState(), borderColor.getDefaultColor()));
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the view; a 4 px border is inset by 2 px on each side.
            bounds.inset(borderWidth / 2, borderWidth / 2);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
        }
    }
}
