/*
 * Displays a camera preview on this SurfaceView, registering itself as its holder's callback so
 * that the surface lifecycle drives the camera. Creating the surface attaches it as the preview
 * display; each size or format change stops the preview, rotates it 90 degrees, reattaches the
 * display and frame callback, restarts it and issues one autofocus request. Destroying the surface
 * leaves the camera as it is.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows a camera's preview and, while it runs, hands its frames to the preview callback and keeps
 * it focusing through the autofocus callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change without a surface has nothing to show the preview on, so the camera is left
        // untouched.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped first so orientation, display and callback are set on a
            // stopped camera before it starts again.
            camera.stopPreview();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Autofocus is requested after startPreview because it needs a running preview; each
            // surface change asks for one focus pass.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
