package com.syviria.dreambook.model;

/**
 * A school grade (id, name) from the server; the pickers also list ages and genders as Grades.
 * Two Grades are equal when their names are, so a picker finds its current value by name.
 */
public class Grade {

	private int mGradeID;

	private String mGradeName;

	public Grade() {
	}

	public Grade(int gradeID, String gradeName) {
		mGradeID = gradeID;
		mGradeName = gradeName;
	}

	public int getGradeID() {
		return mGradeID;
	}

	public void setGradeID(int gradeID) {
		mGradeID = gradeID;
	}

	public String getGradeName() {
		return mGradeName;
	}

	public void setGradeName(String gradeName) {
		mGradeName = gradeName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Grade)) {
			return false;
		}
		String other = ((Grade) o).mGradeName;
		return mGradeName == null ? other == null : mGradeName.equals(other);
	}

	@Override
	public int hashCode() {
		return mGradeName == null ? 0 : mGradeName.hashCode();
	}
}
