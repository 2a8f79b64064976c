/*
 * Groups store books under a name and type and reports how many books it holds and how many rows
 * of three they fill. The line-count type starts as UN_KNOW and, once set to LINE_2, ignores later
 * changes.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant;

import java.util.ArrayList;
import java.util.List;

public class StoreBookGroup {

	private String mGroupName = null;

	private String mGroupType = null;
	
	private List<StoreBook> mStoreBooks = null;

	private MXRConstant.LINE_COUNT_TYPE mLineCountType = MXRConstant.LINE_COUNT_TYPE.UN_KNOW;

	/**
	 * 创建空的分组
	 */
	public StoreBookGroup() {
		super();
		// The list is created here, so a new group reports a length of 0 and 0 rows rather than
		// working on null.
		mStoreBooks = new ArrayList<StoreBook>();
	}

	/**
	 * 获取分组中一共需要显示多少行
	 * 
	 * @return
	 */
	private int getLineNum(List listBooks) {
		int lineNum = 0;
		if (listBooks != null) {
			// Rows are the ceiling of size / 3: 7 books give 2 full rows plus a remainder of 1, so
			// 3 rows; 6 books give 2; an empty or null list gives 0.
			int remainder = listBooks.size() % 3;
			lineNum = listBooks.size() / 3;
			if (remainder > 0) {
				lineNum += 1;
			}
		}
		return lineNum;
	}

	/**
	 * 向分组中添加StoreBook
	 * 
	 * @param storeBook
	 *            待添加的StoreBook
	 */
	public void addStoreBook(StoreBook storeBook) {
		// Recreates the list if it is null before appending.
		if (mStoreBooks == null) {
			mStoreBooks = new ArrayList<StoreBook>();
		}
		mStoreBooks.add(storeBook);
	}

	/**
	 * 向分组中添加多个StoreBook
	 * 
	 * @param storeBooks
	 *            待添加的StoreBook
	 */
	public void addStoreBooks(List<StoreBook> storeBooks) {
		if (mStoreBooks == null) {
			mStoreBooks = new ArrayList<StoreBook>();
		}
		mStoreBooks.addAll(storeBooks);
	}

	public String getGroupName() {
		return mGroupName;
	}

	public String getGroupType() {
		return mGroupType;
	}

	/**
	 * 获取分组中含有多少本书
	 * 
	 * @return
	 */
	public int getLength() {
		if (mStoreBooks != null) {
			return mStoreBooks.size();
		}
		return 0;
	}

	public int getLine() {
		return getLineNum(mStoreBooks);
	}

	public MXRConstant.LINE_COUNT_TYPE getLineCountType() {
		return mLineCountType;
	}

	/**
	 * Returns the live list, so changes made to it alter this group's length and row count.
	 */
	public List<StoreBook> getStoreBooks() {
		return mStoreBooks;
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public void setGroupType(String groupType) {
		mGroupType = groupType;
	}

	public void setLineCountType(MXRConstant.LINE_COUNT_TYPE lineCountType) {
		// Sticky: once LINE_2 is stored, no later value, UN_KNOW included, replaces it.
		if (mLineCountType == MXRConstant.LINE_COUNT_TYPE.LINE_2) {// 已为LINE_2时不再修改
			return;
		}

		this.mLineCountType = lineCountType;
	}

}
