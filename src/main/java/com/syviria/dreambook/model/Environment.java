/*
 * Holds the recognition settings for a book: the book mode, a preview page image ID, a template ID
 * and string flags for tracking, model switching, prompts, recognition type and 4D cards. The
 * flags are stored as given with no validation. clear resets only the book mode and the preview
 * ID, leaving the template ID and flags as they were.
 */
package com.syviria.dreambook.model;

import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;

/**
 * 书籍识别环境配置
 */
public class Environment {
    /**
     * Starts as "" but clear sets it to null, so readers must handle both.
     */
    private String mPreviewPageImageID = "";
    private String templateID;
    private MXRConstant.BOOK_MODE_TYPE mBookModeType = MXRConstant.BOOK_MODE_TYPE.OLD_BOOK;
    private String trackMode = "1";// 识别模式
    private String modelSwitching = "0";// 配置Marker器的3D模型的切换方式
    private String promptType = "0";// 配置扫描Marker时的提示方式
    private String recognitionType = "0";// 配置绘本的识别类型
    private String card4DType = "0"; // 配置4D卡片打开方式
    private String existModel = "1";// 配置Marker器的模型文件是否存在
    private String continuousScan = "0"; // 4D卡片是否支持连续扫描

    public void clear() {
        mBookModeType = MXRConstant.BOOK_MODE_TYPE.OLD_BOOK;
        // After clear the getter returns null rather than the initial "".
        mPreviewPageImageID = null;
    }

    public MXRConstant.BOOK_MODE_TYPE getBookModeType() {
        return mBookModeType;
    }

    public String getCard4DType() {
        return card4DType;
    }

    public String getContinuousScan() {
        return continuousScan;
    }

    public String getExistModel() {
        return existModel;
    }

    public String getModelSwitching() {
        return modelSwitching;
    }

    public String getPreviewPageImageID() {
        return mPreviewPageImageID;
    }

    public String getPromptType() {
        return promptType;
    }

    public String getRecognitionType() {
        return recognitionType;
    }

    public String getTemplateID() {
        return templateID;
    }

    public String getTrackMode() {
        return trackMode;
    }

    public void print() {
        // Logs only the preview page image ID.
        Log.v("DreamBook", "mPreviewPageImageID:" + mPreviewPageImageID);
    }

    public void setBookModeType(int type) {
        // Only 1 selects NEW_BOOK; any other value, such as 0 or 2, selects OLD_BOOK.
        mBookModeType = (type == 1) ? MXRConstant.BOOK_MODE_TYPE.NEW_BOOK
                : MXRConstant.BOOK_MODE_TYPE.OLD_BOOK;
    }

    public void setCard4DType(String card4DType) {
        this.card4DType = card4DType;
    }

    public void setContinuousScan(String continuousScan) {
        this.continuousScan = continuousScan;
    }

    public void setExistModel(String existModel) {
        this.existModel = existModel;
    }

    public void setModelSwitching(String modelSwitching) {
        this.modelSwitching = modelSwitching;
    }

    public void setPreviewPageImageID(String previewPageImageID) {
        this.mPreviewPageImageID = previewPageImageID;
    }

    public void setPromptType(String promptType) {
        this.promptType = promptType;
    }

    public void setRecognitionType(String recognitionType) {
        this.recognitionType = recognitionType;
    }

    public void setTemplateID(String templateID) {
        this.templateID = templateID;
    }

    public void setTrackMode(String trackMode) {
        this.trackMode = trackMode;
    }
}
