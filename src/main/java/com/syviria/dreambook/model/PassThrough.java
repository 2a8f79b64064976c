/*
 * Holds a quiz ranking result: the current rank, how many people were surpassed, a ranking list, a
 * book and a question list. parseItem fills only the first three from JSON; the book and the
 * questions arrive only through setters.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PassThrough implements Serializable {
	private static final long serialVersionUID = -10330003510086189L;
	private ExamRecommend bookVo;
	private  int currentRankingSort;
	private List<QaRanking> qaRankings = new ArrayList<QaRanking>();
	private int surpassPersons =0;
	private List<Question> questionArray = new ArrayList<Question>();
	
	public static PassThrough parseItem(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		// If any read throws, the exception is printed and the partly filled object is still
		// returned. Fields after the failing read keep their defaults, for example surpassPersons
		// 0.
		PassThrough _obj = new PassThrough();

		try {
			_obj.currentRankingSort = JsonUtils.getInt(jsonObject, "currentRankingSort");
			_obj.surpassPersons=JsonUtils.getInt(jsonObject, "surpassPersons");
			// Replaces the default empty list with whatever QaRanking.parseList returns for the
			// rankingList key.
			_obj.qaRankings=QaRanking.parseList(jsonObject, "rankingList");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return _obj;
	}

	
	public ExamRecommend getBookVo() {
		return bookVo;
	}

	public int getCurrentRankingSort() {
		return currentRankingSort;
	}

	public List<QaRanking> getQaRankings() {
		return qaRankings;
	}

	public List<Question> getQuestionArray() {
		return questionArray;
	}

	public int getSurpassPersons() {
		return surpassPersons;
	}

	public void setBookVo(ExamRecommend bookVo) {
		this.bookVo = bookVo;
	}

	public void setCurrentRankingSort(int currentRankingSort) {
		this.currentRankingSort = currentRankingSort;
	}

	public void setQaRankings(List<QaRanking> qaRankings) {
		this.qaRankings = qaRankings;
	}

	public void setQuestionArray(List<Question> questionArray) {
		this.questionArray = questionArray;
	}

	public void setSurpassPersons(int surpassPersons) {
		this.surpassPersons = surpassPersons;
	}
}
