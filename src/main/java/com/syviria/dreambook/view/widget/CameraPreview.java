/*
 * Shows a camera preview on its surface and takes one photo at a time. The picture callback
 * decodes the JPEG data, rotates it by the host's orientation and mirrors it for the front camera.
 * It then writes the result to the host's image path. Only after a write with no IOException does
 * it ask the host to finish with its result. The host must be an ImageCaptureActivity; otherwise
 * the photo is dropped.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syviria.dreambook.activity.ImageCaptureActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photo screen's camera preview. takePhoto captures a picture, turns it by the screen's
 * current orientation (mirrored for the front camera), writes it as JPEG to the screen's image
 * path and hands the path back.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Context context;
	private final Camera camera;
	/**
	 * Stays true once a photo has been written.
	 */
	private boolean isTaked = false;
	private boolean taking = false;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.context = context;
		this.camera = camera;
		getHolder().addCallback(this);
	}

	public boolean getIsTaked() {
		return isTaked;
	}

	public void takePhoto() {
		// Ignores taps while a picture is pending, since takePicture must not be called again
		// before its callback arrives.
		if (taking) {
			return;
		}
		taking = true;
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					taking = false;
					savePhoto(data);
				}
			});
		} catch (RuntimeException e) {
			// takePicture throws a RuntimeException when, for example, the preview is not running.
			// Clearing the flag lets a later tap try again.
			taking = false;
			e.printStackTrace();
		}
	}

	private void savePhoto(byte[] data) {
		// A null path or undecodable data also ends here silently, so the host never gets a
		// result.
		if (!(context instanceof ImageCaptureActivity) || data == null) {
			return;
		}
		ImageCaptureActivity activity = (ImageCaptureActivity) context;
		String path = activity.getImagePath();
		if (path == null) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		// Rotation comes first and the mirror second. A front photo at 90 degrees is turned a
		// quarter turn and then flipped left to right.
		matrix.postRotate(activity.getOrientation());
		if (activity.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			matrix.postScale(-1, 1);
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// JPEG at quality 90; isTaked is set only if compress returns without an IOException.
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
			isTaked = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isTaked) {
			activity.finishWithResult();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
