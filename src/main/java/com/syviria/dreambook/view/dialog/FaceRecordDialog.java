/*
 * Runs a full-screen, non-cancelable front-camera recording session. Once the layout's TextureView
 * has a surface, the camera preview starts on it. A tap on the mask view reopens the camera, hands
 * it to a MediaRecorder and records an MP4 to videoPath for at most 60 seconds, while an
 * accelerometer listener keeps rotationDegree current so the recorder's orientation hint follows
 * how the phone is held. Recording ends on a second tap, when the 60-second timer runs out, or on
 * a recorder error, and tapping the root or back view abandons it. On dismissal keepVideo decides
 * the file's fate: kept files go to a BaseARActivity host and all others are deleted, and then the
 * sensor listener, recorder and camera are released.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.view.widget.OvalProgressBar;

import java.io.IOException;

/**
 * 识别人脸录制弹层
 */
public class FaceRecordDialog extends Dialog implements Camera.PreviewCallback,
        SensorEventListener, MediaRecorder.OnErrorListener,
        TextureView.SurfaceTextureListener, View.OnClickListener {

    private Context context = null;

    // 相机
    private Camera camera = null;
    // 当前相机编号
    private int cameraId = 0;
    // 预览区
    private TextureView textureView = null;
    // 视频录制
    private MediaRecorder mediaRecorder = null;
    // 录制提示信息
    private TextView tipView = null;
    // 录制提示信息2
    private TextView tipView2 = null;
    // 录制进度条
    private OvalProgressBar progressBar = null;
    // 获取方向传感器
    private SensorManager sensorManager = null;
    // 是否开启重力感应自动旋转手机
    private boolean autoRotate = true;
    // 预览旋转角度
    private int rotationDegree = 90;

    // 录像文件存储路径
    private String videoPath = null;

    // 是否保留视频文件
    private boolean keepVideo = false;

    // 是否预览缩放
    private boolean previewScaled = true;

    // 录制状态
    private boolean recording = false;

    // 布局父容器
    private View rootView = null;

    // 上一次点击的时间戳
    private long lastClickTime = 0;

    /**
     * 构造函数，初始化主要参数
     * @param context
     * @param outputPath 录像文件存储路径
     */
    public FaceRecordDialog(Context context, String outputPath) {
        // The same style serves as the dialog theme and, a few lines below, as the window
        // animation style.
        super(context, R.style.AR_Operation_theme);
        this.context = context;

        Window window = this.getWindow();
        // A TextureView only renders in a hardware-accelerated window, so the preview area depends
        // on this flag.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setWindowAnimations(R.style.AR_Operation_theme);
        // Window features must be requested before any content is set, which happens later in
        // onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With back and outside taps disabled, the dialog closes only through onClick, the timer's
        // onFinish or a startRecord failure.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        // With a null or empty outputPath, videoPath stays null. Otherwise the current millisecond
        // time is appended with no separator inserted, so outputPath "rec/" at time 12345 gives
        // "rec/12345.mp4".
        if (!TextUtils.isEmpty(outputPath)) {
            this.videoPath = outputPath + System.currentTimeMillis() + ".mp4";
        }

    }

    /**
     * 开启相机
     */
    private Camera findCamera(int facing) {
        // Search for a camera with the given facing
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera camera = null;
        int cameraFacing = facing;
        // cameraId is reset first, so when no camera of the requested facing opens, the fallback
        // to camera 0 below still leaves cameraId matching the opened camera.
        cameraId = 0;
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            // Only the first camera with the matching facing is tried. If opening it throws, the
            // loop still stops and the fallback below applies.
            if (info.facing == cameraFacing) {
                try {
                    camera = Camera.open(i);
                    cameraId = i;
                } catch (Exception e) {
                    camera = null;
                }
                break;
            }
        }
        if (camera != null) {
            // Display orientation is set to 90 only in portrait. Landscape and the fallback camera
            // keep the default orientation.
            if (context.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT)
                camera.setDisplayOrientation(90);
        } else {
            // With no cameras at all, null is returned and openPreview turns that into an
            // exception.
            if (numberOfCameras > 0)
                camera = Camera.open(0);
        }

        return camera;
    }


    /**
     * 初始化展示布局
     */
    private void initViews() {
        rootView = findViewById(R.id.fl_rootview);
        // The root and the mask both route clicks to onClick, where the view id picks the action.
        rootView.setOnClickListener(this);

        findViewById(R.id.iv_mask).setOnClickListener(this);
        tipView = (TextView) findViewById(R.id.tv_face_tip);
        tipView2 = (TextView) findViewById(R.id.tv_face_tip2);

        progressBar = (OvalProgressBar) findViewById(R.id.oval_progressbar);
        textureView = (TextureView) findViewById(R.id.tv_video);
        // Opening the preview waits for onSurfaceTextureAvailable, because the camera needs a
        // SurfaceTexture to draw into.
        textureView.setSurfaceTextureListener(this);

        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // keepVideo is set true only right before the dismiss that follows a finished
                // recording. Every other dismissal deletes the file, and it does so on a
                // background thread so disk work stays off the UI thread.
                if (!keepVideo) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFile(videoPath);
                        }
                    }).start();
                }else {
                    if (context instanceof BaseARActivity) {
                        BaseARActivity activity = (BaseARActivity) context;
                        activity.addCustomButton(videoPath, 6);
                    }
                }
                // This runs on every dismissal path, so the accelerometer listener registered in
                // onCreate and any recorder and camera are freed however the dialog closes.
                sensorManager.unregisterListener(FaceRecordDialog.this);
                releaseAll();
            }

        });

        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    /**
     * 退出对话框
     */
    private void dismissIfShowing() {
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    /**
     * 释放摄像头
     */
    private void releaseCamera() {
        // The lock serializes concurrent release calls. Nulling camera makes any later call do
        // nothing.
        synchronized (this) {
            try {
                if (camera != null) {
                    camera.stopPreview();
                    // The preview callback is cleared before release, so no frame reaches
                    // onPreviewFrame from a released camera.
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                Log.e("DreamBook", "release Exception error.");
            }
        }
    }

    /**
     * 释放录像机
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                // stop throws a RuntimeException when no valid data was recorded, for example when
                // stopped right after start. It is swallowed, and release still runs in finally,
                // so mediaRecorder always ends up null.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                //nothing needs to be done
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * 释放所有资源
     */
    private void releaseAll() {
        // The timer is cancelled only while its running flag is set. RecordTimer.onFinish clears
        // that flag before calling stopRecord, so this block is skipped on the timer path.
        if (recordTimer != null && recordTimer.isRunning()) {
            recordTimer.setRunning(false);
            recordTimer.cancel();
            recordTimer = null;
        }

        // The recorder goes first because it holds the camera given to it through setCamera. The
        // camera is released only after the recorder lets go of it.
        releaseRecorder();
        releaseCamera();
    }

    /**
     * 开始录像
     */
    private void startRecord() {
        try {
            // Removes any earlier file at videoPath before recording into it.
            if (FileUtils.fileExists(videoPath))
                FileUtils.deleteFile(videoPath);

            mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();
            // With previewScaled set to true, openPreview skips rescaling the preview that
            // onSurfaceTextureAvailable already set up, so the preview is restarted here.
            setPreviewScaled(true);
            // openPreview assigns camera itself and throws when none opens, and that exception
            // lands in the catch below.
            camera = openPreview(textureView.getSurfaceTexture());
            camera.startPreview();
            // MediaRecorder requires the camera to be unlocked before setCamera so the recorder
            // can take it over.
            camera.unlock();
            mediaRecorder.setCamera(camera);

            //setup audio source
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //setup video source
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            //set video recording profile (profiles are checked for the opened camera)
            CamcorderProfile profile = null;
            // setProfile needs the audio and video sources already set, hence this order. QVGA is
            // chosen on API level 15 or above when the camera supports it, else CIF if supported,
            // else the camera's lowest quality.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF);
            } else {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            }
            if (profile != null) {
                mediaRecorder.setProfile(profile);
            }

            // set output file
            mediaRecorder.setOutputFile(videoPath);
            // The hint follows the sensor-computed rotation so players show frames upright. The
            // front camera is mirrored, so its hint runs the other way. With auto-rotate off the
            // sensor bands are 90° lower, so they are put back first.
            int hintDegree = autoRotate ? rotationDegree : (rotationDegree + 90) % 360;
            // cameraId was set by findCamera during openPreview, so the facing checked here
            // belongs to the camera handed to the recorder.
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Example: with the phone upright and auto-rotate on, rotationDegree is 90, so the
            // front camera gets hint (360 - 90) % 360 = 270 and a back camera gets 90. With
            // auto-rotate off the sensor gives 0, which the line above restores to 90.
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                mediaRecorder.setOrientationHint((360 - hintDegree) % 360);
            else
                mediaRecorder.setOrientationHint(hintDegree);

            // 注册录音器的错误监听器
            mediaRecorder.setOnErrorListener(this);
            // 准备进行录音
            mediaRecorder.prepare();
            // start recording
            mediaRecorder.start();
            // recording is set only after start succeeds, so a failure in prepare or start leaves
            // it false and the catch below closes the dialog.
            recording = true;

            // 启动计时器(60s)
            recordTimer = new RecordTimer();
            // The countdown begins only once recording has started, and its onFinish ends the
            // recording and keeps the file.
            recordTimer.start();
        } catch (Exception e) {
            Log.e("DreamBook", "startRecord Exception error.");
            // Any failure, including openPreview's missing-camera exception, frees the recorder
            // and camera and closes the dialog.
            releaseAll();
            dismissIfShowing();
        }
    }

    /**
     * 停止录像
     */
    private void stopRecord() {
        // Does nothing unless recording, so a root or back tap before recording just falls through
        // to the dismiss that follows it.
        if (recording) {
            releaseAll();
            recording = false;
        }
    }

    // 录制计时器
    private RecordTimer recordTimer;

    /**
     * Counts down 60 seconds in 1-second ticks, advancing the oval progress bar and ending the
     * recording when time runs out.
     */
    private class RecordTimer extends CountDownTimer
    {
        // 计时是否进行中
        private boolean running = true;

        private RecordTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        public RecordTimer() {
            this(60000, 1000); //计时60秒
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public void onFinish()
        {
            // running is cleared first, so releaseAll (reached through stopRecord) does not cancel
            // this timer from inside its own onFinish. keepVideo is then set before dismiss so
            // onDismiss keeps the file.
            if (running)
                running = false;
            stopRecord();
            keepVideo = true;
            dismissIfShowing();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Progress is the whole elapsed seconds counted from 1. The cast applies to the
            // difference before dividing, so millisUntilFinished 60000 gives 1, and 45500 gives
            // 14500 / 1000 + 1 = 15.
            if (running) {
                if (progressBar != null)
                    progressBar.setmProgressInUiThread((int) (60000 - millisUntilFinished) / 1000 + 1);
            }
        }

    }

    /**
     * Opens the front camera, falling back as findCamera does, attaches it to the given
     * SurfaceTexture and returns it. The preview is started and the view rescaled here only when
     * previewScaled is false, which is the case when called from onSurfaceTextureAvailable.
     */
    public Camera openPreview(SurfaceTexture surface) {
        camera = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (camera == null) {
            throw new RuntimeException("Default camera not available");
        }

        try {
            // setPreviewTexture can throw IOException. It is swallowed and the camera is still
            // returned.
            camera.setPreviewTexture(surface);
            if (!previewScaled) {
                camera.startPreview();
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
                // factor is the preview's width over height as reported by the camera; 640x480
                // gives 1.333.
                float factor = 1.0f * previewSize.width / previewSize.height;

                if (context.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
                    // In portrait the view is stretched vertically by factor over the layout's
                    // height-to-width ratio. A 720x720 layout gives preFactor 1 and scaleY 1.333,
                    // while a layout 720 wide and 960 tall gives scaleY 1.
                    float preFactor = 1.0f * layoutParams.height / layoutParams.width;
                    textureView.setScaleY(factor / preFactor);
                } else {
                    // In landscape the same comparison uses width over height and stretches the
                    // view horizontally.
                    float preFactor = 1.0f * layoutParams.width / layoutParams.height;
                    textureView.setScaleX(factor / preFactor);
                }
            }
        } catch (IOException ioe) {
            //nothing needs to be done
        }

        return camera;
    }

    public void setPreviewScaled(boolean scale) {
        previewScaled = scale;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //nothing needs to be done
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Clicks within 4000 ms of the last accepted click are ignored whichever view sends them,
        // so a stop tap within 4 seconds of the start tap has no effect.
        if ((System.currentTimeMillis() - lastClickTime) < 4000) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();

            int id = v.getId();
            switch (id) {
                case R.id.iv_mask: {
                    // The mask toggles. The first accepted tap hides the tips, frees the preview
                    // camera (startRecord reopens it for the recorder) and starts recording. The
                    // next tap stops, keeps the file and dismisses.
                    if (!recording) {
                        // The root is made unclickable during recording so a tap on it cannot
                        // dismiss with keepVideo false while a recording runs.
                        rootView.setClickable(false);
                        tipView.setVisibility(View.GONE);
                        tipView2.setVisibility(View.GONE);
                        releaseCamera();
                        startRecord();
                    } else {
                        rootView.setClickable(true);
                        stopRecord();
                        keepVideo = true;
                        dismissIfShowing();
                    }
                    break;
                }
                case R.id.fl_rootview:
                case R.id.iv_back:{
                    // A root or back tap stops any recording and dismisses with keepVideo false,
                    // so onDismiss deletes the file.
                    stopRecord();
                    keepVideo = false;
                    dismissIfShowing();
                    break;
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_face_record_layout);
        // initViews looks up views, so it must follow setContentView. The accelerometer listener
        // registered next is removed in onDismiss.
        initViews();

        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // autoRotate picks which rotation bands onSensorChanged writes and how startRecord turns
        // them into a hint.
        autoRotate = ApiClient.isAutoRotate(context);
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        // A recorder error frees the recorder and camera and clears recording, but leaves the
        // dialog open.
        releaseAll();
        recording = false;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Only logs the size of each delivered frame.
        LogUtil.logDebug("DATA:" + bytes.length);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // x and y are accelerometer readings in m/s² along the screen axes. A reading that falls
        // in no band, such as x above 10, leaves rotationDegree as it was.
        float x = event.values[0];
        float y = event.values[1];

        if (autoRotate) {
            // Example: held upright, with x near 0 and y near 9.8, the first test fails on y and
            // the second gives 90. Upside down (y near -9.8) gives 270, x near -9.8 gives 180, and
            // x near 9.8 gives 0.
            if (x <= 5 && x >= -5 && y < -5 && y >= -10) {
                //拍摄纵向倒置、顶部朝上
                rotationDegree = 270;
            } else if (x <= 5 && x >= -5) {
                //拍摄纵向、顶部朝上
                rotationDegree = 90;
            } else if (x < -5 && x >= -10) {
                //拍摄横向、顶部朝左
                rotationDegree = 180;
            } else if (x <= 10 && x > 5) {
                //拍摄横向、顶部朝右
                rotationDegree = 0;
            }
        } else {
            // With auto-rotate off, the same bands give values 90 lower modulo 360 (180, 0, 90,
            // 270), and startRecord adds the 90 back.
            if (x <= 5 && x >= -5 && y < -5 && y >= -10) {
                //拍摄纵向倒置、顶部朝上
                rotationDegree = 180;
            } else if (x <= 5 && x >= -5) {
                //拍摄纵向、顶部朝上
                rotationDegree = 0;
            } else if (x < -5 && x >= -10) {
                //拍摄横向、顶部朝左
                rotationDegree = 90;
            } else if (x <= 10 && x > 5) {
                //拍摄横向、顶部朝右
                rotationDegree = 270;
            }
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        // previewScaled false makes openPreview start the preview and fit the TextureView to the
        // preview's aspect ratio once, when the surface first exists.
        setPreviewScaled(false);
        openPreview(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera drawing into the texture is freed first. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        //nothing needs to be done
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        //nothing needs to be done
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
