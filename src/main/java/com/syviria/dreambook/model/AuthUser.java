/*
 * Holds one authorized outside account for a local user as a plain bean: two separate int ids,
 * login details, profile fields and a server URL, with setters that store each value as given.
 */
package com.syviria.dreambook.model;

/**
 * An outside account authorized for a user, as DatabaseHelper stores it in the AuthUser table.
 */
public class AuthUser {

	private int mUserID;

	/**
	 * Kept apart from mUserID; nothing here links or checks the two ids.
	 */
	private int mAuthUserID;

	private String mName;

	private String mAccount;

	private String mPsw;

	/**
	 * Account type and gender are int codes whose meanings are not defined in this class; both
	 * default to 0.
	 */
	private int mAccountType;

	private int mGender;

	private String mImagePath;

	/**
	 * False until setAuthorized(true); the accessors are the isAuthorized and setAuthorized pair.
	 */
	private boolean mIsAuthorized;

	private String mServerUrl;

	public int getUserID() {
		return mUserID;
	}

	public void setUserID(int userID) {
		mUserID = userID;
	}

	public int getAuthUserID() {
		return mAuthUserID;
	}

	public void setAuthUserID(int authUserID) {
		mAuthUserID = authUserID;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getPsw() {
		return mPsw;
	}

	public void setPsw(String psw) {
		mPsw = psw;
	}

	public int getAccountType() {
		return mAccountType;
	}

	public void setAccountType(int accountType) {
		mAccountType = accountType;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		mGender = gender;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public boolean isAuthorized() {
		return mIsAuthorized;
	}

	public void setAuthorized(boolean isAuthorized) {
		mIsAuthorized = isAuthorized;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}
}
