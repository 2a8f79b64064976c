package com.syviria.dreambook.model;

/**
 * A user the logged-in user can send a letter to (FRIEND_LIST).
 */
public class Friend {

	private int mUserId;

	private String mUserName;

	private String mUserIcon;

	public Friend(int userId, String userName, String userIcon) {
		mUserId = userId;
		mUserName = userName;
		mUserIcon = userIcon;
	}

	public int getmUserId() {
		return mUserId;
	}

	public String getmUserName() {
		return mUserName;
	}

	public String getmUserIcon() {
		return mUserIcon;
	}
}
