/*
 * Mutable rectangle given as x, y, width and height floats; values are stored as set, with no
 * check that width or height is positive.
 */
package com.syviria.dreambook.model;

/**
 * The part of a marker image that is tracked.
 */
public class Region {

	private float mX;

	private float mY;

	private float mW;

	private float mH;

	public float getX() {
		return mX;
	}

	public void setX(float x) {
		mX = x;
	}

	public float getY() {
		return mY;
	}

	public void setY(float y) {
		mY = y;
	}

	public float getW() {
		return mW;
	}

	public void setW(float w) {
		mW = w;
	}

	public float getH() {
		return mH;
	}

	public void setH(float h) {
		mH = h;
	}
}
