/*
 * Uploads image files to Qiniu storage one at a time for a single image type, reporting progress
 * and completion to the registered callbacks. enqueue adds tasks to a bounded deque. start
 * launches a worker thread that takes each task, calls uploadImage, and then waits on a semaphore
 * that the upload's completion handler releases, so the next upload begins only after the previous
 * one ends. The first upload fetches a token over HTTP, blocking the worker until the response
 * arrives, and caches the token and key prefix in the instance. Letter images are scaled and
 * re-encoded by compressImage before upload.
 */
package com.syviria.dreambook.util.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.ResponseDecoder;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.http.UrlConverter;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 图片上传管理器
 */
public class ImageUploader {

    //图片类型： letter：信件    dynamic：动态
    private String imageType = "letter";

    /**
     * Set by fetchUploadToken on its first successful response; nothing clears it, so later
     * uploads reuse it.
     */
    private String uploadToken;

    /**
     * Callbacks are called from the upload SDK's handlers or, for early failures, from the worker
     * thread.
     */
    private HashSet<UploadCallback> callbacks = new HashSet<UploadCallback>();

    /**
     * Holds at most 100 waiting tasks.
     */
    private LinkedBlockingDeque<UploadTask> taskQueue = new LinkedBlockingDeque<UploadTask>(100);

    /**
     * Starts with no permits. The worker takes one after each upload, and the completion handler
     * or an early return in uploadImage gives it back, so one upload runs at a time.
     */
    private Semaphore uploadPermits = new Semaphore(0);

    /**
     * Starts true, so nothing is uploaded until start is called.
     */
    private volatile boolean paused = true;

    /**
     * The worker most recently begun by start(); older workers stop when they see another one here.
     */
    private volatile Thread worker;

    /**
     * The folder name from the token response plus a slash; it is prepended to each object key and
     * stripped again in callbacks.
     */
    private String keyPrefix;

    /**
     * The last path and progress reported, used only so that repeated identical progress reports
     * are dropped.
     */
    private String lastPath = null;
    private double lastProgress = 0;


    // The upload host goes through URLS.route, as every other host the app names.
    private UploadManager uploadManager = new UploadManager(new Configuration.Builder()
            .zone(new FixedZone(new String[] {"up.qiniu.example/qiniu"}))
            .urlConverter(new UrlConverter() {
                @Override
                public String convert(String url) {
                    return URLS.route(url);
                }
            }).build());

    /**
     * 构造函数
     * @param type letter:信件   dynamic：动态  bookShareVideo：美绘秀视频略缩图  userIcon：用户图标  screenshot：截图分享
     */
    public ImageUploader(String type) {
        // The type selects the token requested, the global URL constant filled in, and whether
        // images are compressed first.
        imageType = type;
    }

    /**
     * 计算图片解码时的缩放比
     * @return sampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight)
    {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        // Both dimensions come from a bounds-only decode, so the options must already hold
        // outWidth and outHeight.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            // 计算出实际宽度和目标宽度的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Takes the smaller rounded ratio. Example: a 3000x4000 image with a 720x1280 target
            // gives heightRatio round(3.125)=3 and widthRatio round(4.17)=4, so the sample size is
            // 3. An image within both limits keeps 1.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 拼接七牛返回图片地址时,去掉前缀
     */
    private String stripPrefix(String key) {
        // Keys that do not start with the prefix are returned unchanged.
        if (key.startsWith(keyPrefix))
            return key.substring(keyPrefix.length());
        return key;
    }

    /**
     * 进度回调
     */
    private void notifyProgress(String s, double v) {
        // Skips a report when both the key and the progress match the previous report.
        if (s.equals(lastPath) && v == lastProgress) return;
        lastPath = s;
        lastProgress = v;
        Log.d("ImageUpload.progress", s + " : " + v);
        for (UploadCallback cb : callbacks) {
            cb.progress(s, v);
        }
    }

    /**
     * 完成回调
     */
    private void notifyComplete(String s, boolean v) {
        Log.d("ImageUpload.complete", s + " : " + v);
        for (UploadCallback cb : callbacks) {
            cb.complete(s, v);
        }
    }

    private void uploadImage(String path, String name) {
        // Only letter images are compressed; compressImage writes them to its shared temporary
        // file, which the one-at-a-time worker does not overwrite until this upload completes.
        if ("letter".equals(imageType)) {
            //对信件素材进行压缩
            path = ImageUploader.compressImage(path, null);
            if (path == null) {
                notifyComplete(name, false);
                uploadPermits.release();
                return;
            }
        }
        File file = new File(path);
        String uptoken = fetchUploadToken();
        // An empty token, after a failed fetch, fails this task but leaves the worker running.
        if (TextUtils.isEmpty(uptoken)) {
            notifyComplete(name, false);
            uploadPermits.release();
            return;
        }
        String key = keyPrefix + name;

        //图片大小为0时进行过滤
        if ((int) file.length() == 0) {
            uploadPermits.release();
            return;
        }

        // put returns at once; the permit comes back only in the completion handler, which keeps
        // the worker waiting until the upload ends.
        uploadManager.put(file, key, uptoken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        key = stripPrefix(key);
                        notifyComplete(key, info.isOK());
                        uploadPermits.release();
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {
                                key = stripPrefix(key);
                                notifyProgress(key, percent);
                            }
                        }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // Always false, so an upload handed to the SDK cannot be cancelled from
                        // here.
                        return false;
                    }
                }));
    }

    /**
     * Synchronized, so two concurrent calls cannot both see paused and start two workers.
     */
    public synchronized void start() {
        if (!paused) return;
        paused = false;
        worker = new Thread(new UploadWorker());
        worker.start();
    }

    public void addCallback(UploadCallback cb) {
        callbacks.add(cb);
    }

    /**
     * 入队操作
     */
    public void enqueue(String filePath, String fileName) {
        UploadTask task = new UploadTask();
        task.filePath = filePath;
        task.fileName = fileName;
        // add throws IllegalStateException, rather than blocking, once 100 tasks are waiting.
        taskQueue.add(task);

    }

    public void pause() {
        // Only sets the flag; the worker sees it between tasks.
        paused = true;
    }

    /**
     * Drops the waiting tasks; an upload already sent keeps running.
     */
    public void removeAllItems() {
        taskQueue.clear();
    }

    public void removeCallback(UploadCallback cb) {
        callbacks.remove(cb);
    }

    /**
     * Decodes the image scaled to about 720x1280 at most and writes it to dest. When dest is empty
     * it writes to a shared temporary file that each call overwrites. Returns the written path, or
     * null on an I/O error or when the image cannot be decoded.
     */
    public static String compressImage(String imageFile, String dest)
    {
        // 源文件，解析位图尺寸

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels, so the sample size
        // can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, opts);

        opts.inSampleSize = calculateInSampleSize(opts, 720, 1280);
        opts.inJustDecodeBounds = false;
        Bitmap bm = null;

        bm = BitmapFactory.decodeFile(imageFile, opts);
        if (bm == null) return null;



        // Without a destination every call writes to the same temporary file, replacing the
        // previous one.
        if (TextUtils.isEmpty(dest))
        {
            dest = MXRConstant.IMAGE_ROOT_PATH + "/UploadCache/temporary.png";
        }
        File f = new File(dest);
        File _f = f.getParentFile();
        // Creates the missing parent directories before the stream is opened.
        if (!_f.exists())
            _f.mkdirs();
        FileOutputStream fos = null;
        try
        {
            try
            {
                fos = new FileOutputStream(f);
                String type = opts.outMimeType;
                // A PNG source stays PNG at quality 100; any other type is re-encoded as JPEG at
                // quality 50.
                if ("image/png".equals(type))
                {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                else
                {
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                }
                fos.flush();
                return f.getAbsolutePath();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            // The finally block closes the stream after both the successful return and the caught
            // exceptions.
            if (fos != null)
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }

        return null;
    }



    /**
     * 根据图片类型 获取不同的七牛上传token
     */
    private String fetchUploadToken() {

        // A cached non-empty token returns immediately, without any network request.
        if (!TextUtils.isEmpty(uploadToken))
        {
            return uploadToken;
        }

        // A per-call monitor that the response listeners notify to wake the waiting worker.
        final Object lock = new Object();

        String userid = String.valueOf(DatabaseHelper.getInstance(null).getLoginUserId());
        byte[] encrypted = ResponseDecoder.encrypt(userid, true);
        String authcode = Base64.encode(encrypted);

        // The request carries the Base64 of the encrypted user id and the image type.
        String url = String.format(URLS.QINIU_UPLOADTOKEN, authcode, imageType);

        MxrJsonRequest r = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response))
                {
                    synchronized (lock)
                    {
                        lock.notifyAll();
                    }
                    return;
                }

                String body = response.optString("Body");
                body = ResponseDecoder.decrypt(body);
                try{
                    JSONObject js = new JSONObject(body);
                    String cdnaddr = js.optString("cdnAddr");
                    String bucket = js.optString("bucketName");
                    // Example: folderName "abc" gives the prefix "abc/", so the name "x.png" is
                    // uploaded as "abc/x.png" and reported back as "x.png".
                    keyPrefix = js.optString("folderName") + "/";
                    uploadToken = js.optString("uploadToken");

                    //获取token后，设置对应的图片url
                    if (imageType.equals("dynamic")) {
                        // Each known type stores the CDN address plus the prefix in its own global
                        // constant; any other type stores none.
                        MXRConstant.DYNAIC_IMAGE_URL = cdnaddr + "/" + keyPrefix;
                    } else if (imageType.equals("letter")) {
                        MXRConstant.LETTER_IMAGE_URL = cdnaddr + "/" + keyPrefix;
                    } else if (imageType.equals("bookShareVideo")) {
                        MXRConstant.VIDEO_IMAGE_URL = cdnaddr + "/" + keyPrefix;
                    } else if (imageType.equals("userIcon")) {
                        MXRConstant.AVATAR_IMAGE_URL = cdnaddr + "/" + keyPrefix;
                    } else if (imageType.equals("screenshot")) {
                        MXRConstant.SCREENSHOT_IMAGE_URL = cdnaddr + "/" + keyPrefix;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Notifies on success and on a JSON error alike; after an error the token
                    // stays empty and the caller fails the task.
                    synchronized (lock)
                    {
                        lock.notifyAll();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                synchronized (lock)
                {
                    lock.notifyAll();
                }
            }
        });
        // The request is added while the monitor is held, and the listeners must take the same
        // monitor to notify. A fast response therefore cannot signal before wait has released the
        // monitor.
        synchronized (lock)
        {
            RequestQueueManager.getInstance().addRequest(r);
            try
            {
                lock.wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Returns null or the old value when the request failed or the wait was interrupted.
        return uploadToken;
    }

    private class UploadWorker implements Runnable {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                // A pause is seen only when the loop comes round. A worker blocked in take() exits
                // only after it has uploaded the next task, unless start() has begun a newer worker.
                if (paused || Thread.currentThread() != worker) return;
                UploadTask task = null;
                try {
                    // Blocks the worker until a task arrives; an interrupt leaves task null and
                    // the loop starts again.
                    task = taskQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (task == null) continue;
                // A newer worker began while this one was blocked, so the task goes back to the
                // head of the deque and is not lost.
                if (Thread.currentThread() != worker) {
                    try {
                        taskQueue.putFirst(task);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                Log.d("ImageUpload.Load", task.filePath + "  |  " + task.fileName);
                // Returns once the upload has been handed to the SDK, or right away after an early
                // failure that has already returned the permit.
                uploadImage(task.filePath, task.fileName);
                if (paused || Thread.currentThread() != worker) return;
                try {
                    // Waits for the permit returned by the upload above, so the next task is taken
                    // only after this one completes.
                    uploadPermits.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public class UploadTask {
        /**
         * The fields are private, but the enclosing class can still set and read them.
         */
        private String filePath;
        private String fileName;
    }

    /**
     * For a task that ends normally, both callbacks receive the name given to enqueue, since the
     * uploader strips the key prefix before reporting.
     */
    public interface UploadCallback {
        public void progress(String key, double progress);

        public void complete(String key, boolean success);
    }
}
