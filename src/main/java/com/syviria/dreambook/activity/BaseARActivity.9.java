package com.syviria.dreambook.activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.view.dialog.ActivationSucceedDialog;
import com.syviria.dreambook.view.dialog.AudioCaptureDialog;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.mcl.mclCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base screen for AR book reading that switches between online and offline reading, plays page
 * audio, tracks the current dialog and opens the read-through and share screens. At most one
 * dialog is tracked in mCurrentDialog, and each show method dismisses the previous one first.
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener {		  	

	private OperaPopupWindow mOperaPopup;
	private boolean mSuperColorEgg;
	private String panoramaPath;
	protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
	protected OnLineReadFragment mOnLineReadFragment = null;
	protected OffLineReadFragment mOffLineReadFragment = null;
	private ArrayList<Integer> mPageIndexs = null;
	protected String mBookPath = null;
	/**当前显示档案*/
	protected Book mBook = null;
	protected HashMap<String, BaseEvent> mEvents = null;
	private HashMap<String, String> mResources = null;
	private MediaPlayer mMediaPlayer = null;
	protected int mCurrentMarkerIndex = 0;
	private boolean mIsPlayingAudio = false;
	private Dialog mCurrentDialog = null;
	private String mActionID;
	private View mScreenBlack;
	private View mParentVideoView;
	private View mParentImageView;
	private Button mImageLocalView;
	private Button mImageActualView;
	private ImageView mCurrentAudioView;
	private int mImagePadding;
	private MXRConstant.AUDIO_TYPE mAudioType;
	private float mScaleFactor;
	protected MXRConstant.MODEL_TYPE mModelType;
	private String mModelPath;
	private BookInfoStore mMxrFileListManager;
	private MXRConstant.RETURN_TYPE mReturnType;
	private boolean mHasMarkerWithLogo;
	private boolean mIsLocked;
	private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType;
	private boolean mHasModel;
	private List<PageMarker> mPageMarkers;
	/** 是不是点击了气泡里的选项*/
	private boolean mClickedOperaItem;
	private Handler mHandler;
	private String mLinkedResources;
	private String mShowStyle;
	public boolean isModelShow;

	/** 在线阅读时定时触发相机对焦 */
	private class AutoFocusTask extends AsyncTask<Void,Void,Void>{
		
		private boolean running = true;  
		
		
		@Override
		protected Void doInBackground(Void... arg0) {
			return runAutoFocusLoop(arg0);
		}
		
		/**
		 * Each pass waits 3 s, requests focus, then waits 5 s, so focus is requested about every 8
		 * s. An interrupt is only printed, so it shortens a wait but never ends the loop. After
		 * stop() the loop can still run up to 5 s before it ends.
		 */
		protected Void runAutoFocusLoop(Void... arg0){
			while(running)  
	        {  
	            try  
	            {  
	                Thread.sleep(3000);  
	            }  
	            catch (InterruptedException e)  
	            {  
	                e.printStackTrace();  
	            }  
	          
	            // Checked again after the first wait so that a stop() during those 3 s skips the
	            // focus request.
	            if(running)  
	                this.triggerAutoFocus();  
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
		
		public void stop(){  
	        running = false;  
	    }
		
		/**
		 * Does nothing while reading offline. Otherwise the camera call is posted to the UI thread
		 * instead of running on this background thread.
		 */
		public void triggerAutoFocus(){  
	        if(mReadType==MXRConstant.READ_TYPE.OFFLINE){  
	            return;  
	        }  
	        BaseARActivity.this.runOnUiThread(new Runnable(){  
	  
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

    private class PicFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {

			// The dot is escaped because split takes a regex. The last piece is taken as the
			// extension, so a name with no dot, or one ending in a dot, passes the whole name to
			// isPicSupport.
			String[] strs = filename.split("\\.");

			if (strs != null && strs.length > 0) {
				int size = strs.length;
				String extenal = strs[size - 1];
				return isPicSupport(extenal);
			}

			return false;
		}

	}

	public void removeActionCloseGround() {
		if (mOperaPopup!=null && mOperaPopup.containsItem(R.drawable.icon_close_ground)) {
			mOperaPopup.removeItem(R.drawable.icon_close_ground);
			mOperaPopup.refresh();
			// Set only when the close-ground item was present and removed.
			mClickedOperaItem = true;
		}
	}

	public void resetCurrentAudioView() {

		if (mCurrentAudioView != null && mCurrentAudioView.getTag() != null && mCurrentAudioView.getTag() instanceof Button3D) {
			Button3D b3d = (Button3D)mCurrentAudioView.getTag();
			// Custom audio buttons keep their reference. Only a non-custom view has its padding
			// restored and is dropped.
			if(b3d.isCustom()){
				// A default DIY button in a book that is not packaged shows the default audio
				// background.
				if(b3d.isDiyDefault() && !BookPackager.isPackaged(this, mBook)){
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

		// Runs even when there is no current audio view.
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
		// Playback and events are stopped before the 4D model is destroyed and the activity
		// finishes. The loading dialog is shown online only, after the old dialog is dismissed.
		resetState();
		MsgDestroy4DModel();
		dismissCurrentDialog();
		if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
			showLoadingDialog();
		}
		finish();
	}

	public void responseBackClick() {
	    responseBack();
	}

	public void responseClick(boolean superColorEgg) {
		// Resets only when the playing audio belongs to the tapped mode: CUSTOM for the super
		// color egg, DEFAULT otherwise.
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
		// An empty key or a null map is ignored, and the key is then not recorded.
		if (TextUtils.isEmpty(key) || events == null) {
			return;
		}

		AppUtils.getInstance().triggerEventResponse(this, key, events);
		
		addCurrentEvent(key);
	}

	public void responseExploreClick() {
		boolean b = ((MainApplication) getApplication()).isNewUser();
		// An existing user with the default flag set gets the memory dialog instead of online
		// reading.
		if (b == false && AppUtils.getInstance().getDefaultFlag(this)) {
			showBookNotEnoughMemDialog();
		} else {
			goOnlineFragment();
		}
	}

	public void responseOfflineClick() {
		// The model is destroyed and mReadType set before setTabSelection, which reads the new
		// type.
		this.MsgDestroy4DModel();
		if(isNormalBook()) {
			this.MsgResetYaoyiyao();
		}
		mReadType = MXRConstant.READ_TYPE.OFFLINE;
		setTabSelection();
	}

	public void responseReadThroughClick() {
		AnalyticsTracker.getInstance(this).trackReadThroughClick();
		Marker m = getMarkerByIndex(mCurrentMarkerIndex);
		if (m != null && m.getPage() != null) {
			// The state is reset even when no activity is launched. Launching needs a course ID, a
			// read-through entry and its audio ID.
			resetState();
			Intent readIntent = new Intent();
			readIntent.setClass(this, ReadThroughActivity.class);
			String resID = m.getPage().getCourseID();
			if (!TextUtils.isEmpty(resID)) {
				ReadThroughAudio r = (ReadThroughAudio) BookResourceParser.getInstance()
						.getReadThroughAudios().get(resID);
				if (r != null && !TextUtils.isEmpty(r.getAudioID())) {
					// If no path is registered for the audio ID, the extra is null.
					String audioPath = (String) BookResourceParser.getInstance()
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
		if (mReadType != MXRConstant.READ_TYPE.OFFLINE
				&& mOnLineReadFragment != null
				&& mOnLineReadFragment.getUnityPlayer() != null) {
			showModelLoadingDialog();
			mOnLineReadFragment.getUnityPlayer().sendUnityMessage(
					MXRConstant.SHARED_PICTURE, 0, shareType);
		}

	}

	public int responseTrackedEventByIndex(int markerIndex) {
		Marker m = getMarkerByIndex(markerIndex);
		// Returns 0 whenever the normal-book fragment refuses to cancel its hide timer. This check
		// comes before the marker null check.
		if (mOffLineReadFragment instanceof NormalBookOffLineReadFragment && !((NormalBookOffLineReadFragment) mOffLineReadFragment).cancelHideTimer()) {
			return 0;
		}
		if (m!= null) {
			// Event key is the prefix plus the marker ID, e.g. marker "12" gives
			// "DE_EVENT_TRACKED+12".
			String trackedKey = "DE_EVENT_TRACKED+"
					+ m.getMarkerID();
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
		// The action ID is cleared even when the percent is not changed, so each action is saved
		// at most once.
		if(TextUtils.isEmpty(mActionID)){
			return;
		}
		if(isNormalBook() && !isContinueReading()) {
			changeReadPercent(mActionID,true);
		}
		mActionID = null;
	}

	public void sendMessage(int what) {
		Message message = new Message();
		message.what = what;
		// mHandler must be set before this is called.
		mHandler.sendMessage(message);
	}

	public void setAudioType(MXRConstant.AUDIO_TYPE audioType) {
		mAudioType = audioType;
	}

	public void setAuthorName(String authorName) {
		// An empty name leaves the current one unchanged.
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
		// resStoreType defaults to 1. A path built from COMMON_PATH is used only when it is 2.
		boolean hasModel = true;
		String modelID = null;
		int resStoreType = 1;

		if (action instanceof Model3D) { // 是３Ｄ
			// mSuperColorEgg is only ever set true here, never cleared.
			if("1".equals(((Model3D)action).getMovemode())){
				mSuperColorEgg = true;
			}
			modelID = ((Model3D) action).getModelID();
			resStoreType = ((Model3D) action).getResStoreType();
			mModelType = MXRConstant.MODEL_TYPE.MODEL;
			if (resStoreType == 2) {
				// The suffix tells the model kinds apart: _0 for Model3D, _2 for CommonModel3D and
				// _4 for CustomModel3D.
				mModelPath = MXRConstant.COMMON_PATH
						+ ((Model3D) action).getResStorePath()
						+ "_0";
			}
		} else if (action instanceof Game) { // 是游戏
			modelID = ((Game) action).getGameID();
			mModelType = MXRConstant.MODEL_TYPE.GAME;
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
			// Unknown actions leave mModelType and mModelPath unchanged.
			hasModel = false;
		}

		if (resStoreType != 2 && hasModel && modelID != null) {
			if (modelID != null && modelID.length() > 0 && mResources != null) {
				String tmpResPath = mResources.get(modelID);
				if (!TextUtils.isEmpty(tmpResPath)) {
					// Keeps the path from the book GUID onward, e.g. "/sd/x/ABC/m.bundle" with
					// GUID "ABC" gives "ABC/m.bundle". If the GUID is absent, the previous
					// mModelPath stays.
					int index2 = tmpResPath.indexOf(mBook.getGUID());
					if (index2 >= 0) {
						mModelPath = tmpResPath.substring(index2);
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
		// Replaces the contents rather than the list, so mPageMarkers must already exist.
		mPageMarkers.clear();
		mPageMarkers.addAll(BookJsonBuilder.getInstance().parsePageMarkers(mBookPath + MXRConstant.MARKER_CONFIG_PATH));
	}

	public void setPageNavByMarkerIndex(int index) {
	}
	
	protected void setPageNavByPageIndex(int index){
		boolean find = false;
		int pageNav = -1;
		// Loaded lazily. A null result is fetched again on the next call.
		if(mPageIndexs == null){
			mPageIndexs = BookResourceParser.getInstance().getPageIndexes();
		}
		if(mPageIndexs == null || mPageIndexs.size() <= 0){
			return;
		}
		
		if(index < 0){
			return;
		}
		
		// pageNav ends as the position of the first match, e.g. indexes [3,5,8] and index 5 give
		// 1. Null entries still count as positions.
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
			// Stored as "GUID,url".
			this.panoramaPath = mBook.getGUID()+","+url;
	}

	public void setReadType(MXRConstant.READ_TYPE type) {
		mReadType = type;
	}

	public void setScaleFactor(float mScaleFactor) {
		this.mScaleFactor = mScaleFactor;
	}

	public void setStarState() {
		int starCount = AppUtils.getInstance().getStarCount(this);
		if (mOffLineReadFragment != null) {
			mOffLineReadFragment.updateStarState(starCount);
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
		
		// The old dialog is dismissed even when there is no online fragment.
		dismissCurrentDialog();
		if(mOnLineReadFragment == null){
			return;
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_disable_cover);
		
		int index = -1;
		String uril = mMxrFileListManager.loadBookInfo(this, mBook.getGUID(), false).getBookIconUrl();
		if (!TextUtils.isEmpty(uril)) {
			index = uril.lastIndexOf("/");
		}
		if(index != -1) {
			// substring keeps the leading "/", e.g. ".../img/cover.png" gives "/cover.png" under
			// the book's folder.
			uril = uril.substring(index);
			Bitmap defaultBitmap =  BitmapFactory.decodeFile(MXRConstant.APP_ROOT_PATH + mBook.getGUID()+ File.separator + uril);
			
			if (defaultBitmap != null) {
				mOnLineReadFragment.setARHintView(defaultBitmap,show,cameraEnable);
				return;
			}
		}
		// Fallback when the URL is empty, has no slash, or the local file fails to decode.
		mOnLineReadFragment.setARHintView(bitmap,show,cameraEnable);
	}

	public void showActivationSucceedDialog(String msg, int succeedType) {
		dismissCurrentDialog();
		mCurrentDialog = new ActivationSucceedDialog(this, msg, succeedType);
		mCurrentDialog.show();
	}

	public void showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE animtype) {
		this.mImageAnimType = animtype;
		// Slides in only when hidden, so repeated calls do not restart the animation.
		if (mParentImageView.getVisibility() != View.VISIBLE) {
			mParentImageView.setVisibility(View.VISIBLE);
			this.mScreenBlack.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.push_bottom_in);
			mParentImageView.startAnimation(animation);
		}

		// Button texts change only for ADD_DIY. Other types keep the previous texts.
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
		// The old dialog is dismissed even for an empty path, which shows nothing.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		mCurrentDialog = new AudioCaptureDialog(this, path);
		mCurrentDialog.show();
	}

	public void showBaikeBackCtrlViewDialog() {
		dismissCurrentDialog();
		mCurrentDialog = DialogHelper.defaultDialog(this);
		((MaterialDialog) mCurrentDialog).a(R.string.not_finished);
		((MaterialDialog) mCurrentDialog).setActionButton(DialogAction.POSITIVE,
				getResources().getString(R.string.confirm_message));
		((MaterialDialog) mCurrentDialog).getActionButton(DialogAction.POSITIVE)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The activity is finished before the dialog is dismissed.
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
    	this.mCurrentDialog = DialogHelper.defaultDialog(this);
    	((MaterialDialog) mCurrentDialog).b().a(false).
    	b(getResources().getString(R.string.camera_open_failed)).
    	c(getResources().getString(R.string.confirm_message)).
    	a(new MaterialDialog.SingleButtonCallback() {

			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				// The exit runs before the dialog is dismissed.
				BaseARActivity.this.exitByCameraFialed();
				dialog.dismiss();
			}
			
		}).c();
    }

	public void showCustomToast() {
		// Posted to the UI thread because callers may run on other threads. The toast lasts 1000
		// ms.
		runOnUiThread(new Runnable()
        {
            public void run()
            {
        		dismissCurrentDialog();
            	AppUtils2.getInstance().showCustomToast(BaseARActivity.this,BaseARActivity.this.getString(R.string.save_photo_sdcard_succeed_message),1000);
            	updateAlbumView();
            }
        });
	}
}
