/*
 * Runs the online hand-drawn-book AR reading screen, holding one portrait or one landscape layout
 * at a time inside mRootView. initOnLineView builds the first portrait layout. On each rotation,
 * onConfigurationChanged detaches the thumbnail views into mCachedThumbnails, removes the old
 * layout and inflates the other one, then re-attaches the same thumbnails. Clicks pass through a
 * one-second debounce in onClick before switching read mode, changing models or toggling the
 * gallery. setPageNav and setImageIndex4Active share mCurrentImageIndex and mCurrentPhotoView to
 * highlight the selected thumbnail and scroll to it. A four-second Timer later hides the AR hint
 * and head views on the UI thread.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.DisplayUtil;
import com.syviria.dreambook.view.widget.HintController;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment:线上手绘读本
 */
public class HandDrawBookOnLineReadFragment extends OnLineReadFragment implements OnClickListener, IOnLineListener
{
    /** thumbnail 回收 */
    private List<View> mCachedThumbnails = new ArrayList<View>();
    /**
     * Container found in the portrait layout that is handed to HintController when the hint is
     * first created.
     */
    protected View mHintView;
    /** ARHint */
    protected HintController mHintController;

    /**
     * Horizontal thumbnail strip of the portrait layout; the portrait scroll calls use it.
     */
    private HorizontalScrollView mThumbnail_PHSV;

    /**
     * Vertical thumbnail list of the landscape layout, used only when mContext reports landscape.
     */
    private ScrollView gallery_SV;


	private View mScan;
	private View mLeftHelp;
	private View mScanHelp;
	/**
	 * Recording and footer controller, rebuilt against mRootView every time a layout is inflated,
	 * so it always belongs to the layout that is on screen.
	 */
	private OnlineReadRecordView mOnLineController;
	
    /**
     * Time of the last accepted click, used by the one-second debounce in onClick.
     */
    private long mLastClickTime = 0;

    /**
     * Root of the portrait layout, removed from mRootView when the screen turns to landscape.
     */
    private View mPor_TO_LS;
    /**
     * Root of the landscape layout, removed from mRootView when the screen turns to portrait.
     */
    private View mLS_TO_Por;

    public HandDrawBookOnLineReadFragment()
    {
        // Registers the fragment as its own IOnLineListener, so the online callbacks below are
        // invoked on this instance.
        setIOnLineListener(this);
    }

    /**
     * Binds the buttons shared by both layouts; share and camera clicks go to the activity
     * (mContext), while reset and album clicks go to this fragment's onClick. A value of 1 matches
     * Configuration.ORIENTATION_PORTRAIT, so portrait resets the album rotation and landscape
     * shows the camera button.
     */
    private void inflateDefaultState(int getRequestedOrientation, View view)
    {
        mShareView = view.findViewById(R.id.iv_share);
        mShareView.setOnClickListener(mContext);

        mFuWeiView = view.findViewById(R.id.iv_fuwei);
        mFuWeiView.setOnClickListener(this);

        mARHeadView = view.findViewById(R.id.fl_ar_head);

        mCameraView = view.findViewById(R.id.iv_camera);
        mCameraView.setOnClickListener(mContext);

        mAlbumView = (ImageView) view.findViewById(R.id.iv_album);
        mHasAlbumView = (ImageView) view.findViewById(R.id.iv_has_album);
        mHasAlbumView.setOnClickListener(this);
        if (getRequestedOrientation == 1)
        {
            mHasAlbumView.setRotation(0.0f);
        }
        else
        {
            mCameraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-attaches cached thumbnails in list order and makes each one square by copying its width
     * into its height. Views that have no layout params are skipped. The label keeps its current
     * measured height and is pinned to the bottom, and the image, mark and frame layers fill the
     * cell. All of these children get the same inset on every side.
     */
    private void showThumbnailsWithRecord(LinearLayout linearLayout, List<View> tempView)
    {// 将缩略图添加至HSVLayout
        for (int i = 0; i < tempView.size(); i++)
        {
            ViewGroup view = (ViewGroup) tempView.get(i);
            LayoutParams layoutParams;
            layoutParams = (LayoutParams) view.getLayoutParams();
            if (layoutParams != null)
            {
                layoutParams.height = layoutParams.width;
                ImageView img_view = (ImageView) view.findViewById(R.id.iv_photo_content);
                ImageView img_bg = (ImageView) view.findViewById(R.id.iv_mark_bg);
                ImageView img_left = (ImageView) view.findViewById(R.id.iv_line_frame);
                TextView tv = (TextView) view.findViewById(R.id.tv_photo_selected);
                int margin = (int) getResources().getDimension(R.dimen.login_register_5);
                int textViewHeight = tv.getHeight();
                android.widget.FrameLayout.LayoutParams tvp = new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, textViewHeight);
                tvp.setMargins(margin, margin, margin, margin);
                tvp.gravity = Gravity.BOTTOM;
                view.updateViewLayout(tv, tvp);
                android.widget.FrameLayout.LayoutParams framelayoutParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                framelayoutParams.setMargins(margin, margin, margin, margin);
                view.updateViewLayout(img_view, framelayoutParams);
                view.updateViewLayout(img_bg, framelayoutParams);
                view.updateViewLayout(img_left, framelayoutParams);
                linearLayout.addView(view, layoutParams);
            }
        }
    }

    /**
     * Returns to the model-selection state: it clears the selection (index -1), restores the
     * normal label background, hides the multi view and sets ONLINE mode with sharing disabled.
     * After 400 ms it asks the activity to load markers. A false argument, as passed by the scan
     * button, selects MsgOnLineAndLoadBookMarker; true selects MsgTrainAndLoadBookMarker. It also
     * scrolls the strip back to the start.
     */
    private void resetReadState(final boolean isOnLine)
    {
        mContext.resetReturnType();
        setHelpGone();
        mCurrentImageIndex = -1;
        if (mCurrentPhotoView != null)
        {
            mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);
        }
        if (mMultiView != null)
        {
            mMultiView.setVisibility(View.GONE);
        }
        setReadMode(false);
        mContext.MsgWhenSwitchOnLineToOffline();
        mRootView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (isOnLine)
                {
                    mContext.MsgTrainAndLoadBookMarker();
                }
                else
                {
                    mContext.MsgOnLineAndLoadBookMarker();
                }
                mThumbnail_PHSV.scrollTo(0, 0);
            }
        }, 400);
    }

    /**
     * A true argument selects ONLINE_PAINT. A false argument selects ONLINE and also disables
     * sharing.
     */
    private void setReadMode(boolean isOffLine)
    {
        if (isOffLine)
        {
            mContext.setReadType(MXRConstant.READ_TYPE.ONLINE_PAINT);
        }
        else
        {
            mContext.setReadType(MXRConstant.READ_TYPE.ONLINE);
            setShareViewEnabled(false);
        }
    }

    /**
     * Only inflates the portrait layout and wires its buttons; the caller must attach it to
     * mRootView.
     */
    private void inflatePortraitView()
    {
        mPor_TO_LS = LayoutInflater.from(mContext).inflate(R.layout.fragment_hand_draw_online_layout, null);
        mPor_TO_LS.findViewById(R.id.iv_thumbnail_right).setOnClickListener(this);// 展开按钮
        mPor_TO_LS.findViewById(R.id.iv_thumbnail_left).setOnClickListener(this);// 展开按钮
        mPor_TO_LS.findViewById(R.id.iv_back).setOnClickListener(this);// 返回按钮
        mThumbnail_PHSV = (HorizontalScrollView) mPor_TO_LS.findViewById(R.id.hsv_photos);
        mPhotosLL = (LinearLayout) mPor_TO_LS.findViewById(R.id.ll_photos);
        mScan = mPor_TO_LS.findViewById(R.id.iv_scan);// Camera-Scan
        mScan.setOnClickListener(this);
        mHintView = mPor_TO_LS.findViewById(R.id.fl_hint_view);// ARHintTransView
        mLeftHelp = mPor_TO_LS.findViewById(R.id.iv_left_help);// ARLeftHelp
        mLeftHelp.setOnClickListener(this);
        mScanHelp = mPor_TO_LS.findViewById(R.id.iv_scan_help);// ARRightHelp
        mScanHelp.setOnClickListener(this);
    }
    
    private void setDrawHelperState(boolean flag){
    	if (mOnLineController != null)
		{
    		mOnLineController.animateFooter(flag);
		}
    }

    /**
     * Rebuilds portrait after a rotation. mFlag is reset so the next gallery toggle starts from
     * the same state, and the share and scan buttons are synced to whether a model is loaded. The
     * cached thumbnails are attached before the layout is added and a new recording controller is
     * made.
     */
    private void doInitPortraitView()
    {
        mFlag = true;
        inflatePortraitView();
        inflateDefaultState(Configuration.ORIENTATION_PORTRAIT, mPor_TO_LS);
        refreshShareState();
        showThumbnailsWithRecord(mPhotosLL, mCachedThumbnails);
        mRootView.addView(mPor_TO_LS);

		View recordView = mPor_TO_LS.findViewById(R.id.footer_view);
		TextView book_name = (TextView) mPor_TO_LS.findViewById(R.id.tv_book_name);
		if (book_name != null && !TextUtils.isEmpty(mContext.getBookName()))
		{
			book_name.setText(mContext.getBookName());
		}
		mOnLineController = new OnlineReadRecordView(mContext, mRootView, HandDrawBookOnLineReadFragment.this);

		// The screenshot file path is the screenshot folder plus the book name.
		File headFile = new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName());
		getNewestBitmap(headFile);
    }

    /**
     * Landscape counterpart of doInitPortraitView. It wires the collapse buttons and the thumbnail
     * list, and builds the recording controller with the extra true argument.
     */
    private void inflateLandscapeView()
    {
        mFlag = true;
        mLS_TO_Por = LayoutInflater.from(mContext).inflate(R.layout.new_fragment_hand_draw_online_layout, null);
        mLS_TO_Por.findViewById(R.id.iv_thumbnail_up).setOnClickListener(this);// 收起按钮
        mLS_TO_Por.findViewById(R.id.iv_thumbnail_down).setOnClickListener(this);// 收起按钮
        mScan = mLS_TO_Por.findViewById(R.id.iv_scan);
        mScan.setOnClickListener(this);
        mLS_TO_Por.findViewById(R.id.iv_back).setOnClickListener(this);// 返回按钮
        // 增加分享按钮
        inflateDefaultState(Configuration.ORIENTATION_LANDSCAPE, mLS_TO_Por);
        gallery_SV = (ScrollView) mLS_TO_Por.findViewById(R.id.hsv_photos);
        mPhotosLL = (LinearLayout) mLS_TO_Por.findViewById(R.id.ll_photos);
        showThumbnailsWithRecord(mPhotosLL, mCachedThumbnails);
        mRootView.addView(mLS_TO_Por);
		TextView book_name = (TextView) mLS_TO_Por.findViewById(R.id.tv_book_name);
		if (book_name != null && !TextUtils.isEmpty(mContext.getBookName()))
		{
			book_name.setText(mContext.getBookName());
		}
        // 滑动条添加
        mPhotosLL.setMinimumHeight((int) (DisplayUtil.getScreenHeight(mContext) - getResources().getDimension(R.dimen.login_register_40)));
		mOnLineController = new OnlineReadRecordView(mContext, mRootView, HandDrawBookOnLineReadFragment.this, true);
		File headFile = new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName());
		getNewestBitmap(headFile);
    }

    /**
     * 回收thumbnail
     */
    private void recycleThumbnails()
    {
        // Each child is inserted at the front, so the cache ends up in reverse order. For example,
        // children A,B,C become C,B,A, and this matches the mirrored index that setPageNav uses in
        // landscape.
        for (int i = 0; i < mPhotosLL.getChildCount(); i++)
        {
            View view = mPhotosLL.getChildAt(i);
            mCachedThumbnails.add(0, view);
        }
        if (mPhotosLL != null && mPhotosLL.getChildCount() > 0)
        {
            // Detaching is required: a View that still has a parent cannot be added to the new
            // layout's list.
            mPhotosLL.removeAllViews();
        }
    }

    private void setHelpGone()
    {
		if (mOnLineController != null)
		{
			mOnLineController.resetGallerySelection();
		}
    }

    private void refreshShareState()
    {
        // The model flag drives both the share button and the scan and reset buttons.
        boolean hasModel = mContext.getHasModel() ? true : false;
        setShareViewEnabled(hasModel);
        setScanVisible(hasModel);
    }

    // 左侧帮助
    public void showLeftHelp()
    {
        mLeftHelp.setVisibility(View.VISIBLE);
    }

    public void setScanVisible(boolean visible)
    {
        // The scan and reset buttons always share one visibility, and GONE is used so they take no
        // space.
        int visible2 = visible ? View.VISIBLE : View.GONE;
        mScan.setVisibility(visible2);
        mFuWeiView.setVisibility(visible2);
    }

    // 右侧帮助
    public void showScanHelp()
    {
        mScanHelp.setVisibility(View.VISIBLE);
    }

    // 展开或收起缩略图栏
    public void openGallery()
    {
        // Restarts the four-second auto-hide timer on every toggle.
        startNavgationTimer();
        // Passes the current mFlag and then flips it, so calls alternate between true and false,
        // starting from true after each layout build.
        setDrawHelperState(mFlag);
        mFlag ^= true;
    }

    @Override
    protected void clickDefaultButton3D(int markerIndex)
    {
        // Tapping the marker that is already current does nothing; otherwise the activity state is
        // reset.
        if (mCurrentImageIndex != markerIndex)
        {
            mCurrentImageIndex = markerIndex;
            mContext.resetState();
            // The 3D default button only fires if page navigation to that marker succeeded.
            if (setPageNavByMarkerIndex(mCurrentImageIndex))
            {
                if (mMultiView != null)
                {
                    mMultiView.setVisibility(View.GONE);
                }
                mContext.clickDefaultButton3D(mCurrentImageIndex);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        // 防止连续点击事件
        long currentTime = System.currentTimeMillis();
        // Clicks within 1000 ms of the last accepted click are dropped. The absolute difference
        // also blocks clicks if the clock moved backwards.
        if (Math.abs(currentTime - mLastClickTime) < 1000L)
        {
            return;
        }
        mLastClickTime = currentTime;

        // The base class sees every click that passes the debounce, before the cases below.
        super.onClick(v);
        switch (v.getId())
        {
        case R.id.iv_back:
            mContext.finish();
            break;
        // Stops any recording, makes sure the back camera is active, returns to model selection,
        // clears the model flag and forces portrait.
        case R.id.iv_scan://更换模型 
            {
                stopRecordVideo();
				if (!mContext.isBackCamera()) {
					mContext.MsgSwitchCamera();
				}
                resetReadState(false);
                mContext.setHasModel(false);
                mContext.MsgChangeToPortrait();
                setScanVisible(false);
            }
            break;
        case R.id.iv_thumbnail_left:
        case R.id.iv_thumbnail_right:
        case R.id.iv_thumbnail_up:
        case R.id.iv_thumbnail_down:
            openGallery();
            break;
        case R.id.iv_left_help:
            mLeftHelp.setVisibility(View.GONE);
            // The saved flag makes the scan help follow the left help only once; after that it is
            // stored as false.
            boolean isShowRightHelp = AppUtils.getInstance().isOnlineScanEnabled(mContext);
            if (isShowRightHelp)
            {
                AppUtils.getInstance().saveOnlineScan(mContext, false);
                mScanHelp.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.iv_scan_help:
            mScanHelp.setVisibility(View.GONE);
            break;
        case R.id.iv_ar_offline:
            {
                stopRecordVideo();
                setHelpGone();
                mContext.MsgWhenSwitchOnLineToOffline();
                // The 400 ms delay gives the offline switch message time to be handled before
                // ONLINE_PAINT mode is set and the current marker is shown again.
                mRootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setReadMode(true);
                        mThumbnail_PHSV.scrollTo(mPhotosHSVPerWidth * mCurrentImageIndex, 0);
                        mContext.clickDefaultButton3D(mCurrentImageIndex);
                    }
                }, 400);
            }
            break;
        }
    }

    // 配置改变
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The cache is emptied first so it holds only the thumbnails of the layout being replaced.
        mCachedThumbnails.clear();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            recycleThumbnails();
            mRootView.removeView(mLS_TO_Por);
            doInitPortraitView();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            recycleThumbnails();
            mRootView.removeView(mPor_TO_LS);
            inflateLandscapeView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a container there is nothing to attach to, so no view is created.
        if (container == null)
        {
            return null;
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
        // The root starts invisible; something else must make it visible.
        mRootView.setVisibility(View.INVISIBLE);
        // The parent is called after mRootView is assigned, so it can already use the root.
        super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    @Override
    public void onDestroyView()
    {
    	if(mOnLineController != null){
    		// The controller's countdown is cancelled before the view is torn down.
    		mOnLineController.cancelCountDown();
    	}
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (hidden)
        {
            // Hiding the fragment also dismisses any dialog the activity is showing.
            mContext.dismissCurrentDialog();
        }
    }

    @Override
    public void resetView()
    {
        super.resetView();
    }

    // ---------- 对外接口 ----------
    @Override
    public void hideARHintView()
    {
        if (mHintController != null)
        {
            mHintController.hide();
        }
    }

    @Override
    public void setARHintView(Bitmap bitmap, boolean hasModel, boolean isEmpty)
    {
        // The controller is created once. Later calls only update its type and empty flag, so the
        // bitmap and hasModel arguments affect only the first call.
        if (mHintController == null)
        {
            mHintController = new HintController(mContext, bitmap, mHintView, MXRConstant.HINT_TYPE.HAND_DRAW_BOOK, isEmpty);
        }
        else
        {
            mHintController.updateHintType(MXRConstant.HINT_TYPE.HAND_DRAW_BOOK, isEmpty);
        }
    }

    @Override
    public void setARHeadView()
    {
        if (mARHeadView != null)
        {
        	// Toggles between VISIBLE and GONE; an INVISIBLE head view is left as it is.
        	switch (mARHeadView.getVisibility())
        	{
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

    @SuppressLint("InflateParams")
    @Override
    public void initOnLineView()
    {
        // 添加竖屏布局、初始化缩略图
        inflatePortraitView();
        mRootView.addView(mPor_TO_LS);

		// Unlike doInitPortraitView, this first build does not attach cached thumbnails, sync the
		// share state or reset mFlag.
		mOnLineController = new OnlineReadRecordView(mContext, mRootView, HandDrawBookOnLineReadFragment.this);
		// 设置该绘本的名字
		TextView book_name = (TextView) mPor_TO_LS.findViewById(R.id.tv_book_name);
		if (book_name != null && !TextUtils.isEmpty(mContext.getBookName()))
		{
			book_name.setText(mContext.getBookName());
		}
    }

    @Override
    public void setOnLineViewEnable(boolean isEnable)
    {
    }

    @Override
    public void setOnLineTrackState(boolean isSurfaceDetected)
    {
    }

    @Override
    public void setPageNav(int markerIndex, ArrayList<Integer> selectedPhotosIndexes)
    {
        // The parent runs first; the highlight below needs the thumbnail list to exist.
        super.setPageNav(markerIndex, selectedPhotosIndexes);
        if (mPhotosLL == null)
            return;

        if (mContext instanceof BaseARActivity)
        {
            ((BaseARActivity) mContext).statisticsHotPointClick("model");
        }

        // An index equal to the child count passes this check, but getChildAt then returns null,
        // and the null check further down skips the highlight.
        if (markerIndex <= mPhotosLL.getChildCount())
        {
            mCurrentImageIndex = markerIndex;
            int tempMarkerIndex = mCurrentImageIndex;

            if (mContext.isLandscape())
            {
                // The landscape list is mirrored. For example, with 5 photos marker 1 maps to
                // child 5-1-1 = 3.
                tempMarkerIndex = mPhotos.size() - mCurrentImageIndex - 1;
            }
            ViewGroup currentViewGroup = (ViewGroup) mPhotosLL.getChildAt(tempMarkerIndex);
            // 重置上个ViewGroup
            if (mCurrentPhotoView != null)
            {
                // Un-highlights the previous selection by restoring its label background and
                // hiding the frame in the same cell.
                mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg);// TextView背景不同的区分
                ((ViewGroup) mCurrentPhotoView.getParent()).findViewById(R.id.iv_line_frame).setVisibility(View.GONE);
            }

            if (currentViewGroup != null && currentViewGroup.getChildCount() > 0)
            {
                mCurrentPhotoView = (TextView) currentViewGroup.findViewById(R.id.tv_photo_selected);
                mCurrentPhotoView.setBackgroundResource(R.drawable.current_book_text_bg_pressed);// TextView背景不同的区分
                currentViewGroup.findViewById(R.id.iv_line_frame).setVisibility(View.VISIBLE);
                if (mContext.isLandscape())
                {
                    // Scrolls so the selected cell's bottom edge meets the viewport's bottom. For
                    // example, cells 200 px tall, child 3 and a 500 px viewport give 200*4-500 =
                    // 300.
                    gallery_SV.scrollTo(0, currentViewGroup.getHeight() * (tempMarkerIndex + 1) - gallery_SV.getHeight());
                }
                else
                {
                    // Portrait scrolls so the selected cell starts at the left edge, at width
                    // times index.
                    mThumbnail_PHSV.scrollTo(currentViewGroup.getWidth() * tempMarkerIndex, 0);
                }
            }
        }
    }

    @Override
    public void startNavgationTimer()
    {
        // Cancels any pending timer first, so only the latest call's four-second countdown is
        // active.
        stopTimer();
        mNavTimer = new Timer();
        mNavTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on a background thread, but views may only be changed on the UI
                // thread.
                mContext.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideARHintView();
                        setARHeadViewVisible(false, true);
                    }
                });
            }
        }, 4000L);
    }

    @Override
    public void setImageIndex4Active()
    {
        if (mPhotos != null && mCurrentImageIndex >= 0 && mPhotos.size() > mCurrentImageIndex)
        {
            // mCurrentImageIndex is first used as a position in mPhotos and then replaced by that
            // photo's marker index. The scroll uses the marker index times the per-thumbnail
            // width.
            mCurrentImageIndex = mPhotos.get(mCurrentImageIndex).getMarkerIndex();
            // 滑动scroll
            mThumbnail_PHSV.scrollTo(mPhotosHSVPerWidth * mCurrentImageIndex, 0);
        }
        else
        {
            // An out-of-range or negative index leaves everything unchanged.
            return;
        }

        if (mMultiView != null)
        {
            mMultiView.setVisibility(View.GONE);
        }

        setPageNavByMarkerIndex(mCurrentImageIndex);
        // The 3D default button is triggered only in ONLINE_PAINT mode.
        if (mContext.getReadType() == MXRConstant.READ_TYPE.ONLINE_PAINT)
        {
            mContext.clickDefaultButton3D(mCurrentImageIndex);
        }
    }

    @Override
    public void setImageIndex4Inactive()
    {
        // Deactivation always falls back to the first marker and the start of the strip.
        mCurrentImageIndex = 0;
        mThumbnail_PHSV.scrollTo(0, 0);
        setPageNavByMarkerIndex(mCurrentImageIndex);
    }

    @Override
    public void stopOnLineTimer()
    {
    }

	@Override
	public void stopRecordVideo() {
		// Stops only a recording that is in progress, passing false to stopRecord.
		if (mOnLineController != null && mOnLineController.isRecordingActive())
		{
			mOnLineController.stopRecord(false);
		}
	}
}
