package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * The last login's account and password, kept in a file by UserLoginStore.
 */
public class UserAccountAndPwd implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mAccount;

	private String mPassword;

	public UserAccountAndPwd(String account, String password) {
		mAccount = account;
		mPassword = password;
	}

	public String getAccount() {
		return mAccount;
	}

	public String getPassword() {
		return mPassword;
	}
}
