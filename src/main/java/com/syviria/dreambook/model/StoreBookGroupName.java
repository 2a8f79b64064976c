/*
 * Holds one home-page category: a banner name and a list of book groups, with a count and index
 * lookup that tolerate a null list.
 */
package com.syviria.dreambook.model;

import java.util.List;

/**
 * 存放首页大类数据（包括banner以及书籍信息）
 *
 */
public class StoreBookGroupName {

	/**
	 * banner图
	 */
	private String mBannerName = null;
	private List<StoreBookGroup> mItems = null;

	public String getBannerName() {
		return mBannerName;
	}

	public List<StoreBookGroup> getItems() {
		return mItems;
	}

	public int getLength() {
		if (mItems != null) {
			return mItems.size();
		}
		return 0;
	}

	/**
	 * 获取指定位置的StoreBookGroup
	 */
	public StoreBookGroup getStoreBookGroup(int position) {
		// A missing list or out-of-range position returns null instead of throwing: with 3 groups,
		// position 3 or -1 gives null.
		if (mItems != null && position < mItems.size() && position >= 0) {
			return mItems.get(position);
		}
		return null;
	}

	public void setBannerName(String bannerName) {
		mBannerName = bannerName;
	}

	/**
	 * Stores the given list itself, and getItems returns that same reference.
	 */
	public void setItems(List<StoreBookGroup> items) {
		mItems = items;
	}

}
