package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * A diamond recharge offer: its list id (sent with the order), the price in yuan, the diamonds it
 * gives and an icon. Read by fastjson from the recharge list.
 */
public class CoinPrice implements Serializable {

	private int listId;
	private int coinPrice;
	private int originalCoinNum;
	private String iconURL;

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public int getCoinPrice() {
		return coinPrice;
	}

	public void setCoinPrice(int coinPrice) {
		this.coinPrice = coinPrice;
	}

	public int getOriginalCoinNum() {
		return originalCoinNum;
	}

	public void setOriginalCoinNum(int originalCoinNum) {
		this.originalCoinNum = originalCoinNum;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
}
