package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant;

public class PageMarker {

    /** 加载URL */
    private String mURL = "";
    /** 页码 */
    private int mNum = 0;

    /**
     * 获得页码
     *
     * @return mNum 页码
     */
    public int getNum() {
        return mNum;
    }

    /**
     * Adds APP_ROOT_PATH plus md5 in front unless the URL already contains that prefix, so a
     * stored full path is not doubled. No separator is inserted: for md5 "abc" and URL "p1.html"
     * the result is APP_ROOT_PATH + "abcp1.html".
     */
    public String getURL(String md5) {
        return mURL.contains(MXRConstant.APP_ROOT_PATH + md5) ? mURL :
                MXRConstant.APP_ROOT_PATH + md5 + mURL;
    }

    /**
     * 设置页码
     *
     * @param index 页索引
     */
    public void setNum(int index) {
        mNum = index;
    }

    /**
     * 设置页URL
     *
     * @param url 页URL
     */
    public void setURL(String url) {
        mURL = url;
    }
}
