/*
 * Carries one shelf book's local record on top of what BookInfo supplies: file paths, identifiers,
 * reading progress, ordering, source, activation and status values. It is a plain holder with no
 * logic or validation, and every setter stores its argument as given. Unset ints therefore read 0,
 * Strings null and booleans false, except the serial lock, which starts true.
 */
package com.syviria.dreambook.model;

/**
 * A book on the shelf, as DatabaseHelper stores it in the Book and BookCompat tables.
 */
public class Book extends BookInfo {

	/**
	 * Java serialization uses this fixed id instead of one computed from the class shape, so
	 * adding fields does not by itself make earlier serialized Books unreadable.
	 */
	private static final long serialVersionUID = -2317745310842617590L;

	/**
	 * A numeric id, separate from the String mBookID; the class keeps both and converts neither.
	 */
	private int mID;

	private String mPath;

	private String mISBN;

	private String mBookID;

	private String mPressID;

	private String mPressName;

	private String mBookAuthor;

	private String mSplashImagePath;

	private String mBookIconRealPath;

	private int mHotPoints;

	private int mReadedHotPoints;

	/**
	 * A long, like mDownloadTime; no unit or range is checked here.
	 */
	private long mReadTime;

	private int mSeriesID;

	private String mSeries;

	/**
	 * mLastReadIndex, mOrderIndex, mReadIndex and mDownloadIndex are four independent ints, each 0
	 * until set, and none is derived from another.
	 */
	private int mLastReadIndex;

	/**
	 * Read through isNeedUpdate() and set with setIsNeedUpdate().
	 */
	private boolean mIsNeedUpdate;

	private int mOrderIndex;

	private int mReadIndex;

	private int mDownloadIndex;

	/**
	 * Tags are held as one String; this class does no splitting or format check.
	 */
	private String mBookTagList;

	private String mBookListID;

	/**
	 * Read through hasRead() rather than a get-prefixed getter.
	 */
	private boolean mHasRead;

	private int mLoadType;

	/**
	 * A String, unlike the int ids elsewhere in this class, so it must be compared as text.
	 */
	private String mCreaterUserID;

	private int mBookSource;

	private String mSourceContent;

	/**
	 * mShelfType, mBookSource, mLoadType and mBookReadType are int codes whose values are not
	 * defined in this class.
	 */
	private int mShelfType;

	/**
	 * Page numbers are held as one String, with no parsing or check here.
	 */
	private String mDeletedPageNos;

	private int mBookReadType;

	private String mDescription;

	private int mActivationFirstId;

	private String mBookMailURL;

	private int mBookPublisherID;

	private String mSerialNum;

	/**
	 * Locked until setSerialLock(false), as for StoreBook.
	 */
	private boolean mIsSerialLock = true;

	/**
	 * A float, so a fractional rating is kept exactly as set.
	 */
	private float mStar;

	private long mDownloadTime;

	private int mReadCount;

	/**
	 * An int code with no meaning defined here; it defaults to 0.
	 */
	private int mBookStatus;

	/**
	 * mExtStr1 and mExtStr2 are two free String slots, and the class puts no format on either.
	 */
	private String mExtStr1;

	private String mExtStr2;

	private int mHandleType;

	private String mTemplateId;

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getISBN() {
		return mISBN;
	}

	public void setISBN(String isbn) {
		mISBN = isbn;
	}

	public String getBookID() {
		return mBookID;
	}

	public void setBookID(String bookID) {
		mBookID = bookID;
	}

	public String getPressID() {
		return mPressID;
	}

	public void setPressID(String pressID) {
		mPressID = pressID;
	}

	public String getPressName() {
		return mPressName;
	}

	public void setPressName(String pressName) {
		mPressName = pressName;
	}

	public String getBookAuthor() {
		return mBookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		mBookAuthor = bookAuthor;
	}

	public String getSplashImagePath() {
		return mSplashImagePath;
	}

	public void setSplashImagePath(String splashImagePath) {
		mSplashImagePath = splashImagePath;
	}

	public String getBookIconRealPath() {
		return mBookIconRealPath;
	}

	public void setBookIconRealPath(String bookIconRealPath) {
		mBookIconRealPath = bookIconRealPath;
	}

	public int getHotPoints() {
		return mHotPoints;
	}

	public void setHotPoints(int hotPoints) {
		mHotPoints = hotPoints;
	}

	public int getReadedHotPoints() {
		return mReadedHotPoints;
	}

	public void setReadedHotPoints(int readedHotPoints) {
		mReadedHotPoints = readedHotPoints;
	}

	public long getReadTime() {
		return mReadTime;
	}

	public void setReadTime(long readTime) {
		mReadTime = readTime;
	}

	public int getSeriesID() {
		return mSeriesID;
	}

	public void setSeriesID(int seriesID) {
		mSeriesID = seriesID;
	}

	public String getSeries() {
		return mSeries;
	}

	public void setSeries(String series) {
		mSeries = series;
	}

	public int getLastReadIndex() {
		return mLastReadIndex;
	}

	public void setLastReadIndex(int lastReadIndex) {
		mLastReadIndex = lastReadIndex;
	}

	public boolean isNeedUpdate() {
		return mIsNeedUpdate;
	}

	public void setIsNeedUpdate(boolean isNeedUpdate) {
		mIsNeedUpdate = isNeedUpdate;
	}

	public int getOrderIndex() {
		return mOrderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		mOrderIndex = orderIndex;
	}

	public int getReadIndex() {
		return mReadIndex;
	}

	public void setReadIndex(int readIndex) {
		mReadIndex = readIndex;
	}

	public int getDownloadIndex() {
		return mDownloadIndex;
	}

	public void setDownloadIndex(int downloadIndex) {
		mDownloadIndex = downloadIndex;
	}

	public String getBookTagList() {
		return mBookTagList;
	}

	public void setBookTagList(String bookTagList) {
		mBookTagList = bookTagList;
	}

	public String getBookListID() {
		return mBookListID;
	}

	public void setBookListID(String bookListID) {
		mBookListID = bookListID;
	}

	public boolean hasRead() {
		return mHasRead;
	}

	public void setHasRead(boolean hasRead) {
		mHasRead = hasRead;
	}

	public int getLoadType() {
		return mLoadType;
	}

	public void setLoadType(int loadType) {
		mLoadType = loadType;
	}

	public String getCreaterUserID() {
		return mCreaterUserID;
	}

	public void setCreaterUserID(String createrUserID) {
		mCreaterUserID = createrUserID;
	}

	public int getBookSource() {
		return mBookSource;
	}

	public void setBookSource(int bookSource) {
		mBookSource = bookSource;
	}

	public String getSourceContent() {
		return mSourceContent;
	}

	public void setSourceContent(String sourceContent) {
		mSourceContent = sourceContent;
	}

	public int getShelfType() {
		return mShelfType;
	}

	public void setShelfType(int shelfType) {
		mShelfType = shelfType;
	}

	public String getDeletedPageNos() {
		return mDeletedPageNos;
	}

	public void setDeletedPageNos(String deletedPageNos) {
		mDeletedPageNos = deletedPageNos;
	}

	public int getBookReadType() {
		return mBookReadType;
	}

	public void setBookReadType(int bookReadType) {
		mBookReadType = bookReadType;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public int getActivationFirstId() {
		return mActivationFirstId;
	}

	public void setActivationFirstId(int activationFirstId) {
		mActivationFirstId = activationFirstId;
	}

	public String getBookMailURL() {
		return mBookMailURL;
	}

	public void setBookMailURL(String bookMailURL) {
		mBookMailURL = bookMailURL;
	}

	public int getBookPublisherID() {
		return mBookPublisherID;
	}

	public void setBookPublisherID(int bookPublisherID) {
		mBookPublisherID = bookPublisherID;
	}

	public String getSerialNum() {
		return mSerialNum;
	}

	public void setSerialNum(String serialNum) {
		mSerialNum = serialNum;
	}

	public void setSerialLock(boolean isSerialLock) {
		mIsSerialLock = isSerialLock;
	}

	public float getStar() {
		return mStar;
	}

	public void setStar(float star) {
		mStar = star;
	}

	public void setDownloadTime(long downloadTime) {
		mDownloadTime = downloadTime;
	}

	public void setReadCount(int readCount) {
		mReadCount = readCount;
	}

	public int getBookStatus() {
		return mBookStatus;
	}

	public void setBookStatus(int bookStatus) {
		mBookStatus = bookStatus;
	}

	public void setExtStr1(String extStr1) {
		mExtStr1 = extStr1;
	}

	public String getExtStr2() {
		return mExtStr2;
	}

	public void setExtStr2(String extStr2) {
		mExtStr2 = extStr2;
	}

	public void setHandleType(int handleType) {
		mHandleType = handleType;
	}

	public void setTemplateId(String templateId) {
		mTemplateId = templateId;
	}
}
