/*
 * Overlays the online reading controls on the shared root view, reacts to a shake of the device,
 * and shows download progress for one marker's resource folder. loadMarker selects a marker. If
 * the marker's folder is already unpacked it returns early; otherwise it starts a download through
 * DownloadCoordinator and arms a delayed "loading" toast. onProgress is called by the coordinator
 * once onViewCreated registers this fragment. It ignores events for other folders, keeps the
 * per-folder progress in progressMap, and on finish cancels the toast and reports success to the
 * host context. The accelerometer listener lives between onResume and onPause, and clicks are
 * throttled to one per 800 ms.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.ToastUtil;
import com.syviria.dreambook.util.request.DownloadCoordinator;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * 普通绘本在线阅读功能, 包括摇晃手机触发的操作等功能
 */
public class NormalBookOnLineReadFragment extends OnLineReadFragment implements SensorEventListener, View.OnClickListener,
		IOnLineListener, DownloadCoordinator.ProgressListener {
	private SensorManager sensorManager;
	private Sensor sensor;
	private Environment environment;
	/**
	 * Time in milliseconds of the last processed sensor sample. It starts at 0, so the first event
	 * sees a huge deltaTime and a speed near zero, which keeps it from counting as a shake.
	 */
	private long lastSensorTime;
	/**
	 * Readings of the last processed sample, compared with the next one to get the change in
	 * acceleration.
	 */
	private float lastX, lastY, lastZ;
	private Marker currentMarker;
	/**
	 * Last partial progress per marker folder name. It restores the bar when a marker is selected
	 * again, and it makes lower progress values for that folder be ignored.
	 */
	private ArrayMap<String, Float> progressMap;
	private MaterialProgressBar progressBar;

	/**
	 * Message code for the delayed toast, posted loadTimeoutMillis after a download starts unless
	 * a finish event removes it first.
	 */
	private final int loadMessageWhat = 0;
	private final int loadTimeoutMillis = 3000;
	private long lastClickTime = 0;

	private View contentView;

	private OnlineReadRecordView arController = null;
	private View offlineView = null;
	private View albumHelpView;
	private View fuweiHelpView;
	private View backView;

	public NormalBookOnLineReadFragment() {
		progressMap = new ArrayMap<>();
		setIOnLineListener(this);
	}

	/**
	 * 注册传感器监听
	 */
	private void registerSensorListener() {
		// getDefaultSensor returns null on devices without an accelerometer, so such devices never
		// get shake handling.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 解注册传感器监听
	 */
	private void unregisterSensorListener() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void resetView() {
		super.resetView();
		progressBar.setVisibility(View.GONE);
		// Follows the same rule as initOnLineView: the offline button is hidden only in 4D click
		// mode.
		offlineView.setVisibility(mContext.isClickModel4D() ? View.GONE : View.VISIBLE);
	}

	private void showLoadProgress() {
		if (progressBar == null) {
			return;
		}
		// Relies on currentMarker already being set, which loadMarker does before calling this.
		Float value = progressMap.get(currentMarker.getFolderName());
		if (value != null) {
			progressBar.setProgress(value.intValue());
		} else {
			progressBar.setProgress(0);
		}

		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadProgress() {
		if (progressBar == null) {
			return;
		}

		progressBar.setVisibility(View.GONE);
	}

	private void resetArView() {
		if (arController != null) {
			arController.resetGallerySelection();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void initOnLineView() {
		// Inflated without a parent and attached to mRootView further down, which is why the lint
		// warning is suppressed.
		contentView = LayoutInflater.from(mContext).inflate(R.layout.fragment_normal_book_online_layout, null);
		offlineView = contentView.findViewById(R.id.iv_ar_offline);
		offlineView.setOnClickListener(this);
		albumHelpView = contentView.findViewById(R.id.iv_normal_album_help);
		albumHelpView.setOnClickListener(this);
		fuweiHelpView = contentView.findViewById(R.id.iv_normal_fuwei_help);
		fuweiHelpView.setOnClickListener(this);

		if (!mContext.isClickModel4D()) {
			offlineView.setVisibility(View.VISIBLE);
		}

		mCameraView = contentView.findViewById(R.id.iv_camera);
		mCameraView.setOnClickListener(mContext);
		mCameraView.setVisibility(View.VISIBLE);
		backView = contentView.findViewById(R.id.iv_back);
		backView.setOnClickListener(this);

		mShareView = contentView.findViewById(R.id.iv_share);
		mShareView.setOnClickListener(mContext);

		mFuWeiView = contentView.findViewById(R.id.iv_fuwei);
		mFuWeiView.setOnClickListener(this);

		mAlbumView = (ImageView) contentView.findViewById(R.id.iv_album);
		mHasAlbumView = (ImageView) contentView.findViewById(R.id.iv_has_album);
		mHasAlbumView.setOnClickListener(this);

		mRootView.addView(contentView);

		arController = new OnlineReadRecordView(mContext, mRootView, this);

		progressBar = (MaterialProgressBar) contentView.findViewById(R.id.load_progress);

		// The teach button appears only when the stored teacher GUID matches this book's GUID and
		// teacher mode is switched on.
		if (AppUtils.getInstance().getTecherOpenGuid(getActivity()).equals(mContext.getGUID()) && AppUtils.getInstance().isTecherOpen(mContext)) {
			View teachView = contentView.findViewById(R.id.btn_teach);
			teachView.setVisibility(View.VISIBLE);
			teachView.setOnClickListener(this);
		}

		getNewestBitmap(new File(MXRConstant.SCREEN_SHOT_PATH + mContext.getBookName()));
	}

	/**
	 * Index of the last requested marker, passed to loadResSuc when that marker's download
	 * finishes.
	 */
	private int markerIndex = 0;

	public void loadMarker(final int index) {
		// Without a network the method returns before touching markerIndex or currentMarker, so
		// the previous selection stays in effect.
		if (DataServiceFacade.getInstance().findConnectedNetwork(mContext) == null) {
			ToastUtil.getInstance().showToastRes(mContext, R.string.network_no_connect);
			return;
		}
		markerIndex = index;
		currentMarker = mContext.getMarkerByIndex(index);
		BookInfoStore bookInfoStore = new BookInfoStore();
		// By this point currentMarker is already replaced, so progress events for the previously
		// selected folder are ignored from now on even though nothing new is downloaded.
		if (currentMarker == null || !bookInfoStore.hasZipFile(mContext.getGUID(), currentMarker.getFolderName())) {
			return;
		}

		String guid = mContext.getGUID();
		ArrayList<Marker> markers = mContext.getMarkers();

		// If the folder is on disk and the zip is marked ready, there is nothing to download. Any
		// bar left over from another marker is hidden.
		if (FileUtils.isFileExists(mContext.getBookPath() + File.separator + currentMarker.getFolderName()) &&
				bookInfoStore.isZipReadyByGuid(mContext.getGUID(), currentMarker.getFolderName())) {
			hideLoadProgress();
			return;
		}

		// Removing first keeps at most one pending toast, so switching markers restarts the 3000
		// ms window instead of stacking toasts.
		loadHandler.removeMessages(loadMessageWhat);
		loadHandler.sendEmptyMessageDelayed(loadMessageWhat, loadTimeoutMillis);
		DownloadCoordinator.getInstance().startMarkerDownload(guid, currentMarker.getFolderName(), markers);
		showLoadProgress();
	}

	/**
	 * A Handler built with no argument uses the looper of the thread that constructs the fragment.
	 * The isAdded check avoids showing a toast once the fragment is detached.
	 */
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAdded()) {
				Toast.makeText(mContext, R.string.loading_resource, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onProgress(String filePath, float progress, boolean finish) {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}

		// For example, a path ending in page3.zip yields folder name page3, which is then compared
		// with currentMarker's folder.
		String folderName = FileUtils.getFileName(filePath);
		if (folderName.endsWith(".zip")) {
			folderName = folderName.substring(0, folderName.length() - 4);
		}
		if (currentMarker == null) {
			return;
		}
		if (!currentMarker.getFolderName().equals(folderName)) {
			return;
		}

		Float value = progressMap.get(currentMarker.getFolderName());
		// For example, if 60 is stored and 40 arrives, the bar is redrawn at 60 and the event is
		// dropped. This check comes before the finish branch, so it applies to finish events too.
		if (value != null && value > progress) {
			progressBar.setProgress(value.intValue());
			return;
		}

		// The finish branch leaves progressMap at the last partial value for the folder.
		if (finish) {
			loadHandler.removeMessages(loadMessageWhat);
			hideLoadProgress();
			mContext.loadResSuc(String.valueOf(markerIndex));
		} else {
			progressMap.put(currentMarker.getFolderName(), progress);
			progressBar.setProgress((int) progress);
		}
	}

	@Override
	public void setOnLineViewEnable(boolean enable) {
		// The enable flag is not read; every call only resets the gallery selection.
		resetArView();
	}

	public void hideArBars() {
		mARBottomView.setVisibility(View.GONE);
		mARHeadView.setVisibility(View.GONE);
	}

	public void showArBars() {
		mARBottomView.setVisibility(View.VISIBLE);
		mARHeadView.setVisibility(View.VISIBLE);
	}

	public void exitOffline() {
		// Books other than normal books reset their return type before the offline switch.
		if (mContext.getBookType() != MXRConstant.BOOK_TYPE.NORMAL_BOOK) {
			mContext.resetReturnType();
		}
		mContext.dismissCurrentDialog();
		mContext.responseOfflineClick();
	}

	public void showAlbumHelp() {
		albumHelpView.setVisibility(View.VISIBLE);
	}

	public boolean shouldShowFuweiHelp() {
		// True only while HELP_05 has not been marked shown and the offline button is visible.
		return !AppUtils.getInstance().isHelpShown(mContext, MXRConstant.HELP_TYPE.HELP_05) && offlineView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setPageNav(final int currentPageIndex, ArrayList<Integer> invalidPageIndexes) {
		// When the book is unlocked and the page has reached the lock start index, a click on the
		// back view is simulated. It goes through onClick and therefore its 800 ms throttle.
		int startPage = mContext.getMarkerIndexByLockPageIndex();
		if (!mContext.getIsLocked() && startPage >= 0 && startPage <= currentPageIndex) {
			backView.performClick();
			return;
		}
		if (invalidPageIndexes != null && invalidPageIndexes.size() == 0) {
			return;
		}
	}

	@Override
	public void startNavgationTimer() {
		super.stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 4000);
	}

	@Override
	public void stopOnLineTimer() {
		stopTimer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void setOnLineTrackState(boolean isTrack) {

	}

	@Override
	public void setARHeadView() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null container means no view is created.
		if (container == null) {
			return null;
		}

		environment = BookResourceParser.getInstance().getEnvironment();

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
		mRootView.setVisibility(View.INVISIBLE);

		super.onCreateView(inflater, container, savedInstanceState);

		if (mContext.has360SceneAction) {//存在360场景
			mContext.canGo360Scene = true;
			hideArBars();
		}

		// Only the sensor lookup happens here; registration waits for onResume.
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The coordinator holds one listener. onDestroyView clears it so that progress does not
		// reach views that no longer exist.
		DownloadCoordinator.getInstance().setProgressListener(this);
	}

	@Override
	public void loadImages() {

	}

	@Override
	public void onDestroyView() {
		DownloadCoordinator.getInstance().setProgressListener(null);
		// Teacher mode is switched off whenever this view is torn down.
		AppUtils.getInstance().saveTecherOpen(mContext, false, "");

		if (arController != null) {
			arController.cancelCountDown();
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterSensorListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerSensorListener();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		long deltaTime = currentTime - lastSensorTime;
		// Samples closer than 50 ms to the last processed one are skipped without updating
		// lastX/Y/Z, so the comparison always spans at least 50 ms.
		if (deltaTime < 50) {
			return;
		}
		lastSensorTime = currentTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		lastX = x;
		lastY = y;
		lastZ = z;

		// Speed is the length of the change vector per millisecond, times 100. For example, a
		// change of (3, 4, 0) over 50 ms gives 5 / 50 * 100 = 10, which is not a shake. A change
		// of length 20 over 50 ms gives 40, which passes the 35 threshold.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / deltaTime * 100.0;

		if (speed >= 35.0) {
			// For this template and track mode a shake performs the same steps as the offline
			// button; any other environment just closes multimedia.
			if (environment.getTemplateID().equals("12") && environment.getTrackMode().equals("5")) {
				stopRecordVideo();
				mContext.MsgResetLandScapeScanUI();
				mContext.dismissCurrentDialog();
				mContext.responseOfflineClick();
			} else {
				mContext.closeMultimedia();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// The throttle runs before super.onClick, so a repeated tap within 800 ms reaches neither
		// this class nor the superclass.
		if ((System.currentTimeMillis() - lastClickTime) < 800) {
			return;
		}

		lastClickTime = System.currentTimeMillis();
		super.onClick(v);

		switch (v.getId()) {
			case R.id.btn_teach:
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setAction("com.android.activity.MY_ACTION");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// 继续执行返回的处理

			case R.id.iv_back:
				// If reading started online, the host handles the back click. Otherwise recording
				// stops and the host resets its state directly.
				if (mContext.mOriginalReadType == MXRConstant.READ_TYPE.ONLINE) {
					mContext.responseBackClick();
				} else {
					stopRecordVideo();
					mContext.MsgResetParameterWhenBack();
					mContext.removeActionCloseGround();
				}

				break;

			case R.id.iv_ar_offline:
				stopRecordVideo();
				mContext.MsgResetLandScapeScanUI();
				mContext.dismissCurrentDialog();
				mContext.responseOfflineClick();
				break;

			case R.id.iv_normal_album_help:
				albumHelpView.setVisibility(View.GONE);
				// Closing the album help chains into the fuwei help only while the default flag is
				// still set, and the flag is cleared so the chain happens once.
				if (AppUtils.getInstance().isDefaultSet(mContext)) {
					AppUtils.getInstance().saveBooleanFlag(mContext, false);
					fuweiHelpView.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.iv_normal_fuwei_help:
				fuweiHelpView.setVisibility(View.GONE);
				// HELP_05 is marked shown before the dialog opens, so later taps skip the dialog.
				if (shouldShowFuweiHelp()) {
					AppUtils.getInstance().setHelpShown(mContext, MXRConstant.HELP_TYPE.HELP_05);
					mContext.showHelpDialog(MXRConstant.HELP_TYPE.HELP_05);
				}
				break;
		}
	}

	@Override
	public void setOnlineHeadVisibility(boolean visibility, boolean showAnim) {
		super.setOnlineHeadVisibility(visibility, showAnim);
	}

	@Override
	public void stopRecordVideo() {
		// Stops only an active recording, so the shake, offline and back paths can call this at
		// any time.
		if (arController != null && arController.isRecordingActive()) {
			arController.stopRecord(false);
		}
	}
}
