/*
 * Represents one letter of a conversation. Three constructors share the core fields through the
 * first one. The second adds the message id and read status, and the third adds the UUID key and
 * share flag of a letter being sent. Progress, topic, comment permission and click details can be
 * set after construction. Because the class is Serializable, every reply content in its list must
 * be serializable too when the letter is written out.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;
import java.util.List;

/**
 * One letter of a conversation: who wrote it, when, and its contents. A letter being sent is kept
 * under its UUID key (the local file path) with its upload progress.
 */
public class LetterContent implements Serializable {

	private String mUUIDKey;

	private int mMessageID;

	private String mMessageListId;

	private int mReadStatus;

	private int mReplierID;

	private String mReplierIcon;

	private List<BaseReplyContent> mReplyContent;

	private String mReplyTime;

	private boolean mIsComMsg;

	private int mProgress;

	private boolean mIsShare;

	private String mTopicName;

	private int mCanComment;

	private String mImageClickType;

	private String mImageClickContent;

	/**
	 * The base constructor. Fields it does not take stay at their defaults: message id 0, read
	 * status 0, UUID key null, share false, can-comment 0.
	 */
	public LetterContent(String messageListId, int replierID, String replierIcon,
			List<BaseReplyContent> replyContent, String replyTime, boolean isComMsg, int progress) {
		mMessageListId = messageListId;
		mReplierID = replierID;
		mReplierIcon = replierIcon;
		mReplyContent = replyContent;
		mReplyTime = replyTime;
		mIsComMsg = isComMsg;
		mProgress = progress;
	}

	public LetterContent(int messageID, String messageListId, int readStatus, int replierID,
			String replierIcon, List<BaseReplyContent> replyContent, String replyTime,
			boolean isComMsg, int progress) {
		// Delegates the shared fields first, then records the message id and read status. The UUID
		// key stays null.
		this(messageListId, replierID, replierIcon, replyContent, replyTime, isComMsg, progress);
		mMessageID = messageID;
		mReadStatus = readStatus;
	}

	public LetterContent(String uuidKey, String messageListId, int replierID, String replierIcon,
			List<BaseReplyContent> replyContent, String replyTime, boolean isComMsg, int progress,
			boolean isShare) {
		// Delegates the shared fields, then adds the key that identifies a letter still being
		// sent. Its message id stays 0 until setMessageID gives it one.
		this(messageListId, replierID, replierIcon, replyContent, replyTime, isComMsg, progress);
		mUUIDKey = uuidKey;
		mIsShare = isShare;
	}

	public String getUUIDKey() {
		return mUUIDKey;
	}

	public int getMessageID() {
		return mMessageID;
	}

	public void setMessageID(int messageID) {
		mMessageID = messageID;
	}

	public String getMessageListId() {
		return mMessageListId;
	}

	public void setMessageListId(String messageListId) {
		mMessageListId = messageListId;
	}

	public int getReadStatus() {
		return mReadStatus;
	}

	public int getReplierID() {
		return mReplierID;
	}

	public String getReplierIcon() {
		return mReplierIcon;
	}

	/**
	 * Returns the list passed to the constructor itself, not a copy, so later changes to that list
	 * by either side show through.
	 */
	public List<BaseReplyContent> getReplyContent() {
		return mReplyContent;
	}

	public String getReplyTime() {
		return mReplyTime;
	}

	public boolean getIsComMsg() {
		return mIsComMsg;
	}

	/**
	 * Stored as given; nothing here bounds progress to a range.
	 */
	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public boolean getIsShare() {
		return mIsShare;
	}

	public String getTopicName() {
		return mTopicName;
	}

	public void setTopicName(String topicName) {
		mTopicName = topicName;
	}

	public int getCanComment() {
		return mCanComment;
	}

	public void setCanComment(int canComment) {
		mCanComment = canComment;
	}

	public String getImageClickType() {
		return mImageClickType;
	}

	public void setImageClickType(String imageClickType) {
		mImageClickType = imageClickType;
	}

	public String getImageClickContent() {
		return mImageClickContent;
	}

	public void setImageClickContent(String imageClickContent) {
		mImageClickContent = imageClickContent;
	}
}
