/*
 * Holds one advertisement record as a plain Serializable bean: identity and banner, the
 * typeKey/typeValue pair, and flat groups of id and name fields for books, templates, modules,
 * channels, three class levels, topics, home pages, zones and Q&A entries. There is no logic or
 * validation; each setter stores its argument as given and nothing derives one field from another,
 * so whoever fills the object decides which groups matter for a given typeKey.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * The store's one-time pop-up ad (ADVERT_URL): typeKey says what a tap opens, and the fields of typeValue that go with it.
 */
public class AdvertisementModel implements Serializable {

	/**
	 * Java serialization uses this fixed id instead of one computed from the class shape, so
	 * adding fields does not by itself make earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every int field defaults to 0 when unset and every String to null, so a stored 0 cannot be
	 * told apart from a missing value.
	 */
	private int adId;
	private String name;
	private String bannerUrl;
	private int typeKey;
	/**
	 * Kept as one unparsed String; nothing in this class splits it into the typed fields below.
	 */
	private String typeValue;
	private String bookGuid;
	private String bookName;
	private String bookAuthor;
	private int bookType;
	private int region;
	private int tempId;
	private String tempName;
	private int moduleId;
	private String moduleName;
	/**
	 * channelType, channelSearch and channelParam are stored separately, with channelSearch the
	 * only String among them.
	 */
	private int channelType;
	private String channelSearch;
	private int channelParam;
	/**
	 * The three class levels are independent id and name pairs; setting one neither checks nor
	 * clears the others.
	 */
	private int class1Id;
	private String class1Name;
	private int class2Id;
	private String class2Name;
	private int class3Id;
	private String class3Name;
	private String url;
	private int topicId;
	private String topicName;
	/**
	 * Separate from channelSearch, each with its own getter and setter.
	 */
	private String search;
	/**
	 * A second int id next to adId; the class does not relate the two.
	 */
	private int id;
	private int homePageTempId;
	/**
	 * publishId sits among the home-page fields but has no name field of its own.
	 */
	private int publishId;
	private String homePageName;
	private int zoneId;
	private String zoneName;
	private int qaId;
	private String qaName;

	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public int getTypeKey() {
		return typeKey;
	}

	/**
	 * Any int is accepted; no range is checked.
	 */
	public void setTypeKey(int typeKey) {
		this.typeKey = typeKey;
	}

	public String getTypeValue() {
		return typeValue;
	}

	public void setTypeValue(String typeValue) {
		this.typeValue = typeValue;
	}

	public String getBookGuid() {
		return bookGuid;
	}

	public void setBookGuid(String bookGuid) {
		this.bookGuid = bookGuid;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public int getRegion() {
		return region;
	}

	public void setRegion(int region) {
		this.region = region;
	}

	public int getTempId() {
		return tempId;
	}

	public void setTempId(int tempId) {
		this.tempId = tempId;
	}

	public String getTempName() {
		return tempName;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public String getChannelSearch() {
		return channelSearch;
	}

	public void setChannelSearch(String channelSearch) {
		this.channelSearch = channelSearch;
	}

	public int getChannelParam() {
		return channelParam;
	}

	public void setChannelParam(int channelParam) {
		this.channelParam = channelParam;
	}

	public int getClass1Id() {
		return class1Id;
	}

	public void setClass1Id(int class1Id) {
		this.class1Id = class1Id;
	}

	public String getClass1Name() {
		return class1Name;
	}

	public void setClass1Name(String class1Name) {
		this.class1Name = class1Name;
	}

	public int getClass2Id() {
		return class2Id;
	}

	public void setClass2Id(int class2Id) {
		this.class2Id = class2Id;
	}

	public String getClass2Name() {
		return class2Name;
	}

	public void setClass2Name(String class2Name) {
		this.class2Name = class2Name;
	}

	public int getClass3Id() {
		return class3Id;
	}

	public void setClass3Id(int class3Id) {
		this.class3Id = class3Id;
	}

	public String getClass3Name() {
		return class3Name;
	}

	public void setClass3Name(String class3Name) {
		this.class3Name = class3Name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getHomePageTempId() {
		return homePageTempId;
	}

	public void setHomePageTempId(int homePageTempId) {
		this.homePageTempId = homePageTempId;
	}

	public int getPublishId() {
		return publishId;
	}

	public void setPublishId(int publishId) {
		this.publishId = publishId;
	}

	public String getHomePageName() {
		return homePageName;
	}

	public void setHomePageName(String homePageName) {
		this.homePageName = homePageName;
	}

	public int getZoneId() {
		return zoneId;
	}

	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public int getQaId() {
		return qaId;
	}

	public void setQaId(int qaId) {
		this.qaId = qaId;
	}

	public String getQaName() {
		return qaName;
	}

	public void setQaName(String qaName) {
		this.qaName = qaName;
	}
}
