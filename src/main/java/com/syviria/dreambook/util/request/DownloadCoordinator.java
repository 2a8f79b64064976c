/*
 * Runs at most one marker-area download and one read-through download at a time, and relays their
 * progress to a single listener. Starting either kind cancels the previous task of that kind
 * before building a new one. The marker tasks report through this object's eventHandler: a -2
 * message clears the remembered marker folder so the same folder may be requested again, and a
 * what-1 message carries a ResFile whose progress is forwarded.
 */
package com.syviria.dreambook.util.request;

import android.os.Message;

import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.FileUtils;

import java.util.ArrayList;

public class DownloadCoordinator implements MessageListener {

	/**
	 * Built lazily with double-checked locking on instanceLock; volatile so other threads see the
	 * fully built object.
	 */
	private static volatile DownloadCoordinator instance;
	private DownloadHandler eventHandler;

	/**
	 * Folder of the last accepted marker request, used to drop repeats until a -2 message resets
	 * it.
	 */
	private String lastMarkerFolder;

	private ReadThroughDownloadTask readThroughTask;
	private MarkerDownloadTask markerTask;
	private ProgressListener progressListener;

	private static Object instanceLock = new Object();

	private DownloadCoordinator() {
		eventHandler = new DownloadHandler(this);
	}

	public static DownloadCoordinator getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new DownloadCoordinator();
				}
			}
		}
		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg == null) {
			return;
		}
		switch (msg.what) {
		// -2 is sent by MarkerDownloadTask.onDownloadError, so after an error the same marker
		// folder can be started again.
		case -2:
			lastMarkerFolder = null;
			break;
		case 1:
			ResFile resFile = (ResFile) msg.obj;
			// Progress is dropped unless a marker task exists and a listener is set; finished is
			// true once progress reaches 100.
			if (resFile == null || markerTask == null) {
				return;
			}
			if (progressListener == null) {
				return;
			}
			String resfilename = FileUtils.getFileName(resFile.getFileName());
			boolean finished = resFile.getProgress() >= 100;
			progressListener.onProgress(resfilename, resFile.getProgress(),
					finished);
			break;
		}
	}

	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	public interface ProgressListener {
		public void onProgress(String resourceFileName, float progress,
				boolean isFinish);
	}

	public void startReadThrough(String bookGUID) {
		if(readThroughTask!=null){
			readThroughTask.cancel();
		}
		readThroughTask = new ReadThroughDownloadTask(bookGUID);
		readThroughTask.start();
	}

	public synchronized void startMarkerDownload(final String bookGUID,
			final String markerFolder,final ArrayList<Marker> markers) {
		//同个marker的请求不能超过1次
		if(markerFolder.equals(lastMarkerFolder)){
			return;
		}
		lastMarkerFolder = markerFolder;
		int currentMarkerIndex = -1;
		int totalMarkers = markers.size();
		for (int i = 0; i < totalMarkers; i++) {
			Marker marker = markers.get(i);
			if(marker.getFolderName().equals(markerFolder)){
				currentMarkerIndex = i;
				break;
			}
		}
		if(currentMarkerIndex<0){
			return;
		}

		if(markerTask!=null){
			markerTask.cancel();
		}
		markerTask = new MarkerDownloadTask(bookGUID);
		// startFromMarker must run before start, because start returns at once when no markers
		// were queued.
		markerTask.startFromMarker(currentMarkerIndex,markers);
		markerTask.start();
	}

	public DownloadHandler getEventHandler() {
		return eventHandler;
	}
}
