/*
 * Runs a frame animation on the main thread. start posts a runnable that decodes the current image
 * file, shows it on every view, steps the index and reposts itself every FRAME_DELAY milliseconds.
 * stop clears the running flag and removes the pending post.
 */
package com.syviria.dreambook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.List;

/**
 * Plays a sequence of image files as a looping frame animation on the given views.
 */
public class ImageSequenceAnimator {

    private static final long FRAME_DELAY = 100;

    private final List<ImageView> imageViews;
    private final String[] imagePaths;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frameIndex = 0;
    private boolean running = false;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop, so a null or empty path array shows
            // nothing and stops at once.
            if (!running || imagePaths == null || imagePaths.length == 0) {
                return;
            }
            Bitmap frame = BitmapFactory.decodeFile(imagePaths[frameIndex]);
            if (frame != null) {
                for (ImageView view : imageViews) {
                    view.setImageBitmap(frame);
                }
            }
            // The index wraps around, so with 3 paths it goes 0, 1, 2, 0. A frame that fails to
            // decode is skipped, but the index still advances.
            frameIndex = (frameIndex + 1) % imagePaths.length;
            handler.postDelayed(this, FRAME_DELAY);
        }
    };

    public ImageSequenceAnimator(List<ImageView> imageViews, String[] imagePaths) {
        this.imageViews = imageViews;
        this.imagePaths = imagePaths;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(nextFrame);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }
}
