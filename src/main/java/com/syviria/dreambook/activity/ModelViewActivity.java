/*
 * Hosts a Unity-rendered model viewer in a full-screen container, configured from intent extras
 * for model path, file type, book name, model type and caption. onCreate shows a non-cancelable
 * loading dialog, binds views, starts the accelerometer listener that feeds mZvertical, then
 * creates the Unity player inside mContentView. The public Msg-prefixed methods form a message
 * bridge: some return state such as acceleration, common path or flags, others send commands to
 * the "Game" object through UnitySendMessage or post UI changes with runOnUiThread. The first
 * MsgRemoveGameLoadingView call shows the model according to mModelType and starts the timer that
 * hides the header after 4 seconds. All loading dialogs share the single mCurrentDialog slot.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.dialog.BackLoadingDialog;
import com.syviria.dreambook.view.dialog.LoadingDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mal.AccessControl;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class ModelViewActivity extends Activity implements View.OnClickListener {
	/**
	 * Intent extra keys read in onCreate together with the plain "modelPath", "modelFileType" and
	 * "bookName" keys.
	 */
	public static final String MODELTYPE = "modeltype";
	public static final String CAPTION = "caption";

	private View mHeadView;

	private SensorManager mSensorManager;

	// 模型path
	private String mModelPath;

	/**
	 * Defaults to 1 when the extra is absent and is forwarded to Unity as a decimal string.
	 */
	private int mModelFileType = 1;

	private String mBookName;

	// 显示unity容器
	private ViewGroup mContentView;

	// 当前Dialog
	private Dialog mCurrentDialog;

	// 多视图按钮
	private Button mMultiView;

	/**
	 * mCurrentViewIndex is the next view to request and drives the button label; mMultiViewCount
	 * is lastViewIndex + 1 from MsgShowMultiViewButton, and 0 means there is no multi-view mode.
	 */
	private int mCurrentViewIndex = 0;
	private int mMultiViewCount = 0;

	private long mClickTime = 0;

	private UnityLayer mUnityPlayer;
	private Timer mNavTimer;
	private boolean mIsUnityCallSucceed = false;
	/**
	 * Last Z-axis accelerometer reading, starting at 2.0 until the first sensor event arrives.
	 */
	private double mZvertical = 2.0;
	/**
	 * Negative standard gravity, so a device lying face up (z ≈ 9.81) yields about -1.0 from
	 * MsgGetUserAcceleration.
	 */
	private final double mGravity = -9.80665;

	private String mModelType = "";
	private String mCaption = "";
	private boolean mSuperColorEgg;
	private boolean mIsIntelCPU = false;

	final SensorEventListener mAccelerometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mZvertical = sensorEvent.values[2];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}
	};

	/**
	 * Wraps the index into range before it is sent: with 3 views, index 3 becomes 0. The count
	 * check avoids a modulo by zero.
	 */
	private void addMultiViewIndex() {
		if (mMultiViewCount > 0) {
			mCurrentViewIndex = mCurrentViewIndex % mMultiViewCount;
		}
	}

	private void dismissCurrentDialog() {
		if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = null;
	}

	// 初始化Unity
	private void initARView() {
		mUnityPlayer = new UnityLayer(ModelViewActivity.this);

		// The status bar is hidden unless the player's "hide_status_bar" setting is false;
		// "gles_mode" falls back to 1.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		// Needs mContentView, which is why onCreate calls initView before initARView.
		mContentView.addView(playerView);
		playerView.requestFocus();
		mUnityPlayer.windowFocusChanged(true);
	}

	private void initUserAcceleration() {
		// Registered here at creation; onPause and onResume later unregister and re-register the
		// same listener.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void initView() {
		mContentView = (ViewGroup) this.findViewById(R.id.fl_content_view);
		mHeadView = this.findViewById(R.id.fl_head_view);
		mMultiView = (Button) this.findViewById(R.id.btn_multi_view);
		mMultiView.setOnClickListener(this);
		this.findViewById(R.id.iv_back).setOnClickListener(this);
		if (!TextUtils.isEmpty(mBookName)) {
			TextView bookNameView = (TextView) this.findViewById(R.id.tv_book_name);
			bookNameView.setText(mBookName);
		}

	}

	private void setHeadView() {
		if (mHeadView != null) {
			// Toggles the header: showing it animates it in and restarts the auto-hide timer,
			// hiding it cancels the timer. INVISIBLE matches neither case and is left alone.
			int visible = mHeadView.getVisibility();
			switch (visible) {
			case View.GONE:
				mHeadView.setVisibility(View.VISIBLE);
				mHeadView.startAnimation(AnimationUtils
						.loadAnimation(ModelViewActivity.this, R.anim.push_top_in));
				startTimer();
				break;
			case View.VISIBLE:
				mHeadView.setVisibility(View.GONE);
				stopTimer();
				break;
			}
		}
	}

	private void setMultiViewText(int index) {
		if (mMultiView != null) {
			// Label shows the given index; the button is also revealed if it was gone.
			mMultiView.setText(this.getString(R.string.multi_view_message, index));
			if (mMultiView.getVisibility() == View.GONE) {
				mMultiView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setMultiViewVisible(boolean isVisible) {
		if (mMultiView != null) {
			mMultiView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void showModelLoadingDialog() {
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog(ModelViewActivity.this);
		mCurrentDialog.show();
	}

	private void startTimer() {
		// Cancelling first keeps at most one pending hide. After 4000 ms the task hops to the UI
		// thread and hides the header only if it is still visible.
		stopTimer();
		mNavTimer = new Timer();
		mNavTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				ModelViewActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if ((mHeadView != null) && (mHeadView.getVisibility() == View.VISIBLE)) {
							setHeadView();
						}
					}
				});
			}
		}, 4000);
	}

	private void stopTimer() {
		if (mNavTimer != null) {
			mNavTimer.cancel();
			mNavTimer = null;
		}
	}

	public void MsgBtnClick(int paramInt, String paramString1, String paramString2, float paramFloat1, float paramFloat2) {
	}

	public void MsgClickBackBtnWhenCustomBooksMode() {
		finish();
	}

	public void MsgClickScreenEvent() {
		// Posted to the UI thread because setHeadView touches views and may start an animation.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ModelViewActivity.this.setHeadView();

			}
		});
	}

	public void MsgDestroy4DModel() {
		UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
	}

	public void MsgEnableTrackWhenGame() {

	}

	public String MsgGetCommonPath() {
		// A common path is returned only for model types "1" and "0" whose model path lies outside
		// APP_ROOT_PATH; every other case yields "".
		if ("1".equals(mModelType) || "0".equals(mModelType)) {
			if (!mModelPath.startsWith(MXRConstant.APP_ROOT_PATH)) {
				return MXRConstant.COMMON_PATH;
			}
		}
		return "";
	}

	public double MsgGetUserAcceleration() {
		// With the initial 2.0 this gives 2.0 / -9.80665 ≈ -0.204.
		return (mZvertical / mGravity);
	}

	public void MsgGoToActiveView() {
	}

	public int MsgIfActiveThisBook() {
		return 0;
	}

	public void MsgIsNewCwScreenShotMode(boolean isCommonModelType) {
		Log.i("Test", "isCommonModelType:" + isCommonModelType);
	}

	public boolean MsgIsSuperColorEggs() {
		return mSuperColorEgg;
	}

	public void MsgModelColliderTouchEvent(final String modelPrefabName, final String basename) {
		if (TextUtils.isEmpty(modelPrefabName)) {
			return;
		}
		if (TextUtils.isEmpty(basename)) {
			return;
		}
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	/**
	 * The wrapped index is sent, then incremented for the label. With 3 views and a start of 1:
	 * sends "1" (label 2), "2" (label 3), then 3 wraps to "0" (label 1).
	 */
	public void MsgMultiViewSwitchEvent() {
		if (mMultiViewCount > 0) {
			addMultiViewIndex();
			UnityPlayer.UnitySendMessage("Game", "MultiViewSwitchEvent", "" + mCurrentViewIndex);
			mCurrentViewIndex++;
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

	public boolean MsgNeedCloseAntiAliasing() {
		return mIsIntelCPU;
	}

	public void MsgRemoveCWModelLoadingView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	/**
	 * The first call shows the model and starts the header timer but leaves the loading dialog up;
	 * each later call only dismisses it.
	 */
	public void MsgRemoveGameLoadingView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!mIsUnityCallSucceed) {
					ModelViewActivity.this.MsgShow4DModelDetailEvent();
					mIsUnityCallSucceed = true;
					startTimer();
				} else {
					dismissCurrentDialog();
				}
			}
		});
	}

	public void MsgRemoveModelLoadingView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgRemoveScanView() {
	}

	public void MsgRemoveTrainMarkerLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgResetDrawBookWhenClickButton() {
	}

	public void MsgSetCurMarkerIndex(int paramInt) {
	}

	public void MsgSetHeadFooterVisibility(final boolean visible) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mHeadView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void MsgShow4DCourseWareTemplates(String path) {
		// Caption is sent before the path, and the file type last, matching the eggs variant
		// below.
		UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
		UnityPlayer.UnitySendMessage("Game", "Show4DCourseWareTemplates", path);
		UnityPlayer.UnitySendMessage("Game", "ShowPreviewFourDModelDetailEventType",
				String.valueOf(mModelFileType));
	}

	public void MsgShow4DModelDetailEvent() {
		// Nothing is shown when the path is empty. Model type "" uses the generic preview with the
		// path, "1" the courseware templates, "0" the eggs templates, and any other value sends
		// nothing.
		if (!TextUtils.isEmpty(mModelPath)) {
			if ("".equals(mModelType)) {
				UnityPlayer.UnitySendMessage("Game", "ShowPreviewFourDModelDetailEvent",
						mModelPath);
				UnityPlayer.UnitySendMessage("Game", "ShowPreviewFourDModelDetailEventType",
						String.valueOf(mModelFileType));
			} else if ("1".equals(mModelType)) {
				MsgShow4DCourseWareTemplates(mModelPath);
			} else if ("0".equals(mModelType)) {
				MsgShowNewEggsTemplates(mModelPath);
			}
		}
	}

	public void MsgShowModelLoadingView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	public void MsgShowMultiViewButton(int lastViewIndex) {
		// Only multi-view models with at least two views (last index above 0) get the button; the
		// label restarts at 1.
		if (lastViewIndex > 0) {
			mMultiViewCount = lastViewIndex + 1;
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setMultiViewVisible(true);
					mCurrentViewIndex = 1;
					setMultiViewText(mCurrentViewIndex);
				}
			});
		}
	}

	public void MsgShowNewEggsTemplates(String path) {
		UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
		UnityPlayer.UnitySendMessage("Game", "ShowNewEggsTemplates", path);
		UnityPlayer.UnitySendMessage("Game", "ShowPreviewFourDModelDetailEventType",
				String.valueOf(mModelFileType));
	}

	public void MsgShowOperatinView(boolean paramBoolean) {
	}

	public void MsgShowScanView() {
	}

	public void MsgShowTrainMarkerLoading() {
	}

	public void MsgUnityHideGroudHide() {
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		long nowTime = System.currentTimeMillis();
		// Same 800 ms debounce as elsewhere; mClickTime starts at 0, so the first click passes.
		if ((nowTime - mClickTime) < 800)
			return;
		mClickTime = System.currentTimeMillis();
		switch (view.getId()) {
		case R.id.btn_multi_view:
			MsgMultiViewSwitchEvent();
			break;
		case R.id.iv_back:
			// The back button tells Unity to destroy the model, swaps in a fresh back-loading
			// dialog (dismissCurrentDialog empties the slot first) and finishes.
			MsgDestroy4DModel();
			dismissCurrentDialog();
			showLoadingDialog();
			this.finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model_view_layout);
		AppUtils2.getInstance().verifyAuthority(this, (AccessControl.IAuthorityListener) null, true);
		Intent intent = this.getIntent();
		if (intent != null) {
			mModelPath = intent.getStringExtra("modelPath");
			mModelFileType = intent.getIntExtra("modelFileType", 1);
			mBookName = intent.getStringExtra("bookName");
			mModelType = intent.getStringExtra(MODELTYPE);
			mCaption = intent.getStringExtra(CAPTION);
		}
		mIsIntelCPU = AppUtils.getInstance().isIntelOrAsus();
		// Shown before views and the player exist; later removed by one of the Msg remove-loading
		// calls.
		showLoadingDialog();
		initView();
		initUserAcceleration();
		initARView();
		// Reading mode is set here and cleared in onDestroy.
		AppUtils.getInstance().setReading(this, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissCurrentDialog();
		AppUtils.getInstance().setReading(this, false);
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
		}
	}

	@Override
	protected void onPause() {
		// Sensor updates and the player stop while paused and restart in onResume.
		mSensorManager.unregisterListener(mAccelerometerListener);
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@SuppressLint("InflateParams")
	public void showLoadingDialog() {
		if (mCurrentDialog == null) {
			mCurrentDialog = new BackLoadingDialog(this);
			View loadingView = LayoutInflater.from(this).inflate(
					R.layout.dialog_book_loading_layout, null);
			View loadingIV = loadingView.findViewById(R.id.iv_loading);
			AppUtils.getInstance().startAnimation(loadingIV);
			mCurrentDialog.setContentView(loadingView);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

}
