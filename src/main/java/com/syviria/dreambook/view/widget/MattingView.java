package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A page layer whose children may run frame animations; they stop while the reader is paused and
 * run again when it resumes.
 */
public class MattingView extends FrameLayout {

	public MattingView(Context context) {
		super(context);
	}

	public MattingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void pauseMatting() {
		for (int i = 0; i < getChildCount(); i++) {
			AnimationDrawable animation = animationOf(getChildAt(i));
			if (animation != null) {
				animation.stop();
			}
		}
	}

	public void resumeMatting() {
		for (int i = 0; i < getChildCount(); i++) {
			AnimationDrawable animation = animationOf(getChildAt(i));
			if (animation != null) {
				animation.start();
			}
		}
	}

	private static AnimationDrawable animationOf(View view) {
		Drawable background = view.getBackground();
		return background instanceof AnimationDrawable ? (AnimationDrawable) background : null;
	}
}
