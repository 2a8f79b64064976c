/*
 * Draws one filled horizontal bar whose offset and length are set from outside. Each setter stores
 * its value and invalidates, so onDraw repaints the bar in its new place.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mxrcorp.dzyj.R;

public class MyScrollBar extends View {
    private Paint paint;
    private float lineLength;
    private float startPoint = 0.0f;

    public MyScrollBar(Context context) {
        this(context, null);
    }

    public MyScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        paint=new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height=getHeight();
        // The stroke is centered on y=0, so doubling the height lets its lower half fill the whole
        // view height. With height 6 the stroke spans -6 to 6, and the visible part is 0 to 6.
        paint.setStrokeWidth(2*height);
        // Runs from startPoint to startPoint+lineLength along the view's x axis, in pixels.
        canvas.drawLine(startPoint,0,startPoint+lineLength,0,paint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        //wrap_content
        if (wSpecMode == MeasureSpec.AT_MOST && hSpecMode == MeasureSpec.AT_MOST)
        {
            // wrap_content on both sides falls back to 20 by 20 pixels. When no branch matches,
            // both specs are exact and the size from super.onMeasure stands.
            setMeasuredDimension(20, 20);
        }
        else if (hSpecMode == MeasureSpec.UNSPECIFIED || hSpecMode == MeasureSpec.AT_MOST)//wrap_content
        {
            // A wrap_content height gives a bar 20 pixels tall at the offered width.
            setMeasuredDimension(wSpecSize, 20);
        }
        else if (wSpecMode == MeasureSpec.UNSPECIFIED || wSpecMode == MeasureSpec.AT_MOST)//wrap_content
        {
            setMeasuredDimension(20, hSpecSize);
        }
    }

    public void setLineLength(float length){
        lineLength=length;
        invalidate();
    }

    public void setStartPoint(float startPoint) {
        this.startPoint = startPoint;
        invalidate();
    }
}
