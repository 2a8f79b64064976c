/*
 * Holds one comment or message record parsed from a JSON object. Its public fields can be read
 * directly or through the getters and setters. parseItem copies each known key into a field
 * through JsonUtils. parseList applies parseItem to each element of a JSONArray and drops elements
 * that yield no model. Values are stored exactly as JsonUtils returns them, with no range or
 * format checks.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentModel implements Serializable {
    public int commentId;
    public int msgId;
    public int type;
    public int msgType;
    public int bookStar;// 打星数量
    public int replayerID; // 书评回复人（平台用户ID）
    public int status;
    /**
     * Unlike the other IDs this is a long, read with getLong, so values beyond the int range are
     * kept.
     */
    public long dynamicId;
    public int replyMessageID;
    public int replierUserId;// 被回复人用户id
    public int readStatus;
    public String content;
    public String replyerNickName;// 书评回复人昵称
    /**
     * Filled from the JSON key "replyContent", which does not match this field's name.
     */
    public String replyedContent; // 被回复的内容
    public String replyTime;
    public String bookGUID; // 绘本id
    public String bookImage; // 绘本封面图
    public String bookName; // 绘本名称
    public String userIcon; // 书评评论人头像
    public String detailUrl;// 详情链接
    public String dynamicName; // 动态名称
    public String dynamicImage; // 动态图片
    public String dynamicUserName; // 动态来源昵称
    public String myReplyToOtherName;// 我回复他的名称
    public String noticeName; // 管家消息 标题

    /**
     * 获取评论对象
     */
    public static CommentModel parseItem(JSONObject obj) {
        // A null object yields null rather than an empty model, which is what lets parseList skip
        // it.
        if (obj == null) {
            return null;
        }

        // Every other key is read through JsonUtils, so what a missing or mistyped key leaves in a
        // field is decided there, not here.
        CommentModel model = new CommentModel();

        model.msgId = JsonUtils.getInt(obj, "msgId");
        model.type = JsonUtils.getInt(obj, "type");
        model.msgType = JsonUtils.getInt(obj, "msgType");
        model.bookStar = JsonUtils.getInt(obj, "bookStar");
        model.replayerID = JsonUtils.getInt(obj, "replayerID");
        model.commentId = JsonUtils.getInt(obj, "commentId");
        model.status = JsonUtils.getInt(obj, "status");
        model.dynamicId = JsonUtils.getLong(obj, "dynamicId");
        model.readStatus = JsonUtils.getInt(obj, "readStatus");

        model.replyMessageID = JsonUtils.getInt(obj, "replyMessageID");
        model.replierUserId = JsonUtils.getInt(obj, "replierUserId");
        model.content = JsonUtils.getString(obj, "content");
        model.replyerNickName = JsonUtils.getString(obj, "replyerNickName");
        // The key is "replyContent" while the field is replyedContent; renaming either side breaks
        // this mapping.
        model.replyedContent = JsonUtils.getString(obj, "replyContent");

        model.replyTime = JsonUtils.getString(obj, "replyTime");
        model.bookGUID = JsonUtils.getString(obj, "bookGUID");
        model.bookImage = JsonUtils.getString(obj, "bookImage");
        model.bookName = JsonUtils.getString(obj, "bookName");
        model.userIcon = JsonUtils.getString(obj, "userIcon");

        model.detailUrl = JsonUtils.getString(obj, "detailUrl");
        model.dynamicName = JsonUtils.getString(obj, "dynamicName");
        model.dynamicImage = JsonUtils.getString(obj, "dynamicImage");
        model.dynamicUserName = JsonUtils.getString(obj, "dynamicUserName");
        model.myReplyToOtherName = JsonUtils.getString(obj, "myReplyToOtherName");
        model.noticeName = JsonUtils.getString(obj, "noticeName");
        return model;
    }

    /**
     * 获取评论列表
     */
    public static List<CommentModel> parseList(JSONArray array) {
        // A null array gives null, not an empty list, so callers must check before iterating.
        if (array == null) {
            return null;
        }

        // An empty array returns an empty list, so null here always means the input array itself
        // was null.
        List<CommentModel> list = new ArrayList<CommentModel>();

        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for an element that is not a JSON object, and parseItem
            // turns that into null, so such elements are skipped. For example, [{...}, "x", {...}]
            // yields two models.
            CommentModel model = CommentModel.parseItem(array.optJSONObject(i));
            if (model != null) {
                list.add(model);
            }
        }

        return list;
    }


    /**
     * The accessors read and write the same public fields, so direct field access and the getters
     * and setters see each other's changes. replyMessageID, replierUserId and dynamicUserName have
     * no accessors and are reached only through their fields.
     */
    public String getBookGUID() {
        return bookGUID;
    }

    public String getBookImage() {
        return bookImage;
    }

    public String getBookName() {
        return bookName;
    }

    public int getBookStar() {
        return bookStar;
    }

    public int getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public long getDynamicId() {
        return dynamicId;
    }

    public String getDynamicImage() {
        return dynamicImage;
    }

    public String getDynamicName() {
        return dynamicName;
    }

    public int getMsgId() {
        return msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getMyReplyToOtherName() {
        return myReplyToOtherName;
    }

    public String getNoticeName() {
        return noticeName;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public int getReplayerID() {
        return replayerID;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getReplyedContent() {
        return replyedContent;
    }

    public String getReplyerNickName() {
        return replyerNickName;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setBookGUID(String bookGUID) {
        this.bookGUID = bookGUID;
    }

    public void setBookImage(String bookImage) {
        this.bookImage = bookImage;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookStar(int bookStar) {
        this.bookStar = bookStar;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setDynamicId(long dynamicId) {
        this.dynamicId = dynamicId;
    }

    public void setDynamicImage(String dynamicImage) {
        this.dynamicImage = dynamicImage;
    }

    public void setDynamicName(String dynamicName) {
        this.dynamicName = dynamicName;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMyReplyToOtherName(String myReplyToOtherName) {
        this.myReplyToOtherName = myReplyToOtherName;
    }

    public void setNoticeName(String noticeName) {
        this.noticeName = noticeName;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public void setReplayerID(int replayerID) {
        this.replayerID = replayerID;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public void setReplyedContent(String replyedContent) {
        this.replyedContent = replyedContent;
    }

    public void setReplyerNickName(String replyerNickName) {
        this.replyerNickName = replyerNickName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }
}
