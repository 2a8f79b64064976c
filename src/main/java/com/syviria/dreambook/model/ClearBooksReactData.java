/*
 * Bean serialized to JSON for a React Native list. Property names come from the getters, so
 * renaming one changes the JSON key the script reads.
 */
package com.syviria.dreambook.model;

/**
 * One downloaded book in the RN "clearBooks" list (ReactParamsBuilder.getClearBooksJson).
 */
public class ClearBooksReactData {

	private int bookCategory;
	private String bookCoverUrl;
	private String bookName;
	/**
	 * Held as a String, unlike the long size in BookInfo, so whatever text is set here is passed
	 * on as is.
	 */
	private String bookSize;
	private String bookGUID;

	public int getBookCategory() { return bookCategory; }
	public void setBookCategory(int bookCategory) { this.bookCategory = bookCategory; }
	public String getBookCoverUrl() { return bookCoverUrl; }
	public void setBookCoverUrl(String bookCoverUrl) { this.bookCoverUrl = bookCoverUrl; }
	public String getBookName() { return bookName; }
	public void setBookName(String bookName) { this.bookName = bookName; }
	public String getBookSize() { return bookSize; }
	public void setBookSize(String bookSize) { this.bookSize = bookSize; }
	public String getBookGUID() { return bookGUID; }
	public void setBookGUID(String bookGUID) { this.bookGUID = bookGUID; }
}
