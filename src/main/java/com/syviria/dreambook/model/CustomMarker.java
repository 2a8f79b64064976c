/*
 * Tracks the custom markers for one page in a list kept sorted by marker number, plus the page
 * index, two counters and a cursor for stepping through them. addPageMarker inserts in number
 * order and bumps the counters. The cursor is 1-based, and 0 means it sits before the first
 * marker. The no-argument getPageMarkerByIndex and removePageMarkerByIndex act on the marker the
 * cursor points at. Removing a marker also deletes its thumbnail file and, when a UGC folder is
 * set, its JSON file.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomMarker {
    private int mPageIndex = 0; //页码
    /**
     * Raised by each non-null addPageMarker call and lowered by each in-range remove; it is kept
     * separately from the list size.
     */
    private int mCurTotalNum = 0; //当前所属页码的标记数
    /**
     * Counts only adds made with isAdded true; the remove methods here do not lower it.
     */
    private int mTotalAddedNum = 0; //新增标记数

    /**
     * 1-based position in mPageMarkers, where 0 means before the first marker.
     */
    private int mCurrentAddPageIndex = 0; //scrollView中pageView点的索引
    private List<PageMarker> mPageMarkers = null;
    private String mUGCJsonFolder = null; //用于存放当前模板的ugc标记配置的文件夹路径

    public CustomMarker() {
        mPageMarkers = new ArrayList<PageMarker>();
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.mPageIndex = pageIndex;
    }

    public int getCurTotalNum() {
        return mCurTotalNum;
    }

    public void setCurTotalNum(int curTotalNum) {
        this.mCurTotalNum = curTotalNum;
    }

    public int getTotalAddedNum() {
        return mTotalAddedNum;
    }

    public void setTotalAddedNum(int totalAddedNum) {
        this.mTotalAddedNum = totalAddedNum;
    }

    public int getCurrentAddPageIndex() {
        return mCurrentAddPageIndex;
    }

    public void setCurrentAddPageIndex(int currentPageIndex) {
        mCurrentAddPageIndex = currentPageIndex;
    }

    public void setUGCJsonFolder(String ugcJsonFolder) {
        mUGCJsonFolder = ugcJsonFolder;
    }

    /**
     * 索引加
     */
    public void incCurrentAddPageIndex() {
        // Has no upper bound; callers use isScrollRightMargin to stop.
        mCurrentAddPageIndex++;
    }

    /**
     * 索引减
     */
    public void decCurrentAddPageIndex() {
        // Never goes below 0, the left edge.
        if (mCurrentAddPageIndex > 0) {
            mCurrentAddPageIndex--;
        }
    }

    /**
     * 是否是scrollView的左界
     */
    public boolean isScrollLeftMargin() {
        return (mCurrentAddPageIndex == 0);
    }

    /**
     * 是否是scrollView的右界
     */
    public boolean isScrollRightMargin() {
        // With three markers, for example, the cursor is at the right edge once it reaches 3, the
        // last marker's 1-based position.
        return (mCurrentAddPageIndex >= mCurTotalNum);
    }

    public int getPageMarkersSize() {
        if (mPageMarkers != null) {
            return mPageMarkers.size();
        }

        return 0;
    }

    /**
     * 是否为空
     */
    public boolean isEmpty() {
        return (mPageMarkers == null || mPageMarkers.size() <= 0);
    }

    /**
     * 返回编号为num的标记的位置（从1开始），找不到时返回0
     */
    public int getRealTotalAddedNum(int num) {
        // Returns a 1-based position: for numbers [2, 5, 9], num 5 returns 2.
        if (mPageMarkers != null && mPageMarkers.size() > 0) {
            for (int i = 0; i < mPageMarkers.size(); i++) {
                PageMarker temp = mPageMarkers.get(i);
                if (temp != null && temp.getNum() == num) {
                    return i + 1;
                }
            }
        }

        return 0;
    }

    /**
     * 添加PageMarker
     *
     * @param isAdded true:新增标记 false:翻出来的
     */
    public void addPageMarker(PageMarker pageMarker, boolean isAdded) {
        if (pageMarker == null) {
            return;
        }

        if (mPageMarkers == null) {
            mPageMarkers = new ArrayList<PageMarker>();
        }
        if (mPageMarkers.size() == 0) {
            if (pageMarker != null) {
                mPageMarkers.add(pageMarker);
            }
        } else {
            // Finds the first marker with a larger number, so a marker with a duplicate number
            // goes after the existing ones. For [1, 3, 5], inserting 4 stops at i = 2 and gives
            // [1, 3, 4, 5]; inserting 6 runs to i = 3 and appends.
            int i = 0;
            for (i = 0; i < mPageMarkers.size(); i++) {
                PageMarker temp = mPageMarkers.get(i);
                if (temp != null && temp.getNum() > pageMarker.getNum()) {
                    break;
                }
            }
            if (i != mPageMarkers.size()) {
                if (i < mPageMarkers.size()) {
                    mPageMarkers.add(i, pageMarker);
                }
            } else {
                mPageMarkers.add(pageMarker);
            }
        }

        // Both counters change on every non-null add, whether or not the number was already
        // present.
        mCurTotalNum++;
        if (isAdded) {
            mTotalAddedNum++;
        }
    }

    /**
     * 根据索引号获取当前点对应的pageMarker
     */
    public PageMarker getPageMarkerByIndex() {
        PageMarker pageMarker = null;

        // Uses the cursor as a 1-based index; a cursor of 0 or past the list size returns null.
        if (mPageMarkers != null && mCurrentAddPageIndex <= mPageMarkers.size()
                && mCurrentAddPageIndex >= 1) {
            pageMarker = mPageMarkers.get(mCurrentAddPageIndex - 1);
        }

        return pageMarker;
    }

    /**
     * 根据索引号获取当前点对应的pageMarker
     */
    public PageMarker getPageMarkerByIndex(int index) {
        PageMarker pageMarker = null;

        // This overload takes a 0-based index, unlike the no-argument version.
        if (mPageMarkers != null && index < mPageMarkers.size() && index >= 0) {
            pageMarker = mPageMarkers.get(index);
        }

        return pageMarker;
    }

    /**
     * 删除当前点的marker
     */
    public void removePageMarkerByIndex() {
        if (mPageMarkers != null && mCurrentAddPageIndex <= mPageMarkers.size()
                && mCurrentAddPageIndex >= 1) {
            // Converts the 1-based cursor to the 0-based index the overload expects.
            PageMarker pageMarker = getPageMarkerByIndex(mCurrentAddPageIndex - 1);
            if (pageMarker != null) {
                //删除缩略图
                String thumbImagePath = pageMarker.getURL("");
                FileUtils.deleteFile(thumbImagePath);
                // 删除json
                String ugcJson = getAddedPageJsonPath(pageMarker);
                // With no UGC folder set the path is null and no JSON file is deleted.
                if(!TextUtils.isEmpty(ugcJson)){
                	FileUtils.deleteFile(ugcJson);
                }
                mPageMarkers.remove(pageMarker);
            }
            // Whenever the cursor is in range, both the cursor and mCurTotalNum drop by one, even
            // if the slot held null. Removing the first marker leaves the cursor at 0.
            mCurrentAddPageIndex--;
            mCurTotalNum--;
        }
    }

    /**
     * Same as the no-argument version, but for a caller-given 1-based index; it also moves the
     * cursor back by one whenever the index is in range.
     */
    public void removePageMarkerByIndex(int index) {
        if (mPageMarkers != null && index <= mPageMarkers.size()
                && index >= 1) {
            PageMarker pageMarker = getPageMarkerByIndex(index - 1);
            if (pageMarker != null) {
                //删除缩略图
                String thumbImagePath = pageMarker.getURL("");
                FileUtils.deleteFile(thumbImagePath);
                // 删除json
                String ugcJson = getAddedPageJsonPath(pageMarker);
                if(!TextUtils.isEmpty(ugcJson)){
                	FileUtils.deleteFile(ugcJson);
                }
                mPageMarkers.remove(pageMarker);
            }
            mCurrentAddPageIndex--;
            mCurTotalNum--;
        }
    }

    /**
     * 获取新增标记对应的ugc json配置文件路径
     */
    private String getAddedPageJsonPath(PageMarker pageMarker) {
        //判断ugcJsonFolder是否为空
        if (pageMarker == null || TextUtils.isEmpty(mUGCJsonFolder)) {
            return null;
        }

        // With folder "/ugc/", page index 2 and marker number 3, the path is "/ugc/2-3.json". No
        // separator is inserted, so the folder must already end with one.
        StringBuffer addedJsonPath = new StringBuffer();

        // ugc文件夹 + 页码 + "-" + 第几个图标 + json后缀
        addedJsonPath.append(mUGCJsonFolder).append(mPageIndex)
                .append("-").append(pageMarker.getNum()).append(".json");

        return addedJsonPath.toString();
    }
}
