/*
 * Mutable float triple with no derived values. The empty constructor leaves x, y and z at 0, and
 * each setter changes one axis only.
 */
package com.syviria.dreambook.model;

/**
 * A position or scale in the AR scene.
 */
public class Vector3D {

	private float mX;

	private float mY;

	private float mZ;

	public Vector3D() {
	}

	public Vector3D(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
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

	public float getZ() {
		return mZ;
	}

	public void setZ(float z) {
		mZ = z;
	}
}
