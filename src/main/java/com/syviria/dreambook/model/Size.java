/*
 * Mutable width and height pair; the no-argument constructor leaves both at 0, and no setter
 * rejects negative values.
 */
package com.syviria.dreambook.model;

/**
 * A width and height in pixels.
 */
public class Size {

	private int mWidth;

	private int mHeight;

	public Size() {
	}

	public Size(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}
}
