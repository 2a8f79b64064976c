/*
 * Queues book uploads and runs them one at a time on a single background thread, keeping each
 * book's database row and DownloadCacheManager entry in step. addBook, retryUpload, pauseUpload
 * and cancelUpload change the in-memory queue from the caller's thread. Retry, pause and cancel
 * first call resetExecutor, which cancels every running task through the shared stopped flag, and
 * then call resubmitPending to queue fresh tasks for the entries that are not paused. Each task
 * packages the book when it has no cached progress, uploads it with QiniuBookUploader, and reports
 * through the main-thread handler. That handler passes progress, queue changes and finished
 * uploads on to the registered listeners.
 */
package com.syviria.dreambook.util.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.UploadInfo;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 绘本上传管理器
 */
public class BookUploadManager {
    /**
     * Created lazily by getInstance with no locking.
     */
    private static BookUploadManager instance;

    /**
     * Passed to every DatabaseHelper.getInstance call in this class, including the handler's
     * create-date update.
     */
    private Context context;

    //绘本上传队列
    private LinkedList<UploadInfo> uploadQueue = new LinkedList<UploadInfo>();

    /**
     * Iterated only on the main thread by the handler, for progress and queue-changed messages.
     */
    private HashSet<UploadStateListener> stateListeners = new HashSet<UploadStateListener>();

    /**
     * Iterated on the main thread when a what 3 message arrives after a successful upload.
     */
    private HashSet<BookUploadListener> taskListeners = new HashSet<BookUploadListener>();

    /**
     * Single-thread executor, so submitted tasks run one after another in submit order; it is null
     * after stopExecutor until startExecutor runs.
     */
    private ExecutorService executor = null;

    /**
     * The cancellation flag handed to every task submitted since the last start. stopExecutor sets
     * it true and then replaces the object, so older tasks stay cancelled while later tasks get
     * the new flag.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);

    /**
     * 单例
     * @return 上传管理器
     */
    public static BookUploadManager getInstance() {
        if (null == instance)
            instance = new BookUploadManager();
        return instance;
    }

    /**
     * Bound to the main looper, so listener callbacks and the queue removal after a success run on
     * the main thread whichever thread sent them.
     */
    private final Handler handler = new UploadEventHandler(Looper.getMainLooper());

    private class UploadEventHandler extends Handler {
        public UploadEventHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 1 is progress, 2 is a queue change and 3 is a finished upload; any other value
            // goes to the base Handler.
            switch (msg.what) {
                case 1:
                    ProgressEvent pr = (ProgressEvent) msg.obj;
                    for (UploadStateListener listener : stateListeners) {
                        if (listener != null){
                            listener.onProgress( pr.getGuid(), pr.getTotalSize(), pr.getProgress(), pr.isFinished());
                        }
                    }
                    if (pr.isFinished()) { // 上传完成
                        // Written once, whether or not any listener is registered.
                        DatabaseHelper.getInstance(context).updateCreateDate(pr.getGuid(), AppUtils2.getInstance().getCurrentTime()); //刷新上传绘本的时间
                    }
                    break;
                case 2:
                    for (UploadStateListener listener : stateListeners) {
                        if (listener != null){
                            // Each listener receives the queue field itself rather than a copy, so
                            // the list it holds keeps changing afterwards.
                            listener.onQueueUpdated(uploadQueue);
                        }
                    }
                    break;
                case 3:
                        UploadInfo uploadInfo = (UploadInfo) msg.obj;
                        Iterator iterator = taskListeners.iterator();
                        while (iterator.hasNext()) {
                            BookUploadListener listener = (BookUploadListener) iterator.next();
                            // The guid, source type and content come from the finished task's
                            // UploadInfo, which addBook filled from the Book.
                            listener.onBookUploadUpdate(uploadInfo.getBookGUID(), uploadInfo.getDiySource(), uploadInfo.getSourceContent());
                        }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * 构造函数,设置HttpClient超时
     */
    public BookUploadManager() {
        httpClient =  new OkHttpClient();
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(20, TimeUnit.SECONDS);
    }
    public  void setContext (Context context)
    {
        this.context = context;
    }

    private OkHttpClient httpClient;

    /**
     * 把上传的绘本添加到绘本上传队列
     * @param b 绘本
     */
    public void addBook(Book b)
    {
        // Starts the executor when it is stopped, so the submit below always has a live executor.
        if(stopped.get()) startExecutor();
        String path = MXRConstant.APP_ROOT_PATH + b.getGUID();
         /*检查队列中是否含有相同的绘本*/
        UploadInfo info = findUpload(b.getGUID());
        // A guid already in the queue is ignored, even when that entry is paused; a paused entry
        // only runs again through retryUpload.
        if (info == null)
        {
            info = new UploadInfo();
            info.setBookGUID(b.getGUID());
            info.setPath(path);
            info.setDiySource(b.getBookSource());
            info.setSourceContent(b.getSourceContent());
            // The task treats state 1 as paused and skips it; 2 is set once uploading starts and
            // -4 once it succeeds.
            info.setLoadState(0); // 0 未加载, 1 暂停, 2 加载中

            b.setDownloadPercent(0.1f);
            b.setLoadState(0);
            b.setLoadType(2); // 绘本上传
            // The row is written before the task is submitted because the task reads the book back
            // from the database by guid.
            DatabaseHelper.getInstance(context).updateBook(b);

            uploadQueue.addLast(info);
            // The task captures the flag object current now, so a later stopExecutor cancels it.
            BookLoadTask task = new BookLoadTask(info, stopped);
            executor.submit(task);
        }
    }

    /**
     * 查找上传列队
     * @param guid 绘本guid
     */
    private UploadInfo findUpload(String guid)
    {
        // Linear scan that returns the first entry whose guid equals the argument, or null when
        // none matches.
        for (UploadInfo info : uploadQueue)
        {
            if (info.getBookGUID().equals(guid))
            {
                return info;
            }
        }
        return null;
    }

    /**
     * 删除上传列队
     * @param guid 绘本guid
     */
    private UploadInfo removeUpload(String guid)
    {
        // Removes through the iterator so that the list can change during traversal; only the
        // first matching entry is removed.
        for (Iterator<UploadInfo> itor = uploadQueue.iterator(); itor.hasNext();)
        {
            UploadInfo info = itor.next();
            if (info.getBookGUID().equals(guid))
            {
                itor.remove();
                return info;
            }
        }
        return null;
    }

    /**
     * Submits a new task for each queued entry not in state 1, in queue order. Every caller runs
     * it just after resetExecutor, so the earlier tasks are already cancelled and the new ones
     * carry the fresh flag.
     */
    private void resubmitPending() {
        for(UploadInfo info : uploadQueue) {
            // 暂停的不再添加
            if (info.getLoadState() != 1) {
                BookLoadTask task = new BookLoadTask(info, stopped);
                executor.submit(task);
            }
        }
    }
    /**
     * Runs one queued upload: it packages the book if needed, uploads it, and then records success
     * or a pause in the entry and the database.
     */
    private class BookLoadTask implements Runnable
    {
        private UploadInfo uploadInfo;
        private AtomicBoolean cancelled;

        public BookLoadTask(UploadInfo uploadInfo, AtomicBoolean cancelled)
        {
            this.uploadInfo = uploadInfo;
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The state is read when the task runs rather than when it was submitted, so an entry
            // paused in between is skipped.
            if (uploadInfo.getLoadState() == 1) {
               // 暂停状态则不干活
                return ;
            }
            // The flag is checked here, checked again after packaging, and also handed to the
            // uploader.
            if (!cancelled.get())
            {
                /*从数据库读取绘本*/
                Book b = DatabaseHelper.getInstance(context).getBookByGuid(uploadInfo.getBookGUID());

                /*本地没有缓存进度,则开始压缩*/
                if (DownloadCacheManager.getInstance().getProgress(b.getGUID()) <= 0)
                {
                    //设置-5,压缩中
                    b.setLoadState(-5);
                    b.setLoadType(2); // 绘本上传
                    DatabaseHelper.getInstance(context).updateBook(b);
                    // State -5 is saved and broadcast before packageBook so that listeners see the
                    // book as packaging while it runs.
                    notifyQueueChanged();

                    //压缩绘本,未被取消则继续上传
                    BookPackager.packageBook(b.getGUID());
                    // Checked only after packageBook returns, so a stop that arrives during
                    // packaging takes effect here.
                    if (cancelled.get())
                    {
                        //如果压缩中途中断，则把绘本进度重置下
                        DownloadCacheManager.getInstance().addProgress(b.getGUID(), 1L, true);
                        // The book goes back to state 0, the not-started state that addBook uses.
                        b.setLoadState(0);
                        DatabaseHelper.getInstance(context).updateBook(b);
                        notifyQueueChanged();
                        return;
                    }
                }

                // The in-memory entry and the database row both move to state 2 before the upload
                // begins.
                uploadInfo.setLoadState(2);// 设置正在加载状态
                b.setDownloadPercent(1.0f);
                b.setLoadState(2); // 设置正在加载状态
                QiniuBookUploader uploader = new QiniuBookUploader(uploadInfo, cancelled);
                // The stored book size is the uploader's total, computed before any bytes are
                // sent.
                b.setBookSize(uploader.computeTotalSize());
                DatabaseHelper.getInstance(context).updateBook(b);
                notifyQueueChanged();

                //临时文件路径
                String tempPath = uploadInfo.getPath() + "_temp";

                // On success the entry leaves the queue and the temporary file is deleted. On
                // failure the file remains and, unless the task was cancelled, the entry is paused,
                // so resubmits skip it until retryUpload sets its state back to 0.
                if(uploader.uploadBook(tempPath)) { // 上传成功
                    // The removal is posted to the main handler, which runs it before the
                    // queue-changed message sent below. Listeners therefore already see the queue
                    // without this entry.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadQueue.remove(uploadInfo);
                        }
                    });
                    // 绘本进度设置下
                    b.setDownloadPercent(100.0f);
                    //上传成功设置为已上传
                    b.setLoadState(-4); // -4 已上传
                    // The entry also gets state -4, so a resubmit that runs before the posted
                    // removal still sees a state other than 1.
                    uploadInfo.setLoadState(-4);
                    DatabaseHelper.getInstance(context).updateBook(b);
                    //删除临时文件
                    FileUtils.deleteFile(tempPath);
                    //上传成功后,通知对应观察者
                    notifyTaskListeners(uploadInfo);
                } else if (!cancelled.get()) {
                    //上传失败，则暂停上传任务.
                    uploadInfo.setLoadState(1); // 暂停状态
                    // The value 1 saved under the guid is the same one pauseUpload writes.
                    DownloadCacheManager.getInstance().saveInt(uploadInfo.getBookGUID(), 1); // 暂停状态
                }

                // Sent after every outcome, including a failed upload whose task had been
                // cancelled.
                notifyQueueChanged();
            }
        }

    }

    /**
     * 通知绘本上传的观察者
     * @param uploadInfo 绘本上传信息
     */
    public void notifyTaskListeners(UploadInfo uploadInfo) {
        // The entry is passed by reference, so the handler reads its fields when the message runs
        // on the main thread.
        Message m = Message.obtain();
        m.obj = uploadInfo;
        m.what = 3;
        handler.sendMessage(m);
    }

    /**
     * 添加绘本上传的观察者
     */
    public void addTaskListener(BookUploadListener l)
    {
        // Registering the same listener twice keeps one entry because the listeners are held in a
        // HashSet.
        taskListeners.add(l);
    }

    /**
     * 添加进度的观察者
     */
    public void addStateListener(UploadStateListener l) {
        stateListeners.add(l);
    }

    public void retryUpload(String guid) {
        // Cancels whatever task is running before the queue is reordered.
        resetExecutor();

        String path = MXRConstant.APP_ROOT_PATH + guid;

        UploadInfo info = findUpload(guid);
        // A guid that is not queued gets a new entry holding only the guid and the path, with no
        // source type or content.
        if (info != null) {
            uploadQueue.remove(info);
        } else {
            info = new UploadInfo();
            info.setBookGUID(guid);
            info.setPath(path);
        }

        // State 0 clears a pause, so resubmitPending will include the entry again.
        info.setLoadState(0);

        //设置为0 未开始状态
        DownloadCacheManager.getInstance().saveInt(guid, 0);

        //设置重试的上传绘本排最前
        uploadQueue.addFirst(info);

        // The executor runs tasks in submit order, so the retried book, now at the head of the
        // queue, runs first.
        resubmitPending();
    }

    /**
     * 上传进度通知
     * @param guid 绘本guid
     */
    public void notifyProgress(String guid, long size, long missing, boolean complete)
    {
        // The event is delivered as what 1 on the main thread; when complete is true, the handler
        // also refreshes the book's create date in the database.
        Message m = Message.obtain();
        m.obj = new ProgressEvent(guid, size, missing, complete);
        m.what = 1;
        handler.sendMessage(m);
    }

    /**
     * 发送信件上传队列改变通知
     */
    public void notifyQueueChanged()
    {
        // An empty message, because the handler reads the queue field directly.
        handler.sendEmptyMessage(2);
    }

    /**
     * 删除绘本上传的观察者
     */
    public void removeTaskListener(BookUploadListener l) {
        taskListeners.remove(l);
    }

    /**
     * 删除上传绘本进度通知
     */
    public void removeStateListener(UploadStateListener l) {
        stateListeners.remove(l);
    }

    /**
     * 暂停信件上传
     * @param guid 绘本guid
     */
    public void pauseUpload(String guid) {
        // Stops the running upload through its cancellation flag and an interrupt before the state
        // changes.
        resetExecutor();

        UploadInfo info = findUpload(guid);
        // A guid that is not queued gets a paused entry appended, so later resubmits skip it until
        // retryUpload.
        if (info == null) {
            String path = MXRConstant.APP_ROOT_PATH + guid;
            info = new UploadInfo();
            info.setBookGUID(guid);
            info.setPath(path);
            uploadQueue.add(info);
        }

        //状态设为1，暂停状态
        info.setLoadState(1);
        DownloadCacheManager.getInstance().saveInt(guid, 1);

        notifyQueueChanged();

        // Restarts every remaining entry that is not paused, because resetExecutor cancelled them
        // all.
        resubmitPending();
    }

    /**
     * 启动executor
     */
    public void startExecutor() {
        // Does nothing while an executor exists; otherwise it clears the current flag, so tasks
        // submitted from now on are not cancelled.
        if (executor == null){
            stopped.set(false);
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * 取消绘本上传
     * @param guid 绘本guid
     */
    public void cancelUpload(String guid)
    {
        //检查上传列表中是否有需要取消的绘本
        UploadInfo info = removeUpload(guid);
        // A guid that is not in the queue returns here without touching the executor or the cache.
        if (info == null) return;

        //进度中加入取消标志
        DownloadCacheManager.getInstance().saveInt(guid, -3);
        // The cache entry for the guid gets state -3 together with progress 100.
        DownloadCacheManager.getInstance().saveFloat(guid, 100.0f);

        // Listeners hear of the removal here only when the queue has become empty.
        if(uploadQueue.isEmpty()) {
            notifyQueueChanged();
        }

        // The entry was removed before this reset, so the resubmit below cannot pick it up again,
        // while its running task, if any, is cancelled.
        resetExecutor();

        resubmitPending();
    }

    /**
     * 停止executor
     */
    public void stopExecutor() {
        // Example: a running task holds flag F1. Setting F1 true cancels that task, and F2
        // replaces F1 for later submits; startExecutor then sets F2 to false.
        stopped.set(true);
        stopped = new AtomicBoolean(true);
        if (executor != null){
            // shutdownNow interrupts the running task and drops any tasks still waiting.
            executor.shutdownNow();
            try {
                // Waits one second at most; the executor is discarded even if the old task is
                // still running, since that task already sees its flag as true.
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor = null;
        }
    }

    /**
     * resetExecutor
     */
    public void resetExecutor() {
        // When already stopped it only starts a new executor; otherwise it cancels the current
        // tasks first.
        if (!stopped.get()) {
            stopExecutor();
        }
        startExecutor();
    }
}
