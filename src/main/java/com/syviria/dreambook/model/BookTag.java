package com.syviria.dreambook.model;

/**
 * A book store tag, read by fastjson from the tag list JSON (keys tagId, tagName, bookGUIDs).
 */
public class BookTag {

	private int tagId;

	private String tagName;

	private String[] bookGUIDs;

	/**
	 * Local icon set after parsing, when BookStoreData knows one for the tag.
	 */
	private Integer iconRes;

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String[] getBookGUIDs() {
		return bookGUIDs;
	}

	public void setBookGUIDs(String[] bookGUIDs) {
		this.bookGUIDs = bookGUIDs;
	}

	public Integer getIconRes() {
		return iconRes;
	}

	public void setIconRes(Integer iconRes) {
		this.iconRes = iconRes;
	}
}
