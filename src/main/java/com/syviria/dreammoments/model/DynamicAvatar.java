package com.syviria.dreammoments.model;

/**
 * One user who praised a post: the avatar strip of the detail page and the praise list.
 * createTime is the praise time as "yyyy-MM-dd HH:mm:ss".
 */
public class DynamicAvatar {

    private int userID;
    private String username;
    private String avatar;
    private String createTime;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
