/*
 * Draws a book's transfer status on the shelf as a filled disc with a clockwise progress arc from
 * the top, a caption and an icon, all chosen by the state code stored through setState. onDraw
 * picks the drawable and string for the current state, and drawProgressRing paints them around the
 * view's centre with a radius of half the progress_width dimension. State 4 instead fills the
 * whole view with a rounded rectangle, and codes with no case draw nothing. setState and
 * setProgress only store values, so the picture changes on the next redraw the caller triggers.
 * initPaints runs from every constructor because onDraw relies on the paints, arcRect and
 * dimensions it prepares.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.R;

public class ShelfBookProgress extends View {
    private final String shadowColor = "#88000000";
    private final String maskColor = "#E6333333";

    private Drawable icon;
    /**
     * Percent of the ring to fill; drawProgressRing turns it into degrees, so the default 70 gives
     * a 252-degree arc.
     */
    private float progress = 70;

    private int progressWidth;
    private int cornerRadius;
    private int arcStrokeWidth;

    private int cornerRadiusLarge;
    private int pausePadding;

    private int waitLongSize;
    private int waitShortSize;
    private int pauseLongSize;
    private int pauseShortSize;
    private int pauseSpace;
    private int pauseSpaceDefault;
    /**
     * Status code read by onDraw: -5, -2, 0, 1 and 2 draw the ring, 4 draws the rounded rectangle,
     * and any other value draws nothing. The default 1 selects the pause icon and text.
     */
    private int state = 1;
    /**
     * Only consulted when state is 2, where a value of 2 switches the icon and text from
     * downloading to uploading.
     */
    private int subState = 0;

    private Paint backPaint;
    private Paint maskPaint;
    private Paint textPaint;

    private RectF arcRect;
    private Path path;
    private Paint arcPaint;

    public ShelfBookProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public ShelfBookProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ShelfBookProgress(Context context) {
        super(context);
        initPaints();
    }

    public void initPaints() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        path = new Path();
        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setAntiAlias(true);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(Color.parseColor(shadowColor));
        backPaint.setStrokeWidth(1);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.parseColor(maskColor));
        maskPaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(1);
        textPaint.setTextSize(30f);
        textPaint.setTextAlign(Paint.Align.CENTER);


        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(5);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);

        arcRect = new RectF();


        // Diameter of the disc. onDraw halves it for the radius, so the ring's size comes from
        // this dimension rather than from the view's measured size.
        progressWidth = (int) getResources().getDimension(R.dimen.progress_width);
        cornerRadius = (int) getResources().getDimension(R.dimen.login_register_2_5);
        arcStrokeWidth = (int) getResources().getDimension(R.dimen.progress_width);

        cornerRadiusLarge = (int) getResources().getDimension(R.dimen.login_register_6);

        pausePadding = (int) getResources().getDimension(R.dimen.progress_pause_padding);
        waitLongSize = (int) getResources().getDimension(R.dimen.progress_wait_long);
        waitShortSize = (int) getResources().getDimension(R.dimen.progress_wait_sort);
        pauseLongSize = (int) getResources().getDimension(R.dimen.progress_pause_long);
        pauseShortSize = (int) getResources().getDimension(R.dimen.progress_pause_sort);
        pauseSpace = (int) getResources().getDimension(R.dimen.progress_pause_space);
        // pauseSpaceDefault is the unit drawProgressRing uses to inset the arc and to offset the
        // caption and the icon from the centre.
        pauseSpaceDefault = (int) getResources().getDimension(R.dimen.progress_pause_space);
    }

    public void setState(int state, int subState) {
        this.state = state;
        this.subState = subState;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds are rebuilt on every draw from the current size; integer division puts the
        // centre at 50 for a width of 101.
        ProgressBounds bound = new ProgressBounds();
        bound.width = getWidth();
        bound.height = getHeight();
        bound.centerX = getWidth() / 2;
        bound.centerY = getHeight() / 2;
        bound.radius = progressWidth / 2;

        String text = "";
        switch (state) {
            case -5:
                // 解压中
                icon = getResources().getDrawable(R.drawable.icon_book_zip);
                text = getResources().getString(R.string.zip_text);
                drawProgressRing(canvas, bound, text, icon);
                break;
            case -2:
                // 更新中
                icon = getResources().getDrawable(R.drawable.icon_book_update);
                text = getResources().getString(R.string.update);
                // Updating forces an empty ring, and progress stays 0 for later states until
                // setProgress stores a new value.
                progress = 0;
                drawProgressRing(canvas, bound, text, icon);
                break;
            case 0:
                // 等待中
                icon = getResources().getDrawable(R.drawable.wait_down);
                text = getResources().getString(R.string.wait);
                drawProgressRing(canvas, bound, text, icon);
                break;
            case 2:
                // 下载中
                if (subState == 2) {
                    icon = getResources().getDrawable(R.drawable.icon_book_upload);
                    text = getResources().getString(R.string.state_uploading);
                } else {
                    icon = getResources().getDrawable(R.drawable.continue_down);
                    text = getResources().getString(R.string.state_downloading);
                }
                drawProgressRing(canvas, bound, text, icon);
                break;
            case 1:
                // 暂停
                icon = getResources().getDrawable(R.drawable.stop_down_book);
                text = getResources().getString(R.string.pause);
                drawProgressRing(canvas, bound, text, icon);
                break;
            case 4:
                // State 4 covers the full view with one rounded rectangle of cornerRadius, with no
                // disc, arc, text or icon.
                arcRect.set(0, 0, bound.width, bound.height);
                canvas.drawRoundRect(arcRect, cornerRadius, cornerRadius, backPaint);
                break;
            default:
                break;
        }
    }

    private void drawProgressRing(Canvas canvas, ProgressBounds bound, String text, Drawable icon) {
        canvas.save();
        // 背景
        canvas.drawCircle(bound.centerX, bound.centerY, bound.radius, maskPaint);
        // 画圆圈
        arcRect.set(bound.centerX - bound.radius + pauseSpaceDefault,
                bound.centerY - bound.radius + pauseSpaceDefault,
                bound.centerX + bound.radius - pauseSpaceDefault,
                bound.centerY + bound.radius - pauseSpaceDefault);
        // The arc's box is inset by pauseSpaceDefault on every side so the ring sits inside the
        // filled disc. Percent becomes degrees here: 25 gives 90 and 100 gives a full circle.
        float moveAngle = progress * 360 / 100;
        // Starting at -90 puts the arc's origin at twelve o'clock and a positive sweep runs
        // clockwise; useCenter false strokes only the curve.
        canvas.drawArc(arcRect, -90, moveAngle, false, arcPaint);
        // 画文字
        canvas.drawText(text, bound.centerX, bound.centerY + bound.radius / 2 + pauseSpaceDefault * 2, textPaint);
        // 画图标
        icon.setBounds(bound.centerX - bound.radius / 2, bound.centerY - bound.radius / 2 - pauseSpaceDefault * 3,
                bound.centerX + bound.radius / 2, bound.centerY + pauseSpaceDefault * 3);
        // The bounds set above centre the icon horizontally at half the radius wide and run it
        // from radius/2 plus three insets above the centre to three insets below, which keeps it
        // above the caption drawn at radius/2 plus two insets below the centre.
        icon.draw(canvas);
        canvas.restore();
    }


    /**
     * Only stores the percent; the ring reflects it the next time the view is drawn.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Holder for one draw pass: onDraw fills in the view size, centre and radius and hands them to
     * drawProgressRing.
     */
    class ProgressBounds {
        int width;
        int height;
        int centerX;
        int centerY;
        int radius;
    }
}
