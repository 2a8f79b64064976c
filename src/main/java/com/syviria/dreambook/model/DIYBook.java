/*
 * Holds one book's listing, publishing and download state. All setters store values as given
 * except three. setBookStatus also updates the load state, the unload flag and, for one status,
 * the under-cause text. setBookCoverURL stores the result of AppUtils2's encodeUrl.
 * setBookUnderCause ignores empty input.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.AppContextHolder;

public class DIYBook {
    private String mBookName;
    private String mBookAuthor;
    private String mBookSize;
    private String mBookListID;
    private String mBookCoverURL;
    private String mBookPublisherID;
    private String mBookPublisherName;
    private String mBookDesc;
    private String mBookGUID;
    private String mBookFileList;
    private String mBookCreateTime;// 书节的创建时间
    private String mBookTagList = "10000";
    private int mBookStatus = 0;// 标注绘本的状态
    private int existence_state = 2;
    private int mLoadType = 1;
    /**
     * Reads a string resource through AppContextHolder during construction, so a context must be
     * set before any DIYBook is created.
     */
    private String mBookUnderCause = AppContextHolder.getContext().getString(R.string.str_under_cause);// 下架原因提示
    /**
     * Starts at -1; setBookStatus sets it to 3 or -4 for statuses 1 and 2.
     */
    private int loadState = -1;// 图书的下载状态
    private float downloadPercent = 0;// 图书下载的百分比
    private boolean hasUnload = false;
    private boolean hasRead = true;

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public String getBookCoverURL() {
        return mBookCoverURL;
    }

    public String getBookCreateTime() {
        return mBookCreateTime;
    }

    public String getBookDesc() {
        return mBookDesc;
    }

    public String getBookFileList() {
        return mBookFileList;
    }

    public String getBookGUID() {
        return mBookGUID;
    }

    public String getBookListID() {
        return mBookListID;
    }

    public String getBookName() {
        return mBookName;
    }

    public String getBookPublisherID() {
        return mBookPublisherID;
    }

    public String getBookPublisherName() {
        return mBookPublisherName;
    }

    public String getBookSize() {
        return mBookSize;
    }

    public int getBookStatus() {
        return mBookStatus;
    }

    public String getBookTagList() {
        return mBookTagList;
    }

    public String getBookUnderCause() {
        return mBookUnderCause;
    }

    public float getDownloadPercent() {
        return downloadPercent;
    }

    public int getExistence_state() {
        return existence_state;
    }

    public int getLoadState() {
        return loadState;
    }

    public int getLoadType() {
        return mLoadType;
    }

    public boolean hasRead() {
        return hasRead;
    }

    public boolean hasUnload() {
        return hasUnload;
    }

    public void setBookAuthor(String BookAuthor) {
        this.mBookAuthor = BookAuthor;
    }

    public void setBookCoverURL(String BookCoverURL) {
        // The getter returns the encodeUrl result, not the string passed in.
        mBookCoverURL = AppUtils2.getInstance().encodeUrl(BookCoverURL);
    }

    public void setBookCreateTime(String BookCreateTime) {
        this.mBookCreateTime = BookCreateTime;
    }

    public void setBookDesc(String BookDesc) {
        this.mBookDesc = BookDesc;
    }

    public void setBookFileList(String BookFileList) {
        this.mBookFileList = BookFileList;
    }

    public void setBookGUID(String BookGUID) {
        this.mBookGUID = BookGUID;
    }

    public void setBookListID(String BookListID) {
        this.mBookListID = BookListID;
    }

    public void setBookName(String BookName) {
        this.mBookName = BookName;
    }

    public void setBookPublisherID(String BookPublisherID) {
        this.mBookPublisherID = BookPublisherID;
    }

    public void setBookPublisherName(String BookPublisherName) {
        this.mBookPublisherName = BookPublisherName;
    }

    public void setBookSize(String BookSize) {
        this.mBookSize = BookSize;
    }

    public void setBookStatus(int BookStatus) {
        this.mBookStatus = BookStatus;
        // Status 1 sets load state 3 and clears hasUnload. Status 2 sets load state -4 and clears
        // hasUnload. Statuses 0 and 3 set hasUnload, and 3 also replaces the under-cause text. Any
        // other value only stores the status.
        switch (mBookStatus) {
            case 0:
                setHasUnload(true);
                break;
            case 1:
                setLoadState(3);
                setHasUnload(false);
                break;
            case 2:
                setLoadState(-4);
                setHasUnload(false);
                break;
            case 3:
                setHasUnload(true);
                // Uses the under_cause resource, a different string from the str_under_cause
                // default.
                setBookUnderCause(AppContextHolder.getContext().getString(
                        R.string.under_cause));
                break;
        }
    }

    public void setBookTagList(String BookTagList) {
        this.mBookTagList = BookTagList;
    }

    public void setBookUnderCause(String mBookUnderCause) {
        // A null or empty reason keeps the previous one, so the default text stays in place.
        if (!TextUtils.isEmpty(mBookUnderCause)) {
            this.mBookUnderCause = mBookUnderCause;
        }
    }

    public void setDownloadPercent(float downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    public void setExistence_state(int existence_state) {
        this.existence_state = existence_state;
    }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public void setHasUnload(boolean hasUnload) {
        this.hasUnload = hasUnload;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public void setLoadType(int loadType) {
        this.mLoadType = loadType;
    }
}
