/*
 * Keeps the book download queue, wraps each queue change in a stop and re-initialise step, and
 * fans out events to registered listeners. Queue operations stop all running work with
 * refreshQueue, edit task order and states, then resume or start the pending tasks. Listener
 * callbacks for queue-view refreshes and finished downloads run on a private "StateHandler" thread
 * through CallbackHandler, while toasts are posted to the shared eventHandler. Queue-view
 * refreshes are throttled to one per 500 ms and progress callbacks to one per 100 ms. Most
 * queue-editing methods are synchronized on this object, and listener maps are guarded by
 * listenerLock.
 */
package com.syviria.dreambook.util.request;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IBookDeleteListener;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.StatusToast;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;

import java.util.HashMap;
import java.util.List;

public class DownloadManager2 implements MessageListener {
	/**
	 * Message codes used only on messageHandler, separate from the codes handled in handleMessage.
	 */
	private final int queueUpdateWhat = 2;
	private final int downloadSuccessWhat = 3;
	private final int throttleIntervalMs = 500;
	
	private static volatile DownloadManager2 instance;

	private CallbackHandler messageHandler;
	/**
	 * Static and replaced by each constructor call; since construction happens once through
	 * getInstance, it is set once per process.
	 */
	private static DownloadHandler eventHandler;
	private Context appContext = null;
	private HashMap<String, IBookDeleteListener> deleteListeners = new HashMap<String, IBookDeleteListener>();
	private HashMap<String, IDownloadListener> downloadListeners = new HashMap<String, IDownloadListener>();
	private DownloadManager queue = null;
	/**
	 * Guards downloadListeners, because callbacks iterate it on the StateHandler thread while
	 * other threads register or remove listeners.
	 */
	private Object listenerLock = new Object();
	/**
	 * Set when a restart is requested; restartDownload acts only while it is true and clears it
	 * first.
	 */
	private boolean restartPending = false;
	private long lastProgressTime = 0L;
    private long lastQueueUpdateTime = 0L;

	public static DownloadManager2 getInstance(Context context) {
		if (instance == null) {
			synchronized (DownloadManager2.class) {
				if (instance == null) {
					instance = new DownloadManager2(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The application context is kept rather than the caller's context, so a short-lived caller is
	 * not held by the singleton.
	 */
	private DownloadManager2(Context context) {
		appContext = context.getApplicationContext();
		eventHandler = new DownloadHandler(this);
		HandlerThread tmpHandlerThread = new HandlerThread("StateHandler");
		tmpHandlerThread.start();
		messageHandler = new CallbackHandler(tmpHandlerThread.getLooper());
		DownloadCacheManager.getInstance().setContext(context);
	}

	/**
	 * Creates the queue on first use; after that it only re-initialises the queue's executor,
	 * which refreshQueue relies on after stopAll.
	 */
	private void ensureQueue() {
		if (queue == null) {
			queue = new DownloadManager();
		} else {
			queue.initExecutor();
		}
	}

	/**
	 * Removing pending messages first keeps at most one update queued. For example, with the last
	 * update at 1000 ms and now at 1200 ms, holdOn is 200, so the update is sent 300 ms later; at
	 * 1600 ms it would be sent at once.
	 */
	public void scheduleQueueUpdate() {
		synchronized (eventHandler) {
			messageHandler.removeMessages(queueUpdateWhat);

			long currentTimeMillis = System.currentTimeMillis();
			long holdOn = currentTimeMillis - lastQueueUpdateTime;

			if (holdOn > this.throttleIntervalMs) {
				lastQueueUpdateTime = currentTimeMillis;
				messageHandler.sendEmptyMessage(queueUpdateWhat);
			} else {
				messageHandler.sendEmptyMessageDelayed(queueUpdateWhat,
						(this.throttleIntervalMs - holdOn));
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg == null) {
			return;
		}
		switch (msg.what) {
		// -3 means the disk is full; only a toast is shown.
		case -3:
			// 没留空间....
			if (appContext != null) {
				AppUtils2.getInstance().showCustomToast(appContext,
						appContext.getString(R.string.disk_full),
						Toast.LENGTH_LONG);
			}
			break;
		case -1:
			// 接着下载
			this.restartPending = true;
			if (appContext != null) {
				queue.stopAll();
				if (DataServiceFacade.getInstance()
						.findConnectedNetwork(appContext) != null) {
					restartDownload();
				}
			}
			break;
		case 1:
			LoadInfor loadInfor = (LoadInfor) msg.obj;
			notifyDownloading(loadInfor);
			break;
		default:
			break;
		}

	}

	public synchronized void addBook(Book book) {
		addBook(book, false);
	}

	public synchronized void startBookDownload(Book book, boolean paused,
			int netType) {
		if (queue == null) {
			ensureQueue();
		} 
		// The running task is captured before the new book is added so it can be put back at the
		// front after the queue is rebuilt.
		LoadInfor runningTask = queue.getCurrentLoadInfor();
		// A false return means the book was not added, and nothing else changes.
		if (!queue.addBookWithState(book, paused, netType)) {
			return;
		}
		
		queue.setDownloadEnabled(true);
		refreshQueue();
		if (runningTask != null) {
			runningTask.setLoadState(2);
			this.queue.moveToFront(runningTask.getBookGUID());
		}
		queue.resumeAll(netType);
	}


	public void registerDeleteListener(IBookDeleteListener listener) {
		// Keys are listener.toString(), so unregistering must pass that same string, and a
		// listener with an equal string replaces the earlier one.
		deleteListeners.put(listener.toString(), listener);
	}

	public void registerDownloadListener(IDownloadListener listener) {
		synchronized (listenerLock) {
			downloadListeners.put(listener.toString(), listener);
		}
	}

	public void notifyDownloading(LoadInfor loadInfor) {
		if (loadInfor == null) {
			return;
		} else if (loadInfor.getPartNum() == 2) {
			return;
		} else {
			long time = System.currentTimeMillis();
			// Updates less than 100 ms after the last delivered one are dropped, not delayed, so
			// the final update of a burst can be lost. Listeners run on the caller's thread.
			if (time - lastProgressTime <= 100) {
				return;
			}
			lastProgressTime = time;
			synchronized (this.listenerLock) {
				for (IDownloadListener downloadListener : this.downloadListeners.values()) {
					downloadListener.onDownLoading(loadInfor);
				}
			}
		}
	}
	
	private class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper) {
          super(looper);
        }

        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
          case queueUpdateWhat:
           synchronized (eventHandler) {
             // The time is recorded again on delivery, so a delayed update also restarts the 500
             // ms window.
             lastQueueUpdateTime = System.currentTimeMillis();
           }
           synchronized (listenerLock) {
             for (IDownloadListener downloadListener:downloadListeners.values()) {
            	 downloadListener.onUpdateQueueView();
             }
            }
            break;
          case downloadSuccessWhat:
            LoadInfor loadInfo = (LoadInfor)msg.obj;
            synchronized (listenerLock) {
              for (IDownloadListener downloadListener:downloadListeners.values()) {
            	  downloadListener.onDownloadSuccessful(loadInfo);
              }
            }
            break;
          }
        }
      }

	public void notifyDownloadFinished (final LoadInfor loadInfor, final int sync) {
		if (loadInfor == null) {
			return;
		} else if (loadInfor.getPartNum() == 2) {
			return;
		}
		// The success callback goes through the StateHandler thread, so listeners receive it in
		// order with queue-view updates.
		Message m = messageHandler.obtainMessage();
		m.obj = loadInfor;
		m.what = downloadSuccessWhat;
		messageHandler.sendMessage(m);

		eventHandler.post(new Runnable()
		{
			public void run() {
				int id = R.string.book_download_finish;
				// If the book was waiting in the shelf update queue, removing it chooses the
				// update-finished text instead of the download-finished text.
				if (ShelfUpdateQueue.getInstance().removeUpdate(loadInfor.getBookGUID()))
				{
					id = R.string.book_update_finish;
				}
				StatusToast.startStatusToast(appContext,
						appContext.getResources().getString(id, new Object[] { loadInfor.getBookName() }), Toast.LENGTH_LONG);
			}
		});

		BookCollectionManager.getInstance().reportCollection(loadInfor.getBookGUID());
		CollectionManager.getInstance().onBookDownloaded(loadInfor.getBookGUID(), 1, sync);

	}
	
	public void unregisterDownloadListener(String strClassName) {
		synchronized (listenerLock) {
			if (downloadListeners != null)
				downloadListeners.remove(strClassName);
		}
	}

	public synchronized void deleteBookFiles(final String bookGuid,
			boolean isForDeltaUpdate) {

		// refreshQueue runs even when queue was null, so queue exists by the time removeBook is
		// called.
		if (queue != null) {
			queue.setDownloadEnabled(true);
		}
		refreshQueue();
		queue.removeBook(bookGuid);
		DownloadCacheManager.getInstance().removeBook(bookGuid);
		LogUtil.logDebug("remove cache prgress of related guid:" + bookGuid + "isForDeltaUpdate:" + isForDeltaUpdate);
		// Book info, hot points and files are removed only for a full delete; for a delta update
		// they are kept. The hot point and file deletion runs on a new thread, so it may finish
		// after this method returns.
		if (!isForDeltaUpdate) {
			new BookInfoStore().removeBookInfo(appContext, bookGuid);

			new Thread(new Runnable() {
				public void run() {
					DatabaseHelper.getInstance(appContext).deleteHotPoint(bookGuid);
					FileUtils.deleteFile(AppUtils.getInstance()
							.getAppPath(bookGuid));
				}

			}).start();
		}
		queue.startAllPending();
	}

	public synchronized void removeBookData(String bookGuid,
			boolean isScannedBook, boolean isForDeltaUpdate) {
		// For a scanned book, any pending book to open and the from-scan flag are cleared.
		if (isScannedBook) {
			String strBookUUID = AppUtils.getInstance().getBookNeedOpen(
					appContext);
			if (!TextUtils.isEmpty(strBookUUID)) {
				AppUtils.getInstance().saveBookNeedOpen(appContext, null);
				AppUtils.getInstance().saveFromScan(appContext, false);
			}
		}
		refreshQueue();

		Book book = DatabaseHelper.getInstance(appContext).getBookByGuid(bookGuid);
		DownloadCacheManager.getInstance().setContext(appContext);
		// The book is reloaded from the database and recorded in the download cache before the
		// queue is rearranged.
		DownloadCacheManager.getInstance().recordDownload(book);
		queue.requeuePausedTasks();
		// If the book is found and moved to the front, it and its cache entry get state 2; if not,
		// only the cache entry gets 3.
		LoadInfor download = this.queue.moveToFront(bookGuid);
		if (download != null) {
			download.setLoadState(2);
			DownloadCacheManager.getInstance().saveInt(bookGuid,
					2);
		} else {
			DownloadCacheManager.getInstance().saveInt(bookGuid,
					3);
		}
		// The next waiting task after this book is moved forward and set to state 0.
		LoadInfor nextDownload = this.queue.moveWaitingToFront(bookGuid);
		if (nextDownload != null) {
			nextDownload.setLoadState(0);
		}
		scheduleQueueUpdate();
	}

	/**
	 * Same as the four-argument overload with isForDeltaUpdate set to false.
	 */
	public synchronized void deleteBook(String bookGuid,
			boolean isScannedBook, int netType) {
		removeBookData(bookGuid, isScannedBook, false);
		queue.resumeAll(netType);
		CollectionManager.getInstance().onBookDeleted(bookGuid, 0,
				netType);
	}

	public synchronized void deleteBook(String bookGuid,
			boolean isScannedBook, int netType, boolean isForDeltaUpdate) {
		removeBookData(bookGuid, isScannedBook, isForDeltaUpdate);
		queue.resumeAll(netType);
		CollectionManager.getInstance().onBookDeleted(bookGuid, 0,
				netType);
	}

	public synchronized void setDownloadQueue(List<LoadInfor> downloadQueue) {
		queue.setDownloadQueue(downloadQueue);
	}

	public void setRestartPending(boolean pendingRestart) {
		this.restartPending = pendingRestart;
	}

	public synchronized void addBook(Book book, boolean paused) {
		if (queue == null) {
			ensureQueue();
		} 
		queue.addBook(book, paused);
	}

	public HashMap<String, IBookDeleteListener> getDeleteListeners() {
		return deleteListeners;
	}

	/**
	 * The book is first added and the queue resumed; removeBookFromQueue then re-runs
	 * removeBookData, which rebuilds the queue around the book and starts pending tasks.
	 */
	public synchronized void restartBook(Book book, boolean restart,
			int netType) {
		startBookDownload(book, restart, netType);
		removeBookFromQueue(book.getGUID(), false);
	}

	public void unregisterDeleteListener(String strClassName) {
		
		if (this.deleteListeners != null)
			this.deleteListeners.remove(strClassName);
	}

	public synchronized void removeBookFromQueue(String bookGuid,
			boolean isScannedBook) {
		removeBookData(bookGuid, isScannedBook, false);
		queue.startAllPending();
	}

	public synchronized void setWaitingQueue(List<LoadInfor> waitingQueue) {
		queue.setWaitingQueue(waitingQueue);
	}

	/**
	 * Every queue edit first stops all running downloads, then reuses the queue with a fresh
	 * executor.
	 */
	public void refreshQueue() {

		if (queue != null) {
			pauseQueue();
		}
		
		ensureQueue();
	}

	/**
	 * With an existing queue, a book not found in the waiting queue is ignored. With no queue, one
	 * is created and the removal is tried anyway.
	 */
	public void cancelBook(String bookGuid) {
		if (this.queue != null) {
			LoadInfor local = queue.findInWaitingQueue(bookGuid);
			if (local == null) {
				return;
			}
			queue.setDownloadEnabled(true);
		}
		refreshQueue();
		this.queue.removeFromWaitingQueue(bookGuid);
		queue.startAllPending();
	}

	public synchronized void pauseBook(String bookGuid,
			boolean isScannedBook) {
		refreshQueue();
		// The paused state is saved in the cache before the in-memory task is changed, and the
		// task also gets pause reason 1.
		DownloadCacheManager.getInstance().saveInt(bookGuid,
				1);
		LoadInfor download = this.queue.findInQueue(bookGuid);
		if (download != null) {
			download.setLoadState(1);
			download.setPauseReason(1);
		}
		LoadInfor nextDownload = this.queue.getNextWaitingTask();
		if (nextDownload != null) {
			nextDownload.setLoadState(2);
		}
		// A queue-view update is scheduled only when startAllPending returns false.
		if (!queue.startAllPending()) {
			scheduleQueueUpdate();
		}
	}

	public void pauseQueue() {
		if (queue != null)
			queue.stopAll();
	}

	/**
	 * Stops downloads and drops every listener and cached progress. The singleton, its
	 * StateHandler thread and the queue contents stay, so later calls can reuse them.
	 */
	public void release() {
		pauseQueue();
		synchronized (this.listenerLock) {
			if (this.downloadListeners != null) {
				this.downloadListeners.clear();
			}
		}
		if (this.deleteListeners != null) {
			this.deleteListeners.clear();
		}
		DownloadCacheManager.getInstance().clearProgress();
		if (this.eventHandler != null) {
			this.eventHandler.removeCallbacksAndMessages(null);
		}
	}


	public Context getContext() {
		return appContext;
	}

	public DownloadHandler getEventHandler() {
		return eventHandler;
	}




	/**
	 * Clearing the flag before rebuilding means repeated calls after one -1 message trigger only
	 * one restart.
	 */
	public void restartDownload() {
		if (!this.restartPending) {
			return;
		}

		restartPending = false;
		LogUtil.logDebug("ctrlRestartDownload");
		refreshQueue();
		queue.resumeAllTasks();
	}
}
