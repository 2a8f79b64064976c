/*
 * Runs the online camera reading screen for color-egg books, with the same root and recorder setup
 * as the card version. Image loading is left empty, and model path 0 is set when the view is
 * built. The back button either uses the generic back response or resets the return type and
 * leaves online mode, depending on isOffLine4DClick. The 4-second timer only hides the head view.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;

import java.util.Timer;
import java.util.TimerTask;

public class ColorEggBookOnLineReadFragment extends OnLineReadFragment implements View.OnClickListener, IOnLineListener {
	// 摄像头记录视频
	private OnlineReadRecordView arController;

	/**
	 * Registers itself so the parent's online callbacks arrive here.
	 */
	public ColorEggBookOnLineReadFragment() {
		setIOnLineListener(this);
	}

	@Override
	public void loadImages() {
	}

	@SuppressLint("InflateParams")
	@Override
	public void initOnLineView() {
		// Added to mRootView by hand, so onCreateView must already have made the root.
		View layoutView = LayoutInflater.from(mContext).inflate(R.layout.fragment_color_egg_book_online_layout, null);
		// 返回按钮
		layoutView.findViewById(R.id.iv_back).setOnClickListener(this);
		// 加载普通layout到ar页面
		mRootView.addView(layoutView);
		mContext.setModelPath(0);

		// Its countdown is cancelled in onDestroyView.
		arController = new OnlineReadRecordView(mContext, mRootView, this);

		// book name
		TextView bookNameView = (TextView) layoutView.findViewById(R.id.tv_book_name);
		if (null != bookNameView && !TextUtils.isEmpty(mContext.getBookName())) {
			bookNameView.setText(mContext.getBookName());
		}
	}

	// AR 在线刷新状态
	private void refreshArController() {
		if (null != arController) {
			arController.resetGallerySelection();
		}
	}

	@Override
	public void stopOnLineTimer() {
	}

	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		// The offline button stops recording before switching offline.
		case R.id.iv_ar_offline:
			stopRecordVideo();
			mContext.responseOfflineClick();
			break;
		case R.id.iv_back:
			// 返回按钮
			stopRecordVideo();
			// When isOffLine4DClick is false, only the generic back response runs; otherwise the
			// return type is reset before leaving online mode.
			if (!mContext.isOffLine4DClick()) {
				mContext.responseBackClick();
				break;
			}
			mContext.resetReturnType();
			// 退出在线
			mContext.responseOfflineClick();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		if (null != arController) {
			arController.cancelCountDown();
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is made, and the parent's onCreateView is skipped.
		if (null == container) {
			return null;
		}
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
		mRootView.setVisibility(View.INVISIBLE);
		super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	public void setOnLineViewEnable(boolean enable) {
		// The enable flag is ignored; only the gallery selection is reset.
		refreshArController();
	}

	@Override
	public void setOnLineTrackState(boolean lost) {
	}

	@Override
	public void stopRecordVideo() {
		if (arController != null && arController.isRecordingActive()) {
			arController.stopRecord(false);
		}
	}

	@Override
	public void setARHeadView() {
		if (mARHeadView != null) {
			// GONE shows the head view and VISIBLE hides it; any other state is left unchanged.
			switch (mARHeadView.getVisibility()) {
			case View.GONE:
				setARHeadViewVisible(true, true);
				break;
			case View.VISIBLE:
				setARHeadViewVisible(false, true);
				break;
			}
		}
	}

	@Override
	public void startNavgationTimer() {
		// The old timer is stopped first. After 4000 ms the head view is hidden on the UI thread,
		// because TimerTask runs on its own thread.
		stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setARHeadViewVisible(false, true);
					}
				});
			}
		}, 4000);
	}
}
