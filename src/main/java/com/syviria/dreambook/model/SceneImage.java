/*
 * Extends BaseAction with two string ids, one for the image and one for the audio, both null until
 * their setters are called.
 */
package com.syviria.dreambook.model;

/**
 * A 360 degree scene picture with its audio.
 */
public class SceneImage extends BaseAction {

	private String mImageID;

	private String mAudioID;

	public String getImageID() {
		return mImageID;
	}

	public void setImageID(String imageID) {
		mImageID = imageID;
	}

	public String getAudioID() {
		return mAudioID;
	}

	public void setAudioID(String audioID) {
		mAudioID = audioID;
	}
}
