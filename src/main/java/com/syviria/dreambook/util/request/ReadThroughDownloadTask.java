/*
 * Downloads a book's read-through zip, if the book has one. start creates a single-thread
 * executor, reloads the book info, and submits a download for the first resource file whose name
 * contains "readThrough.zip". If no such file exists, the task cancels itself at once. cancel sets
 * the shared flags and shuts the executor down.
 */
package com.syviria.dreambook.util.request;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ReadThroughDownloadTask extends DownloadCallback {
	private Context context;

	private ResBookInfo resBookInfo = null;
	
	private ExecutorService executor;
	
	private LoadInfor loadInfor;
	
	private String bookGuid;
	
	public ReadThroughDownloadTask(String bookGuid) {
		this.bookGuid = bookGuid;
		context = MainApplication.getInstance();
		
		loadInfor = new LoadInfor();
		loadInfor.setBookGUID(bookGuid);
		
		// flags is shared with the submitted download, so cancel can reach it while it runs.
		flags = new DownloadFlags();
	}

	private void submitReadThrough(List<Future<ThreadPoolFeedback>> tasks) {
		List<ResFile> resFileList = resBookInfo.getResFileList();
		String url = null;
		String filePath = null;
		
		String createTime = resBookInfo.getCreateTime();
		String time_flag = AppUtils.getInstance().removeSpecialChars(createTime);
		boolean hasReadThrough = false;
		// Only the first matching file is submitted; the URL and target path follow the same rules
		// as marker downloads.
		for(ResFile resFile:resFileList){
			if(!resFile.getFileName().contains("readThrough.zip")){
				continue;
			}
			hasReadThrough = true;
			
			url = resFile.getUrl() + time_flag;
			if (ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher())
					|| ResFile.FILE_TYPE_COMMON == resFile.getFileType()) {
				filePath = AppUtils2.getInstance().getResFilePath(
						resFile);
			} else {
				filePath = AppUtils2.getInstance()
						.getCachedFilePath(resFile.getUrl(),
								resBookInfo.getBookGuid());
			}

			tasks.add(executor.submit(new DownloadTask2(this, flags,
					url, filePath, resBookInfo.getBookGuid(), resFile)));
			break;
		}
		
		// With no read-through file, cancel shuts down the executor that start just created.
		if(!hasReadThrough){
			cancel();
		}
	}

	@Override
	public LoadInfor getLoadInfor() {
		return loadInfor;
	}

	@Override
	public void onDownloadError(String s, int n) {
	}
	
	public void start() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		} 
		// Book info is reloaded on every start; if it is missing, the method returns before
		// setting running or submitting anything.
		resBookInfo = new BookInfoStore().loadBookInfo(context,bookGuid,true);
		if (resBookInfo == null) {
			LogUtil.logError("mResBookInfo == null...pauseDownload");
			return;
		}
		List<Future<ThreadPoolFeedback>> tasks = new ArrayList<Future<ThreadPoolFeedback>>();
		flags.running = true;
		submitReadThrough(tasks);
	}
	
	/**
	 * Unlike MarkerDownloadTask.cancel, this leaves the stopped flag unchanged.
	 */
	public void cancel() {
		flags.running = false;
		flags.cancelled = true;
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}		
	}
}
