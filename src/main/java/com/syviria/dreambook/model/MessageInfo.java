package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * One item of a book or media letter: the picture (messageContent), its explanation, the book's
 * star grade (out of 10) and what tapping it opens (for a book, its GUID).
 */
public class MessageInfo implements Serializable {

	private String mImageUrl;

	private String mImagePosition;

	private String mDescription;

	private int mStarGrade;

	private String mImageClickType;

	private String mImageClickContent;

	public MessageInfo(String imageUrl, String imagePosition, String description, int starGrade,
			String imageClickType, String imageClickContent) {
		mImageUrl = imageUrl;
		mImagePosition = imagePosition;
		mDescription = description;
		mStarGrade = starGrade;
		mImageClickType = imageClickType;
		mImageClickContent = imageClickContent;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public String getmDescription() {
		return mDescription;
	}

	public int getmStarGrade() {
		return mStarGrade;
	}

	public String getmImageClickContent() {
		return mImageClickContent;
	}
}
