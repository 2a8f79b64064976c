/*
 * Mutable record of one user's account, profile, counters and session flags. Every field is read
 * and replaced only through its own getter and setter, with no validation. getType is the only
 * derived value: it maps the integer account type onto the enum. A fresh User holds 0 in every
 * int, null in every String and false in every boolean. Nothing here is synchronized.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant;

/**
 * The app user, as DatabaseHelper stores it in the User table (bindPhone in extStr1, age in
 * extStr2, isRealLogin in extInt1).
 */
public class User {
	private int mUserID;
	private String mName;
	private String mAccount;
	/**
	 * Stored and returned exactly as set; nothing in this class transforms it.
	 */
	private String mPsw;
	/**
	 * getType reads this field. Only the value 1 yields an enum constant, so 0 (the default) or
	 * any other value yields null.
	 */
	private int mAccountType;
	private int mAccountSource;
	private int mGender;
	private String mGrade;
	private String mImagePath;
	/**
	 * Counts are plain ints, and the setters accept negative values.
	 */
	private int mHotPointCount;
	private int mOnLineCount;
	private int mOffLineCount;
	private int mSharedCount;
	private int mPassKid;
	private String mServerUrl;
	private String mSchoolID;
	private String mClassID;
	private String mProvinceID;
	private String mCityID;
	private String mAreaID;
	/**
	 * Kept apart from mHotPointCount; neither setter changes the other, so any combining is left
	 * to the callers.
	 */
	private int mDeltaHotPointCount;
	/**
	 * Held as a String, so no arithmetic happens here, and a fresh User holds null rather than a
	 * zero count.
	 */
	private String mMxrCoin;
	private String mDeviceId;
	private String mUserPressIds;
	private int mUserAuthority;
	/**
	 * Setting a phone number here does not change mIsBindPhone; the two fields are independent.
	 */
	private String mBindPhone;
	private String mAge;
	/**
	 * An int kept separately from the boolean mLogin; setting one leaves the other unchanged.
	 */
	private int mIsRealLogin;
	private String mFullName;
	private String mErrorMsg;
	private int mUserBackCode;
	private int mIsBindPhone;
	/**
	 * Independent of the boolean mExists below; each has its own setter.
	 */
	private int mIsperExists;
	private boolean mNeedUpload;
	private boolean mLogin;
	private boolean mExists;

	public int getUserID() {
		return mUserID;
	}

	public void setUserID(int userID) {
		mUserID = userID;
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

	public int getAccountSource() {
		return mAccountSource;
	}

	public void setAccountSource(int accountSource) {
		mAccountSource = accountSource;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		mGender = gender;
	}

	public String getGrade() {
		return mGrade;
	}

	public void setGrade(String grade) {
		mGrade = grade;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public int getHotPointCount() {
		return mHotPointCount;
	}

	public void setHotPointCount(int hotPointCount) {
		mHotPointCount = hotPointCount;
	}

	public int getOnLineCount() {
		return mOnLineCount;
	}

	public void setOnLineCount(int onLineCount) {
		mOnLineCount = onLineCount;
	}

	public int getOffLineCount() {
		return mOffLineCount;
	}

	public void setOffLineCount(int offLineCount) {
		mOffLineCount = offLineCount;
	}

	public int getSharedCount() {
		return mSharedCount;
	}

	public void setSharedCount(int sharedCount) {
		mSharedCount = sharedCount;
	}

	public int getPassKid() {
		return mPassKid;
	}

	public void setPassKid(int passKid) {
		mPassKid = passKid;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public String getSchoolID() {
		return mSchoolID;
	}

	public void setSchoolID(String schoolID) {
		mSchoolID = schoolID;
	}

	public String getClassID() {
		return mClassID;
	}

	public void setClassID(String classID) {
		mClassID = classID;
	}

	public String getProvinceID() {
		return mProvinceID;
	}

	public void setProvinceID(String provinceID) {
		mProvinceID = provinceID;
	}

	public String getCityID() {
		return mCityID;
	}

	public void setCityID(String cityID) {
		mCityID = cityID;
	}

	public String getAreaID() {
		return mAreaID;
	}

	public void setAreaID(String areaID) {
		mAreaID = areaID;
	}

	public int getDeltaHotPointCount() {
		return mDeltaHotPointCount;
	}

	public void setDeltaHotPointCount(int deltaHotPointCount) {
		mDeltaHotPointCount = deltaHotPointCount;
	}

	public String getMxrCoin() {
		return mMxrCoin;
	}

	public void setMxrCoin(String mxrCoin) {
		mMxrCoin = mxrCoin;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public String getUserPressIds() {
		return mUserPressIds;
	}

	public void setUserPressIds(String userPressIds) {
		mUserPressIds = userPressIds;
	}

	public int getUserAuthority() {
		return mUserAuthority;
	}

	public void setUserAuthority(int userAuthority) {
		mUserAuthority = userAuthority;
	}

	public String getBindPhone() {
		return mBindPhone;
	}

	public void setBindPhone(String bindPhone) {
		mBindPhone = bindPhone;
	}

	public String getAge() {
		return mAge;
	}

	public void setAge(String age) {
		mAge = age;
	}

	public int getIsRealLogin() {
		return mIsRealLogin;
	}

	public void setIsRealLogin(int isRealLogin) {
		mIsRealLogin = isRealLogin;
	}

	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String fullName) {
		mFullName = fullName;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		mErrorMsg = errorMsg;
	}

	public int getUserBackCode() {
		return mUserBackCode;
	}

	public void setUserBackCode(int userBackCode) {
		mUserBackCode = userBackCode;
	}

	public int getIsBindPhone() {
		return mIsBindPhone;
	}

	public void setIsBindPhone(int isBindPhone) {
		mIsBindPhone = isBindPhone;
	}

	public int getIsperExists() {
		return mIsperExists;
	}

	public void setIsperExists(int isperExists) {
		mIsperExists = isperExists;
	}

	public boolean isNeedUpload() {
		return mNeedUpload;
	}

	public void setNeedUpload(boolean needUpload) {
		mNeedUpload = needUpload;
	}

	public boolean isLogin() {
		return mLogin;
	}

	public void setLogin(boolean login) {
		mLogin = login;
	}

	public boolean isExists() {
		return mExists;
	}

	public void setExists(boolean exists) {
		mExists = exists;
	}

	/**
	 * Account type 1 is the ECNU account; other accounts have no ACCOUNT_TYPE (null).
	 */
	public MXRConstant.ACCOUNT_TYPE getType() {
		// After setAccountType(1) this returns ECNU_ACCOUNT. After setAccountType(2), or with no
		// call at all, it returns null, so a switch on the result throws NullPointerException
		// unless null is checked first.
		return mAccountType == 1 ? MXRConstant.ACCOUNT_TYPE.ECNU_ACCOUNT : null;
	}
}
