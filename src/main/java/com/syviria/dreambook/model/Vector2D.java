/*
 * Mutable pair of float coordinates; the empty constructor leaves both at 0, and each setter
 * changes one axis.
 */
package com.syviria.dreambook.model;

/**
 * A point in the plane.
 */
public class Vector2D {

	private float mX;

	private float mY;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		mX = x;
		mY = y;
	}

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
}
