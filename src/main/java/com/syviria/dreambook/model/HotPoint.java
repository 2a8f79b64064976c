package com.syviria.dreambook.model;

/**
 * A hot point (an AR action) of a book and whether it was read (the HotPoint table).
 */
public class HotPoint {

	private int mID;

	private String mGUID;

	private String mActionID;

	private boolean mIsReaded;

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public String getGUID() {
		return mGUID;
	}

	public void setGUID(String guid) {
		mGUID = guid;
	}

	public String getActionID() {
		return mActionID;
	}

	public void setActionID(String actionID) {
		mActionID = actionID;
	}

	public boolean isReaded() {
		return mIsReaded;
	}

	public void setIsReaded(boolean isReaded) {
		mIsReaded = isReaded;
	}
}
