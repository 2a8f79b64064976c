/*
 * Gives the last item of a RecyclerView a bottom offset of bottomSpace pixels and gives every
 * other item none.
 */
package com.syviria.dreambook.view.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 这是一个自定义的 ItemDecoration 。
 */
public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
	private int bottomSpace;

	public BottomSpaceDecoration(int pBottomSpace) {
		bottomSpace = pBottomSpace;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// With 10 items only position 9, the count minus one, gets bottomSpace; every other
		// position gets 0.
		outRect.bottom = parent.getChildPosition(view) == parent.getLayoutManager().getItemCount() - 1 ? bottomSpace : 0;
	}
}
