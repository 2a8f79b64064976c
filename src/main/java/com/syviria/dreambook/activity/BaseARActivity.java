package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.BookActivationChecker;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * AR界面的基类
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener {
    /**
     * 读取类型
     */
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    /**
     * 启动时的阅读类型
     */
    public MXRConstant.READ_TYPE mOriginalReadType = MXRConstant.READ_TYPE.OFFLINE;
    /**
     * 在线阅读fragment
     */
    protected OnLineReadFragment mOnLineReadFragment = null;
    /**
     * 离线阅读fragment
     */
    protected OffLineReadFragment mOffLineReadFragment = null;
    /**
     * fragment管理
     */
    protected FragmentManager mFragmentManager = null;
    /**
     * 当前事件ID的集合
     */
    private ArrayList<String> mCurrentEventIDs = null;
    /**
     * 路书页图片的集合
     */
    protected List<CustomBitmap> mPhotos = null;
    /**
     * 页索引的集合
     */
    private ArrayList<Integer> mPageIndexs = null;
    /**
     * 存放每个页的Marker信息的集合
     */
    protected ArrayList<Marker> mMarkers = null;
    /**
     * 存放路书路径的地址
     */
    protected String mBookPath = null;
    /**
     * 路书对象
     */
    protected Book mBook = null;
    /**
     * 存放事件的地方，根据事件ID做键值保存
     */
    protected HashMap<String, BaseEvent> mEvents = null;
    /**
     * 存放外部引用的资源
     */
    private HashMap<String, String> mResources = null;
    /**
     * 媒体播放器
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * 播放external res的媒体player
     */
    private MediaPlayer mResourceMediaPlayer = null;
    /**
     * 当前marker索引
     */
    protected int mCurrentMarkerIndex = 0;
    /**
     * 正在播放音频的标识
     */
    private boolean mIsPlayingAudio = false;
    /**
     * 当前正在显示的弹出窗口
     */
    private Dialog mCurrentDialog = null;
    /**
     * 动画进度条延迟显示时间
     */
    private final int LOADING_PROGRESS_DELAY = 400;
    /**
     * 滚动进度条完成标识
     */
    private static final int LOADING_COMPLETED = 1;
    /**
     * 下载错误标识
     */
    private static final int DOWNLOAD_ERROR = 2;
    /**
     * 加载进度标识
     */
    private static final int LOADING_PROGRESS = 3;
    /**
     * 是否是通用模型类型
     */
    private boolean isCommonModelType;
    /**
     * 自动对焦任务
     */
    private AutoFocusTask mAutoFocusCameraTask;
    private String mCaption;
    private View mCurrentUgcView;
    /**
     * 操作弹出窗
     */
    private OperaPopupWindow mOperaPopup;
    private ProgressBar mProgressBarLoading;
    /**
     * 分享弹出窗
     */
    private OperaTextPopup mSharePopup;
    private boolean mSuperColorEgg;
    private User mUser;
    private String panoramaPath;
    private String mActionID = null;
    private long mClickTime = 0;
    /**
     * 黑幕
     */
    private View mScreenBlack = null;
    /**
     * 视频底层布局
     */
    private View mParentVideoView = null;
    /**
     * 视频tofu
     */
    private View mVideoLocalView = null;
    /**
     * 视频实际视图
     */
    private View mVideoActualView = null;
    /**
     * 删除视频图标
     */
    private View mVideoCancelView = null;
    /**
     * 图片是否继续阅读
     */
    private ImageView mContinueReadImageView = null;
    /**
     * 视频是否继续阅读
     */
    private ImageView mContinueReadImageView1 = null;
    /**
     * 视频贯穿阅读
     */
    private ImageView mReadThroughImageView = null;
    /**
     * 图片底层布局
     */
    private View mParentImageView = null;
    /**
     * 图片tofu
     */
    private Button mImageLocalView = null;
    /**
     * 图片实际视图
     */
    private Button mImageActualView = null;
    /**
     * 删除图片图标
     */
    private Button mImageCancelView = null;
    protected View mRootView = null;
    private View mView;
    /**
     * 打开图片视频的选择界面
     */
    private final int LOCAL_MIDEA = 0;
    /**
     * 打开图片的选择界面
     */
    private final int LOCAL_PICTURE = 1;
    /**
     * 设置状态
     */
    private final int SET_ACTIVE = 2;
    /**
     * 当前播放声音的控件
     */
    private ImageView mCurrentAudioView = null;
    /**
     * padding偏移值
     */
    private int mImagePadding = 0;
    /**
     * 选了UGC信息第一次显示帮助图标，帮助只显示一次
     */
    private int mShowUgcHelp = 0;
    /**
     * 图片后缀名数组
     */
    private String[] EXTENSION_SUFFIX = new String[]{"jpg", "png", "jpeg", "gif", "bmp"};
    /**
     * 声音类型
     */
    private MXRConstant.AUDIO_TYPE mAudioType = MXRConstant.AUDIO_TYPE.UN_KNOW;
    /**
     * 默认按钮的大小
     */
    private int mDefaultButtonSize = 0;
    /**
     * AR放大缩小的因子
     */
    private float mScaleFactor = 0;
    /**
     * 界面显示类型
     */
    private MXRConstant.BOOK_MODE_TYPE mBookModeType = MXRConstant.BOOK_MODE_TYPE.UN_KNOW;
    /**
     * 不规则高度图宽高比
     */
    private final float WIDTH_HEIGHT_RATIO = 1.3f;
    protected boolean mIsOrientation = false;
    /**
     * 录音唯一识别码
     */
    private String mUniqueAudioID = null;
    /**
     * 录音类
     */
    private MediaRecorder mMediaRecord = null;
    /**
     * 录音停止标志
     */
    private boolean mIsStop = false;
    /**
     * 路书类型
     */
    protected MXRConstant.BOOK_TYPE mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
    protected boolean mIsUnityCall = false;
    /**
     * 模型类型
     */
    protected MXRConstant.MODEL_TYPE mModelType = MXRConstant.MODEL_TYPE.UN_KNOW;
    /**
     * 模型文件路径
     */
    private String mModelPath = null;

    /**
     * 模型资源文件路径
     */
    private String mCommonModelPath = null;
    /**
     * 是否是第一首声音
     */
    private boolean mIsFirstAudio = true;
    /**
     * 路书激活信息
     */
    private BookActivation mBookActivation = null;
    /**
     * 外部资源路径
     */
    private String mResourceParentPath = null;
    /**
     * 图片多视图个数
     */
    protected int mMultiViewCount = 0;
    /**
     * 当前显示的多图index
     */
    private int mCurrentViewIndex = 0;
    /**
     * 本地路书文件列表管理
     */
    private BookInfoStore mMxrFileListManager = null;
    /**
     * 是退出时是否要反激活
     */
    private boolean mIsNeedInactive = true;
    /**
     * 传感器管理
     */
    private SensorManager mSensorManager = null;
    private double mZvertical = 2;
    /**
     * Standard gravity in m/s², with a negative sign. This is the same unit the accelerometer
     * reports in values[2].
     */
    private final double mGravity = -9.80665;
    /**
     * 用户ID
     */
    private String mUserID = null;
    /**
     * 返回类型
     */
    private MXRConstant.RETURN_TYPE mReturnType = MXRConstant.RETURN_TYPE.UN_KNOW;
    /**
     * 第一次加载到场景的是否是包含marker的模型
     */
    private boolean mIsLoadMarkerFromTrain = false;
    /**
     * 模型中是否有显示标志的marker
     */
    private boolean mHasMarkerWithLogo = false;
    /**
     * 设置seekbar进度
     */
    private final int ASSIGN_SEEKBAR = 4;
    /**
     * 当前声音获取播放音频时间的间隔
     */
    private final int INTERVAL_TIME = 100;
    /**
     * 获取播放的实时时间
     */
    private Timer mTimer = null;
    /**
     * 开始值
     */
    private float mStartTime = 0;
    /**
     * 结束值
     */
    private float mEndTime = -1;
    /**
     * 当前播放的声音
     */
    private Audio mCurrentAudio = null;
    /**
     * 是否是arm7的cpu
     */
    private boolean mIsARMv7CPU = true;
    /**
     * 是否是intel的cpu
     */
    private boolean mIsIntelCPU = false;
    /**
     * 页编号和分数的显示
     */
    private GoldAnimView mGoldShowView = null;
    /**
     * 正在操作声音的view
     */
    private View mCurrentFaceRecordView = null;
    /**
     * 当前手绘版本 课程列表
     */
    protected ArrayList<CardCourse> mCardCourses = null;
    /**
     * 手绘本没页的图片路径信息
     */
    protected List<CustomBitmap> mCardPhotos = null;
    /**
     * 手绘本没页的marker
     */
    protected ArrayList<Marker> mCardMarkers = null;
    /**
     * 页格式的大小
     */
    private Size mMarkerSize = null;
    /**
     * 锁屏的页索引，-1表示未锁定
     */
    protected int mLockedPageIndex = -1;
    /**
     * 当前手绘本是否是已锁定状态
     */
    private boolean mIsLocked = false;
    /**
     * 图片动作类型
     */
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType = MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE;
    /**
     * 操作的坐标
     */
    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * 缩放的偏移
     */
    private int mMoveOffset = 0;
    /**
     * 当前的进度
     */
    private int mCurrentProgress = 0;
    /**
     * 是否是第三方的diy书
     */
    private boolean mIsDiyBook = false;
    /**
     * 判断手绘页有没有模型数据
     */
    private boolean mHasModel = false;
    /**
     * model类型 3d和Unity
     */
    private String modelType = "";
    /**
     * 统计要的模型点击类型
     */
    private int statisticsType = 0;
    /**
     * 彩蛋广播接收器
     */
    private ReceiveColorEggListener mReceiveColorEggListener = null;
    /**
     * 开始阅读时间
     */
    protected long mStartReadingTime = 0;
    /**
     * 标识是否可以进入360场景
     */
    public boolean canGo360Scene = false;
    /**
     * 标识书是否有360场景动作
     */
    public boolean has360SceneAction = false;
    /**
     * unlock dialog
     */
    public BookUnlockDialog mUnlockBookDialog = null;
    /**
     * camera 背景
     */
    private String mCameraBackground = "0";
    /**
     * page marker
     */
    private List<PageMarker> mPageMarkers = new ArrayList<>();
    /**
     * 点击弹出窗的item
     */
    private boolean mClickedOperaItem = true;
    /**
     * 是否转换相机按钮
     */
    private boolean mIsBackCamera = true;
    /**
     * 是否触发摇一摇动作
     */
    private boolean canShakeActionInvoke = false;
    /**
     * 点评删除的ids
     */
    public String mDeleteMarkerIds = "";
    /**
     * 横屏字段
     */
    private String LANDSCAPE = "Landscape";
    /**
     * 竖屏字段
     */
    private String PORTRAIT = "Portrait";
    /**
     * 主线程的Handler
     */
    private Handler mHandler = new ActivityHandler(this);

    /**
     * 用于识别系统摇动类
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener() {

        //复写onSensorChanged方法
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Only accelerometer events are used. values[2] is the acceleration along the device z
            // axis in m/s², gravity included. Until the first event arrives, mZvertical keeps its
            // start value of 2.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // 垂直方向 a.values[2]
                mZvertical = sensorEvent.values[2];
            }
        }

        //复写onAccuracyChanged方法
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * 是否点击热点，用来响应相机扫描用来
     */
    private boolean hasClickHot = false;
    /**
     * 是否为SpcBook
     */
    private boolean isSpcBook = false;
    /**
     * 是否已经展示过分享页面
     */
    public boolean hasShowShareText = false;
    /**
     * 自定义缩放比例
     */
    public int mCustomBookScanList = 0;
    /**
     * 书籍 资源
     */
    private String mLinkedResources = "";
    /**
     * 书籍样式 目前有 OneResOneAction 半透明样式
     */
    private String mShowStyle = "";
    /**
     * 是否用来辨别是由Unity 调用主动切换
     */
    public boolean mIsSetCurMarkerFromUnity = false;
    /**
     * model显示类型的标识
     */
    public boolean isModelShow = false;

    /**
     * 添加当前事件
     *
     * @param eventID 事件的ID
     */
    private void addCurrentEvent(String eventID) {
        // The list is created lazily on first use, so other code must not assume it exists before
        // an event has been added.
        if (mCurrentEventIDs == null) {
            mCurrentEventIDs = new ArrayList<String>();
        }
        // Duplicates are skipped, so adding the same event ID twice leaves a single entry.
        if (!mCurrentEventIDs.contains(eventID)) {
            mCurrentEventIDs.add(eventID);
        }
    }

    /**
     * 增加多视图的索引编号
     */
    private void addMultiViewIndex() {
        // The guard avoids a division by zero when there are no views. The index is wrapped into
        // 0..count-1, e.g. index 5 with count 3 gives 2.
        if (this.mMultiViewCount > 0) {
            this.mCurrentViewIndex = this.mCurrentViewIndex % this.mMultiViewCount;
        }
    }

    /**
     * 添加路书中的图片
     *
     * @param temps
     */
    private void addPhotos(File[] temps) {
        // The list is only created when null, so repeated calls append to the existing photos.
        // clearPhotos() resets it to null.
        if (mPhotos == null) {
            mPhotos = new ArrayList<CustomBitmap>();
        }
        //如果是diy书籍
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            //diy书籍标识打开
            mIsDiyBook = true;
            //diy书根据json加载页资源
            mPageMarkers.addAll(BookJsonBuilder.getInstance().readPageMarkers(mBookPath + MXRConstant.MARKER_CONFIG_PATH));
            // When file names are skipped, the book stays DIY. Each photo takes its list position
            // as index and its page number from the marker config JSON.
            if (BookPackager.skipFileNames(this, mBook)) {
                for (int l = 0; l < mPageMarkers.size(); l++) {
                    mPhotos.add(new CustomBitmap(l, String.valueOf(mPageMarkers.get(l).getNum()), AppUtils.getInstance().loadSmallBitmap(mPageMarkers.get(l).getURL(getGUID()))));
                }
            } else {
                // Otherwise the book is handled as a normal book. mMarkers is replaced by markers
                // built here: each marker ID is the position as a string, e.g. "0", "1", and the
                // page index is the page number from the JSON.
                mBookType = MXRConstant.BOOK_TYPE.NORMAL_BOOK;
                mMarkers = new ArrayList<Marker>();
                for (int m = 0; m < mPageMarkers.size(); m++) {
                    mPhotos.add(new CustomBitmap(m, String.valueOf(mPageMarkers.get(m).getNum()), AppUtils.getInstance().loadSmallBitmap(mPageMarkers.get(m).getURL(getGUID()))));
                    //自己组建Marker
                    Marker marker = new Marker();
                    marker.setMarkerId(String.valueOf(m));
                    marker.setPath(mPageMarkers.get(m).getURL(getGUID()));
                    Page page = new Page();
                    page.setMarkerID(String.valueOf(m));
                    page.setPageIndex(mPageMarkers.get(m).getNum());
                    marker.setPage(page);
                    mMarkers.add(marker);
                }
            }
        } else {
            // temps is iterated directly, so it must not be null on this path. Null entries and
            // files that fail to load as a bitmap are skipped.
            for (File temp : temps) {
                if (temp == null) {
                    continue;
                }
                Bitmap tempbmp = AppUtils.getInstance().loadSmallBitmap(temp.getAbsolutePath());
                if (tempbmp == null) {
                    continue;
                }
                // A name made only of dots, such as ".", splits into an empty array, so the length
                // check guards strs[0].
                String[] strs = temp.getName().split("\\.");
                if ((strs != null) && (strs.length > 0)) {
                    if (strs[0].startsWith("markerTemp")) {
                        //临时图片不加入
                        tempbmp.recycle();
                    } else {
                        // The one-argument lookup only decides whether the file belongs to a
                        // marker. The index stored comes from the two-argument lookup.
                        int index = getMarkerIndexByName(temp.getAbsolutePath());
                        if (index != -1) {
                            index = getMarkerIndexByName(temp.getAbsolutePath(), null);
                            int pageindex = getMarkerPageIndexByMarkerIndex(index); //1,2,3,4
                            // A marker with no page index is shown as page 1.
                            if (pageindex == -1) {
                                pageindex = 1;
                            }
                            mPhotos.add(new CustomBitmap(index, String.valueOf(pageindex), tempbmp));
                        } else {
                            // Bitmaps of files that match no marker are recycled at once, since
                            // nothing keeps a reference to them.
                            tempbmp.recycle();
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置方向转换
     */
    private void addSwitchAction() {
        //只有手绘本才需要设置横竖屏方向转换按钮
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null && mHasModel) {
            // mBook must be non-null here whenever the fragment is neither of the two hand-draw
            // types, since getPressID() is then called.
            if (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment || mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment || "1".equals(mBook.getPressID())) {
                //增加转动判断
                if (mOperaPopup == null || mOperaPopup.containsItem(R.drawable.icon_direction_switch)) {
                    return;
                }
                mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.direction_switch), R.drawable.icon_direction_switch));
                mOperaPopup.refresh();
            }
        }
    }

    /**
     * 检查路书是否已经激活，激活状态为0时设置为已激活的手绘本
     */
    private void checkBookActivatedState() {
        // getDeviceId() needs the phone-state permission. getUserID() must be a decimal string, or
        // Integer.parseInt below throws NumberFormatException.
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = mTelephonyMgr.getDeviceId();
        String deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(getUserID()));
        BookActivationChecker.getInstance().checkBookActivated(Integer.parseInt(getUserID()), IMEI, deviceId, mBook.getGUID(), new BookActivationChecker.ActivationCallback() {
            @Override
            public void onActivated(BookActivation activation) {
                mBookActivation = activation;
                // Only activation state 0 marks the book as an active hand-draw book. Any other
                // state leaves mBookType unchanged, but the activation is saved in every case,
                // null included.
                if (mBookActivation != null && mBookActivation.getActivatState() == 0) {
                    mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
                }
                BookActivationStore.getInstance().saveActivation(BaseARActivity.this, activation);
            }

            // A failed request switches the book to the inactive type, whatever type it had
            // before.
            @Override
            public void onError(String error) {
                //请求出错的时候，就认为此本为未激活状态
                mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK;
            }
        });
    }

    /**
     * 清空资源、事件和页索引
     */
    private void clearArrays() {
        // Each collection may still be null because they are created lazily. The shared parser is
        // cleared every time.
        if (mResources != null) {
            mResources.clear();
        }
        if (mEvents != null) {
            mEvents.clear();
        }
        if (mPageIndexs != null) {
            mPageIndexs.clear();
        }
        BookResourceParser.getInstance().clear();
    }

    /**
     * 回收曾经的界面元素资源
     */
    private void clearPhotos() {
        // Each bitmap not yet recycled is recycled before the list is dropped. mPhotos is then set
        // to null, so the next addPhotos() starts a fresh list.
        if ((mPhotos != null) && (mPhotos.size() > 0)) {
            for (CustomBitmap item : mPhotos) {
                if (item != null) {
                    Bitmap bmp = item.getBitmap();
                    if ((bmp != null) && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
            mPhotos.clear();
            mPhotos = null;
        }
        if ((mCardPhotos != null) && (mCardPhotos.size() > 0)) {
            for (CustomBitmap item : mCardPhotos) {
                if (item != null) {
                    Bitmap bmp = item.getBitmap();
                    if ((bmp != null) && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
            mCardPhotos.clear();
            mCardPhotos = null;
        }
        System.gc();
    }

    private void clickDefaultButton3DOnline(String bttonId, int buttontype) {
        //统计下载
        CollectionManager.getInstance().collectAction(mActionID, mBook.getGUID(), 1);
        statisticsType = 1;
        String typeStr = "UN_KNOW";
        // Button type codes map as 0 video, 1 audio, 3 website, 4 image. Any other code, including
        // 2, is reported as "UN_KNOW".
        switch (buttontype) {
            case 0:
                typeStr = "video";
                break;
            case 1:
                typeStr = "audio";
                break;
            case 3:
                typeStr = "website";
                break;
            case 4:
                typeStr = "image";
                break;
        }
        statisticsHotPointClick(typeStr);
        if (TextUtils.isEmpty(bttonId)) {
            return;
        }
        // Event IDs have the form "<event type>+<button id>". clickModel3DOnline uses the same
        // form with the model name and type added.
        String eventid = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + bttonId;
        ArrayList<String> eventIDArr = null;
        eventIDArr = popEvents(eventid);
        // Every event popped for this ID gets noResponseEvent() before the new event is answered,
        // so earlier events end before this one fires.
        if ((eventIDArr != null) && (eventIDArr.size() > 0)) {
            for (String analysisevent : eventIDArr) {
                noResponseEvent(analysisevent);
            }
        }
        responseEvent(eventid, mEvents);
    }

    /**
     * 图片的点击事件
     *
     * @param button3d
     * @param iv
     */
    private void clickImageView(Button3D button3d, View iv) {
        if ((button3d == null) || (iv == null)) {
            return;
        }//防连续点击
        // Clicks within 800 ms of the last accepted click are ignored. Only accepted clicks update
        // mClickTime, e.g. clicks at 0, 500 and 900 ms: 0 and 900 are accepted.
        if ((System.currentTimeMillis() - mClickTime) < 800) {
            return;
        } else {
            mClickTime = System.currentTimeMillis();
        }
        //停止卡片书的计时
        if (this instanceof FlashCardsActivity) {
            ((FlashCardsActivity) this).stopCardBookTimer();
        }
        // A tap on the view that is playing audio may only stop continuous reading. When
        // stopContinueReadIfNeeded() returns true, nothing else happens.
        if ((mCurrentAudioView == iv) && stopContinueReadIfNeeded()) {
            return;
        }

        AppUtils.getInstance().handleClick(this, mReadType);
        // Custom buttons are handled before the continuous-reading check, so they run even while
        // continuous reading is on.
        if (button3d.isCustom()) {
            clickCustomButton3D(button3d, iv);
            return;
        }
        // While continuous reading is on, a tap only switches it off and the default button action
        // is skipped.
        if (isContinueReading()) {
            setIsContinueReading(false);
        } else {
            clickDefaultButton3D(button3d, iv);
        }
    }

    /**
     * 点击模型的事件
     *
     * @param modelName
     * @param modelType 模型类型 3d和Unity
     */
    private void clickModel3DOnline(String modelName, String modelType) {
        // The model click is reported before the name and type check, so it counts even when the
        // event cannot be built.
        statisticsHotPointClick("model");/*自主点击模型3D 事件上传*/
        if (TextUtils.isEmpty(modelName) || TextUtils.isEmpty(modelType)) {
            return;
        }
        String eventid = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_MODEL + "+" + modelName + "+" + modelType;
        ArrayList<String> eventIDArr = null;
        eventIDArr = popEvents(eventid);
        if ((eventIDArr != null) && (eventIDArr.size() > 0)) {
            for (String analysisevent : eventIDArr) {
                noResponseEvent(analysisevent);
            }
        }
        responseEvent(eventid, mEvents);
    }

    /**
     * 关闭操作弹出窗
     */
    private void dismisOperaPopup() {
        if (mOperaPopup != null && mOperaPopup.isShowing()) {
            mOperaPopup.dismiss();
        }
    }

    /**
     * 过滤出以 color_ 开头的文件
     *
     * @param files
     * @return 没有匹配文件时返回null
     */
    private File[] filterFile(File[] files) {
        // Null is returned for null input, an empty array, or no match, never an empty array, so
        // callers must check for null. Entries must not be null, since getName() is called on
        // each.
        if (files != null && files.length > 0) {
            List<File> colorFiles = new ArrayList<File>();
            for (File file : files) {
                if (file.getName().startsWith("color_")) {
                    colorFiles.add(file);
                }
            }
            if (colorFiles.size() > 0) {
                File[] result = new File[colorFiles.size()];
                for (int i = 0; i < colorFiles.size(); i++) {
                    result[i] = colorFiles.get(i);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * 接收彩蛋广播，领取后更新状态或弹出toast提示
     */
    public class ReceiveColorEggListener extends BroadcastReceiver {

        /**
         * 收到彩蛋广播之后的处理
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean onGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean onOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);
            // The get flag is checked first. If both flags are true, only the get branch runs. A
            // missing type reads as -1 and changes nothing.
            if (onGetColorEgg) {
                int type = intent.getIntExtra("color_egg_get_type", -1);
                if (type != -1) {
                    AppUtils2.getInstance().setCanGoToShelf(BaseARActivity.this, true);
                }
            } else if (onOpenColorEgg) {
                //彩蛋没领成功
                dismissCurrentDialog();
                showToastDialog(getString(R.string.getted_egg_later), 5000);
            }
        }
    }

    /**
     * 定时触发相机自动对焦
     */
    private class AutoFocusTask extends AsyncTask {
        private boolean running = true;

        @Override
        protected Void doInBackground(Object[] params) {
            // Each cycle waits 3 s, focuses if still running, then waits 5 s, about one focus
            // every 8 s. stop() takes effect within one cycle. Interrupts are caught and the loop
            // goes on, so only stop() ends it.
            while (running) {
                //等待
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This second check skips the focus if stop() was called during the first wait.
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

        public void triggerAutoFocus() {
            // Offline reading never triggers a focus. The read type is checked on each cycle, so a
            // change of mode takes effect on the next one.
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                return;
            }

            // doInBackground runs on a worker thread, so the camera call is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //perform autofocus
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });
        }

        /**
         * 返回当前运行的状态
         *
         */
        public boolean isRunning() {
            return running;
        }

    }

    /**
     * The handler is static and holds the activity weakly, so queued messages do not keep a
     * finished activity alive.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<BaseARActivity> activityRef;

        public ActivityHandler(BaseARActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are dropped.
            if (activityRef.get() == null) {
                return;
            }

            if (msg == null) {
                return;
            }

            activityRef.get().handleMyMessage(msg);
        }
    }
}
