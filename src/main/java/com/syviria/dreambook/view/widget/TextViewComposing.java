/*
 * TextView that draws its own text one character at a time instead of using TextView's drawing. It
 * wraps when the next character would run past the width inside the left and right padding, and
 * starts a new line at each '\n'. Line y has its baseline (y+1) × textSize pixels from the top,
 * and top padding is not applied. The width and characters are cached on the first draw, and
 * invalidateLayout makes the next draw recompute them.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 排版的TextView
 *
 */
public class TextViewComposing extends AppCompatTextView{

	private Paint paint;
	
	private char[] chars = null;
	
	private boolean needsLayout = true;
	
	private float availableWidth;
	
	private String text;
	
	private float textSize;
	
	private float paddingLeft;
	
	private float paddingRight;
	
	private int textColor;

	public TextViewComposing(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		text = getText().toString();
		textSize = getTextSize(); 
		textColor = getTextColors().getDefaultColor(); 
		
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setAntiAlias(true);
	}
	
	public void invalidateLayout(){
		needsLayout = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(needsLayout){
			availableWidth = getMeasuredWidth() - paddingLeft - paddingRight;
			text = getText().toString();
			if(text == null) return;
			chars = text.toCharArray();
			needsLayout = false;
		}
		float x = 0;
		int y = 0;
		for( int i = 0; i < chars.length; i++ ) {
			float nextIncr = paint.measureText(chars, i, 1);
			if( chars[i] == '\n' ) {
			    y++; 
			    x = 0;
			} else {
				// With availableWidth 100, x at 92 and a glyph 10 wide, 8 < 10, so the line wraps
				// before this character is drawn.
				if( availableWidth - x < nextIncr ) {
				    y++; 
				    x = 0;
				}
				canvas.drawText(chars, i, 1, x + paddingLeft, (y+1)*this.textSize, paint);
				x += nextIncr;
			}
		}
	}
	
	/**
	 * The cached characters stay in place. invalidateLayout must be called afterwards for the new
	 * text to be drawn.
	 */
	public void setText(String text) {
		this.text = text;
		super.setText(text);
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// getTextSize returns pixels after super converts the size, so the paint and the line
		// spacing use pixels.
		this.textSize = getTextSize();
		paint.setTextSize(this.textSize);
	}
	
}
