/*
 * Parses server JSON into a message record holding a replier id, reply time, content id, read flag
 * and a list of Reply entries. parseList pulls an array by key and runs parseItem on each element,
 * keeping only elements that parse. parseItem fills the outer fields and then builds each nested
 * Reply field by field. The read flag is never taken from JSON: it starts at 0 and only setIsRead
 * changes it.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoviceRootBean implements Serializable{
	/**
	 * Reply declares the same value; changing either one stops instances serialized with the old
	 * value from being read back.
	 */
	private static final long serialVersionUID = -10330003510086189L;
	
	private int messageContentId;
	private int isRead = 0;
	private int replierID;
	private String replyTime;
	private List<Reply> replyContent;
	
	
	/**
	 * Returns null for null input. Any parse failure is printed and null is returned, so a partly
	 * filled object is never handed to callers.
	 */
	public static NoviceRootBean parseItem(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		NoviceRootBean _obj = new NoviceRootBean();

		try {
			// replierID is read as text and converted with parseInt, so "42" gives 42, while
			// anything that is not an integer string throws and the whole item is discarded.
			_obj.replierID = Integer.parseInt(JsonUtils.getString(jsonObject, "replierID"));
			_obj.replyTime = JsonUtils.getString(jsonObject, "replyTime");
			_obj.messageContentId = JsonUtils.getInt(jsonObject, "messageContentId");
			// replyContent carries the reply array as serialized JSON text rather than as a nested
			// array, so it is read as a string and parsed again. If the key is absent, optString
			// yields an empty string, the JSONArray constructor throws, and the item is discarded.
			String replyContent = jsonObject.optString("replyContent");
			JSONArray replyArray = new JSONArray(replyContent);
			List<Reply> replies = new ArrayList<NoviceRootBean.Reply>();
			// Each element must be an object carrying all nine keys, because getString and getInt
			// throw on a missing key. One incomplete reply therefore discards the whole item, not
			// just that reply. A non-object element gives a null jsonObjt and fails the same way.
			for (int i = 0; i < replyArray.length(); i++) {
				JSONObject jsonObjt = replyArray.optJSONObject(i);
				Reply reply = new Reply();
				reply.messageType = jsonObjt.getString("messageType");
				reply.messageContent = jsonObjt.getString("messageContent");
				reply.imagePosition = jsonObjt.getString("imagePosition");
				reply.imageExplanation = jsonObjt.getString("imageExplanation");
				reply.imageClickType = jsonObjt.getString("imageClickType");
				reply.imageClickContent = jsonObjt.getString("imageClickContent");
				reply.canComment = jsonObjt.getInt("canComment");
				reply.topicName = jsonObjt.getString("topicName");
				reply.F_IsGroupPush = jsonObjt.getInt("F_IsGroupPush");
				replies.add(reply);
			}
			_obj.replyContent = replies;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return _obj;
	}
	
	/**
	 * Returns null when the object is null or the key does not name an array. Otherwise it returns
	 * a list in array order, possibly empty, that leaves out elements failing parseItem, so the
	 * list can be shorter than the array.
	 */
	public static List<NoviceRootBean> parseList(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return null;
		}
		JSONArray jArr = jsonObject.optJSONArray(key);
		if (jArr == null) {
			return null;
		}

		NoviceRootBean _obj;
		List<NoviceRootBean> _list = new ArrayList<NoviceRootBean>();

		for (int i = 0; i < jArr.length(); i++) {
			JSONObject jsonObjt = jArr.optJSONObject(i);
			_obj = parseItem(jsonObjt);
			if (_obj != null) {
				_list.add(_obj);
			}
		}
		return _list;
	}
	
	
	/**
	 * 是否已阅读; 默认 0 未阅读; 已阅读 1
	 */
	public int getIsRead(){
		return isRead;
	}
	
	public int getMessageContentId(){
		return messageContentId;
	}
	
	public int getReplierID(){
		return replierID;
	}
	
	public List<Reply> getReplyContent(){
		return replyContent;
	}
	
	public String getReplyTime(){
		return replyTime;
	}
	/**
	 * 是否已阅读; 默认 0 未阅读; 已阅读 1
	 */
	public void setIsRead(int arg){
		this.isRead = arg;
	}
	public void setMessageContentId(int arg){
		this.messageContentId = arg;
	}
	public void setReplierID(int arg){
		this.replierID = arg;
	}
	public void setReplyContent(List<Reply> arg){
		this.replyContent = arg;
	}
	public void setReplyTime(String arg){
		this.replyTime = arg;
	}

	/**
	 * Fields are private and are set only by parseItem or the setters. canComment and
	 * F_IsGroupPush are ints, while the rest, including the numeric type codes, are strings.
	 */
	public static class Reply implements Serializable{


		private static final long serialVersionUID = -10330003510086189L;
		/**
		 * 1：文本；2：图片；3：音频
		 */
		private String messageType;
		/**
		 * 文本内容或音频路径
		 */
		private String messageContent;
		/**
		 * 所在的页
		 */
		private String imagePosition;
		/**
		 * 图片的说明文字
		 */
		private String imageExplanation;
		/**
		 * 图片的点击类型：1→图书商店；2→添加图书；3→问答
		 */
		private String imageClickType;
		/**
		 * 跳转的地址
		 */
		private String imageClickContent;
		/**
		 * 是否可以评论主题
		 */
		private int canComment;
		
		/**
		 *主题名称
		 */
		private String topicName;
		
		/**
		 *如果为1 跳转到 关于我们 播放语音 
		 */
		private int F_IsGroupPush;
		
		

		

		public int getCanComment() {
			return canComment;
		}



		public int getF_IsGroupPush() {
			return F_IsGroupPush;
		}



		public String getImageClickContent() {
			return imageClickContent;
		}



		public String getImageClickType() {
			return imageClickType;
		}



		public String getImageExplanation() {
			return imageExplanation;
		}



		public String getImagePosition() {
			return imagePosition;
		}



		public String getMessageContent() {
			return messageContent;
		}



		public String getMessageType() {
			return messageType;
		}



		public String getTopicName() {
			return topicName;
		}



		public void setCanComment(int canComment) {
			this.canComment = canComment;
		}



		public void setF_IsGroupPush(int f_IsGroupPush) {
			F_IsGroupPush = f_IsGroupPush;
		}



		public void setImageClickContent(String imageClickContent) {
			this.imageClickContent = imageClickContent;
		}



		public void setImageClickType(String imageClickType) {
			this.imageClickType = imageClickType;
		}



		public void setImageExplanation(String imageExplanation) {
			this.imageExplanation = imageExplanation;
		}



		public void setImagePosition(String imagePosition) {
			this.imagePosition = imagePosition;
		}



		public void setMessageContent(String messageContent) {
			this.messageContent = messageContent;
		}



		public void setMessageType(String messageType) {
			this.messageType = messageType;
		}



		public void setTopicName(String topicName) {
			this.topicName = topicName;
		}

	}
}
