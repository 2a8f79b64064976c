/*
 * Shows one media item inside a FrameLayout: an inflated layout holds a zoomable PhotoView for
 * pictures, plus a SurfaceView, a start button and a top ImageView for video. The MediaPlayer
 * follows the surface's life. surfaceCreated builds a player if none exists, loads mUri into it
 * and seeks to mCurrentPosition; surfaceDestroyed saves the position and releases the player.
 * Clicks are passed to the owning ImageShowDialog, which starts playback and toggles its toolbar,
 * so the dialog and mUri must be set before the surface appears.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.view.dialog.ImageShowDialog;

import uk.co.senab.photoview.PhotoView;

public class MediaPreviewView extends FrameLayout implements
        SurfaceHolder.Callback, View.OnClickListener {

    private Context context;
    private Uri mUri;
    private ImageView mMainStartView;
    private ImageView mTopView;
    private PhotoView mPhotoView;
    private SurfaceView mSurfaceView;

    private SurfaceHolder mSurfaceHolder;
    /**
     * Null after releasePlayer or surfaceDestroyed until the next surfaceCreated, so the getter
     * can return null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Playback offset in milliseconds. surfaceDestroyed and setCurrentPosition write it and only
     * surfaceCreated reads it, so it starts at 0 and a recreated surface resumes from the last
     * saved point.
     */
    private int mCurrentPosition;
    private ImageShowDialog mImageShowDialog;

    public MediaPreviewView(Context context, ImageShowDialog imageShowDialog) {
        super(context);
        this.context = context;
        this.mImageShowDialog = imageShowDialog;
        initView();
    }

    public MediaPreviewView(Context context, ImageShowDialog imageShowDialog,
            Uri mUri) {
        super(context);
        this.context = context;
        this.mImageShowDialog = imageShowDialog;
        this.mUri = mUri;
        initView();
    }

    /**
     * Inflated with no parent and then added, so fill-parent params are set by hand; the child
     * lookups below find their views only because addView has put the layout under this view.
     * Registering the holder callback is what ties the player to the surface.
     */
    private void initView() {
        // A player made here gets no completion listener from the dialog; only one made in
        // surfaceCreated does.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        View view = View.inflate(getContext(), R.layout.photo_view_layout, null);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(view);

        mSurfaceView = (SurfaceView) findViewById(R.id.vv_content);
        mPhotoView = (PhotoView) findViewById(R.id.my_photo_view);
        mMainStartView = (ImageView) findViewById(R.id.main_start_play);
        mTopView = (ImageView) findViewById(R.id.top_view);
        mSurfaceView.setOnClickListener(this);
        mMainStartView.setOnClickListener(this);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    /**
     * Acts only while playing. Seeking to 0 rewinds the player but leaves mCurrentPosition
     * untouched, so a later surface recreation still seeks to the saved offset.
     */
    public void pausePlayback() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * Nulling the field makes later calls skip it and lets surfaceCreated build a fresh player.
     */
    public void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public ImageView getmMainStartView() {
        return mMainStartView;
    }

    public MediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }

    public PhotoView getmPhotoView() {
        return mPhotoView;
    }

    public SurfaceView getmSurfaceView() {
        return mSurfaceView;
    }

    public ImageView getmTopView() {
        return mTopView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.main_start_play:
                // Making the surface visible lets its surface be created, and surfaceCreated is
                // where the player gets prepared.
                mSurfaceView.setVisibility(View.VISIBLE);
                mTopView.setVisibility(View.GONE);
                mImageShowDialog.startVideo();
                break;
            // Taps on the video surface only toggle the dialog's toolbar; clicks on any other view
            // are ignored.
            case R.id.vv_content:
                mImageShowDialog.toggleToolbar();
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mImageShowDialog.setCompletionListener(mMediaPlayer);
        }

        try {
            // reset puts a reused player back to idle, so setDataSource is legal again. prepare
            // blocks, and seekTo restores the position saved in surfaceDestroyed or given to
            // setCurrentPosition. Any failure leaves the player unprepared and is logged.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(context, mUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepare();
            mMediaPlayer.seekTo(mCurrentPosition);
        } catch (Exception e) {
            Log.e("MediaPreviewView", "Failed to prepare media player", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        if (mMediaPlayer != null) {
            // Read before stop and release, since a released player can no longer report its
            // position.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Takes effect only at the next surfaceCreated, which seeks to it.
     */
    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    public void setmImageShowDialog(ImageShowDialog mImageShowDialog) {
        this.mImageShowDialog = mImageShowDialog;
    }

    public void setmSurfaceView(SurfaceView mSurfaceView) {
        this.mSurfaceView = mSurfaceView;
    }

    public void setmTopView(ImageView mTopView) {
        this.mTopView = mTopView;
    }

    public void setmUri(Uri mUri) {
        this.mUri = mUri;
    }
}
