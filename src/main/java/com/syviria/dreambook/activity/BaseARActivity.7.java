package com.syviria.dreambook.activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.IntegerPair;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.service.DataCollectionService;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.OperaTextPopup;
import com.syviria.mal.AccessControl;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OneClickListener {

	protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
	protected OnLineReadFragment mOnLineReadFragment = null;
	protected OffLineReadFragment mOffLineReadFragment = null;
	protected FragmentManager mFragmentManager = null;

	protected List<CustomBitmap> mPhotos = null;
	protected ArrayList<Marker> mMarkers = null;

	protected String mBookPath = null;
	protected Book mBook = null;
	protected HashMap<String,BaseEvent> mEvents = null;

	private MediaPlayer mMediaPlayer = null;
	private boolean mIsPlayingAudio = false;
	protected View mRootView;
	private int mImagePadding;
	private int mShowUgcHelp;
	private int mDefaultButtonSize;

	protected boolean mIsOrientation;

	private boolean mIsStop;
	
	protected MXRConstant.BOOK_TYPE mBookType ;
	protected MXRConstant.MODEL_TYPE mModelType;
	private boolean mIsFirstAudio;
	private String mResourceParentPath;
	private String panoramaPath;
	private BookInfoStore mMxrFileListManager;
	private boolean mIsNeedInactive;
	private String mUserID;

	private ArrayList<String> mCurrentEventIDs = null;

	private MXRConstant.RETURN_TYPE mReturnType;
	private boolean mIsARMv7CPU;
	private boolean mIsIntelCPU;
	private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType; 
	private boolean mIsDiyBook;
	protected long mStartReadingTime;
	
	private List<PageMarker> mPageMarkers;
	private boolean mIsBackCamera;
	private Handler mHandler;
	
	private boolean isSpcBook;
	
	public int mCustomBookScanList;// 定制识别次数
	private OperaTextPopup mSharePopup;
	
	
	/**
     * Get current marker's path
     */
    public String getMarkerPathByIndex(int markerIndex) {
    	// Builds bookPath + separator + markerID + separator, with a trailing separator. For
    	// example "/books/abc" and marker "m1" give "/books/abc/m1/". Returns null when no marker
    	// matches the index; callers then skip their work.
    	Marker marker = getMarkerByIndex(markerIndex);
    	if (marker != null) {
    		return mBookPath + File.separator + marker.getMarkerID() + File.separator;
    	}
        
        return null;
    }
    
    public ArrayList<Marker> getMarkers() {
    	return mMarkers;
    }
    
    public IntegerPair getMinMaxValue() {
    	// Relies on mMarkers being ordered by page index: the first entry supplies the minimum and
    	// the last supplies the maximum. Returns null for a null or empty list.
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
    	// imageIndex is used directly as a list position, so callers must keep it within 0 and
    	// mPageMarkers.size() - 1.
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
		// Fetched from the database on the first call and then cached. It is fetched again
		// whenever the cached value is empty.
		if (TextUtils.isEmpty(this.mUserID)) {
			this.mUserID = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
		}
		return mUserID;
	}
    
    public void goCustomShareSDKActivity() {
    	if (mBook != null) {
			Intent intent = new Intent();
			intent.setClass(this, ShareActivity.class);
			// Orientation extra is 0 for landscape and 1 for any other orientation.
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
		// A null image falls back to the cover image path. An empty string is passed through
		// unchanged.
		intent.putExtra("path", (null == image ? mBook.getCoverImagePath() : image));
		intent.putExtra("bookType", mBook.getBookType());
		intent.putExtra("pressID", mBook.getPressID());
		intent.putExtra("createDate", mBook.getCreateDate());
		intent.putExtra("shareType", shareType);
		// Custom share text is used only for these two fixed book GUIDs, and only once at least
		// one scan has been counted. Every other case shares the book's own description.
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
        dismissCurrentDialog();
        // The read type must be ONLINE before setTabSelection runs. The offline fragment's buttons
        // are released before the switch.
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
			if (mclCamera.isCameraWorking()) {
				mclCamera.getInstance(this).Release();
			}
			String path = null;
			// The capture target depends on mImageAnimType. ADD_DIY uses the book's markers
			// folder, ADD_IMAGE uses the current page's marker folder, and anything else uses the
			// custom marker path. An empty path launches nothing, but the add-image animation is
			// still hidden.
			if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY) {// add your own
				path = mBookPath + MXRConstant.MARKERS_NAME + File.separator;
			} else if (mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE) {// add media
				path = getMarkerPathByIndex(mOffLineReadFragment.getPageIndex2());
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
			String path = getMarkerPathByIndex(mOffLineReadFragment.getPageIndex2());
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
	 * A null queryIntent means a first start that reads getIntent(). A non-null one opens another
	 * book in this same activity. In that case the running session is closed first: playback is
	 * paused, reading time is reported, collection and timers are stopped, pending handler
	 * messages are dropped and the offline fragment is torn down.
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
			
			CollectionManager.getInstance().onBookClose(getGUID());
            long durations = System.currentTimeMillis() - mStartReadingTime;
            
			DataCollectionService.stopCollection(this, 0);
			
			// Duration is rounded to whole seconds. For example, 2600 ms is reported as 3.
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
			mBookPath = null;
		}
		
		// The reading clock restarts here on both a first start and a reopen.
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
		
		// If no book could be loaded for the guid, the activity finishes and none of the setup
		// below runs.
		if (mBook == null) {
			finish();
			return;
		}
		
		setBookType();
		
		isSpecialBook(mBook);
		initData();
		
		mIsARMv7CPU = AppUtils.getInstance().isArmCpu();
		mIsIntelCPU = AppUtils.getInstance().isIntelOrAsus();
		mBookPath = AppUtils.getInstance().getAppPath(mBook.getGUID());
		showLoadingDialog();
		mFragmentManager = getSupportFragmentManager();
		mPhotos = new ArrayList<>();
		
		initView();
		
		mImagePadding = (int) getResources().getDimension(R.dimen.image_padding);
		mDefaultButtonSize = (int) getResources().getDimension(R.dimen.model_3d_normal);
		CameraFocusThread cameraFocusThread = new CameraFocusThread();
		// As a daemon, this thread never keeps the process from exiting.
		cameraFocusThread.setDaemon(true);
		cameraFocusThread.start();
		initUserAcceleration();

        AnalyticsTracker.getInstance(this).trackReadEnd(getGUID());
		AppUtils2.getInstance().verifyAuthority(this, (AccessControl.IAuthorityListener) null, true);
	}
	
	public void initCustomSharePopup() {
		if (mSharePopup == null) {
			mSharePopup = new OperaTextPopup(this, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			mSharePopup.setText(getResources().getString(R.string.custom_book_share_text, mCustomBookScanList));
		}
	}

	/**
	 * Only results 1 to 4 change mShowUgcHelp. Any other value leaves it as it was.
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
     * True only for a hand-drawn inactive book that still needs activation.
     */
    public boolean isBookInactive() {
    	// 如果是未激活书，并且没有激活
    	return (mBookType == MXRConstant.BOOK_TYPE.HAND_DRAW_INACTIVE_BOOK) && (isBookNeedInactive());
    }
    
    public boolean isBookNeedInactive() {
		if (null == mMxrFileListManager) {
			mMxrFileListManager = new BookInfoStore();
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
     * Each comma-separated entry is compared exactly, with no trimming, so "1, 2" does not contain
     * "2". bookPressID must be non-null whenever pressIDs is non-empty.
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
     * Can be true only in offline reading, where it mirrors the offline fragment's lock state.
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
     * Book type "5" counts as a flash card. A missing book is never one.
     */
    public boolean isFlashCard() {
		return mBook != null && "5".equals(mBook.getBookType());
    }

    /**
     * Book type "1" counts as hand-drawn. A missing book is never one.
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
		// A null button or one with an empty ID is never treated as audio-only.
		if (button == null || TextUtils.isEmpty(button.getID())) {
			return false;
		}
		
		return AppUtils.getInstance().isAudioOnly(mEvents, button.getID());
	}
    
    public void isSpecialBook(Book book) {
    	// Marks the book as special for the same two fixed GUIDs checked when sharing. This method
    	// only ever sets the flag to true.
    	if ("EC58AA3A1ABB412DA05A80519EC092C6".equals(mBook.getGUID()) || "FA25155654FA4EEA9C10659270D20E1F".equals(mBook.getGUID())) {
    		this.isSpcBook = true;
    	}
    	
    }
    
    public void loadResSuc(String status) {
    	UnityPlayer.UnitySendMessage("Game", "LoadResSuc", status);
    }
    
    public void noResponseEvent(String markerID) {
        if (TextUtils.isEmpty(markerID)) {
            return;
        }
        AppUtils.getInstance().triggerNoResponse(markerID, mEvents);
        // After the no-response trigger, the marker is dropped from the current event IDs. A null
        // list is skipped.
        if (mCurrentEventIDs != null) {
        	mCurrentEventIDs.remove(markerID);
        }
    }

	/**
	 * Background loop that requests camera focus until stop() is called.
	 */
	private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
		private boolean flag = true;

		protected Void runFocusLoop(Void... params) {
			// Each pass sleeps 3 s, requests focus, then sleeps 5 s, so one request is made about
			// every 8 s. After stop(), the check below skips the pending request, but the loop can
			// take up to 5 s more to end.
			while (flag) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (flag) {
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
			flag = false;
		}

		/**
		 * Request new auto focus from UI thread
		 */
		public void triggerAutoFocus() {
			// not in offline reading page
			if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mclCamera.getInstance(BaseARActivity.this).autoFocus();
				}
			});
		}

		public boolean isRunning() {
			return flag;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runFocusLoop(params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// For ADD_IMAGE, the resource folder is recomputed from the current page before it is
			// created below.
			if ((mOffLineReadFragment != null)&&(mImageAnimType == MXRConstant.IMAGE_ANIM_TYPE.ADD_IMAGE)) {
				mResourceParentPath =  getMarkerPathByIndex(mOffLineReadFragment.getPageIndex2());
			}
			if (!TextUtils.isEmpty(mResourceParentPath)) {
				File file = new File(mResourceParentPath);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			switch (requestCode) {
			case 1:
				responseFromLocalPicture(data.getData());
				break;
			case 2:
				// When activated, a hand-drawn book only switches to its active type, while other
				// books show the unlock and coin dialogs and upload the reward. In both cases
				// reading jumps to the marker or active image. When not activated, reading is
				// reset to the first page or the inactive image.
				if (com.syviria.dreambook.util.account.BookActivationStore.getInstance().isActivated(this, mBook.getGUID())) {
					if (isHandDrawBook()) {
						mBookType = MXRConstant.BOOK_TYPE.HAND_DRAW_ACTIVE_BOOK;
					} else {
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
					if (mOffLineReadFragment != null) {
						mOffLineReadFragment.resetToFirstPage();
					}
					if (mOnLineReadFragment != null){
						mOnLineReadFragment.setImageIndex4Inactive();
					}
				}
				MsgEnableTrackWhenGame();
				break;
			case 3:
				// Only a FlashCardsActivity takes the returned bitmap. A null intent or null
				// bitmap is ignored.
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
		// In online mode, Back returns to offline reading when the offline fragment exists instead
		// of leaving the activity.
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

}
