/*
 * Holds the book a quiz recommends, built from a JSON object by the static parseItem and then read
 * only through getters. With no setters, parseItem is the only place its fields are filled.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

import com.syviria.dreambook.util.JsonUtils;

import org.json.JSONObject;

/**
 * The book a quiz recommends (ExamTest.recommendBook, PassThrough.bookVo).
 */
public class ExamRecommend implements Serializable {

	private static final long serialVersionUID = 2719354680551270861L;
	private String bookGuid;
	private String bookIconUrl;
	private String bookDesc;
	private String bookName;
	private int bookStar;

	/**
	 * Returns null for a null object, so ExamTest.parseItem leaves recommendBook null when the
	 * quiz JSON has no "recommendBook" object. Each field is read through JsonUtils, whose
	 * handling of missing keys decides the defaults.
	 */
	public static ExamRecommend parseItem(JSONObject json) {
		if (json == null) {
			return null;
		}
		ExamRecommend item = new ExamRecommend();
		item.bookGuid = JsonUtils.getString(json, "bookGuid");
		item.bookIconUrl = JsonUtils.getString(json, "bookIconUrl");
		item.bookDesc = JsonUtils.getString(json, "bookDesc");
		item.bookName = JsonUtils.getString(json, "bookName");
		item.bookStar = JsonUtils.getInt(json, "bookStar");
		return item;
	}

	public String getBookGuid() {
		return bookGuid;
	}

	public String getBookIconUrl() {
		return bookIconUrl;
	}

	public String getBookDesc() {
		return bookDesc;
	}

	public String getBookName() {
		return bookName;
	}

	public int getBookStar() {
		return bookStar;
	}
}
