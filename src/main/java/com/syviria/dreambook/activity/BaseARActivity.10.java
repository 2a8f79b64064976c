package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.UrlUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.view.dialog.BackLoadingDialog;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.FaceRecordDialog;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.LoadingDialog;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.VideoCreatingDialog;
import com.syviria.dreambook.view.dialog.VideoPlayerDialog;
import com.syviria.dreambook.view.dialog.WebsiteRotateDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for the AR reading screens. At most one dialog is held in mCurrentDialog, and most show
 * methods dismiss it before replacing it. mReadType starts as OFFLINE until a subclass changes it.
 */
@SuppressWarnings("deprecation")
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener
{

    /**
     * 彩蛋事件的广播接收器
     */
    public class ReceiveColorEggListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // When both extras are set, the "get" event takes precedence and the "open" event is
            // ignored.
            boolean isGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean isOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);

            if (isGetColorEgg)
            {
                int type = intent.getIntExtra("color_egg_get_type", -1);
                // A missing type extra reads as -1, and then no dialog is shown.
                if (type != -1)
                {
                    AppUtils2.getInstance().showColorEggDialog(BaseARActivity.this, true);
                }
            }
            else
            {
                if (isOpenColorEgg)
                {
                    dismissCurrentDialog();
                    // The toast stays for 5000 ms.
                    showToastDialog(getString(R.string.getted_egg_later), 5000);
                }
            }
        }
    }

    /**
     * 非离线阅读时周期性地让相机自动对焦
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void>
    {
        private boolean mIsRunning = true;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Only stopFocus ends the loop, because an interrupted sleep is logged and the loop
            // carries on. Each pass sleeps 3 s, focuses, then sleeps 5 s, so there is one focus
            // about every 8 s. A stop can take up to 8 s to end the task.
            while (this.mIsRunning)
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // This check stops a focus request from firing if stopFocus was called during the
                // first sleep.
                if (this.mIsRunning)
                {
                    this.requestFocus();
                }

                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void stopFocus()
        {
            this.mIsRunning = false;
        }

        public void requestFocus()
        {
            if (BaseARActivity.this.mReadType == MXRConstant.READ_TYPE.OFFLINE)
            {
                return;
            }

            // autoFocus is always called on the UI thread, never on the background thread that
            // runs this task.
            BaseARActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });
        }

        public boolean isRunning()
        {
            return this.mIsRunning;
        }
    }

    /**
     * 加载书本资源的线程
     */
    private class LoadBookThread extends Thread
    {
        @Override
        public void run()
        {
            // DIY books skip the resource parser and only reload photos from the cleared arrays.
            if (MXRConstant.BOOK_TYPE.DIY_BOOK.equals(BaseARActivity.this.mBookType))
            {
                BaseARActivity.this.clearArrays();
                BaseARActivity.this.loadPhotos();
                return;
            }

            AppUtils.getInstance().recordBookOpen(BaseARActivity.this, true);
            BookResourceParser.getInstance().init(BaseARActivity.this);
            BookResourceParser.getInstance().parse(BaseARActivity.this.mBook.getGUID(), BaseARActivity.this.mBookPath,
                    BaseARActivity.this.mBookPath + "/others/config.xml");

            if (BaseARActivity.this.mBook != null)
            {
                // The database count of hot points wins over the count stored on the book. The
                // book is written back only when the two differ.
                int hotPoints = DatabaseHelper.getInstance(BaseARActivity.this).getHotPointCount(BaseARActivity.this.mBook.getGUID());
                if (hotPoints != BaseARActivity.this.mBook.getHotPoints())
                {
                    BaseARActivity.this.mBook.setHotPoints(hotPoints);
                    DatabaseHelper.getInstance(BaseARActivity.this).updateBook(BaseARActivity.this.mBook);
                }
            }

            BaseARActivity.this.mEvents = BookResourceParser.getInstance().getEvents();
            BaseARActivity.this.mPageIndexs = BookResourceParser.getInstance().getPageIndexs();
            BaseARActivity.this.mMarkers = BookResourceParser.getInstance().getMarkers();
            BaseARActivity.this.mMarkerSize = BookResourceParser.getInstance().getMarkerSize();

            if (BaseARActivity.this.mMarkers != null && BaseARActivity.this.mMarkers.size() != 0)
            {
                // A missing marker size or a zero height skips the ratio check, so mIsOrientation
                // keeps its previous value.
                if (BaseARActivity.this.mMarkerSize != null && BaseARActivity.this.mMarkerSize.getHeight() != 0)
                {
                    // 宽高比大于 1.3 视为横版
                    if (BaseARActivity.this.mMarkerSize.getWidth() * 1.0F / BaseARActivity.this.mMarkerSize.getHeight() > 1.3F)
                    {
                        BaseARActivity.this.mIsOrientation = true;
                    }
                    else
                    {
                        BaseARActivity.this.mIsOrientation = false;
                    }
                }

                Environment environment = BookResourceParser.getInstance().getEnvironment();
                if (environment != null)
                {
                    BaseARActivity.this.mBookModeType = environment.getBookModeType();
                }

                BaseARActivity.this.mResources = BookResourceParser.getInstance().getResources();
                BaseARActivity.this.mCardCourses = BookResourceParser.getInstance().getCardCourses();
                BaseARActivity.this.loadPhotos();
                return;
            }

            // This is reached only when the parser returns no markers. Message 2 goes to
            // handleMyMessage and photos are not loaded.
            BaseARActivity.this.sendMessage(2);
        }
    }

    /**
     * 按扩展名过滤支持的图片文件
     */
    private class PictureFileFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String filename)
        {
            String[] parts = filename.split("\\.");
            // A name made only of dots, such as ".", splits into an empty array, so the length
            // check is needed before indexing. For "a.png" the extension checked is "png". A name
            // with no dot is checked as a whole.
            if (parts != null && parts.length > 0)
            {
                String extension = parts[parts.length - 1];
                return BaseARActivity.this.isPicSupport(extension);
            }
            return false;
        }
    }

    private static class ActivityHandler extends Handler
    {
        /**
         * A weak reference, so pending messages don't keep the activity alive. Messages that
         * arrive after the activity is collected are dropped.
         */
        private final WeakReference<BaseARActivity> activityRef;

        public ActivityHandler(BaseARActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (this.activityRef.get() != null)
            {
                if (msg == null)
                {
                    return;
                }

                this.activityRef.get().handleMyMessage(msg);
            }
        }
    }

    protected boolean mIsOrientation;
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    protected MXRConstant.BOOK_TYPE mBookType;
    private MXRConstant.BOOK_MODE_TYPE mBookModeType;
    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;

    // 锁定的页码，-1 表示未锁定
    protected int mLockedPageIndex;

    protected HashMap<String, BaseEvent> mEvents = null;
    private HashMap<String, String> mResources = null;
    protected ArrayList<Marker> mMarkers = null;
    private ArrayList<Integer> mPageIndexs = null;

    protected ArrayList<CardCourse> mCardCourses;

    protected String mBookPath = null;
    protected Book mBook = null;

    private String mActionID;
    private Size mMarkerSize;
    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer mResourceMediaPlayer = null;
    protected int mCurrentMarkerIndex = 0;
    private boolean mIsPlayingAudio = false;
    private String mUniqueAudioID;
    private Dialog mCurrentDialog = null;
    private int statisticsType;
    private View mView;
    private Handler mHandler;
    private ProgressBar mProgressBarLoading;
    private MediaRecorder mMediaRecord;

    private View mCurrentFaceRecordView;

    public boolean has360SceneAction;

    public BookUnlockDialog mUnlockBookDialog;

    public void showFaceRecordDialog(String path)
    {
        // The current dialog is dismissed even when the path turns out to be empty.
        this.dismissCurrentDialog();
        if (TextUtils.isEmpty(path))
        {
            return;
        }
        this.mCurrentDialog = new FaceRecordDialog(this, path);
        this.mCurrentDialog.show();
    }

    public void showGoldView(boolean bShow)
    {}

    @SuppressLint("InflateParams")
    public void showHelpDialog(MXRConstant.HELP_TYPE helpType)
    {
        this.dismissCurrentDialog();
        View content = null;
        // A new help dialog is built only when none is held. A held dialog that is already showing
        // is left as it is.
        if (this.mCurrentDialog == null)
        {
            this.mCurrentDialog = new BackLoadingDialog(this);
            switch (helpType)
            {
                case HELP_01:
                    content = LayoutInflater.from(this).inflate(R.layout.ugc_help1, null);
                    content.findViewById(R.id.fl_ugc_help1).setOnClickListener(this);
                    break;
                case HELP_02:
                    content = LayoutInflater.from(this).inflate(R.layout.ugc_help2, null);
                    content.findViewById(R.id.fl_ugc_help2).setOnClickListener(this);
                    break;
                case HELP_03:
                    content = LayoutInflater.from(this).inflate(R.layout.ugc_help3, null);
                    content.findViewById(R.id.fl_ugc_help3).setOnClickListener(this);
                    break;
                case HELP_05:
                    content = LayoutInflater.from(this).inflate(R.layout.ugc_help5, null);
                    content.findViewById(R.id.fl_ugc_help5).setOnClickListener(this);
                    break;
                case HELP_07:
                    content = LayoutInflater.from(this).inflate(R.layout.ugc_help7, null);
                    content.findViewById(R.id.fl_ugc_help7).setOnClickListener(this);
                    this.initUgcView(content);
                    break;
                case HELP_08:
                    content = LayoutInflater.from(this).inflate(R.layout.ugc_help8, null);
                    content.findViewById(R.id.fl_ugc_help8).setOnClickListener(this);
                    break;
            }

            this.mCurrentDialog.setContentView(content);
        }
        else
        {
            if (this.mCurrentDialog.isShowing())
            {
                return;
            }
        }

        // Unlike the loading dialog, help can be closed by back or by an outside touch.
        this.mCurrentDialog.setCancelable(true);
        this.mCurrentDialog.setCanceledOnTouchOutside(true);
        this.mCurrentDialog.show();
    }

    @Override
    public void showImage(Image2D i2d)
    {
        this.statisticsHotPointClick("image");

        this.dismissCurrentDialog();
        AppUtils.getInstance().recordImage(this, this.mReadType, false);

        this.stopFaceRecrodVideoIfNeeded(false);

        // Unity is paused before the image dialog is shown.
        this.pauseUnity();

        this.mActionID = i2d.getID();
        this.mCurrentDialog = new ImageShowDialog2(this, this.mResources.get(i2d.getImageID()), statisticsType);
        this.mCurrentDialog.show();
    }

    @SuppressLint("InflateParams")
    public void showLoadingDialog()
    {
        // An existing dialog is reused rather than replaced. If it is already showing, the call
        // does nothing.
        if (this.mCurrentDialog == null)
        {
            this.mCurrentDialog = new BackLoadingDialog(this);
            this.mView = LayoutInflater.from(this).inflate(R.layout.dialog_book_loading_layout, null);
            this.mCurrentDialog.setContentView(this.mView);

            if (this.has360SceneAction)
            {
                this.mView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int nWindowHeight = AppUtils2.getInstance().getWindowHeight(BaseARActivity.this);
                        int nWindowWidth = AppUtils2.getInstance().getWindowWidth(BaseARActivity.this);
                        mView.setLayoutParams(new FrameLayout.LayoutParams(nWindowWidth, nWindowHeight));
                        // Rotates a window-sized view by 90 degrees about its centre and shifts it
                        // by half the width-height difference so the rotated box lands at the
                        // origin. For example, a 1080 x 1920 window gives a 1080 x 1920 view moved
                        // by +420 in X and -420 in Y, which then covers the screen as 1920 x 1080.
                        // The division is integer division.
                        mView.setTranslationX(-((nWindowWidth - nWindowHeight) / 2));
                        mView.setTranslationY((nWindowWidth - nWindowHeight) / 2);
                        mView.setRotation(90);
                        mView.invalidate();
                    }
                });

            }

            View view = this.mView.findViewById(R.id.iv_loading);
            AppUtils.getInstance().startLoadingAnimation(view);

            // Book type "103" also shows the plane progress bar and posts message 3 after 400 ms,
            // so mHandler must already be set.
            if ("103".equals(this.mBook.getBookType()))
            {
                this.mProgressBarLoading = (ProgressBar) mView.findViewById(R.id.iv_loading_plane);
                this.mProgressBarLoading.setVisibility(View.VISIBLE);
                this.mHandler.sendEmptyMessageDelayed(3, 400);
            }
        }
        else
        {
            if (this.mCurrentDialog.isShowing())
            {
                return;
            }
        }

        // The loading dialog cannot be dismissed by back or by an outside touch.
        this.mCurrentDialog.setCancelable(false);
        this.mCurrentDialog.setCanceledOnTouchOutside(false);
        this.mCurrentDialog.show();
    }

    @Override
    public void showModel(BaseModel model)
    {}

    public void showModelLoadingDialog()
    {
        this.dismissCurrentDialog();
        this.mCurrentDialog = new LoadingDialog(this);
        this.mCurrentDialog.show();
    }

    public void showPanoLoadingDialog()
    {
        this.dismissCurrentDialog();
        this.mCurrentDialog = new PanoLoadingDialog(this);
        this.mCurrentDialog.show();
    }

    public void showToastDialog(String message)
    {
        // An empty message leaves the current dialog untouched.
        if (!TextUtils.isEmpty(message))
        {
            this.dismissCurrentDialog();
            this.mCurrentDialog = AppUtils2.getInstance().showToastDialog(this, message);
        }
    }

    public void showToastDialog(String message, long delayTime)
    {
        if (!TextUtils.isEmpty(message))
        {
            this.dismissCurrentDialog();
            this.mCurrentDialog = AppUtils2.getInstance().showToastDialog(this, message, delayTime);
        }
    }

    public void showUnlockDialog()
    {
        if (this.mUnlockBookDialog == null || (this.mUnlockBookDialog != null && !this.mUnlockBookDialog.isVisible()))
        {
            double price = 0;

            // 首先尝试从DB中恢复
            int unlockType = 0;
            // The local database is tried first. The book info store is asked only when the book
            // is not in the database.
            Book book = DatabaseHelper.getInstance(this).getBookByGuid(this.mBook.getGUID());
            if (book != null)
            {
                price = book.getBookPrice();
                unlockType = book.getUnlockType();
            }
            else
            {
                BookInfoStore store = new BookInfoStore();
                ResBookInfo bookInfo = store.fetchBookInfo(this, this.mBook.getGUID(), false);
                if (bookInfo != null)
                {
                    price = bookInfo.getBookPrice();
                    unlockType = bookInfo.getUnlockType();
                }
            }

            // A price of 0, whether read from the database, the store, or because neither has the
            // book, means there is nothing to unlock, so nothing is shown.
            if (price == 0)
            {
                return;
            }

            Book bookTokens = this.getBook();
            bookTokens.setUnlockType(unlockType);
            bookTokens.setBookPrice(price);

            BookDownloader downloader = new BookDownloader(this, bookTokens);
            downloader.setShowDialog(false);
            downloader.setSourceType(0);
            downloader.setUnlockListener(new BusEventDispatcher.BookListener()
            {
                @Override
                public boolean onUnlockSuccess(BookInfo info)
                {
                    // Unlock events for other books are ignored. A null info is treated as
                    // belonging to this book.
                    if (info != null && !TextUtils.equals(info.getGUID(), BaseARActivity.this.getBookGuid()))
                    {
                        return true;
                    }
                    BaseARActivity.this.MsgRestartScan();
                    // After unlocking, no page stays locked, and the schedule fragment is told the
                    // full marker count.
                    mLockedPageIndex = -1;
                    if (mOnLineReadFragment != null && mOnLineReadFragment instanceof CurriculumScheduleReadFragment)
                    {
                        ((CurriculumScheduleReadFragment)mOnLineReadFragment).setMarkerCount(mMarkers.size());
                    }

                    return true;
                }

                @Override
                public void onUnlockCancel(BookInfo info)
                {
                    if (info != null && !TextUtils.equals(info.getGUID(), BaseARActivity.this.getBookGuid()))
                    {
                        return;
                    }
                    BaseARActivity.this.MsgRestartScan();
                }

                @Override
                public void onUnlockFail(BookInfo info)
                {}
            });
        }
    }

    public void showVideo(int uri, boolean autoPlay)
    {
        this.resetState();
        this.dismissCurrentDialog();
        this.mCurrentDialog = new VideoPlayerDialog(BaseARActivity.this, uri, autoPlay);
        this.mCurrentDialog.show();
    }

    @Override
    public void showVideo(Video2D video2D)
    {
        // An invalid resource path returns before any statistics, recording or pausing take place.
        if (!FileUtils.isPathValid(this.mResources.get(video2D.getVideoID())))
        {
            return;
        }

        this.statisticsHotPointClick("video");

        this.dismissCurrentDialog();
        AppUtils.getInstance().recordVideo(this, this.mReadType, false);
        this.stopFaceRecrodVideoIfNeeded(false);
        this.pauseUnity();

        this.mActionID = video2D.getID();
        this.mCurrentDialog = new VideoPlayerDialog(BaseARActivity.this, this.mResources.get(video2D.getVideoID()),
                video2D.getStartTime(), video2D.getEndTime(), statisticsType);
        this.mCurrentDialog.show();
    }

    public void showVideo(String uri)
    {
        if (!TextUtils.isEmpty(uri))
        {
            // 播放在线视频时，录制
            AppUtils.getInstance().recordVideo(this, this.mReadType, true);

            this.pauseUnity();
            this.resetState();
            this.dismissCurrentDialog();
            this.mCurrentDialog = new VideoPlayerDialog(this, uri, statisticsType);
            this.mCurrentDialog.show();
        }
    }

    public void showVideoCreatingDialog()
    {
        this.dismissCurrentDialog();
        this.mCurrentDialog = new VideoCreatingDialog(this);
        this.mCurrentDialog.show();
    }

    public void showWebsite(Context context, String link)
    {
        if (!TextUtils.isEmpty(link))
        {
            // This dialog is not stored in mCurrentDialog.
            WebsiteViewDialog dialog = new WebsiteViewDialog(context, link, statisticsType);
            dialog.show();
        }
    }

    @Override
    public void showWebsite(Website website)
    {
        this.statisticsHotPointClick("website");

        String url = UrlUtils.buildUrl(this.getBookGuid(), website.getLink());

        if (!TextUtils.isEmpty(url))
        {
            AppUtils.getInstance().recordWebsite(this, this.mReadType, false);
            this.stopFaceRecrodVideoIfNeeded(false);
            this.pauseUnity();

            // A URL with no dot shows an error toast instead of opening the page.
            if (url.indexOf(".") == -1)
            {
                this.mCurrentDialog = AppUtils2.getInstance().showToastDialog(this, this.getString(R.string.url_error));
            }
            else
            {
                if (!TextUtils.isEmpty(website.getLinkSource()))
                {
                    Toast.makeText(this, this.getResources().getString(R.string.source_from, website.getLinkSource()), Toast.LENGTH_SHORT).show();
                }

                this.dismissCurrentDialog();
                // Custom links don't record an action ID.
                if (!website.isCustom())
                    this.mActionID = website.getID();
                this.mCurrentDialog = new WebsiteRotateDialog(this, url, this.mIsOrientation);
                this.mCurrentDialog.show();
            }
        }
    }

    public void showWebsite(String uri)
    {
        if (!TextUtils.isEmpty(uri))
        {
            // 点击网页热点时，录制
            AppUtils.getInstance().recordWebsite(this, this.mReadType, true);

            this.pauseUnity();
            this.resetState();
            // On a bad URL no page opens, so Unity is resumed straight away.
            if (uri.indexOf(".") == -1)
            {
                this.mCurrentDialog = AppUtils2.getInstance().showToastDialog(this, this.getString(R.string.url_error));
                this.resumeUnity();
            }
            else
            {
                this.dismissCurrentDialog();
                this.mCurrentDialog = new WebsiteViewDialog(this, uri, statisticsType);
                this.mCurrentDialog.show();
            }
        }
    }

    /**
     * 开始录音
     */
    public boolean startUGCRecord(String outputFile)
    {
        boolean isStarted = false;

        if (TextUtils.isEmpty(outputFile))
        {
            return isStarted;
        }

        mMediaRecord = new MediaRecorder();
        // MediaRecorder requires the audio source before the output format, and the encoder after
        // the format and before prepare. Reordering these calls makes the recorder throw.
        mMediaRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // The value is a bit rate in bits per second.
        mMediaRecord.setAudioEncodingBitRate(44100);
        mMediaRecord.setOutputFile(outputFile);
        mMediaRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try
        {
            mMediaRecord.prepare();
            mMediaRecord.start();
            isStarted = true;
        }
        catch(IllegalStateException e){
            Log.e("DreamBook", "startUGCRecord IllegalStateException error");
        }
        catch(IOException e){
            Log.e("DreamBook", "startUGCRecord IOException error");
        }
        // Returns false for an empty path or when prepare or start fails.
        return isStarted;
    }

    public void statisticsHotPointClick(String type)
    {
        // The page reported is the one for the current marker index.
        boolean isOline = this.mReadType == MXRConstant.READ_TYPE.ONLINE ? true : false;
        AnalyticsTracker.getInstance(this).recordHotPoint(mBook.getGUID(), String.valueOf(this.getMarkerPageIndexByMarkerIndex(this.mCurrentMarkerIndex)), type, isOline, this.getUserID());
    }

    protected abstract void showOffLineReadFragment(FragmentTransaction ft);

    protected abstract void showOnLineReadFragment(FragmentTransaction ft);

    @Override
    public void stopAudio(boolean resetView)
    {
        this.mIsPlayingAudio = false;
        this.mUniqueAudioID = null;
        if (this.mReadType == MXRConstant.READ_TYPE.OFFLINE)
        {
            if (resetView)
            {
                this.resetCurrentAudioView();
            }
        }
        else
        {
            if (this.mOnLineReadFragment != null)
            {
                this.MsgStopAllAudioAnimation();
            }
        }

        if (this.mMediaPlayer != null)
        {
            // The player is released and set to null, so later calls skip it. The resource player
            // and the timer are always stopped as well.
            this.mMediaPlayer.pause();
            this.mMediaPlayer.stop();
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
        }

        this.stopResourceAudio();
        this.stopTimer();
    }

    public boolean stopContinueReadIfNeeded()
    {
        // Returns true only when continue-reading was active and the offline fragment was resumed.
        if (isContinueReading())
        {
            this.mOffLineReadFragment.onResumeHook();
            return true;
        }
        return false;
    }

    public void stopFaceRecrodVideoIfNeeded(boolean toFaceRecord)
    {
        if (this.mOffLineReadFragment != null && this.mReadType == MXRConstant.READ_TYPE.OFFLINE)
        {
            if (this.mCurrentFaceRecordView != null)
            {
                this.mCurrentFaceRecordView.setVisibility(View.VISIBLE);
            }
            this.mOffLineReadFragment.stopFaceRecordVideo(toFaceRecord);
        }
    }

    public void stopOnLineTimer()
    {
        if (this.mOnLineReadFragment != null)
        {
            this.mOnLineReadFragment.stopTimer();
        }
    }

    public void stopPlayCardAnim(boolean needReDraw)
    {}

    protected void stopRecordVideo()
    {
        if (this.mOnLineReadFragment != null && this.mReadType != MXRConstant.READ_TYPE.OFFLINE)
        {
            this.mOnLineReadFragment.stopRecordVideo();
        }
    }

    public void stopResourceAudio()
    {
        if (this.mResourceMediaPlayer != null)
        {
            this.mResourceMediaPlayer.pause();
            this.mResourceMediaPlayer.stop();
            this.mResourceMediaPlayer.release();
            this.mResourceMediaPlayer = null;
        }
    }

    public boolean stopUGCRecord()
    {
        if (null != mMediaRecord)
        {
            try
            {
                // A RuntimeException from stop is swallowed. The field is still cleared in
                // finally, and the method reports true whenever a recorder existed.
                mMediaRecord.stop();
                mMediaRecord.release();
            }
            catch (RuntimeException e)
            {
            }
            finally
            {
                mMediaRecord = null;
            }
            return true;
        }
        return false;
    }

    public void toRightScroll()
    {
        // Page flipping applies only to offline reading.
        if (this.mOffLineReadFragment != null && this.mReadType == MXRConstant.READ_TYPE.OFFLINE)
        {
            this.mOffLineReadFragment.flipToNext();
        }
    }

    public void updateAlbumView()
    {
        if (this.mOnLineReadFragment != null)
        {
            // The file path is the screenshot directory with the book name appended directly.
            this.mOnLineReadFragment.getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + this.getBookName()));
        }
    }
}
