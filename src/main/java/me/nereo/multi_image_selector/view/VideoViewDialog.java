/*
 * Shows one video from the image selector in a full-screen transparent dialog and plays it on a
 * TextureView through a MediaPlayer, with controls to select, share or delete the item. onCreate
 * inflates the layout and wires the listeners, but the player is built only when the TextureView
 * reports its surface, and the dismiss listener releases it again. While it plays, a Timer posts
 * message 1 every few milliseconds to progressHandler, which maps the position onto the seek bar
 * relative to the clip window of startPosition, endPosition and clipDuration. Dragging the bar
 * maps the other way, and the rotation button turns the whole root view in 90-degree steps and
 * refits the video.
 */
package me.nereo.multi_image_selector.view;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.nereo.multi_image_selector.R;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.bean.ImageItem;
import me.nereo.multi_image_selector.util.DialogFactory;
import me.nereo.multi_image_selector.util.MediaPlayerHelper;

/**
 * The dialog is its own surface listener for the TextureView and its own click listener for every
 * control wired in initViews.
 */
@SuppressLint("NewApi")
public class VideoViewDialog extends Dialog implements TextureView.SurfaceTextureListener,View.OnClickListener{
    
    private Context context = null;
    private Uri videoUri = null; 
    private TextureView textureView = null;
    private View rootView = null;
    private String videoPath = null;
    private SeekBar seekBar = null;
    private ImageView playPauseButton = null;
    /**
     * Means the user wants playback. Only the pause button clears it, and the timer task and the
     * end of a seek drag check it before progress updates or playback resume.
     */
    private boolean playing = true;
    /**
     * Non-null only while progress updates are scheduled. startProgressTimer cancels any earlier
     * timer first, so at most one runs.
     */
    private Timer progressTimer = null;
    /**
     * Read once in the constructor. Used to fit the video and to size the root view for each
     * rotation.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private MediaPlayer mediaPlayer = null;
    private Surface videoSurface = null;
    /**
     * Period in milliseconds between progress messages, which start after an initial 5 ms delay.
     */
    private final int refreshInterval = 10;
    private boolean started = false;
    /**
     * Set when the position passes endPosition or when the player reports completion; either way
     * the button switches to its continue icon.
     */
    private boolean reachedEnd = false;
    private View headView = null;
    private View bottomView = null;
    private final int initialMode = 1;
    //Select start position of clip in ms.
    private float startPosition = 0;
    //Select end position of clip in ms. -1 used for full video, no limit
    private float endPosition = -1;
    //Calculated by end position minus start position. in ms
    private float clipDuration = 0;
    /**
     * Copy of the seek bar's maximum, read in initViews. Progress values are scaled between 0 and
     * this.
     */
    private int maxProgress = 0;
    private ImageView selectView;
    private ImageView shareButton;
    private boolean showRetake = false;
    /**
     * Consulted only when videoUri is null. Only a positive value is used as a raw resource.
     */
    private int videoResId =-1;
    private boolean showBottomBar;
    private ImageView deleteButton;
    /**
     * Gate for toggleControls. When false, initViews starts with the head bar hidden and taps no
     * longer toggle the bars.
     */
    private boolean controlsVisible = true;
    private TextView imageNumText;
    /**
     * Set by the back button so the completion listener leaves the play button alone while the
     * dialog closes.
     */
    private boolean backPressed = false;
    /**
     * Non-zero means a selected item shows its position in the selection order instead of a plain
     * check.
     */
    private int numberMode;
    private View footerView = null;
    private ImageItem imageItem;
    //rotation applied on the next click of the rotation button
    private int rotation = 90;
    /**
     * The constructor replaces this with the caller's list, so contains and indexOf read the
     * caller's own selection order.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the dialog. The Timer thread only posts to it, which keeps the seek bar and button
     * updates on that thread; it also runs the delayed hiding of the controls.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg != null) {
                switch (msg.what) {
                    case 1:
                        if(mediaPlayer == null)
                            return;
                        int position = mediaPlayer.getCurrentPosition();
                        // Adding 0.5 before the cast rounds to the nearest step. With maxProgress
                        // 100, startPosition 0, clipDuration 20000 and position 5000 this gives
                        // 100 * 5000 / 20000 + 0.5 = 25.5, so progress 25.
                        seekBar.setProgress((int) (maxProgress * (float) (position - startPosition) / clipDuration + 0.5));
                        // An endPosition of -1 means no limit, so only a clip with an explicit end
                        // is marked here. The player is not paused by this check.
                        if(endPosition != -1 && (float)position >= endPosition) {
                            reachedEnd = true;
                            playPauseButton.setBackgroundResource(R.drawable.select_btn_continue);
                        }
                        break;
                }
            }
        }
    };

    /**
     * The window is made hardware accelerated, which TextureView rendering needs, and full screen.
     * The screen size is taken from the default display before any view exists. Back cancels the
     * dialog, but outside touches do not.
     */
    public VideoViewDialog(Context context, ImageItem imageItem, boolean showRetake, ArrayList<String> selectedPaths, boolean showBottomBar, int numberMode) {
        super(context, R.style.mis_Model_Dialog_Transparent);
        this.context = context;
        this.videoPath = imageItem.path;
        this.imageItem = imageItem;
        this.showRetake = showRetake;
        this.selectedPaths = selectedPaths;
        this.showBottomBar = showBottomBar;
        this.numberMode = numberMode;
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        boolean isFull = this.reachedEnd;
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Scales the video to fit the screen while keeping its aspect ratio. For landscape the screen
     * sides are swapped because the root view is rotated. Example: a 1080x1920 portrait screen and
     * a 1920x1080 video give scaleW 0.5625 and scaleH 1.78, so the width fills the screen and the
     * height is 1080 * 0.5625 = 607.
     */
    private FrameLayout.LayoutParams createLayoutParams(int videoWidth, int videoHeight, boolean landscape) {
        float scaleW;
        float scaleH;
        int newVideoHeight;

        if (!landscape) {
            scaleW = (float) screenWidth / videoWidth;
            newVideoHeight = screenHeight;
        } else {
            scaleW = (float) screenHeight / videoWidth;
            newVideoHeight = screenWidth;
        }

        scaleH = (float) newVideoHeight / videoHeight;

        FrameLayout.LayoutParams layoutParams;
        // The smaller factor wins, so the scaled side still fits the screen. That side gets
        // MATCH_PARENT and the other gets the scaled length. In landscape, the same video gives
        // scaleW 1 and scaleH 1, so the width becomes 1920 and the height matches the parent.
        if (scaleW < scaleH) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (videoHeight * scaleW));
        } else {
            layoutParams = new FrameLayout.LayoutParams((int) (videoWidth * scaleH), ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Centering leaves equal bars on both sides of the shorter dimension.
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    private void initViews() {
        // A null or empty path leaves videoUri null, so player setup falls back to videoResId.
        if (!TextUtils.isEmpty(videoPath))
            videoUri = Uri.parse(videoPath);

        rootView = findViewById(R.id.fl_rootview);
        rootView.setOnClickListener(this);
        textureView = (TextureView)findViewById(R.id.vv_content);
        // From here on, player setup waits for onSurfaceTextureAvailable rather than happening in
        // onCreate.
        textureView.setSurfaceTextureListener(this);

        selectView = (ImageView) findViewById(R.id.iv_dialog_select);
        selectView.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.iv_dialog_delete);
        deleteButton.setOnClickListener(this);
        headView = findViewById(R.id.ll_dialog_head_view);
        headView.setOnClickListener(this);
        bottomView = findViewById(R.id.rl_dialog_bottom_view);
        bottomView.setVisibility(View.VISIBLE);
        bottomView.setOnClickListener(this);
        imageNumText = (TextView) findViewById(R.id.tv_image_num);
        shareButton = (ImageView) findViewById(R.id.iv_dialog_share);
        shareButton.setOnClickListener(this);

        if (!controlsVisible) {
            headView.setVisibility(View.INVISIBLE);
            bottomView.setVisibility(View.INVISIBLE);
        }
        // This runs after the controlsVisible check, so showBottomBar alone decides the bottom
        // bar's starting visibility.
        if (showBottomBar) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.iv_dialog_back).setOnClickListener(this);

        footerView = findViewById(R.id.ll_video_footer);
        footerView.setOnClickListener(this);

        View rotationView = findViewById(R.id.iv_rotation);

        // The retake button only appears on request, and only a long press on it closes the
        // dialog.
        if (showRetake) {
            View retakeButton = findViewById(R.id.btn_retake);
            retakeButton.setVisibility(View.VISIBLE);
            retakeButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    dismiss();
                    return true;
                }
            });
        }
        rotationView.setOnClickListener(this);


        seekBar = (SeekBar) findViewById(R.id.skb_video);
        // The seek bar maximum is read once, so later changes to it would not rescale progress.
        maxProgress = seekBar.getMax();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by the handler arrives with fromUser false, so only real drags seek
                // and no feedback loop forms.
                if(fromUser) {
                    if (textureView != null && mediaPlayer != null) {
                        // Maps progress back to a time in ms. Progress 50 of 100, with
                        // clipDuration 20000 and startPosition 2000, seeks to 12000.
                        mediaPlayer.seekTo((int) (clipDuration * progress / maxProgress + startPosition));
                        // Playback pauses during the drag and the timer stops, so the handler
                        // cannot pull the thumb back while the user holds it.
                        if (mediaPlayer.isPlaying()) {
                            stopProgressTimer();
                            mediaPlayer.pause();
                        }
                    } else {
                        // With no player yet, the bar snaps back to 0.
                        seekBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resumes only if the user had not paused, nothing is playing yet, and the
                // progress is within range. A video paused by its button stays paused after a
                // drag.
                if(!playing || mediaPlayer == null || mediaPlayer.isPlaying() || seekBar.getProgress() > maxProgress)
                    return;
                mediaPlayer.start();
                startProgressTimer();
            }
        });
        playPauseButton = (ImageView) findViewById(R.id.iv_start_pause);
        playPauseButton.setOnClickListener(this);
        // The pause icon shows first because playing starts true.
        playPauseButton.setBackgroundResource(R.drawable.select_btn_pause);

        // Whatever closes the dialog, the player and surface are freed here.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                releasePlayer();
            }
        });
    }

    /**
     * Reads the selection state from selectedPaths. In number mode the label is the index plus
     * one, so the third path in the list shows 3.
     */
    private void updateSelectState() {
        if (selectedPaths.contains(imageItem.path)) {
            if (numberMode != 0) {
                selectView.setImageResource(R.drawable.check_num);
                imageNumText.setVisibility(View.VISIBLE);
                imageNumText.setText(String.valueOf(selectedPaths.indexOf(imageItem.path) + 1));
            } else {
                selectView.setImageResource(R.drawable.check);
                imageNumText.setVisibility(View.GONE);
            }
        } else {
            selectView.setImageResource(R.drawable.uncheck);
            imageNumText.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call repeatedly, because the timer is nulled after it is cancelled.
     */
    private void stopProgressTimer(){
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void startProgressTimer(){
        stopProgressTimer();
        progressTimer= new Timer();
        // Runs at a fixed delay on the Timer's own thread. The task does no UI work itself and
        // only posts message 1.
        progressTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // While paused, the timer keeps running but posts nothing. This is how the pause
                // button freezes the bar without cancelling the timer.
                if (playing) {
                    progressHandler.sendEmptyMessage(1);
                }
            }
        }, 5, refreshInterval);
    }

    /**
     * The head and bottom bars flip together, based on the head bar's visibility. The footer flips
     * on its own. Nothing toggles when controlsVisible is false.
     */
    private void toggleControls() {
        if (headView != null && footerView != null && controlsVisible) {
            if (headView.getVisibility() != View.VISIBLE) {
                headView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
            } else {
                headView.setVisibility(View.INVISIBLE);
                bottomView.setVisibility(View.INVISIBLE);
            }
            if (footerView.getVisibility() != View.VISIBLE) {
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The player is paused, stopped and released before the surface it draws on. Both fields are
     * nulled, so a second call, such as stopAndDismiss followed by the dismiss listener, does
     * nothing.
     */
    private void releasePlayer() {
        stopProgressTimer();
        if(mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    /**
     * Hides whatever controls are visible 5 seconds after a tap. Each tap posts another runnable
     * and earlier ones are not removed, so a hide can come sooner than 5 seconds after the latest
     * tap.
     */
    private void hideControlsDelayed() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(headView.getVisibility() == View.VISIBLE) {
                    headView.setVisibility(View.INVISIBLE);
                    bottomView.setVisibility(View.INVISIBLE);
                }
                if(footerView.getVisibility() == View.VISIBLE) {
                    footerView.setVisibility(View.INVISIBLE);
                }
            }
        }, 5000);
    }

    /**
     * Releases before dismissing. The dismiss listener then finds the fields already null.
     */
    private void stopAndDismiss() {
        releasePlayer();
        dismiss();
    }

    @Override
    public void onClick(View v) {

        if(v == null) {
            return;
        }

        // The flag is set before dismissing, so the completion listener does not touch the button
        // during teardown.
        if(v.getId() == R.id.iv_dialog_back) {
            backPressed = true;
            dismiss();
            return;

        } else if(v.getId() == R.id.iv_start_pause) {

            if(mediaPlayer == null)
                return;
            // The actual player state decides the toggle, not the playing flag. Resuming restarts
            // the timer because pausing left it idle.
            if(mediaPlayer.isPlaying()) {
                playPauseButton.setBackgroundResource(R.drawable.select_btn_continue);
                mediaPlayer.pause();
                playing = false;
            } else {
                playPauseButton.setBackgroundResource(R.drawable.select_btn_pause);
                mediaPlayer.start();
                startProgressTimer();
                playing = true;
            }
        } else if (v.getId() == R.id.iv_rotation) {

            // rotation holds the angle to apply on this click, starting at 90. For 90 and 270 the
            // root takes the swapped size and is shifted by half the difference. On a 1080x1920
            // screen it becomes 1920x1080, moved by -420 and +420, so its centre lands on the
            // screen centre before the view turns.
            switch (rotation) {
                case 0 : {
                    rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                    rootView.setTranslationX(0);
                    rootView.setTranslationY(0);
                    rootView.setRotation(0);
                    if (textureView != null && mediaPlayer != null) {
                        textureView.setLayoutParams
                                (createLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
                    }
                    break;
                }

                case 90 : {
                    rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                    rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                    rootView.setTranslationY((screenHeight - screenWidth) / 2);
                    rootView.setRotation(90);
                    if (textureView != null && mediaPlayer != null) {
                        textureView.setLayoutParams
                                (createLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), true));
                    }
                    break;
                }

                case 180 : {
                    rootView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));
                    rootView.setTranslationX(0);
                    rootView.setTranslationY(0);
                    rootView.setRotation(180);
                    if (textureView != null && mediaPlayer != null) {
                        textureView.setLayoutParams
                                (createLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
                    }
                    break;
                }

                case 270 : {
                    rootView.setLayoutParams(new FrameLayout.LayoutParams(screenHeight, screenWidth));
                    rootView.setTranslationX(-(screenHeight - screenWidth) / 2);
                    rootView.setTranslationY((screenHeight - screenWidth) / 2);
                    rootView.setRotation(270);
                    if (textureView != null && mediaPlayer != null) {
                        textureView.setLayoutParams
                                (createLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), true));
                    }
                    break;
                }
            }

            // Advances the cycle 90 → 180 → 270 → 0 → 90 for the next click.
            rotation = (rotation + 90) % 360;

        } else if (v.getId() == R.id.fl_rootview) {

            // A tap on the video area toggles the bars and also schedules their automatic hiding.
            toggleControls();
            hideControlsDelayed();

        } else if (v.getId() == R.id.iv_dialog_select) {

            // The icon is set from the state before the toggle: a selected item shows unchecked,
            // while an unselected one shows checked, or the next number in number mode. The
            // fragment is then told about the item whatever the branch.
            if (selectedPaths.contains(videoPath)) {
                selectView.setImageResource(R.drawable.uncheck);
                imageNumText.setVisibility(View.GONE);
            }
            else {
                if (this.context instanceof MultiImageSelectorActivity) {
                    // When the selection is already at the activity's maximum count, the icon is
                    // left as it is.
                    if (selectedPaths.size() == ((MultiImageSelectorActivity) this.context).getMaxCount()) {

                    } else {
                        if (numberMode != 0) {
                            selectView.setImageResource(R.drawable.check_num);
                            imageNumText.setVisibility(View.VISIBLE);
                            imageNumText.setText(String.valueOf(selectedPaths.size() + 1));
                        } else {
                            selectView.setImageResource(R.drawable.check);
                            imageNumText.setVisibility(View.GONE);
                        }
                    }
                }
            }

            ((MultiImageSelectorActivity)this.context).getSelectorFragment().onImageSelected(imageItem, 1);

        } else if (v.getId() == R.id.iv_dialog_share) {

            // Sharing needs at least one selected item. The whole selected list goes to the
            // activity, and then this dialog closes.
            if (selectedPaths.size() == 0) {
                Toast.makeText(this.context, this.context.getString(R.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                return;
            }
            ((MultiImageSelectorActivity)this.context).onSelectDone(selectedPaths);
            dismiss();

        } else if (v.getId() == R.id.iv_dialog_delete) {

            // Asks for confirmation first. Confirming deletes the selected images through the
            // fragment and closes this dialog after releasing the player; cancelling closes only
            // the confirmation.
            if (selectedPaths.size() != 0) {
                DialogFactory.buildStyledDialog(context)
                        .getBuilder()
                        .content(R.string.mis_str_delete_content)
                        .positiveText(R.string.mis_str_delete_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ((MultiImageSelectorActivity)context).getSelectorFragment().deleteSelectedImages();
                                stopAndDismiss();
                            }
                        })
                        .negativeText(R.string.mis_str_delete_cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();

            } else {
                Toast.makeText(this.context, this.context.getString(R.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                return;
            }
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.mis_dialog_video_show_layout);
        playing = true;

        initViews();
        // Needs selectView and imageNumText, so it runs after initViews.
        updateSelectState();
    }

    /**
     * Builds the player once the texture can take frames. A path source is prepared synchronously,
     * while MediaPlayer.create returns a player that is already prepared.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // Kept in videoSurface so releasePlayer can free the Surface along with the player.
        Surface surface1 = new Surface(surface);
        videoSurface = surface1;
        try {
            if (videoUri != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(context, videoUri);
                mediaPlayer.setSurface(surface1);
                mediaPlayer.prepare();
            } else if (videoResId > 0) {
                mediaPlayer = MediaPlayer.create(context, videoResId);
                mediaPlayer.setSurface(surface1);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Skipped after the back button, which is already closing the dialog.
                    if(!backPressed) {
                        reachedEnd = true;
                        playPauseButton.setBackgroundResource(R.drawable.select_btn_continue);
                    }
                }
            });

            int duration = mediaPlayer.getDuration();
            // The clip ends at endPosition only when it is set and within the video. With duration
            // 30000 and no end, it is 30000 minus the start; with start 2000 and end 12000 it is
            // 10000. An end past the duration falls back to the duration.
            clipDuration = (endPosition != -1 && endPosition <= duration ? endPosition : duration) - startPosition;

            // If the helper refuses, the dialog closes and the dismiss listener frees the player.
            // Otherwise the texture is fitted for portrait and progress updates begin.
            if(!MediaPlayerHelper.getInstance().seekIfAllowed(context, startPosition, endPosition, duration, mediaPlayer, 2)) {
                dismiss();
            } else {
                if (textureView != null) {
                    textureView.setLayoutParams
                            (createLayoutParams(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), false));
                }
                startProgressTimer();
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // On a failed setup the player and surface are freed but the dialog stays open. The
            // controls check for a null player, so they then do nothing.
            Log.e("DreamBook", "VideoViewDialog onSurfaceTextureAvailable error.", e);
            releasePlayer();
            return;
        }
    }

    /**
     * The layout is set explicitly from the video size, so size changes and frame updates need no
     * handling.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning true lets the TextureView release its SurfaceTexture itself. The player and the
     * Surface wrapper are freed only by releasePlayer.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
