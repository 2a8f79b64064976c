package com.syviria.dreambook.model;

import java.io.File;

/**
 * A marker image of the book, the page it stands for, and the folder its page resources unzip to.
 */
public class Marker {

	private String mMarkerID;

	private String mPath;

	private Region mRegion;

	private Page mPage;

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerId(String markerID) {
		mMarkerID = markerID;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public Region getRegion() {
		return mRegion;
	}

	public void setRegion(Region region) {
		mRegion = region;
	}

	public Page getPage() {
		return mPage;
	}

	public void setPage(Page page) {
		mPage = page;
	}

	/**
	 * The index of the marker's page, or -1 while no page is set.
	 */
	public int getPageIndex() {
		return mPage == null ? -1 : mPage.getPageIndex();
	}

	/**
	 * The marker image's name without its extension: the page's resources come as
	 * "<folder name>.zip" and unzip to that folder of the book.
	 */
	public String getFolderName() {
		String name = new File(mPath).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
