package com.syviria.dreambook.model;

/**
 * A pending update of a shelf book, queued by ShelfUpdateQueue.
 */
public class ShelfUpdate {

	private String mBookGuid;

	private int mState;

	public ShelfUpdate(String bookGuid, int state) {
		mBookGuid = bookGuid;
		mState = state;
	}

	public String getBookGuid() {
		return mBookGuid;
	}

	public int getState() {
		return mState;
	}
}
