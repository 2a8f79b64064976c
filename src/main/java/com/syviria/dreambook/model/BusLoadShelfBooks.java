package com.syviria.dreambook.model;

/**
 * Bus event: shelf books were deleted; carries how many.
 */
public class BusLoadShelfBooks {

	private int mDeleteBooksNum;

	public BusLoadShelfBooks(int deleteBooksNum) {
		mDeleteBooksNum = deleteBooksNum;
	}

	public int getDeleteBooksNum() {
		return mDeleteBooksNum;
	}
}
