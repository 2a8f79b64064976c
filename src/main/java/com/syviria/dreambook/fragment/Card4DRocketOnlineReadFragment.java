/*
 * Hosts an online reading screen with a strip of photo thumbnails and a recording overlay, and
 * rebuilds its whole layout whenever the device turns between portrait and landscape. On each
 * turn, onConfigurationChanged detaches the existing thumbnail views, then switchToPortrait or
 * switchToLandscape inflates the matching layout, wires its buttons through setupButtons and
 * re-adds the thumbnails through layoutPhotoThumbs. setPageNav highlights and scrolls to the
 * current thumbnail, mapping the index in reverse when landscape. A Handler loop waits for the
 * strip to get a non-zero height before asking the activity to navigate, and onDestroyView cancels
 * that loop and the overlay countdown.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.DisplayUtil;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Card4DRocketOnlineReadFragment extends OnLineReadFragment implements View.OnClickListener, IOnLineListener{

	/**
	 * Delay in milliseconds between checks for a laid-out photo strip, also used for the first
	 * check after refreshPhotoStrip.
	 */
	private final int retryDelayMs = 50;
	private final int initialIndex = 1;

	private ImageView markBg;

	private View primaryView;
	private ImageView thumbLeft;
	private ImageView thumbRight;
	private HorizontalScrollView photoScroll;
	private View leftHelpView;
	private View shareView;
	private View scanHelpView;

	private OnlineReadRecordView overlay;
	
	private View secondaryView;
	private ScrollView portraitScroll;

	/**
	 * Thumbnail views held while the old layout is torn down, so the same views can be re-added to
	 * the new layout.
	 */
	private List<View> photoViews = new ArrayList<View>();
	/**
	 * Time of the last accepted click, used by onClick to drop any click within one second of it.
	 */
	private long lastClickTime = 0;

	/**
	 * Side length of the most recently laid-out thumbnail, set by layoutPhotoThumbs.
	 */
	private int itemSize = 0;
	
	// retries page navigation until the photo strip has been laid out
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// What 1 is the only message handled; it re-posts itself every retryDelayMs with no
			// limit until mPhotosLL has a height, and only onConfigurationChanged and
			// onDestroyView remove it.
			if(msg.what == 1){
				if(mPhotosLL.getHeight() == 0){
					handler.sendEmptyMessageDelayed(1, retryDelayMs);
				}else{
					mContext.setPageNavByMarkerIndex(mCurrentImageIndex);
				}
			}
		}

	};
	/**
	 * Initialize the control buttons
	 * @param type Portrait(1) or landscape(2)
	 * @param root the layout holding the buttons
	 */
	private void setupButtons(int type,View root){

		// Share and camera clicks go to the hosting activity, while reset and album clicks come to
		// this fragment's onClick.
		root.findViewById(R.id.iv_share).setOnClickListener(mContext);
		root.findViewById(R.id.iv_fuwei).setOnClickListener(this);

		mAlbumView = (ImageView) root.findViewById(R.id.iv_album);
		mHasAlbumView = (ImageView) root.findViewById(R.id.iv_has_album);
		mHasAlbumView.setOnClickListener(this);
		mCameraView = root.findViewById(R.id.iv_camera);
		mCameraView.setOnClickListener(mContext);

		if(type == 1){
			mHasAlbumView.setRotation(0);
		}else{ 
			mCameraView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Lays out the photo thumbnails as squares
	 * @param places The view holding the thumbnails
	 * @param items The list of thumbnail views to add
	 */
	private void layoutPhotoThumbs(LinearLayout places, List<View> items){
		// Items whose layout params are null are skipped and never added back to places.
		for(int i=0;i<items.size();i++){
			ViewGroup holder = (ViewGroup) items.get(i);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getLayoutParams();
			if(params != null){
				// Setting height to width makes each thumbnail square, whatever width the layout
				// gave it.
				params.height = params.width;
				itemSize = params.height;
				ImageView bitmapView = (ImageView) holder.findViewById(R.id.iv_photo_content);
				ImageView markBg = (ImageView) holder.findViewById(R.id.iv_mark_bg);
				ImageView selectorView = (ImageView)holder.findViewById(R.id.iv_line_frame);
				TextView textView = (TextView) holder.findViewById(R.id.tv_photo_selected);
				int gap = (int)this.getResources().getDimension(R.dimen.login_register_5);
				int width = FrameLayout.LayoutParams.MATCH_PARENT;
				// returns the height only if the component has been measured
				int height = textView.getHeight();
				// The caption keeps its measured height but spans the full width and sits at the
				// bottom, inset by gap on every side.
				FrameLayout.LayoutParams lparams1 = new FrameLayout.LayoutParams(width, height);
				lparams1.setMargins(gap, gap, gap, gap);
				lparams1.gravity = Gravity.BOTTOM;
				holder.updateViewLayout(textView, lparams1);
				FrameLayout.LayoutParams lparams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lparams2.setMargins(gap, gap, gap, gap);
				holder.updateViewLayout(bitmapView, lparams2);
				holder.updateViewLayout(markBg, lparams2);
				holder.updateViewLayout(selectorView, lparams2);
				// Re-adds the holder with its own params so the square size made above takes
				// effect in the new container.
				places.addView(holder, params);
			}
		}
	}


	public Card4DRocketOnlineReadFragment(){
		// Registers itself as the online listener so the base class forwards its IOnLineListener
		// calls here.
		setIOnLineListener(this);
	}

	/** Passes the compact state to the record view */
	private void updateOverlay(boolean compact){
		if(overlay == null){ return; }

		// Only passes the flag on; with no overlay built yet, the call is skipped.
		overlay.animateFooter(compact);
	}

	/** Builds the portrait layout */
	private void switchToPortrait(){
		// Resets mFlag so the next toggleOverlay call passes true to the overlay.
		mFlag = true;
		inflatePrimaryLayout();
		setupButtons(1,primaryView);
		// Runs after inflatePrimaryLayout because that call replaces mPhotosLL with the new
		// layout's strip.
		layoutPhotoThumbs(mPhotosLL, photoViews);

		mRootView.addView(primaryView);
		overlay = new OnlineReadRecordView(mContext, mRootView, this);
		// Reloads the newest screenshot from the folder named after the current book, since the
		// new layout starts without it.
		getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
		
	}

	/** Builds the landscape layout */
	private void switchToLandscape(){
		mFlag = true;

		secondaryView = LayoutInflater.from(mContext).inflate(R.layout.new_fragment_card_4d_dabaike_online_layout, null);
		secondaryView.findViewById(R.id.iv_thumbnail_up).setOnClickListener(this);
		secondaryView.findViewById(R.id.iv_thumbnail_down).setOnClickListener(this);
		setupButtons(2,secondaryView);
		mARHeadView = secondaryView.findViewById(R.id.fl_ar_head);
		mARBottomView = secondaryView.findViewById(R.id.fl_parent_view);
		
		secondaryView.findViewById(R.id.iv_back).setOnClickListener(this);
		portraitScroll = (ScrollView) secondaryView.findViewById(R.id.hsv_photos);
		mPhotosLL = (LinearLayout) secondaryView.findViewById(R.id.ll_photos);
		layoutPhotoThumbs(mPhotosLL, photoViews);

		mRootView.addView(secondaryView);

		// Keeps the vertical strip at least screen height minus a margin tall, so the strip fills
		// the side column even with few thumbnails.
		mPhotosLL.setMinimumHeight((int)(DisplayUtil.getScreenHeight(mContext)-this.getResources().getDimension(R.dimen.login_register_40)));
		// The fourth argument builds the overlay in its landscape form.
		overlay = new OnlineReadRecordView(mContext, mRootView, this, true);
		getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
	}

	private void inflatePrimaryLayout(){
		primaryView = LayoutInflater.from(mContext).inflate(R.layout.fragment_card_4d_dabaike_online_layout, null);

		thumbLeft = (ImageView) primaryView.findViewById(R.id.iv_thumbnail_left);
		thumbLeft.setOnClickListener(this);
		thumbRight = (ImageView) primaryView.findViewById(R.id.iv_thumbnail_right);
		thumbRight.setOnClickListener(this);
		
		View backButton = primaryView.findViewById(R.id.iv_back);
		shareView = primaryView.findViewById(R.id.iv_share);

		backButton.setOnClickListener(this);
		photoScroll = (HorizontalScrollView) primaryView.findViewById(R.id.hsv_photos);

		mPhotosLL = (LinearLayout) primaryView.findViewById(R.id.ll_photos);
		leftHelpView = primaryView.findViewById(R.id.iv_left_help);
		leftHelpView.setOnClickListener(this);
		scanHelpView = primaryView.findViewById(R.id.iv_scan_help);
		scanHelpView.setOnClickListener(this);
	}

	private void detachPhotoViews(){

		// Inserting each child at index 0 reverses the order, matching the reversed indexing that
		// setPageNav uses in landscape.
		for (int i = 0; i < mPhotosLL.getChildCount(); i++) {
			photoViews.add(0,mPhotosLL.getChildAt(i));
		}

		if(mPhotosLL != null && mPhotosLL.getChildCount() >0){
			// Children must leave their old parent before layoutPhotoThumbs can add them to the
			// new strip, or addView throws IllegalStateException.
			mPhotosLL.removeAllViews();
		}

	}

	private void toggleOverlay(){
		// Sends the current flag, then flips it, so successive calls alternate true and false
		// starting from true after a layout switch.
		updateOverlay(mFlag);
		mFlag = !mFlag;
	}

	// show left help
	public void showLeftHelp(){
		leftHelpView.setVisibility(View.VISIBLE);
	}
	
	// play marker audio
	public void playMarkerAudio(boolean flag){
		// Each lookup below (marker, 3D button tracked for that marker, audio action) ends the
		// method silently if it finds nothing.
		Marker marker = mContext.getMarkerByIndex(mCurrentImageIndex);
		if (marker == null) {
			return;
		}
		Button3D button3d = AppUtils.getInstance().findButton3DByEvent(mContext.getEvents(), "DE_EVENT_TRACKED+"+marker.getMarkerID());
		if (button3d == null) {
			return;
		}
		BaseAction audioAction = AppUtils.getInstance().findAudioAction(mContext.getEvents(), button3d);
		if (audioAction == null || !(audioAction instanceof Audio)) {
			return;
		}

		if (flag) {
			// When flag is set, the activity is told the marker changed before the audio plays.
			mContext.MsgBaiKeBookOtherMarkerChanged(mCurrentImageIndex);
		}
		mContext.playAudio((Audio)audioAction);
	}

	public void refreshPhotoStrip(){
		// Toggles the overlay, then starts the Handler loop that navigates once the strip has a
		// height.
		toggleOverlay();
		handler.sendEmptyMessageDelayed(1, retryDelayMs);
	}

	@Override
	public void onClick(View v) {
		if(v == null){ return; }
		// Debounces clicks: anything within 1000 ms of the last accepted click is ignored; abs
		// also covers a clock set backwards.
		if (Math.abs(System.currentTimeMillis() - lastClickTime) < 1000){
			return;
		}
		lastClickTime = System.currentTimeMillis();
		// The base class sees every click that passes the debounce, before the id-specific
		// handling below.
		super.onClick(v);
		switch(v.getId()){
		case R.id.iv_back:
			stopRecordVideo();
			boolean isShow = false;
			// Back only finishes the screen when nothing else is shown: with custom scans it first
			// plays the share animation once, otherwise more than five photos bring up a dialog
			// instead, e.g. six photos and no scans show the dialog.
			if (mContext.mCustomBookScanList > 0) {
				if (!mContext.hasShowShareText) {
					mContext.operaCustomShareAnim(shareView);
					isShow = true;
				}
			}else{
				if (mPhotos.size() > 5) {
					isShow = true;
					mContext.showBaikeBackCtrlViewDialog();
				}
			}
			if (!isShow) {
				mContext.finish();
			}

			break;
		case R.id.iv_left_help:
			leftHelpView.setVisibility(View.GONE);
			break;
		case R.id.iv_scan_help:
			scanHelpView.setVisibility(View.GONE);
			break;
		case R.id.iv_thumbnail_up:
		case R.id.iv_thumbnail_down:
		case R.id.iv_thumbnail_left:
		case R.id.iv_thumbnail_right:
			// All four arrow buttons do the same thing; orientation decides which pair exists in
			// the layout.
			refreshPhotoStrip();
			break;
		default:
		}
	}

	/**
	 * Rebuilds the layout for the new orientation
	 * 
	 * @param newConfig the new configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Cleared first so the list holds only the children of the layout being replaced, and
		// pending navigation messages are dropped since they target the old strip.
		photoViews.clear();
		handler.removeMessages(1);
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			detachPhotoViews();

			mRootView.removeView(secondaryView);
			switchToPortrait();

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			detachPhotoViews();

			mRootView.removeView(primaryView);
			switchToLandscape();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// Without a container no view is built and null is returned.
		if(container == null){ return null; }
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
		// The root starts invisible; nothing in this class makes it visible again.
		mRootView.setVisibility(View.INVISIBLE);
		
		// The base class runs after mRootView is set and before it is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	@SuppressLint("InflateParams")
	public void initOnLineView() {
		// The first layout is always the portrait one, built without its buttons or thumbnails.
		inflatePrimaryLayout();
		mRootView.addView(primaryView);
		overlay = new OnlineReadRecordView(mContext, mRootView, this);
	}

	@Override
	public void onDestroyView() {
		if(overlay != null){
			overlay.cancelCountDown();
		}
		// Stops the retry loop so it no longer touches views after they are destroyed.
		handler.removeMessages(1);
		super.onDestroyView();
	}

	@Override
	public void setARHeadView() {
		if (mARHeadView != null) {
			// Flips the head view between visible and gone; an INVISIBLE head is left as it is.
			switch (mARHeadView.getVisibility()) {
			case View.VISIBLE:
				setARHeadViewVisible(false, true);
				break;
			case View.GONE:
				setARHeadViewVisible(true, true);
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public void setImageIndex4Inactive() {
		mCurrentImageIndex = 0;
		// Uses the horizontal strip, which only inflatePrimaryLayout sets, so this assumes the
		// portrait layout has been built.
		photoScroll.scrollTo(0, 0);
		setPageNavByMarkerIndex(mCurrentImageIndex);
	}

	@Override
	public void setPageNav(int index, ArrayList<Integer> prevImageIndexs) {
		super.setPageNav(index, prevImageIndexs);
		if(mPhotosLL == null){ return; }
		// An index equal to or past the child count has no thumbnail, so it returns here.
		if(index >= mPhotosLL.getChildCount()){ return; }

		mCurrentImageIndex = index;
		CustomBitmap bitmapObj = (CustomBitmap) mContext.getPhotos().get(mCurrentImageIndex);
		int actualPosition = mCurrentImageIndex;
		if(mContext.isLandscape()){
			// Landscape thumbnails are stored in reverse, e.g. with 4 photos index 1 maps to child
			// 4 - 1 - 1 = 2.
			actualPosition = mPhotos.size()-mCurrentImageIndex-1;
		}
		// thumbnail at the new position
		ViewGroup view = (ViewGroup) mPhotosLL.getChildAt(actualPosition);
		// The previous selection loses its pressed background and frame before the new one is
		// marked.
		if(mCurrentPhotoView != null){
			mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
			((ViewGroup)mCurrentPhotoView.getParent()).findViewById(R.id.iv_line_frame).setVisibility(View.GONE);
		}
		// new photo is currently on display
		if(view != null && view.getChildCount() >0){
			mCurrentPhotoView = (TextView) view.findViewById(R.id.tv_photo_selected);
			mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);
			view.findViewById(R.id.iv_line_frame).setVisibility(View.VISIBLE);
			if(mContext.isLandscape()){
				// Scrolls so the selected thumbnail's bottom lines up with the viewport bottom,
				// e.g. position 2, height 100, viewport 250 gives (2 + 1) * 100 - 250 = 50.
				portraitScroll.scrollTo(0, (actualPosition+1)*view.getHeight()-portraitScroll.getHeight());
			}else{
				// In portrait the selected thumbnail is scrolled to the left edge, e.g. position 3
				// and width 120 give 360.
				photoScroll.scrollTo(actualPosition*view.getWidth(),0);
			}
			markBg =  (ImageView) view.findViewById(R.id.iv_mark_bg);
			// A visible mark means this page has not been opened yet; hiding it and writing the
			// page number into the book's index file happens only on that first visit.
			if (markBg.getVisibility() == View.VISIBLE) {
				markBg.setVisibility(View.GONE);
				BookJsonBuilder.getInstance().createNumberIndexFile(AppUtils.getInstance().getBookJsonPath(mContext.getGUID()), Integer.parseInt(bitmapObj.getPageIndex()));
			}
		}
	}
	
	@Override
	public void startNavgationTimer() {
		// Any running timer is stopped first, so only one hide is ever pending.
		super.stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The Timer fires on its own thread, so the view change is posted to the UI
				// thread.
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setARHeadViewVisible(false, true);
					}
				});
			}
		}, 4000);
	}

	@Override
	public void setOnLineViewEnable(boolean isEnable) {
		
	}

	@Override
	public void setOnLineTrackState(boolean isTracked) {
		
	}

	@Override
	public void stopRecordVideo() {
		if (overlay != null) {
			// Only an active recording is stopped; with no overlay or no recording the call does
			// nothing.
			if (!overlay.isRecordingActive()) {
				return;
			}
			overlay.stopRecord(false);
		}
	}

	@Override
	public void stopOnLineTimer() {
		
	}

}
