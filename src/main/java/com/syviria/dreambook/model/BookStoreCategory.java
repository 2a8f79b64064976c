package com.syviria.dreambook.model;

import java.util.List;

/**
 * A store module of GET_CATEGORY_DATA's list, read by fastjson: type 1 a row of books, 2 a pager of book cards, 3 a row of topic pictures.
 */
public class BookStoreCategory {

	private int moduleId;
	private String moduleName;
	private int type;
	private boolean hasMore;
	private List<BookStoreModuleInfo> items;

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public List<BookStoreModuleInfo> getItems() {
		return items;
	}

	public void setItems(List<BookStoreModuleInfo> items) {
		this.items = items;
	}
}
