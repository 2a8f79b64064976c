/*
 * Mutable description of one course, with its chapter and parent chapter ids, test paper count,
 * lock state and score, and the page indexes added to it one at a time.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;

/**
 * A course of a card book (a read_through entry of the book's XML) and the page indexes it holds.
 */
public class CardCourse {

	private String mCardName;

	private int mChapterID;

	private int mParentChapterID;

	private int mTestPaperCount;

	private boolean mIslocked;

	private int mLockScore;

	/**
	 * Starts as an empty list, never null; addPageIndex appends in call order and keeps
	 * duplicates, so adding page 4 twice lists it twice.
	 */
	private ArrayList<Integer> mPageIndexs = new ArrayList<Integer>();

	public String getCardName() {
		return mCardName;
	}

	public void setCardName(String cardName) {
		mCardName = cardName;
	}

	public int getChapterID() {
		return mChapterID;
	}

	public void setChapterID(int chapterID) {
		mChapterID = chapterID;
	}

	public int getParentChapterID() {
		return mParentChapterID;
	}

	public void setParentChapterID(int parentChapterID) {
		mParentChapterID = parentChapterID;
	}

	public int getTestPaperCount() {
		return mTestPaperCount;
	}

	public void setTestPaperCount(int testPaperCount) {
		mTestPaperCount = testPaperCount;
	}

	public boolean islocked() {
		return mIslocked;
	}

	public void setIslocked(boolean islocked) {
		mIslocked = islocked;
	}

	public int getLockScore() {
		return mLockScore;
	}

	public void setLockScore(int lockScore) {
		mLockScore = lockScore;
	}

	/**
	 * Returns the live list, not a copy, so a caller that changes it changes this course's pages.
	 */
	public ArrayList<Integer> getPageIndexs() {
		return mPageIndexs;
	}

	public void addPageIndex(int pageIndex) {
		mPageIndexs.add(pageIndex);
	}
}
