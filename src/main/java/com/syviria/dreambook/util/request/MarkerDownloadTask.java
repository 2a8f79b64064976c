/*
 * Downloads the zip files for the marker areas of a book, starting from one marker and working
 * outward, and skips areas already on disk. startFromMarker builds the ordered list of missing
 * markers, and start then submits one download per marker zip to a single-thread executor, so
 * files arrive one at a time in that order. Any download error sends -2 to DownloadCoordinator so
 * the same marker can be requested again. cancel sets the shared flags and shuts the executor
 * down.
 */
package com.syviria.dreambook.util.request;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MarkerDownloadTask extends DownloadCallback{

	private Context context;
	
	private BookInfoStore resBookHelper;

	private ResBookInfo resBookInfo = null;
	
	private ExecutorService executor;
	
	private ArrayList<Marker> markers;
	
	private LoadInfor loadInfor;
	
	private String bookGuid;
	
	private DownloadHandler eventHandler;
	
	/**
	 * Book info is loaded once here, so start uses the info as it was when the task was built.
	 */
	public MarkerDownloadTask(String bookGuid) {
		markers = new ArrayList<Marker>();
		this.bookGuid = bookGuid;
		context = MainApplication.getInstance();

		loadInfor = new LoadInfor();
		loadInfor.setBookGUID(bookGuid);
		
		// flags is shared with every download this task submits, which is how cancel reaches
		// downloads already running.
		flags = new DownloadFlags();
		resBookHelper = new BookInfoStore();
		resBookInfo = resBookHelper.loadBookInfo(context,bookGuid,true);
		
		eventHandler = DownloadCoordinator.getInstance().getEventHandler();
	}

	/**
	 * A marker is queued only if its folder is missing under the book path or the book info says
	 * its zip is not ready.
	 */
	private void addMissingMarker(Marker marker) {
		String preSufFix = AppUtils.getInstance().getAppPath(bookGuid);
		String zipFolder = preSufFix + File.separator+marker.getFolderName();
		
		//文件夹不存在或zip文件不完整时才将其加入等待队列
		if(!FileUtils.fileExists(zipFolder)||!resBookHelper.isZipReady(resBookInfo, marker.getFolderName())){
			markers.add(marker);
		}
	}

	/**
	 * Markers are handled in list order, and each uses the first resource file named exactly the
	 * folder name plus ".zip". The create time, with special characters removed, is added to the
	 * URL. Common publisher or common file-type files go to the shared resource path; the rest go
	 * to the book's cache path.
	 */
	private void submitDownloads(List<Future<ThreadPoolFeedback>> tasks) {
		List<ResFile> resFileList = resBookInfo.getResFileList();
		String url = null;
		String filePath = null;
		
		String createTime = resBookInfo.getCreateTime();
		String time_flag = AppUtils.getInstance().removeSpecialChars(createTime);
		for(Marker marker:markers){
			for(ResFile resFile:resFileList){
				String resFileName = FileUtils.getFileName(resFile.getFileName());
				if(!resFileName.equals(marker.getFolderName()+".zip")){
					continue;
				}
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
		}
	}

	@Override
	public LoadInfor getLoadInfor() {
		return loadInfor;
	}

	/**
	 * Index must be within markers. For 5 markers and index 2, the order is 2, 3, 1, 4, 0: each
	 * round adds the next one forward, then the next one back. With a single marker the loop runs
	 * once and adds nothing more.
	 */
	public void startFromMarker(int currentMarkerIndex,ArrayList<Marker> markers) {
		int totalMarkers = markers.size();
		
		this.markers.clear();
		addMissingMarker(markers.get(currentMarkerIndex));
		
		// 由当前位置向前后两侧交替加入队列
		int backIndex = currentMarkerIndex - 1;
		int forwardIndex = currentMarkerIndex + 1;
		
		do {
			if(forwardIndex<totalMarkers){
				addMissingMarker(markers.get(forwardIndex));
			}
			if(backIndex>=0){
				addMissingMarker(markers.get(backIndex));
			}
			
			backIndex--;
			forwardIndex++;
			
		} while (forwardIndex<totalMarkers || backIndex>=0);
	}

	@Override
	public void onDownloadError(String s, int n) {
		eventHandler.sendEmptyMessage(-2);
	}
	
	public void start() {
		// Returning before the executor is created leaves a task with no missing markers without
		// threads.
		if(markers.isEmpty()){
			return;
		}
		
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		} 
		if (resBookInfo == null) {
			LogUtil.logError("mResBookInfo == null...pauseDownload");
			return;
		}
		List<Future<ThreadPoolFeedback>> tasks = new ArrayList<Future<ThreadPoolFeedback>>();
		flags.running = true;
		submitDownloads(tasks);
		
		try {
			BookInfoStore helper = new BookInfoStore();
			// File states are set to 1 after submission; any exception from this update is
			// ignored.
			helper.updateFileStates(context, resBookInfo, 1);
		} catch (Exception e) {
		}
	}
	public void cancel() {
		flags.running = false;
		flags.cancelled = true;
		flags.stopped = true;
		if (executor != null) {
			// shutdownNow interrupts the running download and drops queued ones. Setting executor
			// to null lets a later start create a new pool.
			executor.shutdownNow();
			executor = null;
		}		
	}
}
