package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.view.View;

/**
 * Holds the reader's gold view (page number and score display).
 */
public class GoldAnimView {

	private Context context;

	private View goldView;

	public GoldAnimView(Context context, View goldView) {
		this.context = context;
		this.goldView = goldView;
	}
}
