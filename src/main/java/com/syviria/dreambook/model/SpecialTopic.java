/*
 * Mutable bean for one special topic; the int id starts at 0 and the three strings start null
 * until their setters run, with no checks on any of them.
 */
package com.syviria.dreambook.model;

/**
 * A store special topic (id, name, desc, cover).
 */
public class SpecialTopic {

	/**
	 * Int id; 0 until set.
	 */
	private int recommendId;
	private String specialTopicName;
	private String specialTopicDescription;
	/**
	 * Cover image held as a string; it is not loaded or checked here.
	 */
	private String specialTopicImage;

	public int getRecommendId() {
		return recommendId;
	}

	public void setRecommendId(int recommendId) {
		this.recommendId = recommendId;
	}

	public String getSpecialTopicName() {
		return specialTopicName;
	}

	public void setSpecialTopicName(String specialTopicName) {
		this.specialTopicName = specialTopicName;
	}

	public String getSpecialTopicDescription() {
		return specialTopicDescription;
	}

	public void setSpecialTopicDescription(String specialTopicDescription) {
		this.specialTopicDescription = specialTopicDescription;
	}

	public String getSpecialTopicImage() {
		return specialTopicImage;
	}

	public void setSpecialTopicImage(String specialTopicImage) {
		this.specialTopicImage = specialTopicImage;
	}
}
