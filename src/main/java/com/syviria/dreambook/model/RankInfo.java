/*
 * Mutable row bean. rankNum is stored as given and not computed here, and finishRate is kept as a
 * string rather than a number.
 */
package com.syviria.dreambook.model;

/**
 * One row of a book's rank list (GET_RANK_INFO), numbered by its place in the server's order.
 */
public class RankInfo {

	private int rankNum;
	/**
	 * The class has a setter but no getter for the user id.
	 */
	private int userId;
	private int userLevel;
	private String userName;
	/**
	 * Kept as a string, so no parsing or rounding happens here.
	 */
	private String finishRate;
	private String iconUrl;

	public int getRankNum() {
		return rankNum;
	}

	public void setRankNum(int rankNum) {
		this.rankNum = rankNum;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFinishRate() {
		return finishRate;
	}

	public void setFinishRate(String finishRate) {
		this.finishRate = finishRate;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
