/*
 * Downloads one resource file over HTTP with resume support, checks it against an expected MD5,
 * and unzips it when it is a zip archive, reporting progress to an Android handler. The last byte
 * offset for each URL is kept in DownloadCacheManager, so an interrupted download continues from
 * that offset on the next attempt. The task runs on a thread pool through call(), which runs
 * execute(). execute() loops over downloadFile() and unzipFile() and turns the outcome into a
 * ThreadPoolFeedback with a guid or a negative error code. Pause and stop are read from the shared
 * DownloadFlags between each buffer written.
 */
package com.syviria.dreambook.util.request;

import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.DreamBookException;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import net.lingala.zip4j.exception.ZipException;

@SuppressWarnings("rawtypes")
public class DownloadTask2 implements Callable {
	/**
	 * Used as both the connect and the read timeout, so a stalled server fails after 30 seconds.
	 */
	private final int timeoutMs = 30000;
	/* 缓冲区 */
	private final int bufferSize = 8192;
	/* 下载链接地址 */
	private String url = null;
	/* 保存路径 */
	private String savePath = null;
	/*背景音乐、音效id，或者页标号guid*/
	private String guid = null;
	/* 资源类,可能为空，(背景音乐类) */
	private ResFile resFile = null;

	private LoadInfor loadInfor;
	private String bookGuid = null;

	/*重试次数*/
	private int retryCount = 3;
	private DownloadCallback.DownloadFlags control;
	private DownloadCallback callback;
	private DownloadHandler handler;
	private boolean isBookTask = true;

	public DownloadTask2(DownloadCallback callback, DownloadCallback.DownloadFlags control, String url, String savePath, String guid, ResFile resFile) {
		this.callback = callback;
		this.control = control;
		this.url = url;
		this.savePath = savePath;
		this.guid = guid;
		this.resFile = resFile;

		// Book downloads come from a DownloadManager callback and post events to
		// DownloadManager2's handler; any other callback posts to DownloadCoordinator's handler.
		isBookTask = (callback instanceof DownloadManager);
		handler = isBookTask ? DownloadManager2.getInstance(null).getEventHandler() : DownloadCoordinator.getInstance().getEventHandler();
	}


	/**
	 * 下载文件
	 */
	private boolean downloadFile(String url, String fileName, String guid, ResFile resFile) throws DreamBookException, IOException {
		String localMd5 = resFile.getMd5();
		localMd5 = localMd5.toLowerCase();

		if (!control.isRunning()) {
			return false;
		}

		LoadInfor  unCompleteBook = callback.getCurrentLoadInfor();
		// Nothing is downloaded when there is no current book, or when downloads are paused and
		// this task's guid is the current book's guid.
		if (null == unCompleteBook || (control.isPaused() && guid.equals(unCompleteBook.getBookGUID()))) {
			return false;
		}

		RandomAccessFile fileOutputStream = null;
		BufferedInputStream inputStream = null;
		HttpURLConnection httpConnection = null;
		long nStartPos = 0;
		long total = 0;

		String strFlag = "start_download_url";
		Log.d(strFlag + " - " + Thread.currentThread().getId(), url);

		// The saved offset for this URL is where the transfer resumes; a negative value means
		// nothing is saved, so it starts at byte 0.
		nStartPos = DownloadCacheManager.getInstance().getLong(url);
		if (nStartPos < 0) {
			nStartPos = 0;
		}
		LogUtil.logDebug("DownloadRes-guid:" + guid + " url:" + url);
		LogUtil.logDebug("DownloadRes-nStartPos:" + nStartPos);
		/* 打开流 */
		long tickCount = System.currentTimeMillis();
		try {
			/* 拼URL */
			String strURL = url;
			String strURLencode = null;
			strURLencode = AppUtils2.getInstance().encodeUrl(strURL);
			URL urlDown = new URL(strURLencode);
			httpConnection = (HttpURLConnection) urlDown.openConnection();
			// The cached content length is used first, then the size in resFile; if both are
			// negative the download cannot start.
			total = DownloadCacheManager.getInstance().fetchContentLength(url);
			if (total < 0) {
				total = resFile.getSize();
			}
			if (total < 0) {
				throw new DreamBookException("Access to the file size error");
			}
			// A saved offset beyond the file size returns false, and execute() then clears the
			// cache and retries.
			if (nStartPos > total) {
				return false;
			}
			// A complete non-zip file is already done. A complete zip counts as done only if its
			// unzipped target exists, for example "books/p1.zip" checks "books/p1"; otherwise it
			// downloads again from 0.
			if (nStartPos == total) {
				if (!FileUtils.isZipFile(fileName)) {
					return true;
				}

				File zipOutFile = new File(fileName.substring(0, fileName.length() - 4));
				if (zipOutFile.exists()) {
					return true;
				}
				// 解压后的文件不存在，从头重新下载
				nStartPos = 0;
			}
			FileUtils.prepareFile(fileName);
			fileOutputStream = new RandomAccessFile(fileName, "rw");
			// The file is sized to the full length and the write position is moved to the resume
			// offset, so new bytes land after the data already saved.
			fileOutputStream.setLength(total);
			fileOutputStream.seek(nStartPos);
			String range = "bytes=" + nStartPos + "-";
			httpConnection.setReadTimeout(timeoutMs);
			httpConnection.setConnectTimeout(timeoutMs);

			httpConnection.setRequestProperty("Keep-Alive", "300");
			httpConnection.setRequestProperty("Connection", "Keep-Alive");

			// Asks only for the remaining bytes, for example "bytes=1000-" when 1000 bytes are
			// already stored.
			httpConnection.setRequestProperty("RANGE", range);

			httpConnection.connect();

			inputStream = new BufferedInputStream(httpConnection.getInputStream());
			byte[] tmp = new byte[bufferSize];
			int i;
			int total2 = 0;
			// Each buffer is written only while running and not paused; otherwise
			// DreamBookException code 2 is thrown, and the catch below saves the offset.
			while ((i = inputStream.read(tmp)) >= 0 && nStartPos <= total) {
				if (control.isRunning() && !control.isPaused()) {
					// 写入文件
					fileOutputStream.write(tmp, 0, i);
					nStartPos += i;
					total2 += i;
				}else {
					Log.d("DownloadBook_subTask", loadInfor.getBookName()+" | "+control.isRunning()+" | "+control.isPaused());
					throw new DreamBookException(2, "download pause");
				}

				// About once per second, the bytes since the last report go to addProgress and a
				// what=1 message is posted. Book tasks with part number 2 post no message.
				if (System.currentTimeMillis() - tickCount > 1000) {
					tickCount = System.currentTimeMillis();
					DownloadCacheManager.getInstance().addProgress(bookGuid, total2, false);
					total2 = 0;
					if (!isBookTask || loadInfor.getPartNum() != 2) {
						if (handler != null) {
							Message message = new Message();
							message.what = 1;
							if (!isBookTask) {
								// Percent of the whole file, for example 512000 of 1024000 bytes
								// gives 50.
								resFile.setProgress((float) nStartPos / total * 100f);
								message.obj = resFile;
							}  else {
								message.obj = loadInfor;
							}
							handler.sendMessage(message);
						}
					}
				}
			}
			// Saving the final offset lets a later run see the file as complete and skip the
			// transfer.
			if (!control.isStopped()) {
				DownloadCacheManager.getInstance().addProgress(bookGuid, total2, false);
				DownloadCacheManager.getInstance().saveLong(url,nStartPos,bookGuid);
				LogUtil.logDebug("DownloadRes load over");
			}
		} catch (Exception e) {
			Log.d("DownloadBook_subTask", loadInfor.getBookName() + " | " + this.resFile.getUrl() + " | " + e.getMessage());
			// When not stopped, the offset is saved so the retry resumes there, the callback is
			// told, and the error goes to execute(). When stopped, the error is not rethrown and
			// the checks below still run.
			if (!control.isStopped()) {
				DownloadCacheManager.getInstance().saveLong(url,nStartPos,bookGuid);
				callback.onDownloadError(guid, 2);
				throw e;
			}
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			} catch (IOException e) {
				LogUtil.logError("stream close failed");
			}
		}

		File file = new File(fileName);
		// With no expected MD5, success means the offset reached the full size; otherwise the
		// file's MD5 must match, ignoring case.
		if (TextUtils.isEmpty(localMd5)) {
			return nStartPos == total;
		}
		String localfileMd5 = FileUtils.getFileMd5(file);
		if (null != localfileMd5 && localMd5.equalsIgnoreCase(localfileMd5)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Runs at background priority. retryCount starts at 3 and is shared by both retry paths, so a
	 * task makes at most four attempts. Error codes: -1 timeout, -2 bad URL, -3 other I/O, -4 disk
	 * full, -5 retries used up, -6 no current book or unexpected error.
	 */
	public ThreadPoolFeedback execute() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		ThreadPoolFeedback taskFeedback = new ThreadPoolFeedback();
		loadInfor = callback.getCurrentLoadInfor();
		if (loadInfor == null) {
			taskFeedback.setErrorCode(-6);
			return taskFeedback;
		}
		bookGuid = loadInfor.getBookGUID();
		boolean needRepeat = false;
		do {
			needRepeat = false;
			try {
				if (downloadFile(url, savePath, guid, resFile)) {
					unzipFile(url, savePath, guid);
					taskFeedback.setGuid(guid);
				} else if (control.isRunning() && !control.isPaused() && retryCount > 0) {
					needRepeat = true;
					retryCount--;
					// Clearing the cached offset makes the next attempt start from byte 0 instead
					// of resuming a bad file.
					DownloadCacheManager.getInstance().clearCache(bookGuid,url);
				} else if (control.isRunning() && !control.isPaused()) {
					// The retries are used up and the file is still bad.
					taskFeedback.setErrorCode(-5);
				} else {
					// 终止该任务，不再重试
					taskFeedback.setGuid(guid);
				}
			}  catch (SocketTimeoutException e) {
				// socket连接超时
				taskFeedback.setErrorCode(-1);
				e.printStackTrace();
			} catch (MalformedURLException e) {
				// URL解析错误
				taskFeedback.setErrorCode(-2);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				String message = e.getMessage();
				if (!TextUtils.isEmpty(message) && message.toLowerCase(Locale.US).contains("no space left")) {
					// 内存空间不足
					taskFeedback.setErrorCode(-4);
				} else {
					taskFeedback.setErrorCode(-3);
				}

			} catch (DreamBookException e) {
				// Error code -1 ends the task at once; other codes retry while attempts remain.
				if (e.getErrorCode() == -1 || retryCount <= 0){
					taskFeedback.setErrorCode(-5);
					e.printStackTrace();
				}else{
					needRepeat = true;
					retryCount--;
				}
			}
			catch (Exception e) {
				taskFeedback.setErrorCode(-6);
				e.printStackTrace();
			}
		} while (needRepeat);
		return taskFeedback;
	}

	/**
	 * 解压缩文件
	 */
	public void unzipFile(String url, String filePath, String guid) throws DreamBookException {
		File file = new File(filePath);
		// 解压
		if (filePath.endsWith("zip") && file.exists()) {
			boolean unzipFlag = false;

			// This one guid is unzipped with the GBK charset; all others use the default FileUtils
			// unzip.
			if (guid.equals("3DD279BF405D4DFB98FC800547645067")) {
				try {
					// Files go into the zip's own directory, for example "/data/b/p.zip" unzips
					// into "/data/b/".
					FileUtils.unzipFile(filePath, filePath.substring(0, filePath.lastIndexOf('/') + 1), "GBK");
					unzipFlag = true;
				} catch (ZipException e) {
					e.printStackTrace();
				}
			} else {
				unzipFlag = FileUtils.unzipFile(file, filePath.substring(0, filePath.lastIndexOf('/') + 1));
			}

			// The archive is deleted whether or not unzipping worked. On failure the cache is
			// cleared and code 0 is thrown, so execute() downloads again while retries remain.
			file.delete();

			if (!unzipFlag) {
				DownloadCacheManager.getInstance().clearCache(bookGuid,url);
				throw new DreamBookException(0, "UnZip File Error!");
			} else {
				// Resources from the common publisher are recorded in BookInfoStore after they are
				// unzipped.
				if (resFile != null && ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher())) {
					BookInfoStore store = new BookInfoStore();
					store.saveFileInfo(resFile);
				}
				if (handler != null && !isBookTask) {
					Message message = new Message();
					message.what = 1;
					resFile.setProgress(100f);
					message.obj = resFile;
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Lets the task be submitted to an ExecutorService; the Future's result is the
	 * ThreadPoolFeedback.
	 */
	@Override
	public Object call() {
		return execute();
	}
}
