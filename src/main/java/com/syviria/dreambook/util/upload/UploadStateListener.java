/*
 * Callback for upload progress and for changes to the shared book-upload queue, invoked on the
 * main thread.
 */
package com.syviria.dreambook.util.upload;

import com.syviria.dreambook.model.UploadInfo;

import java.util.List;

/**
 * 绘本上传进度回调接口：进度，已完成
 */
public interface UploadStateListener {
    void onProgress(String guid,long totalSize, long progress, boolean finished);
    void onQueueUpdated(List<UploadInfo> queue);
}
