package com.syviria.dreambook.model;

/**
 * A curriculum book's saved progress: the index of the page to scan next, and whether the
 * progress is still valid (a reset makes a new, alive one).
 */
public class Curriculum {

	private int mScanIndex = 0;

	private boolean mIsAlive = true;

	public int getScanIndex() {
		return mScanIndex;
	}

	public void setScanIndex(int scanIndex) {
		mScanIndex = scanIndex;
	}

	public boolean isAlive() {
		return mIsAlive;
	}

	public void setIsAlive(boolean isAlive) {
		mIsAlive = isAlive;
	}
}
