/*
 * Fixed after construction except for the read flag: the constructor takes every field except
 * hasread, which starts at 0 and changes only through setmHasread. Getters keep the m prefix in
 * their names, except getReplyMessageID.
 */
package com.syviria.dreambook.model;

/**
 * A reply to the user shown in the message centre (ReplyFragment). Its message key is msgId
 * followed by replyMessageID. Unread (hasread 0) until marked read.
 */
public class Reply {

	private int mMsgId;

	private int mMsgType;

	private String mContent;

	private String mReplyerNickName;

	private String mReplyedContent;

	/**
	 * Reply time as a string; nothing here parses it.
	 */
	private String mReplyTime;

	private String mBookGUID;

	private String mUserIcon;

	private int mReplayerID;

	private String mDetailUrl;

	/**
	 * The local record id (MessageDao.insertMessage).
	 */
	private int mId;

	private int mCommentId;

	/**
	 * Held as a long, unlike the other ids, which are ints.
	 */
	private long mDynamicId;

	private int mReplyMessageID;

	/**
	 * Left out of the constructor; setmHasread is the only method that changes any field after
	 * construction.
	 */
	private int mHasread;

	/**
	 * Takes fourteen arguments in a fixed order, with several ints or Strings next to each other;
	 * swapping two arguments of the same type still compiles but stores each value in the other's
	 * field.
	 */
	public Reply(int msgId, int msgType, String content, String replyerNickName,
			String replyedContent, String replyTime, String bookGUID, String userIcon, int replayerID,
			String detailUrl, int id, int commentId, long dynamicId, int replyMessageID) {
		mMsgId = msgId;
		mMsgType = msgType;
		mContent = content;
		mReplyerNickName = replyerNickName;
		mReplyedContent = replyedContent;
		mReplyTime = replyTime;
		mBookGUID = bookGUID;
		mUserIcon = userIcon;
		mReplayerID = replayerID;
		mDetailUrl = detailUrl;
		mId = id;
		mCommentId = commentId;
		mDynamicId = dynamicId;
		mReplyMessageID = replyMessageID;
	}

	public int getmMsgId() {
		return mMsgId;
	}

	public int getmMsgType() {
		return mMsgType;
	}

	public String getmContent() {
		return mContent;
	}

	public String getmReplyerNickName() {
		return mReplyerNickName;
	}

	public String getmReplyedContent() {
		return mReplyedContent;
	}

	public String getmReplyTime() {
		return mReplyTime;
	}

	public String getmBookGUID() {
		return mBookGUID;
	}

	public String getmUserIcon() {
		return mUserIcon;
	}

	public int getmReplayerID() {
		return mReplayerID;
	}

	public String getmDetailUrl() {
		return mDetailUrl;
	}

	public int getmId() {
		return mId;
	}

	public int getmCommentId() {
		return mCommentId;
	}

	public long getmDynamicId() {
		return mDynamicId;
	}

	public int getReplyMessageID() {
		return mReplyMessageID;
	}

	public int getmHasread() {
		return mHasread;
	}

	public void setmHasread(int hasread) {
		mHasread = hasread;
	}
}
