/*
 * Plain holder for one queued upload: the book GUID, a local path, an integer DIY source, a source
 * content string and the load state. Each field is read and written only through its own getter
 * and setter, with no checks.
 */
package com.syviria.dreambook.model;

/**
 * A DIY book in BookUploadManager's queue. Load state: 0 not started, 1 paused, 2 uploading, -4
 * uploaded.
 */
public class UploadInfo {

	private String mBookGUID;

	private String mPath;

	private int mDiySource;

	private String mSourceContent;

	/**
	 * The setter stores any int without comparing it to the listed states, and a fresh UploadInfo
	 * starts at 0.
	 */
	private int mLoadState;

	public String getBookGUID() {
		return mBookGUID;
	}

	public void setBookGUID(String bookGUID) {
		mBookGUID = bookGUID;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public int getDiySource() {
		return mDiySource;
	}

	public void setDiySource(int diySource) {
		mDiySource = diySource;
	}

	public String getSourceContent() {
		return mSourceContent;
	}

	public void setSourceContent(String sourceContent) {
		mSourceContent = sourceContent;
	}

	public int getLoadState() {
		return mLoadState;
	}

	public void setLoadState(int loadState) {
		mLoadState = loadState;
	}
}
