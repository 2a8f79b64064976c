/*
 * Hosts a Unity-driven AR lamp scene and overlays a card for the book or gift that the server
 * assigns to the lamp. onCreate shows a loading dialog with a timed progress bar, wires the views,
 * registers motion sensors, embeds the Unity view and loads the lamp data. The public Msg methods
 * show or dismiss dialogs, fetch lamp data, reveal the blurred cover overlay, or forward messages
 * to Unity objects. Lamp data lives in the "magic_lamp_data" preferences: checkMagicLamp writes it
 * and showBookInfo copies it into the fields that the click handlers read. Only one dialog at a
 * time is tracked, in mCurrentDialog.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.view.dialog.BackLoadingDialog;
import com.syviria.dreambook.view.dialog.LoadingDialog;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.dreammoments.activity.TopicPageActivity;
import com.syviria.mcl.Log;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

public class ShenDengActivity extends FragmentActivity implements View.OnClickListener {

	private String mBookGUID;// 书id
	private String mBookCoverPath;// 图片地址
	private String mBookName;// 书名字
	private String mUrl;// 外链url
	private String mModelPath = null;
	/**
	 * Read back from preferences, where -1 means no lamp data has been stored; MsgShowBookCover
	 * shows nothing in that case.
	 */
	private int mId;// 后台设置的神灯id
	/**
	 * Chooses what the overlay and the gift button do: 1 shows a book, while 2, 3 and 4 open a
	 * topic, a zone or a web link.
	 */
	private int mType;// 类型
	private String mTopicName;
	private int mTopicId;
	private int mZoneId;
	private boolean mNeedActivation;
	private SharedPreferences mPreferences;
	/**
	 * Defaults to true in preferences; getBookInfo sets it to false on every launch.
	 */
	private Boolean isFirstIn;// 判断是否第一次开启，用来确定是否需要访问接口
	private boolean mIsUnityCallSucceed = false;
	/**
	 * Throttles MsgShowNavigationBar: it is false from a call until its timer resets it, so
	 * repeated calls do not start new timers.
	 */
	private volatile boolean canShowNaviBar = true;
	private Timer mNaviTimer = null;

	private Dialog mCurrentDialog = null;
	private View mView;
	private ProgressBar mProgressBarLoading;
	private int mCurrentProgress = 0;
	private final static int LOADING_PROGRESS = 3;
	private final int LOADING_PROGRESS_DELAY = 500;
	/**
	 * Multiplier on LOADING_PROGRESS_DELAY, so each progress tick waits longer than the previous
	 * one.
	 */
	private int mDelay = 1;
	/**
	 * Time of the last accepted click, used by onClick to drop clicks that come within 800 ms of
	 * it.
	 */
	private long mCurrentTime;
	// 神灯书界面
	private ViewGroup mContentView = null;
	private RelativeLayout mViewBg;
	private ImageView mIvClose;
	private TextView mTvBookName;
	private Button mBtnShowBook;
	private RoundedImageView mIvCover;
	private FrameLayout mFlShowCover;// 展示使用神灯获取的书籍
	private FrameLayout mFlShowPresent;// 展示使用神灯获取礼物界面（小红点等）
	private ImageView mPresentBtn;// 获取礼物按键

	private UnityLayer mUnityPlayer = null;
	/**
	 * Drives the fake loading bar: each LOADING_PROGRESS message adds 10 and schedules the next
	 * one. Starting from 1, the first tick comes after 500 ms (progress 10, mDelay 2), the next
	 * after 1000 ms (progress 20, mDelay 3), the next after 1500 ms, and so on. Once progress
	 * reaches 100, no further message is sent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg == null)
				return;

			switch (msg.what) {
			case LOADING_PROGRESS:
				mCurrentProgress += 10;
				mProgressBarLoading.setProgress(mCurrentProgress);
				if (mCurrentProgress <= 50) {
					mDelay += 1;
				} else if (mCurrentProgress > 50 && mCurrentProgress < 100) {
					mDelay += 1.1;
				} else {
					// 达到100后不再继续更新
					return;
				}
				mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,
						mDelay * LOADING_PROGRESS_DELAY);
				break;
			}
		};
	};

	// 晃动监听
	private SensorManager mSensorManager = null;
	/**
	 * Last Z-axis accelerometer reading in m/s²; it starts at 2 so MsgGetUserAcceleration returns
	 * a value before the first sensor event.
	 */
	private double mZvertical = 2;
	private final double mGravity = -9.80665;
	/**
	 * The same listener is registered for three sensors, but only accelerometer events update
	 * mZvertical.
	 */
	final SensorEventListener mAccelerometerListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// 监听加速度传感器
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mZvertical = event.values[2];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Order matters: the layout must be set before initUI looks up views, and initARView adds
		// the Unity view into mContentView, which initUI assigns.
		setContentView(R.layout.activity_shendeng_layout);
		showLoadingDialog();
		initUI();
		initUserAcceleration();
		initARView();

		// Sends EnterDIYType to the Unity "Game" object; getBookInfo then loads lamp data, from
		// the network or from preferences.
		MsgOnLineAndLoadBookMarker();

		// 获取书籍信息
		getBookInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending progress ticks and the delayed finish() posts so they cannot run against a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		mSensorManager.unregisterListener(mAccelerometerListener);
		if (mNaviTimer != null) {
			mNaviTimer.cancel();
		}
		dismissCurrentDialog();

		AppUtils.getInstance().setReading(this, false);
		mUnityPlayer.quit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		// Returns false for every key; only the back key has an effect, which is to finish the
		// activity.
		return false;
	}

	private void initUI() {
		// 神灯界面
		mContentView = (ViewGroup) findViewById(R.id.content_view);
		mViewBg = (RelativeLayout) findViewById(R.id.view_bg);
		mIvClose = (ImageView) findViewById(R.id.iv_close);
		mFlShowCover = (FrameLayout) findViewById(R.id.fl_show_cover);
		mFlShowPresent = (FrameLayout) findViewById(R.id.fl_show_present);
		mIvCover = (RoundedImageView) findViewById(R.id.iv_cover);
		mBtnShowBook = (Button) findViewById(R.id.btn_show_book);
		mTvBookName = (TextView) findViewById(R.id.tv_bookname);
		mPresentBtn = (ImageView) findViewById(R.id.iv_get_present);

		mViewBg.setOnClickListener(this);
		mIvClose.setOnClickListener(this);
		mBtnShowBook.setOnClickListener(this);
		mPresentBtn.setOnClickListener(this);
	}

	private void initUserAcceleration() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mAccelerometerListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);// 加速度传感器
		mSensorManager.registerListener(mAccelerometerListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_NORMAL);// 陀螺仪传感器
		mSensorManager.registerListener(mAccelerometerListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_GRAVITY),
				SensorManager.SENSOR_DELAY_NORMAL);// 模拟重力传感器
	}

	private void initARView() {
		mUnityPlayer = new UnityLayer(this);
		// Goes full screen unless the Unity settings store hide_status_bar as false, since the
		// default is true.
		if (mUnityPlayer.getSettings().getBoolean(
				"hide_status_bar", true)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The GLES mode comes from the Unity settings and defaults to 1 when not set.
		int glesMode = mUnityPlayer.getSettings().getInt(
				"gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		mContentView.addView(playerView);
		// Gives the Unity view input focus and tells the player the window has focus, so it
		// accepts touches at once.
		playerView.requestFocus();
		mUnityPlayer.windowFocusChanged(true);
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
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
		// Only in landscape and only while a dialog exists: the dialog content view is resized to
		// the full display and any translation or rotation is cleared, which keeps it centred.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& mCurrentDialog != null) {
			// 若dialog已经显示，则更改dialog布局,使dialog存在于屏幕中央
			int mWidth = getWindow().getWindowManager().getDefaultDisplay()
					.getWidth();
			int mHeight = getWindow().getWindowManager().getDefaultDisplay()
					.getHeight();
			mView.setLayoutParams(new FrameLayout.LayoutParams(mWidth, mHeight));

			mView.setTranslationX(0);
			mView.setTranslationY(0);
			mView.setRotation(0);
			mView.invalidate();
		}
	}

	/**
	 * Builds the loading dialog only once; later calls re-show the existing dialog unless it is
	 * already showing. The first build also starts the progress ticks handled by mHandler.
	 */
	public void showLoadingDialog() {
		if (mCurrentDialog == null) {
			mCurrentDialog = new BackLoadingDialog(this);
			mView = LayoutInflater.from(this).inflate(
					R.layout.dialog_book_loading_layout, null);
			mCurrentDialog.setContentView(mView);
			View spinner = mView.findViewById(R.id.iv_loading);
			AppUtils.getInstance().startAnimation(spinner);
			mProgressBarLoading = (ProgressBar) mView
					.findViewById(R.id.iv_loading_plane);
			mProgressBarLoading.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(LOADING_PROGRESS,
					LOADING_PROGRESS_DELAY);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	/**
	 * If any dialog is already tracked, it is re-shown as it is rather than rebuilt with the
	 * back-loading layout, so this layout appears only when mCurrentDialog is null.
	 */
	public void showBackDialog() {
		if (mCurrentDialog == null) {
			mCurrentDialog = new BackLoadingDialog(this);
			mView = LayoutInflater.from(this).inflate(
					R.layout.dialog_book_backloading_layout, null);
			mCurrentDialog.setContentView(mView);
			View spinner = mView.findViewById(R.id.iv_backloading);
			AppUtils.getInstance().startAnimation(spinner);
		} else if (mCurrentDialog.isShowing()) {
			return;
		}
		mCurrentDialog.setCancelable(false);
		mCurrentDialog.setCanceledOnTouchOutside(false);
		mCurrentDialog.show();
	}

	/**
	 * 获取神灯数据
	 */
	private void checkMagicLamp() {
		MxrJsonRequest magicLampRequest = new MxrJsonRequest(Request.Method.GET, URLS.MAGIC_LAMP_URL,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject object) {
						// An error response ends here without calling showBookInfo, so the card
						// keeps whatever it showed before.
						if (!ResponseChecker.isErrorResponse(object)) {
							final String BODY = "Body";
							String bodyString = ResponseDecoder
									.decodeBody(object.optString(BODY));
							int id = 0;
							int type = 0;
							int topicId = 0;
							int zoneId = 0;
							String bookGuid = "";
							String bookCoverUrl = "";
							int bookUnlockType = 0;
							String bookName = "";
							String url = "";
							String topicName = null;

							try {
								JSONObject data = new JSONObject(bodyString);
								final String BOOK_GUID = "bookGuid";
								final String BOOK_COVER_URL = "bookCover";
								final String BOOK_UNLOCK = "bookUnlockType";
								final String BOOK_NAME = "bookName";
								final String ID = "id";// 后台设置的神灯id，与本地id不同时才保存
								final String TYPE = "type";// 类型
								final String TOPIC_ID = "topicId";
								final String ZONE_ID = "zoneId";
								final String URL = "url";
								final String TOPIC_NAME = "topicName";

								// optInt and optString return 0 or "" for missing keys, so absent
								// fields are stored as those defaults.
								id = data.optInt(ID);
								type = data.optInt(TYPE);
								bookGuid = data.optString(BOOK_GUID);
								bookCoverUrl = data.optString(BOOK_COVER_URL);
								bookUnlockType = data.optInt(BOOK_UNLOCK);
								bookName = data.optString(BOOK_NAME);
								topicId = data.optInt(TOPIC_ID);
								zoneId = data.optInt(ZONE_ID);
								url = data.optString(URL);
								topicName = data.optString(TOPIC_NAME);

							} catch (JSONException e) {
								e.printStackTrace();
								// On a parse failure the stored id is reused, so the comparison
								// below fails and the stored data stays unchanged.
								id = mPreferences.getInt("id", -1);
							}
							// Writes all fields only when the server id differs from the stored
							// one. For example, with id 7 stored and the server returning 7,
							// nothing is written; with 8 returned, every field is replaced.
							if (id != mPreferences.getInt("id", -1)) {
								SharedPreferences.Editor editor = mPreferences.edit();
								editor.putBoolean("isFirstIn", false);
								editor.putInt("id", id);
								editor.putInt("type", type);
								editor.putInt("topicId", topicId);
								editor.putInt("zoneId", zoneId);
								editor.putString("book_guid", bookGuid);
								editor.putString("book_cover_url", bookCoverUrl);
								editor.putInt("book_unlock_type", bookUnlockType);
								editor.putString("book_name", bookName);
								editor.putString("url", url);
								editor.putString("topicName", topicName);
								editor.commit();
							}
							showBookInfo();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On a network error the card falls back to whatever lamp data is already
						// stored.
						showBookInfo();
						LogUtil.logDebug("error");
						LogUtil.logVolleyError(volleyError,
								URLS.COMMENT_REPLY_MESSAGE);
					}
				});

		RequestQueueManager.getInstance().addToQueue(magicLampRequest);
	}

	/**
	 * 获取神灯数据
	 */
	private void getBookInfo() {
		// Sets mPreferences here, so checkMagicLamp and showBookInfo must only run after this
		// line.
		mPreferences = getApplicationContext().getSharedPreferences(
				"magic_lamp_data", Context.MODE_MULTI_PROCESS);
		isFirstIn = mPreferences.getBoolean("isFirstIn", true);
		boolean isConnected = AppUtils2.getInstance().hasNetwork(this);
		// Without a network the stored data is shown at once; the first-launch check below still
		// runs.
		if (!isConnected) {
			showBookInfo();
		}
		// On the very first launch stored data is shown without a request; every later launch asks
		// the server.
		if (!isFirstIn) {
			checkMagicLamp();
		} else {
			showBookInfo();
		}
		// Clears the first-launch flag whichever branch ran above.
		mPreferences.edit().putBoolean("isFirstIn", false).commit();
	}

	/**
	 * 显示神灯所对应的书籍界面
	 */
	private void showBookInfo() {
		// Copies the stored lamp data into fields; need_activation is only read here, and
		// checkMagicLamp never writes it.
		mBookGUID = mPreferences.getString("book_guid", "");
		mBookCoverPath = mPreferences.getString("book_cover_url", "");
		mNeedActivation = mPreferences.getBoolean("need_activation", false);
		mBookName = mPreferences.getString("book_name", "");
		mId = mPreferences.getInt("id", -1);
		mType = mPreferences.getInt("type", -1);
		mTopicId = mPreferences.getInt("topicId", -1);
		mZoneId = mPreferences.getInt("zoneId", -1);
		mUrl = mPreferences.getString("url", "");
		mTopicName = mPreferences.getString("topicName", "");

		if (!TextUtils.isEmpty(mBookCoverPath)) {
			Picasso.with(this).load(mBookCoverPath).into(mIvCover);
		} else {
			// With no cover URL, the frame and border are removed and a bundled placeholder image
			// is shown.
			mIvCover.setBackground(null);
			mIvCover.setBorderColor(null);
			mIvCover.setBorderWidth(0F);
			mIvCover.setImageResource(R.drawable.magic_lamp_book_cover);
		}
		mTvBookName.setText(mBookName);
	}

	@Override
	public void onClick(View v) {
		// mCurrentTime starts at 0, so the first click always passes. A click at 1000 ms followed
		// by one at 1500 ms drops the second, because the gap is under 800.
		if (System.currentTimeMillis() - mCurrentTime < 800) {
			return;
		}
		mCurrentTime = System.currentTimeMillis();
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_get_present:
			// Disabled to stop a second launch; the activity finishes shortly after anyway.
			mPresentBtn.setClickable(false);
			openPresent();
			break;
		case R.id.btn_show_book:
			mBtnShowBook.setClickable(false);
			AnalyticsTracker.getInstance(this).trackPressARScanViewDetailButton();
			Intent intent = new Intent(this, BookDetailActivity.class);
			intent.putExtra("bookGUID", mBookGUID);
			intent.putExtra("needActivate", mNeedActivation);
			intent.putExtra("is_from_magic_lamp", true);
			intent.putExtra("download_source_type", 12);
			startActivity(intent);
			// finish() is posted 100 ms later rather than called directly, so the new activity is
			// started before this one closes.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
			break;
		case R.id.iv_close:
			// Removes the blur and hides the overlay and cover, which returns the user to the AR
			// scene.
			Blurry.delete(mContentView);
			mViewBg.setVisibility(View.GONE);
			mFlShowCover.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 定义不同类型神灯的礼物打开方式
	 */
	private void openPresent() {
		// Types other than 2, 3 and 4 do nothing, and the button stays unclickable because onClick
		// has already disabled it.
		switch (mType) {
		case 2: // 引导跳转专题
			Intent topicIntent = new Intent(this,
					TopicPageActivity.class);
			topicIntent.putExtra("topicName", mTopicName);
			topicIntent.putExtra("topicId", mTopicId);
			startActivity(topicIntent);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
			break;
		case 3:// 跳转专区
			Intent zoneIntent = new Intent(this, BooksActivity.class);
			zoneIntent.putExtra("tagId", mZoneId);
			zoneIntent.putExtra("message_center_param", "letter");
			zoneIntent.putExtra("download_source_type", 4);
			startActivity(zoneIntent);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
			break;
		case 4:// 跳转外链
			Intent webIntent = new Intent(this, WebViewActivity.class);
			webIntent.putExtra("url", mUrl);
			startActivity(webIntent);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		default:
			break;
		}
	}

	private void dismissCurrentDialog() {
		if (mCurrentDialog != null) {
			if (mCurrentDialog.isShowing()) {
				mCurrentDialog.dismiss();
			}
		}
		// Always cleared, so the next show method builds a new dialog.
		mCurrentDialog = null;
	}

	public void MsgFinishActivity() {
		finish();
	}

	public void MsgUnityBackOk() {
		// Quits the Unity player on the UI thread; the null check covers calls that arrive before
		// initARView.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUnityPlayer != null) {
					mUnityPlayer.quit();
				}
			}
		});
	}

	public void MsgUnityBackStartBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the back-loading dialog, then asks Unity to reset its return-state
				// parameters.
				showBackDialog();
				// 通知Unity重置返回时的参数
				UnityPlayer.UnitySendMessage("Game", "ResetParameterWhenBack",
						"");
			}
		});
	}

	public void MsgSetCurMarkerIndex(int index) {
	}

	public void MsgModelColliderTouchEvent(String modelNum, String modelId) {
	}

	/**
	 * Runs the network fetch on the UI thread; the response handler then refreshes the card
	 * through showBookInfo.
	 */
	public void MsgPutMagicLamp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.getInstance(ShenDengActivity.this).trackPressARScanPutButton();
				checkMagicLamp();
			}
		});
	}

	public void MsgRemoveGameLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mIsUnityCallSucceed) {
					mIsUnityCallSucceed = true;
				}
				dismissCurrentDialog();
			}
		});
	}

	public void MsgShowBookCover() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mId is -1 until lamp data has been stored and read by showBookInfo, so before
				// that the overlay is never shown.
				if (mId != -1) {
					mViewBg.setVisibility(View.VISIBLE);
					// 布局完成后再对内容视图做模糊处理
					mContentView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											// 高斯模糊
											mContentView.getViewTreeObserver()
													.removeGlobalOnLayoutListener(
															this);
											Blurry
													.with(ShenDengActivity.this)
													.radius(25)
													.sampling(8)
													.onto(mContentView);
										}
									});
					Animation animation;
					switch (mType) {
					case 1:// 普通打开方式（展示书籍）
						mIvClose.setVisibility(View.VISIBLE);
						mFlShowPresent.setVisibility(View.GONE);
						mFlShowCover.setVisibility(View.VISIBLE);
						animation = AnimationUtils.loadAnimation(
								ShenDengActivity.this,
								R.anim.magic_lamp_book_cover);
						mFlShowCover.clearAnimation();
						mFlShowCover.startAnimation(animation);
						break;
					case 2:// 引导跳转专题
					case 3:// 跳转专区
					case 4:// 跳转外链
						mIvClose.setVisibility(View.VISIBLE);
						mFlShowCover.setVisibility(View.GONE);
						mFlShowPresent.setVisibility(View.VISIBLE);
						animation = AnimationUtils.loadAnimation(
								ShenDengActivity.this,
								R.anim.magic_lamp_book_cover);
						mFlShowPresent.clearAnimation();
						mFlShowPresent.startAnimation(animation);
						break;
					// An unknown type removes any blur and hides the whole overlay.
					default:
						Blurry.delete(mContentView);
						mIvClose.setVisibility(View.GONE);
						mFlShowPresent.setVisibility(View.GONE);
						mFlShowCover.setVisibility(View.GONE);
						mViewBg.setVisibility(View.GONE);
						break;
					}
				} else {
					return;
				}
			}
		});
	}

	public void MsgShowNavigationBar() {
		// The check and set happen under the lock so that only one caller per cycle gets past them
		// and schedules the timer.
		synchronized (this) {
			if (!canShowNaviBar)
				return;
			canShowNaviBar = false;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is also written on the UI thread, like the writes in
				// MsgDismissNavigationBar.
				canShowNaviBar = false;
			}
		});

		// Five seconds later the task calls MsgDismissNavigationBar and sets the flag back to
		// true, which allows the next call to start a new cycle.
		TimerTask task = new TimerTask() {
			public void run() {
				MsgDismissNavigationBar();
				canShowNaviBar = true;
			}
		};
		// Any earlier timer is cancelled, so at most one reset task is pending.
		if (mNaviTimer != null) {
			mNaviTimer.cancel();
		}
		mNaviTimer = new Timer();
		mNaviTimer.schedule(task, 5000);
	}

	public void MsgDismissNavigationBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				canShowNaviBar = true;
			}
		});
	}

	public void MsgClickScreenEvent() {
		MsgShowNavigationBar();
	}

	public void MsgDestroy4DModel() {
		UnityPlayer.UnitySendMessage("Game", "DestroyFourDModel", "");
	}

	public void MsgShow4DModelDetailEvent() {
		// mModelPath is set to null in its declaration and not assigned anywhere in this class, so
		// this message is sent only if it is given a value.
		if (!TextUtils.isEmpty(mModelPath))
			UnityPlayer.UnitySendMessage("Game",
					"ShowPreviewFourDModelDetailEvent", mModelPath);
	}

	public void MsgChangeScreenOrientation() {
		UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
	}

	public String getGUID() {
		Intent intent = this.getIntent();
		String guid = "";
		if (intent != null) {
			// getStringExtra returns null when the intent has no "guid" extra, so callers can get
			// null as well as "".
			guid = intent.getStringExtra("guid");
		}
		return guid;
	}

	public void MsgOnLineAndLoadBookMarker() {
		Log.i("Test", "MsgOnLineAndLoadBookMarker");
		UnityPlayer.UnitySendMessage("Game", "EnterDIYType", "");
	}

	public void MsgRemoveModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgShowModelLoadingView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showModelLoadingDialog();
			}
		});
	}

	private void showModelLoadingDialog() {
		// Replaces any dialog now being tracked with a plain LoadingDialog.
		dismissCurrentDialog();
		mCurrentDialog = new LoadingDialog(this);
		mCurrentDialog.show();
	}

	public void MsgRemoveScanView() {
	}

	public void MsgBtnClick(int num, String PhotoName, String BookName,
			float fz, float px) {
	}

	/**
	 * Always returns 0.
	 */
	public int MsgIfActiveThisBook() {
		return 0;
	}

	public void MsgGoToActiveView() {
	};

	public void MsgShowScanView() {
	}

	public void MsgEnableTrackWhenGame() {
	}

	public void MsgRemoveTrainMarkerLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissCurrentDialog();
			}
		});
	}

	public void MsgShowTrainMarkerLoading() {
	}

	/**
	 * Z acceleration divided by -9.80665. A phone lying face up reads about 9.81, giving roughly
	 * -1.0; before any sensor event the initial 2 gives about -0.204.
	 */
	public double MsgGetUserAcceleration() {
		return mZvertical / mGravity;
	}
}
