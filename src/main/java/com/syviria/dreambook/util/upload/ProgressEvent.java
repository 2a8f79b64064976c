/*
 * Holds one progress report as four fields. The constructor sets them all, and there are no
 * setters, so a report can't change after it is posted.
 */
package com.syviria.dreambook.util.upload;

/**
 * One upload progress report, handed from the upload thread to BookUploadManager's main-thread
 * handler.
 */
public class ProgressEvent {
    private String guid;
    private long totalSize;
    /**
     * Bytes counted so far out of totalSize.
     */
    private long progress;
    private boolean finished;

    public ProgressEvent(String guid, long totalSize, long progress, boolean finished) {
        this.guid = guid;
        this.totalSize = totalSize;
        this.progress = progress;
        this.finished = finished;
    }

    public String getGuid() {
        return guid;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }
}
