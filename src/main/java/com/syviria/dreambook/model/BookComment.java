/*
 * Plain bean for one book comment, carrying both the server's comment id and the client-side id a
 * queued comment has. Every field has only a getter and setter pair with no checks, so counts,
 * flags and lists are stored exactly as given and nothing keeps them consistent with each other.
 */
package com.syviria.dreambook.model;

import java.util.List;

/**
 * A comment on a book. Comments made offline are queued as JSON (fastjson, by property
 * name) and sent by UploadBookCommentBroadcastReceiver; operate type 12 praise, 13 cancel praise,
 * 14 submit, 15 delete.
 */
public class BookComment {

	/**
	 * Stays 0, the int default, until something sets it; a comment known only by clientUuid has no
	 * server id here yet.
	 */
	private int commentID;

	private String bookGUID;

	/**
	 * Client-side id that BookCommentBind pairs with the server id once the queued comment is
	 * accepted.
	 */
	private String clientUuid;

	private int userID;

	private int loginUserId;

	private String nickname;

	private String userAvatar;

	private String content;

	private int starNum;

	private long time;

	private int status;

	private boolean cache;

	/**
	 * Expected to hold one of the operate codes listed on the class (12 to 15); the default 0
	 * matches none of them, and other values are not rejected.
	 */
	private int operateType;

	private String fromWhere;

	/**
	 * zanCount and zan are separate fields: setting zan does not change zanCount, so any caller
	 * that toggles one must update the other itself.
	 */
	private int zanCount;

	private boolean zan;

	/**
	 * Not derived from commentReplyList, so it can differ from that list's size.
	 */
	private int commentCount;

	/**
	 * Nothing here creates this list, so it is null until set; check for null before iterating.
	 */
	private List<UserCommentContent> commentReplyList;

	public int getCommentID() {
		return commentID;
	}

	public void setCommentID(int commentID) {
		this.commentID = commentID;
	}

	public String getBookGUID() {
		return bookGUID;
	}

	public void setBookGUID(String bookGUID) {
		this.bookGUID = bookGUID;
	}

	public String getClientUuid() {
		return clientUuid;
	}

	public void setClientUuid(String clientUuid) {
		this.clientUuid = clientUuid;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(int loginUserId) {
		this.loginUserId = loginUserId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getStarNum() {
		return starNum;
	}

	public void setStarNum(int starNum) {
		this.starNum = starNum;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public String getFromWhere() {
		return fromWhere;
	}

	public void setFromWhere(String fromWhere) {
		this.fromWhere = fromWhere;
	}

	public int getZanCount() {
		return zanCount;
	}

	public void setZanCount(int zanCount) {
		this.zanCount = zanCount;
	}

	public boolean isZan() {
		return zan;
	}

	public void setZan(boolean zan) {
		this.zan = zan;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public List<UserCommentContent> getCommentReplyList() {
		return commentReplyList;
	}

	public void setCommentReplyList(List<UserCommentContent> commentReplyList) {
		this.commentReplyList = commentReplyList;
	}
}
