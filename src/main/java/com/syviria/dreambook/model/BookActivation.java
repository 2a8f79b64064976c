package com.syviria.dreambook.model;

/**
 * The activation of a book by a code (the Activation table). State 0 is activated; the table's
 * default 201000 is the server's "not activated" code.
 */
public class BookActivation {

	private int mUserID;

	private String mDeviceID;

	private String mActivationCode;

	private String mBookGUID;

	private int mActivatState = 201000;

	public int getUserID() {
		return mUserID;
	}

	public void setUserID(int userID) {
		mUserID = userID;
	}

	public String getDeviceID() {
		return mDeviceID;
	}

	public void setDeviceID(String deviceID) {
		mDeviceID = deviceID;
	}

	public String getActivationCode() {
		return mActivationCode;
	}

	public void setActivationCode(String activationCode) {
		mActivationCode = activationCode;
	}

	public String getBookGUID() {
		return mBookGUID;
	}

	public void setBookGUID(String bookGUID) {
		mBookGUID = bookGUID;
	}

	public int getActivatState() {
		return mActivatState;
	}

	public void setActivatState(int activatState) {
		mActivatState = activatState;
	}
}
