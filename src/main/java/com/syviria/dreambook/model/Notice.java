/*
 * Plain bean whose getters and setters keep the m prefix in their names, as in getmMessageID.
 * Every field starts null or 0 until set, and nothing is validated or converted, so the send time
 * stays a string.
 */
package com.syviria.dreambook.model;

/**
 * A notice of the message centre; DatabaseHelper.insertNotices keeps it in the Inbox table.
 */
public class Notice {

	/**
	 * String id of the notice; nothing here checks it for null or duplicates.
	 */
	private String mMessageID;

	private String mMessageTitle;

	private String mMessageURL;

	private String mSenderName;

	private String mSenderIcon;

	/**
	 * "yyyy-MM-dd H:m:s", the form DatabaseHelper.parseDate reads.
	 */
	private String mSendTime;

	/**
	 * Read state kept as an int; it starts at 0 until setmHasread is called.
	 */
	private int mHasread;

	public String getmMessageID() {
		return mMessageID;
	}

	public void setmMessageID(String messageID) {
		mMessageID = messageID;
	}

	public String getmMessageTitle() {
		return mMessageTitle;
	}

	public void setmMessageTitle(String messageTitle) {
		mMessageTitle = messageTitle;
	}

	public String getmMessageURL() {
		return mMessageURL;
	}

	public void setmMessageURL(String messageURL) {
		mMessageURL = messageURL;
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

	public void setmSenderIcon(String senderIcon) {
		mSenderIcon = senderIcon;
	}

	public String getmSendTime() {
		return mSendTime;
	}

	public void setmSendTime(String sendTime) {
		mSendTime = sendTime;
	}

	public int getmHasread() {
		return mHasread;
	}

	public void setmHasread(int hasread) {
		mHasread = hasread;
	}
}
