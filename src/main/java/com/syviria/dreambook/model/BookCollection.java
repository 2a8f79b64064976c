package com.syviria.dreambook.model;

/**
 * Where a downloaded book came from, kept as JSON by BookCollectionManager until it is reported.
 */
public class BookCollection {

	private String bookGuid;

	private String deviceId;

	private int sourceType;

	private String sourceKey;

	public String getBookGuid() {
		return bookGuid;
	}

	public void setBookGuid(String bookGuid) {
		this.bookGuid = bookGuid;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}
}
