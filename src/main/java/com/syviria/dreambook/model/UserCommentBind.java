package com.syviria.dreambook.model;

/**
 * Links a reply made offline (client ID) to its server record (BPCId).
 */
public class UserCommentBind {

	private int mBPCId;

	private String mBPClientId;

	public int getBPCId() {
		return mBPCId;
	}

	public void setBPCId(int bpcId) {
		mBPCId = bpcId;
	}

	public String getBPClientId() {
		return mBPClientId;
	}

	public void setBPClientId(String bpClientId) {
		mBPClientId = bpClientId;
	}
}
