package com.syviria.dreambook.model;

/**
 * One diamond-to-coin exchange option from COIN_MXZ_LIST: listID, MXZNumber, MXBNumber.
 */
public class Mxbz {

	private int mId;
	private int mMxz;
	private int mMxb;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getMxz() {
		return mMxz;
	}

	public void setMxz(int mxz) {
		mMxz = mxz;
	}

	public int getMxb() {
		return mMxb;
	}

	public void setMxb(int mxb) {
		mMxb = mxb;
	}
}
