/*
 * Mutable model action holding its marker id and its resource-store id, type and path on top of
 * the BaseModel fields.
 */
package com.syviria.dreambook.model;

/**
 * A custom model action (DE_ACTION_CUSTOMMODEL); it may come from the resource store.
 */
public class CustomModel3D extends BaseModel {

	private String mMarkerID;

	private String mResStoreID;

	/**
	 * Defaults to 1 when the setter is never called.
	 */
	private int mResStoreType = 1;

	/**
	 * Starts as an empty string, not null, so it can be used without a null check unless a caller
	 * sets null.
	 */
	private String mResStorePath = "";

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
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
