/*
 * Models one quiz question parsed from JSON. parseItem reads the id, a nested QuestionContent, the
 * analysis text and an answer array handed element by element to Answer.parseItem. MultiCount and
 * selectedIndexArray are never read from JSON; they start at 1 and empty and change only through
 * their setters or the returned list. The getters hand out the live lists, so changes made through
 * them affect this question.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Serializable {

	private static final long serialVersionUID = -10330003510086189L;
	
	private int questionId;
	
	private QuestionContent questionContent;
	
	private String analysis;
	
	/**
	 * Starts empty so parseItem can append to it directly; setAnswer replaces the list object
	 * itself.
	 */
	private List<Answer> answer=new ArrayList<>();
	
	/**
	 * Defaults to 1; parseItem never touches it.
	 */
	private int MultiCount=1;
	
	private List<Integer> selectedIndexArray=new ArrayList<>();

	/**
	 * 解析question对象
	 * @param mObject json
	 * @return Question
	 */
	public static Question parseItem(JSONObject mObject){
		// A null object gives null, not an empty question.
		if (mObject == null) {
			return null;
		}
		
		Question question = new Question();
		try{
			
			// Each key is read only when present, so a missing questionId stays 0 and a missing
			// questionContent or analysis stays null.
			if (mObject.has("questionId")) {
				question.questionId=JsonUtils.getInt(mObject, "questionId");
			}
			if (mObject.has("questionContent")) {
				// Passes the whole object with the key; QuestionContent.parseItem looks up the
				// nested object itself.
				question.questionContent=QuestionContent.parseItem(mObject,"questionContent");
			}
			if (mObject.has("analysis")) {
				question.analysis=JsonUtils.getString(mObject, "analysis");
			}
			
			// Answers are appended in array order. An exception here is caught below, and any
			// answers already appended stay in the list.
			JSONArray mArray = mObject.optJSONArray("answer");
			for (int i = 0; i < mArray.length(); i++) {
				JSONObject jsonObject = mArray.optJSONObject(i);
				Answer answer = Answer.parseItem(jsonObject);
				question.answer.add(answer);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
		return question;
	}
	


	public String getAnalysis() {
		return analysis;
	}


	public List<Answer> getAnswer() {
		return answer;
	}


	public int getMultiCount() {
		return MultiCount;
	}


	public QuestionContent getQuestionContent() {
		return questionContent;
	}


	public int getQuestionId() {
		return questionId;
	}


	public List<Integer> getSelectedIndexArray() {
		return selectedIndexArray;
	}


	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}


	public void setAnswer(List<Answer> answer) {
		this.answer = answer;
	}


	public void setMultiCount(int multiCount) {
		MultiCount = multiCount;
	}


	public void setQuestionContent(QuestionContent questionContent) {
		this.questionContent = questionContent;
	}


	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}


	public void setSelectedIndexArray(List<Integer> selectedIndexArray) {
		this.selectedIndexArray = selectedIndexArray;
	}



	/**
	 * Text and picture of a question, built from an object nested under a key the caller gives.
	 */
	public static class QuestionContent implements Serializable{
		private static final long serialVersionUID = -10330003510086189L;
		
		private String pic;
		
		private String word;

		
		/**
		 * 解析QuestionContent对象
		 * @param parent json
		 * @param key String
		 * @return QuestionContent
		 */
		public static QuestionContent parseItem(JSONObject parent,String key){
			// Only a null parent returns null; past this check a content object is always
			// returned, though pic and word may still be null.
			if (parent == null) {
				return null;
			}
			
			// key names the nested object inside parent; pic and word stay null when their keys
			// are absent.
			JSONObject mObject=parent.optJSONObject(key);
			
			QuestionContent content = new QuestionContent();
			// Errors while reading are printed and swallowed, and whatever fields were set before
			// the error are kept.
			try{
				if (mObject.has("pic")) {
					content.pic=JsonUtils.getString(mObject, "pic");
				}
				if (mObject.has("word")) {
					content.word=JsonUtils.getString(mObject, "word");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			
			return content;
		}


		public String getPic() {
			return pic;
		}


		public String getWord() {
			return word;
		}


		public void setPic(String pic) {
			this.pic = pic;
		}


		public void setWord(String word) {
			this.word = word;
		}
		
		
	}
	
	
	
}
