/*
 * Draws an integer as a row of digit bitmaps, one fixed 40×76 cell per character starting at the
 * canvas origin, with a horizontal line for a minus sign. draw turns the value into its decimal
 * text and maps each digit through getDigitResource to a drawable resource. setValue swaps the
 * number but does not invalidate, so the new value appears on the next draw. Bounds, alpha and
 * color filter are ignored.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.syviria.dreambook.R;

public class NumberDrawable extends Drawable {
    private Context mContext;
    private Paint paint;
    private int value;
    /**
     * Cell size in canvas pixels. Character i spans x from i*40 to (i+1)*40, so 205 takes up 120
     * by 76.
     */
    private int digitWidth = 40, digitHeight = 76;

    public NumberDrawable(Context context, int value) {
        this.value = value;
        this.mContext = context;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#dcdddd"));
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Called only with a single digit 0–9; any other value falls back to the zero image.
     */
    private int getDigitResource(int value) {
        int res = R.drawable.number_0;
        switch (value) {
            case 1: {
                res = R.drawable.number_1;
                break;
            }
            case 2: {
                res = R.drawable.number_2;
                break;
            }
            case 3: {
                res = R.drawable.number_3;
                break;
            }
            case 4: {
                res = R.drawable.number_4;
                break;
            }
            case 5: {
                res = R.drawable.number_5;
                break;
            }
            case 6: {
                res = R.drawable.number_6;
                break;
            }
            case 7: {
                res = R.drawable.number_7;
                break;
            }
            case 8: {
                res = R.drawable.number_8;
                break;
            }
            case 9: {
                res = R.drawable.number_9;
                break;
            }
        }
        return res;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void draw(Canvas canvas) {
        // A negative value puts '-' first; it is drawn as a line across the middle of its cell.
        // Each digit's bitmap is decoded again on every draw.
        String val = String.valueOf(value);
        // For -37 the text is "-37": cell 0 gets a line from (0,38) to (40,38), then digit 3 is
        // scaled into (40,0,80,76) and 7 into (80,0,120,76).
        for (int i = 0; i < val.length(); i++) {
            if (val.charAt(i) == '-') {
                canvas.drawLine(i * digitWidth, digitHeight / 2f, (i + 1) * digitWidth,
                        digitHeight / 2f, paint);
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(
                    mContext.getResources(), getDigitResource(Integer
                            .parseInt(val.substring(i, i + 1))));
            RectF dst = new RectF();
            dst.set(i * digitWidth, 0, (i + 1) * digitWidth, digitHeight);
            // A null source rect scales the whole bitmap into the cell, whatever the bitmap's own
            // size.
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, so the framework gets no opacity hint.
        return 0;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
