/*
 * Mutable bean for a label group. Its colour is stored as three separate int channels rather than
 * one packed colour, and its child labels are held as a plain list.
 */
package com.syviria.dreambook.model;

import java.util.List;

/**
 * A group of interest labels: its name, icon and colour, and the labels in it.
 */
public class ParentLabel {

	private String mParentAttentionName;

	private String mParentAttentionIcon;

	/**
	 * Red channel; this and the green and blue fields are plain ints with no range check here, and
	 * each starts at 0.
	 */
	private int mRRgb;

	private int mGRgb;

	private int mBRgb;

	/**
	 * Null until setChildLabelList is called; the getter returns this same list, not a copy.
	 */
	private List<ChildLabel> mChildLabelList;

	public String getParentAttentionName() {
		return mParentAttentionName;
	}

	public void setParentAttentionName(String parentAttentionName) {
		mParentAttentionName = parentAttentionName;
	}

	public String getParentAttentionIcon() {
		return mParentAttentionIcon;
	}

	public void setParentAttentionIcon(String parentAttentionIcon) {
		mParentAttentionIcon = parentAttentionIcon;
	}

	public int getrRgb() {
		return mRRgb;
	}

	public void setrRgb(int rRgb) {
		mRRgb = rRgb;
	}

	public int getgRgb() {
		return mGRgb;
	}

	public void setgRgb(int gRgb) {
		mGRgb = gRgb;
	}

	public int getbRgb() {
		return mBRgb;
	}

	public void setbRgb(int bRgb) {
		mBRgb = bRgb;
	}

	public List<ChildLabel> getChildLabelList() {
		return mChildLabelList;
	}

	public void setChildLabelList(List<ChildLabel> childLabelList) {
		mChildLabelList = childLabelList;
	}
}
