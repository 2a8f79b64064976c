package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One choice of a question, built from JSON. isChoose and isMultiselect are never read from JSON;
 * they start false and only callers set them.
 */
public class Answer implements Serializable{
	
	/**
	 * Changing this value stops objects serialized under the old value from being read back.
	 */
	private static final long serialVersionUID = -10330003510086189L;
	public static class AnswerContent implements Serializable {
		
		private static final long serialVersionUID = -10330003510086189L;
		private String pic;
		private String word;
		
		/**
		 * Reads the object nested under name inside the given parent, not the parent itself.
		 */
		public static AnswerContent parseItem(JSONObject jsonObject, String name){
			if(jsonObject==null){
				return null;
			}
			// optJSONObject gives null when the value is not an object. has() then throws, the
			// catch swallows it, and an empty AnswerContent is returned.
			jsonObject = jsonObject.optJSONObject(name);
			AnswerContent answerContent = new AnswerContent();
			try {
				if(jsonObject.has("pic")){
					answerContent.pic = JsonUtils.getString(jsonObject, "pic");
				}
				if(jsonObject.has("word")){
					answerContent.word = JsonUtils.getString(jsonObject, "word");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return answerContent;
		}
		
		/**
		 * @return the pic
		 */
		public String getPic() {
			return pic;
		}

		/**
		 * @return the word
		 */
		public String getWord() {
			return word;
		}

		/**
		 * @param pic the pic to set
		 */
		public void setPic(String pic) {
			this.pic = pic;
		}

		/**
		 * @param word the word to set
		 */
		public void setWord(String word) {
			this.word = word;
		}

	}

	
	private int answerId;
	private boolean isChoose = false;
	private int correct;
	private boolean isMultiselect = false;
	private AnswerContent answerContent;
	
	/**
	 * Returns null only for null input. A missing field keeps its default of 0 or null. If parsing
	 * fails partway, fields read before the failure are kept.
	 */
	public static Answer parseItem(JSONObject jsonObject){
		if(jsonObject==null){
			return null;
		}
		Answer answer = new Answer();
		try {
			if(jsonObject.has("answerId")){
				answer.answerId = JsonUtils.getInt(jsonObject, "answerId");
			}
			if(jsonObject.has("correct")){
				answer.correct = JsonUtils.getInt(jsonObject, "correct");
			}
			if(jsonObject.has("answerContent")){
				answer.answerContent = AnswerContent.parseItem(jsonObject, "answerContent");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return answer;
	}
	
	/**
	 * @return the answerContent
	 */
	public AnswerContent getAnswerContent() {
		return answerContent;
	}
	/**
	 * @return the answerId
	 */
	public int getAnswerId() {
		return answerId;
	}
	/**
	 * @return the correct
	 */
	public int getCorrect() {
		return correct;
	}
	/**
	 * @return the isChoose
	 */
	public boolean isChoose() {
		return isChoose;
	}
	/**
	 * @return the isMultiselect
	 */
	public boolean isMultiselect() {
		return isMultiselect;
	}
	/**
	 * @param answerContent the answerContent to set
	 */
	public void setAnswerContent(AnswerContent answerContent) {
		this.answerContent = answerContent;
	}
	/**
	 * @param answerId the answerId to set
	 */
	public void setAnswerId(int answerId) {
		this.answerId = answerId;
	}
	/**
	 * @param isChoose the isChoose to set
	 */
	public void setChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}
	/**
	 * @param correct the correct to set
	 */
	public void setCorrect(int correct) {
		this.correct = correct;
	}
	/**
	 * @param isMultiselect the isMultiselect to set
	 */
	public void setMultiselect(boolean isMultiselect) {
		this.isMultiselect = isMultiselect;
	}
	
}
