/*
 * Adds to BaseModel the marker a 3D model is tied to, its camera background, its move mode and its
 * resource-store entry. The store type defaults to 1 and the store path to an empty string, so
 * both hold a value even when nothing sets them.
 */
package com.syviria.dreambook.model;

/**
 * A 3D model of the book shown on its page; it may come from the resource store.
 */
public class Model3D extends BaseModel {

	private String mMarkerID;

	private String mCameraBackground;

	private String mMovemode;

	private String mResStoreID;

	private int mResStoreType = 1;

	/**
	 * Starts as an empty string, not null, so callers can use it before any setter runs.
	 */
	private String mResStorePath = "";

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}

	public String getCameraBackground() {
		return mCameraBackground;
	}

	public void setCameraBackground(String cameraBackground) {
		mCameraBackground = cameraBackground;
	}

	public String getMovemode() {
		return mMovemode;
	}

	public void setMovemode(String movemode) {
		mMovemode = movemode;
	}

	public String getResStoreID() {
		return mResStoreID;
	}

	public void setResStoreID(String resStoreID) {
		mResStoreID = resStoreID;
	}

	public int getResStoreType() {
		return mResStoreType;
	}

	public void setResStoreType(int resStoreType) {
		mResStoreType = resStoreType;
	}

	public String getResStorePath() {
		return mResStorePath;
	}

	public void setResStorePath(String resStorePath) {
		mResStorePath = resStorePath;
	}
}
