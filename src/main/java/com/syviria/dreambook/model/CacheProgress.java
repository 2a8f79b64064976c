package com.syviria.dreambook.model;

/**
 * Bytes cached so far of one network file of a book (the CacheProgress table).
 */
public class CacheProgress {

	private String mGuid;

	private String mUrl;

	private long mProgress;

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String guid) {
		mGuid = guid;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public long getProgress() {
		return mProgress;
	}

	public void setProgress(long progress) {
		mProgress = progress;
	}
}
