package com.syviria.dreambook.model;

/**
 * A book tag offered by the server (id, name), with its selected state (1 selected, 0 not) and
 * the colour number of its label.
 */
public class TagItem {

	private int mId;

	private String mName;

	private int mSelected;

	private int mColorNum;

	public TagItem() {
	}

	public TagItem(int id, String name, int selected) {
		mId = id;
		mName = name;
		mSelected = selected;
	}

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

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int selected) {
		mSelected = selected;
	}

	public int getColorNum() {
		return mColorNum;
	}
}
