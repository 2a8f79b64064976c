/*
 * Hosts a full-screen Unity player for one book, identified by the "guid" intent extra, and
 * bridges it to Android UI. onCreate fetches rest timings from the server, shows a rotated loading
 * dialog, builds the player and starts a daemon thread that parses the book's config.xml and sends
 * page and marker data to Unity through UnitySendMessage. The public Msg methods are the bridge:
 * several wrap their work in runOnUiThread so they can be called from any thread. A single
 * mCurrentDialog field holds whichever loading, back or model dialog is current. mHandler drives
 * the progress bar and the repeating rest pause.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.BackLoadingDialog;
import com.syviria.dreambook.view.dialog.LoadingDialog;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.PauseUnityDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Listens to its own back, phone and eye buttons. The rest of its behaviour is driven by lifecycle
 * callbacks, mHandler messages and the Msg bridge methods.
 */
public class PanoramaSafetyActivity extends FragmentActivity implements View.OnClickListener {
	private void checkFile(){
		String xmlPath = mBookPath + "/others/config.xml";
		File file = new File(xmlPath);
		if(!file.exists()){
			downloadError();
			return;
		}

		BookResourceParser.getInstance().setContext(PanoramaSafetyActivity.this);
		BookResourceParser.getInstance().loadBook(mBookGiud, mBookPath, xmlPath);
		ArrayList<Marker> markers = BookResourceParser.getInstance().getMarkers();
		for(Marker m : markers){
			File mFile = new File(mBookPath + "/" + m.getMarkerID());
			if(!mFile.exists() || !mFile.isDirectory()){
				downloadError();
				return;
			}
		}

	}
	/**
	 * Clears mCurrentDialog even when the dialog was not showing. showBackDialog,
	 * showLoadingDialog and showSceneOrModelLoadingDialog build a new dialog only when the field
	 * is null, so this reset is what lets them do so.
	 */
	private void dismissCurrentDialog() {
		if (null != mCurrentDialog && mCurrentDialog.isShowing()) {
			mCurrentDialog.dismiss();
		}
		mCurrentDialog = null;
	}

	/**
	 * Shows a 3-second toast and marks the book for redownload when a guid is known. It then
	 * finishes the activity 3 seconds later so the toast stays readable; mContentView must already
	 * be set by initUI or the post cannot run.
	 */
	private void downloadError(){
		AppUtils2.getInstance().showToast(this, getString(R.string.download_error), 3 * 1000);
		if(mBookGiud != null){
			AppUtils2.getInstance().setNeedRedownload(this, mBookGiud);
		}
		mContentView.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 3 * 1000);
	}

	/**
	 * 获取暂停的间隔时长以及暂停的时长
	 */
	private void getBookTimes() {

		// GET request for the book's rest settings; the guid is appended directly to the URL.
		// Success only updates fields, so whichever values are present when a pause is scheduled
		// are the ones used.
		MxrJsonRequest times = new MxrJsonRequest(Request.Method.GET,
				URLS.GET_BOOK_TIMES + getGUID(), null, new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						JSONObject rsp = (JSONObject) response;
						// When checkResponse returns true the body is ignored, and the defaults of
						// 300 and 30 stay in place.
						if (ResponseChecker.checkResponse(rsp)) {
							return;
						}
						String body = rsp.optString("Body");
						body = ResponseDecoder.decode(body);
						try {
							JSONObject bodyJson = new JSONObject(body);
							// optInt yields 0 for a missing key. A 0 here makes
							// MsgRemoveGameLoadingView skip scheduling the first pause entirely.
							// The value is multiplied by 1000 wherever it is scheduled, so it is
							// in seconds.
							mPauseDelayTime = bodyJson.optInt("bookStopTime",
									0);
							mRemainTime = bodyJson
									.optInt("bookStopDuration", 0);

						} catch (JSONException e) {
							LogUtil.logDebug("error");
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("error");
					}
				});
		// The queue gets its context and is started before the request is added.
		RequestQueueManager.getInstance().setContext(this);
		RequestQueueManager.getInstance().start();
		RequestQueueManager.getInstance().add(times);
	}

	/**
	 * mBookPath is derived from the guid extra. If the extra is absent, the null guid is passed
	 * straight to getAppPath.
	 */
	private void getData() {
		Intent intent = getIntent();
		if(intent != null){
			mModelPath = intent.getStringExtra("modelPath");
			mBookGiud = intent.getStringExtra("guid");
			mBookPath = AppUtils.getInstance().getAppPath(mBookGiud);
		}
	}

	/**
	 * Reads the intent on every call and does not depend on getData. That is why getBookTimes can
	 * run before getData in onCreate.
	 */
	public String getGUID(){
		Intent intent = getIntent();
		if(intent != null){
			return intent.getStringExtra("guid");
		}else{
			return "";
		}
	}

	/**
	 * Returns the physical diagonal in inches: pixels divided by dpi on each axis, then
	 * Pythagoras. Example: 1080x1920 at 480 dpi on both axes gives 2.25 and 4 inches, so
	 * sqrt(5.0625 + 16) ≈ 4.59.
	 */
	private double getScreenSizeOfDevice() {
		android.graphics.Point point = new android.graphics.Point();

		// Below API 13 the point stays at 0,0, and the method returns 0.
		if (Build.VERSION.SDK_INT >= 17) {
			this.getWindowManager().getDefaultDisplay().getRealSize(point);
		} else if (Build.VERSION.SDK_INT >= 13) {
			this.getWindowManager().getDefaultDisplay().getSize(point);
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		double x = Math.pow(point.x / dm.xdpi, 2);
		double y = Math.pow(point.y / dm.ydpi, 2);
		return Math.sqrt(x + y);
	}

	/**
	 * Returns the comma-joined names stored under this key, or "" when nothing has been saved.
	 */
	private String getUnlcokBtns(Context context, String key) {
		SharedPreferences mSharedPreferences = context
				.getSharedPreferences(UNLOCKBTN,
						Context.MODE_PRIVATE);
		return mSharedPreferences.getString(key, "");
	}

	public UnityPlayer getUnityPlayer() {
		return mUnityPlayer;
	}

	/**
	 * Builds the Unity view and attaches it to mContentView, so initUI must run first. Fullscreen
	 * is applied when the player setting hide_status_bar is true or absent.
	 */
	private void initARView() {
		mUnityPlayer = new UnityLayer(this);
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// gles_mode defaults to 1 when the player settings do not contain it.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);
		View playerView = mUnityPlayer.getView();
		mContentView.addView(playerView);
		playerView.requestFocus();

		// Focus is reported to the player directly once the view is attached and focused.
		mUnityPlayer.windowFocusChanged(true);
	}

	private void initUI() {
		mContentView = (ViewGroup) findViewById(R.id.content_view);
		mBtnBack = (ImageView) findViewById(R.id.back);
		mBtnPhone = (ImageView) findViewById(R.id.phone);
		mBtnEye = (ImageView) findViewById(R.id.eye);
		mBtnSwitch = (ImageView) findViewById(R.id.switch_status);


		mBtnBack.setOnClickListener(this);
		mBtnPhone.setOnClickListener(this);
		mBtnEye.setOnClickListener(this);
	}

	/**
	 * Book parsing runs off the UI thread. As a daemon, the thread does not keep the process alive
	 * on its own.
	 */
	private void initUnity() {
		BookLoadThread bookLoadThread = new BookLoadThread();
		bookLoadThread.setDaemon(true);
		bookLoadThread.start();
	}

	/**
	 * Registers one listener for both the accelerometer and the gyroscope. The listener keeps only
	 * accelerometer readings, so gyroscope events are received and ignored. It is unregistered in
	 * onDestroy.
	 */
	private void initUserAcceleration() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(mAccelerometerListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Counts only LoadingDialog and PanoLoadingDialog. The BackLoadingDialog created by
	 * showLoadingDialog or showBackDialog does not defer a pause.
	 */
	private boolean isAnimationLoading() {
		if (null != mCurrentDialog && mCurrentDialog.isShowing()
				&& ((mCurrentDialog instanceof LoadingDialog) || (mCurrentDialog instanceof PanoLoadingDialog))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True while the rest dialog fragment is visible; onResume uses this to keep Unity paused
	 * during a rest.
	 */
	private boolean isPauseUnityDialogVisible(){
		return pauseUnityDialog!=null && pauseUnityDialog.isVisible();
	}

	/**
	 * Appends rather than replaces. If "a" is stored and "b" is saved, the stored value becomes
	 * "a,b". Values are not checked for duplicates.
	 */
	private void saveUnlcokBtns(Context context, String key, String value) {
		SharedPreferences mSharedPreferences = context
				.getSharedPreferences(UNLOCKBTN,
						Context.MODE_PRIVATE);
		String origin = mSharedPreferences.getString(key, "");
		if (!TextUtils.isEmpty(origin)) {
			StringBuilder sb = new StringBuilder(origin);
			sb.append(",").append(value);
			value = sb.toString();
		}

		SharedPreferences.Editor imageLoaderEditor = mSharedPreferences.edit();
		imageLoaderEditor.putString(key, value);
		imageLoaderEditor.commit();
	}

	private void showAnimationDrawableLoading(String info) {
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog(this, info);
		mCurrentDialog.show();
	}

	private void showModelLoadingDialog() {
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog(this);
		mCurrentDialog.show();
	}

	/**
	 * Rest pause: freezes Unity and asks the user to rest or exit. Choosing to rest shows
	 * PauseUnityDialog with mRemainTime and schedules the next PAUSE_UNITY, so pauses repeat every
	 * mPauseDelayTime seconds after each acceptance. Choosing to exit shows the back dialog and
	 * quits the player.
	 */
	private void showPauseView() {
		// Wakes and brightens the screen for the prompt. The lock is released by the 15-second
		// runnable below, or in onDestroy if still held.
		wakeLock.acquire();
		mUnityPlayer.pause();
		DialogHelper.defaultDialog(this).getBuilder().cancelable(false)
				.content(getResources().getString(R.string.rest,mRemainTime) )
				.positiveText(getResources().getString(R.string.ok))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						pauseUnityDialog = PauseUnityDialog
								.newInstance(mRemainTime);
						pauseUnityDialog.show(
								getSupportFragmentManager(),
								"pauseUnity");
						// With the default 300, the next pause comes 300,000 ms (5 minutes) after
						// the user accepts.
						mHandler.sendEmptyMessageDelayed(PAUSE_UNITY,
								mPauseDelayTime *1000);
					}
				}).negativeText(getResources().getString(R.string.exit))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog,
							DialogAction which) {
						showBackDialog();
						// The quit is delayed 1.5 s so the back dialog can appear first.
						mHandler.sendEmptyMessageDelayed(QUIT_UNITY, 1500);
						dialog.dismiss();
					}
				}).show();
		mTimeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}, 15 * 1000);
	}

	private void showTwoAnimationDrawableLoading(String title) {
		dismissCurrentDialog();
		mCurrentDialog = new PanoLoadingDialog(this, title);
		mCurrentDialog.show();
	}

	private static final String UNLOCKBTN = "unlcokBtn";
	/**
	 * What codes handled by mHandler: progress ticks, the rest pause and a delayed player quit.
	 */
	private static final int LOADING_PROGRESS = 3;
	private final int LOADING_PROGRESS_DELAY = 500;
	private final int PAUSE_UNITY = 4;
	private final int QUIT_UNITY = 5;
	private Size mMarkerSize;
	private UnityLayer mUnityPlayer;
	private ArrayList<Integer> mPageIndexs;
	private HashMap<String, String> mResources;
	protected HashMap<String, BaseEvent> mEvents;
	protected ArrayList<Marker> mMarkers;

	private Dialog mCurrentDialog;
	private PauseUnityDialog pauseUnityDialog;
	private String mModelPath;

	private ImageView mBtnBack;
	private ImageView mBtnEye;

	private ImageView mBtnPhone;

	private ImageView mBtnSwitch;

	/**
	 * Last accelerometer z reading. It holds 2.0 until the first sensor event arrives.
	 */
	private double mZvertical = 2.0;
	private final double mGravity = -9.80665;
	private boolean mIsUnityCallSucceed = false;
	/** true when the bottom bar may be shown */
	private volatile boolean canShowNaviBar = true;
	private Timer mNaviTimer = null;
	private ViewGroup mContentView;
	private String mBookGiud;
	private String mBookPath;
	private View mView;
	private ProgressBar mProgressBarLoading;
	private int mCurrentProgress = 0;
	protected long mStartReadingTime = 0;
	/**
	 * Seconds between rest pauses. It stays at 300 unless getBookTimes replaces it before a pause
	 * is scheduled.
	 */
	private long mPauseDelayTime = 300L;
	private int mRemainTime = 30;
	private int mDelay = 1;
	/**
	 * Ensures MsgRemoveGameLoadingView schedules only the first pause; later pauses are chained
	 * from showPauseView.
	 */
	private boolean mHasPause = false;
	/**
	 * Set when a pause fell due while a model or pano loading dialog was showing, so the pause is
	 * shown once loading ends.
	 */
	private boolean mReshowPauseDialog = false;
	private MXRConstant.BOOK_MODE_TYPE mBookModeType = MXRConstant.BOOK_MODE_TYPE.UN_KNOW;
	/**
	 * Created as a field on the main thread, so its messages run on the UI thread, where dialogs
	 * and views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null == msg) {
				return;
			}
			switch (msg.what) {
			// Each tick adds 10 and reschedules after LOADING_PROGRESS_DELAY times mDelay, so the
			// gaps grow as the bar fills.
			case LOADING_PROGRESS:
				mCurrentProgress += 10;
				mProgressBarLoading.setProgress(mCurrentProgress);
				if (mCurrentProgress <= 50) {
					mDelay += 1;
				} else if (mCurrentProgress > 50 && mCurrentProgress < 100) {
					mDelay += 1.1;
				} else {
					// At 100 the handler returns without rescheduling, which ends the ticks after
					// ten steps.
					return;
				}
				mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,
						LOADING_PROGRESS_DELAY * mDelay);
				break;
			case PAUSE_UNITY:
				// A pause falling during model or pano loading is deferred rather than shown over
				// the loading dialog.
				if(!isAnimationLoading()){
					showPauseView();
				}else{
					mReshowPauseDialog = true;
				}
				break;
				case QUIT_UNITY:
					mUnityPlayer.quit();
					break;
			default:
				break;
			}
		}
	};
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private Handler mTimeHandler = new Handler();

	private SensorManager mSensorManager;

	/**
	 * Stores only the z axis of accelerometer events; MsgGetUserAcceleration reads it.
	 */
	final SensorEventListener mAccelerometerListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mZvertical = event.values[2];

			}
		}
	};

	/** Life cycles */

	@Override
	public void onBackPressed() {
		// Does not call super, so back does not finish the activity here. It shows the back dialog
		// and asks Unity to reset; MsgUnityBackOk is the method that quits the player.
		MsgUnityBackStartBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Glass mode: the eye button is shown unpressed and the phone button pressed, and Unity
		// switches camera mode.
		case R.id.eye:
			mBtnPhone.setImageResource(R.drawable.magicglasses_phone_press);
			mBtnEye.setImageResource(R.drawable.magicglasses_eye);
			mBtnSwitch.setImageResource(R.drawable.magicglasses_dibu_zuo);
			UnityPlayer.UnitySendMessage("Main Camera", "MsgChangeToGlassMode",
					"");
			// stopTimer leaves canShowNaviBar false, so screen taps stop re-showing the bar until
			// MsgDismissNavigationBar sets it true again.
			stopTimer();
			break;
		case R.id.phone:
			mBtnPhone.setImageResource(R.drawable.magicglasses_phone);
			mBtnEye.setImageResource(R.drawable.magicglasses_eye_press);
			mBtnSwitch.setImageResource(R.drawable.magicglasses_dibu_you);
			UnityPlayer.UnitySendMessage("Main Camera","MsgChangeToNormalMode", "");
			stopTimer();
			break;
		default:
			dismissCurrentDialog();
			break;
		}
	}

	/**
	 * Forwards configuration changes to the player so it can adapt to orientation or size changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}

		// In landscape the rotation that showLoadingDialog applied is undone: mView is sized to
		// the real width and height, with no translation or rotation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mCurrentDialog != null) {
				int width = getWindow().getWindowManager().getDefaultDisplay()
						.getWidth();
				int height = getWindow().getWindowManager().getDefaultDisplay()
						.getHeight();
				mView.setLayoutParams(new FrameLayout.LayoutParams(width,
						height));
				mView.setTranslationX(0);
				mView.setTranslationY(0);
				mView.setRotation(0);
				mView.invalidate();
			}
		}
	}

	/**
	 * The order matters here. initUI sets mContentView, which initARView needs. initARView creates
	 * the player before MsgSetVRModel and the load thread send messages to it. The loading dialog
	 * is shown before parsing starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magicglasses);

		mStartReadingTime = System.currentTimeMillis();

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
		
		// Runs before getData; getGUID reads the intent itself, so the request already has the
		// guid.
		getBookTimes();
		getData();
		showLoadingDialog();
		initUI();
		initUserAcceleration();
		AppUtils.getInstance().setReading(this, true);
		initARView();
		MsgSetVRModel();// set Mobile size
		initUnity();
		AnalyticsTracker.getInstance(this).trackOpenBook(getGUID());
	}

	/**
	 * Releases the wake lock and sensors and cancels a pending rest pause. It then records reading
	 * time and clears the reading flag set in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mAccelerometerListener);
		}
		mHandler.removeMessages(PAUSE_UNITY);

		// Elapsed milliseconds are converted to whole seconds with rounding. Example: 61,500 ms
		// becomes 61.5 and is stored as 62.
		long readingTime = System.currentTimeMillis() - mStartReadingTime;
		DataServiceFacade.getInstance().addReadingDuration(this,
				mBookGiud,
				Math.round(readingTime / 1000.0f));
		dismissCurrentDialog();
		AppUtils.getInstance().setReading(this, false);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);

		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);

		// Unity stays paused on resume while the rest dialog is up.
		if (mUnityPlayer != null&&!isPauseUnityDialogVisible()) {
			mUnityPlayer.resume();
		}

		super.onResume();
	}

	/**
	 * Creates the back-loading dialog only when no dialog is held. If a dialog is held but hidden,
	 * that same dialog, whatever its type, is shown again; a showing dialog is left as it is.
	 */
	public void showBackDialog() {
		if (null == mCurrentDialog) {
			mCurrentDialog = new BackLoadingDialog(this);
			mView = LayoutInflater.from(PanoramaSafetyActivity.this).inflate(
					R.layout.dialog_book_backloading_layout, null);
			mCurrentDialog.setContentView(mView);
			View initView = mView.findViewById(R.id.iv_backloading);
			AppUtils.getInstance().startAnimation(initView);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}

		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	/**
	 * Same reuse rule as showBackDialog. On first creation it also starts the progress bar ticks.
	 */
	public void showLoadingDialog() {
		if (null == mCurrentDialog) {
			mCurrentDialog = new BackLoadingDialog(this);
			mView = LayoutInflater.from(PanoramaSafetyActivity.this).inflate(
					R.layout.dialog_book_loading_layout, null);
			mCurrentDialog.setContentView(mView);


			// Posted so the window has its size. The view is then laid out swapped and turned 90
			// degrees. Example for a 1080x1920 window: the view is 1920x1080, shifted x by -420
			// and y by +420, then rotated, so it fills the portrait window sideways.
			mView.post(new Runnable() {
				@Override
				public void run() {
					int width = getWindow().getWindowManager().getDefaultDisplay()
							.getWidth();
					int height = getWindow().getWindowManager().getDefaultDisplay()
							.getHeight();
					mView.setLayoutParams(new FrameLayout.LayoutParams(height,
							width));
					mView.setTranslationX(-(height - width) / 2);
					mView.setTranslationY((height - width)/2);
					mView.setRotation(90);
					mView.invalidate();
					mView.setVisibility(View.VISIBLE);
				}
			});

			View initView = mView.findViewById(R.id.iv_loading);
			AppUtils.getInstance().startAnimation(initView);

			mProgressBarLoading = (ProgressBar)mView.findViewById(R.id.iv_loading_plane);
			mProgressBarLoading.setVisibility(View.VISIBLE);


			// The first tick comes after 500 ms; later delays come from the LOADING_PROGRESS
			// branch.
			mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,LOADING_PROGRESS_DELAY);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}

		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	public void showNavigationBar() {
		mBtnSwitch.setVisibility(View.VISIBLE);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnPhone.setVisibility(View.VISIBLE);
		mBtnEye.setVisibility(View.VISIBLE);
	}

	/**
	 * Show scene or model loading
	 */
	public void showSceneOrModelLoadingDialog() {
		// Behaves exactly like showBackDialog, with the same layout and the same reuse rule.
		if (null == mCurrentDialog) {
			mCurrentDialog = new BackLoadingDialog(this);
			mView = LayoutInflater.from(PanoramaSafetyActivity.this).inflate(
					R.layout.dialog_book_backloading_layout, null);
			mCurrentDialog.setContentView(mView);
			View initView = mView.findViewById(R.id.iv_backloading);
			AppUtils.getInstance().startAnimation(initView);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}

		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	/**
	 * Cancels the pending auto-hide and blocks further shows, so the bar stays as it is after a
	 * mode switch.
	 */
	public void stopTimer() {
		canShowNaviBar = false;
		if (mNaviTimer != null) {
			mNaviTimer.cancel();
			mNaviTimer = null;
		}
	}

	/** Load book asynchronously */

	private class BookLoadThread extends Thread {
		/**
		 * Fills the parsed book fields on this thread, then sends Unity the orientation change
		 * followed by the page data. A missing Environment aborts before anything is sent to
		 * Unity.
		 */
		@Override
		public void run() {
			AppUtils.getInstance().setReading(PanoramaSafetyActivity.this, true);
			BookResourceParser.getInstance().setContext(PanoramaSafetyActivity.this);
			BookResourceParser.getInstance().loadBook(mBookGiud, mBookPath, mBookPath + "/others/config.xml");
			mEvents = BookResourceParser.getInstance().getEvents();
			mPageIndexs = BookResourceParser.getInstance().getPageIndexes();
			mMarkers = BookResourceParser.getInstance().getMarkers();
			mMarkerSize = BookResourceParser.getInstance().getCoverSize();

			Environment environment = BookResourceParser.getInstance().getEnvironment();
			// Without an Environment the book cannot be described to Unity, so the error toast and
			// delayed finish run on the UI thread instead.
			if(environment != null){
				mBookModeType = environment.getBookModeType();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadError();
					}
				});
				return;
			}
			mResources = BookResourceParser.getInstance().getResourcePaths();

			MsgChangeScreenOrientation();
			MsgOnLineAndLoadBookMarker();
		}
	}

	public void MsgBtnClick(int index, String name, String type, float x, float y) {
	}

	public void MsgChangePage(String pageName) {

	}

	public void MsgChangeScreenOrientation() {

		UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
	}

	/** desc: 显示、隐藏底栏 */
	public void MsgClickScreenEvent() {
		MsgShowNavigationBar();

	}

	public void MsgDestroy4DModel(){
		UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
	}

	/**
	 * Hides the buttons on the UI thread and re-enables MsgShowNavigationBar.
	 */
	public void MsgDismissNavigationBar() {
		runOnUiThread(new Runnable() {

			public void run() {
				dismissNavigationBar();
				canShowNaviBar = true;
			}
		});

	}

	public void MsgEnableTrackWhenGame(){

	}

	/**
	 * Builds {"unlcokBtn":[...]} from the names stored for this book. Example: a stored "a,b"
	 * gives {"unlcokBtn":["a","b"]}.
	 */
	public String MsgGetSecurityBookLockedBtn() {
		JSONStringer jsons = new JSONStringer();
		try {
			jsons.object();
			jsons.key("unlcokBtn");

			jsons.array();
			String btnName = getUnlcokBtns(this, getGUID());
			// When nothing is stored, splitting "" yields one empty element, so the array is [""].
			String[] name = btnName.split(",");
			for (int i = 0; i < name.length; i++) {
				jsons.value(name[i]);
			}
			jsons.endArray();

			jsons.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsons.toString();
	}

	/**
	 * Returns z acceleration in units of g, with the sign flipped. A phone lying face up reads
	 * about 9.81 and returns about -1.0; before any event the default 2.0 gives about -0.204.
	 */
	public double MsgGetUserAcceleration() {
		return mZvertical / mGravity;
	}

	public void MsgGoToActiveView() {
	}

	/**
	 * desc: 防盗版书是否激活
	 * @return 0: not activited
	 */
	public int MsgIfActiveThisBook() {
		return 0;
	}

	public void MsgModelColliderTouchEvent(String modelName, String eventName) {

	}


	/**
	 * Unlocked button names are sent before the page data, and both must be sent after the parser
	 * has filled mMarkers.
	 */
	public void MsgOnLineAndLoadBookMarker(){
		UnityPlayer.UnitySendMessage("Game", "MsgGetSecurityBookLockedBtn",
				MsgGetSecurityBookLockedBtn());
		UnityPlayer.UnitySendMessage("Game", "LoadMagicGlass",
				genPageJsonObject().toString());
	}

	/** desc: 游戏场景加载完成后去掉加载页面 */
	public void MsgRemoveGameLoadingView() {
		// Ends the game loading state: dismisses the current dialog and shows any deferred pause.
		// On the first call only, it also starts the first pause timer, provided the delay is
		// positive.
		runOnUiThread(new Runnable() {

			public void run() {
				if(!mIsUnityCallSucceed){
					mIsUnityCallSucceed = true;
				}
				dismissCurrentDialog();
				if(mReshowPauseDialog){
					mReshowPauseDialog = false;
					showPauseView();
				}
				if(mPauseDelayTime > 0 && !mHasPause){
					mHasPause = true;
					mHandler.sendEmptyMessageDelayed(PAUSE_UNITY,
							mPauseDelayTime *1000);
				}
			}
		});
	}

	/**
	 * desc: 模型加载完成后去掉页面中的加载页面
	 */
	public void MsgRemoveModelLoadingView() {
		runOnUiThread(new Runnable() {

			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgRemoveScanView() {
	}

	public void MsgRemoveTrainMarkerLoading() {
		runOnUiThread(new Runnable() {

			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgSetCurMarkerIndex(int index){
	}

	/**
	 * Sends the diagonal size in inches as a string, for example "4.59" in value.
	 */
	public void MsgSetVRModel() {
		UnityPlayer.UnitySendMessage("Main Camera", "GetMobileSize",
				String.valueOf(getScreenSizeOfDevice()));
	}

	/**
	 * Sends the model path only when the modelPath extra was supplied and non-empty.
	 */
	public void MsgShow4DModelDetailEvent(){
		if(!TextUtils.isEmpty(mModelPath)){
			UnityPlayer.UnitySendMessage("Game", "ShowPreviewFourDModelDetailEvent",mModelPath);
		}

	}

	/**
	 * desc: 此处的加载页面为3D模型显示的loding页面
	 */
	public void MsgShowModelLoadingView() {
		runOnUiThread(new Runnable() {

			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	/** desc: 触摸屏幕后显示底栏 */
	public void MsgShowNavigationBar() {
		// Locks on the activity so concurrent taps cannot both pass the canShowNaviBar check. The
		// first tap shows the bar and starts a 5-second timer; the timer hides the bar and
		// re-opens the gate.
		synchronized (this) {
		if (canShowNaviBar) {
			canShowNaviBar = false;
			runOnUiThread(new Runnable() {

				public void run() {
					showNavigationBar();
					canShowNaviBar = false;
				}
			});

			TimerTask mNaviTimerTask = new TimerTask() {
				@Override
				public void run() {
					MsgDismissNavigationBar();
					canShowNaviBar = true;
				}
			};
			// Any earlier timer is cancelled, so only one auto-hide is ever pending.
			if (mNaviTimer != null) {
				mNaviTimer.cancel();
			}
			mNaviTimer = new Timer();
			mNaviTimer.schedule(mNaviTimerTask, 5 * 1000);
		}
		}
	}

	public void MsgShowPanoSecurityTypeBookLoadingView(final String text){
		runOnUiThread(new Runnable() {
			public void run() {
				showTwoAnimationDrawableLoading(text);
			}
		});
	}

	public void MsgShowScanView() {
	}

	/**
	 * desc: magic glassess
	 * @param text 加载显示的文本
	 */
	public void MsgShowSecurityTypeBookLoadingView(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				showAnimationDrawableLoading(text);
			}
		});
	}

	public void MsgShowTrainMarkerLoading() {

	}

	/**
	 * Quits the player on the UI thread; mUnityPlayer is null-checked first.
	 */
	public void MsgUnityBackOk() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mUnityPlayer != null){
					mUnityPlayer.quit();
				}
			}
		});
	}

	/**
	 * Shows the back dialog before asking Unity to reset its state for leaving.
	 */
	public void MsgUnityBackStartBack() {
		runOnUiThread(new Runnable() {
			public void run() {
				showBackDialog();

				UnityPlayer.UnitySendMessage("Game", "ResetParameterWhenBack",
						"");
			}
		});
	}

	/**
	 * Stored per book under the guid, and appended to any names already saved.
	 */
	public void MsgWirteSecurityBookLockBtnName(String name) {
		saveUnlcokBtns(PanoramaSafetyActivity.this, getGUID(), name);
	}

	public void dismissNavigationBar() {
		mBtnSwitch.setVisibility(View.GONE);
		mBtnBack.setVisibility(View.GONE);
		mBtnPhone.setVisibility(View.GONE);
		mBtnEye.setVisibility(View.GONE);
	}

	/**
	 * Produces for example
	 * {"page":{"3":"m7"},"book_id":guid,"template_id":...,"track_mode":...,"book_mode":"1"}, with
	 * one page entry per marker that has a page. Markers without a page are skipped, and an empty
	 * or null marker list yields "page":{}.
	 */
	public JSONStringer genPageJsonObject() {
		Environment env = BookResourceParser.getInstance().getEnvironment();
		JSONStringer jsons = new JSONStringer();
		try {
			jsons.object();

			jsons.key("page");
			jsons.object();
			if(mMarkers != null && mMarkers.size() > 0){
				for (Marker marker : mMarkers) {
					Page page = marker.getPage();
					if (page != null) {
						jsons.key(String.valueOf(page.getPageIndex()));
						jsons.value(page.getMarkerID());
					}
				}
			}
			jsons.endObject();

			jsons.key("book_id");
			jsons.value(getGUID());

			jsons.key("template_id");
			jsons.value(env.getTemplateID());

			jsons.key("track_mode");
			jsons.value(env.getTrackMode());

			jsons.key("book_mode");
			String mode;
			// NEW_BOOK maps to "1"; every other mode type maps to "0".
			switch (env.getBookModeType()) {
			case NEW_BOOK:
				mode = "1";
				break;
			default:
				mode = "0";
				break;
			}
			jsons.value(mode);

			jsons.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsons;
	}
}
