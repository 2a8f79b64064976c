/*
 * An image view that draws its bitmap clipped to a chat-bubble outline with a tail on the left or
 * right, plus a thin grey border. setImageDrawable rebuilds the outline from the drawable's
 * intrinsic size and decides whether the shaped drawing is used. onDraw then fills the outline
 * with a repeating BitmapShader of the bitmap and strokes it. While loading is set, a second
 * translucent layer is painted over the bubble. Images wider and taller than 100 dp skip the shape
 * and draw as a plain image.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.DensityUtil;

public class BubbleView extends AppCompatImageView{

    private Context context;
    private Paint fillPaint;// 填充画笔
    private Paint strokePaint;// 边画笔
    private Path  bubblePath;
    private int tailPosition = 0;// 小尾巴位置，0 左侧，1 右侧
    private BitmapShader shader;
    private boolean loading;// 是否正在发送中
    private boolean shaderEnabled = true;// 是否需要shader
    
    public BubbleView(Context context) {
        super(context);
        fillPaint = new Paint();
        strokePaint = new Paint();
        bubblePath = new Path();
        this.context=context;
    }
    
    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint();
        strokePaint = new Paint();
        bubblePath = new Path();
        
        this.context=context;
        // The defaults are a left tail and not loading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleView);
        tailPosition = a.getInteger(R.styleable.BubbleView_bva_tailPosition, 0);
        loading = a.getBoolean(R.styleable.BubbleView_bvb_loading, false);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
		//对于过大的气泡，不绘制shader
		if (!shaderEnabled) {
			super.onDraw(canvas);
			return;
		}
        // 获取bitmap
        BitmapDrawable drawable =  (BitmapDrawable) getDrawable();
        // The drawable must be a BitmapDrawable or null, or the cast above fails; with null, the
        // shader from an earlier bitmap stays in use.
        if(drawable != null){
            shader = new BitmapShader(drawable.getBitmap(), Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
        } 
        fillPaint.setAlpha(255);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(shader);
        canvas.drawPath(bubblePath, fillPaint);
        
        strokePaint.setStyle(Paint.Style.STROKE);
        // The border is a 1 px opaque light-grey stroke over the same path.
        strokePaint.setColor(0xffe7e7e7);
        strokePaint.setStrokeWidth(1);
        canvas.drawPath(bubblePath, strokePaint);
        
        if(loading && drawable != null){
            fillPaint.setAlpha(153);
            // Alpha 153 is 60% of 255. A fresh same-size bitmap is created on every draw, and the
            // layer is skipped while there is no drawable.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getBitmap().getWidth(),drawable.getBitmap().getHeight(), Bitmap.Config.RGB_565);
            fillPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT , Shader.TileMode.REPEAT));
            canvas.drawPath(bubblePath, fillPaint);
        }
       
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            // condense is 0.5 dp in pixels, so each n*condense below is about n/2 dp, e.g.
            // 18*condense is about 9 dp.
            int condense = DensityUtil.dip2px(context, 0.5f);
            int bmpWidth = drawable.getIntrinsicWidth();
            int bmpHeight = drawable.getIntrinsicHeight();
            // The plain drawing is used only when both sides exceed this; an image 150 dp wide by
            // 80 dp tall still gets the bubble.
            int maxBorder = DensityUtil.dip2px(context, 100);
            
			//对过大的气泡，不绘制shader，使用默认绘制
			if (bmpWidth > maxBorder && bmpHeight > maxBorder) {
				shaderEnabled = false;
			} else {
				shaderEnabled = true;
			}
            // The outline is rebuilt only here, so a later tailPosition change has no effect until
            // a new drawable is set, and a null drawable keeps the old path.
            bubblePath.reset();

            // 画气泡形状
            if (tailPosition == 0) {
                // Left tail: the body's left edge sits at 18*condense. From the start point a
                // 15*condense arc curves up and left into a rounded tip touching the view's left
                // and top edges. The top, right and bottom edges then run clockwise with
                // 6*condense-radius corners, and close returns to the start.
                bubblePath.moveTo(18 * condense, 21 * condense); // 移动至小尾巴起点
                bubblePath.arcTo(new RectF(-12 * condense, 6 * condense, 18 * condense, 36 * condense), 0f, -90);
                bubblePath.arcTo(new RectF(0, 0, 6 * condense, 6 * condense), 90, 180);
                bubblePath.lineTo(bmpWidth - (6 * condense), 0);// 向右连续画直线
                bubblePath.arcTo(new RectF(bmpWidth - (12 * condense), 0, bmpWidth,
                        12 * condense), -90, 90);
                bubblePath.lineTo(bmpWidth, bmpHeight - (6 * condense));
                bubblePath.arcTo(new RectF(bmpWidth - (12 * condense), bmpHeight - (12 * condense), bmpWidth, bmpHeight), 0, 90);
                bubblePath.lineTo(24 * condense, bmpHeight);
                bubblePath.arcTo(new RectF(18 * condense, bmpHeight - 12 * condense, 30 * condense, bmpHeight), 90, 90);
            } else if (tailPosition == 1) {
                // Right tail mirrors it: the body's right edge sits at bmpWidth - 18*condense, and
                // the rounded tip touches the view's top and right edges.
                bubblePath.moveTo(0, 6 * condense);// 画轮廓(moveTo确立下一个将要画线的起始位置)
                bubblePath.arcTo(new RectF(0, 0, 12 * condense, 12 * condense), 180, 90);
                bubblePath.lineTo(bmpWidth - 3 * condense, 0);
                bubblePath.arcTo(new RectF(bmpWidth - (6 * condense), 0, bmpWidth, 6 * condense), -90, 180);
                bubblePath.arcTo(new RectF(bmpWidth - (18 * condense), 6 * condense, bmpWidth + (12 * condense), 36 * condense), -90, -90);
                bubblePath.lineTo(bmpWidth - (18 * condense), bmpHeight - (6 * condense));
                bubblePath.arcTo(new RectF(bmpWidth - (30 * condense), bmpHeight - (12 * condense), bmpWidth - (18 * condense), bmpHeight), 0, 90);
                bubblePath.lineTo(6 * condense, bmpHeight);
                bubblePath.arcTo(new RectF(0, bmpHeight - (12 * condense), 12 * condense, bmpHeight), 90, 90);
            }
            // With a tailPosition other than 0 or 1 nothing was added, so the path stays empty.
            bubblePath.close();
        }

    }

    /**
     * Read in onDraw, so the overlay appears or disappears from the next redraw.
     */
    public void setmLoading(boolean loading) {
        this.loading = loading;
    }

}
