/*
 * Models a topic for the feed and topic screens as a Serializable bean, so it can be put into an
 * Intent or Bundle, and prints itself as fastjson text. Identity rests on name alone: equals and
 * hashCode ignore id, pictures and counts, so sets and list lookups treat a locally built Topic
 * and a server one with the same name as one topic. BindTopicContent rides along as a nested
 * Serializable object.
 */
package com.syviria.dreammoments.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * A feed topic. Its name keeps both '#' marks ("#name#"), as the posts' text writes it. Two topics
 * are the same topic when their names are equal.
 */
public class Topic implements Serializable {

    /**
     * Not part of equality; two topics with different ids but the same name are equal.
     */
    private int id;
    private String name;
    private String pic;
    private String searchPic;
    private String description;
    private int participateUserNum;
    private int publishDynamicNum;
    private long createTime;
    private String str;
    /**
     * Must stay Serializable, as its class is: serializing a Topic writes this object too, and a
     * field that is not Serializable would make that fail.
     */
    private BindTopicContent bindTopicContent;

    public Topic() {
    }

    /**
     * Pass the name with its '#' marks: new Topic("a") does not equal a topic named "#a#".
     */
    public Topic(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and TextUtils.equals treats two null names as equal, so
        // two topics with no name are the same topic; e.g. Topic("#x#") with id 0 equals a server
        // topic "#x#" with id 7.
        return o instanceof Topic && TextUtils.equals(name, ((Topic) o).name);
    }

    @Override
    public int hashCode() {
        // Follows equals: equal names give equal hashes, and a null name hashes to 0, matching the
        // rule that null names are equal.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // fastjson builds the text from the getters, so bindTopicContent is nested as an object
        // and equals and hashCode play no part.
        return JSON.toJSONString(this);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSearchPic() {
        return searchPic;
    }

    public void setSearchPic(String searchPic) {
        this.searchPic = searchPic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getParticipateUserNum() {
        return participateUserNum;
    }

    public void setParticipateUserNum(int participateUserNum) {
        this.participateUserNum = participateUserNum;
    }

    public int getPublishDynamicNum() {
        return publishDynamicNum;
    }

    public void setPublishDynamicNum(int publishDynamicNum) {
        this.publishDynamicNum = publishDynamicNum;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /** A label shown instead of the post count when set. */
    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    /** The book or zone every post in this topic is bound to, or null. */
    public BindTopicContent getBindTopicContent() {
        return bindTopicContent;
    }

    public void setBindTopicContent(BindTopicContent bindTopicContent) {
        this.bindTopicContent = bindTopicContent;
    }

    /** Book content type 1 is a book, 2 a zone, as on Dynamic. */
    public static class BindTopicContent implements Serializable {
        /**
         * A static nested class, so it holds no reference to an outer Topic and is serialized from
         * its own fields only.
         */
        private int bookContentType;
        private String contentBookId;
        private String contentBookName;
        private String contentBookLogo;
        private int contentBookStarlevel;
        private int contentZoneId;
        private String contentZoneName;
        private String contentZoneCover;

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
    }
}
