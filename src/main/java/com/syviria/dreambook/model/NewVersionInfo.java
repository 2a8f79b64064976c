package com.syviria.dreambook.model;

/**
 * A newer app version offered by the version check: its description and APK address.
 */
public class NewVersionInfo {

	private String newVersionDesc;
	private String appDownloadPath;

	public String getNewVersionDesc() {
		return newVersionDesc;
	}

	public void setNewVersionDesc(String newVersionDesc) {
		this.newVersionDesc = newVersionDesc;
	}

	public String getAppDownloadPath() {
		return appDownloadPath;
	}

	public void setAppDownloadPath(String appDownloadPath) {
		this.appDownloadPath = appDownloadPath;
	}
}
