/*
 * Plain holder for a book's name, size, description and mail address, each read and written
 * through a getter and setter pair with no checks, so null strings and a size of 0 pass through
 * unchanged.
 */
package com.syviria.dreambook.model;

/**
 * The book a deblocking page unlocks: its name, size, description and mail address.
 */
public class BookDetail {

	private String mBookDetailName;
	private long mBookDetailSize;
	private String mBookDesc;
	private String mBookMailURL;

	public String getBookDetailName() {
		return mBookDetailName;
	}

	public void setBookDetailName(String name) {
		mBookDetailName = name;
	}

	public long getBookDetailSize() {
		return mBookDetailSize;
	}

	public void setBookDetailSize(long size) {
		mBookDetailSize = size;
	}

	public String getBookDesc() {
		return mBookDesc;
	}

	public void setBookDesc(String desc) {
		mBookDesc = desc;
	}

	public String getBookMailURL() {
		return mBookMailURL;
	}

	public void setBookMailURL(String url) {
		mBookMailURL = url;
	}
}
