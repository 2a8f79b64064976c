package com.syviria.dreambook.util.request;

import com.syviria.dreambook.model.LoadInfor;

/**
 * What a DownloadTask2 reports to: the book queue (DownloadManager) or a marker or read-through
 * task. The flags are shared with every file task submitted under them.
 */
public abstract class DownloadCallback {

	public static class DownloadFlags {
		public boolean running;
		public boolean paused;
		public boolean stopped;
		public boolean cancelled;
		public boolean downloadEnabled;

		public boolean isRunning() {
			return running;
		}

		public boolean isPaused() {
			return paused;
		}

		public boolean isStopped() {
			return stopped;
		}

		/**
		 * DownloadManager2 sets downloadEnabled on the old flags just before a queue rebuild
		 * stops their tasks; such a task ends without saving a pause or reporting a failure.
		 */
		public boolean isClosed() {
			return downloadEnabled;
		}
	}

	protected DownloadFlags flags;

	/**
	 * The book of a task bound to one book; the queue answers getCurrentLoadInfor instead.
	 */
	public LoadInfor getLoadInfor() {
		return null;
	}

	/**
	 * The book whose files are being fetched now.
	 */
	public LoadInfor getCurrentLoadInfor() {
		return getLoadInfor();
	}

	public DownloadFlags getDownloadFlags() {
		return flags;
	}

	public void pauseDownload(String bookId, int pauseType) {
	}

	/**
	 * A file task failed; the queue learns of it from the task's feedback instead.
	 */
	public void onDownloadError(String guid, int errorCode) {
	}
}
