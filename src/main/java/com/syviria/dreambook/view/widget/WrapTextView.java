/*
 * Flows its children left to right and wraps them onto a new row when the running width would pass
 * the row width. onMeasure styles each child (padding, a gray background if it has none, the
 * shared click listener), measures it at its natural size and counts rows. onLayout repeats the
 * same running-x wrap to place the children. Row height comes from the last child measured, so
 * children are expected to share one height.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;

/**
 * 自动换行TextView
 */
public class WrapTextView extends ViewGroup {
	/**
	 * Field initializers run after the ViewGroup constructor returns, so getResources is available
	 * here.
	 */
	private final int horizontalPadding = (int) this.getResources().getDimension(R.dimen.login_register_10);
	private final int verticalPadding = (int) this.getResources().getDimension(R.dimen.login_register_3);
	private final int sideMargin = (int) this.getResources().getDimension(R.dimen.login_register_8);
	private final int itemSpacing = (int) this.getResources().getDimension(R.dimen.login_register_12);
	private OnClickListener itemClickListener;

	public WrapTextView(Context context) {
		super(context);
	}

	public WrapTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int rw = r - l;
		int x = sideMargin;
		int child_cout = getChildCount();
		int lineIdx = 1;

		int h = 0;
		for (int i = 0; i < child_cout; i++) {
			View view = getChildAt(i);
			int w = view.getMeasuredWidth();
			h = view.getMeasuredHeight();
			// x is where the current child's right edge goes, plus the spacing after it; when it
			// passes the row width, the child starts a new row at sideMargin. With a 300 row,
			// margin 8, spacing 12 and three 100-wide children, the children end at 120 and then
			// 232, and the third would reach 344, so it wraps to a second row ending at 108.
			x += (w + itemSpacing);
			if (x > rw) {
				x = sideMargin + w;
				lineIdx += 1;
			}
			// d is the bottom of row lineIdx, so every row, the first included, has itemSpacing
			// above it.
			int d = lineIdx * (h + itemSpacing);
			// Each child ends at x and starts w before it; the first child instead starts at
			// sideMargin.
			view.layout(i == 0 ? sideMargin : x - w, d - h, x, d);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int max_width = MeasureSpec.getSize(widthMeasureSpec) - sideMargin * 2;
		int child_width = 0;
		int totalHeight = 0;
		int x = sideMargin;
		int lineIdx = 1;
		int child_cout = getChildCount();
		for (int i = 0; i < child_cout; i++) {
			View view = getChildAt(i);
			if (i == 0) {
				view.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
			} else {
				view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			}
			if (view.getBackground() == null) {
				view.setBackgroundResource(R.drawable.shape_textview_gray);
			}
			view.setOnClickListener(itemClickListener);
			// A zero spec is UNSPECIFIED on both axes, so each child takes its natural size.
			view.measure(0, 0);

			child_width = view.getMeasuredWidth();
			int child_height = view.getMeasuredHeight();

			x += child_width + itemSpacing;
			if (x > max_width) {// newLine
				lineIdx += 1;
				x = sideMargin + child_width;
			}

			// Total height is the number of rows times (child height plus spacing), using the
			// height of the last child measured.
			totalHeight = (child_height + itemSpacing) * lineIdx;
		}

		setMeasuredDimension(max_width, totalHeight);
	}

	/**
	 * Children receive the listener only in the next onMeasure, so it takes effect after the next
	 * measure pass.
	 */
	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}
}
