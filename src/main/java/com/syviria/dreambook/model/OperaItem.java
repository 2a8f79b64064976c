package com.syviria.dreambook.model;

/**
 * An entry of the reader's operation popup: its title and icon. Entries are told apart by the
 * icon's drawable id.
 */
public class OperaItem {

	private String mTitle;

	public int mDrawableId;

	public OperaItem(String title, int drawableId) {
		mTitle = title;
		mDrawableId = drawableId;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String title) {
		mTitle = title;
	}

	public int getmDrawableId() {
		return mDrawableId;
	}
}
