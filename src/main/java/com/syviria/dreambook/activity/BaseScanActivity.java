/*
 * Base activity for barcode scanning: it opens the default camera after a short delay, feeds each
 * preview frame to a ZBar ImageScanner, and hands every decoded symbol to the abstract
 * onScanResult. Preview, dialog and scan-line changes go as messages through ScanHandler into
 * dispatchMessage on the main thread. A background ScanTicker posts a tick every 2 seconds until
 * onDestroy clears mRunning. mPreviewing gates the autofocus loop and mScanning gates the
 * scan-line animation. Subclasses can report their own decode outcome with sendScanMessage and
 * resume with restartScanning.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BeepPlayer;
import com.syviria.dreambook.util.CameraPreview;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.widget.ScannerView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public abstract class BaseScanActivity extends ToolbarActivity {

	protected static final int STATE_STOP_PREVIEW = 2;

	static {
		// Runs once when the class is initialized, before any instance creates ZBar objects.
		System.loadLibrary("iconv");
	}

	protected ScannerView mScannerView;

	protected ImageView mIvScan;

	protected TextView mTvScanContent;

	protected ImageView mIvRecognize;

	// 解码器
	protected ImageScanner mScanner;

	// 取消
	protected Button mBtnCancel;

	// 相机实例
	protected Camera mCamera;

	/**
	 * Starts true; cleared when a frame decodes, on stop and on release, which ends the refocus
	 * loop.
	 */
	protected boolean mPreviewing = true;

	// 扫描提示音
	protected BeepPlayer mBeepPlayer;

	// 对话框
	protected Dialog mDialog;

	private boolean mCameraFailed = false;

	private boolean mPaused = false;

	protected boolean mScanning = false;

	/**
	 * Volatile because ScanTicker reads it on its own thread while onDestroy writes it on the main
	 * thread.
	 */
	private volatile boolean mRunning = true;

	private ScanTicker mScanTicker;

	private Handler mAutoFocusHandler;

	protected static final int STATE_START_PREVIEW = 1;

	protected static final int STATE_DECODE = 4;

	private static final int STATE_TICK = 3;

	public static final int STATE_SHOW_SCANNER = 5;

	/**
	 * Volatile because ScanTicker reads it off the main thread while onDestroy sets it to null, so
	 * the ticker copies it to a local before use.
	 */
	private volatile ScanHandler mScanHandler;

	protected enum ScanType {
		TYPE_PREVIEW_TEST, TYPE_AUDIT, TYPE_PUBLISTH
	}

	// 对焦结束 1 秒后再次对焦
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus schedules mAutoFocusRunnable 1 second later, which focuses again
			// with this same callback, so focusing repeats until mPreviewing is false or onDestroy
			// clears the handler.
			mAutoFocusHandler.postDelayed(mAutoFocusRunnable, 1000L);

		}
	};

	private Runnable mAutoFocusRunnable = new Runnable() {

		@Override
		public void run() {
			if (mPreviewing) {
				try {
					mCamera.autoFocus(mAutoFocusCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The frame bytes are read as Y800 grayscale over the full frame; a 640x480 preview
			// scans the first 307200 bytes, and a non-zero result means at least one symbol was
			// found.
			Camera.Size size = camera.getParameters().getPreviewSize();
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			barcode.setCrop(0, 0, size.width, size.height);
			int result = mScanner.scanImage(barcode);
			if (result != 0) {
				// Frame delivery and refocusing stop before results are reported, so later frames
				// cannot report again until STATE_START_PREVIEW reinstalls the callback.
				mPreviewing = false;
				mCamera.setPreviewCallback(null);
				SymbolSet syms = mScanner.getResults();
				for (Symbol sym : syms) {
					// 更新扫描结果
					onScanResult(sym.getType(), sym.getData());
				}
			} 
		}
	};


	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case STATE_START_PREVIEW:
			// Start the preview
			if (mCamera != null && mPreviewCallback != null) {
				try {

					// Reinstalls frame decoding and restarts the 1-second refocus loop;
					// mPreviewing becomes true even if either call throws.
					mCamera.setPreviewCallback(mPreviewCallback);
					mCamera.autoFocus(mAutoFocusCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mPreviewing = true;
			}
			break;

		case STATE_STOP_PREVIEW:
			if (mCamera != null) {
				mPreviewing = false;
				try {

					mCamera.setPreviewCallback(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case STATE_DECODE:

			setRecognizing(false);

			// arg1 comes from sendScanMessage: zero, or a missing scanner, shows the not-found
			// dialog, whose OK button calls restartScanning; any other value reports whatever
			// results mScanner currently holds.
			if (msg.arg1 == 0 || mScanner == null) {
				dismissDialog();
				mDialog = DialogHelper.createBuilder(this)
						.content(R.string.not_found_qr)
						.positiveText(R.string.ok)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog materialDialog, DialogAction which) {
								restartScanning();
								materialDialog.dismiss();
							}
						}).build();

				mDialog.show();
			} else {
				SymbolSet syms = mScanner.getResults();
				if (syms == null || syms.size() == 0) {
					dismissDialog();

					mDialog   = DialogHelper.createBuilder(this)
							.content(R.string.not_found_qr)
							.positiveText(R.string.ok)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog materialDialog, DialogAction which) {
									restartScanning();
									materialDialog.dismiss();
								}
							}).build();

					mDialog.show();
				} else {
					for (Symbol sym : syms) {
						onScanResult(sym.getType(), sym.getData());
					}
				}

			}
			break;
		// Sent every 2 seconds by ScanTicker: while scanning it re-shows the scanner views,
		// otherwise it clears the scan-line animation.
		case STATE_TICK:

			if (mScanning) {

				mScannerView.setVisibility(View.VISIBLE);
				mIvScan.setVisibility(View.VISIBLE);

			} else {
				mIvScan.clearAnimation();

			}

			break;

		case STATE_SHOW_SCANNER:
			mScannerView.setVisibility(View.VISIBLE);
			mIvScan.setVisibility(View.VISIBLE);

			// The animation starts only on the change into scanning, so repeated show messages do
			// not restart a sweep already running.
			if (!mScanning)
				mIvScan.startAnimation(AnimationUtils.loadAnimation(
						BaseScanActivity.this, R.anim.qr_scan));
			mScanning = true;


			// The ticker is created once, on the first show, and the field is never cleared, so no
			// second thread is started.
			if (mScanTicker == null) {
				mScanTicker = new ScanTicker();
				mScanTicker.start();
			}
			break;
		
		}
	}

	// 定时自动对焦
	private void scheduleAutoFocus(long delay) {
		if (mScanHandler != null) {
			// Removing the pending message first merges repeated requests: two calls within 500 ms
			// give a single start.
			mScanHandler.removeMessages(STATE_START_PREVIEW);
			mScanHandler.sendEmptyMessageDelayed(STATE_START_PREVIEW, delay);
		}
	}
	
	// 初始化
	private void bindViews() {
		mScannerView = (ScannerView) findViewById(R.id.scanner_view);
		mIvScan = (ImageView) findViewById(R.id.iv_scan);
		mTvScanContent = (TextView) findViewById(R.id.tv_scan_content);
		mIvRecognize = (ImageView) findViewById(R.id.iv_recognize);
		
	}

	private void initCamera() {

		// Created in onCreate, so it runs on the main thread; it also carries the delayed camera
		// open and the delayed finish, all cleared in onDestroy.
		mAutoFocusHandler = new Handler();
		// 创建解码器
		mScanner = new ImageScanner();

		// Symbology 0 applies the setting to every symbology; density 3 scans every third pixel
		// line in each direction.
		mScanner.setConfig(0, Config.X_DENSITY,3);
		mScanner.setConfig(0, Config.Y_DENSITY, 3);
		
		// 延迟打开相机
		mAutoFocusHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs 300 ms after onCreate, so mCamera is still null during the first onResume.
				mCamera = openCamera();
				if (mCamera == null) {
					// Makes onPause and onResume skip their camera work, because there is no
					// camera to stop. onDestroy still cleans up and skips only re-enabling voice.
					mCameraFailed = true;

					AppUtils2.getInstance().showShortToast(BaseScanActivity.this,
							R.string.camera_lanuch_failed);

					mAutoFocusHandler.postDelayed(new Runnable() { // 提示 2 秒后关闭
								@Override
								public void run() {
									finish();
								}
							}, 2000L);
					return;
				}

				
				CameraPreview preview = new CameraPreview(BaseScanActivity.this,
						mCamera, mPreviewCallback, mAutoFocusCallback);
				FrameLayout previewLayout = (FrameLayout) findViewById(R.id.fl_preview);
				// 设置布局文件,显示预览图像
				previewLayout.addView(preview);
			}
		}, 300L);

	}

	/**
	 * The soft reference keeps pending messages from holding the activity; once it is cleared,
	 * messages are dropped.
	 */
	private static class ScanHandler extends Handler {

		private SoftReference<Activity> mActivityRef = null;

		public ScanHandler(Activity activity) {
			mActivityRef = new SoftReference<Activity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mActivityRef.get() != null) {
				((BaseScanActivity) mActivityRef.get()).dispatchMessage(msg);

			}
		}
	}

	private void initHandlers() {
		mScanHandler = new ScanHandler(this);
		mBeepPlayer = new BeepPlayer(this);
	}

	/**
	 * Opens the default camera, or returns null if it cannot be opened
	 */
	private static Camera openCamera() {

		try {
			// Camera.open() returns null when there is no back-facing camera; any exception is
			// mapped to null as well.
			return Camera.open();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * The scanner is destroyed only when a camera was open.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mPreviewing = false;

			try {
				mCamera.setPreviewCallback(null);
				mCamera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mCamera = null;

			if (mScanner != null) {
				mScanner.destroy();
			}

		}

	}

	/**
	 * Works with no dialog showing and always leaves mDialog null.
	 */
	protected void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();

		}

		mDialog = null;
	}

	protected abstract boolean onScanResult(int type, String content);
	
	/**
	 * Handled later on the main thread as STATE_DECODE; does nothing once onDestroy has cleared
	 * the handler.
	 */
	protected void sendScanMessage(int result){
		if (mScanHandler != null) {
			Message msg = Message.obtain();
			msg.what = STATE_DECODE;
			msg.arg1 = result;
			mScanHandler.sendMessage(msg);
		}
	}

	protected void startScanLine(long delay) {
		if (mScanHandler != null) {
			mScanHandler.removeMessages(STATE_SHOW_SCANNER);
			mScanHandler.sendEmptyMessageDelayed(STATE_SHOW_SCANNER, delay);
		}
	}

	/**
	 * true swaps the content text for the animated recognize icon; false swaps back and stops the
	 * animation.
	 */
	protected void setRecognizing(boolean roll) {
		if (roll) {
			mTvScanContent.setVisibility(View.GONE);
			mIvRecognize.setVisibility(View.VISIBLE);
			AppUtils.getInstance().startAnimation(mIvRecognize);
		} else {
			mTvScanContent.setVisibility(View.VISIBLE);
			mIvRecognize.setVisibility(View.GONE);
			AppUtils.getInstance().stopAnimation(mIvRecognize);
		}

	}
	
	
	// --Android extends----------------------------------------------------------//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_scan_layout);
		bindViews();
		// initCamera runs first, but the camera opens only later, after initHandlers has created
		// mScanHandler.
		initCamera();
		initHandlers();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the pending camera open, refocus and delayed finish; clearing mRunning lets the
		// ticker leave its loop within one 2-second sleep.
		mAutoFocusHandler.removeCallbacksAndMessages(null);

		mRunning = false;

		DownloadManager2.getInstance(BaseScanActivity.this).unregisterDownloadListener(this.toString());

		dismissDialog();
		releaseCamera();
		
		// With the handler null, stopPreview, startScanLine, sendScanMessage and scheduleAutoFocus
		// do nothing, and the ticker skips its send.
		if (mScanHandler != null) {
			mScanHandler.removeCallbacksAndMessages(null);
			mScanHandler = null;
		}

		// Voice is re-enabled only when the camera had opened.
		if (mCameraFailed) {
			return;
		}

		MainApplication application = (MainApplication) getApplicationContext();
		application.setVoiceEnabled(true);

	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);

		if (mCameraFailed) {
			return;
		}

		mPaused = true;

		// stopPreview is queued, but stopAnimation acts at once and cancels pending start-preview
		// and show-scanner messages.
		stopPreview();
		stopAnimation();

		MainApplication application = (MainApplication) getApplicationContext();
		application.setVoiceEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		 MobclickAgent.onResume(this);

		if (mCameraFailed) {
			return;
		}
		mPaused = false;

		// finish() does not return, so the rest of onResume still runs.
		if (MXRConstant.exist) {
			finish();
		}

		// This 0 ms message is still queued when restartScanning calls startScanLine(500L), which
		// removes it, so the scan line actually appears after 500 ms, together with the preview
		// restart.
		startScanLine(0L);
		mBeepPlayer.preparePlayer();
		restartScanning();

	}

	protected void restartScanning() {
		scheduleAutoFocus(500L);
		startScanLine(500L);
	}

	/**
	 * Loops on mRunning with a 2-second sleep and posts STATE_TICK on each pass.
	 */
	private class ScanTicker extends Thread {

		@Override
		public void run() {

			while (mRunning) {

				ScanHandler handler = mScanHandler;
				if (handler != null) {
					handler.sendEmptyMessage(STATE_TICK);
				}

				SystemClock.sleep(2000L);
			}
		}
	}

	protected void stopPreview() {
		if (mScanHandler != null) {
			mScanHandler.sendEmptyMessage(STATE_STOP_PREVIEW);
		}

	}

	protected void stopAnimation() {
		mScanning = false;
		
		mScanHandler.removeMessages(STATE_START_PREVIEW);
		mScanHandler.removeMessages(STATE_SHOW_SCANNER);
		mIvScan.clearAnimation();

	}

}
