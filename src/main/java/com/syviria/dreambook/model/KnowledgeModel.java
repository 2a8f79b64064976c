/*
 * Holds one book's question counts and turns them into two ratios. Callers set the total, done and
 * right counts, then call compute, after which the finish getters return the results. Until
 * compute runs, the getters return 0, and after a later set they return stale values until compute
 * runs again.
 */
package com.syviria.dreambook.model;

/**
 * A book's test counts on the knowledge tree page (KNOWLEDGE_TEST_COUNT).
 */
public class KnowledgeModel {

	private String bookGUid;
	private String bookName;
	private int bookTotalNum;
	private int alreadyNum;
	private int rightNum;
	private float finish_degree;
	private float finish_accuracy;

	/**
	 * finish_degree = done / total questions, finish_accuracy = right / done; 0 when nothing to
	 * divide by.
	 */
	public void compute() {
		// Example: 40 questions, 10 done and 7 right give degree 10/40 = 0.25 and accuracy 7/10 =
		// 0.7. The float cast avoids integer division, which would give 0 for both.
		finish_degree = bookTotalNum > 0 ? (float) alreadyNum / bookTotalNum : 0;
		finish_accuracy = alreadyNum > 0 ? (float) rightNum / alreadyNum : 0;
	}

	public String getBookGUid() {
		return bookGUid;
	}

	public void setBookGUid(String bookGUid) {
		this.bookGUid = bookGUid;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setBookTotalNum(int bookTotalNum) {
		this.bookTotalNum = bookTotalNum;
	}

	public void setAlreadyNum(int alreadyNum) {
		this.alreadyNum = alreadyNum;
	}

	public void setRightNum(int rightNum) {
		this.rightNum = rightNum;
	}

	public float getFinish_degree() {
		return finish_degree;
	}

	public float getFinish_accuracy() {
		return finish_accuracy;
	}
}
