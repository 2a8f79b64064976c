/*
 * Holds one carousel banner: id, image URL, third-party text, an optional StoreBook, topic name
 * and id, and a BANNER_TYPE that decides where a tap leads. Every field starts null or zero except
 * the type, which is UN_KNOW until setBannerType maps a server code.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;

public class PressBanner {

	//轮播海报ID
	private String mBannerID = null;
	//轮播海报Url
	private String mBannerURL = null;
	//第三方文本
	private String mBannerContent = null;
	//轮播海报待转发类型
	private MXRConstant.BANNER_TYPE mBannerType = MXRConstant.BANNER_TYPE.UN_KNOW;
	//图书旧接口使用字段
	private StoreBook mStoreBook = null;

	private String topicName;

	private int topicId;


	/**
	 * 取得第三方地址
	 * @return
	 */
	public String getBannerContent() {
		return mBannerContent;
	}
	/**
	 * 获得海报ID
	 * @return
	 */
	public String getBannerID(){
		return mBannerID;
	}
	/**
	 * 获得活动类型
	 * @return
	 */
	public MXRConstant.BANNER_TYPE getBannerType() {
		return mBannerType;
	}
	/**
	 * 获得活动海报URL
	 * @return
	 */
	public String getBannerURL(){
		return mBannerURL;

	}
	/**
	 * 图书旧接口使用字段
	 * @return
	 */
	public StoreBook getStoreBook() {
		return mStoreBook;
	}


	public int getTopicId() {
		return topicId;
	}

	/**
	 * 获得海报名称
	 * @return
	 */
	public String getTopicName(){
		return topicName;

	}


	public void setBannerContent(String bannerContent) {
		this.mBannerContent = bannerContent;
	}
	/**
	 * 设置海报ID
	 * @param bannerID
	 */
	public void setBannerID(String bannerID){
		this.mBannerID = bannerID;
	}
	/**
	 * 设置待转发活动类型
	 * @param sBannerType
	 */
	public void setBannerType(String sBannerType) {
		// A digit-only code is switched on its value: "4" gives TOPIC and "7" gives FAIL. A code
		// with any other character, such as "a1", gives UN_KNOW.
		if(TextUtils.isDigitsOnly(sBannerType)){
			try{
				MXRConstant.BANNER_TYPE bannerType;
				switch(Integer.parseInt(sBannerType)){
					case 1:
						bannerType = MXRConstant.BANNER_TYPE.WEB;
						break;
					case 2:
						bannerType = MXRConstant.BANNER_TYPE.BANNER;
						break;
					case 3:
						bannerType = MXRConstant.BANNER_TYPE.SEARCH;
						break;
					case 4:
						bannerType = MXRConstant.BANNER_TYPE.TOPIC;
						break;
					case 5:
						bannerType = MXRConstant.BANNER_TYPE.SPECIAL_TOPIC;
						break;
					case 6:
						bannerType = MXRConstant.BANNER_TYPE.QA;
						break;
					default:
						bannerType = MXRConstant.BANNER_TYPE.FAIL;
						break;
				}
				this.mBannerType = bannerType;
			}catch(NumberFormatException e){}
		}else{
			this.mBannerType  = MXRConstant.BANNER_TYPE.UN_KNOW;
		}
	}
	/**
	 * 设置banner链接地址
	 * @param bannerUrl
	 */
	public void setBannerURL(String bannerUrl){
		this.mBannerURL = bannerUrl;
	}

	/**
	 * 设置Storebook,
	 * @param mStoreBook
	 */
	public void setStoreBook(StoreBook mStoreBook) {
		this.mStoreBook = mStoreBook;
	}


	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	/**
	 * 设置海报名称
	 * @param topicName
	 */
	public void setTopicName(String topicName){
		this.topicName = topicName;
	}


}
