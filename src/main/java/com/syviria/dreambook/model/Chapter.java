/*
 * Plain node of a chapter tree: each chapter points to its parent only through parentId, which is
 * 0 until set.
 */
package com.syviria.dreambook.model;

/**
 * A chapter of a knowledge test book (ExaminationLoader).
 */
public class Chapter {

	private int mId;

	private String mName;

	private int mParentId;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getParentId() {
		return mParentId;
	}

	public void setParentId(int parentId) {
		mParentId = parentId;
	}
}
