/*
 * Holds one event's data as plain mutable fields with no logic: a sender creates the event, sets
 * only the fields it needs through the setters and posts it, and receivers read them back. Fields
 * that are never set keep Java defaults, so an int is 0, a flag is false, and the String and
 * Intent are null. A receiver therefore cannot tell a field left unset from one set to 0 or false.
 */
package com.syviria.dreambook.model;

import android.content.Intent;

/**
 * Bus event between the account, message and letter screens: what was done (operate type), whether
 * it succeeded, and which red dots to refresh.
 */
public class MyOttoEvent {

	/**
	 * Int code of the action reported; 0 until setOperateType is called.
	 */
	private int mOperateType;

	private boolean mIsSuccess;

	private int mGetCoinType;

	private String mUpdateOther;

	private boolean mStartGetInfo;

	private boolean mRefreshRedDot;

	private boolean mRefreshInnerLetterRedDot;

	private boolean mRefreshInnerNoticeRedDot;

	/**
	 * Optional Intent carried with the event; null unless setmIntent was called.
	 */
	private Intent mIntent;

	public int getOperateType() {
		return mOperateType;
	}

	public void setOperateType(int operateType) {
		mOperateType = operateType;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		mIsSuccess = isSuccess;
	}

	public int getGetCoinType() {
		return mGetCoinType;
	}

	public void setGetCoinType(int getCoinType) {
		mGetCoinType = getCoinType;
	}

	public String getUpdateOther() {
		return mUpdateOther;
	}

	public void setUpdateOther(String updateOther) {
		mUpdateOther = updateOther;
	}

	public boolean isStartGetInfo() {
		return mStartGetInfo;
	}

	public void setStartGetInfo(boolean startGetInfo) {
		mStartGetInfo = startGetInfo;
	}

	public boolean isRefreshRedDot() {
		return mRefreshRedDot;
	}

	public void setRefreshRedDot(boolean refreshRedDot) {
		mRefreshRedDot = refreshRedDot;
	}

	public boolean isRefreshInnerLetterRedDot() {
		return mRefreshInnerLetterRedDot;
	}

	public void setRefreshInnerLetterRedDot(boolean refreshInnerLetterRedDot) {
		mRefreshInnerLetterRedDot = refreshInnerLetterRedDot;
	}

	public boolean isRefreshInnerNoticeRedDot() {
		return mRefreshInnerNoticeRedDot;
	}

	public void setRefreshInnerNoticeRedDot(boolean refreshInnerNoticeRedDot) {
		mRefreshInnerNoticeRedDot = refreshInnerNoticeRedDot;
	}

	public Intent getmIntent() {
		return mIntent;
	}

	public void setmIntent(Intent intent) {
		mIntent = intent;
	}
}
