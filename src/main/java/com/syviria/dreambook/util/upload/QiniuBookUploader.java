package com.syviria.dreambook.util.upload;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.request.DownloadCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads a DIY book packed by BookPackager: every file of its "_temp" folder, then the book's
 * config.json that lists them. The files go to Qiniu one at a time, in name order, through an
 * ImageUploader of type "diyBook", each keyed by the book GUID and its path in the folder. The
 * bytes of the files sent so far are saved under URLS.UPLOAD_FILE, so an interrupted upload
 * resumes after them.
 */
public class QiniuBookUploader implements ImageUploader.UploadCallback {

    /**
     * Shared by all book uploads, so the upload token and the worker thread are made once.
     * BookUploadManager runs one book at a time.
     */
    private static final ImageUploader uploader = new ImageUploader("diyBook");

    private UploadInfo uploadInfo;
    private AtomicBoolean cancelled;

    private Semaphore fileDone = new Semaphore(0);
    private volatile String currentKey;
    private volatile boolean currentSuccess;
    private long currentSize;
    private long uploadedSize;
    private long totalSize;

    public QiniuBookUploader(UploadInfo uploadInfo, AtomicBoolean cancelled) {
        this.uploadInfo = uploadInfo;
        this.cancelled = cancelled;
    }

    private static void addFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addFiles(child, files);
            } else if (child.length() > 0) {
                // ImageUploader never completes an empty file, and there is nothing to send.
                files.add(child);
            }
        }
    }

    private List<File> listFiles(String tempPath) {
        List<File> files = new ArrayList<File>();
        addFiles(new File(tempPath), files);
        File config = new File(uploadInfo.getPath(), "config.json");
        if (config.length() > 0) {
            files.add(config);
        }
        return files;
    }

    private String keyOf(File file, String tempPath) {
        String path = file.getPath();
        String dir = path.startsWith(tempPath) ? tempPath : uploadInfo.getPath();
        return uploadInfo.getBookGUID() + path.substring(dir.length());
    }

    public long computeTotalSize() {
        long size = 0;
        for (File file : listFiles(uploadInfo.getPath() + "_temp")) {
            size += file.length();
        }
        return size;
    }

    /**
     * Blocks until every file is sent. Returns false on a failed file, a cancel or an interrupt.
     */
    public boolean uploadBook(String tempPath) {
        String guid = uploadInfo.getBookGUID();
        List<File> files = listFiles(tempPath);
        totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
        }
        long sentBefore = DownloadCacheManager.getInstance().getProgress(guid);
        uploadedSize = 0;

        uploader.addCallback(this);
        uploader.start();
        try {
            for (File file : files) {
                if (cancelled.get()) {
                    return false;
                }
                currentSize = file.length();
                if (uploadedSize + currentSize <= sentBefore) {
                    uploadedSize += currentSize;
                    continue;
                }
                currentKey = keyOf(file, tempPath);
                uploader.enqueue(file.getPath(), currentKey);
                fileDone.acquire();
                if (!currentSuccess) {
                    return false;
                }
                uploadedSize += currentSize;
                DownloadCacheManager.getInstance().saveLong(URLS.UPLOAD_FILE, uploadedSize, guid);
                DownloadCacheManager.getInstance().addProgress(guid, uploadedSize, true);
                BookUploadManager.getInstance().notifyProgress(guid, totalSize, uploadedSize, false);
            }
        } catch (InterruptedException e) {
            return false;
        } finally {
            currentKey = null;
            uploader.removeCallback(this);
        }
        BookUploadManager.getInstance().notifyProgress(guid, totalSize, totalSize, true);
        return true;
    }

    @Override
    public void progress(String key, double progress) {
        if (key.equals(currentKey)) {
            long sent = uploadedSize + (long) (currentSize * progress);
            BookUploadManager.getInstance().notifyProgress(uploadInfo.getBookGUID(), totalSize, sent, false);
        }
    }

    @Override
    public void complete(String key, boolean success) {
        if (key.equals(currentKey)) {
            currentSuccess = success;
            fileDone.release();
        }
    }
}
