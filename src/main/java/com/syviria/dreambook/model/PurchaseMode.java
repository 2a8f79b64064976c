/*
 * Describes how a book can be bought or unlocked: whether money or an activation code is needed,
 * the activation and activity ids and types, normal and discount prices with their types, and end
 * and system times. parseJson or the eleven-argument constructor fills these fields. Subclasses
 * supply unlock, which receives the book, the hosting activity and whether to show progress. The
 * remaining-money type and price are set only through their own setters.
 */
package com.syviria.dreambook.model;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.util.JsonUtils;

import org.json.JSONObject;

public abstract class PurchaseMode {

    // 是否需要付款
    private boolean mPayMoney;
    // 是否需要输入激活码
    private boolean mPayActivationCode;
    // 当前图书激活码
    private int mActivationType;
    // 活动ID
    private int mActivityID;
    // 活动类型
    private int mActivityType;
    // 定价类型
    private int mNormalPriceType;
    // 定价单价
    private int mNormalPrice;
    // 折扣类型
    private int mDiscountPriceType;
    // 折扣单价
    private int mDiscountPrice;
    // 活动结束时间
    private String mEndTime;
    // 系统时间
    private String mSysTime;
    // 剩余金额
    private int mRemainMoneyType;
    /**
     * This is the only price held as a float; every other price is an int.
     */
    private float mRemainMoneyPrice;

    /**
     * Leaves every field at its Java default until parseJson or the setters run.
     */
    public PurchaseMode() {}

    /**
     * Leaves the remaining-money type at 0 and the price at 0.0, since neither is a parameter.
     */
    public PurchaseMode(boolean payMoney, boolean payActivationCode, int activationType, int activityID, int activityType, int normalPriceType, int normalPrice, int discountPriceType, int discountPrice, String endTime, String sysTime) {
        mPayMoney = payMoney;
        mPayActivationCode = payActivationCode;
        mActivationType = activationType;
        mActivityID = activityID;
        mActivityType = activityType;
        mNormalPriceType = normalPriceType;
        mNormalPrice = normalPrice;
        mDiscountPriceType = discountPriceType;
        mDiscountPrice = discountPrice;
        mEndTime = endTime;
        mSysTime = sysTime;
    }

    public int getActivationType() {
        return mActivationType;
    }

    public int getActivityID() {
        return mActivityID;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getDiscountPrice() {
        return mDiscountPrice;
    }

    public int getDiscountPriceType() {
        return mDiscountPriceType;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public int getNormalPrice() {
        return mNormalPrice;
    }

    public int getNormalPriceType() {
        return mNormalPriceType;
    }

    public float getRemainMoneyPrice() {
        return mRemainMoneyPrice;
    }

    public int getRemainMoneyType() {
        return mRemainMoneyType;
    }

    public String getSysTime() {
        return mSysTime;
    }

    public boolean isPayActivationCode() {
        return mPayActivationCode;
    }

    public boolean isPayMoney() {
        return mPayMoney;
    }

    public void parseJson(JSONObject obj) {

        // Missing keys fall back to false for the two flags and to -1 for every int, so an absent
        // value can be told apart from 0. For example, {"payMoney":true,"normalPrice":600} yields
        // payMoney true, normalPrice 600, and -1 for activityID, discountPrice and the other ints.
        this.setPayMoney(obj.optBoolean("payMoney", false));
        this.setPayActivationCode(obj.optBoolean("payActivationCode", false));
        this.setActivationType(obj.optInt("activationType", -1));
        this.setActivityID(obj.optInt("activityId", -1));
        this.setActivityType(obj.optInt("activityType", -1));
        this.setNormalPriceType(obj.optInt("normalPriceType", -1));
        this.setNormalPrice(obj.optInt("normalPrice", -1));
        this.setDiscountPriceType(obj.optInt("discountPriceType", -1));
        this.setDiscountPrice(obj.optInt("discountPrice", -1));
        // The two times stay as the strings JsonUtils returns and are not parsed into dates here.
        this.setEndTime(JsonUtils.getString(obj, "endTime"));
        this.setSysTime(JsonUtils.getString(obj, "sysTime"));
    }

    public void setActivationType(int activationType) {
        mActivationType = activationType;
    }

    public void setActivityID(int activityID) {
        mActivityID = activityID;
    }

    public void setActivityType(int activityType) {
        mActivityType = activityType;
    }

    public void setDiscountPrice(int discountPrice) {
        mDiscountPrice = discountPrice;
    }

    public void setDiscountPriceType(int discountPriceType) {
        mDiscountPriceType = discountPriceType;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public void setNormalPrice(int normalPrice) {
        mNormalPrice = normalPrice;
    }

    public void setNormalPriceType(int normalPriceType) {
        mNormalPriceType = normalPriceType;
    }

    public void setPayActivationCode(boolean payActivationCode) {
        mPayActivationCode = payActivationCode;
    }

    public void setPayMoney(boolean payMoney) {
        mPayMoney = payMoney;
    }

    public void setRemainMoneyPrice(float remainMoney) {
        mRemainMoneyPrice = remainMoney;
    }

    public void setRemainMoneyType(int remainMoneyType) {
        mRemainMoneyType = remainMoneyType;
    }

    public void setSysTime(String sysTime) {
        mSysTime = sysTime;
    }

    /**
     * This is the only abstract member, so each subclass defines the unlock step while sharing the
     * parsed pricing and activation fields.
     */
    public abstract void unlock(BookInfo info, FragmentActivity activity, boolean isShowProgress);
}
