package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.VideoPlayerDialog;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;
import java.util.HashMap;

/**
 * Base activity for AR reading. It routes Unity messages to the online and offline read fragments
 * and builds the hot-point buttons.
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener
{
    private boolean mClickedOperaItem;
    private boolean mIsBackCamera;
    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;
    protected String mBookPath = null;
    protected Book mBook = null;
    private int mDefaultButtonSize;
    private Dialog mCurrentDialog = null;
    private int mImagePadding;
    private boolean mHasMarkerWithLogo;
    private boolean mIsLoadMarkerFromTrain;
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    private OperaPopupWindow mOperaPopup;
    protected int mCurrentMarkerIndex = 0;
    private HashMap<String, String> mResources = null;
    private View mCurrentUgcView;
    private String mActionID;
    private MXRConstant.RETURN_TYPE mReturnType;
    private boolean hasClickHot;
    private int mLastX;
    private int mLastY;
    /**
     * Pixel threshold separating a swipe from a tap on card buttons.
     */
    private int mMoveOffset;

    private boolean isCommonModelType;
    private String mCaption;
    private int statisticsType;
    private MXRConstant.BOOK_MODE_TYPE mBookModeType;
    protected MXRConstant.BOOK_TYPE mBookType;

    protected int mMultiViewCount;
    /**
     * Starts at 1 each time the multi-view button is shown.
     */
    private int mCurrentViewIndex;

    private class AutoFocusTask extends AsyncTask<Void, Void, Void>
    {
        private boolean running = true;

        @Override
        protected Void doInBackground(Void... params)
        {
            // Each cycle sleeps 3 s, focuses, then sleeps 5 s, so focus fires about every 8 s. An
            // interrupt is only logged and the loop goes on; only stop() ends it. After stop() the
            // loop can still wait out the current sleep before returning.
            while (running)
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (final InterruptedException e)
                {
                    e.printStackTrace();
                }

                // This re-check skips the focus when stop() was called during the first sleep.
                if (running)
                {
                    triggerAutoFocus();
                }
                try
                {
                    Thread.sleep(5000);
                }
                catch (final InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void stop()
        {
            running = false;
        }

        public void triggerAutoFocus()
        {
            // Focus is never triggered in offline reading. The camera call is posted to the UI
            // thread because this runs on the background thread.
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE)
            {
                return;
            }
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    // 执行自动调焦函数
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });
        }

        public boolean isRunning()
        {
            return running;
        }
    }

    /**
     * 显示多视角按钮
     *
     * @param viewIndex
     */
    public void MsgShowMultiViewButton(int viewIndex)
    {

        if (viewIndex > 0 && mOnLineReadFragment != null)
        {

            // A viewIndex of n means n + 1 views, for example 2 gives 3. Values of 0 or below
            // never show the button. The count is set on the calling thread, while the shown index
            // restarts at 1 on the UI thread.
            mMultiViewCount = viewIndex + 1;

            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    mOnLineReadFragment.setMultiViewVisible(true);
                    mCurrentViewIndex = 1;
                    mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
                }
            });
        }
    }

    /**
     * unity发送消息到java层，java收到后通知显示展示
     *
     * @param code
     */
    public void MsgShowNewEggsTemplates(String code)
    {
        if (mOnLineReadFragment != null)
        {
            UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
            // The title is sent before the templates message, and only while the online fragment
            // exists.
            UnityPlayer.UnitySendMessage("Game", "ShowNewEggsTemplates", code);
        }
    }

    public void MsgShowOperatinView(final boolean value)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mOnLineReadFragment != null)
                {
                    if (value)
                    {
                        mOnLineReadFragment.showOperatinView();
                    }
                    else
                    {
                        mOnLineReadFragment.hideOperatinView();
                    }
                }
            }
        });
    }

    /**
     * 设置界面显隐
     *
     * @param value
     */
    public void MsgShowOrCloseUI(String value)
    {
        UnityPlayer.UnitySendMessage("NewCourseWareBook", "ShowOrCloseUI", value);
    }

    public void MsgShowPanoLoadingView()
    {
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                showPanoLoadingDialog();
            }
        });
    }

    public void MsgShowToOffLineView()
    {
    }

    public void MsgShowTrainMarkerLoading()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The return type is recorded before the dialog opens. Card DABAIKE and curriculum
                // books show the model loading dialog instead of the train one.
                mReturnType = MXRConstant.RETURN_TYPE.SHOW_TRAIN_MARKER;
                if (mBookType == MXRConstant.BOOK_TYPE.CARD_DABAIKE || mBookType == MXRConstant.BOOK_TYPE.CURRICULUM_SCHEDULE)
                {
                    showModelLoadingDialog();
                }
                else
                    showTrainLoadingDialog();
            }
        });
    }

    /**
     * Show Video
     */
    public void MsgShowVideo(final String videoPath)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!TextUtils.isEmpty(videoPath))
                {
                    // The order is: finish the read type, pause Unity, reset state, then dismiss
                    // any open dialog before mCurrentDialog is replaced, so only one dialog is
                    // tracked. An empty path does nothing.
                    AppUtils.getInstance().onReadTypeFinish(BaseARActivity.this, mReadType, true);
                    pauseUnity();
                    resetState();
                    dismissCurrentDialog();
                    mCurrentDialog = new VideoPlayerDialog(BaseARActivity.this, videoPath, false);
                    mCurrentDialog.show();
                }
            }
        });
    }

    public void MsgShowWaterMark()
    {
        UnityPlayer.UnitySendMessage("Game", "ShowWaterMark", "");
    }

    public void MsgShowWordRecognitionTip()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showModelLoadingDialog();
            }
        });
    }

    public void MsgStopAllAudio()
    {
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                resetState();
            }
        });
    }

    public void MsgStopAllAudioAnimation()
    {
        UnityPlayer.UnitySendMessage("Game", "StopAllAudioAnimation", "");
    }

    public void MsgStopUnityAnimation()
    {
        UnityPlayer.UnitySendMessage("Game", "MsgStopUnityAnimation", "");
    }

    /**
     * 翻转摄像头
     */
    public void MsgSwitchCamera()
    {
        if (mOnLineReadFragment != null)
        {
            UnityPlayer.UnitySendMessage("Game", "MsgFrontCameraSwitch", "");
            mIsBackCamera = !mIsBackCamera;// 不管翻转摄像头是否成功，状态置反
        }

    }

    public void MsgSwitchCamera1()
    {
        if (mOnLineReadFragment != null)
        {
            UnityPlayer.UnitySendMessage("Game", "MsgWake_Book", "");
        }
    }

    public void MsgTakeScreenshot(String path)
    {
        if (mOnLineReadFragment != null)
        {
            // For the common model type this only hides the UI with "0" and does not ask Unity for
            // a picture.
            if (isCommonModelType)
            {
                MsgShowOrCloseUI("0");
            }
            else
            {
                // 通知Unity拍照
                UnityPlayer.UnitySendMessage("Game", "PickerImage", path);
                mOnLineReadFragment.getUnityPlayer().a(path);
            }
        }
    }

    public void MsgTellDrawBooksModeMarker(int _type)
    {

        if (isHandDrawBook())
        {
            // Any nonzero type means a marker with a logo; the value is ignored unless the book is
            // hand-drawn.
            mHasMarkerWithLogo = _type != 0;
        }
    }

    public void MsgTrainAndLoadBookMarker()
    {
        // The flag is set before Unity is asked to load the page markers.
        mIsLoadMarkerFromTrain = true;
        UnityPlayer.UnitySendMessage("Game", "LoadBookMarker", genPageJsonObject().toString());
    }

    public void MsgUnityHideGroudHide()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Removal happens only if the item is present, so repeated hide messages are
                // harmless.
                if (mOperaPopup != null && mOperaPopup.containsItem(R.drawable.icon_close_ground))
                {
                    mOperaPopup.removeItem(R.drawable.icon_close_ground);
                    mOperaPopup.refresh();
                }
            }
        });
    }

    public void MsgUnityHideGroudShow()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // The containment check keeps the close-ground item from being added
                        // twice. When the popup does not exist yet it is created and the item
                        // added without a refresh, and mClickedOperaItem is left unchanged.
                        if (mOperaPopup != null && !mOperaPopup.containsItem(R.drawable.icon_close_ground))
                        {
                            mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.close_ground), R.drawable
                                    .icon_close_ground));
                            mOperaPopup.refresh();
                            mClickedOperaItem = true;
                        }
                        else if (mOperaPopup == null)
                        {
                            initOperaPopup();
                            mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.close_ground), R.drawable
                                    .icon_close_ground));
                        }
                    }
                });
            }
        });
    }

    public void MsgWhenSwitchOfflineToOnLine()
    {
        UnityPlayer.UnitySendMessage("Game", "WhenSwitchOfflineToOnLine", "");
    }

    public void MsgWhenSwitchOnLineToOffline()
    {
        UnityPlayer.UnitySendMessage("Game", "WhenSwitchOnLineToOffline", "");
    }

    public void MsgWordRecognitionToOffline(final int markerIndex)
    {
        // Negative marker indices are ignored. Otherwise the marker index and the offline read
        // type are set on the UI thread before the tab selection changes.
        if (markerIndex >= 0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mCurrentMarkerIndex = markerIndex;
                    mReadType = MXRConstant.READ_TYPE.OFFLINE;
                    setTabSelection();
                }
            });
        }
    }

    public void addCustomButton(String imagePath, int id)
    {
        if (mOffLineReadFragment != null)
        {
            mOffLineReadFragment.addCustomButton(imagePath, id);
        }
    }

    public void addReadTime()
    {
        if (mCurrentUgcView == null)
        {
            return;
        }
        // mCurrentUgcView is expected to be a button built by addView(), carrying a TextView under
        // tag_readtime and a Button3D as its plain tag. Zone buttons get no read-time text.
        TextView readTimeText = (TextView) mCurrentUgcView.getTag(R.id.tag_readtime);
        Button3D button3D = (Button3D) mCurrentUgcView.getTag();
        if (button3D instanceof Button3DZone)
        {
            return;
        }
        int readTime = mOffLineReadFragment.getPageIndexOf(button3D.getID());
        readTimeText.getVisibility();
        readTimeText.setText("" + readTime);
    }

    @Override
    @SuppressLint("InflateParams")
    public void addView(final Button3D button3D)
    {
        if (button3D == null)
        {
            return;
        }
        View rootView = LayoutInflater.from(this).inflate(R.layout.ugc_layout, null);
        ImageView button = (ImageView) rootView.findViewById(R.id.ugc_image);
        button.setTag(R.id.tag_readtime, rootView.findViewById(R.id.read_time));
        button.setTag(R.id.tag_parent, rootView);
        // The size stays the square default unless the book is in NEW_BOOK mode and the bitmap
        // loaded. In that case it is derived from the bitmap size and the button scale.
        Size size = new Size(mDefaultButtonSize, mDefaultButtonSize);
        // When mResources is null a non-custom button falls through to the audio background below.
        if (!button3D.isCustom() && mResources != null)
        {
            String path = mResources.get(button3D.getImageID());
            if (!TextUtils.isEmpty(path))
            {
                Bitmap bitmap = AppUtils.getInstance().loadBitmap(path);
                if (bitmap != null)
                {
                    button.setImageBitmap(bitmap);
                    if (mBookModeType == MXRConstant.BOOK_MODE_TYPE.NEW_BOOK)
                    {
                        size = getButtonSizeForNewBook(new Size(bitmap.getWidth(), bitmap.getHeight()), button3D.getScale());
                    }
                }
                else
                {
                    setUnknowImage(button, button3D);
                }
            }
            else
            {
                setUnknowImage(button, button3D);
            }

            // Padding is added only when the button has no animation types.
            if (button3D.getAnimationTypes() == 0)
            {
                button.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
            }

            button.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else if (button3D.isCustom())
        {
            // The DIY default image is used only for books that are not packaged.
            // clickCustomButton3D applies the same rule when choosing the audio type.
            if (button3D.isDiyDefault() && !BookPackager.isPackagedBook(BaseARActivity.this, mBook))
            {
                // Custom 3D buttons without resource, default image
                setDIYDefaultImage(button3D.getActionType(), button);
            }
            else
            {
                // Custom 3D button
                setCustomImage(button3D.getActionType(), button);
            }
        }
        else
        {
            // Audio button
            button.setBackgroundResource(R.drawable.select_btn_default_audio);
        }
        final ImageView imageView = button;
        // The default tag holds the Button3D, and addReadTime() reads it back together with the
        // tag_readtime view set above.
        button.setTag(button3D);


        if (!isCardOfflineExceptBaike())
        {
            Marker marker = getMarkerByIndex(mCurrentMarkerIndex);
            String zipPath = mBookPath + "/" + marker.getFolderName();
            BookInfoStore infoStore = new BookInfoStore();
            // Only book type "0" is greyed out. Comment and website actions stay clickable. Other
            // actions are disabled while the marker zip is missing or not yet marked ready for
            // this GUID.
            if (mBook.getBookType().equals("0") && (button3D.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT &&
                    button3D.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE)
                    && (!FileUtils.isFileExists(zipPath) || !infoStore.isZipReadyByGuid(getGUID(), marker.getFolderName()
            )))
            {
                // Resource not ready yet: show the button greyed out
                ColorMatrix cm = new ColorMatrix();
                // Saturation 0 renders the icon in greyscale, and the click only shows a loading
                // toast instead of running the action.
                cm.setSaturation(0);
                imageView.setColorFilter(new ColorMatrixColorFilter(cm));
                button.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Toast.makeText(BaseARActivity.this, R.string.loading_resource,
                                Toast.LENGTH_SHORT).show();
                    }

                });
            }
            else
            {
                button.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        clickImageView(button3D, v);
                    }

                });
            }
        }
        else
        {
            if (!button3D.isCustom())
            {
                button.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Raw screen coordinates from DOWN and UP decide between a swipe and a
                        // tap. A move larger than mMoveOffset on either axis is a swipe. Otherwise
                        // it is a click. Returning true consumes every event, so no
                        // OnClickListener fires here. For example, with mMoveOffset 20, DOWN
                        // (100,100) and UP (150,110) give dx 50 and dy 10, which flips to the
                        // previous page. UP (100,60) gives dy -40, which counts as a swipe, but
                        // neither dy nor dx exceeds 20, so it flips to the next page.
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                mLastX = (int) event.getRawX();
                                mLastY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                int dx = (int) event.getRawX() - mLastX;
                                int dy = (int) event.getRawY() - mLastY;

                                if (Math.abs(dx) > mMoveOffset || Math.abs(dy) > mMoveOffset)
                                {
                                    // A downward swipe chooses its direction by the sign of dx
                                    // alone. Any other swipe (upward or sideways) goes to the
                                    // previous page only when dx exceeds the offset, and to the
                                    // next page otherwise.
                                    if (dy > mMoveOffset)
                                    {
                                        if (dx > 0)
                                        {
                                            if (mOffLineReadFragment == null)
                                            {
                                                break;
                                            }
                                            mOffLineReadFragment.flipToPrevious();
                                        }
                                        else
                                        {
                                            if (mOffLineReadFragment == null)
                                            {
                                                break;
                                            }
                                            mOffLineReadFragment.flipToNext();
                                        }
                                    }
                                    else
                                    {
                                        if (dx > mMoveOffset)
                                        {
                                            if (mOffLineReadFragment == null)
                                            {
                                                break;
                                            }
                                            mOffLineReadFragment.flipToPrevious();
                                        }
                                        else
                                        {
                                            if (mOffLineReadFragment == null)
                                            {
                                                break;
                                            }
                                            mOffLineReadFragment.flipToNext();
                                        }
                                    }
                                }
                                else
                                {
                                    clickImageView(button3D, view);
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
            }
            else
            {
                button.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        clickImageView(button3D, v);
                    }

                });
            }
        }

        // The button is placed only in offline reading with an offline fragment present; otherwise
        // it is built but not shown.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE)
        {
            if (mOffLineReadFragment != null)
            {
                mOffLineReadFragment.placeButton(button3D, button, size);
            }
        }
    }

    /**
     * 检查是否有可以朗读的音频
     *
     * @param marker
     * @return 音频有，返回true；否则返回false
     */
    public boolean canCallReadThrough(Marker marker)
    {
        // This returns true only when every link exists: marker, page, course ID, a read-through
        // entry, an audio ID, and a file at that audio's resource path.
        if (marker != null && marker.getPage() != null)
        {
            String readKey = marker.getPage().getCourseID();
            if (!TextUtils.isEmpty(readKey))
            {
                BookResourceParser instance = BookResourceParser.getInstance();
                HashMap<String, ReadThroughAudio> audioHashMap = instance.getReadThroughAudios();
                ReadThroughAudio readTheroughAudio = audioHashMap.get(readKey);
                if (readTheroughAudio != null)
                {
                    String audioID = readTheroughAudio.getAudioID();
                    if (!TextUtils.isEmpty(audioID))
                    {
                        return FileUtils.isFileExists(BookResourceParser.getInstance().getResourcePaths().get(audioID));
                    }
                }
            }
        }
        return false;
    }

    protected void changeContentView(String boolModeType)
    {
    }

    protected void changeReadPercent(String uuid, boolean isMultiView)
    {
        if (TextUtils.isEmpty(uuid))
        {
            return;
        }
        // An empty uuid is ignored. The hot point is always marked read, but the star state is
        // refreshed only when readHotPoint() returns true, and that refresh is posted to the UI
        // thread.
        hasClickHot = true;
        AppUtils.getInstance().markHotPointRead(BaseARActivity.this, mBook.getGUID(), uuid);
        if (AppUtils.getInstance().readHotPoint(this, mBook.getGUID(), uuid, isMultiView))
        {
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    setStarState();
                }
            });
        }
    }

    /**
     * 点选识别图的热点，会调这个方法
     *
     * @param button3D
     * @param view
     */
    public void clickCustomButton3D(Button3D button3D, View view)
    {
        if (button3D == null || view == null)
        {
            return;
        }
        // Click record codes: 4 image, 6 face record, 3 video, 5 website, 2 audio. Comment
        // balloons are not recorded.
        statisticsType = 0;
        switch (button3D.getActionType())
        {
            case DE_ACTION_COMMENT:
                mOffLineReadFragment.showBalloon(view, button3D.getUrl());
                break;
            case DE_ACTION_2D_IMAGE:
                CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 4);
                // 显示图像
                showImage(button3D.getUrl());
                break;
            case DE_ACTION_FACE_RECORD:
                CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 6);
                // 显示合照
                playFaceRecordVideo(view, button3D.getUrl());
                break;
            case DE_ACTION_2D_VIDEO:
                CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 3);
                // 播放视频
                showVideo(button3D.getUrl());
                break;
            case DE_ACTION_WEBSITE:
                CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 5);
                // 显示网页
                showWebsite(button3D.getUrl());
                break;
            case DE_ACTION_AUDIO:
                // The current audio view is set before playback starts.
                setCurrentAudioView((ImageView) view);
                CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 2);
                // 音频
                setAudioType(button3D.isDiyDefault() && !BookPackager.isPackagedBook(BaseARActivity.this, mBook) ?
                        MXRConstant.AUDIO_TYPE.DIY_DEFAULT :
                        MXRConstant.AUDIO_TYPE.CUSTOM);
                playAudio(button3D.getUrl(), button3D.getID());
                break;
            default:
                break;
        }
    }
}
