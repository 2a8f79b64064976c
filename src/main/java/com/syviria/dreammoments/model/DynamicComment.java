/*
 * Carries one comment's data as plain fields with a getter and setter each, and turns itself into
 * JSON with fastjson. Dynamic's parcel writes its comment list with the same mapping, so a field
 * added here goes through parcels and the offline queue once it has a getter and setter.
 */
package com.syviria.dreammoments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A comment on a dream-moments post, or a reply to another comment (the src fields). Comments made
 * offline are queued as JSON (fastjson, by property name) with the operation and the user who made
 * it.
 */
public class DynamicComment {

	private int commentID;

	private int dynamicID;

	private int userID;

	private String username;

	private String userAvatar;

	/**
	 * A long, unlike DynamicAvatar's praise time, which is a formatted string.
	 */
	private long createTime;

	private String content;

	private int praiseNum;

	private int srcUserID;

	private String srcUsername;

	private int srcCommentID;

	private String srcContent;

	private int loginUserId;

	private String loginUserName;

	private String loginUserLogo;

	private int operateType;

	private boolean praise;

	/**
	 * Travels with the rest in the JSON text and in Dynamic's parcel; no code here reads it.
	 */
	private boolean cache;

	public int getCommentID() {
		return commentID;
	}

	public void setCommentID(int commentID) {
		this.commentID = commentID;
	}

	public int getDynamicID() {
		return dynamicID;
	}

	public void setDynamicID(int dynamicID) {
		this.dynamicID = dynamicID;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPraiseNum() {
		return praiseNum;
	}

	public void setPraiseNum(int praiseNum) {
		this.praiseNum = praiseNum;
	}

	public int getSrcUserID() {
		return srcUserID;
	}

	public void setSrcUserID(int srcUserID) {
		this.srcUserID = srcUserID;
	}

	public String getSrcUsername() {
		return srcUsername;
	}

	public void setSrcUsername(String srcUsername) {
		this.srcUsername = srcUsername;
	}

	public int getSrcCommentID() {
		return srcCommentID;
	}

	public void setSrcCommentID(int srcCommentID) {
		this.srcCommentID = srcCommentID;
	}

	public String getSrcContent() {
		return srcContent;
	}

	public void setSrcContent(String srcContent) {
		this.srcContent = srcContent;
	}

	public int getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(int loginUserId) {
		this.loginUserId = loginUserId;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getLoginUserLogo() {
		return loginUserLogo;
	}

	public void setLoginUserLogo(String loginUserLogo) {
		this.loginUserLogo = loginUserLogo;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public boolean isPraise() {
		return praise;
	}

	/**
	 * The JSON key is praise: fastjson names it from the getter isPraise on output, and this
	 * annotation makes parsing read the same key back through setIsPraise instead of expecting
	 * isPraise.
	 */
	@JSONField(name = "praise")
	public void setIsPraise(boolean praise) {
		this.praise = praise;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	// The offline queue and DynamicDetailActivity keep comments as this JSON text.
	@Override
	public String toString() {
		// Each call builds fresh text from the getters, so it reflects the field values at that
		// moment.
		return JSON.toJSONString(this);
	}
}
