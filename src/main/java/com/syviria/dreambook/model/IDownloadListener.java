package com.syviria.dreambook.model;

/**
 * Told by DownloadManager2 how the download queue goes.
 */
public interface IDownloadListener {

	void onDownLoading(LoadInfor loadInfor);

	void onUpdateQueueView();

	void onDownloadSuccessful(LoadInfor loadInfor);
}
