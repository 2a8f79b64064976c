package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All activity for AR should be subclass of this class.
 */
public abstract class BaseARActivity extends AppCompatActivity
        implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener {

    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE; // read type
    protected OnLineReadFragment mOnLineReadFragment = null; // online read fragment
    protected OffLineReadFragment mOffLineReadFragment = null; // offline read fragment
    private ArrayList<String> mCurrentEventIDs = null; // all event for current AR
    protected Book mBook = null; // current book
    private HashMap<String, String> mResources = null; // all resource for current AR
    private MediaPlayer mMediaPlayer = null; // media player for audio
    private MediaPlayer mResourceMediaPlayer = null; // media player for audio
    private boolean mIsPlayingAudio = false; // flag for playing audio
    private Dialog mCurrentDialog = null;// 当前dialog

    private long mClickTime;
    private OperaPopupWindow mOperaPopup;
    private OperaTextPopup mSharePopup;
    public boolean hasShowShareText;
    protected View mRootView;
    private View mView;

    // current imageview for audio play animation
    private ImageView mCurrentAudioView;
    // flag for last page ugc model , so we show ugc help here
    private int mShowUgcHelp;

    protected boolean mIsOrientation;
    private String mUniqueAudioID;
    private MediaRecorder mMediaRecord;
    private boolean mIsStop;
    private SensorManager mSensorManager;
    private int mMoveOffset;
    private int statisticsType;
    protected long mStartReadingTime;
    private boolean mClickedOperaItem;
    private Handler mHandler;
    final SensorEventListener myAccelerometerListener;
    private boolean hasClickHot;

    public void onClick(View v) {

        // A null view returns before the debounce, so it does not reset the click timer.
        if (v == null){
            return;
        }

        // 对于重复点击的事件进行过滤
        if ((System.currentTimeMillis() - mClickTime) < 800) {
            return;
        } else {
            mClickTime = System.currentTimeMillis();
        }

        int id = v.getId();

        if (id == R.id.iv_camera) {
            MsgSwitchCamera();
        } else if (id == R.id.iv_email) {
            stopRecordVideo();
            goMailSendActivity();
        }else if (id == R.id.iv_share) {

            stopRecordVideo();
            // Balloons and continue reading are cleared only in offline mode with its fragment
            // attached.
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE && mOffLineReadFragment != null) {
                mOffLineReadFragment.hideBalloons();
                stopContinueReadIfNeeded();
            }
            resetState();

            // Online modes toggle the share popup or open the opera popup. Every other mode goes
            // straight to the share screen.
            if (mReadType == MXRConstant.READ_TYPE.ONLINE || mReadType == MXRConstant.READ_TYPE.ONLINE_PAINT) {
                if (mSharePopup != null && mSharePopup.isShowing()) {
                    mSharePopup.dismiss();
                } else {
                    operaPopupViewAnim(v);
                }
            } else {
                goCustomShareSDKActivity(0, null);
            }

        } else if (id == R.id.iv_screen_bg) {
            hideAddVideoAnim();
            hideAddImageAnim();
        } else if (id == R.id.btn_image_cancel) {
            hideAddImageAnim();
        } else if (id == R.id.btn_image_local) {
            try {
                Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                String type = "image/*";
                innerIntent.setType(type);
                // Request code 1 is the image pick and 0 is the video pick. Results are told apart
                // by these codes.
                startActivityForResult(innerIntent, 1);
            } catch (ActivityNotFoundException e) {
                Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
            }
            // The panel is hidden even when no picker app exists.
            hideAddImageAnim();

        } else if (id == R.id.btn_image_actual) {
            goTakePicture(false, "");
        } else if (id == R.id.btn_video_cancel) {
            hideAddVideoAnim();
        } else if (id == R.id.btn_video_local) {
            try {
                Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                String type = "video/*";
                innerIntent.setType(type);
                startActivityForResult(innerIntent, 0);
            } catch (ActivityNotFoundException e) {
                Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
            }
            hideAddVideoAnim();
        } else if (id == R.id.btn_video_actual) {
            goTakeVedio(false, "");
        } else if (id == R.id.fl_ugc_help1) {
            dismissCurrentDialog();
            if (mOffLineReadFragment != null){
                mOffLineReadFragment.showDiyHelp(this);
            }
        } else if (id == R.id.fl_ugc_help2) {
            dismissCurrentDialog();
            // Help 07 is shown and marked as seen unless mShowUgcHelp is 4.
            if (mShowUgcHelp != 4) {
                showHelpDialog(MXRConstant.HELP_TYPE.HELP_07);
                AppUtils.getInstance().setHelpShown(this, MXRConstant.HELP_TYPE.HELP_07);
            }
        } else if (id == R.id.fl_ugc_help3) {
            dismissCurrentDialog();
        } else if (id == R.id.fl_ugc_help5) {
            // For a normal online book the dialog stays open while isClickModel4D is true. Other
            // fragments keep it open as well.
            if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                if (isClickModel4D()) {
                    return;
                }
                dismissCurrentDialog();
            }
        } else if (id == R.id.fl_ugc_help7) {
            dismissCurrentDialog();
        } else if (id == R.id.fl_ugc_help8) {
            dismissCurrentDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Runs only while a dialog is current, and expects mView to be set then. The view is
            // made full screen with translation and rotation cleared.
            if (mCurrentDialog == null) return;

            int width = AppUtils2.getInstance().getScreenWidth(this);
            int height = AppUtils2.getInstance().getScreenHeight(this);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width,
                    height);

            mView.setLayoutParams(params);
            mView.setTranslationX(0);
            mView.setTranslationY(0);
            mView.setRotation(0);
            mView.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        RequestQueueManager.getInstance().init(this);

        CollectionManager.getInstance().init(this);
        AppUtils2.getInstance().reportCurrentUser(this);

        // The dimension is converted to pixels and truncated to an int.
        mMoveOffset = (int) getResources().getDimension(R.dimen.card_move_offset);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meun_speed, menu);
        menu.setGroupCheckable(0, true, true);// group
    }

    @Override
    protected void onDestroy() {
        // The ".change_percent" broadcast goes out only if a hotspot was clicked during this
        // session.
        if (hasClickHot) {
            Intent i = new Intent();
            i.setAction(".change_percent");
            sendBroadcast(i);
        }

        CollectionManager.getInstance().submit(getGUID());
        //收集阅读图书耗时
        long readTime = System.currentTimeMillis() - mStartReadingTime;
        DataCollectionService.start(this, 0);
        DataServiceFacade.getInstance().addReadingDuration(this, mBook.getGUID(), Math.round(readTime / 1000f));

        AppUtils.getInstance().saveScreenShotsUrl(this, "");

        AppUtils.getInstance().deleteSharedPicture();

        AppUtils.getInstance().setReading(this, false);

        //取消注册彩蛋监听器
        unRegisterColorEggListener();

        enableCameraAutoFocus(false);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mOnLineReadFragment != null) {
            mOnLineReadFragment.stopTimer();
        }

        dismissCurrentDialog();

        releaseUGCRecord();

        resetState();
        clearPhotos();

        mIsPlayingAudio = false;

        // The offline fragment is cleaned up before the Unity player quits, and only when an
        // online Unity player exists. super.onDestroy runs last, after all cleanup.
        if (mOnLineReadFragment != null && mOnLineReadFragment.getUnityPlayer() != null) {
            if (mOffLineReadFragment != null) {
                mOffLineReadFragment.onDestroyCleanup();
            }
            mOnLineReadFragment.getUnityPlayer().quit();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(OperaItem item, int position) {
        // Items are told apart by drawable id, so each item needs its own drawable.
        switch (item.mDrawableId) {
            case R.drawable.icon_direction_switch:
                // Requests the opposite orientation and sends the matching message. Any other
                // orientation value does nothing.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    MsgChangeToLandScape();
                } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    MsgChangeToPortrait();
                }
                break;
            case R.drawable.icon_share:
                goCustomShareSDKActivity(0, null);
                break;
            case R.drawable.icon_close_ground:
                closeGrounds();
                // closeGrounds runs on every tap, and the flag only flips the item's label. From
                // false, the first tap shows the close label and sets the flag.
                if (mClickedOperaItem) {
                    item.setmTitle(getResources().getString(R.string.open_ground));
                    mOperaPopup.refresh();
                    mClickedOperaItem = false;
                } else {
                    item.setmTitle(getResources().getString(R.string.close_ground));
                    mOperaPopup.refresh();
                    mClickedOperaItem = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key triggers a manual focus and is still passed on to super.
                mclCamera.getInstance(this).autoFocus();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Audio is paused here, but mIsPlayingAudio stays true so that onResume restarts it.
        MsgSwitchCamera1();
        MobclickAgent.onPause(this);

        if (mIsPlayingAudio) {
            pauseAudio();
        }

        // Unregistered here and registered in onResume, so the accelerometer listener is active
        // only while the activity is resumed.
        mSensorManager.unregisterListener(myAccelerometerListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (mIsPlayingAudio) {
            restartAudio();
        }

        mSensorManager.registerListener(myAccelerometerListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStart() {

        // The camera restarts only after a stop, and only when the cache is ready, mirroring the
        // release in onStop.
        if (mIsStop) {
            if (((MainApplication) getApplication()).isCacheReady()) {
                mclCamera.getInstance(getApplicationContext()).Start();
            }
        }
        mIsStop = false;

        // After 100 ms, offline reading re-requests the saved orientation if the screen does not
        // match it.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE && isOrientation()) {
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLandscape() != mIsOrientation) {
                        setRequestedOrientation(mIsOrientation ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }, 100l);

        }
        super.onStart();
    }

    @Override
    protected void onStop() {

        mIsStop = true;
        // Without a ready cache the camera was never started, so online reading exits AR instead
        // of releasing it.
        if (((MainApplication) getApplication()).isCacheReady()) {
            mclCamera.getInstance(getApplicationContext()).Release();
        } else {
            if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
                exitByCameraFialed();
                //手机摄像头退出AR界面
            }
        }

        // Flash cards also stop their timer and pause the resource player.
        if (this instanceof FlashCardsActivity) {
            ((FlashCardsActivity)this).stopCardBookTimer();
            if (mResourceMediaPlayer != null) {
                mResourceMediaPlayer.pause();
            }
        }

        // This pause leaves mIsPlayingAudio untouched, unlike a manual pause through playAudio.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures reach the offline fragment only in offline mode. The event always goes on to
        // super as well.
        if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            mOffLineReadFragment.getGestureDetector().onTouchEvent(
                    event);
        }
        return super.onTouchEvent(event);
    }

    public void operaCustomShareAnim(View v) {
        initCustomSharePopup();
        mSharePopup.showAnchored(v);
        hasShowShareText = true;
    }

    @Override
    public void pauseAudio() {
        // Pauses only a player that is actually playing. The playing flag is left to the callers.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            resetCurrentAudioView();
        }
    }

    public void pauseUnity() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE && mOnLineReadFragment != null &&
                mOnLineReadFragment.getUnityPlayer() != null) {
            mOnLineReadFragment.getUnityPlayer().pause();
        }
    }

    protected void playAnswerAudio(Button3D button, final View v) {
        //do nothing
    }

    public void playAudio(final int resId) {
        // Previous resource audio is stopped first. A new player is created only if the field is
        // null afterwards; otherwise nothing plays.
        stopResourceAudio();
        if (mResourceMediaPlayer == null) {

            // For the wrong and correct sounds, the answer background is shown before playback
            // starts.
            if (this instanceof FlashCardsActivity) {
                if (resId == R.raw.wrong || resId == R.raw.correct) {
                    ((FlashCardsActivity)this).showAnswerBG();
                }
            }
            mResourceMediaPlayer = MediaPlayer.create(this, resId);
            mResourceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopResourceAudio();
                    responseAnswerAudio(resId);
                }
            });
            try {
                mResourceMediaPlayer.setLooping(false); // do not repeat
                mResourceMediaPlayer.setVolume(0.8f, 0.8f);// set volume
                mResourceMediaPlayer.start();// start
            } catch (Exception e) {
                // A failure in the start sequence goes through the same cleanup as normal
                // completion.
                stopResourceAudio();
            }
        }
    }

    @Override
    public void playAudio(final Audio audio) {
        if (audio == null) return;

        // A different unique id stops the current audio first. The same id falls through and
        // toggles pause and resume. This overload reads mUniqueAudioID but never sets it.
        if (!TextUtils.isEmpty(mUniqueAudioID) && !mUniqueAudioID.equals(audio.getUniqueAudioID())) {
            stopAudio(false);
        }

        stopFaceRecrodVideoIfNeeded(false);

        boolean isEventAudio;
        // isEventAudio is true only for track-event audio inside FlashCardsActivity, and it
        // suppresses the play animation. Only non-track audio counts as a hotspot click.
        if (!audio.isFromTrackEvent()) {
            isEventAudio = false;
            statisticsHotPointClick("audio");
            AppUtils.getInstance().updateReadType(this, mReadType, false);
        } else {
            if (this instanceof FlashCardsActivity) {
                isEventAudio = true;
                ((FlashCardsActivity)this).setTrackEventAudio(audio);
            } else {
                isEventAudio = false;
            }
        }

        // A player is built only when none exists. Otherwise the existing player is paused or
        // resumed, whatever audio was passed.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            // 监听音频播放完进行一些操作
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    TextUtils.isEmpty(audio.getID());

                    // On completion, track-event audio may take over and end handling here.
                    // Otherwise the order is: read time, Baike index reset, read percent, stop,
                    // then continue reading.
                    if (playTrackEventAudio(audio)) {
                        return;
                    } else {
                        if (!isContinueReading() && isNormalBook() && !isFlashCard()) {
                            addReadTime();
                            if (isOnlineRead()) {
                                MsgEnableWordRecognitionEvent();
                            }
                        }
                    }

                    // 对于百科类型音频
                    if (isCardBaiKe()) {
                        BaseARActivity.this.MsgResetBaikeIndex();
                    }

                    //针对自定义热点不提交数据收集数据
                    if (!audio.isCustom() && isNormalBook() && !isContinueReading() &&
                            !audio.isFromTrackEvent()) {
                        changeReadPercent(audio.getID(), (mReadType == MXRConstant.READ_TYPE.OFFLINE));
                    }
                    stopAudio(true);
                    playContinueReadAudioIfNeeded();
                }
            });
            try {
                String id = audio.getAudioID();
                String path = mResources.get(id);

                // The continue-read handler may consume the path, in which case goPlayAudio is
                // skipped. Any failure stops audio and advances continue reading past this item.
                if (playNextContinueReadAudio(path)) {
                    return;
                }
                goPlayAudio(audio, isEventAudio);
            } catch (Exception e) {
                stopAudio(true);
                playNextContinueReadAudioIfNeeded();
            }

        } else {
            if (mMediaPlayer.isPlaying()) {
                pauseAudio();
                mIsPlayingAudio = false;
                stopAllAudioAnimation();
            } else {
                mMediaPlayer.start();// Resume playback from the paused place

                // 播放动画
                if (!isEventAudio) {
                    playCurrentViewAnim();
                }
                mIsPlayingAudio = true;
            }
        }

    }

    public void playAudio(final String path, String uniqueAudioID) {
        // An empty path or an empty unique id is ignored before any state changes.
        if (TextUtils.isEmpty(path)) return;
        if (TextUtils.isEmpty(uniqueAudioID)) return;

        if (!TextUtils.isEmpty(mUniqueAudioID) && !mUniqueAudioID.equals(uniqueAudioID)) {
            stopAudio(false);
        }

        stopFaceRecrodVideoIfNeeded(false);

        AppUtils.getInstance().updateReadType(this, mReadType, true);

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            // 监听音频播放完进行一些操作
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // statisticsType 0 counts countAudioType(2), 1 counts countAudio(1) and 2
                    // counts countAudio(0). Other values count nothing. The same counting runs on
                    // a manual pause.
                    if (statisticsType == 0) {
                        CollectionManager.getInstance().countAudioType(2);
                    } else if (statisticsType == 1) {
                        CollectionManager.getInstance().countAudio(1);
                    } else if (statisticsType == 2) {
                        CollectionManager.getInstance().countAudio(0);
                    }
                    stopAudio(true);
                    playContinueReadAudioIfNeeded();
                }
            });
            try {
                if (playNextContinueReadAudio(path)) {
                    return;
                }

                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setLooping(false); // do not repeat
                mMediaPlayer.setVolume(0.8f, 0.8f);// set volume
                // prepare is synchronous on the calling thread. mUniqueAudioID and the playing
                // flag are set only after start succeeds.
                mMediaPlayer.prepare();// prepare
                mMediaPlayer.start();// start

                mIsPlayingAudio = true;
                // 播放动画
                mUniqueAudioID = uniqueAudioID;
                playCurrentViewAnim();
            } catch (Exception e) {
                stopAudio(true);
                playNextContinueReadAudioIfNeeded();
            }

        } else {
            if (mMediaPlayer.isPlaying()) {
                if (statisticsType == 0) {
                    CollectionManager.getInstance().countAudioType(2);
                } else if (statisticsType == 1) {
                    CollectionManager.getInstance().countAudio(1);
                } else if (statisticsType == 2) {
                    CollectionManager.getInstance().countAudio(0);
                }
                mMediaPlayer.pause();
                mIsPlayingAudio = false;
                stopAllAudioAnimation();
            } else {
                mMediaPlayer.start();

                // 播放动画
                playCurrentViewAnim();

                mIsPlayingAudio = true;
            }
        }

    }

    /**
     * These continue-reading hooks assume mOffLineReadFragment is set whenever isContinueReading
     * is true. onPageShown runs after completion, onPageHidden after a failure and onPageReset for
     * a new page.
     */
    public void playContinueReadAudioIfNeeded() {
        if (isContinueReading()) {
            mOffLineReadFragment.onPageShown();
        }
    }

    public void playCurrentViewAnim() {
        // Hot zones get no animation. Custom buttons get the custom animation unless they are a
        // DIY default in a non-DIY book. Every other button animates only when isPlayCardAnim
        // allows it.
        if (mCurrentAudioView != null && mCurrentAudioView.getTag() != null) {
            if (mCurrentAudioView.getTag() instanceof Button3DZone) {
                return;//热区不做播放动画
            } else if (mCurrentAudioView.getTag() instanceof Button3D) {
                Button3D button3D = (Button3D) mCurrentAudioView.getTag();
                if (button3D.isCustom() && (!button3D.isDiyDefault() || BookPackager.isDiyBook(this, mBook))) {
                    mCurrentAudioView.setBackgroundResource(R.drawable.animation_custom_audio);
                } else {
                    if (isPlayCardAnim(button3D)) {
                        mCurrentAudioView.setBackgroundResource(R.drawable.animation_default_audio);
                    } else {
                        return;
                    }
                }
                AppUtils.getInstance().startAnimation(mCurrentAudioView);
            }
        }
    }

    public void playNextContinueReadAudioIfNeeded() {
        if (isContinueReading()) {
            mOffLineReadFragment.onPageHidden();
        }
    }

    public void playNextPageContinueRead() {
        if (isContinueReading()) {
            mOffLineReadFragment.onPageReset();
        }
    }

    /**
     * 播放事件音频后根据情况自动播放下一首
     */
    protected boolean playTrackEventAudio(Audio audio) {
        return false;
    }

    /**
     * Returns a new list and leaves mCurrentEventIDs unchanged. It drops every entry equal to
     * eventId and every id containing "DE_EVENT_TRACKED". For [A, X_DE_EVENT_TRACKED, C] and "A"
     * the result is [C]. It returns null for an empty eventId or when no events are set.
     */
    public ArrayList<String> popEvents(String eventId) {
        // 不合法eventID，直接舍弃
        if (TextUtils.isEmpty(eventId) || mCurrentEventIDs == null)
            return null;

        ArrayList<String> left = new ArrayList<String>();

        for (String id : mCurrentEventIDs) {
            if (id.contains("DE_EVENT_TRACKED") || eventId.equals(id)) {
                continue;
            }
            left.add(id);
        }

        return left;
    }

    /**
     * Any RuntimeException from stop is swallowed. The field is always cleared, so a second call
     * does nothing.
     */
    public void releaseUGCRecord() {
        if (mMediaRecord != null) {
            try {
                mMediaRecord.stop();
                mMediaRecord.release();
            } catch (RuntimeException e) {
            } finally {
                mMediaRecord = null;
            }
        }
    }

    /**
     * Polls autofocus about every 8 seconds: a 3 s wait, then a focus, then a 5 s wait. Only
     * stop() ends the loop, because an interrupt is caught and the loop goes on. After stop() the
     * loop can take up to 8 s to exit, and no focus fires if stop() lands during the first wait.
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true; // whether the loop is running

        @Override
        protected Void doInBackground(Void... arg0) {
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (running) {
                    triggerAutoFocus();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        public void stop() {
            running = false;
        }

        public void triggerAutoFocus() {
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) return;
            // The camera focus call is posted to the UI thread because doInBackground runs on a
            // worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });

        }

        public boolean isRunning() {
            return running;
        }

    }

}
