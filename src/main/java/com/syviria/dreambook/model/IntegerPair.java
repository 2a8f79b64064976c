package com.syviria.dreambook.model;

/**
 * A range of two ints, e.g. the first and last page index of a book.
 */
public class IntegerPair {

	private int mMinValue;

	private int mMaxValue;

	public int getMinValue() {
		return mMinValue;
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}
}
