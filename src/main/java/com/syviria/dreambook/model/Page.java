/*
 * Mutable bean that links a page to its course (mCourseID) and to a marker (mMarkerID) by string
 * ids. No lookup is done here, so callers resolve the ids themselves.
 */
package com.syviria.dreambook.model;

/**
 * A page of a course of the book, with the marker that shows it.
 */
public class Page {

	private String mID;

	/**
	 * Int index of the page; no range is enforced here.
	 */
	private int mPageIndex;

	private String mMarkerID;

	private String mCourseID;

	/**
	 * False by default; only setElectronicPage changes it.
	 */
	private boolean mIsElectronicPage;

	public String getID() {
		return mID;
	}

	public void setID(String id) {
		mID = id;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex) {
		mPageIndex = pageIndex;
	}

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}

	public String getCourseID() {
		return mCourseID;
	}

	public void setCourseID(String courseID) {
		mCourseID = courseID;
	}

	public boolean isElectronicPage() {
		return mIsElectronicPage;
	}

	public void setElectronicPage(boolean isElectronicPage) {
		mIsElectronicPage = isElectronicPage;
	}
}
