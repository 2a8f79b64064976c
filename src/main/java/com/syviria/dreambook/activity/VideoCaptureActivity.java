package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Records a clip of at most 30 seconds. A new recording whose file exists is returned with result
 * code 1 and its path in the "name" extra. The preview and the recorder share the camera field, so
 * each stage releases the camera before another opens it.
 */
public class VideoCaptureActivity extends Activity implements SensorEventListener, MediaRecorder.OnErrorListener, OnClickListener {
    private CameraPreview previewView;
    private SurfaceHolder previewHolder;
    private View switchButton;
    private View shootButton;
    private ImageView countDotView;
    private Button completeButton;
    private TextView countDownText;

    private MediaRecorder recorder;
    private Camera camera;
    private Size pictureSize;
    private Size previewSize;
    private SensorManager sensorManager;
    private RecordCountDownTimer countDownTimer;

    private boolean recording = false;
    private int orientation = 90;
    private String videoPath;
    private boolean retake = false;
    private boolean autoOrientation = true;
    private long lastClickTime = 0;
    private Dialog dialog;

    /**
     * Surface that opens, configures and releases the camera. previewPaused decides whether
     * openCamera binds the camera to this surface and whether release stops the preview.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private int cameraId = CameraInfo.CAMERA_FACING_BACK;
        private boolean previewPaused = true;

        public CameraPreview(Context context) {
            super(context);
            holder = getHolder();
            holder.addCallback(this);
        }

        /**
         * Picks the supported size whose longer side is closest to the view's longer side.
         * Candidates need a longer side of at least 640 and an aspect ratio within 0.1 of the
         * view's. Example: a 1080x1920 view has ratio 0.5625, so 1280x720 passes with a difference
         * of 640. If nothing passes, the closest longer side wins with no ratio or 640 limits. A
         * null or empty list gives null.
         */
        private Size chooseOptimalSize(List<Size> supportedPreviewSizes, int width, int height, boolean isPreviewSize) {
            double ratio = Math.min(width, height) / (double) Math.max(width, height);
            Size optimalSize = null;
            if (supportedPreviewSizes == null) {
                return null;
            }
            double minDifMax = Double.MAX_VALUE;
            for (Size previewSize : supportedPreviewSizes) {
                double previewSizeMin = Math.min(previewSize.width, previewSize.height);
                double previewSizeMax = Math.max(previewSize.width, previewSize.height);

                if (previewSizeMax < 640) {
                    continue;
                }

                // Non-preview sizes are limited by the chosen preview size
                if (!isPreviewSize && previewSizeMax > Math.max(VideoCaptureActivity.this.previewSize.width, VideoCaptureActivity.this.previewSize.height)) {
                    continue;
                }

                if (Math.abs((previewSizeMin / previewSizeMax) - ratio) > 0.1) {
                    continue;
                }

                // The difference is signed, but only its magnitude is compared, so sizes above and
                // below the view compete equally.
                double dif = (previewSizeMax - Math.max(width, height));
                if (Math.abs(dif) < minDifMax) {
                    minDifMax = Math.abs(dif);
                    optimalSize = previewSize;
                }
            }
            if (optimalSize == null) {
                minDifMax = Double.MAX_VALUE;
                for (Size previewSize : supportedPreviewSizes) {
                    double previewSizeMax = Math.max(previewSize.width, previewSize.height);
                    double dif = (previewSizeMax - Math.max(width, height));
                    if (Math.abs(dif) < minDifMax) {
                        minDifMax = Math.abs(dif);
                        optimalSize = previewSize;
                    }
                }
            }
            return optimalSize;
        }

        /**
         * Any failure here is logged and the camera is returned with its old parameters. This
         * includes a null chosen size or a null camera.
         */
        private Camera setCameraParams(Camera camera) {
            try {
                Parameters params = camera.getParameters();
                Size previewSize = computeScaledSize(camera, VideoCaptureActivity.this.previewSize);
                params.setPreviewSize(VideoCaptureActivity.this.previewSize.width, VideoCaptureActivity.this.previewSize.height);
                params.setPictureSize(pictureSize.width, pictureSize.height);
                camera.setParameters(params);
                setLayoutParams(new FrameLayout.LayoutParams(previewSize.width, previewSize.height, Gravity.CENTER));
            } catch (Exception e) {
                Log.e("DreamBook", "setCameraParams Exception error.");
            }
            return camera;
        }

        /**
         * Scales the preview to fill a portrait screen. The preview's height is treated as the
         * on-screen width because the display is rotated 90 degrees. Example: a 720x1280 screen at
         * density 2 gives 1440x2560. A 1280x720 preview leaves 720 spare width against 1280 spare
         * height, so scale = 2560 / 1280 = 2 and the result is 1440 wide, 2560 tall.
         */
        public Size computeScaledSize(Camera camera, Size previewSize) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            VideoCaptureActivity.this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int sreenWidth = outMetrics.widthPixels;
            int sreenHeight = outMetrics.heightPixels;
            float scale = outMetrics.density;
            float scaledWidth = sreenWidth * scale;
            float scaledHeight = sreenHeight * scale;
            if (scaledWidth - previewSize.height > scaledHeight - previewSize.width) {
                scale = scaledWidth / previewSize.height;
            } else {
                scale = scaledHeight / previewSize.width;
            }
            int height = (int) (previewSize.height * scale);
            int width = (int) (previewSize.width * scale);
            // Width and height are passed swapped, so the returned Size is in portrait order for
            // the layout params.
            return camera.new Size(height, width);
        }

        /**
         * Opens the current cameraId rotated for portrait. If attaching the surface fails, the
         * camera is released and null is returned.
         */
        public Camera openCamera(SurfaceHolder holder) {
            Camera camera;
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(90);
            if (!previewPaused) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException exception) {
                    Log.e("DreamBook", "createCamera IOException error.");
                    camera.release();
                    camera = null;
                }
            }
            return camera;
        }

        public SurfaceHolder getSurfaceHolder() {
            return holder;
        }

        /**
         * The preview is stopped only when it is marked running, but a non-null camera is always
         * released. Errors are logged, not rethrown.
         */
        public void release(Camera camera) {
            synchronized (this) {
                if (camera != null) {
                    try {
                        if (!previewPaused) {
                            camera.stopPreview();
                            camera.setPreviewCallback(null);
                        }
                        camera.release();
                    } catch (Exception e) {
                        Log.e("DreamBook", "release Exception error.");
                    }
                }
            }
        }

        public void setPreviewPaused(boolean previewPaused) {
            this.previewPaused = previewPaused;
        }

        public int getCameraId() {
            return cameraId;
        }

        public void switchCamera() {
            int cameraCount = getCameraCount();
            if (cameraCount > 1) {
                // Flips the id between 0 and 1, the back and front camera ids.
                cameraId = 1 - cameraId;
                release(camera);
                camera = Camera.open(cameraId);
                camera.setDisplayOrientation(90);
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException exception) {
                    Log.e("DreamBook", "switchCamera IOException error.");
                }
                setCameraParams(camera);
                camera.startPreview();
            }
        }

        public int getCameraCount() {
            return Camera.getNumberOfCameras();
        }

        /**
         * The flag is cleared first so openCamera binds the new camera to the surface.
         */
        public Camera startCameraPreview() {
            setPreviewPaused(false);
            Camera camera = openCamera(holder);
            setCameraParams(camera);
            camera.startPreview();
            return camera;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Each touch requests autofocus with no completion callback.
            if (camera != null)
                camera.autoFocus(null);
            return super.onTouchEvent(event);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Expects surfaceCreated to have opened the camera already.
            Parameters params = camera.getParameters();
            List<Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) {
                previewSize = chooseOptimalSize(supportedPreviewSizes, width, height, true);
                // Must follow the preview-size pass, because the non-preview pass reads
                // previewSize.
                pictureSize = chooseOptimalSize(params.getSupportedPictureSizes(), width, height, false);
            }
            setCameraParams(camera);
            camera.startPreview();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The flag is cleared before opening so the camera is attached to this holder.
            setPreviewPaused(false);
            camera = openCamera(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            release(camera);
        }
    }

    /**
     * Counts down the 30-second limit in 1-second ticks. On expiry it ends the recording exactly
     * like a manual stop. Clearing isRunning makes late callbacks do nothing.
     */
    private class RecordCountDownTimer extends CountDownTimer {
        /**
         * The leading 00 is literal text; only minutes and seconds come from the remaining
         * milliseconds.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("00:mm:ss", Locale.US);
        private Date date = new Date();
        private boolean isRunning = true;

        public RecordCountDownTimer() {
            this(30 * 1000, 1000);
        }

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The countdown text becomes visible when the timer is created, before start is
            // called.
            countDownText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            if (!isRunning) {
                return;
            }
            isRunning = false;
            countDotView.setVisibility(View.INVISIBLE);
            switchButton.setEnabled(true);
            completeButton.setEnabled(true);
            completeButton.setBackgroundResource(R.drawable.select_btn_confirm);
            AppUtils.getInstance().stopAnimation(shootButton);
            shootButton.setBackgroundResource(R.drawable.btn_shoot);
            // The recorder must stop and release the camera before startCameraPreview reopens it.
            stopRecord();
            dialog = AppUtils2.getInstance().showToast(VideoCaptureActivity.this, getString(R.string.take_video_complete_message), 1000);
            camera = previewView.startCameraPreview();
            countDownText.setVisibility(View.GONE);
            // A retake overwrites the given path and sets no result.
            if (!retake && !TextUtils.isEmpty(videoPath)) {
                if (FileUtils.isFileExist(videoPath)) {
                    Intent intent = new Intent();
                    intent.putExtra("name", videoPath);
                    setResult(1, intent);
                }
            }
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!isRunning) {
                return;
            }
            date.setTime(millisUntilFinished);
            countDownText.setText(dateFormat.format(date));
        }
    }

    /**
     * Deletes any earlier file at videoPath, then reopens the camera for MediaRecorder. The calls
     * follow MediaRecorder's required order: sources, then format and encoders or a profile, then
     * output file, preview surface, prepare and start.
     */
    private void startRecord() {
        try {
            if (FileUtils.isFileExist(videoPath)) {
                FileUtils.deleteFile(videoPath);
            }
            recorder = new MediaRecorder();
            recorder.reset();
            // Paused so openCamera does not attach the surface; the recorder attaches it below.
            previewView.setPreviewPaused(true);
            camera = previewView.openCamera(previewHolder);
            // MediaRecorder can only take the camera once it is unlocked.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Below API 15, default format and encoders are used. Later versions use the QVGA
            // profile, or the low-quality profile when QVGA is missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            } else {
                CamcorderProfile profile;
                // Availability is checked against the back camera id whichever camera is
                // recording.
                if (CamcorderProfile.hasProfile(CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_QVGA)) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA);
                } else {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
                }
                recorder.setProfile(profile);
            }
            recorder.setOutputFile(videoPath);
            recorder.setPreviewDisplay(previewHolder.getSurface());
            // Compensate the orientation hint for the front camera
            if (previewView.getCameraId() != CameraInfo.CAMERA_FACING_BACK && orientation == 90) {
                recorder.setOrientationHint(270);
            } else if (previewView.getCameraId() != CameraInfo.CAMERA_FACING_BACK && orientation == 270) {
                recorder.setOrientationHint(90);
            } else {
                recorder.setOrientationHint(orientation);
            }
            recorder.setOnErrorListener(this);
            recorder.prepare();
            recorder.start();
            recording = true;
            // The timer is created only after recording has started.
            countDownTimer = new RecordCountDownTimer();
            countDownTimer.start();
        } catch (Exception e) {
            Log.e("DreamBook", "startRecord Exception error.");
            if (recorder != null) {
                if (recording) {
                    recorder.stop();
                }
                recorder.release();
                recorder = null;
            }
            recording = false;
            previewView.release(camera);
            countDotView.setVisibility(View.INVISIBLE);
            switchButton.setEnabled(true);
            AppUtils.getInstance().stopAnimation(shootButton);
            shootButton.setBackgroundResource(R.drawable.btn_shoot);
            Toast.makeText(this, getString(R.string.take_video_failure_message), Toast.LENGTH_SHORT).show();
            try {
                camera = previewView.startCameraPreview();
            } catch (Exception ex) {
                Log.e("DreamBook", "startRecord preview Exception error.");
            }
            return;
        }
    }

    /**
     * Does nothing unless a recording is in progress, so every exit path can call it.
     */
    private void stopRecord() {
        if (recording && recorder != null) {
            recorder.stop();
            recorder.release();
            previewView.release(camera);
            recorder = null;
            recording = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Ignore clicks within 3 seconds of the previous one
        if ((System.currentTimeMillis() - lastClickTime < 3000L)) {
            return;
        }
        // The 3-second window covers every button, including stop and cancel.
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_camera_switch:
                previewView.switchCamera();
                break;
            case R.id.iv_camera_shoot:
                if (!recording) {
                    countDotView.setVisibility(View.VISIBLE);
                    switchButton.setEnabled(false);
                    shootButton.setBackgroundResource(R.drawable.animation_record_video);
                    AppUtils.getInstance().startAnimation(shootButton);
                    // The preview camera is released first because startRecord opens the camera
                    // again.
                    previewView.release(camera);
                    startRecord();
                } else {
                    countDotView.setVisibility(View.INVISIBLE);
                    switchButton.setEnabled(true);
                    AppUtils.getInstance().stopAnimation(shootButton);
                    shootButton.setBackgroundResource(R.drawable.select_btn_video_record_stop);

                    // Cleared before cancel so any pending onFinish or onTick returns at once.
                    if (countDownTimer != null && countDownTimer.isRunning()) {
                        countDownTimer.setRunning(false);
                        countDownTimer.cancel();
                    }
                    stopRecord();
                    dialog = AppUtils2.getInstance().showToast(VideoCaptureActivity.this, getString(R.string.take_video_complete_message), 1000);
                    camera = previewView.startCameraPreview();
                    if (!retake && !TextUtils.isEmpty(videoPath)) {
                        if (FileUtils.isFileExist(videoPath)) {
                            Intent intent = new Intent();
                            intent.putExtra("name", videoPath);
                            setResult(1, intent);
                        }
                    }
                    finish();
                }
                break;
            case R.id.btn_camera_complete:
                break;
            case R.id.btn_camera_cancel:
                AppUtils.getInstance().stopAnimation(shootButton);
                shootButton.setBackgroundResource(R.drawable.btn_shoot);
                if (countDownTimer != null && countDownTimer.isRunning()) {
                    countDownTimer.setRunning(false);
                    countDownTimer.cancel();
                }
                stopRecord();
                // A retake keeps the file at the given path. Only a new recording's file is
                // deleted, on a background thread.
                if (!retake) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFile(videoPath);
                        }
                    }).start();
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture_layout);
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_camera_view);
        previewView = new CameraPreview(this);
        previewHolder = previewView.getSurfaceHolder();
        previewHolder.setFormat(PixelFormat.TRANSLUCENT);
        container.addView(previewView);

        switchButton = findViewById(R.id.iv_camera_switch);
        shootButton = findViewById(R.id.iv_camera_shoot);
        countDotView = (ImageView) findViewById(R.id.iv_count_dot);
        completeButton = (Button) findViewById(R.id.btn_camera_complete);
        completeButton.setEnabled(false);
        View cancelButton = findViewById(R.id.btn_camera_cancel);

        countDownText = (TextView) findViewById(R.id.tv_down_count);

        switchButton.setOnClickListener(this);
        shootButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Accelerometer readings feed the orientation hint; the listener is removed in onDestroy.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Chooses which of the two orientation tables onSensorChanged uses.
        autoOrientation = ApiClient.isAutoOrientation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        boolean autoRecording = false;
        if (getApplication() instanceof MainApplication) {
            MainApplication app = (MainApplication) getApplication();
            autoRecording = app.isCacheReady();
        }
        // Starts mclCamera again when the application reports auto recording and it is not already
        // working.
        if (autoRecording) {
            if (!mclCamera.isCameraWorking()) {
                mclCamera.getInstance(this).Start();
            }
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.setRunning(false);
            countDownTimer.cancel();
        }
        stopRecord();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Releases the recorder and camera and restarts the preview. The activity stays open after
        // a recording error.
        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.setRunning(false);
            countDownTimer.cancel();
        }
        recorder.stop();
        recorder.release();
        previewView.release(camera);
        camera = previewView.startCameraPreview();
        recorder = null;
        recording = false;
        Toast.makeText(this, getString(R.string.take_video_failure_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * Maps accelerometer x and y (about -10 to 10) to an orientation hint in degrees. Readings
     * outside every range keep the previous value. Upright (x near 0, y near +9.8) gives 90,
     * upside down gives 270, x near -9.8 gives 180 and x near +9.8 gives 0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        if (autoOrientation) {
            if (x <= 5 && x >= -5 && y < -5 && y >= -10) {
                orientation = 270;
            } else if (x <= 5 && x >= -5) {
                orientation = 90;
            } else if (x < -5 && x >= -10) {
                orientation = 180;
            } else if (x <= 10 && x > 5) {
                orientation = 0;
            }
        } else {
            // With autoOrientation off, each result is 90 degrees less than in the table above.
            if (x <= 5 && x >= -5 && y < -5 && y >= -10) {
                orientation = 180;
            } else if (x <= 5 && x >= -5) {
                orientation = 0;
            } else if (x < -5 && x >= -10) {
                orientation = 90;
            } else if (x <= 10 && x > 5) {
                orientation = 270;
            }
        }
    }

    /**
     * Runs on every start, so coming back to the activity picks a new file name for a new
     * recording.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            String retakePath = intent.getStringExtra("vedioRetakePath");
            if (!TextUtils.isEmpty(retakePath)) {
                videoPath = retakePath;
                retake = true;
            } else {
                String path = intent.getStringExtra("path");
                if (path != null) {
                    // No separator is inserted. A "path" of "dir/" gives dir/<millis>.mp4.
                    videoPath = path + System.currentTimeMillis() + ".mp4";
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
