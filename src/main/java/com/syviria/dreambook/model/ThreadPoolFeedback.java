package com.syviria.dreambook.model;

/**
 * Result of one file download task: the book and an error code (0 means no error).
 */
public class ThreadPoolFeedback {

	private String mGuid;

	private int mErrorCode;

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String guid) {
		mGuid = guid;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
}
