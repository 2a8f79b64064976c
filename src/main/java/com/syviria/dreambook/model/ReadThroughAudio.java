/*
 * Describes one audio segment as an id plus start and end times, and print writes them to the
 * verbose log under the DreamBook tag.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class ReadThroughAudio {

	private String mAudioID = null;

	private float mStartTime = 0;

	/**
	 * Stays -1 until setEndTime is called; setEndTime stores any value unchanged, unlike
	 * setStartTime.
	 */
	private float mEndTime = -1;

	public String getAudioID() {
		return mAudioID;
	}

	public float getEndTime() {
		return mEndTime;
	}

	public float getStartTime() {
		return mStartTime;
	}

	public void print() {
		Log.v("DreamBook", "mAudioID:" + mAudioID
				+ "|mStartTime:" + mStartTime + "|mEndTime:" + mEndTime);
	}

	public void setAudioID(String audioId) {
		mAudioID = audioId;
	}

	public void setEndTime(float endTime) {
		mEndTime = endTime;
	}

	public void setStartTime(float startTime) {
		// Negative starts are clamped, so setStartTime(-2.5f) stores 0.
		if (startTime < 0) {
			mStartTime = 0;
		} else {
			mStartTime = startTime;
		}

	}

}
