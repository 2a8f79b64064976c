/*
 * Plain bean for one reply. It holds the comment and reply ids, a client-side uuid, the author's
 * and the logged-in user's ids, the new and old nickname, the text, a timestamp and an operation
 * code. Each field sits behind a getter and setter pair that stores the value unchecked.
 */
package com.syviria.dreambook.model;

/**
 * A reply to a book comment. Replies made offline are queued as JSON (fastjson, by property name)
 * and sent by UploadUserCommentBroadcastReceiver.
 */
public class UserCommentContent {

	private int commentID;

	private int replayID;

	private String clientUuid;

	private int userID;

	private int loginUserId;

	private String nickname;

	private String oldNickname;

	private String content;

	/**
	 * A long with no unit fixed by this class; a fresh instance holds 0.
	 */
	private long time;

	private int operateType;

	public int getCommentID() {
		return commentID;
	}

	public void setCommentID(int commentID) {
		this.commentID = commentID;
	}

	/**
	 * The pair is named ReplayID, so serialization by property name sees replayID. Renaming the
	 * getter or setter would change that JSON key.
	 */
	public int getReplayID() {
		return replayID;
	}

	public void setReplayID(int replayID) {
		this.replayID = replayID;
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

	public String getOldNickname() {
		return oldNickname;
	}

	public void setOldNickname(String oldNickname) {
		this.oldNickname = oldNickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}
}
