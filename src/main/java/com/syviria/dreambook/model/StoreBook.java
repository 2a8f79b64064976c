/*
 * Holds store-listing data for a book on top of BookInfo: ids, description texts, icon path, press
 * and publisher, read, download and praise counters, a star rating and flags for new, locked,
 * update-needed and layout. Each member is a plain getter or setter except the two description
 * getters, which turn a null description into an empty string and store it.
 */
package com.syviria.dreambook.model;

public class StoreBook extends BookInfo {

	private static final long serialVersionUID = -7060210544600464481L;

	private String mAppDownloadPath;

	private String mBookDesc;

	private String mBookDescOriginal;

	private String mBookIconRealPath;

	/**
	 * String book id, separate from the int mID that getId returns.
	 */
	private String mBookID;

	private String mBookListID;

	private String mBookMailUrl;

	private String mBookPress;

	/**
	 * Plain counter; nothing here increments it, it only changes through setBookReadTimes.
	 */
	private int mBookReadTimes;

	private String mBookTagList;

	private int mDownloadTimes;

	/**
	 * Numeric id read by getId and written by setId.
	 */
	private int mID;

	/**
	 * An int flag, returned as an int by isNeedShowPublisherInfo despite the is prefix.
	 */
	private int mIsNeedShowPublisherInfo;

	/**
	 * Starts false; set through setIsNew.
	 */
	private boolean mIsNew = false;

	private String mPressID;

	private String mPublisher;

	/**
	 * Star rating read by getStars and written by setStars, both plural while the field is not.
	 */
	private float mStar;

	/**
	 * Starts false and is read by isAppNeedUpdate.
	 */
	private boolean mAppIsNeedUpdate = false;

	private boolean mIsShowLockIcon = false;

	private int mPraiseTimes;

	private int sdkShareType;

	/**
	 * Stays null until setSerialNum; it gets no empty-string default the way the descriptions do.
	 */
	private String serialNum = null;

	/**
	 * Starts true, so a new StoreBook counts as locked until setSerialLock(false) is called.
	 */
	private boolean isSerialLock = true;

	/**
	 * Starts false; written by setIsOneLine and read by isOneLine.
	 */
	private boolean isOneLine;

	public String getAppDownloadPath() {
		return mAppDownloadPath;
	}

	public String getBookDesc() {
		// Replaces null with an empty string and keeps it, so this getter never returns null and
		// may write the field; after setBookDesc(null), one read leaves the empty string stored.
		if (mBookDesc == null) {
			mBookDesc = "";
		}
		return mBookDesc;
	}

	public String getBookDescOriginal() {
		// Same lazy empty-string default as getBookDesc, kept separately for the original
		// description.
		if (mBookDescOriginal == null) {
			mBookDescOriginal = "";
		}
		return mBookDescOriginal;
	}

	public String getBookIconRealPath() {
		return mBookIconRealPath;
	}

	public String getBookId() {
		return mBookID;
	}

	public String getBookListID() {
		return mBookListID;
	}

	public String getBookMailUrl() {
		return mBookMailUrl;
	}

	public String getBookPress() {
		return mBookPress;
	}

	public int getBookReadTimes() {
		return mBookReadTimes;
	}

	public String getBookTagList() {
		return mBookTagList;
	}

	public int getDownloadTimes() {
		return mDownloadTimes;
	}

	public int getId() {
		return mID;
	}

	public int getPraiseTimes() {
		return mPraiseTimes;
	}

	public String getPressID() {
		return mPressID;
	}

	public String getPublisher() {
		return mPublisher;
	}

	public int getSdkShareType() {
		return sdkShareType;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public float getStars() {
		return mStar;
	}

	public boolean isAppNeedUpdate() {
		return mAppIsNeedUpdate;
	}

	public int isNeedShowPublisherInfo() {
		return mIsNeedShowPublisherInfo;
	}

	public boolean isNew() {
		return mIsNew;
	}

	public boolean isOneLine() {
		return isOneLine;
	}

	public boolean isSerialLock() {
		return isSerialLock;
	}

	public boolean isShowLockIcon() {
		return mIsShowLockIcon;
	}

	public void setAppDownloadPath(String mAppDownloadPath) {
		this.mAppDownloadPath = mAppDownloadPath;
	}

	public void setAppIsNeedUpdate(boolean mAppIsNeedUpdate) {
		this.mAppIsNeedUpdate = mAppIsNeedUpdate;
	}

	public void setBookDesc(String mBookDesc) {
		this.mBookDesc = mBookDesc;
	}

	public void setBookDescOriginal(String bookDescOriginal) {
		mBookDescOriginal = bookDescOriginal;
	}

	public void setBookIconRealPath(String bookIconRealPath) {
		mBookIconRealPath = bookIconRealPath;
	}

	public void setBookId(String bookId) {
		mBookID = bookId;
	}

	public void setBookListID(String mBookListID) {
		this.mBookListID = mBookListID;
	}

	public void setBookMailUrl(String bookMailUrl) {
		mBookMailUrl = bookMailUrl;
	}

	public void setBookPress(String bookPress) {
		mBookPress = bookPress;
	}

	public void setBookReadTimes(int bookReadTimes) {
		mBookReadTimes = bookReadTimes;
	}

	public void setBookTagList(String bookTagList) {
		mBookTagList = bookTagList;
	}

	public void setDownloadTimes(int downloadTimes) {
		mDownloadTimes = downloadTimes;
	}

	public void setId(int id) {
		mID = id;
	}

	public void setIsNeedShowPublisherInfo(int mIsNeedShowPublisherInfo) {
		this.mIsNeedShowPublisherInfo = mIsNeedShowPublisherInfo;
	}

	public void setIsNew(boolean isNew) {
		mIsNew = isNew;
	}

	public void setIsOneLine(boolean isOneLine) {
		this.isOneLine = isOneLine;
	}

	public void setPraiseTimes(int mPraiseTimes) {
		this.mPraiseTimes = mPraiseTimes;
	}

	public void setPressID(String mPressID) {
		this.mPressID = mPressID;
	}

	public void setPublisher(String mPublisher) {
		this.mPublisher = mPublisher;
	}

	public void setSdkShareType(int sdkShareType) {
		this.sdkShareType = sdkShareType;
	}

	public void setSerialLock(boolean isSerialLock) {
		this.isSerialLock = isSerialLock;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public void setShowLockIcon(boolean mIsShowLockIcon) {
		this.mIsShowLockIcon = mIsShowLockIcon;
	}

	public void setStars(float mStars) {
		mStar = mStars;
	}

}
