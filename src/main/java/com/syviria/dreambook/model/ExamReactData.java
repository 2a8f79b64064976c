/*
 * Bean serialized to JSON for a React Native screen: quiz id, accuracy, book GUID, the user's
 * rank, how many users the user surpassed, a ranking list, the questions, a recommended book and a
 * name. Keys follow the getter names, so renaming a getter changes the key the script receives,
 * and the lists and bookVo stay null until set.
 */
package com.syviria.dreambook.model;

import java.util.List;

/**
 * The quiz result handed to the RN "missionComplete" screen as JSON (ReactParamsBuilder.fillExamReactData).
 */
public class ExamReactData {

	private int qaId;
	private int accuracy;
	private String bookGuid;
	private int currentRankingSort;
	private int surpassPersons;
	/**
	 * rankingList and questionArray keep references to the caller's lists, so changes made to
	 * those lists before serialization appear in the JSON.
	 */
	private List<QaRanking> rankingList;
	private List<Question> questionArray;
	/**
	 * Its JSON key is "bookVo", taken from the getter name rather than from the ExamRecommend
	 * type.
	 */
	private ExamRecommend bookVo;
	private String name;

	public int getQaId() { return qaId; }
	public void setQaId(int qaId) { this.qaId = qaId; }
	public int getAccuracy() { return accuracy; }
	public void setAccuracy(int accuracy) { this.accuracy = accuracy; }
	public String getBookGuid() { return bookGuid; }
	public void setBookGuid(String bookGuid) { this.bookGuid = bookGuid; }
	public int getCurrentRankingSort() { return currentRankingSort; }
	public void setCurrentRankingSort(int currentRankingSort) { this.currentRankingSort = currentRankingSort; }
	public int getSurpassPersons() { return surpassPersons; }
	public void setSurpassPersons(int surpassPersons) { this.surpassPersons = surpassPersons; }
	public List<QaRanking> getRankingList() { return rankingList; }
	public void setRankingList(List<QaRanking> rankingList) { this.rankingList = rankingList; }
	public List<Question> getQuestionArray() { return questionArray; }
	public void setQuestionArray(List<Question> questionArray) { this.questionArray = questionArray; }
	public ExamRecommend getBookVo() { return bookVo; }
	public void setBookVo(ExamRecommend bookVo) { this.bookVo = bookVo; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
