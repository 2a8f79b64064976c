package com.syviria.dreambook.model;

/**
 * One answer of a test question: text or picture, and whether it is correct.
 */
public class Option {

	private int mId;

	private String mAnswer;

	private String mImgPath;

	private boolean mIsCorrect;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getAnswer() {
		return mAnswer;
	}

	public void setAnswer(String answer) {
		mAnswer = answer;
	}

	public String getImgPath() {
		return mImgPath;
	}

	public void setImgPath(String imgPath) {
		mImgPath = imgPath;
	}

	public boolean isCorrect() {
		return mIsCorrect;
	}

	public void setCorrect(boolean isCorrect) {
		mIsCorrect = isCorrect;
	}
}
