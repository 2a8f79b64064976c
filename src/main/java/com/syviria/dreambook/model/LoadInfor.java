/*
 * Holds one book download task: the book's GUID, name, type and size, its load state and pause
 * reason, the file-list URL, the creation date and which part is being loaded. The full
 * constructor sets everything except the part number, the pause reason and the preview flag. The
 * empty constructor leaves all of these to setters.
 */
package com.syviria.dreambook.model;

/**
 * A download task of a book. Part 1 is the book itself (the Book table), part 2 its extra
 * resources (the BookPartTwoInfo table).
 */
public class LoadInfor {

	private String mBookGUID;

	private String mBookName;

	private String mBookType;

	/**
	 * A long, so sizes beyond the int range, above about 2 GB in bytes, do not overflow.
	 */
	private long mBookSize;

	private int mLoadState;

	private String mFileListURL;

	private String mCreateDate;

	/**
	 * Defaults to 1, the book itself, so a task made by either constructor starts on part 1. Set
	 * it to 2 for the extra resources.
	 */
	private int mPartNum = 1;

	private int mPauseReason;

	private boolean mIsPreview;

	private boolean mIsStart;

	/**
	 * Leaves every field null, 0 or false, except the part number, for callers that fill the task
	 * through setters.
	 */
	public LoadInfor() {
	}

	public LoadInfor(String bookGUID, String bookName, String bookType, long bookSize, int loadState,
			String fileListURL, String createDate, boolean isStart) {
		mBookGUID = bookGUID;
		mBookName = bookName;
		mBookType = bookType;
		mBookSize = bookSize;
		mLoadState = loadState;
		mFileListURL = fileListURL;
		mCreateDate = createDate;
		mIsStart = isStart;
	}

	public String getBookGUID() {
		return mBookGUID;
	}

	public void setBookGUID(String bookGUID) {
		mBookGUID = bookGUID;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setBookName(String bookName) {
		mBookName = bookName;
	}

	public String getBookType() {
		return mBookType;
	}

	public long getBookSize() {
		return mBookSize;
	}

	public void setBookSize(long bookSize) {
		mBookSize = bookSize;
	}

	public int getLoadState() {
		return mLoadState;
	}

	public void setLoadState(int loadState) {
		mLoadState = loadState;
	}

	public String getFileListURL() {
		return mFileListURL;
	}

	public void setFileListURL(String fileListURL) {
		mFileListURL = fileListURL;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(String createDate) {
		mCreateDate = createDate;
	}

	public int getPartNum() {
		return mPartNum;
	}

	public void setPartNum(int partNum) {
		mPartNum = partNum;
	}

	public int getPauseReason() {
		return mPauseReason;
	}

	public void setPauseReason(int pauseReason) {
		mPauseReason = pauseReason;
	}

	public void setPreview(boolean isPreview) {
		mIsPreview = isPreview;
	}
}
