package com.syviria.dreambook.model;

/**
 * Registered with DownloadManager2 to hear of deleted books; the code calls no method on it.
 */
public interface IBookDeleteListener {
}
