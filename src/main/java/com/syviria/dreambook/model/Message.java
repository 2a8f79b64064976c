/*
 * Holds one inbox message as loaded from the Inbox table, with plain getters and setters. Identity
 * rests on the message ID alone: equals and hashCode ignore the title, the read flag and every
 * other field. So hash-based collections treat two rows with the same ID as one message. Changing
 * the ID with setMessageID while the message sits in such a collection changes its hash and loses
 * it there.
 */
package com.syviria.dreambook.model;

/**
 * A message of the inbox (the Inbox table).
 */
public class Message {

	private String mMessageID;

	private String mMessageTitle;

	private String mMessageUrl;

	private String mMessageThumbImg;

	private String mMessagePraise;

	private String mCreateDate;

	private String mCreaterName;

	private String mCreaterType;

	private int mIsimportant;

	private int mHasread;

	public String getMessageID() {
		return mMessageID;
	}

	public void setMessageID(String messageID) {
		mMessageID = messageID;
	}

	public String getMessageTitle() {
		return mMessageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		mMessageTitle = messageTitle;
	}

	public String getMessageUrl() {
		return mMessageUrl;
	}

	public void setMessageUrl(String messageUrl) {
		mMessageUrl = messageUrl;
	}

	public String getMessageThumbImg() {
		return mMessageThumbImg;
	}

	public void setMessageThumbImg(String messageThumbImg) {
		mMessageThumbImg = messageThumbImg;
	}

	public String getMessagePraise() {
		return mMessagePraise;
	}

	public void setMessagePraise(String messagePraise) {
		mMessagePraise = messagePraise;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(String createDate) {
		mCreateDate = createDate;
	}

	public String getCreaterName() {
		return mCreaterName;
	}

	public void setCreaterName(String createrName) {
		mCreaterName = createrName;
	}

	public String getCreaterType() {
		return mCreaterType;
	}

	public void setCreaterType(String createrType) {
		mCreaterType = createrType;
	}

	public int getIsimportant() {
		return mIsimportant;
	}

	public void setIsimportant(int isimportant) {
		mIsimportant = isimportant;
	}

	public int getHasread() {
		return mHasread;
	}

	public void setHasread(int hasread) {
		mHasread = hasread;
	}

	/**
	 * One message per ID: DatabaseHelper.getMessages drops a second row with the same msgID.
	 */
	@Override
	public boolean equals(Object o) {
		// Returns true for the same instance. A null o fails the instanceof check below and
		// returns false.
		if (this == o) {
			return true;
		}
		if (!(o instanceof Message)) {
			return false;
		}
		String other = ((Message) o).mMessageID;
		// Two messages whose IDs are both null are equal, so rows without an ID also collapse into
		// one.
		return mMessageID == null ? other == null : mMessageID.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal IDs give equal hashes, and a null ID hashes to 0.
		return mMessageID == null ? 0 : mMessageID.hashCode();
	}
}
