/*
 * Callback invoked on the main thread after a book upload succeeds, carrying its guid, source type
 * and source content.
 */
package com.syviria.dreambook.util.upload;

/**
 * 绘本上传回调接口
 */
public interface BookUploadListener {

    void onBookUploadUpdate(String guid,int diySource,String sourceContent);

}
