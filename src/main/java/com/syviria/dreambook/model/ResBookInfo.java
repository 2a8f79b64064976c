/*
 * Mutable bean with one getter and setter per field and no logic. Scalar fields start null, 0 or
 * false, and only the file list starts non-null, as an empty ArrayList. The price is a double and
 * the total size a long, while dates, tags and locked pages are kept as strings without parsing.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's resource description as BookInfoStore keeps it: the book fields and its file list.
 */
public class ResBookInfo {

	private String mBookGuid;

	private String mBarCode;

	private String mBookName;

	private String mBookIconUrl;

	private String mBookDesc;

	private String mBookType;

	private String mCreateTime;

	/**
	 * A long, so values above Integer.MAX_VALUE fit; it starts at 0 until set.
	 */
	private long mTotalSize;

	private String mFileUrl;

	private String mPublishID;

	private String mAgeGroup;

	private String mBookSeries;

	private String mBookMailUrl;

	/**
	 * Read type and unlock type are int codes with no range check; both start at 0.
	 */
	private int mBookReadType;

	/**
	 * Kept as one string; this class does not split it or parse it into page numbers.
	 */
	private String mLockedPage;

	private int mUnlockType;

	private String mBookListID;

	/**
	 * Held as one string, not a list; this class does not split it.
	 */
	private String mBookTagList;

	/**
	 * Price as a double, so binary rounding applies when prices are summed: for example, 0.1 + 0.2
	 * gives 0.30000000000000004.
	 */
	private double mBookPrice;

	/**
	 * False by default; only setPreviewBook changes it.
	 */
	private boolean mIsPreviewBook;

	/**
	 * Starts as an empty list, so getResFileList never returns null unless setResFileList is given
	 * null. The getter returns the live list, so adding to it changes this object.
	 */
	private List<ResFile> mResFileList = new ArrayList<ResFile>();

	public String getBookGuid() {
		return mBookGuid;
	}

	public void setBookGuid(String bookGuid) {
		mBookGuid = bookGuid;
	}

	public String getBarCode() {
		return mBarCode;
	}

	public void setBarCode(String barCode) {
		mBarCode = barCode;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setBookName(String bookName) {
		mBookName = bookName;
	}

	public String getBookIconUrl() {
		return mBookIconUrl;
	}

	public void setBookIconUrl(String bookIconUrl) {
		mBookIconUrl = bookIconUrl;
	}

	public String getBookDesc() {
		return mBookDesc;
	}

	public void setBookDesc(String bookDesc) {
		mBookDesc = bookDesc;
	}

	public String getBookType() {
		return mBookType;
	}

	public void setBookType(String bookType) {
		mBookType = bookType;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		mCreateTime = createTime;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(long totalSize) {
		mTotalSize = totalSize;
	}

	public String getFileUrl() {
		return mFileUrl;
	}

	public void setFileUrl(String fileUrl) {
		mFileUrl = fileUrl;
	}

	public String getPublishID() {
		return mPublishID;
	}

	public void setPublishID(String publishID) {
		mPublishID = publishID;
	}

	public String getAgeGroup() {
		return mAgeGroup;
	}

	public void setAgeGroup(String ageGroup) {
		mAgeGroup = ageGroup;
	}

	public String getBookSeries() {
		return mBookSeries;
	}

	public void setBookSeries(String bookSeries) {
		mBookSeries = bookSeries;
	}

	public String getBookMailUrl() {
		return mBookMailUrl;
	}

	public void setBookMailUrl(String bookMailUrl) {
		mBookMailUrl = bookMailUrl;
	}

	public int getBookReadType() {
		return mBookReadType;
	}

	public void setBookReadType(int bookReadType) {
		mBookReadType = bookReadType;
	}

	public String getLockedPage() {
		return mLockedPage;
	}

	public void setLockedPage(String lockedPage) {
		mLockedPage = lockedPage;
	}

	public int getUnlockType() {
		return mUnlockType;
	}

	public void setUnlockType(int unlockType) {
		mUnlockType = unlockType;
	}

	public String getBookListID() {
		return mBookListID;
	}

	public void setBookListID(String bookListID) {
		mBookListID = bookListID;
	}

	public String getBookTagList() {
		return mBookTagList;
	}

	public void setBookTagList(String bookTagList) {
		mBookTagList = bookTagList;
	}

	public double getBookPrice() {
		return mBookPrice;
	}

	public void setBookPrice(double bookPrice) {
		mBookPrice = bookPrice;
	}

	public boolean isPreviewBook() {
		return mIsPreviewBook;
	}

	public void setPreviewBook(boolean isPreviewBook) {
		mIsPreviewBook = isPreviewBook;
	}

	public List<ResFile> getResFileList() {
		return mResFileList;
	}

	/**
	 * Replaces the list reference outright; a null argument makes later getResFileList calls
	 * return null.
	 */
	public void setResFileList(List<ResFile> resFileList) {
		mResFileList = resFileList;
	}
}
