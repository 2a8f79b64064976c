/*
 * Bean for one entry of a store module, filled by fastjson through its setters and read back
 * through its getters, with no logic of its own.
 */
package com.syviria.dreambook.model;

/**
 * One entry of a store module, read by fastjson (itemId is a book GUID, or a tag id for type-3 modules).
 */
public class BookStoreModuleInfo {

	/**
	 * Kept as a String because it may hold either a book GUID or a numeric tag id; parse it as a
	 * number only for type-3 modules.
	 */
	private String itemId;
	private String itemName;
	private String itemIcon;
	private String itemDesc;
	private int itemType;
	/**
	 * itemStar and itemReadTimes stay 0 when the JSON omits them, so 0 cannot tell a missing value
	 * from a real zero.
	 */
	private int itemStar;
	private int itemReadTimes;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemIcon() {
		return itemIcon;
	}

	public void setItemIcon(String itemIcon) {
		this.itemIcon = itemIcon;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public int getItemStar() {
		return itemStar;
	}

	public void setItemStar(int itemStar) {
		this.itemStar = itemStar;
	}

	public int getItemReadTimes() {
		return itemReadTimes;
	}

	public void setItemReadTimes(int itemReadTimes) {
		this.itemReadTimes = itemReadTimes;
	}
}
