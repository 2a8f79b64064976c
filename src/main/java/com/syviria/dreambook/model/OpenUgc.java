package com.syviria.dreambook.model;

/**
 * Opens the reader's own content (UGC) of the given type, with an audio.
 */
public class OpenUgc extends BaseAction {

	private String mUgcType;

	private String mAudioID;

	public String getUgcType() {
		return mUgcType;
	}

	public void setUgcType(String ugcType) {
		mUgcType = ugcType;
	}

	public String getAudioID() {
		return mAudioID;
	}

	public void setAudioID(String audioID) {
		mAudioID = audioID;
	}
}
