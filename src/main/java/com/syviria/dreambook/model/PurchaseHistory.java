/*
 * Mutable bean with one setter per field; a new record has null ids and 0.0 coins until its
 * setters are called.
 */
package com.syviria.dreambook.model;

/**
 * A coin purchase of a book, uploaded by PurchaseHistoryUploader.
 */
public class PurchaseHistory {

	private String mUserId;

	private String mDeviceId;

	private String mGuid;

	/**
	 * Coins spent, kept as a double so fractional amounts can be stored.
	 */
	private double mUsedCoinNum;

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String guid) {
		mGuid = guid;
	}

	public double getUsedCoinNum() {
		return mUsedCoinNum;
	}

	public void setUsedCoinNum(double usedCoinNum) {
		mUsedCoinNum = usedCoinNum;
	}
}
