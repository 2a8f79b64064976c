package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.ColorEggBookOnLineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.IntegerPair;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.OperaItem;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.UriParser;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.BookActivationChecker;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.view.dialog.ActivitySucceedDialog;
import com.syviria.dreambook.view.dialog.AudioCaptureDialog;
import com.syviria.dreambook.view.dialog.BackLoadingDialog;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.dialog.FaceRecordDialog;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.dialog.LoadingDialog;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.ProgressLoadingDialog;
import com.syviria.dreambook.view.dialog.TrainLoadingDialog;
import com.syviria.dreambook.view.dialog.VideoCreatingDialog;
import com.syviria.dreambook.view.dialog.VideoPlayerDialog;
import com.syviria.dreambook.view.dialog.WebsiteRotateDialog;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.syviria.dreambook.view.widget.GoldAnimView;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mal.AccessControl;
import com.syviria.mcl.mclCamera;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import org.json.JSONException;
import org.json.JSONStringer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AR界面的基类
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener, ToolbarActivity.ActivityListener {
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
    /**
     * Title of the current common model, sent to Unity as "GetCWTitleName" before a template
     * opens; it is reset to "" whenever a Model3D, Game or CustomModel3D action is opened.
     */
    private String mCaption;
    /**
     * View of the last default hotspot tapped offline; addReadTime reads the read-count TextView
     * and the Button3D from its tags, so it must be a view built by addView.
     */
    private View mCurrentUgcView;
    /**
     * 操作弹出窗
     */
    private OperaPopupWindow mOperaPopup;
    /**
     * Progress bar inside the loading dialog, set only for book type code "103"; each
     * LOADING_PROGRESS message advances it by 10.
     */
    private ProgressBar mProgressBarLoading;
    /**
     * 分享弹出窗
     */
    private OperaTextPopup mSharePopup;
    /**
     * Set to true by setModelPath when the tracked Model3D has movemode "1"; nothing in this class
     * sets it back, and Unity reads it through MsgIsSuperColorEggs.
     */
    private boolean mSuperColorEgg;
    /**
     * Logged-in user loaded by initData; it stays null when nobody is logged in.
     */
    private User mUser;
    /**
     * Panorama argument for Unity in the form "<book GUID>,<url>", built by setPanoramaPath and
     * sent by MsgShow360Secne.
     */
    private String panoramaPath;
    /**
     * ID of the action last opened (model, image, video or website); it feeds the collection
     * counters, getCurrentModelID and saveHotPointAndReadPercent, which clears it after marking
     * the hotspot read.
     */
    private String mActionID = null;
    /**
     * Time of the last accepted tap, shared by onClick and clickImageView: a tap less than 800 ms
     * later is dropped, so taps at 1000 ms and 1500 ms count once, and a third at 1900 ms counts
     * again.
     */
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
    /**
     * Root layout of the reading screen; handleMyMessage makes it visible when the load result
     * arrives, and it also posts delayed UI work.
     */
    protected View mRootView = null;
    /**
     * Content view of the book loading dialog, inflated by showLoadingDialog; the 360-scene branch
     * there and onConfigurationChanged resize and rotate it.
     */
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
    /**
     * True when the cover is wider than 1.3 times its height, as computed in LoadBookThread;
     * onStart then keeps offline reading in landscape, and WebsiteRotateDialog receives the flag.
     */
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
    /**
     * Latest accelerometer Z reading in m/s²; it holds 2 until the first sensor event and is
     * turned into units of gravity by MsgGetUserAcceleration.
     */
    private double mZvertical = 2;
    /**
     * Standard gravity in m/s², negative so that a face-up Z reading divided by it gives -1.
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
    /**
     * Together with mLastX, the raw screen position at ACTION_DOWN, compared on ACTION_UP to tell
     * a swipe from a tap on flash-card buttons.
     */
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
            // initUserAcceleration also registers this listener for the gyroscope, so the type
            // check keeps gyroscope values out of mZvertical; values[2] is the Z axis, about +9.8
            // with the phone lying face up.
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
        // The list is created when the first event fires; until then popEvents returns null.
        if (mCurrentEventIDs == null) {
            mCurrentEventIDs = new ArrayList<String>();
        }
        // Keeping IDs unique means noResponseEvents ends each active event once, even if the same
        // key fired several times.
        if (!mCurrentEventIDs.contains(eventID)) {
            mCurrentEventIDs.add(eventID);
        }
    }

    /**
     * 增加多视图的索引编号
     */
    private void addMultiViewIndex() {
        // Wraps mCurrentViewIndex into 0..count-1; with three views MsgMultiViewSwitchEvent sends
        // 1, 2, 0, 1 and so on. The count check avoids a modulo by zero before
        // MsgShowMultiViewButton has set a count.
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
        // Fills mPhotos with CustomBitmap(marker index, page label, thumbnail); the DIY branch
        // reads pages from the JSON marker config and ignores the files argument.
        if (mPhotos == null) {
            mPhotos = new ArrayList<CustomBitmap>();
        }
        //如果是diy书籍
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            //diy书籍标识打开
            mIsDiyBook = true;
            //diy书根据json加载页资源
            mPageMarkers.clear();
            // DIY pages come from the JSON config in the book folder, not from the image files
            // passed in.
            mPageMarkers.addAll(BookJsonBuilder.getInstance().readPageMarkers(mBookPath + MXRConstant.MARKER_CONFIG_PATH));
            // A DIY book owned locally keeps DIY_BOOK and only gets thumbnails labelled with each
            // page number.
            if (BookPackager.isOwnedLocalBook(this, mBook)) {
                for (int l = 0; l < mPageMarkers.size(); l++) {
                    mPhotos.add(new CustomBitmap(l, String.valueOf(mPageMarkers.get(l).getNum()), AppUtils.getInstance().loadSmallBitmap(mPageMarkers.get(l).getURL(getGUID()))));
                }
            } else {
                // Any other DIY package is read as a normal book: mMarkers is replaced by one
                // built marker per page, with the list position as marker ID and the page number
                // as page index, e.g. the third entry with num 7 becomes marker "2" on page 7.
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
            // Each file becomes a thumbnail only when it decodes and its full path equals the path
            // of a marker in mMarkers; every other decoded bitmap is recycled at once.
            for (File temp : temps) {
                if (temp == null) {
                    continue;
                }
                Bitmap tempbmp = AppUtils.getInstance().loadSmallBitmap(temp.getAbsolutePath());
                if (tempbmp == null) {
                    continue;
                }
                // Splitting on dots isolates the base name, e.g. "markerTemp_1.jpg" gives
                // "markerTemp_1".
                String[] strs = temp.getName().split("\\.");
                if ((strs != null) && (strs.length > 0)) {
                    if (strs[0].startsWith("markerTemp")) {
                        //临时图片不加入
                        tempbmp.recycle();
                    } else {
                        // -1 means the file is not one of the book's marker images.
                        int index = getMarkerIndexByName(temp.getAbsolutePath());
                        if (index != -1) {
                            // With a null second argument the overload searches again and returns
                            // the same position without rewriting the marker's path.
                            index = getMarkerIndexByName(temp.getAbsolutePath(), null);
                            int pageindex = getMarkerPageIndexByMarkerIndex(index); //1,2,3,4
                            // Markers without page data are labelled as page 1.
                            if (pageindex == -1) {
                                pageindex = 1;
                            }
                            mPhotos.add(new CustomBitmap(index, String.valueOf(pageindex), tempbmp));
                        } else {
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
            // Online reading with a loaded model only: rocket cards, hand-drawn books and books
            // with press ID "1" get an orientation switch entry in the operation popup.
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
        // Asks the activation service with the device IMEI and the device ID stored for this user;
        // setBookType has already set HAND_DRAW_INACTIVE_BOOK, and only the callback changes
        // mBookType afterwards.
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = mTelephonyMgr.getDeviceId();
        String deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(getUserID()));
        // getUserID must hold a numeric ID here because it is parsed as an int.
        BookActivationChecker.getInstance().checkBookActivated(Integer.parseInt(getUserID()), IMEI, deviceId, mBook.getGUID(), new BookActivationChecker.ActivationCallback() {
            @Override
            public void onActivated(BookActivation activation) {
                mBookActivation = activation;
                // Activation state 0 means activated, the same rule setBookType and
                // setLockPageIndex use.
                if (mBookActivation != null && mBookActivation.getActivatState() == 0) {
                    mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
                }
                // The activation is stored whatever its state; BookActivationStore is what
                // setLockPageIndex, getIsLocked and onActivityResult consult.
                BookActivationStore.getInstance().saveActivation(BaseARActivity.this, activation);
            }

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
        // Called only for DIY books before loadPhotos, so no resources, events or page indexes of
        // an earlier parse remain; the parser singleton is cleared as well.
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
        // Recycles every page bitmap in both lists before dropping them; afterwards mPhotos and
        // mCardPhotos are null, so getPhotos returns null until a new load.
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
        // Only a request to the runtime to reclaim the freed bitmap memory.
        System.gc();
    }

    /**
     * Handles a Unity button that has only a button ID: records a click of kind 1, sets
     * statisticsType to 1 for what it opens, then fires the button's touch event.
     */
    private void clickDefaultButton3DOnline(String bttonId, int buttontype) {
        //统计下载
        CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 1);
        statisticsType = 1;
        String typeStr = "UN_KNOW";
        // Type codes match switchTypeByTypeId: 0 video, 1 audio, 3 website, 4 image; 2 and any
        // other value stay "UN_KNOW".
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
        // Statistics are sent before the ID check, so a click with an empty ID is still counted.
        statisticsHotPointClick(typeStr);
        if (TextUtils.isEmpty(bttonId)) {
            return;
        }
        // Event keys are the event type's string form, a plus sign and the ID, the same form
        // clickDefaultButton3D builds, so both paths fire the same event for a button.
        String eventid = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+" + bttonId;
        ArrayList<String> eventIDArr = null;
        // Ends every other active event except tracked ones before firing this one; e.g. with
        // active keys T (tracked), A and B, firing A ends only B.
        eventIDArr = popEvents(eventid);
        if ((eventIDArr != null) && (eventIDArr.size() > 0)) {
            for (String analysisevent : eventIDArr) {
                noResponseEvent(analysisevent);
            }
        }
        // Fires the event and adds its key to mCurrentEventIDs.
        responseEvent(eventid, mEvents);
    }

    /**
     * 图片的点击事件
     *
     * @param button3d
     * @param iv
     */
    private void clickImageView(Button3D button3d, View iv) {
        // Entry point for every hotspot tap installed by addView.
        if ((button3d == null) || (iv == null)) {
            return;
        }//防连续点击
        // Uses the same 800 ms debounce as onClick through mClickTime.
        if ((System.currentTimeMillis() - mClickTime) < 800) {
            return;
        } else {
            mClickTime = System.currentTimeMillis();
        }
        //停止卡片书的计时
        if (this instanceof FlashCardsActivity) {
            ((FlashCardsActivity) this).stopCardBookTimer();
        }
        // A tap on the button whose audio is playing, while continuous reading is on, ends
        // continuous reading and is consumed.
        if ((mCurrentAudioView == iv) && stopContinueReadIfNeeded()) {
            return;
        }

        // Passes the tap and the read type to AppUtils.handleClick before routing it.
        AppUtils.getInstance().handleClick(this, mReadType);
        // User-made buttons go to clickCustomButton3D even during continuous reading.
        if (button3d.isCustom()) {
            clickCustomButton3D(button3d, iv);
            return;
        }
        // While the offline fragment is locked in continuous reading, a default button tap only
        // turns that mode off and does not open the button.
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
        // The click is reported before validation, so a touch with missing names is still counted.
        statisticsHotPointClick("model");/*自主点击模型3D 事件上传*/
        if (TextUtils.isEmpty(modelName) || TextUtils.isEmpty(modelType)) {
            return;
        }
        // Model touch keys carry both the prefab name and the model type, so one prefab under two
        // types maps to two different events.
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
        // Dismisses only a showing popup; the object is kept for reuse by initOperaPopup.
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
        // Keeps files whose names start with "color_", in their original order; it returns null
        // rather than an empty array when none match, which loadPhotos takes as the signal to use
        // addPhotos.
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
            // The receiver listens for action "arprocess.coloregg.listener"; when both extras are
            // true the "get" case wins.
            boolean onGetColorEgg = intent.getBooleanExtra("onGetColorEgg", false);
            boolean onOpenColorEgg = intent.getBooleanExtra("onOpenColorEgg", false);
            if (onGetColorEgg) {
                int type = intent.getIntExtra("color_egg_get_type", -1);
                // Any reported get type other than the -1 default allows going to the shelf.
                if (type != -1) {
                    AppUtils2.getInstance().setCanGoToShelf(BaseARActivity.this, true);
                }
            } else if (onOpenColorEgg) {
                //彩蛋没领成功
                dismissCurrentDialog();
                // The toast replaces the current dialog and lasts 5000 ms.
                showToastDialog(getString(R.string.getted_egg_later), 5000);
            }
        }
    }

    /**
     * 定时触发相机自动对焦
     */
    private class AutoFocusTask extends AsyncTask {
        /**
         * Loop flag; stop() clears it and the loop ends after its current sleeps.
         */
        private boolean running = true;

        @Override
        protected Void doInBackground(Object[] params) {
            // Each round waits 3 s, focuses, then waits 5 s, so focus fires about every 8 s;
            // running is checked again after the first wait, so a stop during it skips that
            // round's focus.
            while (running) {
                //等待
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

        /**
         * The sleeps are not interrupted, so the task can keep running up to 8 s after this call.
         */
        public void stop() {
            running = false;
        }

        public void triggerAutoFocus() {
            // No focus is requested while reading offline; the loop keeps running and checks again
            // next round.
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                return;
            }

            // The camera call is posted to the UI thread instead of being made on the task's pool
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
     * Static handler holding the activity weakly, so messages still queued after the activity is
     * gone neither keep it in memory nor reach it.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<BaseARActivity> activityRef;

        public ActivityHandler(BaseARActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            if (msg == null) {
                return;
            }

            activityRef.get().handleMyMessage(msg);
        }
    }

    /**
     * 点击操作按钮展示对应的动画图标
     * @param view 点击的view
     */
    private void operaPopupViewAnim(View view) {
        // Builds or refreshes the popup's items first, then lays it out horizontally in landscape
        // before anchoring it to the tapped view.
        initOperaPopup();
        mOperaPopup.setHorizontal(isLandscape());
        mOperaPopup.showAnchored(view);
    }

    /**
     * 监听金蛋
     */
    private void registerColorEggListener() {
        // A new receiver is created on each call; init calls this on every start and
        // unRegisterColorEggListener removes it.
        mReceiveColorEggListener = new ReceiveColorEggListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("arprocess.coloregg.listener");
        registerReceiver(mReceiveColorEggListener, intentFilter);
    }

    /**
     * Ends every active event, walking backwards because noResponseEvent removes each ID from this
     * same list.
     */
    private void noResponseEvents() {
        if (mCurrentEventIDs != null && mCurrentEventIDs.size() > 0) {
            String md5;
            for (int i = mCurrentEventIDs.size() - 1; i >= 0; i--) {
                md5 = mCurrentEventIDs.get(i);
                if (!TextUtils.isEmpty(md5)) {
                    noResponseEvent(md5);
                }
            }
        }
    }

    /**
     * Matches an extension against EXTENSION_SUFFIX ignoring case, so "PNG" and "Jpeg" pass while
     * "webp" does not.
     */
    private boolean isPicSupport(String pos) {
        if (TextUtils.isEmpty(pos) || EXTENSION_SUFFIX == null
                || EXTENSION_SUFFIX.length <= 0) {
            return false;
        }
        int count = EXTENSION_SUFFIX.length;
        for (int i = 0; i < count; i++) {
            String sufffix = EXTENSION_SUFFIX[i];
            if (!TextUtils.isEmpty(sufffix) && pos.toLowerCase(Locale.US).equals(sufffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on LoadBookThread after parsing: fills mPhotos from the picture files in the book's
     * marker folder, and every return path posts LOADING_COMPLETED or DOWNLOAD_ERROR to the main
     * handler.
     */
    @SuppressLint("UseValueOf")
    private void loadPhotos() {
        String path = mBookPath + MXRConstant.MARKERS_NAME;
        // Flash cards keep their own copies of the markers here and of the sorted photos below, in
        // mCardMarkers and mCardPhotos.
        boolean isFlashCards = this instanceof FlashCardsActivity;
        if (isFlashCards) {
            if (mCardMarkers == null) {
                mCardMarkers = new ArrayList<>();
            }
            mCardMarkers.addAll(mMarkers);
        }

        // Both early exits still compute the lock page and report completion, so the reader opens
        // without page images.
        if (TextUtils.isEmpty(path)) {
            setLockPageIndex();
            sendMessage(LOADING_COMPLETED);
            return;
        }

        File file = new File(path);
        if (file == null) {
            setLockPageIndex();
            sendMessage(LOADING_COMPLETED);
            return;
        }

        // Only files with a supported picture extension are listed; a missing folder or one
        // without pictures ends the load as a download error.
        File[] files = file.listFiles(new PicFileFilter());
        if (files == null || files.length <= 0) {
            sendMessage(DOWNLOAD_ERROR);
            return;
        }

        // Hand-drawn books prefer coloured page images named "color_<name>" and use the plain
        // images when none exist.
        if (isHandDrawBook()) {
            File[] copyFiles = filterFile(files);
            if (copyFiles != null && copyFiles.length > 0) {
                for (File f : copyFiles) {
                    if (f != null) {
                        Bitmap bitmap = AppUtils.getInstance().loadSmallBitmap(f.getAbsolutePath());
                        if (bitmap != null) {
                            String[] fileNames = f.getName().split("\\.");
                            if (fileNames != null && fileNames.length > 0) {
                                // The marker is found by the plain name and its path is rewritten
                                // to the coloured file, e.g. ".../3.jpg" matches and becomes
                                // ".../color_3.jpg"; with no match the overload returns 0.
                                int markerIndex = getMarkerIndexByName(f.getAbsolutePath().replace("color_", ""), f.getAbsolutePath());
                                int markerPageIndex = getMarkerPageIndexByMarkerIndex(markerIndex);
                                int pageIndex = markerPageIndex == -1 ? 1: markerPageIndex;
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

        // A book whose images match no marker also ends as a download error.
        if (mPhotos == null || mPhotos.size() == 0) {
            sendMessage(DOWNLOAD_ERROR);
            return;
        }

        // Sorted by marker index so thumbnails follow marker order rather than the order of the
        // directory listing.
        Collections.sort(mPhotos, new Comparator() {
            public int compare(Object first, Object second) {
                if (first == null || second == null) {
                    return 0;
                }
                if (first instanceof CustomBitmap) {
                    int left = ((CustomBitmap) first).getMarkerIndex();
                    int right = ((CustomBitmap) second).getMarkerIndex();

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

        // The lock page is computed once markers and photos are known, just before the main thread
        // learns the load finished.
        setLockPageIndex();
        sendMessage(LOADING_COMPLETED);
    }

    /**
     * Accepts files whose last dot-separated part is a supported picture extension; a name without
     * a dot is tested whole, so a file named "png" passes.
     */
    private class PicFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            boolean result = false;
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
        // Hides the video panel and the black backdrop together, doing nothing when the panel is
        // already gone.
        if (mParentVideoView.getVisibility() != View.GONE) {
            mParentVideoView.clearAnimation();
            mParentVideoView.setVisibility(View.GONE);

            mScreenBlack.setVisibility(View.GONE);
        }
    }

    // 取消用户操作提示
    private void hideAddImageAnim() {
        // Same for the image panel; both panels share mScreenBlack, so hiding either also hides
        // the backdrop.
        if (mParentImageView.getVisibility() != View.GONE) {
            mParentImageView.clearAnimation();
            mParentImageView.setVisibility(View.GONE);

            mScreenBlack.setVisibility(View.GONE);
        }
    }

    /**
     * Scales a button image for new-mode books: width uses scale X and height scale Z, each times
     * mScaleFactor, e.g. a 120×80 image with scale X 0.5, Z 1.0 and factor 2 gives 120×160.
     */
    private Size getButtonSizeForNewBook(Size buttonSize, Vector3D scale) {
        if (buttonSize == null || scale == null) {
            return null;
        }

        int width = (int) (buttonSize.getWidth() * scale.getX() * mScaleFactor);
        int height = (int) (buttonSize.getHeight() * scale.getZ() * mScaleFactor);

        Size size = new Size();
        // If either side truncates to 0, for example while mScaleFactor is still 0, both fall back
        // to the square default size.
        if (width == 0 || height == 0) {
            width = mDefaultButtonSize;
            height = mDefaultButtonSize;
        }
        size.setWidth(width);
        size.setHeight(height);

        return size;
    }

    /**
     * Position of the first marker whose path equals the given path, or -1 when none does or the
     * inputs are empty.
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
     * Same search, but a miss yields 0 instead of -1, and a match gets its path replaced by
     * fullPath when one is given.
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
        // Loads and starts the book audio named by audio's resource ID; mMediaPlayer must be the
        // fresh player that playAudio(Audio) has just created.
        audio.getStartTime();
        // mResources maps the audio ID to a file path, parsed here as a URI.
        Uri uri = Uri.parse(mResources.get(audio.getAudioID()));
        mMediaPlayer.setDataSource(this, uri);

        boolean loop = audio.isLoop();
        if (loop) {
            mMediaPlayer.setLooping(true);
        } else {
            mMediaPlayer.setLooping(false);
        }
        mMediaPlayer.setVolume(0.8F, 0.8F);
        // prepare() blocks until the source is ready, so the duration read below is valid.
        mMediaPlayer.prepare();

        // Start 0 and end -1 mean the whole file; any other pair makes this a clip.
        mStartTime = audio.getStartTime();
        mEndTime = audio.getEndTime();
        float duration = mMediaPlayer.getDuration();
        // seekMediaPlayer handles positioning inside the start/end range and reports success; on
        // failure stopAudio releases the player.
        boolean success = AppUtils.getInstance().seekMediaPlayer(this,
                mStartTime, mEndTime, duration, mMediaPlayer, 1);
        if (success) {
            // For a clip, the 100 ms timer polls the position and handleMyMessage stops playback
            // once it passes mEndTime.
            if (isClipAudio()) {
                startTimer();
            }
            mIsPlayingAudio = true;
            mUniqueAudioID = audio.getUniqueAudioID();
            mCurrentAudio = audio;

            // Event-driven audio passes sil true and plays without the button animation.
            if (!sil) {
                playCurrentViewAnim();
            }
        } else {
            stopAudio(true);
        }
    }

    /**
     * E.g. start 0 with end 5000 is a clip; start 0 with end -1 is not.
     */
    private boolean isClipAudio() {
        return mStartTime != 0 || mEndTime != -1;
    }

    /**
     * True only inside FlashCardsActivity for cognition, listen and look cards; addView gives
     * those buttons swipe handling instead of plain taps.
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
     * Online rocket-card and curriculum screens, where tracked markers are reported to Unity as
     * baike marker changes.
     */
    private boolean isCardRocket() {
        return mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null
                && (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                || mOnLineReadFragment instanceof CurriculumScheduleReadFragment);
    }


    /**
     * The first call builds the popup with the share entry and possibly the orientation entry;
     * later calls drop the orientation entry when no model is loaded and otherwise add it back
     * through addSwitchAction, which never duplicates it.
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

    /**
     * mShowUgcHelp, set by intentTagToActivity, picks one hint image: 1 the video continue hint, 2
     * the image continue hint, 3 the read-through hint; other values show none.
     */
    private void initUgcView(View parentView) {
        mContinueReadImageView = (ImageView) parentView.findViewById(R.id.iv_ugc_read_continue);
        mContinueReadImageView1 = (ImageView) parentView.findViewById(R.id.iv_ugc_read_continue1);
        mReadThroughImageView = (ImageView) parentView.findViewById(R.id.iv_ugc_read_through);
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
        // Returns false when the path names a downloaded file, letting the caller play it; for an
        // empty or missing path it stops audio, moves continuous reading on and returns true so
        // the caller skips playback.
        if (!TextUtils.isEmpty(file) && FileUtils.isDownloaded(file)) {
            return false;
        }
        stopAudio(true);
        playNextContinueReadAudioIfNeeded();
        return true;
    }

    private void initData() {
        // Reads the logged-in user from the database; with no user it returns early, mUserID stays
        // unset and getUserID fills it later.
        mUser = DatabaseHelper.getInstance(this).getLoginUser();
        if (mUser == null) {
            return;
        }
        mUserID = String.valueOf(mUser.getUserID());

        // Account type 1 and users authorised for type 1 get distinct application account types;
        // everyone else gets UN_KNOW.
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
     * Binds the add-image and add-video panels, the black backdrop and the gold view, all with
     * this activity as click listener; init calls it before anything shows or hides these panels.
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

    /**
     * Registers one listener for accelerometer and gyroscope; onPause removes both, and onResume
     * registers only the accelerometer again.
     */
    private void initUserAcceleration() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorManager.registerListener(myAccelerometerListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(myAccelerometerListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Runs on the main thread for every message posted to mHandler, including those from
     * LoadBookThread and the clip timer.
     */
    private void handleMyMessage(Message myMessage) {
        if (myMessage != null) {
            switch (myMessage.what) {
                // Load finished: the root view appears, then flash cards close the loading dialog
                // and build their card fragment while other books let the subclass pick the
                // reading fragment.
                case LOADING_COMPLETED:
                    // 真正的下载完毕
                    mRootView.setVisibility(View.VISIBLE);
                    if (this instanceof FlashCardsActivity) {
                        dismissCurrentDialog();
                        ((FlashCardsActivity) this).setCardFragment();
                        return;
                    }
                    setTabSelection();
                    break;
                // Load failed: non-DIY books show a 4000 ms toast, flag the book for redownload
                // and finish after 4500 ms so the toast is seen; DIY books open anyway.
                case DOWNLOAD_ERROR:
                    // 下载出错:非DIY绘本提示后退出
                    if (mBookType != mBookType.DIY_BOOK) {
                        dismissCurrentDialog();
                        mCurrentDialog = AppUtils2.getInstance().showToast(BaseARActivity.this, getString(R.string.download_error), 4000);
                        if (mBook != null) {
                            AppUtils2.getInstance().setNeedRedownload(this, mBook.getGUID());
                        }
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
                // Simulated progress for the "103" loading bar: +10 every 400 ms up to 60, then
                // slower with a delay of 400 + 60 × progress, e.g. 4600 ms after 70 and 5800 ms
                // after 90; at 100 nothing more is queued.
                case LOADING_PROGRESS:
                    // 加载进度条逐步前进,超过60后逐渐变慢
                    mCurrentProgress += 10;
                    mProgressBarLoading.setProgress(mCurrentProgress);
                    if(mCurrentProgress <= 60){
                        mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,LOADING_PROGRESS_DELAY);
                    }else if(mCurrentProgress > 60 && mCurrentProgress < 100){
                        int duration = 400 + 60 * mCurrentProgress;
                        mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,duration);
                    }
                    break;
                // Message 4 comes from startTimer every 100 ms, so a clip ending at 5000 ms stops
                // within about 100 ms after passing it.
                case 4:
                    // 片段音频播放到结束时间时停止
                    if (mMediaPlayer == null) {
                        return;
                    }
                    int currPosition = mMediaPlayer.getCurrentPosition();
                    // Before stopping, a normal book's default audio heard outside continuous
                    // reading marks its hotspot read, and baike cards reset their index in Unity.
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

    /**
     * Offline only: hides the tapped face-record button and asks the fragment to play the
     * recording at the button's parent position; stopFaceRecrodVideoIfNeeded shows the button
     * again.
     */
    private void playFaceRecordVideo(View view, String path) {
        if (!TextUtils.isEmpty(path)) {
            AnalyticsTracker.getInstance(this).trackPressOfflineFaceRecord();
            resetState();

            dismissCurrentDialog();

            if (mOffLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                mCurrentFaceRecordView = view;
                mCurrentFaceRecordView.setVisibility(View.INVISIBLE);
                mOffLineReadFragment.updateFaceRecord(((ViewGroup) view.getParent()).getX(), ((ViewGroup) view.getParent()).getY(), path);
            }
        }
    }

    // 统计类型
    private String switchTypeByTypeId(int typeId) {
        // Maps button type codes to statistics names: 0 video, 1 audio, 3 website, 4 image,
        // anything else UN_KNOW.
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

        // Derives mBookType and the starting mReadType from the book's type code, then keeps the
        // starting read type in mOriginalReadType.
        mMxrFileListManager = new BookInfoStore();

        // Code "1" (hand-drawn) reads online; without a cached activation it counts as inactive
        // until checkBookActivatedState answers.
        if ("1".equals(mBook.getBookType())) {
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
            // Codes "5" and "200" read offline, while "4", "103" and "106" read online.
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
            // Other books ask BookInfoStore: an unknown answer means online for press ID "1" and
            // offline otherwise, and ONLINE_PAINT leaves mReadType as it already was.
            MXRConstant.NORMAL_BOOK_READ_TYPE result = mMxrFileListManager.getNormalReadType(mBook);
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
                case ONLINE_PAINT:
                default:
                    break;
            }
        }

        // mOriginalReadType keeps the starting mode while mReadType follows later fragment
        // switches.
        mOriginalReadType = mReadType;
    }

    // 离线模式下面需要导入图片
    private void responseFromLocalPicture(Uri uri) {
        // Handles a picture chosen through ACTION_GET_CONTENT (request 1): copies it into the book
        // folder, then updates the marker or the DIY pages according to mImageAnimType.
        if (uri == null) {
            return;
        }

        String imgPath = AppUtils.getInstance().getFilePath(this, uri);
        if (TextUtils.isEmpty(imgPath)) {
            showToastDialog(getString(R.string.resource_path_not_found));
            return;
        }
        // The suffix test is case-sensitive, so "photo.JPG" is rejected.
        boolean isEnablePic = imgPath.endsWith("jpg") || imgPath.endsWith("png") || imgPath.endsWith("jpeg");
        if (!isEnablePic) {
            showToastDialog(getResources().getString(R.string.choose_picture));
            return;
        }
        // The copy is named by the current time in milliseconds; only a "jpg" source keeps .jpg,
        // so a .jpeg or .png source is saved as <millis>.png.
        String name = System.currentTimeMillis() + (imgPath.endsWith("jpg") ? ".jpg" : ".png");

        String target;

        // ADD_DIY writes into the markers folder, ADD_IMAGE into mResourceParentPath (the current
        // page folder set in onActivityResult), anything else into the custom marker folder.
        if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY)
            target = getBookPath() + MXRConstant.MARKERS_NAME + File.separator + name;
        else if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE)
            target = mResourceParentPath + name;
        else
            target = AppUtils.getInstance().getCustomMarkerPath(mBookPath) + name;
        try {
            FileUtils.copyFile(imgPath, target);

            switch (mImageAnimType) {
                // A replaced marker image that is not high-definition is cropped in place to
                // 256×256.
                case CHANGE_MARKER:
                    if (mOffLineReadFragment != null) {
                        mOffLineReadFragment.setMarkerPath(target);
                    }

                    // 不是高清图时直接进行剪切
                    File file = new File(target);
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

                            // Add-page mode inserts the picture as a new page right after the
                            // current one, crops it to the marker size and shows its thumbnail,
                            // labelled with the number of pages added so far.
                            BookJsonBuilder.getInstance().insertPageMarker(markerPath, target,
                                    mOffLineReadFragment.getPageIndex() + 1);
                            // 目前已经添加的个数
                            int target_i = BookJsonBuilder.getInstance()
                                    .getTotalAddedNum(markerPath);
                            clipImageBySize(target);
                            CustomBitmap photo = new CustomBitmap(mOffLineReadFragment
                                    .getPageIndex() + 1, String.valueOf(target_i),
                                    AppUtils.getInstance().loadSmallBitmap(target));

                            mPhotos.add(photo);
                            setPageMarkers();// 刷新
                            ((DIYBookOffLineReadFragment) mOffLineReadFragment).showAddedPhoto(photo);// 重置当前页面
                        } else {// 添加照片的绑定

                            // Otherwise the picture is bound to the current page as its image.
                            clipImageBySize(target);
                            ((DIYBookOffLineReadFragment) mOffLineReadFragment).bindMarkerImage(markerPath, target, false);
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // Any copy or decode failure ends with the path-not-found toast.
            Log.e("DreamBook", "onActivityResult Exception3 error.");
            showToastDialog(getString(R.string.resource_path_not_found));
        }

    }

    private void setIsContinueReading(boolean isContinue) {
        // Only the normal offline fragment has a continuous-reading mode; in every other case
        // nothing happens.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE && mOffLineReadFragment != null && mOffLineReadFragment instanceof NormalBookOffLineReadFragment) {
            ((NormalBookOffLineReadFragment) mOffLineReadFragment)
                    .setContinueReading(isContinue);
        }

    }

    // 显示带自定义图标的自定义动作
    private void setCustomImage(MXRConstant.ACTION_TYPE type, ImageView imageView) {
        // Custom buttons get an icon per action type; audio, models, 3D buttons and unknown types
        // share the custom audio icon.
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
        // Audio sets the default audio icon as the image; every other type sets a background, and
        // models, 3D buttons and unknown types share the plain audio background.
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
     * A page lock applies only to books that are not DIY, not activated and not active hand-drawn;
     * the locked page is the page index of the marker whose ID the database stores, while the
     * store says the book is not activated.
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
            // When no marker matches, mLockedPageIndex keeps its previous value, -1 unless set
            // earlier.
            return;
        }
        // 不锁页
        mLockedPageIndex = -1;
    }

    /**
     * Fallback icons for non-custom buttons whose image resource is missing or fails to decode.
     */
    private void setUnknowImage(ImageView imageView, Button3D button3D) {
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

    /**
     * Tracking state matters only to the online fragment; offline it is ignored.
     */
    private void setView4TrackedRelation(boolean tracked) {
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

    /**
     * notTip is a mutable flag shared by the dialog and its callback; after the callback's own
     * handling the reader switches to online mode.
     */
    private void showBookNotEnoughMemDialog() {
        dismissCurrentDialog();
        AtomicBoolean notTip = new AtomicBoolean();
        MaterialDialog dialog = DialogHelper.notEnoughBookDialog(this, notTip);
        dialog.getBuilder().onPositive(new MemoryNotEnoughCallback.SubMemoryNotEnoughCallback(this, notTip) {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                super.onClick(materialDialog, dialogAction);
                goOnlineFragment();
            }
        });
        dialog.show();
    }

    /**
     * Missing files are ignored; otherwise Unity is paused, current events and audio end, and the
     * picture is shown with the current statisticsType.
     */
    private void showImage(String imagePath) {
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
        // Cancels any earlier timer, so one poll runs at a time; the task only posts message 4
        // because it runs on the Timer's thread, and the handler does the player work on the main
        // thread.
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
        // Online only; the Unity message is posted 300 ms later through mRootView.
        if (mReadType == MXRConstant.READ_TYPE.ONLINE && mOnLineReadFragment != null) {
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MsgStopAllAudioAnimation();
                }
            }, 300);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so it is dropped and startTimer builds a new one.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void unRegisterColorEggListener() {
        // Unregisters the receiver created by registerColorEggListener; init calls this when
        // reopening and onDestroy calls it at the end.
        if (mReceiveColorEggListener != null) {
            unregisterReceiver(mReceiveColorEggListener);
        }
    }

    /**
     * Writes notTip=false into the private "ecnu" preferences with a synchronous commit.
     */
    private void saveSharedPreferences() {

        String prefsName = "ecnu";
        String key = "notTip";
        SharedPreferences sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean(key, false);
        editor.commit();
    }

    /**
     * Unity is told the scan orientation is portrait in every case.
     */
    @Override
    public String GetScanOritation() {
        return PORTRAIT;

    }

    /**
     * canShakeActionInvoke gates closeMultimedia, which resets Unity's model state only while it
     * is true.
     */
    @Override
    public void MsgDisActiveResetButton() {
        canShakeActionInvoke = false;
    }

    @Override
    public void MsgActiveResetButton() {
        canShakeActionInvoke = true;
    }

    @Override
    public void MsgBaiKeBookModelMarkerChanged(int id) {
        if (mOnLineReadFragment != null) {
            // The index is sent as a string because UnitySendMessage takes only string arguments.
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
            // -1 clears the lock page in Unity, matching mLockedPageIndex's meaning of no lock.
            UnityPlayer.UnitySendMessage("Game", "SetBookLockIndex", String.valueOf(-1));
        }
    }

    @Override
    public void MsgActiveStartPage() {
        if (mOnLineReadFragment != null) {
            // Sends the current lock page, -1 when the book has none.
            UnityPlayer.UnitySendMessage("Game", "SetBookLockIndex", String.valueOf(mLockedPageIndex));
        }
    }


    @Override
    public int MsgCheckFolderIsDownloadedAtIndex(int index) {

        // Returns 1 when the marker's folder exists under the book path and BookInfoStore records
        // its zip as ready, 0 otherwise; e.g. folder "p3" checks "<bookPath>/p3".
        Marker marker = getMarkerByIndex(index);
        String folderName = getBookPath() + File.separator + marker.getFolderName();
        BookInfoStore fileListManager = new BookInfoStore();
        if (FileUtils.isFileExist(folderName) && fileListManager.isZipReadyByGuid(getGUID(), marker.getFolderName())) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void MsgClickBackBtnWhenCustomBooksMode() {
        // Normal online books leave custom-books mode on the UI thread; other online fragments
        // close the activity; without an online fragment nothing happens.
        if (mOnLineReadFragment != null) {
            if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NormalBookOnLineReadFragment) mOnLineReadFragment).exitOffline();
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
            // Unity and the player layer both get the shared picture path, then ShowOrCloseUI is
            // sent with "1".
            UnityPlayer.UnitySendMessage("Game", "PickerImage", MXRConstant.SHARED_PICTURE);
            mOnLineReadFragment.getUnityPlayer().processScreenshot(MXRConstant.SHARED_PICTURE);
            MsgShowOrCloseUI("1");
        }
    }

    @Override
    public void MsgBtnClick(final int typeId, final String url1, final String url2,
                            float x, float y) {

        // A Unity button with a resource path in url2 opens it directly, with url1 serving as the
        // audio's unique ID; with only url1 it is treated as a button ID whose touch event fires.
        if (!TextUtils.isEmpty(url2)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 点击次数置一下
                    statisticsType = 0;
                    // typeId 0 video, 1 audio and 4 image resolve url2 under the book folder and
                    // skip files that do not exist; 3 opens url2 as a web address.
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
        // Offline screens have no AR head view to toggle.
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mOnLineReadFragment != null) {
                    // The AR head is not toggled for 360 scenes or common models; a fully visible
                    // system UI gets its navigation bar hidden.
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
        // The value is a hotspot ID, marked read without the multi-view flag.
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


    @Override
    public boolean MsgGetIsARCamereOn() {
        return true;
    }

    @Override
    public String MsgGetCommonPath() {
        // Only common models with a stored label path get a path, prefixed with COMMON_PATH;
        // otherwise Unity receives an empty string.
        return (isCommonModelType && !TextUtils.isEmpty(mCommonModelPath)) ?
                MXRConstant.COMMON_PATH + mCommonModelPath : "";
    }

    @Override
    public int MsgGetRandomModelPathIndex() {
        Environment environment = BookResourceParser.getInstance().getEnvironment();
        ArrayList<Marker> markers = BookResourceParser.getInstance().getMarkers();
        // Model switching "1" picks a random index below the marker count.
        if (environment.getModelSwitching().equals("1")) {
            return AppUtils2.getInstance().randomNumber(mBook.getGUID(), markers.size());
        } else if (environment.getModelSwitching().equals("2")){
            // Mode "2" uses the current page index stored for this book.
            return UriParser.getInstance().getCurrentPageIndex(this, getGUID());
        } else {
            // Any other mode uses a per-day value for the book, lowered by one to serve as an
            // index.
            return AppUtils2.getInstance().getRandomDayValue(mBook.getGUID()) - 1;
        }
    }


    @Override
    public String MsgGetResStoreRootPath() {
        return MXRConstant.APP_ROOT_PATH + "DreamCommon";
    }

    @Override
    public double MsgGetUserAcceleration() {
        // Converts the Z reading to units of gravity with a sign flip: 9.80665 gives -1.0, 0 gives
        // 0, and the initial 2 gives about -0.2.
        return mZvertical / -9.80665;
    }

    @Override
    public void MsgSetResetType(int resetType) {

    }

    @Override
    public void MsgShowAndHideCustomButtons(int show) {
        UnityPlayer.UnitySendMessage("Game", "ShowAndHideCustomButtons", String.valueOf(show));
    }

    @Override
    public void MsgShowAndHideOnLineButtons(int show) {
        UnityPlayer.UnitySendMessage("Game", "ShowAndHideOnLineButtons", String.valueOf(show));
    }

    @Override
    public void MsgHideWaterMark() {
        UnityPlayer.UnitySendMessage("Game", "HideWaterMark", "");
    }

    @Override
    public void MsgSetHeadFooterVisibility(final boolean showAr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    Log.i("Test", "MsgSetHeadFooterVisibility" + showAr);
                    mOnLineReadFragment.setOnlineHeadVisibility(isCommonModelType, showAr);
                }
            }
        });
    }

    @Override
    public int MsgIfActiveThisBook() {
        // A single-marker book counts as active; others are active unless they are hand-drawn,
        // inactive and still need activation.
        return (mMarkers != null && mMarkers.size() == 1) || !isBookInactive() ? 1 : 0;
    }

    @Override
    public void MsgRemoveTrainMarkerLoading() {
        // Unity has finished loading a trained marker: hand-drawn, rocket and curriculum screens
        // record that a model is present, the operation and share controls appear and the loading
        // dialog closes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setScanVisible(true);
                }
                if (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                        || mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                    mHasModel = true;
                }
                mOnLineReadFragment.showOperatinView();
                mOnLineReadFragment.setShareViewEnabled(true);
                dismissCurrentDialog();

            }
        });
    }

    @Override
    public void MsgIsNewResetModel(boolean newModel) {

    }

    /**
     * Common-model mode changes screenshot handling, head visibility and the reset message sent by
     * MsgResetModelPosAndScale.
     */
    public void MsgIsNewCwScreenShotMode(boolean isCommonModelType) {
        this.isCommonModelType = isCommonModelType;
        Log.i("Test", "isCommonModelType:" + isCommonModelType);
    }


    @Override
    public void MsgIsScanMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.setOnlineHeadVisibility(false, true);

                }
            }
        });
    }

    @Override
    public void MsgIsShowModel(final int isShowModel) {
        // Any non-zero value counts as showing.
        isModelShow = (isShowModel != 0);
    }

    @Override
    public void MsgModelColliderTouchEvent(final String modelPrefabName, final String basename) {
        // Touches with an empty prefab name or type are dropped before reaching the UI thread.
        if (TextUtils.isEmpty(modelPrefabName) || TextUtils.isEmpty(basename)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clickModel3DOnline(modelPrefabName, basename);
            }
        });
    }

    @Override
    public void MsgLeaveOnLineGame() {
        UnityPlayer.UnitySendMessage("Game", "LeaveOnLineGame", "");
    }

    @Override
    public void MsgRestartScan() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "unlockCollBack", "");
        }
    }

    @Override
    public void MsgShowAnserView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null){
                    if (mOnLineReadFragment instanceof CurriculumScheduleReadFragment){
                        ((CurriculumScheduleReadFragment) mOnLineReadFragment).showAnswerView();
                    }
                }
            }
        });
    }

    @Override
    public void MsgShow360Secne() {
        // The camera is switched to landscape before the panorama is requested with the
        // "<GUID>,<url>" value from setPanoramaPath.
        UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
        UnityPlayer.UnitySendMessage("Game", "ShowPanoramaEvent", getPanoramaPath());
    }

    @Override
    public void MsgResetLandScapeScanUI() {
        UnityPlayer.UnitySendMessage("Game", "resetLandScapeScanUI", "");
    }

    @Override
    public void MsgSetLandscapeScanUIVisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unity reports a landscape-capable scene, so the orientation switch entry may now
                // be added.
                mHasModel = true;
                addSwitchAction();
            }
        });
    }

    @Override
    public void MsgRemoveGameLoadingView() {
        // Marks the application cache ready the first time Unity finishes loading; onStart and
        // onStop check this flag before starting or releasing the camera.
        if (getApplication() instanceof MainApplication && !((MainApplication) getApplication()).isCacheReady()) {
            ((MainApplication) getApplication()).markCacheReady();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    if (mCurrentDialog != null && mCurrentDialog instanceof ProgressLoadingDialog) {
                        ((ProgressLoadingDialog) mCurrentDialog).complete();
                    }

                    // Until the fragment records a successful Unity start, this call completes
                    // that start, passing whether a 4D model was clicked and, if so, the offline
                    // page index.
                    boolean isUnitySucceed = mOnLineReadFragment.isUnityCallSucceed();
                    if (!isUnitySucceed) {
                        int pageIndex = 0;
                        if (isClickModel4D() && mOffLineReadFragment != null) {
                            pageIndex = mOffLineReadFragment.getPageIndex();
                        }
                        mOnLineReadFragment.initUnitySucceed(isClickModel4D(), pageIndex);
                    } else {
                        dismissCurrentDialog();
                        // After a marker loaded from training, the AR hint is shown with the
                        // camera enabled and the flag is cleared so this happens once.
                        if (mIsLoadMarkerFromTrain) {
                            showARHintView(true, true);
                            MsgShowGuideUITip();
                            mIsLoadMarkerFromTrain = false;
                            return;
                        }

                        // Hand-drawn books reading online get the hint unless
                        // MsgTellDrawBooksModeMarker reported a marker with a logo.
                        if (isHandDrawBook() && mReadType == MXRConstant.READ_TYPE.ONLINE && !mHasMarkerWithLogo) {
                            showARHintView(true, false);
                            MsgShowGuideUITip();
                        }
                    }

                }
            }
        });
    }

    public void MsgRemoveModelLoadingView() {
        // A model finished loading: marks that a model is shown, hides the AR bars for games or
        // shows the operation view otherwise, then clears mModelType so isClickModel4D is false
        // again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setScanVisible(true);
                }
                if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment
                        || mOnLineReadFragment instanceof ColorEggBookOnLineReadFragment) {
                    mHasModel = true;
                }
                if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
                    MsgHideHeadViews();
                } else {
                    mOnLineReadFragment.showOperatinView();
                }
                mOnLineReadFragment.setShareViewEnabled(true);
                resetModelType();
                dismissCurrentDialog();
                dismisOperaPopup();
            }
        });
    }

    public void MsgRemoveCWModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    @Override
    public void MsgRemoveWordRecognitionTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    @Override
    public void MsgShowModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showModelLoadingDialog();
            }
        });
    }

    @Override
    public void MsgHideGuideTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();

                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.hideARHintView();
                }
            }
        });
    }

    @Override
    public void MsgPlayBaiKeAudio(final int id) {
        // Negative IDs are ignored and the ID itself is not forwarded; the current online fragment
        // must be a Card4DRocketOnlineReadFragment for the cast to hold.
        if (id < 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Card4DRocketOnlineReadFragment) mOnLineReadFragment).playMarkerAudio(false);
            }
        });
    }

    @Override
    public void MsgShow4DModelDetailEvent(BaseAction b) {
        // Marks the action's hotspot as read, then sends the model to Unity in the way chosen by
        // modelType.
        if (b != null && !TextUtils.isEmpty(b.getID())) {
            MsgChangeReadPercent(b.getID());
        }
        if (mOnLineReadFragment != null) {
            // Empty modelType (Model3D, Game or CustomModel3D) sends the game flags, the page
            // JSON, the new-book and tip types, the model path, portrait orientation and the
            // camera background switch, in that order.
            if ("".equals(modelType)) {
                AppUtils.getInstance().onReadTypeStart(this, mReadType);

                //是游戏模型
                if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
                    UnityPlayer.UnitySendMessage("Game", "IsGameTypeModel", "");
                    if (StringUtils.isNotEmpty(mLinkedResources)) {
                        UnityPlayer.UnitySendMessage("Game", "SetGameLinkModelID", mLinkedResources);
                    }
                    if (StringUtils.isNotEmpty(mShowStyle)) {
                        UnityPlayer.UnitySendMessage("Game", "SetGameShowType", mShowStyle);
                    }
                }
                UnityPlayer.UnitySendMessage("Game", "MsgGetBookGUID", genPageJsonObject().toString());
                UnityPlayer.UnitySendMessage("Game", "MsgIsNewBook", BookResourceParser.getInstance().getEnvironment().getCard4DType());
                UnityPlayer.UnitySendMessage("Game", "MsgReturnShowTipType", BookResourceParser.getInstance().getEnvironment().getExistModel());
                UnityPlayer.UnitySendMessage("Game", "ShowFourDModelDetailEvent", mModelPath);
                UnityPlayer.UnitySendMessage("Game", "MsgGetOfflineOritation", "Portrait");
                // Camera background "0" keeps the camera image open behind the model; any other
                // value closes it.
                UnityPlayer.UnitySendMessage("Game", mCameraBackground.equals("0") ? "MsgOpenCamBg" : "MsgCloseCamBg", "");
                return;
            }
            // Common models use the courseware template for exhibition style "1" and the egg
            // template for "0".
            if ("1".equals(modelType)) {
                MsgShow4DCourseWareTemplates(mModelPath);
                return;
            }
            if ("0".equals(modelType)) {
                MsgShowNewEggsTemplates(mModelPath);
                return;
            }
        }
    }

    @Override
    public void MsgResetBaikeIndex() {
        UnityPlayer.UnitySendMessage("Game", "ResetBaikeIndex", "");
    }

    @Override
    public void MsgShow4DCourseWareTemplates(String modelPath) {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
            UnityPlayer.UnitySendMessage("Game", "Show4DCourseWareTemplates", modelPath);
        }
    }

    @Override
    public void MsgResetModelPosAndScale() {
        if (mOnLineReadFragment != null) {
            // Common models reset their knowledge point on the courseware object; other models
            // reset position and scale on "Game".
            if (!isCommonModelType) {
                UnityLayer.UnitySendMessage("Game", "ResetModelPosAndScale", "");
            } else {
                UnityPlayer.UnitySendMessage("NewCourseWareBook", "KnowledgePointReset", "");
            }
        }
    }

    public void MsgResetDrawBookWhenClickButton() {
        if (mOnLineReadFragment != null) {
            // A loading dialog is shown before Unity resets the drawing book.
            showLoadingDialog();
            UnityPlayer.UnitySendMessage("Game", "ResetDrawBookWhenClickButton", "");
        }
    }

    @Override
    public void MsgEnableTrackWhenGame(){
        if (mOnLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.ONLINE){
            UnityPlayer.UnitySendMessage("Game", "EnableTrackWhenGame", "");
        }
    }

    @Override
    public void MsgEnableWordRecognitionEvent(){
        if (mOnLineReadFragment != null){
            UnityPlayer.UnitySendMessage("Game", "EnableWordRecognitionEvent", "");
        }
    }
    @Override
    public void MsgSetJumpToOffineBtnVisible(boolean show) {

    }

    @Override
    public boolean MsgNeedCloseAntiAliasing() {
        // Anti-aliasing is turned off on devices that init detected as Intel or Asus.
        return mIsIntelCPU;
    }

    @Override
    public void MsgOnLineAndLoadBookMarker() {
        UnityPlayer.UnitySendMessage("Game", "LoadBookMarker", genPageJsonObject().toString());
        UnityPlayer.UnitySendMessage("Game", "MsgGetOfflineOritation", "Portrait");
    }

    @Override
    public boolean MsgIsSuperColorEggs() {
        return mSuperColorEgg;
    }

    @Override
    public float MsgGetMarkerSizeRatio() {
        // Marker width over height as a float, e.g. 1024×768 gives about 1.333; mMarkerSize must
        // already be set by loading or by clipImageBySize.
        return (mMarkerSize.getWidth() * 1.0f) / (mMarkerSize.getHeight() * 1.0f);
    }

    @Override
    public boolean MsgGetIsSmoothStyle() {
        return false;
    }

    @Override
    public void MsgResetParameterWhenBack() {
        // Also clears canShakeActionInvoke and mHasModel and closes the operation popup, so the
        // next model starts clean.
        UnityPlayer.UnitySendMessage("Game", "ResetParameterWhenBack", "");
        canShakeActionInvoke = false;
        mHasModel = false;
        dismisOperaPopup();
    }

    public void MsgResetYaoyiyao() {
        UnityPlayer.UnitySendMessage("Game", "resetYaoyiyao", "");
    }

    @Override
    public void MsgMultiViewSwitchEvent() {
        // Online only, and only after MsgShowMultiViewButton has set a view count.
        if (mOnLineReadFragment == null) return;

        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) return;

        if (mMultiViewCount <= 0) return;

        addMultiViewIndex();
        // The wrapped index is sent first and then incremented for the label, so after sending 2
        // with three views the label reads 3.
        UnityPlayer.UnitySendMessage("Game", "MultiViewSwitchEvent", String.valueOf(mCurrentViewIndex));
        mCurrentViewIndex++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
            }
        });
    }

    public void MsgSetCurMarkerIndex(final int markerIndex) {
        if (markerIndex >= 0) {
            // For the two books flagged by isSpecialBook, each tracked marker adds one to the scan
            // count used in share texts.
            if (isSpcBook) {
                mCustomBookScanList++;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewInTracked();
                    // Acts only when the marker changes or for the first marker after init; a
                    // repeat of the same marker only refreshes tracking state.
                    if (mCurrentMarkerIndex != markerIndex || mIsFirstAudio) {
                        mIsFirstAudio = false;
                        mHasModel = false;
                        mIsSetCurMarkerFromUnity = true;
                        dismisOperaPopup();
                        setPageNavByMarkerIndex(markerIndex);
                    }
                }
            });
            return;
        }
        // A negative index means tracking was lost.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setViewInUnTracked();
            }
        });
    }

    @Override
    public void MsgSetDownloadMarkerIndex(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).loadMarker(index);
                }
            }
        });
    }

    @Override
    public boolean MsgGetMarkerIsLocked(int markerIndex) {
        return false;
    }

    @Override
    public void MsgIsData() {

    }

    @Override
    public void MsgIsNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the no-marker toast with a duration argument of 50.
                AppUtils2.getInstance().showCustomToast(BaseARActivity.this, getString(R.string.no_marker), 50);
            }
        });
    }

    @Override
    public void MsgGoToActiveView() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBookActivationDialog(getString(R.string.need_activate_message));
                }
            });
        }
    }

    @Override
    public boolean MsgNeedUnLockBook() {
        // A locked book asks to unlock from the page before the locked one onward: with lock page
        // 5, page indexes 4 and higher show the unlock dialog and return true.
        int pageIndex = UriParser.getInstance().getCurrentPageIndex(this, getGUID());
        if (mLockedPageIndex != -1) {
            if (pageIndex >= mLockedPageIndex - 1) {
                showUnlockDialog();
                return true;
            }
        }
        return false;
    }

    @Override
    public void MsgOnFinishCapture() {
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
            if (mOnLineReadFragment != null) {
                // Resumes the Unity worker after a capture; offline or without a player nothing
                // happens.
                UnityLayer unityPlayer = mOnLineReadFragment.getUnityPlayer();
                if (unityPlayer != null) {
                    unityPlayer.resumeWorker();
                }
            }
        }
    }

    @Override
    public void MsgShowGuideUITip() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "ShowGuideUITip", "");
        }
    }

    @Override
    public void MsgShowHeadViews() {
        if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).showArBars();
                }
            });
        }
    }

    @Override
    public void MsgHideHeadViews() {
        if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).hideArBars();
                }
            });
        }
    }

    @Override
    public boolean MsgIsMarkerNotExist(int index) {
        // Compares the marker ID at this index with the book's comma-separated deleted page
        // numbers, e.g. "3,7" with marker ID "7" returns true.
        return isContainPressID(DatabaseHelper.getInstance(this).getBookByGuid(getBookGuid()).getDeletedPageNos(), getMarkerIDByIndex(index));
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

            // viewIndex is the highest view number, so 2 means three views; the label starts at 1.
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
                // Sets the return type that isShowTrainMarker reads; card and curriculum books use
                // the model loading dialog, others the training dialog.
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
                    // Pauses Unity and ends current audio and events before replacing the current
                    // dialog with the video player.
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
            // Common models only hide the courseware UI with "0"; other models ask Unity to
            // capture into the given path.
            if (isCommonModelType)
            {
                MsgShowOrCloseUI("0");
            }
            else
            {
                // 通知Unity拍照
                UnityPlayer.UnitySendMessage("Game", "PickerImage", path);
                mOnLineReadFragment.getUnityPlayer().processScreenshot(path);
            }
        }
    }

    public void MsgTellDrawBooksModeMarker(int _type)
    {

        if (isHandDrawBook())
        {
            // Only hand-drawn books record whether a logo marker exists; MsgRemoveGameLoadingView
            // skips the AR hint when one does.
            mHasMarkerWithLogo = _type != 0;
        }
    }

    public void MsgTrainAndLoadBookMarker()
    {
        // The flag makes the next MsgRemoveGameLoadingView show the AR hint with the camera
        // enabled.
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
                // Removes the close-ground entry only when present.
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
                // This inner runOnUiThread runs at once, since it is already called on the UI
                // thread.
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Adds the entry once and resets the toggle so the next tap closes the
                        // ground.
                        if (mOperaPopup != null && !mOperaPopup.containsItem(R.drawable.icon_close_ground))
                        {
                            mOperaPopup.addItem(new OperaItem(getResources().getString(R.string.close_ground), R.drawable
                                    .icon_close_ground));
                            mOperaPopup.refresh();
                            mClickedOperaItem = true;
                        }
                        else if (mOperaPopup == null)
                        {
                            // Builds the popup first when it does not exist yet, then adds the
                            // entry.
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
        if (markerIndex >= 0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Sets the recognised marker and offline mode before the subclass switches
                    // fragments.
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
        // Shows how often the last tapped hotspot was clicked, as counted by the offline fragment;
        // hot zones have no counter.
        if (mCurrentUgcView == null)
        {
            return;
        }
        // addView stored the read-count TextView under tag_readtime on the button view.
        TextView readTimeText = (TextView) mCurrentUgcView.getTag(R.id.tag_readtime);
        Button3D button3D = (Button3D) mCurrentUgcView.getTag();
        if (button3D instanceof Button3DZone)
        {
            return;
        }
        int readTime = mOffLineReadFragment.getClickCount(button3D.getID());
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
        // Builds one hotspot button for the offline page: picks its image and size, installs tap
        // or swipe handling, and hands it to the offline fragment for placement.
        View rootView = LayoutInflater.from(this).inflate(R.layout.ugc_layout, null);
        ImageView button = (ImageView) rootView.findViewById(R.id.ugc_image);
        // The count label and the inflated root are kept as tags on the image view, which is the
        // view click handlers receive.
        button.setTag(R.id.tag_readtime, rootView.findViewById(R.id.read_time));
        button.setTag(R.id.tag_parent, rootView);
        // Default size is square; only new-mode books with a decoded image change it.
        Size size = new Size(mDefaultButtonSize, mDefaultButtonSize);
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
                        // New-mode books size the button from the image and the button's 3D scale
                        // through getButtonSizeForNewBook.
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

            // Buttons without animation (type 0) get the image padding that resetCurrentAudioView
            // restores later.
            if (button3D.getAnimationTypes() == 0)
            {
                button.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
            }

            button.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else if (button3D.isCustom())
        {
            // A DIY default button in a locally owned book gets the DIY default icon; every other
            // custom button gets the custom icon.
            if (button3D.isDiyDefault() && BookPackager.isOwnedLocalBook(BaseARActivity.this, mBook))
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
        // Non-custom buttons reach the plain audio background above only when mResources is null.
        final ImageView imageView = button;
        // The Button3D is stored as the view's tag; playCurrentViewAnim, resetCurrentAudioView and
        // addReadTime read it back.
        button.setTag(button3D);


        if (!isCardOfflineExceptBaike())
        {
            Marker marker = getMarkerByIndex(mCurrentMarkerIndex);
            String zipPath = mBookPath + "/" + marker.getFolderName();
            BookInfoStore infoStore = new BookInfoStore();
            // Normal books (type "0") grey out a media button while its page folder is missing or
            // its zip is not recorded as ready; comment and website buttons need no download.
            if (mBook.getBookType().equals("0") && (button3D.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT &&
                    button3D.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE)
                    && (!FileUtils.isFileExists(zipPath) || !infoStore.isZipReadyByGuid(getGUID(), marker.getFolderName()
            )))
            {
                // Resource not ready yet: show the button greyed out
                ColorMatrix cm = new ColorMatrix();
                // Saturation 0 turns the icon grey, and the tap only shows a loading toast.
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
            // Non-custom flash-card buttons handle raw touches so a swipe turns the card and a
            // short touch counts as a tap.
            if (!button3D.isCustom())
            {
                button.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                mLastX = (int) event.getRawX();
                                mLastY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                int dx = (int) event.getRawX() - mLastX;
                                int dy = (int) event.getRawY() - mLastY;

                                // Movement beyond mMoveOffset on either axis is a swipe; otherwise
                                // it is a tap.
                                if (Math.abs(dx) > mMoveOffset || Math.abs(dy) > mMoveOffset)
                                {
                                    // A downward swipe turns back when it also moves right and
                                    // forward otherwise; with offset 30, dx 10 and dy 50 goes to
                                    // the previous card.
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
                                        // Other swipes turn back only when they move right beyond
                                        // the offset, so dx 50, dy 10 goes back and dx 5, dy -60
                                        // goes forward.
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
                        // Every event is consumed, so these buttons never get a separate click
                        // callback.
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

        // Only the offline fragment places buttons; online the view is built but not shown.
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
        // True when the marker's page has a course ID with a read-through audio whose file exists.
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

    /**
     * Hook that receives the path of a freshly clipped image; empty here.
     */
    protected void changeContentView(String boolModeType)
    {
    }

    protected void changeReadPercent(String uuid, boolean isMultiView)
    {
        if (TextUtils.isEmpty(uuid))
        {
            return;
        }
        // Remembered so onDestroy broadcasts ".change_percent" when reading ends.
        hasClickHot = true;
        AppUtils.getInstance().markHotPointRead(BaseARActivity.this, mBook.getGUID(), uuid);
        // When the hotspot counts as newly read, the star display is refreshed on the UI thread.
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
        // statisticsType 0 marks the dialogs and audio opened here as user-made content.
        statisticsType = 0;
        switch (button3D.getActionType())
        {
            case DE_ACTION_COMMENT:
                mOffLineReadFragment.showBalloon(view, button3D.getUrl());
                break;
            case DE_ACTION_2D_IMAGE:
                // Collection codes by content: 4 image, 6 face record, 3 video, 5 website, 2
                // audio.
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
                // The tapped view becomes the audio view so playback animates it.
                setCurrentAudioView((ImageView) view);
                CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 2);
                // 音频
                setAudioType(button3D.isDiyDefault() && BookPackager.isOwnedLocalBook(BaseARActivity.this, mBook) ?
                        MXRConstant.AUDIO_TYPE.DIY_DEFAULT :
                        MXRConstant.AUDIO_TYPE.CUSTOM);
                playAudio(button3D.getUrl(), button3D.getID());
                break;
            default:
                break;
        }
    }

    /**
     * Online counterpart of a tap: finds the button bound to the tracked event of the marker at
     * index, resolves its model or game into mModelPath, then either reports the baike marker or
     * shows the model.
     */
    public void clickDefaultButton3D(int index) {
        Marker marker = getMarkerByIndex(index);
        boolean isCardRocketExhibition = isCardRocket();
        if (marker != null) {
            Button3D button3D = AppUtils.getInstance().findButton3DByEvent(
                    mEvents, "DE_EVENT_TRACKED+"
                            + marker.getMarkerID());
            if (button3D == null)
                return;
            // Without a model action the marker has no model; rocket-card screens then report it
            // as an other marker.
            BaseAction action = AppUtils.getInstance().findModelAction(
                    mEvents, button3D);
            if (action != null) {
                String actionID = null;
                // Games record their game ID, linked resources and show style for
                // MsgShow4DModelDetailEvent; every other action is read as a BaseModel.
                if (action instanceof Game) {
                    Game game = (Game) action;
                    actionID = game.getGameID();
                    mModelType = MXRConstant.MODEL_TYPE.GAME;
                    mLinkedResources = game.getLinkedResources();
                    mShowStyle = game.getShowStyle();
                } else {
                    BaseModel model = (BaseModel) action;
                    actionID = model.getModelID();
                    mModelType = MXRConstant.MODEL_TYPE.MODEL;
                }
                // 在没有下载之前，ID找不到，也无法打开
                if (!TextUtils.isEmpty(actionID)) {
                    // Without a resource map nothing is resolved and the earlier mModelPath is
                    // sent on.
                    if (mResources != null) {
                        mActionID = action.getID();
                        String modelPath = mResources.get(actionID);
                        //清空存储相机背景信息的参数，model和game不是相机背景参数
                        if (action instanceof Model3D || action instanceof Game) {
                            modelType = "";
                            mCaption = "";
                            isCommonModelType = false;
                            if (action instanceof Model3D) {
                                Model3D model3D = (Model3D) action;
                                mCameraBackground = model3D.getCameraBackground();
                            }
                            if (!TextUtils.isEmpty(modelPath)) {
                                // The stored path starts at the book GUID, e.g.
                                // "/sdcard/books/<GUID>/m/a.unity3d" becomes "<GUID>/m/a.unity3d".
                                int lastIndex = modelPath.indexOf(mBook
                                        .getGUID());
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(lastIndex);
                                if (action instanceof Model3D) {
                                    Model3D model3D = (Model3D) action;
                                    // Official resources (store type 2) replace the path with
                                    // COMMON_PATH, the store path and "_0"; common and custom
                                    // models use "_2" and "_4" below.
                                    mCameraBackground = model3D.getCameraBackground();
                                    //判断是官方资源还是作者资源
                                    if (model3D.getResStoreType() == 2) {
                                        //是官方资源
                                        mModelPath = MXRConstant.COMMON_PATH + model3D.getResStorePath() + "_0";
                                    }
                                }
                            }
                        } else if (action instanceof CommonModel3D) {
                            isCommonModelType = true;
                            // Common models also look up their label path under
                            // "common_label_<id>".
                            mCommonModelPath = mResources.get("common_label_" + actionID);
                            if (!TextUtils.isEmpty(modelPath)) {
                                // The path is cut to end at the action ID, e.g. "/r/m12/main" with
                                // ID "m12" becomes "/r/m12".
                                int lastIndex = modelPath.indexOf(actionID);
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(0, lastIndex)
                                            + actionID;
                            }
                            CommonModel3D model3D = (CommonModel3D) action;
                            mCaption = model3D.getCaption();
                            //获取常用模型的exhibition_style 0: 正常，1:没有装饰
                            modelType = "1".equals(model3D.getExhibitionStyle()) ? "1" : "0";
                            if (!TextUtils.isEmpty(modelPath)) {
                                //判断是官方资源还是作者资源
                                if (model3D.getResStoreType() == 2) {
                                    //是官方资源
                                    mModelPath = MXRConstant.COMMON_PATH + model3D.getResStorePath() + "_2";
                                }
                            }
                        } else if (action instanceof CustomModel3D) {
                            isCommonModelType = false;
                            modelType = "";
                            mCaption = "";
                            // Custom models may have no resource path, in which case mModelPath is
                            // only changed for official resources.
                            int lastIndex = modelPath == null ? -1 : modelPath.indexOf(mBook.getGUID());
                            if (lastIndex >= 0)
                                mModelPath = modelPath.substring(lastIndex);
                            CustomModel3D custom = (CustomModel3D) action;
                            if (custom.getResStoreType() == 2) {
                                //是官方资源
                                mModelPath = MXRConstant.COMMON_PATH + custom.getResStorePath() + "_4";
                                if (modelPath != null)
                                    new File(modelPath).exists();
                            }
                        }

                    }
                }

                if (isCardRocketExhibition)
                    MsgBaiKeBookModelMarkerChanged(index);
                else
                    MsgShow4DModelDetailEvent(action);

            } else {
                if (isCardRocketExhibition)
                    MsgBaiKeBookOtherMarkerChanged(index);
            }
        }
    }

    // 展示当前文字按钮的内容到界面
    public void clickDefaultButton3D(Button3D button, View ugcView) {

        // Tap on a default hotspot: ends other events, then offline either opens a model and
        // switches to online reading or plays the answer audio, and finally fires the button's
        // touch event.
        if (button == null || ugcView == null) {
            return;
        }
        statisticsType = 2;
        /**
         * 用户行为采集
         */
        CollectionManager.getInstance().recordClick(mBook.getGUID(), mActionID, 0);
        // Buttons of BUTTON_TYPE_XIAO_MENG also report a prefixed statistics type.
        if (button.getButtonType() == Button3D.BUTTON_TYPE_XIAO_MENG) {
            statisticsHotPointClick("xmkh30f-" + switchTypeByTypeId(button.getType()));
        }
        String buttonKey = "";
        // Zone buttons use their own touch event type, so they do not share events with plain
        // buttons of the same ID.
        if (button instanceof Button3DZone) {
            buttonKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON
                    + "+" + button.getID();
        } else {
            buttonKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+"
                    + button.getID();
        }
        // 处理链式事件
        ArrayList<String> events = popEvents(buttonKey);
        // 有关联事件需要执行
        if (events != null && events.size() > 0) {
            for (String event : events) {
                // 处理一般的事件活动
                noResponseEvent(event);
            }
        }
        mCurrentUgcView = ugcView;
        // 模型动画相关 离线看移动看时同样
        // 在线的响应点击事件由摇一摇处理(canShakeActionInvoke==true时)
        //点击cardExhibition按钮时的处理是在MsgResetParameterWhenBack中处理的，相当于摇动手机
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            // Offline, a model tap allows the later shake reset and switches to online reading to
            // show the model.
            canShakeActionInvoke = true;
            BaseAction action = AppUtils.getInstance().findModelAction(
                    mEvents, button);
            if (action != null) {
                statisticsHotPointClick("model");
                String actionID = null;
                if (action instanceof Game) {
                    Game game = (Game) action;
                    actionID = game.getGameID();
                    mModelType = MXRConstant.MODEL_TYPE.GAME;
                    mLinkedResources = game.getLinkedResources();
                    mShowStyle = game.getShowStyle();
                } else {
                    BaseModel model = (BaseModel) action;
                    actionID = model.getModelID();
                    mModelType = MXRConstant.MODEL_TYPE.MODEL;
                }
                if (!TextUtils.isEmpty(actionID)) {
                    if (mResources != null) {
                        mActionID = action.getID();
                        String modelPath = mResources.get(actionID);
                        if (!TextUtils.isEmpty(modelPath)) {
                            // isOffLine4DClick reads this to know the online view was entered from
                            // an offline model tap.
                            mReturnType = MXRConstant.RETURN_TYPE.OFFLINE_4D_CLICK;
                            //清空存储相机背景信息的参数，model和game不是相机背景参数
                            if (action instanceof Model3D || action instanceof Game) {
                                modelType = "";
                                mCaption = "";
                                isCommonModelType = false;
                                if (action instanceof Model3D) {
                                    Model3D model3D = (Model3D) action;
                                    mCameraBackground = model3D.getCameraBackground();
                                }
                                int lastIndex = modelPath.indexOf(mBook
                                        .getGUID());
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(lastIndex);
                                if (action instanceof Model3D) {
                                    Model3D model3D = (Model3D) action;
                                    mCameraBackground = model3D.getCameraBackground();
                                    //判断是官方资源还是作者资源
                                    if (model3D.getResStoreType() == 2) {
                                        //是官方资源
                                        mModelPath = MXRConstant.COMMON_PATH + model3D.getResStorePath() + "_0";
                                    }
                                }
                            } else if (action instanceof CommonModel3D) {
                                isCommonModelType = true;
                                mCommonModelPath = mResources.get("common_label_" + actionID);
                                int lastIndex = modelPath.indexOf(actionID);
                                if (lastIndex >= 0) {
                                    mModelPath = modelPath.substring(0, lastIndex) + actionID;
                                }
                                CommonModel3D commonModel3D = (CommonModel3D) action;
                                mCaption = commonModel3D.getCaption();
                                //获取常用模型的exhibition_style 0: 正常，1:没有装饰
                                modelType = "1".equals(commonModel3D.getExhibitionStyle()) ? "1" : "0";
                                if (!TextUtils.isEmpty(modelPath)) {
                                    //判断是官方资源还是作者资源
                                    if (commonModel3D.getResStoreType() == 2) {
                                        //是官方资源
                                        mModelPath = MXRConstant.COMMON_PATH + commonModel3D.getResStorePath() + "_2";
                                    }
                                }
                            } else if (action instanceof CustomModel3D) {
                                isCommonModelType = false;
                                modelType = "";
                                mCaption = "";
                                int lastIndex = modelPath.indexOf(mBook
                                        .getGUID());
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(lastIndex);
                                CustomModel3D custom = (CustomModel3D) action;
                                if (custom.getResStoreType() == 2) {
                                    //是官方资源
                                    mModelPath = MXRConstant.COMMON_PATH + custom.getResStorePath() + "_4";
                                    new File(modelPath).exists();
                                }
                            }
                        }
                    }
                }
                // Shows the model, closes the dialog, updates stars, then responseExploreClick
                // goes online or warns about memory; the read count updates 2 s later.
                MsgShow4DModelDetailEvent(action);
                // 关闭按钮弹框
                dismissCurrentDialog();
                // 添加星星动画
                if (mOnLineReadFragment != null) {
                    setStarState();
                }
                // 点亮当前页的探索模式
                responseExploreClick();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addReadTime();
                    }
                }, 2000);
                return;
            }

            // 查看该button是否有TOUCH事件，若没有该事件，才播放声音
            boolean hasTouchAction = AppUtils.getInstance().hasTouchActions(
                    mEvents, button.getID());
            // Buttons without touch actions play their answer audio, a hook that is empty here.
            if (!hasTouchAction) {
                playAnswerAudio(button, ugcView);
            }
        }
        // 只有答案文字按钮的模型动画才需要设置当前的View控件;只有文字按钮点击后才会有音频的问题
        BaseAction action = AppUtils.getInstance().findAudioAction(mEvents,
                button);
        // A button with an audio action becomes the current audio view with type DEFAULT;
        // responseClick later stops only audio of the matching type.
        MXRConstant.AUDIO_TYPE audioType = MXRConstant.AUDIO_TYPE.UN_KNOW;
        if (action != null) {
            setCurrentAudioView((ImageView) ugcView);
            audioType = MXRConstant.AUDIO_TYPE.DEFAULT;
        }
        setAudioType(audioType);

        // 模型动画相关，离线看
        responseEvent(buttonKey, mEvents);
    }


    @Override
    public void clipImage(String imagePath) {
        // Crops the image in place to a 256×256 square after applying its reported rotation, then
        // calls the changeContentView hook even when the bitmap could not be decoded.
        if (TextUtils.isEmpty(imagePath) || !FileUtils.isFileExists(imagePath)) {
            return;
        }
        Bitmap imageBitmap = AppUtils.getInstance().loadBitmapFromFile(
                imagePath);
        if (imageBitmap != null) {
            int degree = AppUtils.getInstance().getImageRotation(imagePath);
            Bitmap rotatedBitmap = AppUtils.getInstance().rotateAndCrop(256, 256,
                    imageBitmap, degree);
            AppUtils.getInstance().saveBitmapWithQuality(imagePath,
                    rotatedBitmap, 100);
            if (rotatedBitmap != null)
                rotatedBitmap.recycle();
            rotatedBitmap = null;
        }
        changeContentView(imagePath);

    }

    @Override
    public void clipImageBySize(String imagePath) {
        // Like clipImage but crops to the marker size; DIY books take that size from the first
        // page image, and with no size known the file is left unchanged.
        if (TextUtils.isEmpty(imagePath) || !FileUtils.isFileExists(imagePath)) {
            return;
        }
        Bitmap imageBitmap = AppUtils.getInstance().loadBitmapFromFile(
                imagePath);
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK && mPageMarkers != null
                && mPageMarkers.size() > 0) {
            String markerPath = mPageMarkers.get(0).getURL(getGUID());
            if (!TextUtils.isEmpty(markerPath)) {
                mMarkerSize = AppUtils.getInstance().getImageSize(markerPath);
            }
        }
        if (imageBitmap != null && mMarkerSize != null) {
            int degree = AppUtils.getInstance().getImageRotation(imagePath);
            //裁剪
            Bitmap rotatedBitmap = AppUtils.getInstance().rotateAndCrop(
                    mMarkerSize.getWidth(), mMarkerSize.getHeight(), imageBitmap,
                    degree);
            AppUtils.getInstance().saveBitmapWithQuality(imagePath,
                    rotatedBitmap, 100);
            if (rotatedBitmap != null)
                rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

    }


    @Override
    public void closeGrounds() {
        UnityPlayer.UnitySendMessage("Game", "CloseGrounds", "");
    }

    public void closeMultimedia() {
        // Pauses book audio, closes the current dialog and, online after a shake-enabled tap,
        // resets Unity's model state.
        AnalyticsTracker.getInstance(this).trackBookStoreReturnScanShake();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        if (mOnLineReadFragment != null && canShakeActionInvoke) {
            MsgResetParameterWhenBack();
        }
    }

    @Override
    public void closePopup() {
        if (mOperaPopup != null)
            mOperaPopup.dismiss();

    }

    public void dismissCurrentDialog() {
        // The field is cleared even when the dialog was not showing, so the next show method
        // creates a new dialog.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();

        }
        mCurrentDialog = null;
    }

    public void enableCameraAutoFocus(boolean enable) {
        // Each enable starts a new task; disabling stops only the last one started.
        if (enable) {
            mAutoFocusCameraTask = new AutoFocusTask();
            // Its loop runs as long as the camera is on, so it gets a pool thread: on the serial
            // executor it would hold back every other AsyncTask (the recorder SDK's downloads).
            mAutoFocusCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mAutoFocusCameraTask != null
                && mAutoFocusCameraTask.isRunning()) {
            mAutoFocusCameraTask.stop();
        }
    }

    @Override
    public void exitByCameraFialed() {
        // Stops audio and the model, finishes the activity and then ends the whole process.
        resetState();
        MsgDestroy4DModel();
        finish();
        System.exit(0);
    }

    /**
     * 获取离线绘本的所有页的对应markerID
     * [{"page":{"1":"1","2":"1.1","3":"2","4":"2.1"}, "template_id":"40",
     * "track_mode":"4.0", "prompt_type":"0" "continuous_scan":"1",//连续扫描
     * "book_mode":"0",//绘本模式(0:旧绘本，1:新绘本) }]
     */
    public JSONStringer genPageJsonObject() {

        // Builds the JSON Unity uses to load page markers: a "page" object mapping each page index
        // to its marker ID, followed by environment settings.
        Environment environment = com.syviria.dreambook.util.BookResourceParser.getInstance().getEnvironment();

        // Markers from mMarkers and the parser's book markers are merged into a temporary list
        // that is cleared before returning.
        List<Marker> markers = new ArrayList<Marker>();
        ArrayList<Marker> bookMarkers = com.syviria.dreambook.util.BookResourceParser.getInstance().getBookMarkers();
        if (mMarkers != null) {
            markers.addAll(mMarkers);
        }
        if (bookMarkers != null) {
            markers.addAll(bookMarkers);
        }
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            jsonStringer.key("page");
            jsonStringer.object();
            boolean isFull = false;
            for (Marker marker : markers) {
                Page page = marker.getPage();
                if (page != null) {
                    jsonStringer.key(String.valueOf(page.getPageIndex()));
                    jsonStringer.value(page.getMarkerID());

                    // is_full becomes 1 once any marker with a region starts at x 0.
                    if (!isFull && marker.getRegion() != null) {
                        //全景图有可能有region标示
                        isFull = marker.getRegion().getX() == 0;
                    }
                }
            }
            jsonStringer.endObject();
            jsonStringer.key("is_full");
            jsonStringer.value(isFull ? 1 : 0);
            jsonStringer.key("book_id");
            jsonStringer.value(mBook.getGUID());
            jsonStringer.key("template_id");
            jsonStringer.value(environment.getTemplateID());
            jsonStringer.key("track_mode");
            jsonStringer.value(environment.getTrackMode());
            jsonStringer.key("prompt_type");
            jsonStringer.value(environment.getPromptType());
            jsonStringer.key("recognition_type");
            jsonStringer.value(environment.getRecognitionType());
            jsonStringer.key("new_book");
            jsonStringer.value(environment.getCard4DType());
            jsonStringer.key("exist_model");
            jsonStringer.value(environment.getExistModel());
            jsonStringer.key("continuous_scan");
            jsonStringer.value(environment.getContinuousScan());
            jsonStringer.key("book_mode");
            String bookMode;
            // book_mode is "1" for new-mode books and "0" otherwise; the result looks like
            // {"page":{"1":"m1"},"is_full":0,...,"book_mode":"0"}.
            switch (environment.getBookModeType()) {
                case NEW_BOOK:
                    bookMode = "1";
                    break;
                default:
                    bookMode = "0";
                    break;
            }
            jsonStringer.value(bookMode);
            jsonStringer.endObject();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        markers.clear();
        return jsonStringer;
    }

    public Book getBook() {
        return mBook;
    }

    /**
     * 获取bookId
     */
    public String getBookGuid() {
        if (mBook != null)
            return mBook.getGUID();
        return null;
    }

    /**
     * 获取书的名字
     */
    public String getBookName() {
        if (mBook != null)
            return mBook.getBookName();
        return null;
    }

    /**
     * 获取书的路径
     */
    public String getBookPath() {
        return this.mBookPath;
    }

    public MXRConstant.BOOK_TYPE getBookType() {
        return this.mBookType;
    }

    public View getCurrentAudioView() {
        return mCurrentAudioView;
    }

    public int getCurrentMaxOfflineLength() {
        // 默认最大，返回-1
        return -1;
    }

    public String getCurrentModelID() {
        return mActionID == null ? "" : mActionID;
    }

    /**
     * Re-reads the page markers from the JSON config and returns the first page's image path, or
     * null for a book without pages.
     */
    protected String getDiyBookCoverPath() {
        setPageMarkers();
        if (mPageMarkers != null && mPageMarkers.size() > 0) {
            return mPageMarkers.get(0).getURL(getGUID());
        }
        return null;
    }

    @Override
    public Size getDiyBookCoverSize() {
        // Screen width by screen height minus the login_register_180 dimension.
        Size size = new Size(0, 0);
        size.setWidth(AppUtils2.getInstance().getScreenWidth(this));
        size.setHeight(AppUtils2.getInstance().getScreenHeight(this) - getResources().getDimensionPixelSize(R.dimen.login_register_180));
        return size;
    }

    public HashMap<String, BaseEvent> getEvents() {
        return mEvents;
    }

    /**
     * 获取aps的GUID
     */
    public String getGUID() {
        if (mBook != null)
            return mBook.getGUID();
        return null;
    }

    @Override
    public boolean getHasModel() {
        return this.mHasModel;
    }

    public MXRConstant.IMAGE_ANIM_TYPE getImageAnimType() {
        return mImageAnimType;
    }

    public boolean getIsLocked() {
        // Once the store reports the book activated, the cached true is kept and the store is not
        // asked again.
        if (!mIsLocked) {
            mIsLocked = BookActivationStore.getInstance().isActivated(this, this.getGUID());
        }
        return mIsLocked;
    }

    public Boolean getIsShowModel() {
        return isModelShow;
    }

    @Override
    public int getLockedPageIndex() {
        return mLockedPageIndex;
    }

    /**
     * 通过传递过来的相对于当前摄像取景的中心的是一个markerIndex，返回这个index下的Marker
     *
     * @param index: 这个index是相对于当前离线绘本的markerIndex
     */
    public Marker getMarkerByIndex(int index) {
        // DIY books build a new Marker on each call from the page list, with the page number as
        // marker ID and no Page attached; other books return the parsed marker, or null when out
        // of range.
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            Marker marker = new Marker();
            if (index < mPageMarkers.size()) {
                if (index < 0) {
                    return null;
                }
                marker.setPath(mPageMarkers.get(index).getURL(getGUID()));
                marker.setMarkerId(String.valueOf(mPageMarkers.get(index).getNum()));
                return marker;
            } else {
                return null;
            }
        }
        if (mMarkers != null && index >= 0 && index < mMarkers.size()) {
            return mMarkers.get(index);
        }
        return null;
    }

    @Override
    public String getMarkerIDByIndex(int index) {
        Marker marker = getMarkerByIndex(index);
        if (marker != null) {
            return marker.getMarkerID();
        }
        return null;
    }

    @Override
    public int getMarkerIndexByLockPageIndex() {
        // -1 stays -1; otherwise the result is the position of the first marker on the locked
        // page, or -1 when none is.
        if (mLockedPageIndex == -1) {
            return mLockedPageIndex;
        }
        if (mMarkers != null && (mMarkers.size() >= 0)) {
            int index = 0;
            for (Marker marker : mMarkers) {
                if (marker != null && marker.getPageIndex() == mLockedPageIndex) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    @Override
    public int getMarkerPageIndexByMarkerIndex(int index) {
        // DIY books return the page number stored at that position; others the page index of the
        // marker's Page, or -1 when there is none.
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            if (index < mPageMarkers.size() && index >= 0) {
                return mPageMarkers.get(index).getNum();
            }
            return -1;
        }
        Marker marker = getMarkerByIndex(index);
        if (marker != null && marker.getPage() != null) {
            return marker.getPage().getPageIndex();
        }
        return -1;
    }

    @Override
    public String getMarkerPathByIndex() {
        // Uses the offline fragment's current page, so an offline fragment must exist.
        return getMarkerPathByIndex(mOffLineReadFragment.getPageIndex());
    }
	
	
	/**
     * Get current marker's path
     */
    public String getMarkerPathByIndex(int markerIndex) {
    	Marker marker = getMarkerByIndex(markerIndex);
    	if (marker != null) {
    		// Folder "<bookPath>/<markerID>/" where captured pictures and videos for that page are
    		// kept.
    		return mBookPath + File.separator + marker.getMarkerID() + File.separator;
    	}
        
        return null;
    }
    
    public ArrayList<Marker> getMarkers() {
    	return mMarkers;
    }
    
    public IntegerPair getMinMaxValue() {
    	// Takes the first and last markers' page indexes, so markers on pages 2, 5 and 9 give (2,
    	// 9).
    	if (mMarkers != null && mMarkers.size() > 0) {
    		IntegerPair intPair = new IntegerPair();
    		intPair.setMinValue(mMarkers.get(0).getPageIndex());
    		intPair.setMaxValue(mMarkers.get(mMarkers.size() - 1).getPageIndex());
    		
    		return intPair;
    	}
    	return null;
    }
    
    @Override
	public Model3D getModel3D() {
		return null;
	}
    public int getPageIndexByCurrentImageIndex(int imageIndex) {
    	// imageIndex must be a valid position in mPageMarkers, which is filled for DIY books.
    	PageMarker pageMarker = mPageMarkers.get(imageIndex);
        return pageMarker.getNum();
    }
    
    public String getPanoramaPath() {
    	return this.panoramaPath;
    }
    
    public List<CustomBitmap> getPhotos() {
        return mPhotos;
    }
    
    public int getQaId() {
    	if (mBook != null) {
    		return mBook.getQaId();
    	}
    	return 0;
    }

    public MXRConstant.READ_TYPE getReadType() {
        return mReadType;
    }
    
    public View getRootView() {
		return mRootView;
	}
    
    public String getUserID() {
		// Filled from the database when initData found no user; the value is the numeric ID as a
		// string.
		if (TextUtils.isEmpty(this.mUserID)) {
			this.mUserID = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
		}
		return mUserID;
	}
    
    public void goCustomShareSDKActivity() {
    	if (mBook != null) {
			Intent intent = new Intent();
			intent.setClass(this, ShareActivity.class);
			// The orientation extra is 0 in landscape and 1 in portrait.
			intent.putExtra("oriention", (isLandscape() ? 0 : 1));
			intent.putExtra("guid", mBook.getGUID());
			intent.putExtra("bookName", mBook.getBookName());
			intent.putExtra("path", "");
			intent.putExtra("bookType", mBook.getBookType());
			intent.putExtra("pressID", mBook.getPressID());
			intent.putExtra("createDate", mBook.getCreateDate());
			intent.putExtra("shareType", 0);
			intent.putExtra("bookDesc", getString(R.string.canbaby_share));
			intent.putExtra("book_real_path", mBook.getCoverImagePath());
			startActivity(intent);
		}
    }
    public void goCustomShareSDKActivity(int shareType, String image) {
    	if (mBook == null) {
			return;
		}
    	
		Intent intent = new Intent();
		intent.setClass(this, ShareActivity.class);
		intent.putExtra("oriention", (isLandscape() ? 0 : 1));
		intent.putExtra("guid", mBook.getGUID());
		intent.putExtra("bookName", mBook.getBookName());
		intent.putExtra("path", (null == image ? mBook.getCoverImagePath() : image));
		intent.putExtra("bookType", mBook.getBookType());
		intent.putExtra("pressID", mBook.getPressID());
		intent.putExtra("createDate", mBook.getCreateDate());
		intent.putExtra("shareType", shareType);
		// For the two GUIDs that isSpecialBook also checks, a positive scan count replaces the
		// description with a share text that includes the count.
		if (("EC58AA3A1ABB412DA05A80519EC092C6".equals(mBook.getGUID()) || "FA25155654FA4EEA9C10659270D20E1F".equals(mBook.getGUID())) && (mCustomBookScanList>0)) {
			String text = getResources().getString(R.string.custom_share_text, mCustomBookScanList);
			intent.putExtra("bookDesc", text);
			intent.putExtra("shareTitles", mBook.getBookName());
		} else {
			intent.putExtra("bookDesc", mBook.getDescription());
		}
		intent.putExtra("book_real_path", mBook.getCoverImagePath());
		startActivity(intent);
	}
    
    public void goMailSendActivity() {
        Intent intent = new Intent();
        intent.putExtra("guid", getGUID());
        intent.setClass(this, MailSendActivity.class);
        startActivity(intent);
    }
    
    /**
     * Switches to the online reading fragment
     */
    public void goOnlineFragment() {
        // Closes the dialog and releases offline buttons, then lets the subclass show the online
        // fragment.
        dismissCurrentDialog();
        mReadType = MXRConstant.READ_TYPE.ONLINE;
        if (mOffLineReadFragment != null) {
        	mOffLineReadFragment.releaseButtons();
        }
        setTabSelection();    
    }
    
    /**
     * Opens the image capture screen
     */
    public void goTakePicture(boolean isRetake, String retakePath) {
		if (mOffLineReadFragment != null) {
			// A working AR camera is released before the capture screen starts.
			if (mclCamera.isCameraWorking()) {
				mclCamera.getInstance(this).Release();
			}
			// The target folder follows mImageAnimType as in responseFromLocalPicture: markers
			// folder, current page folder or custom marker folder.
			String path = null;
			if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY) {// add your own
				path = mBookPath + MXRConstant.MARKERS_NAME + File.separator;
			} else if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE) {// add media
				path = getMarkerPathByIndex(mOffLineReadFragment.getPageIndex());
			} else {// 自定义
				path = AppUtils.getInstance().getCustomMarkerPath(mBookPath);
			}
			if (!TextUtils.isEmpty(path)) {
				FileUtils.ensureDir(path);
				Intent intent = new Intent();
				intent.setClass(this, ImageCaptureActivity.class);
				intent.putExtra("path", path);
				if (isRetake) {
					intent.putExtra("imageRetakePath", retakePath);
				}
				// Started from the fragment, so the result reaches the fragment's
				// onActivityResult.
				mOffLineReadFragment.startActivityForResult(intent, 1);
			}
		}
		hideAddImageAnim();
    }
    
    /**
     * Opens the video capture screen
     */
    public void goTakeVedio(boolean isRetake, String retakePath) {
		if (mOffLineReadFragment != null) {
			if (mclCamera.isCameraWorking()) {
				mclCamera.getInstance(this).Release();
			}
			String path = getMarkerPathByIndex(mOffLineReadFragment.getPageIndex());
			if (!TextUtils.isEmpty(path)) {
				FileUtils.ensureDir(path);
				Intent intent = new Intent();
				intent.setClass(this, VideoCaptureActivity.class);
				intent.putExtra("path", path);
				if (isRetake) {
					intent.putExtra("vedioRetakePath", retakePath);
				}
				mOffLineReadFragment.startActivityForResult(intent, 2);
			}
		}
		hideAddVideoAnim();
    }

	public abstract void hideFragments(FragmentTransaction transaction);

	@Override
	public void hideImage(Image2D button3D) {}
	
	@Override
	public void hideModel(BaseModel baseModel) {}
	@Override
	public void hideVideo(Video2D video2D) {}
	@Override
	public void hideWebsite(Website website) {}
	/**
	 * A null intent means the first start and uses getIntent(); a non-null one opens another book
	 * in this activity, so the running session is closed first by stopping audio, submitting
	 * reading data and releasing receivers, the focus task, queued messages, the recorder and the
	 * offline fragment.
	 */
	protected void init(Intent queryIntent) {
		Intent intent = null;
		if (queryIntent == null) {
			intent = getIntent();
			
		} else {
			intent = queryIntent;
			resetState();
			mIsStop = true;
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
			}
			
			CollectionManager.getInstance().submit(getGUID());
            long durations = System.currentTimeMillis() - mStartReadingTime;
            
			DataCollectionService.stopCollection(this, 0);
			
			// Reading time is sent in whole seconds, e.g. 125400 ms becomes 125.
			DataServiceFacade.getInstance().addReadingDuration(this,mBook.getGUID(), Math.round(durations / 1000f));
			
			AppUtils.getInstance().saveScreenShotsUrl(BaseARActivity.this, "");
			AppUtils.getInstance().releaseSharedPicture();
			AppUtils.getInstance().setReading(this, false);
			unRegisterColorEggListener();
			enableCameraAutoFocus(false);
			
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
			if (mOnLineReadFragment != null) {			
				mOnLineReadFragment.stopTimer();
			}
			releaseUGCRecord();
			mIsPlayingAudio = false;
			if (null != mOffLineReadFragment) {
				mOffLineReadFragment.onDestroyViewCleanup();
				mOffLineReadFragment = null;
			}
			// mBookPath stays null until the new book's path is set below.
			mBookPath = null;
		}
		
		// A new reading session starts here in both cases.
		mStartReadingTime = System.currentTimeMillis();
		((MainApplication) getApplicationContext()).addActivityListener(this);
		registerColorEggListener();
		mIsFirstAudio = true;
		mIsPlayingAudio = false;
		
		String GUID = "";
		if (intent != null) {
			GUID = intent.getStringExtra("guid");
			
			if (!TextUtils.isEmpty(GUID)) {
				mBook = DatabaseHelper.getInstance(this).getBookByGuid(GUID);
			}
		
		}
		
		// Without a stored book for the GUID the activity closes.
		if (mBook == null) {
			finish();
			return;
		}
		
		// setBookType runs before LoadBookThread, which branches on mBookType.
		setBookType();
		
		isSpecialBook(mBook);
		initData();
		
		mIsARMv7CPU = AppUtils.getInstance().isArmCpu();
		mIsIntelCPU = AppUtils.getInstance().isIntelOrAsus();
		// All files of the book live under the app path for its GUID.
		mBookPath = AppUtils.getInstance().getAppPath(mBook.getGUID());
		showLoadingDialog();
		mFragmentManager = getSupportFragmentManager();
		// loadPhotos adds to this list from the load thread.
		mPhotos = new ArrayList<>();
		
		initView();
		
		// Padding and default button size used by addView.
		mImagePadding = (int) getResources().getDimension(R.dimen.image_padding);
		mDefaultButtonSize = (int) getResources().getDimension(R.dimen.model_3d_normal);
		// The load runs on a daemon thread and reports back through mHandler.
		LoadBookThread cameraFocusThread = new LoadBookThread();
		cameraFocusThread.setDaemon(true);
		cameraFocusThread.start();
		initUserAcceleration();

        AnalyticsTracker.getInstance(this).trackOpenBook(getGUID());
		AppUtils2.getInstance().verifyAuthority(this, (AccessControl.IAuthorityListener) null, true);
	}
	
	public void initCustomSharePopup() {
		if (mSharePopup == null) {
			mSharePopup = new OperaTextPopup(this, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// The text uses the scan count at creation time; later scans do not update it.
			mSharePopup.setText(getResources().getString(R.string.custom_book_share_text, mCustomBookScanList));
		}
	}

	/**
	 * Values 1 to 4 become mShowUgcHelp; any other value leaves it unchanged.
	 */
	public void intentTagToActivity(int result) {
		int i=0;
    	switch (result) {
		case 1:
			i=1;
			break;
		case 2:
			i=2;
			break;
		case 3:
			i=3;
			break;
		case 4:
			i=4;
			break;						
		default:
			return;
		}
    	mShowUgcHelp=i;
	}
	public boolean isARMv7CPU() {
		return mIsARMv7CPU;
	}
    public boolean isBackCamera() {
		return mIsBackCamera;
	}
    /**
     * True for inactive hand-drawn books that BookInfoStore says still need activation.
     */
    public boolean isBookInactive() {
    	// 如果是未激活书，并且没有激活
    	return (mBookType == MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK) && (isBookNeedInactive());
    }
    
    public boolean isBookNeedInactive() {
		if (null == mMxrFileListManager) {
			mMxrFileListManager = new BookInfoStore();
			// The store is consulted again on every call, not only when it is first created.
			mIsNeedInactive = mMxrFileListManager.needsActivation(this, getGUID());
		}
		mIsNeedInactive = mMxrFileListManager.needsActivation(this, getGUID());
		return mIsNeedInactive;
	}
    public boolean isCardBaiKe() {
    	boolean flag = false;
    	if (MXRConstant.BOOK_TYPE.CARD_DABAIKE == mBookType) {
    		flag = true;
    	} else {
    		flag = false;
    	}
    	return flag;
	}
    public boolean isClickModel4D() {
        switch (mModelType) {
        case MODEL:
        case GAME:
        	return true;
            
        case UN_KNOW:
        default:
        	return false;
        }
    }
    
    /**
     * Exact match after splitting on commas, without trimming: "3, 7" does not contain "7" because
     * the part is " 7".
     */
    public boolean isContainPressID(String pressIDs, String bookPressID) {
		if (TextUtils.isEmpty(pressIDs)) {
			return false;
		}

		String[] pressIDArray = pressIDs.split(",");
		for (String pressID : pressIDArray) {
			if (bookPressID.equals(pressID)) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Continuous reading exists only offline and is the offline fragment's locked state.
     */
    public boolean isContinueReading() {
    	if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
    		return false;
    	}
    	if (mOffLineReadFragment != null) {
    		return mOffLineReadFragment.isLocked();
    	}
    	return false;
    }

	public boolean isDiyBook() {
        return mIsDiyBook;
    }

    /**
     * Type code "5" from the book record, independent of mBookType.
     */
    public boolean isFlashCard() {
		return mBook != null && "5".equals(mBook.getBookType());
    }

    /**
     * Type code "1" from the book record, independent of mBookType.
     */
    public boolean isHandDrawBook() {
		return mBook != null && "1".equals(mBook.getBookType());
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isNormalBook() {
    	boolean flag = false;
    	if (MXRConstant.BOOK_TYPE.NORMAL_BOOK == mBookType) {
    		flag = true;
    	} else {
    		flag = false;
    	}
    	return flag;
	}

    public boolean isOffLine4DClick() {
    	if (mReturnType == MXRConstant.RETURN_TYPE.OFFLINE_4D_CLICK) {
    		return true;
    	}
        return false;
    }

    public boolean isOnlineRead() {
        return mReadType != MXRConstant.READ_TYPE.OFFLINE;
    }
    
    public boolean isOrientation() {
        return mIsOrientation;
    }

    protected boolean isPlayCardAnim(Button3D button) {
		return true;
    }
    
    public boolean isPlayingAudio() {
        return mIsPlayingAudio;
    }

	@Override
	public boolean isShowModel() {
		return false;
	}

	public boolean isShowTrainMarker() {
    	if (mReturnType == MXRConstant.RETURN_TYPE.SHOW_TRAIN_MARKER) {
    		return true;
    	}
        return false;
    }
    
    public boolean isSingleAudioAction(Button3D button) {
		if (button == null || TextUtils.isEmpty(button.getID())) {
			return false;
		}
		
		return AppUtils.getInstance().isAudioOnly(mEvents, button.getID());
	}
    
    public void isSpecialBook(Book book) {
    	// Reads mBook rather than the argument; once set, the flag stays true.
    	if ("EC58AA3A1ABB412DA05A80519EC092C6".equals(mBook.getGUID()) || "FA25155654FA4EEA9C10659270D20E1F".equals(mBook.getGUID())) {
    		this.isSpcBook = true;
    	}
    	
    }
    
    /**
     * init registers the reader with MainApplication; a phone binding changes nothing here.
     */
    @Override
    public void onPhoneBound(String phone) {
    }

    @Override
    public void onPhoneUnbound() {
    }

    public void loadResSuc(String status) {
    	UnityPlayer.UnitySendMessage("Game", "LoadResSuc", status);
    }
    
    /**
     * Ends one event's response and forgets its key.
     */
    public void noResponseEvent(String markerID) {
        if (TextUtils.isEmpty(markerID)) {
            return;
        }
        AppUtils.getInstance().triggerNoResponse(markerID, mEvents);
        if (mCurrentEventIDs != null) {
        	mCurrentEventIDs.remove(markerID);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results run the switch; a cancelled request 2 resets pages and tracking
		// further down.
		if (resultCode == RESULT_OK) {
			// For ADD_IMAGE the resource folder becomes the current page's marker folder and is
			// created if missing.
			if ((mOffLineReadFragment != null)&&(mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE)) {
				mResourceParentPath =  getMarkerPathByIndex(mOffLineReadFragment.getPageIndex());
			}
			if (!TextUtils.isEmpty(mResourceParentPath)) {
				File file = new File(mResourceParentPath);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			switch (requestCode) {
			case 0:
				// The panel's local video is taken as the offline reader's own video pick: an mp4
				// of at most 30 s, copied to the current page as a button.
				if (mOffLineReadFragment != null) {
					ArrayList<String> picked = new ArrayList<String>();
					picked.add(AppUtils.getInstance().getFilePath(this, data.getData()));
					// Passed on as the fragment's request 2 with the chosen path in a list under
					// "select_result".
					mOffLineReadFragment.onActivityResult(2, resultCode, new Intent().putStringArrayListExtra("select_result", picked));
				}
				break;
			// Request 1 is the picture picked from the image panel.
			case 1:
				responseFromLocalPicture(data.getData());
				break;
			case 2:
				// Request 2: the activation store decides whether activation succeeded.
				if (com.syviria.dreambook.util.account.BookActivationStore.getInstance().isActivated(this, mBook.getGUID())) {
					if (isHandDrawBook()) {
						mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
					} else {
						// Books that are not hand-drawn show the success and coins dialogs, upload
						// the reward and tell Unity the lock is gone.
						int num = AppUtils2.getInstance().getRewardCoinNum(this);
						showActivationSucceedDialog(AppUtils2.getInstance().getUnlockName(this), num);
						
						GatherGoldDialog dialog = new GatherGoldDialog(BaseARActivity.this, getString(R.string.acquire_coins, num));
						dialog.show();

                        AppUtils.getInstance().uploadHotPoint(BaseARActivity.this, num);
						
						MsgActiveSucceed();
					}
					if (mOffLineReadFragment != null) {
						mOffLineReadFragment.jumpToMarker();
					}
					if (mOnLineReadFragment != null){
						mOnLineReadFragment.setImageIndex4Active();
					}
				} else {
					// Still not activated: both fragments return to their inactive start.
					if (mOffLineReadFragment != null) {
						mOffLineReadFragment.resetToFirstPage();
					}
					if (mOnLineReadFragment != null){
						mOnLineReadFragment.setImageIndex4Inactive();
					}
				}
				MsgEnableTrackWhenGame();
				break;
			// Request 3 returns a bitmap that flash cards use to replace card content.
			case 3:
				if (data != null) {
					Bitmap updateBitmap = data.getParcelableExtra("data");
					if (updateBitmap != null && this instanceof FlashCardsActivity) {
						((FlashCardsActivity) this).changeContentView(updateBitmap);
					}
				}
				break;
			default:
				break;
			}
			
		} else if (requestCode == 2) {
			// A cancelled activation behaves like a failed one and re-enables tracking, baike
			// cards included.
			if(mOffLineReadFragment != null) {
				mOffLineReadFragment.resetToFirstPage();
			}
			if (mOnLineReadFragment != null){
				mOnLineReadFragment.setImageIndex4Inactive();
			}
			MsgEnableTrackWhenGame();
			if (mBookType == MXRConstant.BOOK_TYPE.CARD_DABAIKE) {
				MsgBaiKeBookEnableTrack();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Online with an offline fragment available, back returns to offline reading instead of
		// closing.
		if (mReadType == MXRConstant.READ_TYPE.ONLINE) {// 在线阅读
			if (mOffLineReadFragment != null) {
				responseOfflineClick();
				MsgResetLandScapeScanUI();
			} else {
				super.onBackPressed();
			}
		} else { // 离线阅读
			super.onBackPressed();
		}
	}

    public void onClick(View v) {

        // Null views are ignored, and taps within 800 ms of the last accepted tap are dropped.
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

            // Sharing stops recording and, offline, hides balloons and ends continuous reading
            // before current audio and events stop.
            stopRecordVideo();
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE && mOffLineReadFragment != null) {
                mOffLineReadFragment.hideBalloons();
                stopContinueReadIfNeeded();
            }
            resetState();

            // Online opens the operation popup, or closes the share-text popup when it is up;
            // offline goes straight to the share screen.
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
                // The local picture pick returns as request 1 to onActivityResult.
                Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                String type = "image/*";
                innerIntent.setType(type);
                startActivityForResult(innerIntent, 1);
            } catch (ActivityNotFoundException e) {
                Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
            }
            hideAddImageAnim();

        } else if (id == R.id.btn_image_actual) {
            goTakePicture(false, "");
        } else if (id == R.id.btn_video_cancel) {
            hideAddVideoAnim();
        } else if (id == R.id.btn_video_local) {
            try {
                // The local video pick returns as request 0.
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
            // mShowUgcHelp 4 suppresses the follow-up help screen 07.
            if (mShowUgcHelp != 4) {
                showHelpDialog(MXRConstant.HELP_TYPE.HELP_07);
                AppUtils.getInstance().setHelpShown(this, MXRConstant.HELP_TYPE.HELP_07);
            }
        } else if (id == R.id.fl_ugc_help3) {
            dismissCurrentDialog();
        } else if (id == R.id.fl_ugc_help5) {
            // With a 4D model open in a normal online fragment, tapping this help screen does not
            // close it.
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

            // Only while a dialog is tracked: the loading view is stretched to the new screen size
            // and any rotation from showLoadingDialog's 360 branch is undone.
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
        // Hardware acceleration is requested for the window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        RequestQueueManager.getInstance().init(this);

        CollectionManager.getInstance().init(this);
        AppUtils2.getInstance().reportCurrentUser(this);

        // Swipe threshold in pixels for flash-card buttons.
        mMoveOffset = (int) getResources().getDimension(R.dimen.card_move_offset);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meun_speed, menu);
        // Items in group 0 become single-choice checkable.
        menu.setGroupCheckable(0, true, true);// group
    }

    @Override
    protected void onDestroy() {
        // Tells other screens that read percentages changed when a hotspot was read this session.
        if (hasClickHot) {
            Intent i = new Intent();
            i.setAction(".change_percent");
            sendBroadcast(i);
        }

        CollectionManager.getInstance().submit(getGUID());
        //收集阅读图书耗时
        long readTime = System.currentTimeMillis() - mStartReadingTime;
        // Reading time in seconds is recorded for the book below.
        DataCollectionService.start(this, 0);
        if (mBook != null) {
            DataServiceFacade.getInstance().addReadingDuration(this, mBook.getGUID(), Math.round(readTime / 1000f));
        }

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

        // Audio and events stop before the bitmaps are recycled.
        resetState();
        clearPhotos();

        mIsPlayingAudio = false;

        // Unity quits only when the online fragment has a player; the offline fragment is cleaned
        // up in that same case.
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
        // Items are told apart by their icon resource.
        switch (item.mDrawableId) {
            case R.drawable.icon_direction_switch:
                // Flips the requested orientation and tells Unity the new one.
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
                // CloseGrounds is sent on every tap; the title alternates between open and close
                // through mClickedOperaItem.
                closeGrounds();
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
                // The menu key triggers a camera focus.
                mclCamera.getInstance(this).autoFocus();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unity receives "MsgWake_Book" on every pause.
        MsgSwitchCamera1();
        MobclickAgent.onPause(this);

        // pauseAudio keeps mIsPlayingAudio true, so onResume resumes the same audio.
        if (mIsPlayingAudio) {
            pauseAudio();
        }

        // Removes this listener from every sensor it was registered on.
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

        // Restarts the camera after a stop when the app cache is ready.
        if (mIsStop) {
            if (((MainApplication) getApplication()).isCacheReady()) {
                mclCamera.getInstance(getApplicationContext()).Start();
            }
        }
        mIsStop = false;

        // Offline landscape books request landscape again 100 ms after start when the screen is
        // not already in it.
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

        // Marks the stop for onStart; the camera is released when the cache is ready, while an
        // online session whose cache never became ready exits the process.
        mIsStop = true;
        if (((MainApplication) getApplication()).isCacheReady()) {
            mclCamera.getInstance(getApplicationContext()).Release();
        } else {
            if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
                exitByCameraFialed();
                //手机摄像头退出AR界面
            }
        }

        // Flash cards also stop their timer and pause the raw clip.
        if (this instanceof FlashCardsActivity) {
            ((FlashCardsActivity)this).stopCardBookTimer();
            if (mResourceMediaPlayer != null) {
                mResourceMediaPlayer.pause();
            }
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Offline, every touch also feeds the fragment's gesture detector.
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
        // Pauses only a playing player and resets its button; mIsPlayingAudio is left as it is.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            resetCurrentAudioView();
        }
    }

    public void pauseUnity() {
        // Online only, when a player exists.
        if (mReadType == MXRConstant.READ_TYPE.ONLINE && mOnLineReadFragment != null &&
                mOnLineReadFragment.getUnityPlayer() != null) {
            mOnLineReadFragment.getUnityPlayer().pause();
        }
    }

    protected void playAnswerAudio(Button3D button, final View v) {
        //do nothing
    }

    public void playAudio(final int resId) {
        // Stops any earlier raw clip first, which also nulls the player, so a new player is
        // created on each call.
        stopResourceAudio();
        if (mResourceMediaPlayer == null) {

            if (this instanceof FlashCardsActivity) {
                // Wrong and correct answer sounds also show the answer background.
                if (resId == R.raw.wrong || resId == R.raw.correct) {
                    ((FlashCardsActivity)this).showAnswerBG();
                }
            }
            // MediaPlayer.create returns a prepared player, so start follows without prepare; on
            // completion it is released and responseAnswerAudio receives the resource ID.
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
                // Any failure releases the player.
                stopResourceAudio();
            }
        }
    }

    @Override
    public void playAudio(final Audio audio) {
        if (audio == null) return;

        // A different audio stops the previous one; the same audio toggles between pause and
        // resume below.
        if (!TextUtils.isEmpty(mUniqueAudioID) && !mUniqueAudioID.equals(audio.getUniqueAudioID())) {
            stopAudio(false);
        }

        stopFaceRecrodVideoIfNeeded(false);

        boolean isEventAudio;
        // Audio not from a tracked event counts as a hotspot click; tracked-event audio is treated
        // as event audio only inside FlashCardsActivity.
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

        // No player means nothing is loaded: a new one gets a completion chain and is started.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            // 监听音频播放完进行一些操作
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    TextUtils.isEmpty(audio.getID());

                    // When the hook starts the next event audio, nothing else runs on completion.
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
                        // Completion marks a normal book's default hotspot read, with the
                        // multi-view flag set when offline.
                        changeReadPercent(audio.getID(), (mReadType == MXRConstant.READ_TYPE.OFFLINE));
                    }
                    // The player is released and continuous reading moves to the next item.
                    stopAudio(true);
                    playContinueReadAudioIfNeeded();
                }
            });
            try {
                String id = audio.getAudioID();
                String path = mResources.get(id);

                // A resource that is not downloaded stops here and advances continuous reading.
                if (playNextContinueReadAudio(path)) {
                    return;
                }
                goPlayAudio(audio, isEventAudio);
            } catch (Exception e) {
                // Any failure while loading releases the player and advances continuous reading.
                stopAudio(true);
                playNextContinueReadAudioIfNeeded();
            }

        } else {
            // An existing player is paused when playing, otherwise resumed from where it stopped.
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

    /**
     * Plays an audio file by path, keyed by uniqueAudioID, with the same stop and toggle rules as
     * playAudio(Audio) but without a clip range.
     */
    public void playAudio(final String path, String uniqueAudioID) {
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
                    // statisticsType picks the collection record: 0 content type 2, 1 enjoy type
                    // 1, 2 enjoy type 0; the same record is written when playback is paused.
                    if (statisticsType == 0) {
                        CollectionManager.getInstance().recordContentType(2);
                    } else if (statisticsType == 1) {
                        CollectionManager.getInstance().recordEnjoyType(1);
                    } else if (statisticsType == 2) {
                        CollectionManager.getInstance().recordEnjoyType(0);
                    }
                    stopAudio(true);
                    playContinueReadAudioIfNeeded();
                }
            });
            try {
                // A path that is not a downloaded file skips playback.
                if (playNextContinueReadAudio(path)) {
                    return;
                }

                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setLooping(false); // do not repeat
                mMediaPlayer.setVolume(0.8f, 0.8f);// set volume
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
                    CollectionManager.getInstance().recordContentType(2);
                } else if (statisticsType == 1) {
                    CollectionManager.getInstance().recordEnjoyType(1);
                } else if (statisticsType == 2) {
                    CollectionManager.getInstance().recordEnjoyType(0);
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

    public void playContinueReadAudioIfNeeded() {
        if (isContinueReading()) {
            mOffLineReadFragment.onPageShown();
        }
    }

    public void playCurrentViewAnim() {
        // Hot zones never animate; custom buttons use the custom animation unless they are DIY
        // defaults in a book not owned locally, and other buttons animate only when isPlayCardAnim
        // allows.
        if (mCurrentAudioView != null && mCurrentAudioView.getTag() != null) {
            if (mCurrentAudioView.getTag() instanceof Button3DZone) {
                return;//热区不做播放动画
            } else if (mCurrentAudioView.getTag() instanceof Button3D) {
                Button3D button3D = (Button3D) mCurrentAudioView.getTag();
                if (button3D.isCustom() && (!button3D.isDiyDefault() || BookPackager.isOwnedLocalBook(this, mBook))) {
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
        // Returning true makes the completion listener stop here; this version returns false so
        // completion runs as usual.
        return false;
    }

    public ArrayList<String> popEvents(String eventId) {
        // 不合法eventID，直接舍弃
        if (TextUtils.isEmpty(eventId) || mCurrentEventIDs == null)
            return null;

        // Returns active event IDs other than tracked ones and eventId itself, null when no event
        // has fired yet; e.g. active [T tracked, A, B] with A gives [B].
        ArrayList<String> left = new ArrayList<String>();

        for (String id : mCurrentEventIDs) {
            if (id.contains("DE_EVENT_TRACKED") || eventId.equals(id)) {
                continue;
            }
            left.add(id);
        }

        return left;
    }

    public void releaseUGCRecord() {
        if (mMediaRecord != null) {
            try {
                // stop can throw when nothing was recorded; the recorder is released in every
                // case.
                mMediaRecord.stop();
            } catch (RuntimeException e) {
            } finally {
                mMediaRecord.release();
                mMediaRecord = null;
            }
        }
    }

	public void removeActionCloseGround() {
		if (mOperaPopup!=null && mOperaPopup.containsItem(R.drawable.icon_close_ground)) {
			mOperaPopup.removeItem(R.drawable.icon_close_ground);
			mOperaPopup.refresh();
			mClickedOperaItem = true;
		}
	}

	public void resetCurrentAudioView() {

		// Custom buttons get their static icon back; default buttons lose the animation
		// background, regain padding and stop being the current audio view.
		if (mCurrentAudioView != null && mCurrentAudioView.getTag() != null && mCurrentAudioView.getTag() instanceof Button3D) {
			Button3D b3d = (Button3D)mCurrentAudioView.getTag();
			if(b3d.isCustom()){
				if(b3d.isDiyDefault() && BookPackager.isOwnedLocalBook(this, mBook)){
					mCurrentAudioView.setBackgroundResource(R.drawable.btn_default_audio);
				}else{
					mCurrentAudioView.setBackgroundResource(R.drawable.select_btn_custom_audio);
				}
			}else{
				mCurrentAudioView.setBackgroundResource(R.drawable.alpha);
				mCurrentAudioView.setPadding(mImagePadding, mImagePadding,
						mImagePadding, mImagePadding);
				mCurrentAudioView = null;
			}
		}

		this.stopPlayCardAnim(true);

	}
	
	public void resetModelType() {
		 mModelType = MXRConstant.MODEL_TYPE.UN_KNOW;

	}

	public void resetReturnType() {
		 mReturnType = MXRConstant.RETURN_TYPE.UN_KNOW;
		 mHasMarkerWithLogo = false;
	}


	public void resetState() {
		
		// Ends all active events, stops audio with its button reset and shows face-record buttons
		// again; flash cards also stop their timer.
		if(this instanceof FlashCardsActivity){
			((FlashCardsActivity) this).stopCardBookTimer();
		}
		
		noResponseEvents();
		stopAudio(true);
		stopFaceRecrodVideoIfNeeded(false);
	}

	/** 播放问答音频片段*/
	protected void responseAnswerAudio(int position) {
	}

	/** response back key...*/
	public void responseBack() {
		resetState();
		MsgDestroy4DModel();
		dismissCurrentDialog();
		// Online exits show the loading dialog before finishing.
		if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
			showLoadingDialog();
		}
		finish();
	}

	public void responseBackClick() {
	    responseBack();
	}

	public void responseClick(boolean superColorEgg) {
		// Stops playback only when its type matches: custom audio for a super colour egg, default
		// audio otherwise.
		if (mIsPlayingAudio
				&& (superColorEgg ? mAudioType == MXRConstant.AUDIO_TYPE.CUSTOM
				: mAudioType == MXRConstant.AUDIO_TYPE.DEFAULT)) {
			resetState();
		}

	}

	public void responseDeleteAddPage(){
		if (null != mOffLineReadFragment) {
			mOffLineReadFragment.onRefresh();
		}
	}

	public void responseEvent(String key,
			HashMap<String, BaseEvent> events) {
		if (TextUtils.isEmpty(key) || events == null) {
			return;
		}

		// Fires and records the key so a later tap can end it.
		AppUtils.getInstance().triggerEventResponse(this, key, events);
		
		addCurrentEvent(key);
	}

	public void responseExploreClick() {
		boolean isNewUser = ((MainApplication) getApplication()).isNewUser();
		// Returning users with the default flag set see the memory warning before going online;
		// everyone else goes online at once.
		if (isNewUser == false && AppUtils.getInstance().getDefaultFlag(this)) {
			showBookNotEnoughMemDialog();
		} else {
			goOnlineFragment();
		}
	}

	public void responseOfflineClick() {
		// Destroys the Unity model, resets shake for normal books, then shows the offline
		// fragment.
		this.MsgDestroy4DModel();
		if(isNormalBook()) {
			this.MsgResetYaoyiyao();
		}
		mReadType = MXRConstant.READ_TYPE.OFFLINE;
		setTabSelection();
	}

	public void responseReadThroughClick() {
		AnalyticsTracker.getInstance(this).trackPressReadThrough();
		// Launches read-through only when the current marker's course has audio; current audio and
		// events stop first.
		Marker m = getMarkerByIndex(mCurrentMarkerIndex);
		if (m != null && m.getPage() != null) {
			resetState();
			Intent readIntent = new Intent();
			readIntent.setClass(this, ReadThroughActivity.class);
			String resID = m.getPage().getCourseID();
			if (!TextUtils.isEmpty(resID)) {
				ReadThroughAudio r = BookResourceParser.getInstance()
						.getReadThroughAudios().get(resID);
				if (r != null && !TextUtils.isEmpty(r.getAudioID())) {
					String audioPath = BookResourceParser.getInstance()
							.getResourcePaths().get(r.getAudioID());
					readIntent.putExtra("audioPath", audioPath);
					readIntent.putExtra("play_begin", r.getStartTime());
					readIntent.putExtra("play_end", r.getEndTime());
					readIntent.putExtra("read_name", resID);
					readIntent.putExtra("path", mBook.getCoverImagePath());
					readIntent.putExtra("createDate", mBook.getCreateDate());
					readIntent.putExtra("bookName", mBook.getBookName());
					startActivity(readIntent);
				}

			}

		}

	}

	public void responseShareSDK(final int photoId) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissCurrentDialog();
				goCustomShareSDKActivity(photoId, null);
			}

		});
	}

	public void responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE shareType) {
		// Online with a player: shows the loading dialog and captures the shared picture.
		if (mReadType != MXRConstant.READ_TYPE.OFFLINE
				&& mOnLineReadFragment != null
				&& mOnLineReadFragment.getUnityPlayer() != null) {
			showModelLoadingDialog();
			mOnLineReadFragment.getUnityPlayer().takeScreenshot(
					MXRConstant.SHARED_PICTURE, 0, shareType);
		}

	}

	public int responseTrackedEventByIndex(int markerIndex) {
		Marker m = getMarkerByIndex(markerIndex);
		// For the normal offline fragment, a false cancelHideTimer result means no tracked event
		// fires and 0 is returned.
		if (mOffLineReadFragment instanceof NormalBookOffLineReadFragment && !((NormalBookOffLineReadFragment) mOffLineReadFragment).cancelHideTimer()) {
			return 0;
		}
		if (m!= null) {
			String trackedKey = "DE_EVENT_TRACKED+"
					+ m.getMarkerID();
			// Otherwise returns what firing the marker's tracked event reports.
			return AppUtils.getInstance().triggerEventResponse(this,
					trackedKey, mEvents);
		}
		return 0;

	}

	@Override
	public void restartAudio() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			playCurrentViewAnim();
		}
	}

	public void resumeUnity() {
		if (mReadType == MXRConstant.READ_TYPE.ONLINE
				&& mOnLineReadFragment != null
				&& mOnLineReadFragment.getUnityPlayer() != null) {
			mOnLineReadFragment.getUnityPlayer().resume();
		}
	}

	/**保存当前热点的阅读进度*/
	public void saveHotPointAndReadPercent() {
		// Marks the last opened action's hotspot read for normal books outside continuous reading,
		// then forgets the action.
		if(TextUtils.isEmpty(mActionID)){
			return;
		}
		if(isNormalBook() && !isContinueReading()) {
			changeReadPercent(mActionID,true);
		}
		mActionID = null;
	}

	public void sendMessage(int what) {
		// Callable from LoadBookThread; mHandler was created with the activity on the main thread,
		// so handling happens there.
		Message message = new Message();
		message.what = what;
		mHandler.sendMessage(message);
	}

	public void setAudioType(MXRConstant.AUDIO_TYPE audioType) {
		mAudioType = audioType;
	}

	public void setAuthorName(String authorName) {
		// Empty names are ignored; only the in-memory Book changes.
		if (!TextUtils.isEmpty(authorName)) {
			mBook.setBookAuthor(authorName);
		}
	}

	public void setBookName(String bookName) {
		if (!TextUtils.isEmpty(bookName)) {
			mBook.setBookName(bookName);
		}
	}

	public void setCurrentAudioView(ImageView currentAudioView) {
		this.mCurrentAudioView = currentAudioView;
	}

	public void setHasModel(boolean mHasModel) {
		this.mHasModel = mHasModel;
	}

	public void setIsLocked() {
		this.mIsLocked = true;
	}

	public void setIsShowModelFalse(){
		isModelShow = false;
	}

	/**
	 * Prepares mModelType and mModelPath for the model tied to the marker at index, using the same
	 * path rules as clickDefaultButton3D.
	 */
	public void setModelPath(int index) {
		Marker m = getMarkerByIndex(index);
		if (m == null) {
			return;
		}
		String trackedKey = "DE_EVENT_TRACKED+"
				+ m.getMarkerID();
		Button3D trackedButton = AppUtils.getInstance().findButton3DByEvent(
				mEvents, trackedKey);

		if (trackedButton == null) {
			return;
		}

		BaseAction action = AppUtils.getInstance().findModelAction(mEvents,
				trackedButton);

		if (action == null) {
			return;
		}
		boolean hasModel = true;
		String modelID = null;
		int resStoreType = 1;

		if (action instanceof Model3D) { // 是３Ｄ
			// Movemode "1" turns on super colour egg mode.
			if("1".equals(((Model3D)action).getMovemode())){
				mSuperColorEgg = true;
			}
			modelID = ((Model3D) action).getModelID();
			resStoreType = ((Model3D) action).getResStoreType();
			mModelType = MXRConstant.MODEL_TYPE.MODEL;
			if (resStoreType == 2) {
				mModelPath = MXRConstant.COMMON_PATH
						+ ((Model3D) action).getResStorePath()
						+ "_0";
			}
		} else if (action instanceof Game) { // 是游戏
			modelID = ((Game) action).getGameID();
			mModelType = MXRConstant.MODEL_TYPE.GAME;
			// Games are resolved from the book's own resources.
			resStoreType = 1;

			mLinkedResources = ((Game) action).getLinkedResources();
			mShowStyle = ((Game) action).getShowStyle();
		} else if (action instanceof CommonModel3D) {
			modelID = ((CommonModel3D) action).getModelID();
			resStoreType = ((CommonModel3D) action).getResStoreType();
			mModelType = MXRConstant.MODEL_TYPE.MODEL;
			if (resStoreType == 2) {
				mModelPath = MXRConstant.COMMON_PATH
						+ ((CommonModel3D) action).getResStorePath()
						+ "_2";
			}
		} else if (action instanceof CustomModel3D) {
			modelID = ((CustomModel3D) action).getModelID();
			resStoreType = ((CustomModel3D) action).getResStoreType();
			mModelType = MXRConstant.MODEL_TYPE.MODEL;
			if (resStoreType == 2) {
				mModelPath = MXRConstant.COMMON_PATH
						+ ((CustomModel3D) action).getResStorePath()
						+ "_4";
			}
		} else {
			// Any other action is not a model and leaves the path alone.
			hasModel = false;
		}

		// Non-official models take the resource path trimmed to start at the GUID.
		if (resStoreType != 2 && hasModel && modelID != null) {
			if (modelID != null && modelID.length() > 0 && mResources != null) {
				String resPath = mResources.get(modelID);
				if (!TextUtils.isEmpty(resPath)) {
					int guidIndex = resPath.indexOf(mBook.getGUID());
					if (guidIndex >= 0) {
						mModelPath = resPath.substring(guidIndex);
					}
				}
			}
		}
	}

	public void setOnLineHeadVisible(boolean visible) {
		if (mReadType != MXRConstant.READ_TYPE.OFFLINE && mOnLineReadFragment != null) {
			if (visible) {
				mOnLineReadFragment.setARHeadViewVisible(true, false);
				return;
			}
			mOnLineReadFragment.setARHeadViewVisible(false, false);
		}
	}

	public void setPageMarkers() {
		mPageMarkers.clear();
		mPageMarkers.addAll(BookJsonBuilder.getInstance().readPageMarkers(mBookPath + MXRConstant.MARKER_CONFIG_PATH));
	}

	public void setPageNavByMarkerIndex(int index) {
	}
	
	/**
	 * Finds the position of a page index in the parser's page list and tells the online fragment,
	 * e.g. pages [1, 3, 5] and index 5 give position 2; unknown or negative indexes do nothing.
	 */
	protected void setPageNavByPageIndex(int index){
		boolean find = false;
		int pageNav = -1;
		if(mPageIndexs == null){
			mPageIndexs = BookResourceParser.getInstance().getPageIndexes();
		}
		if(mPageIndexs == null || mPageIndexs.size() <= 0){
			return;
		}
		
		if(index < 0){
			return;
		}
		
		for(Integer i:mPageIndexs){
			pageNav ++;
			
			if(i != null && i.intValue() == index){
				find = true;
				break;
			}
		}
		
		if(find && mOnLineReadFragment != null) {
			this.mOnLineReadFragment.setPageNav(pageNav,mPageIndexs);
		}
	}

	public void setPanoramaPath(String url) {
			// Stored as "<GUID>,<url>" for MsgShow360Secne.
			this.panoramaPath = mBook.getGUID()+","+url;
	}

	public void setReadType(MXRConstant.READ_TYPE type) {
		mReadType = type;
	}

	public void setScaleFactor(float mScaleFactor) {
		this.mScaleFactor = mScaleFactor;
	}

	public void setStarState() {
		// Passes the star count to the offline fragment's page state.
		int starCount = AppUtils.getInstance().getStarCount(this);
		if (mOffLineReadFragment != null) {
			mOffLineReadFragment.onPageSelected(starCount);
		}
	}

	protected abstract void setTabSelection();

	public void setViewInTracked() {
		this.setView4TrackedRelation(true);
	}

	public void setViewInUnTracked() {
		this.setView4TrackedRelation(false);
	}

	public void showARHintView(boolean show, boolean cameraEnable) {
		
		dismissCurrentDialog();
		if(mOnLineReadFragment == null){
			return;
		}
		
		// Default cover used when the book icon is not on disk.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_disable_cover);
		
		int index = -1;
		// The icon file name is the last segment of the book icon URL kept with its slash, e.g.
		// ".../img/cover.png" gives "/cover.png" under APP_ROOT_PATH plus the GUID.
		ResBookInfo hintBookInfo = mMxrFileListManager.loadBookInfo(this, mBook.getGUID(), false);
		String uril = hintBookInfo == null ? null : hintBookInfo.getBookIconUrl();
		if (!TextUtils.isEmpty(uril)) {
			index = uril.lastIndexOf("/");
		}
		if(index != -1) {
			uril = uril.substring(index);
			Bitmap defaultBitmap =  BitmapFactory.decodeFile(MXRConstant.APP_ROOT_PATH + mBook.getGUID()+ File.separator + uril);
			
			if (defaultBitmap != null) {
				mOnLineReadFragment.setARHintView(defaultBitmap,show,cameraEnable);
				return;
			}
		}
		mOnLineReadFragment.setARHintView(bitmap,show,cameraEnable);
	}

	public void showActivationSucceedDialog(String msg, int succeedType) {
		dismissCurrentDialog();
		mCurrentDialog = new ActivitySucceedDialog(this, msg, succeedType);
		mCurrentDialog.show();
	}

	public void showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE animtype) {
		// Slides the image panel in only when hidden; ADD_DIY relabels its buttons, other types
		// leave the labels as they are.
		this.mImageAnimType = animtype;
		if (mParentImageView.getVisibility() != View.VISIBLE) {
			mParentImageView.setVisibility(View.VISIBLE);
			this.mScreenBlack.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.push_bottom_in);
			mParentImageView.startAnimation(animation);
		}

		if (animtype == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY) {
			mImageLocalView.setText(getResources().getString(
					R.string.add_picture));
			mImageActualView.setText(getResources().getString(
					R.string.take_a_new_picture));
		}
	}

	public void showAddPageDeleteDialog() {
		dismissCurrentDialog();
		mCurrentDialog = DialogHelper.deleteAddPageDialog(this);
		mCurrentDialog.show();
	}

	/**
	 * Same slide-in for the video panel.
	 */
	public void showAddVideoAnim() {
		if (mParentVideoView.getVisibility() != View.VISIBLE) {
			mParentVideoView.setVisibility(View.VISIBLE);
			this.mScreenBlack.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.push_bottom_in);
			mParentVideoView.startAnimation(animation);
		}
	}

	public void showAudioCaptureDialog(String path) {
		dismissCurrentDialog();
		if (TextUtils.isEmpty(path)) {
			return;
		}
		mCurrentDialog = new AudioCaptureDialog(this, path);
		mCurrentDialog.show();
	}

	public void showBaikeBackCtrlViewDialog() {
		dismissCurrentDialog();
		// Confirm finishes the activity; cancel only closes the dialog.
		mCurrentDialog = DialogHelper.defaultDialog(this);
		((MaterialDialog) mCurrentDialog).setContent(R.string.not_finished);
		((MaterialDialog) mCurrentDialog).setActionButton(DialogAction.POSITIVE,
				getResources().getString(R.string.confirm_message));
		((MaterialDialog) mCurrentDialog).getActionButton(DialogAction.POSITIVE)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						BaseARActivity.this.finish();
						mCurrentDialog.dismiss();
					}
				});

		((MaterialDialog) mCurrentDialog).setActionButton(
				DialogAction.NEGATIVE,
				getResources().getString(R.string.cancel_message));
		((MaterialDialog) mCurrentDialog)
				.getActionButton(DialogAction.NEGATIVE)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mCurrentDialog.dismiss();
					}
				});

		mCurrentDialog.show();
	}

	public void showBookActivationDialog(String resID) {
		dismissCurrentDialog();
		mCurrentDialog = DialogHelper.messageDialog(this, resID);
		mCurrentDialog.show();
	}
    
    public void showCameraOpenFailedDialog(){
    	this.dismissCurrentDialog();
    	// Not cancelable; confirming exits the process through exitByCameraFialed.
    	this.mCurrentDialog = DialogHelper.defaultDialog(this);
    	((MaterialDialog) mCurrentDialog).getBuilder().cancelable(false).
    	content(getResources().getString(R.string.camera_open_failed)).
    	positiveText(getResources().getString(R.string.confirm_message)).
    	onPositive(new MaterialDialog.SingleButtonCallback() {

			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				BaseARActivity.this.exitByCameraFialed();
				dialog.dismiss();
			}
			
		}).show();
    }

	public void showCustomToast() {
		runOnUiThread(new Runnable()
        {
            public void run()
            {
        		// On the UI thread: closes the dialog, toasts the save and refreshes the album
        		// thumbnail.
        		dismissCurrentDialog();
            	AppUtils2.getInstance().showCustomToast(BaseARActivity.this,BaseARActivity.this.getString(R.string.save_photo_sdcard_succeed_message),1000);
            	updateAlbumView();
            }
        });
	}

    /**
     * 加载书本资源的线程
     */
    private class LoadBookThread extends Thread
    {
        /**
         * Loads the book off the main thread: DIY books skip parsing; others are parsed from
         * config.xml, their hot point count is synced to the database and the results are copied
         * into the activity's fields before loadPhotos.
         */
        @Override
        public void run()
        {
            if (MXRConstant.BOOK_TYPE.DIY_BOOK.equals(BaseARActivity.this.mBookType))
            {
                BaseARActivity.this.clearArrays();
                BaseARActivity.this.loadPhotos();
                return;
            }

            AppUtils.getInstance().recordBookOpen(BaseARActivity.this, true);
            BookResourceParser.getInstance().setContext(BaseARActivity.this);
            // The parser reads "<bookPath>/others/config.xml".
            BookResourceParser.getInstance().loadBook(BaseARActivity.this.mBook.getGUID(), BaseARActivity.this.mBookPath,
                    BaseARActivity.this.mBookPath + "/others/config.xml");

            if (BaseARActivity.this.mBook != null)
            {
                // The database book record is updated only when its stored count differs.
                int hotPoints = DatabaseHelper.getInstance(BaseARActivity.this).getHotPointCount(BaseARActivity.this.mBook.getGUID());
                if (hotPoints != BaseARActivity.this.mBook.getHotPoints())
                {
                    BaseARActivity.this.mBook.setHotPoints(hotPoints);
                    DatabaseHelper.getInstance(BaseARActivity.this).updateBook(BaseARActivity.this.mBook);
                }
            }

            BaseARActivity.this.mEvents = BookResourceParser.getInstance().getEvents();
            BaseARActivity.this.mPageIndexs = BookResourceParser.getInstance().getPageIndexes();
            BaseARActivity.this.mMarkers = BookResourceParser.getInstance().getMarkers();
            BaseARActivity.this.mMarkerSize = BookResourceParser.getInstance().getCoverSize();

            if (BaseARActivity.this.mMarkers != null && BaseARActivity.this.mMarkers.size() != 0)
            {
                // Skips the test for a zero height; e.g. 1600×1000 (1.6) reads as landscape and
                // 1000×800 (1.25) as portrait.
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

                // Resources and card courses are copied only for books with markers.
                BaseARActivity.this.mResources = BookResourceParser.getInstance().getResourcePaths();
                BaseARActivity.this.mCardCourses = BookResourceParser.getInstance().getCardCourses();
                BaseARActivity.this.loadPhotos();
                return;
            }

            // A book without markers cannot be read, so the load ends as a download error.
            BaseARActivity.this.sendMessage(DOWNLOAD_ERROR);
        }
    }

    /**
     * 按扩展名过滤支持的图片文件
     */
    private class PictureFileFilter implements FilenameFilter
    {
        /**
         * Same extension test as PicFileFilter.
         */
        @Override
        public boolean accept(File dir, String filename)
        {
            String[] parts = filename.split("\\.");
            if (parts != null && parts.length > 0)
            {
                String extension = parts[parts.length - 1];
                return BaseARActivity.this.isPicSupport(extension);
            }
            return false;
        }
    }

    public void showFaceRecordDialog(String path)
    {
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
        // Closing the current dialog clears mCurrentDialog, so a new help dialog with the chosen
        // layout is built below.
        this.dismissCurrentDialog();
        View content = null;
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
                    // Help 07 also shows the hint image selected by mShowUgcHelp.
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

        this.pauseUnity();

        this.mActionID = i2d.getID();
        // The image path comes from mResources by image ID; mActionID records the action for read
        // tracking.
        this.mCurrentDialog = new ImageShowDialog2(this, this.mResources.get(i2d.getImageID()), statisticsType);
        this.mCurrentDialog.show();
    }

    @SuppressLint("InflateParams")
    public void showLoadingDialog()
    {
        // Builds the loading dialog only when no dialog is tracked; a tracked dialog that is
        // showing is left alone, and one that is hidden is made non-cancelable and shown again.
        if (this.mCurrentDialog == null)
        {
            this.mCurrentDialog = new BackLoadingDialog(this);
            this.mView = LayoutInflater.from(this).inflate(R.layout.dialog_book_loading_layout, null);
            this.mCurrentDialog.setContentView(this.mView);

            if (this.has360SceneAction)
            {
                // In a 360 scene the content is rotated 90° and shifted by half the width-height
                // difference, e.g. on a 1080×1920 screen it moves 420 px right and 420 px up.
                this.mView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int nWindowHeight = AppUtils2.getInstance().getScreenHeight(BaseARActivity.this);
                        int nWindowWidth = AppUtils2.getInstance().getScreenWidth(BaseARActivity.this);
                        mView.setLayoutParams(new FrameLayout.LayoutParams(nWindowWidth, nWindowHeight));
                        mView.setTranslationX(-((nWindowWidth - nWindowHeight) / 2));
                        mView.setTranslationY((nWindowWidth - nWindowHeight) / 2);
                        mView.setRotation(90);
                        mView.invalidate();
                    }
                });

            }

            View view = this.mView.findViewById(R.id.iv_loading);
            AppUtils.getInstance().startLoadingAnimation(view);

            // Code "103" shows a progress bar driven by LOADING_PROGRESS messages, the first 400
            // ms later.
            if ("103".equals(this.mBook.getBookType()))
            {
                this.mProgressBarLoading = (ProgressBar) mView.findViewById(R.id.iv_loading_plane);
                this.mProgressBarLoading.setVisibility(View.VISIBLE);
                this.mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS, LOADING_PROGRESS_DELAY);
            }
        }
        else
        {
            if (this.mCurrentDialog.isShowing())
            {
                return;
            }
        }

        // The loading dialog cannot be cancelled by the user.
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
        if (!TextUtils.isEmpty(message))
        {
            this.dismissCurrentDialog();
            // The toast becomes the tracked dialog so dismissCurrentDialog can close it.
            this.mCurrentDialog = AppUtils2.getInstance().showToast(this, message);
        }
    }

    public void showToastDialog(String message, long delayTime)
    {
        if (!TextUtils.isEmpty(message))
        {
            this.dismissCurrentDialog();
            this.mCurrentDialog = AppUtils2.getInstance().showToast(this, message, delayTime);
        }
    }

    public void showUnlockDialog()
    {
        // Runs unless the unlock dialog is visible; the price comes from the database record or
        // the stored book info, and a free book (price 0) gets no dialog.
        if (this.mUnlockBookDialog == null || (this.mUnlockBookDialog != null && !this.mUnlockBookDialog.isVisible()))
        {
            double price = 0;

            // 首先尝试从DB中恢复
            int unlockType = 0;
            Book book = DatabaseHelper.getInstance(this).getBookByGuid(this.mBook.getGUID());
            if (book != null)
            {
                price = book.getBookPrice();
                unlockType = book.getUnlockType();
            }
            else
            {
                BookInfoStore store = new BookInfoStore();
                ResBookInfo bookInfo = store.loadBookInfo(this, this.mBook.getGUID(), false);
                if (bookInfo != null)
                {
                    price = bookInfo.getBookPrice();
                    unlockType = bookInfo.getUnlockType();
                }
            }

            if (price == 0)
            {
                return;
            }

            Book bookTokens = this.getBook();
            bookTokens.setUnlockType(unlockType);
            bookTokens.setBookPrice(price);

            // The downloader carries the unlock type and price and does not download
            // automatically.
            BookDownloader downloader = new BookDownloader(this, bookTokens);
            downloader.setAutoDownload(false);
            downloader.requestDownload(0);
            downloader.setListener(new BusEventDispatcher.BookListener()
            {
                @Override
                public boolean canHandleUnlock(BookInfo info)
                {
                    // Events for another book are accepted without effect; for this book the scan
                    // restarts, the lock is lifted and curriculum screens hide marks before the
                    // marker count.
                    if (info != null && !TextUtils.equals(info.getGUID(), BaseARActivity.this.getBookGuid()))
                    {
                        return true;
                    }
                    BaseARActivity.this.MsgRestartScan();
                    mLockedPageIndex = -1;
                    if (mOnLineReadFragment != null && mOnLineReadFragment instanceof CurriculumScheduleReadFragment)
                    {
                        ((CurriculumScheduleReadFragment)mOnLineReadFragment).hideMarksBefore(mMarkers.size());
                    }

                    return true;
                }

                @Override
                public void onBookUnlocked(BookInfo info)
                {
                    if (info != null && !TextUtils.equals(info.getGUID(), BaseARActivity.this.getBookGuid()))
                    {
                        return;
                    }
                    BaseARActivity.this.MsgRestartScan();
                }

                @Override
                public void onBookLocked(BookInfo info)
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
        // Invalid paths are ignored before anything is paused or recorded.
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
        // The dialog plays only the action's start-to-end range.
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
            WebsiteViewDialog dialog = new WebsiteViewDialog(context, link, statisticsType);
            dialog.show();
        }
    }

    @Override
    public void showWebsite(Website website)
    {
        this.statisticsHotPointClick("website");

        // Builds the full URL from the book GUID and link; a URL without a dot shows an error
        // toast instead.
        String url = UrlUtils.buildUrl(this.getBookGuid(), website.getLink());

        if (!TextUtils.isEmpty(url))
        {
            AppUtils.getInstance().recordWebsite(this, this.mReadType, false);
            this.stopFaceRecrodVideoIfNeeded(false);
            this.pauseUnity();

            if (url.indexOf(".") == -1)
            {
                this.mCurrentDialog = AppUtils2.getInstance().showToast(this, this.getString(R.string.url_error));
            }
            else
            {
                if (!TextUtils.isEmpty(website.getLinkSource()))
                {
                    Toast.makeText(this, this.getResources().getString(R.string.source_from, website.getLinkSource()), Toast.LENGTH_SHORT).show();
                }

                this.dismissCurrentDialog();
                // Custom websites do not set mActionID, so they are not tracked as read hotspots.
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
            // With a URL lacking a dot no dialog covers Unity, so it is resumed.
            if (uri.indexOf(".") == -1)
            {
                this.mCurrentDialog = AppUtils2.getInstance().showToast(this, this.getString(R.string.url_error));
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

        // Records microphone audio to outputFile as AAC in a 3GPP container with an encoding bit
        // rate of 44100.
        mMediaRecord = new MediaRecorder();
        mMediaRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecord.setAudioEncodingBitRate(44100);
        mMediaRecord.setOutputFile(outputFile);
        mMediaRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try
        {
            mMediaRecord.prepare();
            mMediaRecord.start();
            // On failure false is returned and the recorder stays in mMediaRecord, so
            // stopUGCRecord or releaseUGCRecord still releases it.
            isStarted = true;
        }
        catch(IllegalStateException e){
            Log.e("DreamBook", "startUGCRecord IllegalStateException error");
        }
        catch(IOException e){
            Log.e("DreamBook", "startUGCRecord IOException error");
        }
        return isStarted;
    }

    public void statisticsHotPointClick(String type)
    {
        // Reports hotspot clicks with the page index of the current marker and whether reading is
        // online.
        boolean isOline = this.mReadType == MXRConstant.READ_TYPE.ONLINE ? true : false;
        AnalyticsTracker.getInstance(this).trackHotPointClick(mBook.getGUID(), String.valueOf(this.getMarkerPageIndexByMarkerIndex(this.mCurrentMarkerIndex)), type, isOline, this.getUserID());
    }

    protected abstract void showOffLineReadFragment(FragmentTransaction ft);

    protected abstract void showOnLineReadFragment(FragmentTransaction ft);

    @Override
    public void stopAudio(boolean resetView)
    {
        // Clears the playing state, resets the button offline when asked or Unity's animations
        // online, then releases both players and the clip timer.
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
        if (isContinueReading())
        {
            this.mOffLineReadFragment.onResumeHook();
            return true;
        }
        return false;
    }

    public void stopFaceRecrodVideoIfNeeded(boolean toFaceRecord)
    {
        // Offline only: shows the hidden face-record button again and sets the fragment's
        // face-record visibility.
        if (this.mOffLineReadFragment != null && this.mReadType == MXRConstant.READ_TYPE.OFFLINE)
        {
            if (this.mCurrentFaceRecordView != null)
            {
                this.mCurrentFaceRecordView.setVisibility(View.VISIBLE);
            }
            this.mOffLineReadFragment.setFaceRecordVisible(toFaceRecord);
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
        // Returns whether a recorder existed; stop errors are ignored and the recorder is released
        // either way.
        if (null != mMediaRecord)
        {
            try
            {
                mMediaRecord.stop();
            }
            catch (RuntimeException e)
            {
            }
            finally
            {
                mMediaRecord.release();
                mMediaRecord = null;
            }
            return true;
        }
        return false;
    }

    public void toRightScroll()
    {
        if (this.mOffLineReadFragment != null && this.mReadType == MXRConstant.READ_TYPE.OFFLINE)
        {
            this.mOffLineReadFragment.flipToNext();
        }
    }

    public void updateAlbumView()
    {
        if (this.mOnLineReadFragment != null)
        {
            // Loads the newest screenshot from the folder named after the book.
            this.mOnLineReadFragment.getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + this.getBookName()));
        }
    }
}
