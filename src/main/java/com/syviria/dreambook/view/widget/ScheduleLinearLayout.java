package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;

/**
 * The footer of the curriculum reader, which knows the reader it belongs to.
 */
public class ScheduleLinearLayout extends LinearLayout {

	private CurriculumScheduleReadFragment fragment;

	public ScheduleLinearLayout(Context context) {
		super(context);
	}

	public ScheduleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurriculumScheduleReadFragment(CurriculumScheduleReadFragment fragment) {
		this.fragment = fragment;
	}
}
