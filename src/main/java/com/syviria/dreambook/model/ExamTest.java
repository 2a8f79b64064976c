/*
 * Parses one quiz from JSON into its id, name, accuracy, questions and recommended book. Each
 * question goes to Question.parseItem and the book to ExamRecommend.parseItem. A quiz that ends up
 * with no questions is rejected by returning null, so every ExamTest that parseItem returns holds
 * at least one question. Accuracy is the only field with a setter after parsing.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One quiz (EXAM+qaId Body): {qaId, qaName, accuracy, questionList:[Question], recommendBook:{...}}.
 * Saved to a file between runs, so it is Serializable.
 */
public class ExamTest implements Serializable {

	private static final long serialVersionUID = 1L;
	private int qaId;
	private String qaName;
	private int accuracy;
	private List<Question> questionList = new ArrayList<>();
	private ExamRecommend recommendBook;

	/** Null when the quiz has no questions. */
	public static ExamTest parseItem(JSONObject json) {
		if (json == null) {
			return null;
		}
		ExamTest test = new ExamTest();
		test.qaId = JsonUtils.getInt(json, "qaId");
		test.qaName = JsonUtils.getString(json, "qaName");
		test.accuracy = JsonUtils.getInt(json, "accuracy");
		// optJSONArray returns null when "questionList" is missing or is not an array. Such a quiz
		// gets no questions, and parseItem then returns null.
		JSONArray questions = json.optJSONArray("questionList");
		if (questions != null) {
			for (int i = 0; i < questions.length(); i++) {
				Question question = Question.parseItem(questions.optJSONObject(i));
				// Entries that Question.parseItem rejects are skipped rather than stored, so
				// parsing adds no null element to the list.
				if (question != null) {
					test.questionList.add(question);
				}
			}
		}
		test.recommendBook = ExamRecommend.parseItem(json.optJSONObject("recommendBook"));
		// This check runs after the book is parsed. A quiz whose three question entries all fail
		// to parse returns null even when its recommendBook is present.
		return test.questionList.isEmpty() ? null : test;
	}

	public int getQaId() {
		return qaId;
	}

	public String getQaName() {
		return qaName;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes show up in this quiz.
	 */
	public List<Question> getQuestionList() {
		return questionList;
	}

	public ExamRecommend getRecommendBook() {
		return recommendBook;
	}
}
