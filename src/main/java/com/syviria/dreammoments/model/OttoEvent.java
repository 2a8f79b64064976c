package com.syviria.dreammoments.model;

import java.util.List;

/**
 * What the feed screens tell each other on the EventBus. type 1 a new post, 2 a new forward (both
 * in dynamic), 3 a post's counts changed; errorCode 600002 with clientUuid and srcId a rejected
 * forward; dynamicIsDelete, deleteDynamicIds and isDeleteTopicName things deleted elsewhere;
 * tempId a store channel to show.
 */
public class OttoEvent {

    private int type;
    private Dynamic dynamic;
    private int errorCode;
    private String clientUuid;
    private long srcId;
    private boolean localUpload;
    private boolean dynamicIsDelete;
    private List<Long> deleteDynamicIds;
    private String isDeleteTopicName;
    private int tempId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Dynamic getDynamic() {
        return dynamic;
    }

    public void setDynamic(Dynamic dynamic) {
        this.dynamic = dynamic;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public long getSrcId() {
        return srcId;
    }

    public void setSrcId(long srcId) {
        this.srcId = srcId;
    }

    public boolean isLocalUpload() {
        return localUpload;
    }

    public void setLocalUpload(boolean localUpload) {
        this.localUpload = localUpload;
    }

    public boolean isDynamicIsDelete() {
        return dynamicIsDelete;
    }

    public void setDynamicIsDelete(boolean dynamicIsDelete) {
        this.dynamicIsDelete = dynamicIsDelete;
    }

    public List<Long> getDeleteDynamicIds() {
        return deleteDynamicIds;
    }

    public void setDeleteDynamicIds(List<Long> deleteDynamicIds) {
        this.deleteDynamicIds = deleteDynamicIds;
    }

    public String getIsDeleteTopicName() {
        return isDeleteTopicName;
    }

    public void setIsDeleteTopicName(String isDeleteTopicName) {
        this.isDeleteTopicName = isDeleteTopicName;
    }

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }
}
