package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener {

    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE; // 图书或卡片的阅读模式:在线或离线.
    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;
    private ArrayList<String> mCurrentEventIDs = null;
    // 绘本数据
    protected List<CustomBitmap> mPhotos = null;
    protected ArrayList<Marker> mMarkers = null;
    protected String mBookPath = null;
    protected Book mBook = null;

    private HashMap<String, String> mResources = null;

    // 音频模块
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsPlayingAudio = false;
    // 对话框
    private Dialog mCurrentDialog = null;

    // 用户录制饼本
    private View mScreenBlack;

    private View mParentVideoView;

    private View mVideoLocalView;

    private View mVideoActualView;

    private View mVideoCancelView;

    private ImageView mContinueReadImageView;

    private ImageView mContinueReadImageView1;

    private ImageView mReadThroughImageView;

    private View mParentImageView;

    private Button mImageLocalView;

    private Button mImageActualView;

    private Button mImageCancelView;

    protected View mRootView;

    private ProgressBar mProgressBarLoading;

    private int mShowUgcHelp;

    private String[] EXTENSION_SUFFIX;

    private int mDefaultButtonSize;

    private float mScaleFactor;
    private String mUniqueAudioID;

    protected MXRConstant.BOOK_TYPE mBookType;

    private SensorManager mSensorManager;

    private User mUser;
    private String mUserID;

    private float mStartTime;
    private float mEndTime;

    private Audio mCurrentAudio;

    private GoldAnimView mGoldShowView;

    private OperaPopupWindow mOperaPopup;

    private View mCurrentFaceRecordView;
    protected List<CustomBitmap> mCardPhotos;
    protected ArrayList<Marker> mCardMarkers;
    private int mCurrentProgress;

    private boolean mHasModel;//绘本是否有模型
    private ReceiveColorEggListener mReceiveColorEggListener;
    private Handler mHandler;

    /**
     * 点击操作按钮展示对应的动画图标
     * @param view 点击的view
     */
    private void operaPopupViewAnim(View view) {
        initOperaPopup();
        // Orientation is set on every show, so a rotation between shows is picked up.
        mOperaPopup.setHorizontal(isLandscape());
        mOperaPopup.showAnchored(view);
    }

    /**
     * 监听金蛋
     */
    private void registerColorEggListener() {
        mReceiveColorEggListener = new ReceiveColorEggListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("arprocess.coloregg.listener");
        registerReceiver(mReceiveColorEggListener, intentFilter);
    }

    public class ReceiveColorEggListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGetEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean isOpenEgg = intent.getBooleanExtra("onOpenColorEgg", false);
            if (isGetEgg) {
                // A missing type arrives as -1 and does not unlock the shelf.
                int action = intent.getIntExtra("color_egg_get_type", -1);
                if (action != -1) {
                    AppUtils2.getInstance().setCanGoToShelf(BaseARActivity.this, true);
                }
            } else if (isOpenEgg) {
                // The open-egg notice replaces any dialog already showing and stays for 5000 ms.
                dismissCurrentDialog();
                showToastDialog(getString(R.string.getted_egg_later), 5000);
            }
        }
    }

    private void noResponseEvents() {
        if (mCurrentEventIDs != null && mCurrentEventIDs.size() > 0) {
            String md5;
            for (int i = mCurrentEventIDs.size() - 1; i >= 0; i--) {
                md5 = mCurrentEventIDs.get(i);
                // Empty event IDs are skipped.
                if (!TextUtils.isEmpty(md5)) {
                    noResponseEvent(md5);
                }
            }
        }
    }

    private boolean isPicSupport(String pos) {
        if (TextUtils.isEmpty(pos) || EXTENSION_SUFFIX == null
                || EXTENSION_SUFFIX.length <= 0) {
            return false;
        }
        int count = EXTENSION_SUFFIX.length;
        for (int i = 0; i < count; i++) {
            String sufffix = EXTENSION_SUFFIX[i];
            // Only the extension is lowercased, so every entry in EXTENSION_SUFFIX must be
            // lowercase to match.
            if (!TextUtils.isEmpty(sufffix) && pos.toLowerCase(Locale.US).equals(sufffix)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("UseValueOf")
    private void loadPhotos() {
        String path = mBookPath + MXRConstant.MARKERS_NAME;
        boolean isFlashCards = this instanceof FlashCardsActivity;
        // Flash cards keep their own copy of the markers, taken before any marker path is
        // rewritten below.
        if (isFlashCards) {
            if (mCardMarkers == null) {
                mCardMarkers = new ArrayList<>();
            }
            mCardMarkers.addAll(mMarkers);
        }

        if (TextUtils.isEmpty(path)) {
            setLockPageIndex();
            sendMessage(1);
            return;
        }

        File file = new File(path);
        if (file == null) {
            setLockPageIndex();
            sendMessage(1);
            return;
        }

        File[] files = file.listFiles(new PicFileFilter());
        // An empty or unreadable folder reports failure (message 2). Success is reported with
        // message 1.
        if (files == null || files.length <= 0) {
            sendMessage(2);
            return;
        }

        if (isHandDrawBook()) {
            File[] copyFiles = filterFile(files);
            if (copyFiles != null && copyFiles.length > 0) {
                for (File f : copyFiles) {
                    if (f != null) {
                        Bitmap bitmap = AppUtils.getInstance().loadSmallBitmap(f.getAbsolutePath());
                        if (bitmap != null) {
                            String[] fileNames = f.getName().split("\\.");
                            if (fileNames != null && fileNames.length > 0) {
                                // Hand-drawn pages are matched to a marker by their path with
                                // "color_" removed. The matched marker's path is then replaced
                                // with the colored file's path.
                                int markerIndex = getMarkerIndexByName(f.getAbsolutePath().replace("color_", ""), f.getAbsolutePath());
                                int markerPageIndex = getMarkerPageIndexByMarkerIndex(markerIndex);
                                // Page index 1 is used when the marker has no page.
                                int pageIndex = markerPageIndex == -1 ? 1: markerPageIndex;
                                // mPhotos must already be non-null here, because it is added to
                                // without a check.
                                mPhotos.add(new CustomBitmap(markerIndex,
                                        String.valueOf(pageIndex), bitmap));
                            }
                        }
                    }
                }
            } else {
                addPhotos(files);
            }
        } else {
            addPhotos(files);
        }

        if (mPhotos == null || mPhotos.size() == 0) {
            sendMessage(2);
            return;
        }

        // Photos are ordered by marker index. The flash-card copy below is taken after sorting, so
        // it keeps the same order.
        Collections.sort(mPhotos, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                if (arg0 == null || arg1 == null) {
                    return 0;
                }
                if (arg0 instanceof CustomBitmap) {
                    int left = ((CustomBitmap) arg0).getMarkerIndex();
                    int right = ((CustomBitmap) arg1).getMarkerIndex();

                    return new Integer(left).compareTo(new Integer(right));
                } else {
                    return 0;
                }
            }

        });
        if (isFlashCards) {
            if (mCardPhotos == null) {
                mCardPhotos = new ArrayList<>();
            }
            mCardPhotos.addAll(mPhotos);
        }

        setLockPageIndex();
        sendMessage(1);
    }

    private class PicFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            boolean result = false;
            // The text after the last dot is the extension. A name with no dot is compared whole.
            String[] array = filename.split("\\.");
            if (array != null && array.length > 0) {
                String string = array[array.length - 1];
                result = isPicSupport(string);
            }
            return result;
        }

    }

    // 取消用户操作提示
    private void hideAddVideoAnim() {
        // Each hide also removes the shared dark overlay. The visibility check makes repeated
        // calls do nothing.
        if (mParentVideoView.getVisibility() != View.GONE) {
            mParentVideoView.clearAnimation();
            mParentVideoView.setVisibility(View.GONE);

            mScreenBlack.setVisibility(View.GONE);
        }
    }

    // 取消用户操作提示
    private void hideAddImageAnim() {
        if (mParentImageView.getVisibility() != View.GONE) {
            mParentImageView.clearAnimation();
            mParentImageView.setVisibility(View.GONE);

            mScreenBlack.setVisibility(View.GONE);
        }
    }

    /**
     * Width uses the X scale and height uses the Z scale. Worked example: 100 × 0.5 × 2.0 = 100
     * px.
     */
    private Size getButtonSizeForNewBook(Size buttonSize, Vector3D scale) {
        if (buttonSize == null || scale == null) {
            return null;
        }

        int width = (int) (buttonSize.getWidth() * scale.getX() * mScaleFactor);
        int height = (int) (buttonSize.getHeight() * scale.getZ() * mScaleFactor);

        Size size = new Size();
        // If either side truncates to 0, both sides fall back to the default and the button
        // becomes square.
        if (width == 0 || height == 0) {
            width = mDefaultButtonSize;
            height = mDefaultButtonSize;
        }
        size.setWidth(width);
        size.setHeight(height);

        return size;
    }

    /**
     * Returns the position of the marker whose path equals name, or -1 if there is no match or no
     * marker list.
     */
    private int getMarkerIndexByName(String name) {
        int index = 0;
        if (mMarkers != null && !TextUtils.isEmpty(name) && mMarkers.size() > 0) {
            for (Marker marker : mMarkers) {
                if (marker != null && name.equals(marker.getPath())) {
                    return index;
                }
                index++;
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Unlike the one-argument form, this returns 0 rather than -1 when nothing matches. An
     * unmatched photo therefore takes index 0 and sorts with the first marker.
     */
    private int getMarkerIndexByName(String name, String fullPath) {
        int index = 0;
        if (mMarkers != null && !TextUtils.isEmpty(name) && mMarkers.size() > 0) {
            for (Marker marker : mMarkers) {
                if (marker != null && name.equals(marker.getPath())) {
                    if(!TextUtils.isEmpty(fullPath)){
                        marker.setPath(fullPath);
                    }
                    return index;
                }
                index++;
            }
        } else {
            return 0;
        }
        return 0;
    }

    // 可以播放处理
    private void goPlayAudio(Audio audio, boolean sil) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        audio.getStartTime();
        // mResources maps an audio ID to a URI string. The player must be idle before
        // setDataSource, and prepare() blocks until the source is ready.
        Uri uri = Uri.parse(mResources.get(audio.getAudioID()));
        mMediaPlayer.setDataSource(this, uri);

        boolean loop = audio.isLoop();
        if (loop) {
            mMediaPlayer.setLooping(true);
        } else {
            mMediaPlayer.setLooping(false);
        }
        mMediaPlayer.setVolume(0.8F, 0.8F);
        mMediaPlayer.prepare();

        mStartTime = audio.getStartTime();
        mEndTime = audio.getEndTime();
        float duration = mMediaPlayer.getDuration();
        // If the seek to the clip start fails, the player is stopped instead of starting a partial
        // clip.
        boolean success = AppUtils.getInstance().seekMediaPlayer(this,
                mStartTime, mEndTime, duration, mMediaPlayer, 1);
        if (success) {
            if (isClipAudio()) {
                startTimer();
            }
            mIsPlayingAudio = true;
            mUniqueAudioID = audio.getUniqueAudioID();
            mCurrentAudio = audio;

            // Passing sil = true plays the audio without the view animation.
            if (!sil) {
                playCurrentViewAnim();
            }
        } else {
            stopAudio(true);
        }
    }

    private boolean isClipAudio() {
        // A start of 0 with an end of -1 plays the whole file. Any other pair marks a clip, which
        // needs the timer so playback can be cut at the end time.
        return mStartTime != 0 || mEndTime != -1;
    }

    /**
     * Returns true only for COGNITION, LISTEN and LOOK flash cards. BAIKE and any other type
     * return false.
     */
    private boolean isCardOfflineExceptBaike() {
        if (this instanceof FlashCardsActivity) {
            switch (((FlashCardsActivity) this).getCardType()) {
                case COGNITION:
                case LISTEN:
                case LOOK:
                    return true;
                case BAIKE:
                    return false;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * True only while reading online in a rocket-card or curriculum fragment.
     */
    private boolean isCardRocket() {
        return mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null
                && (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                || mOnLineReadFragment instanceof CurriculumScheduleReadFragment);
    }


    /**
     * The popup is built once with the share item. Later calls only add or remove the
     * direction-switch item depending on mHasModel.
     */
    private void initOperaPopup() {
        if (mOperaPopup == null) {
            mOperaPopup = new OperaPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.share_picture),
                    R.drawable.icon_share));
            addSwitchAction();
            mOperaPopup.setItemClickListener(this);
        }else{
            if(!mHasModel){
                mOperaPopup.removeItem(R.drawable.icon_direction_switch);
            }else {
                addSwitchAction();
            }
        }

    }

    private void initUgcView(View parentView) {
        mContinueReadImageView = (ImageView) parentView.findViewById(R.id.iv_ugc_read_continue);
        mContinueReadImageView1 = (ImageView) parentView.findViewById(R.id.iv_ugc_read_continue1);
        mReadThroughImageView = (ImageView) parentView.findViewById(R.id.iv_ugc_read_through);
        // Values 1, 2 and 3 each show exactly one hint, and any other value shows none.
        if (mShowUgcHelp == 1) {
            mContinueReadImageView1.setVisibility(View.VISIBLE);
        } else if (mShowUgcHelp == 2) {
            mContinueReadImageView.setVisibility(View.VISIBLE);
        } else if (mShowUgcHelp == 3) {
            mReadThroughImageView.setVisibility(View.VISIBLE);
        }

    }

    // 文件已存在时不再播放下一段续读音频
    private boolean playNextContinueReadAudio(String file) {
        if (!TextUtils.isEmpty(file) && FileUtils.isDownloaded(file)) {
            return false;
        }
        playNextContinueReadAudioIfNeeded();
        return true;
    }

    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true;

        public void stop() {
            running = false;
        }


        public void triggerAutoFocus() {
            // Offline reading never triggers auto-focus.
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                return;
            }

            // The camera focus call is posted to the UI thread because this loop runs on a
            // background thread.
            BaseARActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            // One cycle is a 3 s wait, a focus and a 5 s wait, so focus runs about every 8 s. A
            // stop() during the first wait skips the focus, but the loop can still take up to 5 s
            // more to exit.
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (running) {
                    triggerAutoFocus();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public boolean isRunning() {
            return running;
        }
    }

    private void initData() {
        mUser = DatabaseHelper.getInstance(this).getLoginUser();
        // Without a logged-in user, the application account type is left unchanged.
        if (mUser == null) {
            return;
        }
        mUserID = String.valueOf(mUser.getUserID());

        // Account type 1 maps directly. Otherwise an authorization check decides between the
        // related and unknown types.
        if (mUser.getAccountType() == 1) {
            ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT);
        } else {
            if (DatabaseHelper.getInstance(this).isAuthorized(mUser.getUserID(), 1)) {
                ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT);
            } else {
                ((MainApplication) getApplication()).setAccountType(MXRConstant.ACCOUNT2_TYPE.UN_KNOW);
            }
        }
    }

    /**
     * Every view looked up here must exist in the layout, because each one is used without a null
     * check.
     */
    private void initView() {
        mRootView = findViewById(R.id.fl_rootview);
        mParentVideoView = findViewById(R.id.rl_parent_video);
        mVideoLocalView = findViewById(R.id.btn_video_local);
        mVideoActualView = findViewById(R.id.btn_video_actual);
        mVideoCancelView = findViewById(R.id.btn_video_cancel);

        mVideoLocalView.setOnClickListener(this);
        mVideoActualView.setOnClickListener(this);
        mVideoCancelView.setOnClickListener(this);

        mParentImageView = findViewById(R.id.rl_parent_image);
        mImageLocalView = (Button) findViewById(R.id.btn_image_local);
        mImageActualView = (Button) findViewById(R.id.btn_image_actual);
        mImageCancelView = (Button) findViewById(R.id.btn_image_cancel);

        mImageLocalView.setOnClickListener(this);
        mImageActualView.setOnClickListener(this);
        mImageCancelView.setOnClickListener(this);

        mScreenBlack = findViewById(R.id.iv_screen_bg);
        mScreenBlack.setOnClickListener(this);

        View goldView = findViewById(R.id.fl_gold_view);
        goldView.setOnClickListener(this);
        mGoldShowView = new GoldAnimView(this, goldView);
    }

    private void initUserAcceleration() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // One listener receives events from both the accelerometer and the gyroscope.
        mSensorManager.registerListener(myAccelerometerListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(myAccelerometerListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    final SensorEventListener myAccelerometerListener;

    private void handleMyMessage(Message myMessage) {
        if (myMessage != null) {
            switch (myMessage.what) {
                case 1:
                    // 真正的下载完毕
                    mRootView.setVisibility(View.VISIBLE);
                    // Flash cards close the loading dialog and show their card fragment instead of
                    // a tab.
                    if (this instanceof FlashCardsActivity) {
                        dismissCurrentDialog();
                        ((FlashCardsActivity) this).setCardFragment();
                        return;
                    }
                    setTabSelection();
                    break;
                case 2:
                    // 下载出错:非DIY绘本提示后退出
                    if (mBookType != mBookType.DIY_BOOK) {
                        dismissCurrentDialog();
                        mCurrentDialog = AppUtils2.getInstance().showToast(BaseARActivity.this, getString(R.string.download_error), 4000);
                        if (mBook != null) {
                            AppUtils2.getInstance().setNeedRedownload(this, mBook.getGUID());
                        }
                        // Finishing 4500 ms after a 4000 ms toast lets the error message show in
                        // full before the activity closes.
                        mRootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 4500);
                        return;
                    }
                    mRootView.setVisibility(View.VISIBLE);
                    setTabSelection();
                    break;
                case 3:
                    // 加载进度条逐步前进,超过60后逐渐变慢
                    mCurrentProgress += 10;
                    mProgressBarLoading.setProgress(mCurrentProgress);
                    if(mCurrentProgress <= 60){
                        mHandler.sendEmptyMessageDelayed(3,400);
                    }else if(mCurrentProgress > 60 && mCurrentProgress < 100){
                        // Worked example: at 70 the next tick waits 400 + 60 × 70 = 4600 ms, then
                        // 5200 ms at 80 and 5800 ms at 90. At 100 or more nothing is rescheduled,
                        // so the bar stops.
                        int duration = 400 + 60 * mCurrentProgress;
                        mHandler.sendEmptyMessageDelayed(3,duration);
                    }
                    break;
                case 4:
                    // 片段音频播放到结束时间时停止
                    if (mMediaPlayer == null) {
                        return;
                    }
                    int currPosition = mMediaPlayer.getCurrentPosition();
                    // Positions are compared in milliseconds. An end time of -1 means the clip has
                    // no end limit, so nothing is stopped here.
                    if (mMediaPlayer != null && mEndTime != -1 && currPosition >= mEndTime) {
                        if (!mCurrentAudio.isCustom() && isNormalBook() && !isContinueReading()) {
                            changeReadPercent(mCurrentAudio.getID(), true);
                        }
                        if (isCardBaiKe()) {
                            MsgResetBaikeIndex();
                        }

                        stopAudio(true);
                    }
                    break;

            }
        }
    }

    private void playFaceRecordVideo(View view, String path) {
        // An empty path is ignored, and no state is reset.
        if (!TextUtils.isEmpty(path)) {
            AnalyticsTracker.getInstance(this).reset();
            resetState();

            dismissCurrentDialog();

            // The face-record video plays only in offline mode with the offline fragment present.
            // The tapped view is hidden with INVISIBLE so the layout does not shift, and the video
            // is placed at its parent's position.
            if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                mCurrentFaceRecordView = view;
                mCurrentFaceRecordView.setVisibility(View.INVISIBLE);
                mOffLineReadFragment.playFaceRecord(((ViewGroup) view.getParent()).getX(), ((ViewGroup) view.getParent()).getY(), path);
            }
        }
    }
}
