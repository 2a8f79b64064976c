/*
 * Hosts the Unity-rendered AR reading screen: it builds the player view, wires the toolbar,
 * thumbnail strip and album buttons, and switches its behaviour by checking which subclass it is.
 * The hosting BaseARActivity is cast and stored in onAttach, and almost every method calls back
 * into it, so the fragment must be attached before its views are built. Thumbnail clicks resolve a
 * marker tag to a position in mPhotos, highlight that strip item and forward the choice to the
 * activity. The album button shows the newest screenshot or video frame found in the book's
 * screenshot folder, and setPageNav opens and closes reading records per page.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aipai.recnow.RecNow;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.view.dialog.ImageShowDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mcl.IMXRCameraListener;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Also the camera listener while its view exists, and the click handler for most toolbar and help
 * views; subclasses get extra behaviour through instanceof checks in the shared methods.
 */
public class OnLineReadFragment extends Fragment implements
		OnClickListener, IMXRCameraListener {
	protected BaseARActivity mContext = null;
	private UnityLayer mUnityPlayer = null;
	private long mClickTime = 0;
	/**
	 * Milliseconds that initUnitySucceed waits before revealing the views.
	 */
	private final int LOADING_DELAY = 100;

	protected View mARHeadView = null;// 顶部ar标签
	protected View mARBottomView = null;
	protected boolean mFlag = true;

	protected Button mMultiView = null;// 多模型显示按钮

	protected View mFuWeiView = null;
	protected View mFuWeiHelpView = null;// 复位帮助
	protected View mAlbumHelpView = null;// 相册帮助

	protected ViewGroup mRootView = null;

	protected boolean mFirstAccess = true;

	protected View mShareView = null;
	protected View mCameraView = null;

	protected ImageView mAlbumView = null;// 相册
	protected ImageView mHasAlbumView = null;
	/**
	 * True while the fragment is paused or hidden, set in onPause and in onHiddenChanged.
	 */
	protected boolean mIsHiddenOrPause = false;

	/**
	 * Cleared in onCreateView and set by initUnitySucceed, so callers can tell whether Unity has
	 * reported a successful start for this view.
	 */
	protected boolean mIsUnityCallSucceed = false;

	private int mPhotoHeight = 0;
	private int mPhotoDividerWidth = 0;
	/**
	 * Taken from the first thumbnail that has a bitmap and never overwritten once nonzero.
	 */
	protected int mPhotosHSVPerWidth = 0;// 每个item所占位置的宽度
	/**
	 * Position in mPhotos of the selected thumbnail; -1 means none, and clickDefaultButton3D
	 * ignores a click on the position already stored here.
	 */
	protected int mCurrentImageIndex = -1;

	/**
	 * view fields
	 */
	protected TextView mCurrentPhotoView = null;
	private IOnLineListener mIOnLineListener = null;

	/**
	 * data fields
	 */
	protected List<CustomBitmap> mPhotos = null;
	protected LinearLayout mPhotosLL = null;
	protected Timer mNavTimer = null;
	public boolean isModelShowing = false;// 表示当前模型是否在显示中
	/**
	 * Only ever set to true in initUnitySucceed, so once the 360 scene is shown the guide tip and
	 * head view stay skipped on later calls.
	 */
	private boolean isPanorama = false;// 表示当前是否进入了全景模式
	private long mCurrentTime = 0l;
	/**
	 * Marker value of the page whose reading record is open, as stored by setPageNav; -1 before
	 * any page has been recorded.
	 */
	public int mCurrentPageIndex = -1;// 当前页码index

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = (BaseARActivity) activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has no UI, so none of the setup below runs.
		if (container == null) {
			return null;
		}
		// The thumbnail height and divider must be read before loadImages, because createImageView
		// sizes each item from them.
		mPhotoHeight = (int) mContext.getResources().getDimension(R.dimen.hsv_photos_height_new);
		mPhotoDividerWidth = (int) mContext.getResources().getDimension(R.dimen.hsv_photos_divider_width);

		// initARView runs before initView, so the Unity player view is in the root layout before
		// the toolbar views are looked up.
		this.initARView();
		this.initView();
		this.loadImages();
		// When the activity has a 360 scene action, the online marker loading message is not sent
		// from here.
		if (!mContext.has360SceneAction) {
			mContext.MsgOnLineAndLoadBookMarker();
		}
		this.mContext.setStarState();
		this.mFirstAccess = true;
		// Registered here and cleared in onDestroyView, so camera failures reach this fragment
		// only while its view exists.
		mclCamera.getInstance(this.mContext).setListener(this);
		mContext.enableCameraAutoFocus(true);
		this.mIsUnityCallSucceed = false;
		return this.mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		this.mIsHiddenOrPause = false;
		// Unity is paused and resumed with the fragment only in online reading mode.
		if (this.mUnityPlayer != null&&mContext.isOnlineRead()) {
		    this.mUnityPlayer.resume();
		}
		super.onResume();
	}// onResume

	public void onPause() {
		this.mIsHiddenOrPause = true;
		if (this.mUnityPlayer != null&&mContext.isOnlineRead()) {
		    this.mUnityPlayer.pause();
		} 
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Autofocus is turned on in onCreateView and off here, so it stays active only while the
		// view exists.
		this.mContext.enableCameraAutoFocus(false);
		// Pairs with registering the camera listener in onCreateView.
		mclCamera.getInstance(this.mContext).setListener(null);
		super.onDestroyView();
	}

	public void onHiddenChanged(boolean hidden) {
		// Hiding pauses Unity and releases the camera if it is running; showing again resumes
		// Unity and restarts the camera unless the activity is in offline reading.
		if (hidden) {
			mIsHiddenOrPause = true;
			this.mUnityPlayer.pause();
			if (mclCamera.isCameraWorking()) {
				mclCamera.getInstance(this.mContext).Release();
			}
		} else {
			mIsHiddenOrPause = false;
			this.mUnityPlayer.resume();
			if (!mclCamera.isCameraWorking()&&mContext.getReadType()!=MXRConstant.READ_TYPE.OFFLINE) {
				mclCamera.getInstance(this.mContext).Start();
			}
			// After a 4D model click the share button is re-enabled, and the online view stays
			// disabled only when that click came from offline 4D.
			if (mContext.isClickModel4D()) {
				this.setShareViewEnabled(true);
				if (this.mIOnLineListener != null) {
					if (mContext.isOffLine4DClick()) {
						this.mIOnLineListener.setOnLineViewEnable(false);
					} else {
						this.mIOnLineListener.setOnLineViewEnable(true);
					}
				}
			} else {
				if (this.mIOnLineListener != null) {
					this.mIOnLineListener.setOnLineViewEnable(true);
				}
			}
		}
		super.onHiddenChanged(hidden);
	}

	public void hideOperatinView() {
		this.mARBottomView.setVisibility(View.GONE);
		this.isModelShowing = false;
	}

	public void setIOnLineListener(IOnLineListener mIOnLineListener) {
		this.mIOnLineListener = mIOnLineListener;
	}

	private void initARView() {
		mUnityPlayer = new UnityLayer(mContext);
		// Both settings have defaults: a missing "hide_status_bar" means full screen, and a
		// missing "gles_mode" means mode 1.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		mRootView.addView(playerView);
		playerView.requestFocus();
		mUnityPlayer.windowFocusChanged(true);

		// The RecNow library is initialised only on ARM CPUs; its init callback ignores the result
		// code.
		if (AppUtils.getInstance().isArmCpu()) {
			initRecNow();
		}
	}

	private void initRecNow() {
		RecNow.initializeWithApplication(this.mContext.getApplication(), new RecNow.OnInitListener() {
			@Override
			public void onInit(int arg0) {
			}
		});
	}

	/**
	 * 初始化view
	 */
	@SuppressLint("InflateParams")
	private void initView() {
		// The listener gets the chance to build its own online views before this fragment looks up
		// its shared ones.
		if (this.mIOnLineListener != null) {
			this.mIOnLineListener.initOnLineView();
		}

		/**
		 * 添加ar界面上相册图片显示
		 */
		mAlbumView = (ImageView) mRootView.findViewById(R.id.iv_album);
		mHasAlbumView = (ImageView) mRootView.findViewById(R.id.iv_has_album);
		mHasAlbumView.setOnClickListener(this);

		mCameraView = mRootView.findViewById(R.id.iv_camera);
		mShareView = mRootView.findViewById(R.id.iv_share);
		// Share and camera clicks go to the activity, not to this fragment's onClick.
		mShareView.setOnClickListener(mContext);

		/**
		 * 四维卡片显示相机按钮
		 */
		if (this instanceof Card4DRocketOnlineReadFragment) {
			// The camera button is made visible only for the 4D card subclass; all other
			// subclasses keep the layout's default visibility.
			this.mCameraView.setVisibility(View.VISIBLE);
		}

		mCameraView.setOnClickListener(mContext);

		mMultiView = (Button) mRootView.findViewById(R.id.btn_multi_view);
		mMultiView.setOnClickListener(this);
		mMultiView.setVisibility(View.GONE);

		// 重置模型姿态
		mFuWeiView = mRootView.findViewById(R.id.iv_fuwei);
		mFuWeiView.setOnClickListener(this);

		// 复位和相册帮助界面设置
		mFuWeiHelpView = mRootView.findViewById(R.id.iv_fuwei_help);
		mAlbumHelpView = mRootView.findViewById(R.id.iv_album_help);
		mFuWeiHelpView.setOnClickListener(this);
		mAlbumHelpView.setOnClickListener(this);

		// 顶部工具栏显示
		mARHeadView = mRootView.findViewById(R.id.fl_ar_head);
		mARBottomView = mRootView.findViewById(R.id.ll_footer_view);
		mARHeadView.setVisibility(View.VISIBLE);
		// The folder is named after the book under the screenshot path; if it is missing it is
		// only created, since an empty folder has no image to show.
		File file = new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName());
		
		if (!TextUtils.isEmpty(mContext.getBookName())) {
			AppUtils.getInstance().setUserName(mContext, mContext.getBookName());
		}
		if (!file.exists()) {
			file.mkdirs();
		}else{
		getNewestBitmap(file);}
	}

	/* (non-Javadoc)
	 * @see com.syviria.mcl.IMXRCameraListener#onCameraOpenFailed(java.lang.String)
	 */
	@Override
	public void onCameraOpenFailed(String msg) {
		// fragment未添加时不弹窗
		if(!isAdded()){
			// Not being added means there is no screen to show a dialog on, so the failure is
			// ignored.
			return ;
		}
		// 离线阅读时不提示
		if(mContext.getReadType()==MXRConstant.READ_TYPE.OFFLINE){
			return ;
		}
		// Detaching the listener first means later failures during this view's life do not raise
		// the dialog again.
		mclCamera.getInstance(mContext).setListener(null);
		mContext.showCameraOpenFailedDialog();
	}

	@Override
	public void onCameraOpenCompleted() {
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// 防止用户点击太快
		if (System.currentTimeMillis() - mClickTime < 800) {
			return;
		}
		// Any click that arrives less than 800 ms after the last accepted one was dropped above;
		// only accepted clicks move this timestamp.
		mClickTime = System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.btn_multi_view:
			mContext.MsgMultiViewSwitchEvent();
			break;
		case R.id.iv_fuwei:
			mContext.MsgResetModelPosAndScale();
			break;
		case R.id.iv_fuwei_help:
			// The reset help is one-time: after it is closed, the left-side help is shown once for
			// the three subclasses listed, and the stored flag is cleared so it does not show
			// again.
			this.mFuWeiHelpView.setVisibility(View.GONE);
			if (this instanceof CurriculumScheduleReadFragment) {
				if (AppUtils.getInstance().isOnlineLeft(mContext)) {
					AppUtils.getInstance().saveOnlineLeft(mContext, false);
					((CurriculumScheduleReadFragment) this).showLeftHelp();
				}
			} else if (this instanceof Card4DRocketOnlineReadFragment) {
				if (AppUtils.getInstance().isOnlineLeft(mContext)) {
					AppUtils.getInstance().saveOnlineLeft(mContext, false);
					((Card4DRocketOnlineReadFragment) this).showLeftHelp();
				}
			} else if (this instanceof HandDrawBookOnLineReadFragment) {
				if (AppUtils.getInstance().isOnlineLeft(mContext)) {
					AppUtils.getInstance().saveOnlineLeft(mContext, false);
					((HandDrawBookOnLineReadFragment) this).showLeftHelp();
				}
			}
			break;
		case R.id.iv_album_help:
			// Closing the album help leads into the reset help, but only while the default-set
			// flag is still stored; the flag is cleared on the way.
			this.mAlbumHelpView.setVisibility(View.GONE);
			if (AppUtils.getInstance().isDefaultSet(mContext)) {
				AppUtils.getInstance().saveBooleanFlag(mContext, false);
				this.mFuWeiHelpView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.iv_mark_bg:
			if (this instanceof Card4DRocketOnlineReadFragment) {
				// For 4D cards the toast text depends on the environment prompt type "0" or "1";
				// any other value shows nothing.
				Environment mEnv = BookResourceParser.getInstance().getEnvironment();
				String promptType = mEnv.getPromptType();
				if ("0".equals(promptType)) {
					mContext.showToastDialog(getString(R.string.need_scan_activate_message), 2000);
				} else if ("1".equals(promptType)) {
					mContext.showToastDialog(getString(R.string.need_scan_pattern), 2000);
				}
			} else if (this instanceof CurriculumScheduleReadFragment) {
				((CurriculumScheduleReadFragment) this).showCollectToast();
			}
			break;
		case R.id.iv_has_album:
			// Lists the same per-book screenshot folder used by initView; with no files the dialog
			// is not opened.
			ArrayList<String> strs = AppContextHolder.getFilePaths(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName());
			if (strs.size() <= 0) {
				return;
			}
			ImageShowDialog dialog = new ImageShowDialog();
			dialog.setDismissListener(new ImageShowDialog.DismissListener() {

				@Override
				public void onDismissed() {
					// Refreshing the album thumbnail on dismiss keeps the button current if
					// pictures were removed in the dialog.
					getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
				}
			});
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("image_url", strs);
			dialog.setArguments(bundle);
			dialog.show(this.mContext.getFragmentManager(), "imageDialog");
			break;
		default:
			break;
		}
	}

	public void resetView() {

		this.setShareViewEnabled(false);
	}

	/**
	 * 停止在线计时器
	 */
	public void resetUnityCallSucceed() {
		// Despite its name, only stops the listener's online timer; mIsUnityCallSucceed is left
		// unchanged.
		if (this.mIOnLineListener != null) {
			this.mIOnLineListener.stopOnLineTimer();
		}
	}

	public void stopTimer() {
		if (mNavTimer != null) {
			mNavTimer.cancel();
			this.mNavTimer = null;
		}
	}

	public void setShareViewEnabled(boolean enable) {
		if (this.mShareView == null) {
			return;
		}
		// Disabled state dims the button to 30% opacity as well as blocking clicks.
		if (enable) {
			this.mShareView.setAlpha(1.0f);
			this.mShareView.setEnabled(true);
		} else {
			this.mShareView.setAlpha(0.3f);
			this.mShareView.setEnabled(false);
		}
	}

	public boolean isUnityCallSucceed() {
		return this.mIsUnityCallSucceed;
	}

	public void initUnitySucceed(final boolean showModelDetail, final int markerIndex) {
		// The flag is set at once, but the views are only revealed LOADING_DELAY ms later on the
		// UI thread through the root view's queue.
		this.mIsUnityCallSucceed = true;
		this.mRootView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// With a 360 scene action the loading dialog stays up here; the 360 branch below
				// runs only if canGo360Scene is also set.
				if (!mContext.has360SceneAction) {
					mContext.dismissCurrentDialog();
				}
				mContext.getRootView().setVisibility(View.VISIBLE);
				mRootView.setVisibility(View.VISIBLE);
				if (mContext.isHandDrawBook()) {
					mContext.showARHintView(true, false);
				}
				// Branch order matters: a model-detail request wins over the course-schedule case,
				// which wins over the 360 scene; otherwise the loading dialog is just dismissed.
				if (showModelDetail) {
					mCurrentImageIndex = markerIndex;
					mContext.setPageNavByMarkerIndex(markerIndex);
					mContext.MsgShow4DModelDetailEvent(null);
				} else if (OnLineReadFragment.this instanceof CurriculumScheduleReadFragment) {
					setPageNavByMarkerIndex(mCurrentImageIndex);
					((CurriculumScheduleReadFragment) OnLineReadFragment.this).checkCourseUnlock();
				} else if (mContext.canGo360Scene) {
					// Entering the 360 scene sets isPanorama, which suppresses the guide tip and
					// head view below.
					mContext.MsgShow360Secne();
					isPanorama = true;
				} else {
					mContext.dismissCurrentDialog();
				}
				Environment environment = BookResourceParser.getInstance().getEnvironment();
				// The guide tip is skipped in panorama mode and when the environment's model
				// switching value is "3".
				if (!isPanorama && !environment.getModelSwitching().equals("3")) {
					mContext.MsgShowGuideUITip();
				}
				if (!isPanorama) {
					setARHeadViewVisible(true, false);
				}
				mContext.MsgActiveStartPage();
			}
		}, LOADING_DELAY);
	}

	public void stopRecordVideo() {
	}

	public void setARHeadViewVisible(boolean show, boolean needAnimation) {
	}

	public void setARHeadView() {
	}

	public void loadImages() {
		// The photo list is always refreshed from the activity, even when there is no strip to
		// fill yet.
		this.mPhotos = mContext.getPhotos();
		// Without a strip container nothing is drawn; mPhotosLL is not assigned in this class.
		if (this.mPhotosLL == null) {
			return;
		}
		if (this.mPhotos != null && this.mPhotos.size() > 0) {
			for (int i = 0; i < this.mPhotos.size(); i++) {
				CustomBitmap bitmap = this.mPhotos.get(i);
				// Photos whose page index is "-1" are kept in mPhotos but get no thumbnail.
				if ("-1".equals(bitmap.getPageIndex())) {
					continue;
				}
				this.mPhotosLL.addView(this.createImageView(bitmap));
			}
		}
	}
	
	
	@SuppressLint("InflateParams")
	private View createImageView(CustomBitmap bitmap) {
		View all = LayoutInflater.from(mContext).inflate(R.layout.online_photo_item, null);

		ImageView imageView = (ImageView) all.findViewById(R.id.iv_photo_content);
		TextView textView = (TextView) all.findViewById(R.id.tv_photo_selected);

		if ((this instanceof Card4DRocketOnlineReadFragment) || (this instanceof CurriculumScheduleReadFragment)) {
			// The marker overlay is tagged with the marker index so the iv_mark_bg case in onClick
			// can be reached from it; it is shown for course schedules, and for 4D cards except
			// page "1", unless the book JSON already has the flag for that page.
			ImageView nomalImageView = (ImageView) all.findViewById(R.id.iv_mark_bg);
			//为了点击图片位置
			nomalImageView.setTag(bitmap.getMarkerIndex());
			if (BookJsonBuilder.getInstance().isFlagSet(mContext.getGUID(), bitmap.getPageIndex())) {

			} else if((this instanceof Card4DRocketOnlineReadFragment && !"1".equals(bitmap.getPageIndex()))
					|| (this instanceof CurriculumScheduleReadFragment)){
				nomalImageView.setVisibility(View.VISIBLE);

			}

			nomalImageView.setOnClickListener(this);
		}

		textView.setText(bitmap.getPageIndex());
		Bitmap bitmap2 = bitmap.getBitmap();
		
		// Without a bitmap the item keeps the layout's default size and no image, but still gets
		// its page label and click handler.
		if (bitmap2 != null) {
			/**
			 * 按缩略图高度等比计算宽度
			 */

			float mPhotoSpacePerHeight = (float) this.mPhotoHeight
					/ (float) bitmap2.getHeight();
			// Width is scaled to keep the bitmap's aspect ratio at the fixed strip height; for
			// example a 120 px strip and a 240 px tall, 320 px wide bitmap give 0.5 × 320 = 160
			// px, and the item is then 160 plus the divider width.
			int photoLL = (int) (mPhotoSpacePerHeight * (float) bitmap2.getWidth());

			// Only the first sized thumbnail sets the per-item width, so the value stays fixed
			// once nonzero.
			if (this.mPhotosHSVPerWidth == 0) {
				this.mPhotosHSVPerWidth = photoLL;
			}

			// FrameLayout params are used and the height matches the parent, so every item fills
			// the strip height.
			FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(photoLL + mPhotoDividerWidth, FrameLayout.LayoutParams.MATCH_PARENT);

			all.setLayoutParams(imageViewLayoutParams);
			imageView.setImageBitmap(bitmap2);
		}
		imageView.setTag(bitmap.getMarkerIndex());
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止点击太快
				if (Math.abs(System.currentTimeMillis() - mCurrentTime) < 1000) {
					// Taps less than one second apart are ignored; abs also covers a clock that
					// moved backwards.
					return;
				}
				mCurrentTime = System.currentTimeMillis();
				String curTag = v.getTag().toString();
				// Only a numeric tag is treated as a marker index.
				if (!TextUtils.isDigitsOnly(curTag)) {
					return;
				}
				if (mPhotos == null || mPhotos.size() <= 0) {
					return;
				}
				int currentPageIndex = 0;
				int tagInt = Integer.parseInt(curTag);
				Iterator<CustomBitmap> its = mPhotos.iterator();
				// Counts photos until one with the tapped marker index is found, so the result is
				// a list position, not a marker; for markers 3, 5, 7 a tap on marker 5 gives
				// position 1.
				while (its.hasNext() && its.next().getMarkerIndex() != tagInt) {
					currentPageIndex++;
				}
				// If no photo matches, the count equals the list size and the click is ignored.
				if (currentPageIndex < mPhotos.size()) {
					clickDefaultButton3D(currentPageIndex);
				}

			}
		});
		return all;
	}

	/**
	 * 显示底部操作栏及帮助引导
	 */
	public void showOperatinView() {

		if (this.mARBottomView != null) {
			this.mARBottomView.setVisibility(View.VISIBLE);
			// Three one-time checks run in order: the scan help when album and left flags are
			// clear and scan is enabled, then the left help when only the album flag is clear,
			// then the album help; each clears its flag before acting.
			if (!AppUtils.getInstance().isAlbumEnabled(mContext) && !AppUtils.getInstance().isOnlineLeft(mContext)
					&& AppUtils.getInstance().isOnlineScanEnabled(mContext)) {
				AppUtils.getInstance().saveOnlineScan(mContext, false);
				if (this instanceof HandDrawBookOnLineReadFragment) {
					((HandDrawBookOnLineReadFragment) this).showScanHelp();
					((HandDrawBookOnLineReadFragment) this).openGallery();
				}
			}
			if (!AppUtils.getInstance().isAlbumEnabled(mContext) && AppUtils.getInstance().isOnlineLeft(mContext)) {
				AppUtils.getInstance().saveOnlineLeft(mContext, false);
				if (this instanceof HandDrawBookOnLineReadFragment) {
					((HandDrawBookOnLineReadFragment) this).showLeftHelp();
					((HandDrawBookOnLineReadFragment) this).openGallery();
				} else if (this instanceof Card4DRocketOnlineReadFragment) {
					((Card4DRocketOnlineReadFragment) this).showLeftHelp();
					((Card4DRocketOnlineReadFragment) this).refreshPhotoStrip();
				}
			}
			if (AppUtils.getInstance().isAlbumEnabled(mContext)) {
				AppUtils.getInstance().saveAlbumFlag(mContext, false);
				if ((this instanceof Card4DRocketOnlineReadFragment)) {
					((Card4DRocketOnlineReadFragment) this).refreshPhotoStrip();
				} else if ((this instanceof HandDrawBookOnLineReadFragment)) {
					((HandDrawBookOnLineReadFragment) this).openGallery();
				} else if ((this instanceof CurriculumScheduleReadFragment)) {
					((CurriculumScheduleReadFragment) this).hideHelper();
				} else if ((this instanceof NormalBookOnLineReadFragment)) {
					// Normal books show their own album help and return here, which also leaves
					// isModelShowing unchanged.
					this.mAlbumHelpView.setVisibility(View.GONE);
					this.mFuWeiHelpView.setVisibility(View.GONE);
					((NormalBookOnLineReadFragment) this).showAlbumHelp();
					return;
				}
				// Posting delays showing the album help until the view's pending layout work has
				// run.
				this.mAlbumHelpView.post(new Runnable() {

					@Override
					public void run() {
						mAlbumHelpView.setVisibility(View.VISIBLE);

					}
				});
			}
		}
		// Set even when there is no bottom bar to show.
		this.isModelShowing = true;

	}

	/**
	 * 在线阅读模式 顶部栏的显示，同时隐藏底部栏
	 */
	public void setOnlineHeadVisibility(boolean isNarrowModel2D, boolean isNarrowModel3D) {
		// The head bar shows only for the narrow 3D mode without narrow 2D; the bottom bar is
		// hidden in every case.
		if (isNarrowModel3D && !isNarrowModel2D) {
			this.mARHeadView.setVisibility(View.VISIBLE);
		} else {
			this.mARHeadView.setVisibility(View.GONE);
		}
		this.mARBottomView.setVisibility(View.GONE);
	}

	public UnityLayer getUnityPlayer() {
		return mUnityPlayer;
	}

	public void setMultiViewVisible(boolean visible) {
		if (mMultiView != null) {
			this.mMultiView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setMultiViewText(int modelSize) {

		// 显示当前实景内模型数量
		if (this.mMultiView != null) {
			// The count is formatted into the string resource, and setting the text also makes the
			// button visible.
			this.mMultiView.setText(getString(R.string.multi_view_message, modelSize));
			if (this.mMultiView.getVisibility() != View.VISIBLE) {
				this.mMultiView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 用最新的截图刷新相册按钮
	 * 
	 * @param imgf 截图目录
	 */
	public void getNewestBitmap(File imgf) {
		// 默认图片
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_album);

		// 最新截图
		Bitmap bitmapMax = null;

		ArrayList<Long> sortList = new ArrayList<Long>();
		File[] scanShots = imgf.listFiles();
		// Without the album view nothing changes; an unreadable folder (null listing) falls
		// through to the default icon.
		if (this.mAlbumView != null) {
			if (scanShots != null) {
				bitmapMax = getFirstBitmap(sortList, scanShots);// 最新拍摄的图片
				if (bitmapMax != null) {
					bitmap = bitmapMax;
					// 底部相册图标显示
					this.mAlbumView.setVisibility(View.GONE);
					this.mHasAlbumView.setVisibility(View.VISIBLE);
					this.mHasAlbumView.setImageBitmap(bitmap);
					this.mAlbumView.setClickable(true);
					return;
				}
			}
			// 没有截图时显示默认相册图标
			this.mAlbumView.setVisibility(View.VISIBLE);
			// No usable screenshot: the plain album icon is shown and made unclickable.
			this.mHasAlbumView.setVisibility(View.GONE);
			this.mAlbumView.setClickable(false);
		}
	}

	private Bitmap getFirstBitmap(List<Long> sortList, File[] scanShots) {
		String imgPath = null;
		// 遍历相册文件中照片的时间
		for (File file : scanShots) {
			// imgPath ends with the separator and is overwritten on every file, so it holds the
			// folder of the last file listed; all files come from one folder.
			String curBitmapPath = file.getAbsolutePath();
			imgPath = curBitmapPath.substring(0, curBitmapPath.lastIndexOf("/") + 1);
			String fileName = curBitmapPath.substring(curBitmapPath.lastIndexOf("/") + 1, curBitmapPath.length());
			// Drops the last four characters, which removes a ".jpg" or ".mp4" extension before
			// the format check.
			fileName = fileName.substring(0, fileName.length() - 4);
			// Only names that pass the format check and end in .jpg or .mp4 are collected; all
			// other files are ignored.
			if (AppUtils2.getInstance().isFileNameFormat(fileName)) {
				if (curBitmapPath.endsWith(".jpg")) {
					addMaxTimeToList(sortList, curBitmapPath, ".jpg");

				} else if (curBitmapPath.endsWith(".mp4")) {
					addMaxTimeToList(sortList, curBitmapPath, ".mp4");
				}
			}
		}
		// Nothing matched, so the caller falls back to the default icon.
		if (sortList.size() == 0) {
			return null;
		}
		// 比较哪个时间最大即是最新拍摄的照片
		String maxTime = String.valueOf(Collections.max(sortList));
		// The largest time value is split back into the file name by putting an underscore after
		// its first eight digits; 11112222333444 becomes "11112222_333444".
		String maxPhotoName = maxTime.substring(0, 8) + "_" + maxTime.substring(8, maxTime.length());
		// The first file whose path contains that name decides the result: a jpg is decoded
		// directly and an mp4 gives one frame from the video.
		for (File file : scanShots) {
			String curBitmapPath = file.getAbsolutePath();
			if (curBitmapPath.endsWith(".jpg") && curBitmapPath.contains(maxPhotoName)) {
				return BitmapFactory.decodeFile(imgPath + maxPhotoName + ".jpg");
			} else if (curBitmapPath.endsWith(".mp4") && curBitmapPath.contains(maxPhotoName)) {
				String photoPath = imgPath + maxPhotoName + ".mp4";
				// The retriever is released in finally whether or not reading the frame succeeds;
				// a release failure is only printed.
				MediaMetadataRetriever media = new MediaMetadataRetriever();
				try {
					media.setDataSource(photoPath);
					return media.getFrameAtTime();
				} finally {
					try {
						media.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 从文件名中解析拍摄时间并加入列表
	 * 
	 * @param sortList
	 * @param curBitmapPath
	 * @param type
	 */
	private void addMaxTimeToList(List<Long> sortList, String curBitmapPath, String type) {
		// Takes the name after the last slash and cuts it at the extension, for example
		// "11112222_333444.mp4" becomes "11112222_333444".
		String fileName = curBitmapPath.substring(curBitmapPath.lastIndexOf("/") + 1, curBitmapPath.length());
		fileName = fileName.substring(0, fileName.indexOf(type));
		// Only the first underscore is removed, giving "11112222333444" from the example above.
		String maxTime = fileName.substring(0, fileName.indexOf("_"))
				+ fileName.substring(fileName.indexOf("_") + 1, fileName.length());
		// A name that is not all digits once the underscore is removed makes Long.valueOf throw
		// NumberFormatException.
		sortList.add(Long.valueOf(maxTime));
	}

	protected boolean setPageNavByMarkerIndex(int markerIndex) {
		if (this.mPhotosLL != null) {
			int position = markerIndex;
			// In landscape the strip is in reverse order; with five photos, marker 1 maps to child
			// 5 - 1 - 1 = 3.
			if (this.mContext.isLandscape()) {
				// 如果处于横屏模式，则要做翻转操作。
				position = this.mPhotos.size() - markerIndex - 1;
			}
			ViewGroup curImagePar = (ViewGroup) this.mPhotosLL.getChildAt(position);
			// The previous selection loses its pressed label background and its frame before the
			// new one is marked.
			if ((this.mCurrentPhotoView != null)) {
				mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
				ViewGroup parent = (ViewGroup) mCurrentPhotoView.getParent();
				View backGroupView = parent.findViewById(R.id.iv_line_frame);
				backGroupView.setVisibility(View.GONE);
			}
			// An index past the end gives no child, so nothing is highlighted, yet the activity is
			// still told below.
			if ((curImagePar != null) && (curImagePar.getChildCount() > 0)) {
				mCurrentPhotoView = (TextView) curImagePar.findViewById(R.id.tv_photo_selected);
				mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
				View backGroupView = curImagePar.findViewById(R.id.iv_line_frame);
				backGroupView.setVisibility(View.VISIBLE);
			}

		}
		// Always forwarded to the activity and always returns true, so clickDefaultButton3D always
		// goes on to its activity call.
		this.mContext.setPageNavByMarkerIndex(markerIndex);
		return true;
	}

	protected void clickDefaultButton3D(int currentImageIndex) {
		// A repeat tap on the current position does nothing, so the activity state is not reset
		// twice.
		if (mCurrentImageIndex == currentImageIndex) {
			return;
		}
		mCurrentImageIndex = currentImageIndex;
		// Activity state is reset before the new selection is highlighted and sent to Unity.
		this.mContext.resetState();
		boolean result = this.setPageNavByMarkerIndex(currentImageIndex);
		if (result) {
			if (this.mMultiView != null) {
				// 隐藏右上角模型数量显示
				this.mMultiView.setVisibility(View.GONE);
			}
			// The multi-model count is hidden first because it belongs to the previously selected
			// model.
			this.mContext.clickDefaultButton3D(currentImageIndex);
		}
	}

	public void setPageNav(int pageIndexFloat, ArrayList<Integer> markerIndexList) {
		// pageIndexFloat indexes markerIndexList; a negative value leaves records and
		// mCurrentPageIndex unchanged.
		if (pageIndexFloat >= 0) {
			if (this instanceof HandDrawBookOnLineReadFragment) {
				// Hand-drawn books close the old record only when the page changes from an already
				// recorded page.
				if (mCurrentPageIndex != markerIndexList.get(pageIndexFloat) && mCurrentPageIndex != -1) {
					// 四维手绘
					CollectionManager.getInstance().endPageRecord(this.mContext.getGUID());
				}
				// While mCurrentPageIndex is still -1, hand-drawn books return before starting a
				// record or storing the page.
				if (mCurrentPageIndex == -1) {// 手绘首次进入
					return;
				}
				CollectionManager.getInstance().startPageRecord(this.mContext.getGUID(), markerIndexList.get(pageIndexFloat).intValue());
			} else if (this instanceof CurriculumScheduleReadFragment) {
				// For course schedules and 4D cards the first visit starts a record without ending
				// one and clears the first-in flag; later visits end and restart the record only
				// when the page changes.
				if (!AppUtils2.getInstance().isBookFirstIn(this.mContext)) {
					// 课程表
					if (mCurrentPageIndex != markerIndexList.get(pageIndexFloat)) {
						CollectionManager.getInstance().endPageRecord(this.mContext.getGUID());
						CollectionManager.getInstance().startPageRecord(this.mContext.getGUID(), markerIndexList.get(pageIndexFloat));
					}
				} else {
					// 课程表首次进入
					CollectionManager.getInstance().startPageRecord(this.mContext.getGUID(), markerIndexList.get(pageIndexFloat));
					AppUtils2.getInstance().setBookFirstIn(this.mContext, false);
				}
			} else if (this instanceof Card4DRocketOnlineReadFragment) {
				if (!AppUtils2.getInstance().isBookFirstIn(this.mContext)) {
					// 四维卡片
					if (mCurrentPageIndex != markerIndexList.get(pageIndexFloat)) {
						CollectionManager.getInstance().endPageRecord(this.mContext.getGUID());
						CollectionManager.getInstance().startPageRecord(this.mContext.getGUID(), markerIndexList.get(pageIndexFloat));
					}
				} else {
					// 四维卡片首次进入
					CollectionManager.getInstance().startPageRecord(this.mContext.getGUID(), markerIndexList.get(pageIndexFloat));
					AppUtils2.getInstance().setBookFirstIn(this.mContext, false);
				}
			} else if (this instanceof ColorEggBookOnLineReadFragment) {
				// 三维书籍
				CollectionManager.getInstance().startPageRecord(this.mContext.getGUID(), 1);
				// Color-egg books always start a record for page 1 and do not store the current
				// page.
				return;
			} else {
				// 二维书籍
				return;
			}
			// Reached only by the hand-drawn, course schedule and 4D card branches.
			mCurrentPageIndex = markerIndexList.get(pageIndexFloat);
		}
	}

	public void hideARHintView() {

	}

	public void setARHintView(Bitmap b, boolean mIsTrack, boolean needAnimation) {

	}

	public void setImageIndex4Active() {

	}

	public void setImageIndex4Inactive() {

	}

	public void setTrackState(boolean trackState) {
		// The first tracking update after the view is created dismisses the loading dialog once;
		// later updates only pass on the state.
		if (mFirstAccess) {
			this.mFirstAccess = false;
			this.mContext.dismissCurrentDialog();
		}
		if (trackState) {
			if (this.mIOnLineListener != null) {
				this.mIOnLineListener.setOnLineTrackState(true);
			}
		} else {
			if (this.mIOnLineListener != null) {
				this.mIOnLineListener.setOnLineTrackState(false);
			}
		}

		// Any tracking update, found or lost, enables sharing.
		this.setShareViewEnabled(true);
	}

}
