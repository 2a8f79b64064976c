/*
 * Holds a question, its options and the child's answer state, and implements Parcelable so it can
 * be passed in an Intent or Bundle. writeToParcel writes the fields in a fixed order, with an
 * option count followed by each option's id, answer, image path and a 0/1 correct flag. The Parcel
 * constructor reads the values back in exactly that order, so the two methods must change
 * together.
 */
package com.syviria.dreambook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A knowledge test question with its options. Type 0 has text options, 1 picture options. The
 * selected option ID is -1 until the child answers.
 */
public class Test implements Parcelable {

	private int mId;

	private int mBookId;

	private int mChapterId;

	private int mSectionId;

	private String mQuestion;

	private int mType;

	/**
	 * Never null after construction; getOptions returns this live list, so callers who add to it
	 * change the test.
	 */
	private List<Option> mOptions = new ArrayList<Option>();

	private int mSelectId = -1;

	private boolean mIsAnswerRight;

	public Test() {
	}

	protected Test(Parcel in) {
		mId = in.readInt();
		mBookId = in.readInt();
		mChapterId = in.readInt();
		mSectionId = in.readInt();
		mQuestion = in.readString();
		mType = in.readInt();
		// Reads the count that writeToParcel writes before the options; for example, a count of 3
		// makes the loop read three groups of four values.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Option option = new Option();
			option.setId(in.readInt());
			option.setAnswer(in.readString());
			option.setImgPath(in.readString());
			// Booleans travel as ints: 1 becomes true and any other value becomes false.
			option.setCorrect(in.readInt() == 1);
			mOptions.add(option);
		}
		// Read after the options because writeToParcel writes it after them; reading it earlier
		// would shift every later value.
		mSelectId = in.readInt();
		mIsAnswerRight = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeInt(mBookId);
		dest.writeInt(mChapterId);
		dest.writeInt(mSectionId);
		dest.writeString(mQuestion);
		dest.writeInt(mType);
		dest.writeInt(mOptions.size());
		for (Option option : mOptions) {
			dest.writeInt(option.getId());
			dest.writeString(option.getAnswer());
			dest.writeString(option.getImgPath());
			dest.writeInt(option.isCorrect() ? 1 : 0);
		}
		dest.writeInt(mSelectId);
		dest.writeInt(mIsAnswerRight ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this public static CREATOR field by name to rebuild Test objects from a
	 * Parcel.
	 */
	public static final Creator<Test> CREATOR = new Creator<Test>() {
		@Override
		public Test createFromParcel(Parcel in) {
			return new Test(in);
		}

		@Override
		public Test[] newArray(int size) {
			return new Test[size];
		}
	};

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getBookId() {
		return mBookId;
	}

	public void setBookId(int bookId) {
		mBookId = bookId;
	}

	public int getChapterId() {
		return mChapterId;
	}

	public void setChapterId(int chapterId) {
		mChapterId = chapterId;
	}

	public int getSectionId() {
		return mSectionId;
	}

	public void setSectionId(int sectionId) {
		mSectionId = sectionId;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String question) {
		mQuestion = question;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public List<Option> getOptions() {
		return mOptions;
	}

	public void addOption(Option option) {
		mOptions.add(option);
	}

	public int getSelectId() {
		return mSelectId;
	}

	public void setSelectId(int selectId) {
		mSelectId = selectId;
	}

	public boolean isAnswerRight() {
		return mIsAnswerRight;
	}

	public void setAnswerRight(boolean isAnswerRight) {
		mIsAnswerRight = isAnswerRight;
	}
}
