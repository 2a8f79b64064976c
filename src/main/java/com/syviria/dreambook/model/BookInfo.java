/*
 * Mutable record of one book's identity, size, type, cover, download progress, unlock state, price
 * and category, serializable so it can be passed or stored whole. Identity rests on the GUID
 * alone: equals and hashCode ignore every other field, so two records with different download
 * states but one GUID count as the same book.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * Fields shared by every book record: shelf books, store books and purchased books.
 */
public class BookInfo implements Serializable {

	/**
	 * Fixed so instances serialized earlier still read back after compatible changes; changing it
	 * makes those stored objects unreadable.
	 */
	private static final long serialVersionUID = 3402514417431627513L;

	private String mGUID;

	private String mBookName;

	private long mBookSize;

	private String mBookType;

	/**
	 * Protected, unlike the other fields, so subclasses can set the cover path and create date
	 * directly.
	 */
	protected String mCoverImagePath;

	protected String mCreateDate;

	private String mFileListURL;

	/** -1 until the book is queued: not on the device, so the store shows its download button. */
	private int mLoadState = -1;

	private int mUnlockType;

	private String mLockedPage;

	private double mBookPrice;

	private int mBookCategory;

	private float mDownloadPercent;

	private boolean mFreeByScan;

	private int mQaId;

	public String getGUID() {
		return mGUID;
	}

	public void setGUID(String guid) {
		mGUID = guid;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setBookName(String bookName) {
		mBookName = bookName;
	}

	public long getBookSize() {
		return mBookSize;
	}

	public void setBookSize(long bookSize) {
		mBookSize = bookSize;
	}

	public String getBookType() {
		return mBookType;
	}

	public void setBookType(String bookType) {
		mBookType = bookType;
	}

	public String getCoverImagePath() {
		return mCoverImagePath;
	}

	public void setCoverImagePath(String coverImagePath) {
		mCoverImagePath = coverImagePath;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(String createDate) {
		mCreateDate = createDate;
	}

	public String getFileListURL() {
		return mFileListURL;
	}

	public void setFileListURL(String fileListURL) {
		mFileListURL = fileListURL;
	}

	public int getLoadState() {
		return mLoadState;
	}

	public void setLoadState(int loadState) {
		mLoadState = loadState;
	}

	public int getUnlockType() {
		return mUnlockType;
	}

	public void setUnlockType(int unlockType) {
		mUnlockType = unlockType;
	}

	/**
	 * Unlock type 3 is the activation-code unlock, done outside the coin purchase flow.
	 */
	public boolean isExternalUnlock() {
		return mUnlockType == 3;
	}

	public String getLockedPage() {
		return mLockedPage;
	}

	public void setLockedPage(String lockedPage) {
		mLockedPage = lockedPage;
	}

	public double getBookPrice() {
		return mBookPrice;
	}

	public void setBookPrice(double bookPrice) {
		mBookPrice = bookPrice;
	}

	public int getBookCategory() {
		return mBookCategory;
	}

	public void setBookCategory(int bookCategory) {
		mBookCategory = bookCategory;
	}

	public float getDownloadPercent() {
		return mDownloadPercent;
	}

	public void setDownloadPercent(float downloadPercent) {
		mDownloadPercent = downloadPercent;
	}

	public boolean isFreeByScan() {
		return mFreeByScan;
	}

	public void setFreeByScan(boolean freeByScan) {
		mFreeByScan = freeByScan;
	}

	public int getQaId() {
		return mQaId;
	}

	public void setQaId(int qaId) {
		mQaId = qaId;
	}

	/**
	 * One record per book: PurchaseManager and BookStatusManager keep a book once by its GUID.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
		// BookInfo with the same GUID; this keeps equals symmetric across subclasses.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		String other = ((BookInfo) o).mGUID;
		// Two records whose GUIDs are both null count as equal.
		return mGUID == null ? other == null : mGUID.equals(other);
	}

	@Override
	public int hashCode() {
		// Hashes only the GUID, matching equals; changing the GUID of an object already held in a
		// HashSet or as a HashMap key leaves it in the wrong bucket, so lookups miss it.
		return mGUID == null ? 0 : mGUID.hashCode();
	}
}
