package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.syviria.dreambook.R;

/**
 * The offline reader's page view: flips between two page views (offline_content), each showing
 * the page picture over its blurred copy, plus an optional replacement picture (a flash card's
 * changed marker) laid over the page at the page's size.
 */
public class CustomViewSwitcher extends ViewSwitcher {

	private Bitmap changeMarker;
	private int contentWidth = 0;
	private int contentHeight = 0;

	public CustomViewSwitcher(Context context) {
		super(context);
	}

	public CustomViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the page on the next view; the in and out animations run if set. */
	public void setBitmaps(Bitmap page, Bitmap blurred) {
		View next = getNextView();
		if (next == null) {
			return;
		}
		((ImageView) next.findViewById(R.id.iv_offline_page)).setImageBitmap(page);
		((ImageView) next.findViewById(R.id.iv_offline_page_blur)).setImageBitmap(blurred);
		applyChangeMarker(next);
		showNext();
	}

	public void setContentSize(int width, int height) {
		contentWidth = width;
		contentHeight = height;
		applyChangeMarker(getCurrentView());
	}

	public void setChangeMarker(Bitmap bitmap) {
		changeMarker = bitmap;
		applyChangeMarker(getCurrentView());
	}

	public void clearChangeMarker() {
		changeMarker = null;
		applyChangeMarker(getCurrentView());
	}

	private void applyChangeMarker(View pageView) {
		if (pageView == null) {
			return;
		}
		ImageView marker = (ImageView) pageView.findViewById(R.id.iv_offline_change_marker);
		if (changeMarker == null) {
			marker.setImageBitmap(null);
			marker.setVisibility(View.GONE);
			return;
		}
		if (contentWidth > 0 && contentHeight > 0) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
			params.width = contentWidth;
			params.height = contentHeight;
			marker.setLayoutParams(params);
		}
		marker.setImageBitmap(changeMarker);
		marker.setVisibility(View.VISIBLE);
	}
}
