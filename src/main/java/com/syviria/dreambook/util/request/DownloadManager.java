/*
 * Keeps two lists of LoadInfor tasks, a download queue and a waiting queue, and submits tasks to a
 * one-thread executor as DownloadTask jobs that receive this object, so submitted tasks run one at
 * a time in submission order. Shared state lives in the flags object inherited from
 * DownloadCallback and exposed through getDownloadFlags. Numeric load states drive the decisions:
 * states 1 and 4 are never submitted, 0 and 2 count as pending, pausing sets 1, and several
 * changes are persisted through DownloadCacheManager.saveInt. Many queue changes end with
 * DownloadManager2.scheduleQueueUpdate. stopAll shuts the executor down, and the next start
 * recreates it along with a fresh flags object.
 */
package com.syviria.dreambook.util.request;


import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 管理下载队列和下载线程
 */
public class DownloadManager extends DownloadCallback {

    /**
     * Holds tasks added by enqueueBook or setDownloadQueue; entries are matched by raw GUID.
     */
    private List<LoadInfor> downloadQueue = new ArrayList<LoadInfor>();
    /**
     * Entries here are matched against DownloadCacheManager.toPartKey(guid), not the raw GUID.
     */
    private List<LoadInfor> waitingQueue = new ArrayList<LoadInfor>();
    /**
     * Null after stopAll until initExecutor runs again.
     */
    private ExecutorService executor;
    /**
     * Cleared by pauseDownload and stopAll, set only through setCurrentLoadInfor.
     */
    private LoadInfor currentTask;

    public DownloadManager() {
        initExecutor();
    }

    // --- 添加下载任务
    public void addBook(Book book, boolean isDownLoad) {
        // State 4 is never submitted, so the book is only queued; isDownLoad is passed as
        // saveToShelf, and -1 skips the progress update.
        enqueueBook(book, 4, false, isDownLoad, -1);
    }

    // 添加下载任务
    public void startDownload(LoadInfor info) {
        // Recreating the executor also replaces flags, so running and paused must be set after
        // this call.
        if (executor == null) {
            initExecutor();
        }
        flags.running = true;
        flags.paused = false;
        executor.execute(new DownloadTask(this, info,0));
    }
    // 添加下载任务
    public void startDownloadTask(LoadInfor info, int crowdfunType) {
        if (executor == null) {
            initExecutor();
        }
        flags.running = true;
        flags.paused = false;
        executor.execute(new DownloadTask(this, info, crowdfunType));
    }

    //  从下载队列中移除任务
    public void removeBook(String bookId) {
        // Removes only the first raw-GUID match here; the waiting queue is searched by part key.
        for (Iterator<LoadInfor> iter = downloadQueue.iterator(); iter.hasNext();) {
            LoadInfor info = iter.next();
            if (info.getBookGUID().equals(bookId)) {
                iter.remove();
                break;
            }
        }
        removeFromWaitingQueue(bookId);
    }

    @Override
    public void pauseDownload(String bookId, int pauseType) {
        // 对列为null
        if (downloadQueue == null) {
            LogUtil.logError("pauseDownload---mDownloadQueue == null");
            return;
        }

        // State 1 is persisted, currentTask cleared and paused set even when the book is not in
        // the queue.
        DownloadCacheManager.getInstance().saveInt(bookId, 1);
        currentTask = null;
        flags.paused = true;
        for (Iterator<LoadInfor> iter = downloadQueue.iterator(); iter.hasNext();) {
            LoadInfor info = iter.next();
            // For [A(2), B(0), C(0)], pausing A sets A to 1 with the reason, B, the first task in
            // state 0, becomes 2, and C stays 0.
            if (info.getBookGUID().equals(bookId)) {
                info.setLoadState(1);
                info.setPauseReason(pauseType);
                // 激活一个等待中的下载
                LoadInfor next = getNextWaitingTask();
                if (next != null) {
                    next.setLoadState(2);
                }
                // Skips the queue update once stopAll has set stopped.
                if (!flags.stopped) {
                    DownloadManager2.getInstance(null).scheduleQueueUpdate();
                }
                break;
            }
        }
    }

    public void setDownloadQueue(List<LoadInfor> downloadQueue) {
        // Copies the caller's elements into the existing list; the LoadInfor objects themselves
        // are shared.
        this.downloadQueue.clear();
        this.downloadQueue.addAll(downloadQueue);
        DownloadManager2.getInstance(null).scheduleQueueUpdate();
        for (LoadInfor loadInfor : this.downloadQueue) {
            // Every task not in state 1 or 4 is submitted; the single thread runs them in order.
            if (loadInfor.getLoadState() != 1
                    && loadInfor.getLoadState() != 4) {
                startDownload(loadInfor);
            }
        }
    }

    public void setDownloadEnabled(boolean downloadEnabled) {
        flags.downloadEnabled = downloadEnabled;
    }

    /**
     * Like startAllPending but passes crowdfunType to each task; returns true if at least one task
     * was submitted.
     */
    public boolean resumeAll(int crowdfunType) {
        boolean isDownload = false;
        for (LoadInfor info : downloadQueue) {
            if (info.getLoadState() != 1
                    && info.getLoadState() != 4) {
                startDownloadTask(info, crowdfunType);
                isDownload = true;
            }
        }

        for (LoadInfor info : waitingQueue) {
            if (info.getLoadState() != 1
                    && info.getLoadState() != 4) {
                startDownloadTask(info, crowdfunType);
                isDownload = true;
            }
        }
        return isDownload;
    }

    // 添加指定状态的任务
    public boolean addBookWithState(Book book, boolean isDownLoad, int crowdfunType) {
        // Example: an empty queue, or one holding only state-1 tasks, gives 2; any task in state 0
        // or 2 makes the new book 0.
        int loadState = 0;
        // 判断队列里面是否有下载中或等待的作品
        if (!hasPendingTask()) {
            loadState = 2;
        }
        return enqueueBook(book, loadState, isDownLoad, false, crowdfunType);
    }

    /**
     * Pending means state 0 or 2; an empty queue has none.
     */
    private boolean hasPendingTask() {
        boolean hasPending = false;
        if (downloadQueue.isEmpty()) {
            return hasPending;
        }
        for (LoadInfor info : downloadQueue) {
            if (info.getLoadState() == 2
                    || info.getLoadState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null book or a GUID already in downloadQueue leaves the queue unchanged and returns false.
     */
    private boolean enqueueBook(Book book, int loadState, boolean isStart, boolean saveToShelf, int crowdfunType) {

        if (book != null) {
            LoadInfor existInfor = findInQueue(book.getGUID());
            // 判断任务是否已经存在
            if (existInfor != null) {
                return false;
            }

            // -1 means no progress update, as used by addBook.
            if (crowdfunType != -1) {
                CollectionManager.getInstance().updateProgress(book.getGUID(), 0, crowdfunType);
            }

            LoadInfor info = new LoadInfor(book.getGUID(), book.getBookName(), book.getBookType(), book.getBookSize(), loadState, book.getFileListURL(), book.getCreateDate(), isStart);
            // The shelf entry is saved before the task joins the queue.
            DownloadCacheManager.getInstance().saveBookToShelf(book, loadState, saveToShelf);
            downloadQueue.add(info);// 下载队列增加图书
            // States 1 and 4 are queued without being submitted.
            if (loadState != 1 && loadState != 4) {
                startDownloadTask(info, crowdfunType);
            }
            DownloadManager2.getInstance(null).scheduleQueueUpdate();
            return true;
        }
        return false;
    }

    public LoadInfor findInQueue(String guid) {
        for (LoadInfor info : downloadQueue) {
            if (info.getBookGUID().equals(guid)) {
                return info;
            }
        }
        return null;
    }

    public void setWaitingQueue(List<LoadInfor> waitingQueue) {
        this.waitingQueue.clear();
        this.waitingQueue.addAll(waitingQueue);
        DownloadManager2.getInstance(null).scheduleQueueUpdate();
        for (LoadInfor loadInfor : this.waitingQueue) {
            if (loadInfor.getLoadState() != 1
                    && loadInfor.getLoadState() != 4) {
                startDownload(loadInfor);
            }
        }
    }

    /**
     * Changes only running; paused and stopped are left as they are.
     */
    public void setDownloadFlag(boolean isDownloadFlag) {
        flags.running = isDownloadFlag;
    }

    /**
     * Scans the download queue front to back; the waiting queue is not consulted.
     */
    public LoadInfor getNextWaitingTask() {
        for (LoadInfor info : downloadQueue) {
            if (info.getLoadState() == 0) {
                return info;
            }
        }
        return null;
    }

    public void removeTask(LoadInfor loadInfor) {
        // Removes by equals from both lists, with no persistence or queue update.
        downloadQueue.remove(loadInfor);
        waitingQueue.remove(loadInfor);
    }

    // 从等待列表中移除任务
    public void removeFromWaitingQueue(String guid) {
        String partkey = DownloadCacheManager.toPartKey(guid);
        for (Iterator<LoadInfor> iter = waitingQueue.iterator(); iter.hasNext();) {
            LoadInfor info = iter.next();
            if (info.getBookGUID().equals(partkey)) {
                iter.remove();
                break;
            }
        }
    }

    public LoadInfor findInWaitingQueue(String guid) {
        String partkey = DownloadCacheManager.toPartKey(guid);
        for (LoadInfor info : waitingQueue) {
            if (info.getBookGUID().equals(partkey)) {
                return info;
            }
        }
        return null;
    }

    // 将所有状态为2的任务重新排队
    public void requeuePausedTasks() {
        // GUIDs are collected first because requeueTask reorders downloadQueue, which would break
        // the for-each below.
        List<String> guids = new ArrayList<String>();
        for (LoadInfor info : downloadQueue) {
            if (info.getLoadState() == 2) {
                guids.add(info.getBookGUID());
            }
        }
        // Each task is moved to the front in turn, so for [A(2), B(1), C(2)] the result is [C, A,
        // B], with A and C set to 0.
        for (String guid : guids) {
            requeueTask(guid);
        }
    }

    public void requeueTask(String guid) {
        LoadInfor info = moveToFront(guid);
        // If the GUID is not in the download queue, only the waiting-queue move happens.
        if (info != null) {
            // 改为等待中
            info.setLoadState(0);
            DownloadCacheManager.getInstance().saveInt(info.getBookGUID(), 0);
        }
        // 如果等待列表中存在，也将其移动到首位
        moveWaitingToFront(guid);
    }

    // 开始所有任务
    public boolean startAllPending() {
        // Uses crowdfun type 0 through startDownload; returns true if anything was submitted.
        boolean isStart = false;
        for (LoadInfor info : downloadQueue) {
            if (info.getLoadState() != 1 && info.getLoadState() != 4) {
                startDownload(info);
                isStart = true;
            }
        }

        for (LoadInfor info : waitingQueue) {
            if (info.getLoadState() != 1 && info.getLoadState() != 4) {
                startDownload(info);
                isStart = true;
            }
        }
        return isStart;
    }

    public void resumeAllTasks() {
        // Only the first matching download-queue task gets state 2, the rest 0: [A(1, reason 2),
        // B(2), C(1, reason 1)] gives A 2, B 0, and leaves C untouched.
        boolean hasStartOne = false;
        for (LoadInfor info : downloadQueue) {
            if (info.getPauseReason() == 2 ||
                    info.getLoadState() == 0 || info.getLoadState() == 2) {
                if (!hasStartOne) {
                    info.setLoadState(2);
                    hasStartOne = true;
                } else {
                    info.setLoadState(0);
                }
                info.setPauseReason(0);
                startDownload(info);
                // States are persisted only for the download queue; waiting tasks below are set to
                // 0 and submitted without saving.
                DownloadCacheManager.getInstance().saveInt(info.getBookGUID(), info.getLoadState());
            }
        }
        for (LoadInfor info : waitingQueue) {
            if (info.getPauseReason() == 2 ||
                    info.getLoadState() == 0 || info.getLoadState() == 2) {
                info.setLoadState(0);
                info.setPauseReason(0);
                startDownload(info);
            }
        }
        DownloadManager2.getInstance(null).scheduleQueueUpdate();
    }

    // 将指定任务移动到队列首位
    public LoadInfor moveToFront(String guid) {
        LoadInfor info = findInQueue(guid);
        if (info == null)
            return null;
        // Removes and then inserts at index 0; returns null when the GUID is absent.
        downloadQueue.remove(info);
        downloadQueue.add(0, info);
        return info;
    }

    // 将等待中的指定任务移动到队列首位
    public LoadInfor moveWaitingToFront(String guid) {
        LoadInfor info = findInWaitingQueue(DownloadCacheManager.toPartKey(guid));
        if (info == null)
            return null;
        waitingQueue.remove(info);
        waitingQueue.add(0, info);
        return info;
    }

    public void initExecutor() {
        // Runs on every call, replacing flags even when the executor already exists.
        flags = new DownloadFlags();
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);// 只执行一个任务
        }
    }

    public void stopAll() {
        // stopped makes pauseDownload skip the queue update and switchToBook skip saving the
        // chosen book's state.
        flags.stopped = true;
        flags.paused = true;
        flags.running = false;
        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones; the executor is
            // nulled so the next start builds a new pool.
            executor.shutdownNow();
            try {
                // Waits at most one second for the running task to end.
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            currentTask = null;
            executor = null;
        }
    }

    public void switchToBook(String guid) {
        flags.paused = false;
        List<LoadInfor> tmp = new ArrayList<LoadInfor>();
        // Iterates over a snapshot of the queue.
        tmp.addAll(downloadQueue);
        for (LoadInfor info : tmp) {
            // For [A(2), B(0)], switchToBook("B") sets B to 2 and A to 0; no task is submitted
            // here.
            if (info.getBookGUID().equals(guid)) {
                info.setLoadState(2);
                if (!flags.stopped) {
                    DownloadCacheManager.getInstance().saveInt(guid, 2);
                }
            } else if (info.getLoadState() == 2) {
                info.setLoadState(0);
                DownloadCacheManager.getInstance().saveInt(info.getBookGUID(), 0);
            }
        }
        DownloadManager2.getInstance(null).scheduleQueueUpdate();
    }

    @Override
    public LoadInfor getCurrentLoadInfor() {
        return currentTask;
    }

    public void setCurrentLoadInfor(LoadInfor info) {
        currentTask = info;
    }

    @Override
    public DownloadFlags getDownloadFlags() {
        // Returns the shared object itself, so callers change the same flags this class reads.
        return flags;
    }

}
