/*
 * A TextureView that shrinks one side of its measured size so the view keeps the
 * ratioWidth:ratioHeight shape inside the space its parent offers.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
	private int ratioWidth = 0;
	private int ratioHeight = 0;

	public AutoFitTextureView(Context context) {
		this(context, null);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int resultWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int resultHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		// With either ratio value 0, the spec sizes are used unchanged. Otherwise, e.g. 1080×1920
		// at 4:3 gives 1080 < 2560, so the height becomes 810.
		if (ratioWidth != 0 && ratioHeight != 0) {
			if (resultWidth < resultHeight * ratioWidth / ratioHeight) {
				resultHeight = resultWidth * ratioHeight / ratioWidth;
			} else {
				resultWidth = resultHeight * ratioWidth / ratioHeight;
			}

		}
		setMeasuredDimension(resultWidth, resultHeight);
	}
}
