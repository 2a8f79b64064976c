package com.syviria.dreambook.model;

/**
 * A video clip the AR reader plays when the event fires. Times are set in seconds.
 */
public class Video2D extends BaseAction {

	private String mVideoID;

	private float mStartTime = 0;

	private float mEndTime = -1;

	public String getVideoID() {
		return mVideoID;
	}

	public void setVideoID(String videoID) {
		mVideoID = videoID;
	}

	/**
	 * In milliseconds, as for Audio.
	 */
	public float getStartTime() {
		return mStartTime * 1000f;
	}

	public void setStartTime(float startTime) {
		mStartTime = startTime < 0 ? 0 : startTime;
	}

	/**
	 * In milliseconds; -1 (the default) plays to the end.
	 */
	public float getEndTime() {
		if (mEndTime == -1) {
			return mEndTime;
		}
		return mEndTime * 1000f;
	}

	public void setEndTime(float endTime) {
		mEndTime = endTime;
	}

	@Override
	public void responseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).showVideo(this);
		}
	}

	@Override
	public void noResponseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).hideVideo(this);
		}
	}
}
