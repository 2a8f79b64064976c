package com.syviria.dreambook.model;

/**
 * Links a book comment made offline (client ID) to its server record (BCId).
 */
public class BookCommentBind {

	private int mBCId;

	private String mBCClientId;

	public int getBCId() {
		return mBCId;
	}

	public void setBCId(int bcId) {
		mBCId = bcId;
	}

	public String getBCClientId() {
		return mBCClientId;
	}

	public void setBCClientId(String bcClientId) {
		mBCClientId = bcClientId;
	}
}
