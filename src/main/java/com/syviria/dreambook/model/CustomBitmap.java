package com.syviria.dreambook.model;

import android.graphics.Bitmap;

/**
 * A page picture of a book: the marker it belongs to, its page label ("3", or "3-2" for an added
 * sub-page) and its bitmap.
 */
public class CustomBitmap {

	private int mMarkerIndex;

	private String mPageIndex;

	private Bitmap mBitmap;

	/** the page label reported for reading statistics; the page label unless a card sets its own */
	private String mCardPageIndex;

	public CustomBitmap(int markerIndex, String pageIndex, Bitmap bitmap) {
		mMarkerIndex = markerIndex;
		mPageIndex = pageIndex;
		mBitmap = bitmap;
		mCardPageIndex = pageIndex;
	}

	public int getMarkerIndex() {
		return mMarkerIndex;
	}

	public void setMarkerIndex(int markerIndex) {
		mMarkerIndex = markerIndex;
	}

	public String getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(String pageIndex) {
		mPageIndex = pageIndex;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public String getCardPageIndex() {
		return mCardPageIndex;
	}

	public void setCardPageIndex(String cardPageIndex) {
		mCardPageIndex = cardPageIndex;
	}
}
