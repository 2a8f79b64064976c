/*
 * Models one praise notification: who praised, when, and what was praised, which can be a book
 * review or a dynamic post. parseItem copies each JSON key into a same-named public field through
 * JsonUtils, and parseList applies it to every element of an array. Fields are public and also
 * have getters and setters, so callers may read them either way. contentIdLong, contentIdStr and
 * dynamicUserName have no accessor and are read directly.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and adding or
 * removing a field changes it.
 */
public class PraiseModel implements Serializable{
	
	
	
	
	public String noticeName;//动态名称
	public String priseTime;//赞时间
	public int type;//动态类型
	public long contentIdLong; //动态ID
	public String contentIdStr; //动态ID
	public String detailUrl; //动态网页内容地址
	
	public int contentId;//书评id
	public String contentName;//书名
	public String contentImage;//书的封面
	public int readStatus;//阅读状态
	public int bookStar;//书评的星级
	public int priseUserId;//赞人的id
	public String priseUserName;//赞人的名字
	public String priseUserIcon;//赞人的icon
	public String myComment;//书评
	public String dynamicBookGuid;
	public String dynamicBookLogo;
	public String dynamicBookName;
	public String dynamicUserName;
	
	
	public static PraiseModel parseItem(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}

		PraiseModel _obj = new PraiseModel();

		
		// The same contentId key is read three times so the id is available as an int, a long and
		// text; callers pick the form they need.
		_obj.contentId = JsonUtils.getInt(jsonObject, "contentId");
		_obj.contentIdLong = JsonUtils.getLong(jsonObject, "contentId");
		_obj.contentIdStr = JsonUtils.getString(jsonObject, "contentId");
		_obj.type = JsonUtils.getInt(jsonObject, "type");
		_obj.readStatus = JsonUtils.getInt(jsonObject, "readStatus");
		_obj.bookStar = JsonUtils.getInt(jsonObject, "bookStar");
		_obj.priseUserId = JsonUtils.getInt(jsonObject, "priseUserId");
		_obj.contentName = JsonUtils.getString(jsonObject, "contentName");
		_obj.contentImage = JsonUtils.getString(jsonObject, "contentImage");
		_obj.myComment = JsonUtils.getString(jsonObject, "myComment");
		_obj.priseTime = JsonUtils.getString(jsonObject, "priseTime");
		_obj.priseUserName = JsonUtils.getString(jsonObject, "priseUserName");
		_obj.priseUserIcon = JsonUtils.getString(jsonObject, "priseUserIcon");
		
		
		// These dynamic-post fields, plus noticeName and detailUrl, are filled alongside the
		// book-review fields whatever the type value is.
		_obj.dynamicBookGuid = JsonUtils.getString(jsonObject, "dynamicBookGuid");
		_obj.dynamicBookLogo = JsonUtils.getString(jsonObject, "dynamicBookLogo");
		_obj.dynamicBookName = JsonUtils.getString(jsonObject, "dynamicBookName");
		_obj.dynamicUserName = JsonUtils.getString(jsonObject, "dynamicUserName");
		_obj.noticeName = JsonUtils.getString(jsonObject, "noticeName");
		_obj.detailUrl = JsonUtils.getString(jsonObject, "detailUrl");
			
			

		
		

		return _obj;
	}
	
	/**
	 * Takes the array itself rather than a parent object and key. Elements that are not JSON
	 * objects come back null from optJSONObject, parseItem returns null for them, and they are
	 * left out, so the list keeps array order but can be shorter.
	 */
	public static List<PraiseModel> parseList(JSONArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}

		PraiseModel _obj;
		List<PraiseModel> _list = new ArrayList<PraiseModel>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObjt = jsonArray.optJSONObject(i);
			_obj = parseItem(jsonObjt);
			if (_obj != null) {
				_list.add(_obj);
			}
		}
		return _list;
	}

	public int getBookStar() {
		return bookStar;
	}

	public int getContentId() {
		return contentId;
	}

	public String getContentImage() {
		return contentImage;
	}

	public String getContentName() {
		return contentName;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public String getDynamicBookGuid() {
		return dynamicBookGuid;
	}

	public String getDynamicBookLogo() {
		return dynamicBookLogo;
	}

	public String getDynamicBookName() {
		return dynamicBookName;
	}

	public String getMyComment() {
		return myComment;
	}

	public String getNoticeName() {
		return noticeName;
	}

	public String getPriseTime() {
		return priseTime;
	}

	public String getPriseUserIcon() {
		return priseUserIcon;
	}

	public int getPriseUserId() {
		return priseUserId;
	}

	public String getPriseUserName() {
		return priseUserName;
	}

	public int getReadStatus() {
		return readStatus;
	}


	public int getType() {
		return type;
	}

	public void setBookStar(int bookStar) {
		this.bookStar = bookStar;
	}

	/**
	 * Sets only the int form; contentIdLong and contentIdStr keep their parsed values, so the
	 * three forms can disagree after this call.
	 */
	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public void setContentImage(String contentImage) {
		this.contentImage = contentImage;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setDynamicBookGuid(String dynamicBookGuid) {
		this.dynamicBookGuid = dynamicBookGuid;
	}

	public void setDynamicBookLogo(String dynamicBookLogo) {
		this.dynamicBookLogo = dynamicBookLogo;
	}

	public void setDynamicBookName(String dynamicBookName) {
		this.dynamicBookName = dynamicBookName;
	}

	public void setMyComment(String myComment) {
		this.myComment = myComment;
	}

	public void setNoticeName(String noticeName) {
		this.noticeName = noticeName;
	}

	public void setPriseTime(String priseTime) {
		this.priseTime = priseTime;
	}

	public void setPriseUserIcon(String priseUserIcon) {
		this.priseUserIcon = priseUserIcon;
	}

	public void setPriseUserId(int priseUserId) {
		this.priseUserId = priseUserId;
	}

	public void setPriseUserName(String priseUserName) {
		this.priseUserName = priseUserName;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	
}
