package com.syviria.dreambook.util.upload;

/**
 * Remembers a DIY book started from a JYS web page (BannerWebDialog.goToDIY) and whether it was
 * sent to upload, until the page is shown again with the result.
 */
public class JysUploadStore {

    private static JysUploadStore instance;

    private String uploadContent;
    private boolean uploading = false;
    private String uploadingBook;

    public static synchronized JysUploadStore getInstance() {
        if (instance == null) {
            instance = new JysUploadStore();
        }
        return instance;
    }

    public void setUploadContent(String path) {
        this.uploadContent = path;
    }

    public String getUploadContent() {
        return uploadContent;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public void setUploadingBook(String guid) {
        this.uploadingBook = guid;
    }

    /**
     * The GUID of the book queued for upload, or "" when none was.
     */
    public String getUploadResult() {
        return (uploading && uploadingBook != null) ? uploadingBook : "";
    }

    public void clear() {
        uploadContent = null;
        uploading = false;
        uploadingBook = null;
    }
}
