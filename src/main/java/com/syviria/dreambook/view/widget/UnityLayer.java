/*
 * Unity player view that saves a watermarked screenshot and then shares it or shows a toast.
 * takeScreenshot records the settings and asks the hosting BaseARActivity to capture.
 * processScreenshot starts a worker thread that blocks on lock until resumeWorker reports that the
 * file is ready. The worker decodes the file, stamps the watermark near the lower right corner,
 * writes it to savePath and to a new image path at quality 80, and has the media scanner index the
 * copy. A share request uploads the decoded original, stores the returned URL and calls the
 * activity back. SHOW_PHOTO stops after saving, and any other type shows a toast.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.unity3d.player.UnityPlayer;

public class UnityLayer extends UnityPlayer {

    private Context context = null;
    private MXRConstant.UNITY_SHARE_TYPE shareType = MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO;
    private int requestCode = 0;

    /**
     * Monitor shared by resumeWorker and the worker threads. screenshotReady is read and written
     * only while holding it.
     */
    private Object lock = new Object();

    /**
     * Set by resumeWorker and cleared by the worker once it has seen the signal. Guarded by lock.
     */
    private boolean screenshotReady = false;

    public UnityLayer(ContextWrapper context) {
        super(context);
        this.context = context;
    }

    /**
     * Records the signal so processScreenshot's worker proceeds whether or not it has reached wait
     * yet.
     */
    public void resumeWorker() {
        synchronized (lock) {
            screenshotReady = true;
            // notify wakes a single waiting worker, and that worker clears the flag, so each call
            // releases at most one worker.
            lock.notify();
        }
    }

    private String savePath = null;

    public void processScreenshot(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until resumeWorker() signals that the screenshot file is ready
                synchronized (lock) {
                    try {
                        // The loop checks the flag again after each wakeup. An interrupt is
                        // printed, and the worker still goes on to clear the flag and process the
                        // file.
                        while (!screenshotReady) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Clearing the flag means the next screenshot needs its own resumeWorker call.
                    screenshotReady = false;
                }

                Bitmap watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);


                Bitmap bitmap = BitmapFactory.decodeFile(path);

                // If either decode fails, applyWatermark returns null and the plain screenshot is
                // used. If that decode failed too, nothing is saved.
                Bitmap new_bitmap = applyWatermark(bitmap, watermarkBitmap);
                if (new_bitmap == null) {
                    new_bitmap = bitmap;
                }

                // savePath, shareType and requestCode are read here from whatever the latest
                // takeScreenshot set.
                if (new_bitmap != null && !TextUtils.isEmpty(savePath)) {
                    AppUtils.getInstance().saveBitmap(savePath, new_bitmap);
                    final String file_path = AppUtils.getInstance().getNewImagePath();
                    AppUtils.getInstance().saveBitmapWithQuality(file_path, new_bitmap, 80);
                    MediaScannerConnection.scanFile(UnityLayer.this.context, new String[]{file_path}, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String arg0, Uri arg1) {
                        }
                    });
                    if (MXRConstant.UNITY_SHARE_TYPE.SHOW_PHOTO == shareType) {
                        return;
                    }
                    if (MXRConstant.UNITY_SHARE_TYPE.TAKE_PHOTO_SHARE == shareType) {
                        final String base64Str = AppUtils2.getInstance().bitmapToBase64(bitmap);
                        String url = DataServiceFacade.getInstance().uploadScreenshot(base64Str);
                        if (!TextUtils.isEmpty(url)) {
                            Log.i("URL", url);
                            AppUtils.getInstance().saveScreenShotsUrl(context, url);
                        }
                        // The activity callbacks run on this worker thread, not on the main
                        // thread.
                        if (context instanceof BaseARActivity) {
                            ((BaseARActivity) context).responseShareSDK(requestCode);
                        }
                    } else {
                        if (context instanceof BaseARActivity) {
                            ((BaseARActivity) context).showCustomToast();
                        }
                    }
                }

            }
        }).start();

    }

    /**
     * The context is cast without a check, so it must be a BaseARActivity. The fields are set
     * before the capture request, so a worker that resumes afterwards sees this request's
     * settings.
     */
    public void takeScreenshot(String savePath, int requestCode, MXRConstant.UNITY_SHARE_TYPE shareType) {
        this.requestCode = requestCode;
        this.savePath = savePath;
        this.shareType = shareType;

        ((BaseARActivity) context).MsgTakeScreenshot(savePath);
    }

    /**
     * Places the watermark 20 px from the right edge and 10 px from the bottom. A 1080×1920 shot
     * with a mark 200 wide and 80 high draws it at (860, 1830).
     */
    private Bitmap applyWatermark(Bitmap bitmap, Bitmap watermarkBitmap) {
        if (bitmap != null && watermarkBitmap != null) {
            int thisw = bitmap.getWidth(), thish = bitmap.getHeight();
            int bm_bh = watermarkBitmap.getWidth();
            int bm_bw = watermarkBitmap.getHeight();

            Bitmap newbmp = Bitmap.createBitmap(thisw, thish, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(newbmp);
            cv.drawBitmap(bitmap, 0, 0, null);
            cv.drawBitmap(watermarkBitmap, thisw - bm_bh - 20, thish - bm_bw - 10, null);
            cv.save(Canvas.ALL_SAVE_FLAG);
            cv.restore();
            return newbmp;
        } else {
            return null;
        }
    }

}
