/*
 * Holds one quiz ranking entry parsed from JSON. parseItem fills a new instance from one object,
 * and parseList applies it to each element of a named array, keeping array order. Callers then
 * read the values through the getters, and the setters can overwrite any field afterwards.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable, with only int and String fields, so the whole entry can be written with Java
 * serialization.
 */
public class QaRanking implements Serializable {

	private static final long serialVersionUID = -10330003510086189L;
	
	private int accuracy;
	
	private String createTime;
	
	private int id;
	
	/**
	 * Kept as the raw int from the JSON; nothing here turns it into a boolean.
	 */
	private int isDelete;
	
	private int qaId;
	
	private String updateTime;
	
	private int userId;
	
	private String userLogo;
	
	private String userName;
	
	/**
	 * 解析排行对象
	 * @param mObject json
	 * @return QaRanking
	 */
	public static QaRanking parseItem(JSONObject mObject){
		// A null object yields null rather than an empty instance, so callers must check the
		// result.
		if (mObject == null) {
			return null;
		}
		
		QaRanking ranking = new QaRanking();
		// All reads share one try block. If one read throws, the trace is printed, the fields
		// after it keep their defaults (0 or null) and the partly filled object is still returned.
		try{
			ranking.accuracy = JsonUtils.getInt(mObject, "accuracy");//正确率
			
			ranking.createTime = JsonUtils.getString(mObject, "createTime");//创建时间
			
			ranking.id = JsonUtils.getInt(mObject, "id");//id
			
			ranking.isDelete = JsonUtils.getInt(mObject, "isDelete");//是否删除
			
			ranking.qaId = JsonUtils.getInt(mObject, "qaId");//题目id
			
			ranking.updateTime = JsonUtils.getString(mObject, "updateTime");//更新时间
			
			ranking.userId = JsonUtils.getInt(mObject, "userId");//用户id
			
			ranking.userLogo = JsonUtils.getString(mObject, "userLogo");//用户logo
			
			ranking.userName = JsonUtils.getString(mObject, "userName");//用户名
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
		return ranking;
	}
	
	/**
	 * 解析多个排行对象
	 * @param mObject json
	 * @param key String
	 * @return List<QaRanking>
	 */
	public static List<QaRanking> parseList(JSONObject mObject,String key){
		// A null object, or a key that is absent or does not hold an array, returns null rather
		// than an empty list; an empty array returns an empty list.
		if (mObject == null) {
			return null;
		}
		JSONArray mArray = mObject.optJSONArray(key);
		if (mArray == null) {
			return null;
		}

		List<QaRanking> rankings = new ArrayList<>();
		for (int i = 0; i < mArray.length(); i++) {
			// optJSONObject gives null for an element that is not an object, so parseItem returns
			// null and the check below drops it; an array of three elements with one number among
			// them yields two rankings.
			JSONObject jsonObject = mArray.optJSONObject(i);
			QaRanking ranking = parseItem(jsonObject);
			if (ranking != null) {
				rankings.add(ranking);
			}
		}
		
		return rankings;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getId() {
		return id;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public int getQaId() {
		return qaId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserLogo() {
		return userLogo;
	}

	public String getUserName() {
		return userName;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public void setQaId(int qaId) {
		this.qaId = qaId;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUserLogo(String userLogo) {
		this.userLogo = userLogo;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	
}
