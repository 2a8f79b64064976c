package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.model.Size;

/**
 * Plays a user's face-record video on the page, at the place of the button that was tapped, in
 * the face-record layer. When the video ends the reader hides it again.
 */
public class FaceRecordView {

	private final Context context;
	private final FrameLayout parent;
	private final Size contentSize;
	private VideoView videoView;

	public FaceRecordView(Context context, FrameLayout parent, Size contentSize) {
		this.context = context;
		this.parent = parent;
		this.contentSize = contentSize;
	}

	/** Places the video's top left corner at (x, y) in the page. */
	public void showAt(float x, float y) {
		if (parent == null) {
			return;
		}
		if (videoView == null) {
			videoView = new VideoView(context);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (context instanceof BaseARActivity) {
						((BaseARActivity) context).stopFaceRecrodVideoIfNeeded(false);
					} else {
						hideFaceRecord(false);
					}
				}
			});
			parent.addView(videoView);
		}
		int width = contentSize != null && contentSize.getWidth() > 0 ? contentSize.getWidth() / 3
				: FrameLayout.LayoutParams.WRAP_CONTENT;
		int height = width > 0 ? width * 4 / 3 : FrameLayout.LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = (int) x;
		params.topMargin = (int) y;
		videoView.setLayoutParams(params);
		videoView.setVisibility(View.VISIBLE);
	}

	public void playVideo(String path) {
		if (videoView == null) {
			return;
		}
		videoView.setVideoPath(path);
		videoView.start();
	}

	/** Stops the video; the layer stays visible only when visible is true. */
	public void hideFaceRecord(boolean visible) {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
		}
		if (parent != null) {
			parent.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
