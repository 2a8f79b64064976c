package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * A store channel of the recommend list: a label row has only a name; an item row has a detailName and the channel's search, param and tempId.
 */
public class RecommendBook implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String detailName;
	private String icon;
	private String search;
	private int param;
	private int tempId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetailName() {
		return detailName;
	}

	public void setDetailName(String detailName) {
		this.detailName = detailName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public int getParam() {
		return param;
	}

	public void setParam(int param) {
		this.param = param;
	}

	public int getTempId() {
		return tempId;
	}

	public void setTempId(int tempId) {
		this.tempId = tempId;
	}
}
