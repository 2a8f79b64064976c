/*
 * Immutable event: both values are set once in the constructor and only read afterward.
 */
package com.syviria.dreambook.model;

/**
 * Bus event: a user logged in.
 */
public class BusLogin {

	private int mUserId;

	private String mDeviceId;

	public BusLogin(int userId, String deviceId) {
		mUserId = userId;
		mDeviceId = deviceId;
	}

	public int getUserId() {
		return mUserId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
}
