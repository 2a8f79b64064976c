package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The photo / video chooser of the AR record bar: a gallery whose flings are read by the given
 * gesture detector, which moves the selection one item at a time.
 */
@SuppressWarnings("deprecation")
public class OpearationGallery extends Gallery {

	private GestureDetector gestureDetector;

	public OpearationGallery(Context context) {
		super(context);
	}

	public OpearationGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
