package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.widget.CameraPreview;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Camera screen that captures one photo into imagePath. An accelerometer listener keeps
 * orientation up to date for the saved image.
 */
public class ImageCaptureActivity extends Activity implements SensorEventListener, View.OnClickListener {

    private Button btnComplete;
    private Camera camera; // the camera we're working with
    private SensorManager sensorManager;
    private FrameLayout previewContainer;
    private CameraPreview preview;
    private String imagePath; // image path save of after took photo
    private int cameraId; // the camera id
    private boolean isRetake = false; // retake the image
    private boolean autoRotate = true; // auto rotate or not
    private int orientation = 90; // image rotate degree
    private long lastClickTime = 0;
    private Dialog loadingDialog;

    public int getCameraId() {
        return cameraId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns imagePath under "name" with RESULT_FIRST_USER only for a fresh capture that has a
     * path. In retake mode, or with no path, it finishes with no result set.
     */
    public void finishWithResult() {
        if (!isRetake && !TextUtils.isEmpty(imagePath)) {
            final Intent result = new Intent();
            result.putExtra("name", imagePath);
            setResult(RESULT_FIRST_USER, result);
        }
        finish();
    }

    /**
     * A photo is taken only after focus succeeds; a failed focus takes nothing.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success)
                preview.takePhoto();
        }
    };

    /**
     * Opens the first camera whose facing equals id, a CameraInfo.CAMERA_FACING_* value. Returns
     * null when none matches or the open throws. The preview display is turned 90 degrees.
     */
    private Camera openCamera(int id) {
        int numCam = Camera.getNumberOfCameras();
        Camera cam = null;

        for (int i = 0; i < numCam; i++) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);
            if (ci.facing == id) {
                try {
                    cam = Camera.open(i);
                } catch (Exception e) {
                }
                // Stops at the first matching camera even when its open failed, so another camera
                // with the same facing is never tried.
                break;
            }
        }
        if (cam != null)
            cam.setDisplayOrientation(90);
        return cam;
    }

    private void initViews() {
        final View btnCameraSwitch = findViewById(R.id.iv_camera_switch);
        final View btnTake = findViewById(R.id.iv_camera_take);
        btnComplete = (Button) findViewById(R.id.btn_camera_complete);
        // disable the complete btn before take photo
        btnComplete.setEnabled(false);
        final View btnCancel = findViewById(R.id.btn_camera_cancel);

        btnCameraSwitch.setOnClickListener(this);
        btnTake.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

    }

    /**
     * The container is emptied first so only one preview, bound to the current camera, is
     * attached.
     */
    private void setupPreview() {
        preview = new CameraPreview(this, camera);
        previewContainer.removeAllViews();
        previewContainer.addView(preview);
    }

    /**
     * The held camera is released before the other facing is opened. If that facing has no camera,
     * the activity finishes.
     */
    private synchronized void switchCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }

        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        else
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

        camera = openCamera(cameraId);

        if (camera == null) {
            finish();
            return;
        }

        setupPreview();
    }

    /**
     * release the camera
     */
    private synchronized void releaseCamera() {
        try {
            if (camera != null) {
                // Preview stops and callbacks are cleared before release. Nulling camera makes a
                // second call a no-op.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Log.e("DreamBook", "release Exception error.");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Clicks within 800 ms of the last accepted one are dropped: taps at 1000 and 1500 ms run
        // only the first.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.iv_camera_switch:
                switchCamera();
                break;
            case R.id.iv_camera_take:
                final Camera.Parameters mParameters = camera.getParameters();
                final List<String> focusModes = mParameters.getSupportedFocusModes();
                if (preview != null) {
                    // with "continuous-picture" the camera focuses by itself, take the photo directly
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        preview.takePhoto();
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(autoFocusCallback);
                    } else {
                        preview.takePhoto();
                    }
                }
                loadingDialog = AppUtils2.getInstance().showToast(this, getString(R.string.take_image_complete_message), 1000);
                break;
            case R.id.btn_camera_complete:
                break;
            case R.id.btn_camera_cancel:
                // The captured file is deleted on a background thread, and only when preview
                // reports a photo was taken.
                if (preview.getIsTaked()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFile(imagePath);
                        }
                    }).start();
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_capture_layout);

        previewContainer = (FrameLayout) this
                .findViewById(R.id.fl_camera_view);

        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        camera = openCamera(cameraId);

        // Without a camera the screen cannot work, so it closes before the views and sensor are
        // set up.
        if (camera == null) {
            finish();
            return;
        }

        initViews();
        setupPreview();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        autoRotate = ApiClient.isAutoRotate(this);

        final Intent intent = getIntent();

        if (intent != null) {
            // retake
            final String retakePath = intent.getStringExtra("imageRetakePath");
            // A retake path takes priority over "path" and is reused as is. Returning here skips
            // building a timestamped name.
            if (!TextUtils.isEmpty(retakePath)) {
                imagePath = retakePath;
                isRetake = true;
                return;
            }
            final String path = intent.getStringExtra("path");
            if (!TextUtils.isEmpty(path)) {
                // The name is path + current millis + ".jpg", so path must end with its own
                // separator: "/img/" gives "/img/123456789.jpg".
                imagePath = path + System.currentTimeMillis() + ".jpg";
            }
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // mclCamera is restarted only when MainApplication reports its cache ready and mclCamera
        // is idle. releaseCamera has already run, so this screen no longer holds a camera.
        boolean isInteractive = getApplication() instanceof MainApplication
                && ((MainApplication) getApplication()).isCacheReady();

        if (isInteractive) {
            if (!mclCamera.isCameraWorking()) {
                mclCamera.getInstance(this).Start();
            }
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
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

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Thresholds on gravity (about ±10) pick four postures. When x is in [-5,5] and y is in
        // [-10,-5), the result is 270. Any other x in [-5,5] gives 90, x in [-10,-5) gives 180 and
        // x in (5,10] gives 0. Without autoRotate each value is 90 less, mod 360. Readings outside
        // these ranges, such as x=11, keep the last orientation.
        final float x = event.values[0];
        final float y = event.values[1];
        if (autoRotate) {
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

    @Override
    protected void onStart() {
        super.onStart();
    }
}
