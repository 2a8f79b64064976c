package com.syviria.dreambook.activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.TrainLoadingDialog;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AR 阅读页面基类，继承AppCompatActivity
 */
public abstract class BaseARActivity extends AppCompatActivity implements
        View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener {

    // 当前的操作类型
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;

    /**
     * 阅读的类型：在线，离线，在线绘制
     */
    public MXRConstant.READ_TYPE mOriginalReadType = MXRConstant.READ_TYPE.OFFLINE;

    // 当前书本的类型
    protected MXRConstant.BOOK_TYPE mBookType;

    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;

    private BookActivation mBookActivation;

    // 书本解压后父资源目录
    private String mResourceParentPath;

    private BookInfoStore mMxrFileListManager;
    protected List<CustomBitmap> mPhotos = null;

    protected ArrayList<Marker> mMarkers = null;
    // Marker本地存储路径
    protected String mBookPath = null;

    protected Book mBook = null;

    protected View mRootView;

    private Timer mTimer;

    protected int mLockedPageIndex;// 锁页在第几页

    // 当前显示的弹框
    private Dialog mCurrentDialog = null;

    private String PORTRAIT;
    public boolean has360SceneAction;

    private Handler mHandler;

    // 标识是否能够发送摇一摇的动作
    private boolean canShakeActionInvoke;

    private boolean isCommonModelType;

    private int statisticsType;

    /**
     * 导入图片的用途
     */
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType;

    // 统计类型
    private String switchTypeByTypeId(int typeId) {
        String actType;
        switch (typeId) {
            case 0:
                actType = "video";
                break;
            case 1:
                actType = "audio";
                break;
            case 3:
                actType = "website";
                break;
            case 4:
                actType = "image";
                break;
            default:
                actType = "UN_KNOW";
                break;
        }
        return actType;
    }

    /**
     * 根据书本类型确定书本类型和阅读方式（在线或者离线）
     */
    private void setBookType() {

        mMxrFileListManager = new BookInfoStore();

        if ("1".equals(mBook.getBookType())) {
            // With no activation record the book starts as inactive and a state check is started.
            // An activation state of 0 means active.
            if (mBookActivation == null) {
                mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
                checkBookActivatedState();
            } else {
                mBookType = mBookActivation.getActivatState() == 0 ? MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK
                        : MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
            }
            // 默认进入在线状态
            mReadType = MXRConstant.READ_TYPE.ONLINE;
        } else if ("4".equals(mBook.getBookType())) {
            // 3D彩蛋
            mBookType = MXRConstant.BOOK_TYPE.COLOR_EGG_BOOK;
            // 默认进入在线状态
            mReadType = MXRConstant.READ_TYPE.ONLINE;
        } else if ("5".equals(mBook.getBookType())) {
            mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
            mReadType = MXRConstant.READ_TYPE.OFFLINE;

        } else if ("103".equals(mBook.getBookType())) {
            // 卡片百科
            mBookType = MXRConstant.BOOK_TYPE.CARD_DABAIKE;
            mReadType = MXRConstant.READ_TYPE.ONLINE;
        } else if ("106".equals(mBook.getBookType())) {
            // 课程表
            mBookType = MXRConstant.BOOK_TYPE.CURRICULUM_SCHEDULE;
            mReadType = MXRConstant.READ_TYPE.ONLINE;
        } else if ("200".equals(mBook.getBookType())) {
            // 自定义书籍
            mBookType = MXRConstant.BOOK_TYPE.DIY_BOOK;

            mReadType = MXRConstant.READ_TYPE.OFFLINE;
        } else {
            // 普通书籍，需要根据配置文件判断是否离线
            mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
            // For ordinary books the config file decides. When it gives no answer, press id "1"
            // means online and everything else means offline.
            MXRConstant.READ_TYPE result = mMxrFileListManager.getNormalReadType(mBook);
            switch (result) {
                case ONLINE:
                    mReadType = MXRConstant.READ_TYPE.ONLINE;
                    break;
                case OFFLINE:
                    mReadType = MXRConstant.READ_TYPE.OFFLINE;
                    break;
                case UN_KOWN:
                    if ("1".equals(mBook.getPressID())) {
                        mReadType = MXRConstant.READ_TYPE.ONLINE;
                    } else {
                        mReadType = MXRConstant.READ_TYPE.OFFLINE;
                    }
                    break;
                // ONLINE_PAINT and unknown results leave mReadType as it was, which is OFFLINE
                // unless set earlier.
                case ONLINE_PAINT:
                default:
                    break;
            }
        }

        // Keeps the type chosen here, so later switches of mReadType can be compared with it.
        mOriginalReadType = mReadType;
    }

    // 离线模式下面需要导入图片
    private void responseFromLocalPicture(Uri uri) {
        if (uri == null) {
            return;
        }

        String imgPath = AppUtils.getInstance().getFilePath(this, uri);
        if (TextUtils.isEmpty(imgPath)) {
            showToastDialog(getString(R.string.resource_path_not_found));
            return;
        }
        // The suffix test is case-sensitive, so a path ending in "JPG" is rejected.
        boolean isEnablePic = imgPath.endsWith("jpg") || imgPath.endsWith("png") || imgPath.endsWith("jpeg");
        if (!isEnablePic) {
            showToastDialog(getResources().getString(R.string.choose_picture));
            return;
        }
        // The copy is named by the current time in milliseconds, so repeated imports do not
        // overwrite each other.
        String name = System.currentTimeMillis() + (imgPath.endsWith("jpg") ? ".jpg" : ".png");

        String target;

        // The target folder depends on mImageAnimType. DIY images go into the markers folder,
        // added images go under the resource parent path, and all others go to the custom marker
        // path.
        if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY)
            target = getBookPath() + MXRConstant.MARKERS_NAME + File.separator + name;
        else if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE)
            target = mResourceParentPath + name;
        else
            target = AppUtils.getInstance().getCustomMarkerPath(mBookPath) + name;
        try {
            FileUtils.copyFile(imgPath, target);

            switch (mImageAnimType) {
                case CHANGE_MARKER:
                    if (mOffLineReadFragment != null) {
                        mOffLineReadFragment.setMarkerPath(target);
                    }

                    // 不是高清图时直接进行剪切
                    File file = new File(target);
                    // Only images that are not high definition are clipped right away.
                    boolean hd = AppUtils.getInstance().isHighDefinition(this, Uri.fromFile(file));
                    if (!hd) {
                        clipImage(target);
                    }
                    break;
                case ADD_DIY:
                    String markerPath = getBookPath() + MXRConstant.MARKER_CONFIG_PATH;
                    if (mOffLineReadFragment instanceof DIYBookOffLineReadFragment) {
                        if (((DIYBookOffLineReadFragment) mOffLineReadFragment)
                                .isAddPageMode()) {

                            // The new page goes right after the current one, hence the +1. The
                            // added count is read after the insert, so it includes this image.
                            BookJsonBuilder.getInstance().insertPageMarker(markerPath, target,
                                    mOffLineReadFragment.getPageIndex2() + 1);
                            // 目前已经添加的个数
                            int target_i = BookJsonBuilder.getInstance()
                                    .getTotalAddedNum(markerPath);
                            clipImageBySize(target);
                            CustomBitmap photo = new CustomBitmap(mOffLineReadFragment
                                    .getPageIndex2() + 1, String.valueOf(target_i),
                                    AppUtils.getInstance().loadSmallBitmap(target));

                            // The photo list is updated before setPageMarkers refreshes the
                            // markers, so the refresh sees the new page.
                            mPhotos.add(photo);
                            setPageMarkers();// 刷新
                            ((DIYBookOffLineReadFragment) mOffLineReadFragment).showAddedPhoto(photo);// 重置当前页面
                        } else {// 添加照片的绑定

                            clipImageBySize(target);
                            ((DIYBookOffLineReadFragment) mOffLineReadFragment).bindMarkerImage(markerPath, target, false);
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("DreamBook", "onActivityResult Exception3 error.");
        }

    }

    /**
     * 广播接受者
     */
    private ReceiveColorEggListener mReceiveColorEggListener;

    /**
     * AsyncTask 对象用于完成 CAMERA 的自动对焦
     * <p/>
     * 离线状态下不会对焦
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true;

        @Override
        protected Void doInBackground(Void... arg0) {
            // Each loop sleeps 3 s, focuses, then sleeps 5 s, so focus fires about every 8 s.
            // After stop(), the loop can take up to 8 s to exit.
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Checking running again after the first sleep keeps a task stopped during that
                // sleep from focusing once more.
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

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public void triggerAutoFocus() {
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                return;
            }
            // The camera is driven from the UI thread, not from the background thread of this
            // task.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });
        }
    }

    private void setIsContinueReading(boolean isContinue) {
        // Only the offline reader of a normal book has a continue-reading state.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE && mOffLineReadFragment != null && mOffLineReadFragment instanceof NormalBookOffLineReadFragment) {
            ((NormalBookOffLineReadFragment) mOffLineReadFragment)
                    .setContinueReading(isContinue);
        }

    }

    // 显示带自定义图标的自定义动作
    private void setCustomImage(MXRConstant.ACTION_TYPE type, ImageView imageView) {
        switch (type) {
            case DE_ACTION_2D_IMAGE:
                imageView.setBackgroundResource(R.drawable.select_btn_custom_image);
                break;
            case DE_ACTION_AUDIO:
            case DE_ACTION_3D_MODEL:
            case DE_ACTION_3D_BUTTON:
            case UN_KNOW:
                imageView.setBackgroundResource(R.drawable.select_btn_custom_audio);
                break;

            case DE_ACTION_2D_VIDEO:
                imageView.setBackgroundResource(R.drawable.select_btn_custom_video);
                break;
            case DE_ACTION_WEBSITE:
                imageView.setBackgroundResource(R.drawable.select_btn_custom_link);
                break;
            case DE_ACTION_FACE_RECORD:
                imageView.setBackgroundResource(R.drawable.select_btn_custom_face_record);
                break;
            case DE_ACTION_COMMENT:
                imageView.setBackgroundResource(R.drawable.select_btn_custom_comment);
                break;
            default:
                break;
        }
    }

    // 设置为DIY模式下
    private void setDIYDefaultImage(MXRConstant.ACTION_TYPE type, ImageView imageView) {
        switch (type) {
            case DE_ACTION_2D_IMAGE:
                imageView.setBackgroundResource(R.drawable.select_btn_default_image);
                break;
            case DE_ACTION_AUDIO:
                imageView.setImageResource(R.drawable.select_btn_default_audio);
                break;

            case DE_ACTION_2D_VIDEO:
                imageView.setBackgroundResource(R.drawable.select_btn_default_video);
                break;
            case DE_ACTION_WEBSITE:
                imageView.setBackgroundResource(R.drawable.select_btn_default_link);
                break;
            case DE_ACTION_FACE_RECORD:
                imageView.setBackgroundResource(R.drawable.select_btn_default_face_record);
                break;
            case DE_ACTION_COMMENT:
                imageView.setBackgroundResource(R.drawable.select_btn_default_comment);
                break;
            // 3D models, 3D buttons and unknown actions all show the default audio icon.
            case DE_ACTION_3D_MODEL: // 4D模型目前默认显示的是音频
            case DE_ACTION_3D_BUTTON:
            case UN_KNOW:
                imageView.setBackgroundResource(R.drawable.btn_default_audio);
                break;
            default:
                break;
        }
    }

    /**
     * The lock applies only to books that are not DIY, not activated and not hand-drawn active. If
     * those hold but no marker matches the stored locked id, the method returns early and
     * mLockedPageIndex keeps its previous value. Only the exempt book types reset it to -1.
     */
    private void setLockPageIndex() {
        if (mBookType != MXRConstant.BOOK_TYPE.DIY_BOOK
                && (mBookActivation == null || mBookActivation.getActivatState() != 0)
                && mBookType != MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK) {
            String lockedMarkerId = DatabaseHelper.getInstance(this).getLockedMarkerId(getGUID());
            if (!TextUtils.isEmpty(lockedMarkerId) && !BookActivationStore.getInstance().isActivated(this, getGUID())
                    && mMarkers != null && mMarkers.size() > 0) {
                for (int i = 0; i < mMarkers.size(); i++) {
                    Marker marker = mMarkers.get(i);
                    if (marker != null && lockedMarkerId.equals(marker.getMarkerID())) {
                        mLockedPageIndex = marker.getPageIndex();
                        return;
                    }
                }
            }
            return;
        }
        // 不锁页
        mLockedPageIndex = -1;
    }

    private void setUnknowImage(ImageView imageView, Button3D button3D) {
        // Either argument being null leaves the view unchanged.
        if (imageView == null || button3D == null) {
            return;
        }
        switch (button3D.getActionType()) {
            case DE_ACTION_2D_IMAGE:
                imageView.setImageResource(R.drawable.select_btn_default_image);
                break;
            case DE_ACTION_AUDIO:
                imageView.setImageResource(R.drawable.select_btn_default_audio);
                break;

            case DE_ACTION_2D_VIDEO:
                imageView.setImageResource(R.drawable.select_btn_default_video);
                break;
            case DE_ACTION_WEBSITE:
                imageView.setImageResource(R.drawable.select_btn_default_link);
                break;
            case DE_ACTION_COMMENT:
                imageView.setBackgroundResource(R.drawable.select_btn_default_comment);
                break;
            case DE_ACTION_3D_MODEL:
                imageView.setImageResource(R.drawable.select_btn_default_model);
                break;

            default:
                break;
        }
    }

    private void setView4TrackedRelation(boolean tracked) {
        // Offline reading has no tracking view, so only the online modes are told.
        switch (mReadType) {
            case OFFLINE:
                break;
            case ONLINE:
            case ONLINE_PAINT:
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.setTrackState(tracked);
                }
                break;
            default:
                break;
        }
    }

    private void showBookNotEnoughMemDialog() {
        dismissCurrentDialog();
        AtomicBoolean notTip = new AtomicBoolean();
        MaterialDialog dialog = DialogHelper.createMemoryNotEnoughDialog(this, notTip);
        // After the parent callback handles the click, the reader moves to the online fragment.
        dialog.b().a(new MemoryNotEnoughCallback.SubMemoryNotEnoughCallback(this, notTip) {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                super.onClick(materialDialog, dialogAction);
                goOnlineFragment();
            }
        });
        dialog.show();
    }

    private void showImage(String imagePath) {
        // The existence check runs before the empty check. After that, the order is: record the
        // action, close the old dialog, pause Unity, reset, then show.
        if (!FileUtils.isFileExist(imagePath)) {
            return;
        }
        if (!TextUtils.isEmpty(imagePath)) {
            AppUtils.getInstance().recordReadAction(this, mReadType, true);
            dismissCurrentDialog();
            pauseUnity();
            resetState();
            mCurrentDialog = new ImageShowDialog2(this, imagePath, statisticsType);
            mCurrentDialog.show();
        }
    }

    private void showTrainLoadingDialog() {
        dismissCurrentDialog();
        mCurrentDialog = new TrainLoadingDialog(this);
        mCurrentDialog.show();
    }

    // 每100毫秒向mHandler发送一次消息
    private void startTimer() {
        // Stopping any running timer first keeps only one timer sending messages. The first
        // message is sent 100 ms after the start.
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(4);
            }
        }, 100, 100);
    }

    private void stopAllAudioAnimation() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE && mOnLineReadFragment != null) {
            // The stop message goes out 300 ms later, and only in online mode with an online
            // fragment present.
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MsgStopAllAudioAnimation();
                }
            }, 300);
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void unRegisterColorEggListener() {
        if (mReceiveColorEggListener != null) {
            unregisterReceiver(mReceiveColorEggListener);
        }
    }

    /**
     * 过滤一些非支持的图片类型
     */
    private class PicFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // A name that is only dots, such as "...", splits to an empty array, so the length
            // check is needed. A name with no dot gives one element, and the whole name is then
            // tested as the suffix. "cover.png" gives "png".
            String[] fileNames = name.split("\\.");
            if (fileNames != null && fileNames.length > 0) {
                String subfix = fileNames[fileNames.length - 1];
                return isPicSupport(subfix);
            }
            return false;
        }
    }

    private void saveSharedPreferences() {

        String s = "ecnu";
        String key = "notTip";
        // Mode 0 is private. commit() writes at once, so the flag is false before this method
        // returns.
        SharedPreferences sp = getSharedPreferences(s, 0);
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(key, false);
        editor.commit();
    }

    @Override
    public String GetScanOritation() {
        return PORTRAIT;

    }

    @Override
    public void MsgDisActiveResetButton() {
        // Shake actions are allowed only between the Unity messages that enable and disable the
        // reset button.
        canShakeActionInvoke = false;
    }

    @Override
    public void MsgActiveResetButton() {
        canShakeActionInvoke = true;
    }

    @Override
    public void MsgBaiKeBookModelMarkerChanged(int id) {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "BaiKeBookModelMarkerChanged", String.valueOf(id));
        }
    }

    @Override
    public void MsgBaiKeBookEnableTrack() {
        if (mOnLineReadFragment != null) {
            if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
                UnityPlayer.UnitySendMessage("Game", "BaiKeBookEnableTrack", "");
            }
        }
    }

    @Override
    public void MsgBaiKeBookOtherMarkerChanged(int id) {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "BaiKeBookOtherMarkerChanged", String.valueOf(id));
        }
    }

    @Override
    public void MsgActiveSucceed() {
        if (mOnLineReadFragment != null) {
            // -1 is the same value setLockPageIndex uses for no lock, so Unity unlocks every page.
            UnityPlayer.UnitySendMessage("Game", "SetBookLockIndex", String.valueOf(-1));
        }
    }

    @Override
    public void MsgActiveStartPage() {
        if (mOnLineReadFragment != null) {
            // Sends the index computed by setLockPageIndex, or -1 when the book is not locked.
            UnityPlayer.UnitySendMessage("Game", "SetBookLockIndex", String.valueOf(mLockedPageIndex));
        }
    }


    @Override
    public int MsgCheckFolderIsDownloadedAtIndex(int index) {

        Marker marker = getMarkerByIndex(index);
        String folderName = getBookPath() + File.separator + marker.getFolderName();
        BookInfoStore fileListManager = new BookInfoStore();
        // Returns 1 only when the folder exists on disk and its zip is recorded as ready.
        // Otherwise it returns 0.
        if (FileUtils.isFileExist(folderName) && fileListManager.isZipReadyByGuid(getGUID(), marker.getFolderName())) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void MsgClickBackBtnWhenCustomBooksMode() {
        // A normal online fragment handles back itself on the UI thread. Other online fragments
        // finish the activity. Without an online fragment, nothing happens.
        if (mOnLineReadFragment != null) {
            if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NormalBookOnLineReadFragment) mOnLineReadFragment).handleBackClick();
                    }
                });
                return;
            }
            finish();
        }
    }

    @Override
    public void MsgCanDoScreenShot() {
        if (mOnLineReadFragment != null) {
            // Unity is told the picture path before the screenshot is saved to it. The UI is shown
            // again afterwards.
            UnityPlayer.UnitySendMessage("Game", "PickerImage", MXRConstant.SHARED_PICTURE);
            mOnLineReadFragment.getUnityPlayer().saveScreenShot(MXRConstant.SHARED_PICTURE);
            MsgShowOrCloseUI("1");
        }
    }

    @Override
    public void MsgBtnClick(final int typeId, final String url1, final String url2,
                            float x, float y) {

        // A non-empty url2 names the resource. Video, audio and image paths are relative to
        // mBookPath and are dropped silently if the file is missing. Only when url2 is empty is
        // url1 used, for a default button.
        if (!TextUtils.isEmpty(url2)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 点击次数置一下
                    statisticsType = 0;
                    switch (typeId) {
                        case 0: {
                            String videopath = mBookPath + url2;
                            if (!FileUtils.isFileExist(videopath)) {
                                return;
                            }
                            showVideo(videopath);
                            break;
                        }

                        case 1: {
                            String audiopath = mBookPath + url2;
                            if (!FileUtils.isFileExist(audiopath)) {
                                return;
                            }
                            playAudio(audiopath, url1);
                            break;
                        }

                        case 3:
                            showWebsite(url2);
                            break;

                        case 4: {
                            String imagepath = mBookPath + url2;
                            if (!FileUtils.isFileExist(imagepath)) {
                                return;
                            }
                            showImage(imagepath);
                            break;
                        }

                        default:
                            break;
                    }
                }
            });
        } else {
            if (!TextUtils.isEmpty(url1)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clickDefaultButton3DOnline(url1, typeId);
                    }
                });
            }
        }


    }

    @Override
    public void MsgDestroy4DModel() {

        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
        }

    }

    @Override
    public void MsgClickScreenEvent() {
        // Taps are ignored offline. The head view is skipped while a 360 scene or common model is
        // showing.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mOnLineReadFragment != null) {
                    if (!has360SceneAction && !isCommonModelType) {
                        mOnLineReadFragment.setARHeadView();
                    }

                    // 系统栏可见时隐藏导航栏
                    if (mRootView.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {
                        mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            }
        });
    }

    @Override
    public void MsgChangeReadPercent(final String percent) {
        // Empty progress strings are ignored.
        if (!TextUtils.isEmpty(percent)) {
            changeReadPercent(percent, false);
        }

    }

    @Override
    public void MsgChangeNavBarClickIndex(int arg0) {


    }

    @Override
    public void MsgChangeToPortrait() {
        UnityPlayer.UnitySendMessage("Game", "MsgChangeToPortrait", "");
    }

    @Override
    public void MsgChangeToLandScape() {
        UnityPlayer.UnitySendMessage("Game", "MsgChangeToLandScape", "");
    }

}
