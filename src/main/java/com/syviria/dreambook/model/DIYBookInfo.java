/*
 * Bean mirroring a DIY book's JSON description: name, creator, cover, preview pages, description,
 * tags and selection, plus one FileList entry per packaged file with its name, checksum and size.
 * Getters and setters carry no checks, so arrays and the file list stay null until set and are
 * passed in and out by reference, not copied.
 */
package com.syviria.dreambook.model;

import java.util.List;

/**
 * Description of a DIY book as its JSON file holds it (BookJsonBuilder.saveDIYInfo and
 * readDIYBookInfo), with the list of its files.
 */
public class DIYBookInfo {

	/**
	 * One file of a DIY book package.
	 */
	public static class FileList {

		private String mFileName;

		private String mFileMD5;

		/**
		 * An int, so a single file size cannot go above 2147483647.
		 */
		private int mFileSize;

		public String getFileName() {
			return mFileName;
		}

		public void setFileName(String fileName) {
			mFileName = fileName;
		}

		public String getFileMD5() {
			return mFileMD5;
		}

		public void setFileMD5(String fileMD5) {
			mFileMD5 = fileMD5;
		}

		public int getFileSize() {
			return mFileSize;
		}

		public void setFileSize(int fileSize) {
			mFileSize = fileSize;
		}
	}

	private String mBookName;

	private int mBookCreator;

	private String mBookCreatorName;

	private String mBookCover;

	/**
	 * Null until set; the setter keeps the caller's array, so later edits to that array show here.
	 */
	private String[] mBookPreviewPage;

	private String mBookDesc;

	private int[] mBookTagList;

	/**
	 * Both selection values are Strings, not ints, so whatever text the JSON holds is kept without
	 * parsing or range checks.
	 */
	private String mSelectedIndex;

	private String mSelectedPageIndex;

	/**
	 * Null until set, not an empty list; check for null before iterating.
	 */
	private List<FileList> mFileList;

	public String getBookName() {
		return mBookName;
	}

	public void setBookName(String bookName) {
		mBookName = bookName;
	}

	public int getBookCreator() {
		return mBookCreator;
	}

	public void setBookCreator(int bookCreator) {
		mBookCreator = bookCreator;
	}

	public String getBookCreatorName() {
		return mBookCreatorName;
	}

	public void setBookCreatorName(String bookCreatorName) {
		mBookCreatorName = bookCreatorName;
	}

	public String getBookCover() {
		return mBookCover;
	}

	public void setBookCover(String bookCover) {
		mBookCover = bookCover;
	}

	public String[] getBookPreviewPage() {
		return mBookPreviewPage;
	}

	public void setBookPreviewPage(String[] bookPreviewPage) {
		mBookPreviewPage = bookPreviewPage;
	}

	public String getBookDesc() {
		return mBookDesc;
	}

	public void setBookDesc(String bookDesc) {
		mBookDesc = bookDesc;
	}

	public int[] getBookTagList() {
		return mBookTagList;
	}

	public void setBookTagList(int[] bookTagList) {
		mBookTagList = bookTagList;
	}

	public String getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setSelectedIndex(String selectedIndex) {
		mSelectedIndex = selectedIndex;
	}

	public String getSelectedPageIndex() {
		return mSelectedPageIndex;
	}

	public void setSelectedPageIndex(String selectedPageIndex) {
		mSelectedPageIndex = selectedPageIndex;
	}

	public List<FileList> getFileList() {
		return mFileList;
	}

	public void setFileList(List<FileList> fileList) {
		mFileList = fileList;
	}
}
