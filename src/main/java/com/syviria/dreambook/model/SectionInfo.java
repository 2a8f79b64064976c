/*
 * Mutable node filled through setters. Several fields (bookId, sectionId, sectionName, lockStatus,
 * questionLockStatus) have setters but no getters here. Only chapterId, correctRate, lockValue,
 * finalLockStatus, sectionIndex and lock can be read back.
 */
package com.syviria.dreambook.model;

/**
 * A section node of a book's dream tree (GET_KNOWLEDGE_TREE_INFO subjectSectionInfos[]).
 */
public class SectionInfo {

	private int bookId;
	private int chapterId;
	private int sectionId;
	private String sectionName;
	private int lockStatus;
	/**
	 * The setter applies no clamp to 0-100, so a value outside that range is stored as given.
	 */
	private int correctRate;
	private int questionLockStatus;
	/**
	 * Lock value kept as a string; nothing here parses it.
	 */
	private String lockValue;
	private int finalLockStatus;
	/**
	 * Starts at 0; since a 1-based index never holds 0, a 0 means the index was never set.
	 */
	private int sectionIndex;
	/**
	 * A boolean lock flag stored apart from the int lock statuses; setting one does not update the
	 * others.
	 */
	private boolean lock;

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}

	/** Percent, 0-100. */
	public int getCorrectRate() {
		return correctRate;
	}

	public void setCorrectRate(int correctRate) {
		this.correctRate = correctRate;
	}

	public void setQuestionLockStatus(int questionLockStatus) {
		this.questionLockStatus = questionLockStatus;
	}

	public String getLockValue() {
		return lockValue;
	}

	public void setLockValue(String lockValue) {
		this.lockValue = lockValue;
	}

	public int getFinalLockStatus() {
		return finalLockStatus;
	}

	public void setFinalLockStatus(int finalLockStatus) {
		this.finalLockStatus = finalLockStatus;
	}

	/** 1-based position of the section counted from the start of the book. */
	public int getSectionIndex() {
		return sectionIndex;
	}

	public void setSectionIndex(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
}
