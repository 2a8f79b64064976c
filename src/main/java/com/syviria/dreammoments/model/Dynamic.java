/*
 * Holds one post with every field the feed shows, plus the local offline-queue fields, and moves
 * it between screens as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them; the comment list travels inside the parcel as one fastjson string and
 * is rebuilt from it on the other side. toString and that comment string both go through
 * fastjson's getter-based mapping, so a new field needs a getter and setter as well as a place at
 * the same position in both parcel methods.
 */
package com.syviria.dreammoments.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * A dream-moments post: an original (action 1) or a forward (action 2) of the post srcId. The
 * server, the local caches and the offline queue all hold it as JSON under its property names
 * (fastjson, as for DynamicComment), so toString gives that JSON.
 */
public class Dynamic implements Parcelable {

    private long dynamicId;
    /**
     * OttoEvent carries this value together with srcId when a forward is rejected (errorCode
     * 600002), so it is the key listeners match such an event against.
     */
    private String clientUuid;
    private int userId;
    private String userName;
    private String userLogo;
    /**
     * A long, unlike DynamicAvatar's praise time, which is a formatted string.
     */
    private long createTime;
    private int action;
    private String contentWord;
    private String contentPic;
    private String contentPicType;
    private int bookContentType;
    private String contentBookId;
    private String contentBookName;
    private String contentBookLogo;
    private int contentBookStarlevel;
    private int contentZoneId;
    private String contentZoneName;
    private String contentZoneCover;
    private int qaId;
    /**
     * topicIds and topicNames are kept as single strings; this class does not split them.
     */
    private String topicIds;
    private String topicNames;
    private long srcId;
    private int srcUserId;
    private String srcUserName;
    private int srcStatus;
    private String retransmissionWord;
    private int praiseNum;
    private int commentNum;
    private int retransmissionNum;
    private boolean hasPraised;
    private int isSort;
    private int sort;
    private int orderNum;
    private int publisher;
    /**
     * May be null; the parcel keeps null apart from an empty list, which goes through as the JSON
     * text of an empty array.
     */
    private ArrayList<DynamicComment> dynamicCommentList;
    // Local state: not yet on the server, and the queued offline operation with its user.
    private boolean notUpLoad;
    private int operateType;
    private int loginUserId;
    private String loginUserName;
    private String loginUserLogo;

    public Dynamic() {
    }

    /**
     * Reads each field in exactly the order writeToParcel writes it; adding, removing or
     * reordering a field on only one side makes every later read take another field's value.
     */
    protected Dynamic(Parcel in) {
        dynamicId = in.readLong();
        clientUuid = in.readString();
        userId = in.readInt();
        userName = in.readString();
        userLogo = in.readString();
        createTime = in.readLong();
        action = in.readInt();
        contentWord = in.readString();
        contentPic = in.readString();
        contentPicType = in.readString();
        bookContentType = in.readInt();
        contentBookId = in.readString();
        contentBookName = in.readString();
        contentBookLogo = in.readString();
        contentBookStarlevel = in.readInt();
        contentZoneId = in.readInt();
        contentZoneName = in.readString();
        contentZoneCover = in.readString();
        qaId = in.readInt();
        topicIds = in.readString();
        topicNames = in.readString();
        srcId = in.readLong();
        srcUserId = in.readInt();
        srcUserName = in.readString();
        srcStatus = in.readInt();
        retransmissionWord = in.readString();
        praiseNum = in.readInt();
        commentNum = in.readInt();
        retransmissionNum = in.readInt();
        // Booleans travel as one byte; any nonzero value reads back as true.
        hasPraised = in.readByte() != 0;
        isSort = in.readInt();
        sort = in.readInt();
        orderNum = in.readInt();
        publisher = in.readInt();
        // A null string means the list was null when written, and the field then stays null; the
        // text [] comes back as an empty list.
        String comments = in.readString();
        if (comments != null) {
            List<DynamicComment> list = JSON.parseArray(comments, DynamicComment.class);
            // parseArray returns a List, but the field is an ArrayList, so the result is copied
            // into one; a null result also leaves the field null.
            dynamicCommentList = list == null ? null : new ArrayList<>(list);
        }
        // The local fields are read last, after the comment string, mirroring the end of
        // writeToParcel.
        notUpLoad = in.readByte() != 0;
        operateType = in.readInt();
        loginUserId = in.readInt();
        loginUserName = in.readString();
        loginUserLogo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Long fields use writeLong and int fields writeInt to match the reads; a long written as
        // an int, or the reverse, shifts every field after it.
        dest.writeLong(dynamicId);
        dest.writeString(clientUuid);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(userLogo);
        dest.writeLong(createTime);
        dest.writeInt(action);
        dest.writeString(contentWord);
        dest.writeString(contentPic);
        dest.writeString(contentPicType);
        dest.writeInt(bookContentType);
        dest.writeString(contentBookId);
        dest.writeString(contentBookName);
        dest.writeString(contentBookLogo);
        dest.writeInt(contentBookStarlevel);
        dest.writeInt(contentZoneId);
        dest.writeString(contentZoneName);
        dest.writeString(contentZoneCover);
        dest.writeInt(qaId);
        dest.writeString(topicIds);
        dest.writeString(topicNames);
        dest.writeLong(srcId);
        dest.writeInt(srcUserId);
        dest.writeString(srcUserName);
        dest.writeInt(srcStatus);
        dest.writeString(retransmissionWord);
        dest.writeInt(praiseNum);
        dest.writeInt(commentNum);
        dest.writeInt(retransmissionNum);
        dest.writeByte((byte) (hasPraised ? 1 : 0));
        dest.writeInt(isSort);
        dest.writeInt(sort);
        dest.writeInt(orderNum);
        dest.writeInt(publisher);
        // The comments go as one fastjson string built from each DynamicComment's getters, so
        // every comment field with a getter, including cache and the login fields, rides along; a
        // null list is written as a null string.
        dest.writeString(dynamicCommentList == null ? null : JSON.toJSONString(dynamicCommentList));
        dest.writeByte((byte) (notUpLoad ? 1 : 0));
        dest.writeInt(operateType);
        dest.writeInt(loginUserId);
        dest.writeString(loginUserName);
        dest.writeString(loginUserLogo);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild a Dynamic from a parcel, through the
     * Parcel constructor.
     */
    public static final Creator<Dynamic> CREATOR = new Creator<Dynamic>() {
        @Override
        public Dynamic createFromParcel(Parcel in) {
            return new Dynamic(in);
        }

        @Override
        public Dynamic[] newArray(int size) {
            // Used when a parcel holds an array of posts; the slots start null.
            return new Dynamic[size];
        }
    };

    @Override
    public String toString() {
        // fastjson builds the text from the getters, so isHasPraised gives the key hasPraised and
        // the comment list is nested as an array. This is the text the caches and offline queue
        // hold, so renaming a getter renames its JSON key, and text stored earlier no longer fills
        // that field.
        return JSON.toJSONString(this);
    }

    public long getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(long dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getContentWord() {
        return contentWord;
    }

    public void setContentWord(String contentWord) {
        this.contentWord = contentWord;
    }

    public String getContentPic() {
        return contentPic;
    }

    public void setContentPic(String contentPic) {
        this.contentPic = contentPic;
    }

    public String getContentPicType() {
        return contentPicType;
    }

    public void setContentPicType(String contentPicType) {
        this.contentPicType = contentPicType;
    }

    public int getBookContentType() {
        return bookContentType;
    }

    public void setBookContentType(int bookContentType) {
        this.bookContentType = bookContentType;
    }

    public String getContentBookId() {
        return contentBookId;
    }

    public void setContentBookId(String contentBookId) {
        this.contentBookId = contentBookId;
    }

    public String getContentBookName() {
        return contentBookName;
    }

    public void setContentBookName(String contentBookName) {
        this.contentBookName = contentBookName;
    }

    public String getContentBookLogo() {
        return contentBookLogo;
    }

    public void setContentBookLogo(String contentBookLogo) {
        this.contentBookLogo = contentBookLogo;
    }

    public int getContentBookStarlevel() {
        return contentBookStarlevel;
    }

    public void setContentBookStarlevel(int contentBookStarlevel) {
        this.contentBookStarlevel = contentBookStarlevel;
    }

    public int getContentZoneId() {
        return contentZoneId;
    }

    public void setContentZoneId(int contentZoneId) {
        this.contentZoneId = contentZoneId;
    }

    public String getContentZoneName() {
        return contentZoneName;
    }

    public void setContentZoneName(String contentZoneName) {
        this.contentZoneName = contentZoneName;
    }

    public String getContentZoneCover() {
        return contentZoneCover;
    }

    public void setContentZoneCover(String contentZoneCover) {
        this.contentZoneCover = contentZoneCover;
    }

    public int getQaId() {
        return qaId;
    }

    public void setQaId(int qaId) {
        this.qaId = qaId;
    }

    public String getTopicIds() {
        return topicIds;
    }

    public void setTopicIds(String topicIds) {
        this.topicIds = topicIds;
    }

    public String getTopicNames() {
        return topicNames;
    }

    public void setTopicNames(String topicNames) {
        this.topicNames = topicNames;
    }

    public long getSrcId() {
        return srcId;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public int getSrcUserId() {
        return srcUserId;
    }

    public void setSrcUserId(int srcUserId) {
        this.srcUserId = srcUserId;
    }

    public String getSrcUserName() {
        return srcUserName;
    }

    public void setSrcUserName(String srcUserName) {
        this.srcUserName = srcUserName;
    }

    public int getSrcStatus() {
        return srcStatus;
    }

    public void setSrcStatus(int srcStatus) {
        this.srcStatus = srcStatus;
    }

    public String getRetransmissionWord() {
        return retransmissionWord;
    }

    public void setRetransmissionWord(String retransmissionWord) {
        this.retransmissionWord = retransmissionWord;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getRetransmissionNum() {
        return retransmissionNum;
    }

    public void setRetransmissionNum(int retransmissionNum) {
        this.retransmissionNum = retransmissionNum;
    }

    public boolean isHasPraised() {
        return hasPraised;
    }

    public void setHasPraised(boolean hasPraised) {
        this.hasPraised = hasPraised;
    }

    public int getIsSort() {
        return isSort;
    }

    public void setIsSort(int isSort) {
        this.isSort = isSort;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getPublisher() {
        return publisher;
    }

    public void setPublisher(int publisher) {
        this.publisher = publisher;
    }

    /**
     * Returns the field itself, not a copy, so adding to the returned list changes this post; it
     * can be null.
     */
    public ArrayList<DynamicComment> getDynamicCommentList() {
        return dynamicCommentList;
    }

    /**
     * Keeps the given list as it is; a later change to that list shows up here too.
     */
    public void setDynamicCommentList(ArrayList<DynamicComment> dynamicCommentList) {
        this.dynamicCommentList = dynamicCommentList;
    }

    /**
     * Carried in the parcel and in toString's JSON, so a post waiting in the offline queue stays
     * marked when passed between screens and when read back from stored text.
     */
    public boolean isNotUpLoad() {
        return notUpLoad;
    }

    public void setNotUpLoad(boolean notUpLoad) {
        this.notUpLoad = notUpLoad;
    }

    /**
     * The kind of queued offline operation; this class stores it without interpreting its values.
     */
    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(int loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getLoginUserLogo() {
        return loginUserLogo;
    }

    public void setLoginUserLogo(String loginUserLogo) {
        this.loginUserLogo = loginUserLogo;
    }
}
