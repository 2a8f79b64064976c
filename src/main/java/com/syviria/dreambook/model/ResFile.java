/*
 * A record for one downloadable resource file: id, name, URL, MD5, size, version, publisher,
 * download state, type and progress. Equality and hashing go by file name when one is set and fall
 * back to object identity otherwise, so collections match files by name.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.StringUtils;

import java.io.Serializable;

public class ResFile implements Serializable {

	private static final long serialVersionUID = -1308501303270110179L;

	public static String PUBLISHER_MXR = "mxr";// 发布者－自有资源

	public static String PUBLISHER_COMMON = "common";// 发布者－公共资源

	/**
	 * Compared against fileType, whose default of 1 is the other case.
	 */
	public static int FILE_TYPE_COMMON = 2;// 公共资源

	private String fileId;

	private String fileName = null;

	private String url = null;

	private String md5 = null;

	private long size = 0;

	private String version;

	private String publisher;

	/**
	 * 0 is the starting state; any other value comes from setFileState.
	 */
	private int fileState = 0;// 文件下载状态，默认值为不存在

	private int fileType = 1;// 文件到底是某本书还是为公共资源，如果为公共资源那么会存放在一个文件夹中

	/**
	 * Starts at 0 and is changed only through setProgress.
	 */
	private float progress = 0;

	@Override
	public boolean equals(Object o) {
		// Two files named a.zip are equal even when their URLs or MD5s differ; when the other file
		// has no name, only the same instance matches.
		if (o != null && (o instanceof ResFile)) {
			ResFile file = (ResFile) o;
			if (StringUtils.isNotEmpty(file.getFileName())) {
				return file.getFileName().equals(fileName);
			}
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes the name under the same condition equals uses, so equal named files share a hash
		// code.
		if (StringUtils.isNotEmpty(fileName)) {
			return fileName.hashCode();
		}
		return super.hashCode();
	}

	public String getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFileState() {
		return fileState;
	}

	public int getFileType() {
		return fileType;
	}

	public String getMd5() {
		return md5;
	}

	public float getProgress() {
		return progress;
	}

	public String getPublisher() {
		return publisher;
	}

	public long getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
