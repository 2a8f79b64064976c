/*
 * Represents a purchased book on top of BookInfo, adding publisher, description, unlock count,
 * tags, list id, code id and its own download percentage. parseJson maps one server object onto
 * setters. Missing keys fall back to the org.json opt defaults of an empty string or 0.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;

import org.json.JSONObject;

public class PurchaseBook extends BookInfo {

    private String mPublisherName;
    private String mBookDesc;
    private int mSurplusUnlockTimes = 0;
    private String mBookTagList;
    private String mBookListID;
    private float downloadPercent = 0.0f;
    private int codeID = 0;

    public String getBookDesc() {
        return mBookDesc;
    }

    public String getBookListID(){
        return mBookListID;
    }

    public String getBookTagList(){
        return mBookTagList;
    }

    public int getCodeID() {
        return codeID;
    }

    @Override
    public String getCoverImagePath() {
        // Returns the stored, URL-encoded cover path followed by the create date with special
        // characters removed. Because the date is read at call time, the order in which
        // setCoverImagePath and setCreateDate run does not matter.
        return mCoverImagePath + AppUtils.getInstance().removeSpecialChars(mCreateDate);
    }

    @Override
    public float getDownloadPercent() {
        return downloadPercent;
    }

    public String getPublisherName() {
        return mPublisherName;
    }

    public int getSurplusUnlockTimes() {
        return mSurplusUnlockTimes;
    }

    /**
     * bookListID and bookTagList are not read here; they are set only through their setters.
     */
    public void parseJson(JSONObject obj) {
        setGUID(obj.optString("bookGUID"));
        setBookName(obj.optString("bookName"));
        setCoverImagePath(obj.optString("bookCoverURL"));
        setBookSize(obj.optLong("bookSize"));
        setCreateDate(obj.optString("bookCreateTime"));
        setFileListURL((obj.optString("bookFilelistURL")));
        setPublisherName(obj.optString("publisherName"));
        setBookDesc(obj.optString("bookDESC"));
        setSurplusUnlockTimes(obj.optInt("surplusUnlockTimes"));
        setUnlockType(obj.optInt("bookUnlockType"));
        setLockedPage(obj.optString("bookLockedPage"));
        setCodeID(obj.optInt("codeID"));
        setBookType(obj.optString("bookType")) ;

    }

    public void setBookDesc(String bookDesc) {
        mBookDesc = bookDesc;
    }

    public void setBookListID(String bookListID){
        mBookListID = bookListID;
    }

    public void setBookTagList(String tagList){
        mBookTagList = tagList;
    }

    public void setCodeID(int codeID) {
        this.codeID = codeID;
    }

    @Override
    public void setCoverImagePath(String path) {
        // Encoding happens on write, so the raw bookCoverURL from parseJson is stored encoded and
        // getCoverImagePath does not encode again.
        mCoverImagePath = AppUtils2.getInstance().encodeUrl(path);
    }

    @Override
    public void setDownloadPercent(float downloadPercent) {
        this.downloadPercent = downloadPercent;
    }

    public void setPublisherName(String publisherName) {
        mPublisherName = publisherName;
    }

    public void setSurplusUnlockTimes(int times) {
        mSurplusUnlockTimes = times;
    }
}
