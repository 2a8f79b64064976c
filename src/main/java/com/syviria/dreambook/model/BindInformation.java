package com.syviria.dreambook.model;

/**
 * One login bound to an account (phone, QQ, Weibo or WeChat), as the server lists it: its row
 * id, the user, the login name and type, the nickname, and whether it is the main login and has
 * a password.
 */
public class BindInformation {

	private int mDbId;

	private int mUserId;

	private String mLoginName;

	private String mBindType;

	private String mNickName;

	private boolean mIsMain;

	private boolean mIsSetPwd;

	public int getDbId() {
		return mDbId;
	}

	public void setDbId(int dbId) {
		mDbId = dbId;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public String getLoginName() {
		return mLoginName;
	}

	public void setLoginName(String loginName) {
		mLoginName = loginName;
	}

	public String getBindType() {
		return mBindType;
	}

	public void setBindType(String bindType) {
		mBindType = bindType;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	public boolean getIsMain() {
		return mIsMain;
	}

	public void setIsMain(boolean isMain) {
		mIsMain = isMain;
	}

	public boolean getIsSetPwd() {
		return mIsSetPwd;
	}

	public void setIsSetPwd(boolean isSetPwd) {
		mIsSetPwd = isSetPwd;
	}
}
