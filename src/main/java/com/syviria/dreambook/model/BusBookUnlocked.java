package com.syviria.dreambook.model;

/**
 * Bus event about the unlock of a book: state 0 asks whether it can be handled, 1 unlocked, others
 * locked (see BusEventDispatcher).
 */
public class BusBookUnlocked {

	private BookInfo mBookInfo;

	private int mUnlockState;

	public BusBookUnlocked(BookInfo bookInfo, int unlockState) {
		mBookInfo = bookInfo;
		mUnlockState = unlockState;
	}

	public BookInfo getBookInfo() {
		return mBookInfo;
	}

	public int getUnlockState() {
		return mUnlockState;
	}
}
