/*
 * Holds one reply to the user's comments as a fixed record. All fifteen values are set by the
 * constructor and are only read through getters afterwards. The message type tells which kind of
 * comment the reply belongs to.
 */
package com.syviria.dreambook.model;

/**
 * A reply to one of the user's comments, as listed by CommentManager (message type tells the
 * kind: book comment, dream-moments comment, ...).
 */
public class MyComment {

	private int mMsgId;

	private int mMsgType;

	private int mReplyedUserID;

	private String mReplyContent;

	private String mReplyedContent;

	private String mReplyedNickName;

	private String mReplyTime;

	private int mStatus;

	private String mUserIcon;

	private String mMaxTime;

	private String mBookGUID;

	private int mCommentId;

	private String mDetailUrl;

	private int mReplyMessageID;

	/**
	 * The only long field, so an id beyond the int range still fits.
	 */
	private long mDynamicId;

	/**
	 * Arguments are taken by position, with several ints and Strings in a row, such as msgId,
	 * msgType and replyedUserID. Swapping two of the same type still compiles, so callers must
	 * keep this order.
	 */
	public MyComment(int msgId, int msgType, int replyedUserID, String replyContent,
			String replyedContent, String replyedNickName, String replyTime, int status, String userIcon,
			String maxTime, String bookGUID, int commentId, String detailUrl, int replyMessageID,
			long dynamicId) {
		mMsgId = msgId;
		mMsgType = msgType;
		mReplyedUserID = replyedUserID;
		mReplyContent = replyContent;
		mReplyedContent = replyedContent;
		mReplyedNickName = replyedNickName;
		mReplyTime = replyTime;
		mStatus = status;
		mUserIcon = userIcon;
		mMaxTime = maxTime;
		mBookGUID = bookGUID;
		mCommentId = commentId;
		mDetailUrl = detailUrl;
		mReplyMessageID = replyMessageID;
		mDynamicId = dynamicId;
	}

	public int getmMsgId() {
		return mMsgId;
	}

	public int getmMsgType() {
		return mMsgType;
	}

	public int getmReplyedUserID() {
		return mReplyedUserID;
	}

	public String getmReplyContent() {
		return mReplyContent;
	}

	public String getmReplyedContent() {
		return mReplyedContent;
	}

	public String getmReplyedNickName() {
		return mReplyedNickName;
	}

	public String getmReplyTime() {
		return mReplyTime;
	}

	public int getmStatus() {
		return mStatus;
	}

	public String getmUserIcon() {
		return mUserIcon;
	}

	public String getmMaxTime() {
		return mMaxTime;
	}

	public String getmBookGUID() {
		return mBookGUID;
	}

	public int getmCommentId() {
		return mCommentId;
	}

	public String getmDetailUrl() {
		return mDetailUrl;
	}

	public int getmReplyMessageID() {
		return mReplyMessageID;
	}

	public long getmDynamicId() {
		return mDynamicId;
	}
}
