/*
 * Describes one message-centre conversation: its sender and receiver, and its latest time and
 * content, all set once in the constructor. Only the sender name, the latest content and the read
 * flag have setters, so a caller can update those without building a new Letter. The read flag is
 * not a constructor argument.
 */
package com.syviria.dreambook.model;

/**
 * A conversation of the message centre's letters, with its latest letter. Unread (hasread 0)
 * until marked read.
 */
public class Letter {

	private int mMessageListID;

	private String mSenderName;

	private String mSenderIcon;

	private String mLastestTime;

	private String mLastestContent;

	/**
	 * The local record id (MessageDao.insertMessage).
	 */
	private int mId;

	private int mSenderId;

	private int mReceiverId;

	private String mReceiverName;

	private String mReceiverIcon;

	/**
	 * Starts at 0, unread, because the constructor does not set it. Only setmHasread changes it.
	 */
	private int mHasread;

	/**
	 * Stores the ten arguments as given. messageListID and id are separate values: id is the local
	 * record id, so the two must not be swapped.
	 */
	public Letter(int messageListID, String senderName, String senderIcon, String lastestTime,
			String lastestContent, int id, int senderId, int receiverId, String receiverName,
			String receiverIcon) {
		mMessageListID = messageListID;
		mSenderName = senderName;
		mSenderIcon = senderIcon;
		mLastestTime = lastestTime;
		mLastestContent = lastestContent;
		mId = id;
		mSenderId = senderId;
		mReceiverId = receiverId;
		mReceiverName = receiverName;
		mReceiverIcon = receiverIcon;
	}

	public int getmMessageListID() {
		return mMessageListID;
	}

	public String getmSenderName() {
		return mSenderName;
	}

	public void setmSenderName(String senderName) {
		mSenderName = senderName;
	}

	public String getmSenderIcon() {
		return mSenderIcon;
	}

	public String getmLastestTime() {
		return mLastestTime;
	}

	public String getmLastestContent() {
		return mLastestContent;
	}

	public void setmLastestContent(String lastestContent) {
		mLastestContent = lastestContent;
	}

	public int getmId() {
		return mId;
	}

	public int getmSenderId() {
		return mSenderId;
	}

	public int getmReceiverId() {
		return mReceiverId;
	}

	public String getReceiverName() {
		return mReceiverName;
	}

	public String getReceiverIcon() {
		return mReceiverIcon;
	}

	public int getmHasread() {
		return mHasread;
	}

	public void setmHasread(int hasread) {
		mHasread = hasread;
	}
}
