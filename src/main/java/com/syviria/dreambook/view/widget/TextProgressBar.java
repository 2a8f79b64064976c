/*
 * Progress bar that draws a centred label over itself, chosen by stateType: a state string, the
 * percentage or a custom text. For wait, pause and percent, the label is drawn in progressColor
 * and then overlaid with a finishedColor copy clipped to the filled width, so text over the filled
 * part changes colour. setStateType picks displayText and uses customText when it is set. onDraw
 * clears customText after each draw, so setText must be called before setStateType. setProgress
 * updates the fill width, the percent string and the paint's text size.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syviria.dreambook.R;

public class TextProgressBar extends ProgressBar{
	
	private String textDownload = getResources().getString(R.string.xiazai);
	private String textRead = getResources().getString(R.string.read);
	private String textPause = getResources().getString(R.string.pause);
	private String textWait = getResources().getString(R.string.wait);
	private String textUpdate = getResources().getString(R.string.update);
	
	private String percentText = "0.00%";
	private String displayText;
	//下载状态,点击操作状态
	private int stateType = -1;
	private String customText;
	
	private int textSize;
	private int progressColor;
	private int finishedColor;
	
	private Paint paint;
	/**
	 * Percent from 0 to 100, which onDraw turns into pixels. A width of 200 and progress 35 give
	 * progressWidth 70.
	 */
	private float progress;
	private float progressWidth;
	private PorterDuffXfermode xfermode;
	private Context context;
	private Rect textBounds;
	private Rect percentBounds;

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaint();
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	public TextProgressBar(Context context) {
		super(context);
		this.context = context;
		initPaint();
	}
	
	private String pickText(String defText) {
        if(TextUtils.isEmpty(customText)) return defText;
        return customText;
    }
	
	/**
	 * Text is drawn on the view canvas and on an offscreen bitmap. The rect fill uses SRC_IN, so
	 * only bitmap pixels already covered by text take finishedColor. Pasting the bitmap over the
	 * canvas recolours the text left of the progress edge. The xfermode is then cleared so later
	 * draws paint normally.
	 */
	private void drawProgress(Canvas canvas, int textX, int textY, String text, Bitmap bitmap, Canvas bitmapCanvas){

		paint.setColor(progressColor);
		canvas.drawText(text, textX, textY, paint); 
		bitmapCanvas.drawText(text, textX, textY, paint); 
		
		paint.setXfermode(xfermode);
		
		//use bitmapCanvas to draw 
		paint.setColor(finishedColor);
		bitmapCanvas.drawRect(new RectF(0, 0, progressWidth, getHeight()), paint);
		
		canvas.drawBitmap(bitmap, 0, 0, null);
		paint.setXfermode(null);
		paint.setColor(progressColor);
	}
	
	
	
	public void initPaint(){
		
		displayText = textDownload;
		
		this.progressColor = context.getResources().getColor(R.color.text_blue_color); // 蓝色
		this.finishedColor = context.getResources().getColor(R.color.white);
		this.textSize = (int) context.getResources().getDimension(R.dimen.login_register_12);
		this.textBounds = new Rect();
		this.percentBounds = new Rect();
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);   
		paint.setTextAlign(Paint.Align.LEFT);
	}
	
	 public synchronized void setColors(int progressColor, int finishedColor) {
        this.progressColor = progressColor;
        this.finishedColor = finishedColor;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {  
		super.onDraw(canvas);
		// Multiplies before dividing in float, e.g. 300 × 42.5 / 100 = 127.5.
		progressWidth = getWidth() * progress / 100;
		
		//显示文字的位置信息
		paint.getTextBounds(displayText, 0, displayText.length(), textBounds);
		paint.getTextBounds(percentText, 0, percentText.length(), percentBounds);
		
		//文字 displayText 的位置
		int textX = getWidth()/2 - textBounds.centerX(); //得到 x方向的坐标值
		int textY = getHeight()/2 - textBounds.centerY();
		
		//文字percentText的位置
		int percentX = getWidth()/2 - percentBounds.centerX();
		int percentY = getHeight()/2 - percentBounds.centerY();
		
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		
		switch (stateType) {
		case 0:
		case 1:
			// 绘制文字 displayText
			drawProgress(canvas, textX, textY, displayText, bitmap, bitmapCanvas);
			break;
		case 2:
			// 绘制文字 percentText
			drawProgress(canvas, percentX, percentY, percentText, bitmap, bitmapCanvas);
			break;
		// Download, update and read draw flat text in a single colour, with no progress overlay.
		case -1:
		case -2:
			paint.setColor(progressColor);
			canvas.drawText(displayText, textX, textY, paint);
			break;
		case 3:
			paint.setColor(finishedColor);
			canvas.drawText(displayText, textX, textY, paint);
			break;
		default:
			//下载
			paint.setColor(progressColor);
			canvas.drawText(textDownload, textX, textY, paint);
			break;
		}
	    // customText lasts for one draw. A setStateType call after this falls back to the default
	    // strings.
	    customText = "";
	}
	
	public synchronized void setProgress(float progress){
		this.progress = progress;
		// One decimal place, e.g. 42.37 gives "42.4%". The text size reaches the paint only here,
		// so a setTextSize takes effect at the next setProgress.
		this.percentText = String.format("%.1f%%", progress);
		paint.setColor(progressColor);
		paint.setTextSize(textSize);
		// The base ProgressBar receives the truncated integer, e.g. 42.9 becomes 42.
		super.setProgress((int)progress);
		invalidate();
	}

	/**
	 * 设置类型
	 * @param stateType
	 */
	public synchronized void setStateType(int stateType) {
		this.stateType = stateType;
		switch (this.stateType) {
		case -1:
			displayText = pickText(textDownload);
			break;
		case -2:
			displayText = pickText(textUpdate);
			break;
		case 0:
			//等待
			displayText = pickText(textWait);
			break;
		case 1:
			//暂停
			displayText = pickText(textPause);
			break;
		case 2:
			//正在下载工程进度
			displayText = percentText;
			break;
		case 3:
			// 阅读
			displayText = pickText(textRead);
			break;
		default:
			//下载
		    displayText = textDownload;
			break;
		}
	}
	
	/**
	 * 自定义文字的内容
	 * @param text
	 */
	public synchronized void setText(String text){
		customText = text;
	}
	
	/**
	 * 自定义文字的大小 单位是px
	 * @param textSize
	 */
	 public synchronized void setTextSize(int textSize){
		this.textSize = textSize;
	}

	
	
}
