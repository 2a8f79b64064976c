/*
 * Plays a video, given by a URI string or a raw resource id, in a full-screen dialog that draws
 * onto a TextureView and can play only a window of the video between startOffset and endPosition.
 * Once onCreate has built the views, onSurfaceTextureAvailable creates and prepares the
 * MediaPlayer, computes playRange and seeks to the start, and playback begins when that seek
 * completes. A Timer on its own thread posts ticks to progressHandler, which maps the player
 * position onto the seek bar and closes the dialog once endPosition is reached. Every dismissal
 * runs releasePlayer, which hands control back to a BaseARActivity host and frees the player.
 */
package com.syviria.dreambook.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.util.AppUtils2;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoPlayerDialog extends Dialog implements TextureView.SurfaceTextureListener, View.OnClickListener {

    private Uri videoUri = null;
    private TextureView textureView = null;
    private View rootView = null;
    private String videoPath = null;
    private Context ownerContext = null;
    private SeekBar seekBar = null;
    private ImageView playPauseButton = null;
    private boolean playbackActive = true;
    private Timer progressTimer = null;
    private int screenWidth = 0, screenHeight = 0;
    private boolean completedFlag = false;
    private MediaPlayer mediaPlayer = null;
    /**
     * End of the play window in milliseconds; -1 means play to the end of the video.
     */
    private float endPosition;
    /**
     * Start of the play window in milliseconds; also the point the player seeks to before playback
     * starts.
     */
    private float startOffset;
    /**
     * Length of the play window in milliseconds, set once the duration is known; the seek bar maps
     * its 0..maxProgress range onto this span.
     */
    private float playRange;
    private boolean bookMode;
    private int collectionType;
    /**
     * Set when playback reaches the end of the window or the video; releasePlayer only saves
     * reading progress when this is true, and onWindowFocusChanged stops dismissing once it is
     * set.
     */
    private boolean playbackEnded = false;
    private final int seekStep = 10;
    private int maxProgress;
    /**
     * Set by the back button so the completion listener does not mark a user exit as a finished
     * playback.
     */
    private boolean closedByUser;
    /**
     * Holds the rotation the next tap on iv_rotation will apply, not the one currently shown.
     */
    private int rotation;
    private View headView = null;
    private View footerView = null;
    private final int initialMode = 1;

    /**
     * Chains through the (Context, String, boolean) constructor with bookMode false, so the root
     * gets a black background; videoResId is assigned after chaining and replaces the -1 default.
     */
    public VideoPlayerDialog(Context context, int videoResId, boolean showHeadView) {
        this(context, null, false);
        this.videoResId = videoResId;
        this.showHeadView = showHeadView;
    }

    /**
     * Chains with bookMode true and then overrides the play window and the collection type used
     * when recording the exit.
     */
    public VideoPlayerDialog(Context context, String path, float startOffset, float endPosition, int collectionType) {
        this(context, path, true);
        this.startOffset = startOffset;
        this.endPosition = endPosition;
        this.collectionType = collectionType;
    }

    /**
     * The display size is read once here, so the layout math in getLayoutParm and the rotation
     * code uses the size at construction time.
     */
    public VideoPlayerDialog(Context context, String path) {
        super(context, R.style.Dialog_Transparent);
        startOffset = 0;
        endPosition = -1;
        playRange = 0;
        maxProgress = 0;
        videoResId = -1;
        showHeadView = true;
        closedByUser = false;
        rotation = 90;
        bookMode = true;
        collectionType = 0;
        this.ownerContext = context;
        this.videoPath = path;
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public VideoPlayerDialog(Context context, String path, int collectionType) {
        super(context, R.style.Dialog_Transparent);
        startOffset = 0;
        endPosition = -1;
        playRange = 0;
        maxProgress = 0;
        videoResId = -1;
        showHeadView = true;
        closedByUser = false;
        rotation = 90;
        bookMode = true;
        this.collectionType = 0;
        this.ownerContext = context;
        this.videoPath = path;
        this.collectionType = collectionType;
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public VideoPlayerDialog(Context context, String path, boolean bookMode) {
        this(context, path);
        this.bookMode = bookMode;
    }

    private int videoResId;
    private boolean showHeadView;

    /**
     * Fits the video into the screen while keeping its aspect ratio; with revise true the screen
     * axes are swapped for a view turned 90 or 270 degrees. On a 1080x1920 screen a 1920x1080
     * video gives widthRatio 0.5625 and heightRatio about 1.78, so the result is MATCH_PARENT wide
     * and 1080*0.5625 = 607 high, centred.
     */
    private FrameLayout.LayoutParams getLayoutParm(int width, int height, boolean revise) {
        float widthRatio = 1.0f, heightRatio = 1.0f;
        if (!revise) {
            widthRatio = (float) screenWidth / width;
            heightRatio = (float) screenHeight / height;
        } else {
            widthRatio = (float) screenHeight / width;
            heightRatio = (float) screenWidth / height;
        }
        // The smaller ratio decides which side fills the screen; the other side is scaled by that
        // same ratio, so the picture is not distorted.
        if (widthRatio < heightRatio) {
            FrameLayout.LayoutParams laParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (height * widthRatio));
            laParam.gravity = Gravity.CENTER;
            return laParam;
        } else {
            FrameLayout.LayoutParams laParam = new FrameLayout.LayoutParams((int) (width * heightRatio), FrameLayout.LayoutParams.MATCH_PARENT);
            laParam.gravity = Gravity.CENTER;
            return laParam;
        }
    }

    /**
     * Must run after setContentView because every findViewById here relies on the dialog layout;
     * it also registers the surface listener that starts playback.
     */
    private void initViews() {
        if (!TextUtils.isEmpty(videoPath)) {
            videoUri = Uri.parse(videoPath);
        }
        rootView = findViewById(R.id.fl_rootview);
        if (!bookMode) {
            rootView.setBackgroundColor(ownerContext.getResources().getColor(R.color.black));
        }
        rootView.setOnClickListener(this);
        textureView = (TextureView) findViewById(R.id.vv_content);
        textureView.setSurfaceTextureListener(this);
        //headView
        headView = findViewById(R.id.ll_head_view);
        headView.setOnClickListener(VideoPlayerDialog.this);
        if (!showHeadView) {
            headView.setVisibility(View.GONE);
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        //footer
        footerView = findViewById(R.id.ll_video_footer);
        footerView.setOnClickListener(VideoPlayerDialog.this);
        findViewById(R.id.iv_rotation).setOnClickListener(VideoPlayerDialog.this);
        seekBar = (SeekBar) findViewById(R.id.skb_video);
        // Cached so the progress mapping in the listener and in progressHandler uses the bar's own
        // maximum.
        maxProgress = seekBar.getMax();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag while the play button has paused playback leaves the video paused;
                // otherwise releasing the thumb resumes it.
                if (!playbackActive || mediaPlayer == null) {
                    return;
                }
                if (!mediaPlayer.isPlaying() && seekBar.getProgress() <= maxProgress) {
                    mediaPlayer.start();
                    startProgressTimer();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                if (textureView == null || mediaPlayer == null) {
                    seekBar.setProgress(0);
                    return;
                }
                // 跳转视频
                int newPosition = (int) (playRange * progress / maxProgress + startOffset);
                mediaPlayer.seekTo(newPosition);
                // Playback is paused while the user drags so timer ticks don't move the thumb
                // back; onStopTrackingTouch restarts it.
                if (mediaPlayer.isPlaying()) {
                    stopProgressTimer();
                    mediaPlayer.pause();
                }
                // Dragging to 100 records the same collection type as the back button does (0
                // gives content type 3, 1 gives enjoy type 1, 2 gives enjoy type 0).
                if (progress == 100) {
                    if (collectionType == 0) {
                        CollectionManager.getInstance().recordContentType(3);
                    } else if (collectionType == 1) {
                        CollectionManager.getInstance().recordEnjoyType(1);
                    } else if (collectionType == 2) {
                        CollectionManager.getInstance().recordEnjoyType(0);
                    }
                }
            }
        });
        playPauseButton = (ImageView) findViewById(R.id.iv_start_pause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setBackgroundResource(R.drawable.select_btn_pause);
        // Tying release to dismissal means every close path, whether back button, end of video,
        // error or focus loss, cleans up the player.
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                releasePlayer();
            }
        });
    }

    /**
     * Returns false and shows an error toast when the window is empty or starts past the video;
     * otherwise seeks to startOffset, and playback begins only when that seek completes.
     */
    private boolean seekToStartPosition(Context context, float startOffset, float endPosition, float duration, MediaPlayer mp) {
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // The listener removes itself before starting playback, so later seeks from the
                // seek bar do not restart a paused video.
                mp.setOnSeekCompleteListener(null);
                mp.start();
            }
        });
        // With no end set, a start exactly equal to the duration still passes; with an end set,
        // start must be strictly below it.
        if ((endPosition == -1 && startOffset > duration) || (endPosition != -1 && startOffset >= endPosition)) {
            AppUtils2.getInstance().showCustomToast(context, context.getResources().getString(R.string.vedio_error), 2000);
            return false;
        }
        mp.seekTo((int) startOffset);
        return true;
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Always cancels any running timer first, so repeated calls from the play button or seek bar
     * never leave two timers posting ticks.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task keeps running while paused but stops posting ticks, so the bar stays
                // where it is.
                if (!playbackActive) return;
                progressHandler.sendEmptyMessage(1);
            }
        };
        // First tick after 5 ms, then one every 10 ms; the task runs on the Timer thread, so the
        // UI work is handed to progressHandler.
        progressTimer.schedule(timerTask, 5, 10);
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds the dialog, where the seek bar can be updated.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg == null)
                return;
            switch (msg.what) {
                case 1:
                    if (mediaPlayer == null)
                        return;
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // Rounds the position inside the window to bar units: with position 20000,
                    // startOffset 5000, playRange 60000 and maxProgress 100, the value is 0.5 + 25
                    // = 25.5, which becomes 25.
                    seekBar.setProgress((int) (0.5 + maxProgress * (currentPosition - startOffset) / playRange));
                    // Playing past an explicit end counts as a finished playback, the same as the
                    // completion callback.
                    if (endPosition != -1 && currentPosition >= endPosition) {
                        playbackEnded = true;
                        dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing when the head view is hidden by configuration, so a dialog built without it
     * never shows either bar; otherwise both bars flip visibility on each tap.
     */
    private void toggleControls() {
        if (headView == null || footerView == null || !showHeadView) {
            return;
        }
        if (headView.getVisibility() != View.VISIBLE) {
            headView.setVisibility(View.VISIBLE);
        } else {
            headView.setVisibility(View.GONE);
        }
        if (footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    // 退出时
    private void releasePlayer() {
        // The host activity is reset and resumed on every close, but reading progress and read
        // time are saved only when playback finished.
        if (ownerContext instanceof BaseARActivity) {
            BaseARActivity baseARActivity = ((BaseARActivity) ownerContext);
            baseARActivity.resetState();
            baseARActivity.resumeUnity();
            if (bookMode && baseARActivity.isOnlineRead()) {
                baseARActivity.MsgEnableWordRecognitionEvent();
            }
            if (playbackEnded) {
                baseARActivity.saveHotPointAndReadPercent();
                baseARActivity.addReadTime();
            }
        }
        stopProgressTimer();
        // The player is paused, stopped and released, then cleared so later ticks and clicks see
        // null and return early.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 延迟消失
    private void hideControlsDelayed() {
        // Posted on progressHandler, so the hide runs on the UI thread after 5000 ms.
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (headView.getVisibility() == View.VISIBLE) {
                    headView.setVisibility(View.GONE);
                }
                if (footerView.getVisibility() == View.VISIBLE) {
                    footerView.setVisibility(View.GONE);
                }
            }
        }, 5000);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.fl_rootview:
                toggleControls();
                hideControlsDelayed();
                break;
            case R.id.iv_start_pause:
                if (mediaPlayer == null) {
                    break;
                }
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.select_btn_continue);
                    mediaPlayer.pause();
                    // Clearing playbackActive stops progress ticks and keeps onStopTrackingTouch
                    // from resuming after a drag.
                    playbackActive = false;
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.select_btn_pause);
                    mediaPlayer.start();
                    // The timer is restarted on resume, since a seek-bar drag may have cancelled
                    // it.
                    startProgressTimer();
                    playbackActive = true;
                }
                break;
            case R.id.iv_back:
                if (collectionType == 0) {
                    CollectionManager.getInstance().recordContentType(3);
                } else if (collectionType == 1) {
                    CollectionManager.getInstance().recordEnjoyType(1);
                } else if (collectionType == 2) {
                    CollectionManager.getInstance().recordEnjoyType(0);
                }
                // Marked before dismiss so a completion callback arriving during teardown does not
                // count as a finished playback.
                closedByUser = true;
                dismiss();
                break;
            case R.id.iv_rotation:
                switch (rotation) {
                    case 90:
                        // For 90 and 270 the root takes the swapped size and is shifted so that,
                        // after rotating about its centre, it covers the screen. On a 1080x1920
                        // screen the root is 1920x1080 and moves by -420 in x and +420 in y.
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                        rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                        rootView.setTranslationY((screenHeight - screenWidth) / 2);
                        rootView.setRotation(90);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(getLayoutParm(mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), true));
                        }
                        break;
                    case 180:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                        rootView.setTranslationX(0);
                        rootView.setTranslationY(0);
                        rootView.setRotation(180);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(getLayoutParm(mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), false));
                        }
                        break;
                    case 270:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                        rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                        rootView.setTranslationY((screenHeight - screenWidth) / 2);
                        rootView.setRotation(270);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(getLayoutParm(mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), true));
                        }
                        break;
                    default:
                        rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                        rootView.setTranslationX(0);
                        rootView.setTranslationY(0);
                        rootView.setRotation(0);
                        if (textureView != null && mediaPlayer != null) {
                            textureView.setLayoutParams(getLayoutParm(mediaPlayer.getVideoWidth(),
                                    mediaPlayer.getVideoHeight(), false));
                        }
                        break;
                }
                // Advances through 90, 180, 270 and 0 and wraps, so four taps bring the view back
                // to its starting orientation.
                rotation = (rotation + 90) % 360;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_show_layout);
        playbackActive = true;
        initViews();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Prefers the URI; the resource id is used only when no path was given and the id is
        // positive.
        Surface vs = new Surface(surface);
        try {
            if (videoUri != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(ownerContext, videoUri);
                mediaPlayer.setSurface(vs);
                // prepare is synchronous, so the duration and video size read below are available
                // straight away.
                mediaPlayer.prepare();
            } else if (videoResId > 0) {
                mediaPlayer = MediaPlayer.create(ownerContext, videoResId);
                mediaPlayer.setSurface(vs);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (closedByUser)
                        return;
                    playbackEnded = true;
                    dismiss();
                }
            });
            int duration = mediaPlayer.getDuration();
            // Without an end, or with one past the duration, the window runs to the end: with
            // duration 90000 and startOffset 5000 playRange is 85000; with endPosition 65000 it is
            // 60000.
            playRange = (endPosition == -1 || endPosition > duration) ? duration - startOffset : endPosition
                    - startOffset;
            if (!seekToStartPosition(ownerContext, startOffset, endPosition, duration, mediaPlayer)) {
                dismiss();
                return;
            }
            if (textureView != null) {
                textureView.setLayoutParams(getLayoutParm(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(),
                        false));
            }
            startProgressTimer();
            hideControlsDelayed();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Log.e("DreamBook", "VideoViewDialog onSurfaceTextureAvailable error.", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            dismiss();
        } finally {
            // The Surface wrapper made here is released on every path once setup ends.
            vs.release();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing window focus closes the dialog unless playback has already ended, so the host
        // activity gets control back.
        if (!playbackEnded && !hasFocus) {
            dismiss();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
