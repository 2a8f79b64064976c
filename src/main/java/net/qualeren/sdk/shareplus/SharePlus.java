/*
 * Acts as a process-wide singleton that connects a host app, a native recording library and an
 * add-on reached through Invoker. setup stores the Application and reads options from the Bundle.
 * On armeabi-v7a only, it then queues native init, an update check and a whitelist fetch as
 * Handler messages. postEventFromNative sends recorder result codes (97–101, 113, 114) straight to
 * ResultDispatcher and queues every other code on EventHandler2, whose switch runs the matching
 * action on its looper. Native init reports back as message 0x155, and only a result of 0 sets
 * mIsEnabled, which gates recording and listener registration. Add-on requests are Intents whose
 * extras carry "__function_code__" plus arguments, passed to Invoker.invoke.
 */
package net.qualeren.sdk.shareplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.aipai.recnow.RecNow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import qualeren.sharep.lifecycle.ActivityLifecycleListener;
import qualeren.sharep.whitelist.WhitelistManager;
import qualeren.sharep.update.Updater;
import net.qualeren.protocols.SDcardUtils;
import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.listener.ActionListener;
import net.qualeren.sdk.shareplus.util.ImageHelper;

public class SharePlus {

	/**
	 * The native entry points are reached only through the underscored static wrappers below,
	 * which call them only when Build.CPU_ABI is "armeabi-v7a".
	 */
	native static private void nativeInit();

	native static private void nativeOnInit(int code);

	native static private void nativeOnPause();

	native static private void nativeOnResume();

	native static private void nativeRelease();

	/**
	 * Internal message codes; EventHandler2 runs the matching action when one of them arrives
	 * through postEventFromNative.
	 */
	private static final int ACTION_SHOW_TEST_TOOLBAR = 0x200;
	private static final int ACTION_DELETE_PERF_TEST_FILE = 0x201;
	private EventHandler2 mEventHandler;
	private static SharePlus instance;

	static final String TAG = SharePlus.class.getName();

	/**
	 * Public codes a caller can pass to postEventFromNative so the recording or registration
	 * action runs on the handler's looper rather than on the calling thread.
	 */
	public static final int ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_SDK = 0x208;
	public static final int ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_ADDON = 0x207;
	public static final int ACTION_START_RECORD = 0x202;
	public static final int ACTION_STOP_RECORD = 0x203;
	public static final int ACTION_PAUSE_RECORD = 0x84;
	public static final int ACTION_RESUME_RECORD = 0x205;
	
	/**
	 * Keys accepted by the static getBoolean, getString, getInteger, setBoolean and setInteger
	 * accessors; unknown keys fall through to defaults or are ignored.
	 */
	private static final int KEY_IS_DEVICE_SUPPORTED = 0x80;
	private static final int KEY_STRIDE = 0x81;
	private static final int KEY_VIDEO_PATH = 0x82;
	private static final int KEY_VERSION_SDK = 0x83;
	private static final int KEY_READ_MODE = 0x84;
	private static final int KEY_RAW_PATH = 0x85;
	private static final int KEY_TEMP_PATH = 0x86;
	private static final int KEY_PICTURE_PATH = 0x87;
	private static final int KEY_CURRENT_VIDEO_PATH = 0x88;
	private static final int KEY_CURRENT_PICTURE_PATH = 0x89;
	private static final int KEY_VIDEO_STORE_ENABLED = 0x97;
	private static final int KEY_UPDATE_ENABLED = 0x95;
	private static final int KEY_TOOLBAR_ENABLED = 0x96;
	private static final int KEY_VIDEO_QUALITY = 0x98;

	private static final int KEY_PACKAGE_NAME = 0x79;

	/**
	 * Message code for the native init result; arg1 carries the result code, and 0 means success.
	 */
	private static final int RESULT_NATIVE_INIT_COMPLETED = 0x155;
	
	private WhitelistManager mDevice;
	private ActionListener mListener;
	private JMediaPlus mMediaPlus;
	private boolean mIsEnabled;
	private boolean mUpdateEnabled;
	private boolean mToolbarEnabled;
	private boolean mVideoStoreEnabled;
	private ControlPanel mToolbar;
	private Context mContext;
	private String mVideoPath;
	private String mPicturePath;
	private int mVideoQuality;
	private int mGameId;
	private boolean mUpdateSilent;
	private ActivityLifecycleListener mActivityLifecycleListener;
	private Updater mUpdater;
	private boolean mDebugEnabled;
	/**
	 * Remaining update attempts: starts at 3 and drops by one on each checkUpdate call that gets
	 * past the enabled check.
	 */
	private int mUpdateCounts;
	/**
	 * Created at most once each by the register methods and then added to ResultDispatcher, so
	 * repeated register messages add no duplicates.
	 */
	private RecorderEventListener mResultListenerForSDK;
	private ForwardResultListener mResultListenerForAddon;
	
	private RecNow.OnInitListener mOnInitListener;
	private RecNow.OnStartListener mOnStartListener;
	private RecNow.OnStopListener mOnStopListener;
	private RecNow.OnScreenshotListener mOnScreenshotListener;
	private RecNow.OnPauseListener mOnPauseListener;
	private RecNow.OnResumeListener mOnResumeListener;
	private RecNow.OnErrorListener mOnErrorListener;
	
	/**
	 * Binds the handler to the calling thread's looper when it has one, otherwise to the main
	 * looper; if neither exists the handler stays null and postEventFromNative silently drops
	 * every handler-routed event.
	 */
	private SharePlus() {
		super();
		mListener = null;
		mMediaPlus = null;
		mDevice = null;
		mIsEnabled = false;
		mUpdateEnabled = true;
		mToolbarEnabled = true;
		mVideoStoreEnabled = true;
		mToolbar = null;
		mVideoPath = "";
		mPicturePath = "";
		mVideoQuality = 0;
		mUpdateSilent = true;
		mUpdater = null;
		mDebugEnabled = false;
		mUpdateCounts = 3;
		Looper looper;
		looper = Looper.myLooper();
		if (looper != null) {
			mEventHandler = new EventHandler2(looper);
		} else {
			looper = Looper.getMainLooper();
			if (looper != null) {
				mEventHandler = new EventHandler2(looper);
			} else {
				mEventHandler = null;
			}
		}
	}

	private class EventHandler2 extends Handler {
		public EventHandler2(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_SHOW_TEST_TOOLBAR: {
				getInstance().showTestToolbar();
				break;
			}
			case ACTION_DELETE_PERF_TEST_FILE: {
				deletePerfTestFile();
				break;
			}
			case ACTION_START_RECORD: {
				startRecord();
				break;
			}
			case ACTION_STOP_RECORD: {
				stopRecord();
				break;
			}
			// Code 0x81 triggers native init; _setup posts it first, and case 133 posts it again
			// after re-running Invoker setup.
			case KEY_STRIDE: {
				Log.d(TAG, "before nativeInit");
				_nativeInit();
				Log.d(TAG, "after nativeInit");
				break;
			}
			case 65: {
				getInstance().showToolbar();
				break;
			}
			case 66: {
				getInstance().hideToolbar();
				break;
			}
			case 67: {
				getInstance().showVideoStore();
				break;
			}
			case ACTION_PAUSE_RECORD: {
				pauseRecord();
				break;
			}
			// Re-runs Invoker setup, then queues native init again, so native init runs on a later
			// message rather than inline here.
			case 133: {
				Log.d(TAG, "before shareplus reinitialize");
				Invoker.getInstance().setUp();
				postEventFromNative(KEY_STRIDE, 0, 0, null);

				Log.d(TAG, "after shareplus reinitialize");
				break;
			}
			case ACTION_RESUME_RECORD: {
				resumeRecord();
				break;
			}
			// arg1 is the native init result code forwarded from postEventFromNative.
			case RESULT_NATIVE_INIT_COMPLETED: {
				onNativeInitCompleted(msg.arg1);
				break;
			}
			case ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_ADDON: {
				registerMediaPlusResultListenerForAddon();
				break;
			}
			case ACTION_REGISTER_MEDIAPLUS_RESULT_LISTENER_FOR_SDK: {
				registerMediaPlusResultListenerForSDK();
				break;
			}
			case 69: {
				registerMediaPlusActionListener();
				break;
			}
			case 86: {
				fetchWhiteList();
				break;
			}
			case 87: {
				fetchCpuMark();
				break;
			}
			case 88: {
				fetchLogo();
				break;
			}
			case 70: {
				checkUpdate();
				break;
			}
			case 71: {
				deleteVideo((String) msg.obj);
				break;
			}
			case 80: {
				playback((String) msg.obj);
				break;
			}
			case 81: {
				fastShare((String) msg.obj);
				break;
			}
			case 82: {
				showPlayerClub();
				break;
			}
			case 83: {
				postMessageToAddon(msg);
				break;
			}
			case 84: {
				showWelfareCenter();
				break;
			}
			// Unlisted codes go to the base Handler, which does nothing with them.
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void fetchLogo() {
		WhitelistManager.fetchLogo(mContext);
	}

	private void fetchCpuMark() {
		WhitelistManager.checkUpdate(mContext);
	}

	private void fetchWhiteList() {
		WhitelistManager.startFetch(mContext);
	}

	/**
	 * Skips when updates are disabled or after three attempts; otherwise replaces mUpdater with a
	 * new Updater that uses the silent flag and game id from the setup Bundle.
	 */
	private void checkUpdate() {
		if (!mUpdateEnabled) {
			return;
		}

		if (mUpdateCounts <= 0) {
			Log.d(TAG, "update counts exceed 3 times");
			return;
		}

		mUpdateCounts--;

		mUpdater = new Updater(mContext,
				"http://update.example/", 
				mUpdateSilent, getGameId());
		mUpdater.setUpdateListener(new UpdateListenerAdapter(this));
	}

	/**
	 * Registers at most once, because a non-null listener returns early; the API 14 check matches
	 * the level where Application.registerActivityLifecycleCallbacks exists.
	 */
	private void registerActivityLifecycleCallbacks(Application application, Bundle bundle) {
		if (mActivityLifecycleListener != null) {
			return;
		}

		if (Build.VERSION.SDK_INT < 14) {
			return;
		}

		mActivityLifecycleListener = new ActivityLifecycleListener(bundle);
		application.registerActivityLifecycleCallbacks(mActivityLifecycleListener);
	}

	/**
	 * The field stays set after unregistering, so a later register call returns early and does not
	 * register again.
	 */
	private void unregisterActivityLifecycleCallbacks(Application application) {
		if (mActivityLifecycleListener == null) {
			return;
		}

		if (Build.VERSION.SDK_INT < 14) {
			return;
		}

		application.unregisterActivityLifecycleCallbacks(mActivityLifecycleListener);
	}

	/**
	 * Honours the video-store flag set through setBoolean; when it is disabled nothing reaches the
	 * add-on.
	 */
	public void showVideoStore() {
		if (!mVideoStoreEnabled) {
			return;
		}
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 67);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	/**
	 * Both toggles update the local flag and then send it to the add-on as function 85, so the
	 * add-on and showToolbar see the same state.
	 */
	public void disableToolbar() {
		mToolbarEnabled = false;
		notifyAddonToolbarEanbled();
	}

	public void enableToolbar() {
		mToolbarEnabled = true;
		notifyAddonToolbarEanbled();
	}

	/**
	 * "hidebar" is inverted into mToolbarEnabled; absent keys fall back to the defaults given
	 * here, and a missing "gameid" reads as 0.
	 */
	private void extractParameters(Bundle bundle) {
		boolean disabled = bundle.getBoolean("hidebar", false);
		mToolbarEnabled = !disabled;
		mUpdateSilent = bundle.getBoolean("update-silent", true);
		mUpdateEnabled = bundle.getBoolean("update-enable", true);
		mDebugEnabled = bundle.getBoolean("debug-enable", false);
		mGameId = bundle.getInt("gameid");
	}

	/**
	 * Each wrapper is a no-op on any ABI other than armeabi-v7a, so the Java side never calls into
	 * the native library there.
	 */
	private static void _nativeInit() {
		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			nativeInit();
		}
	}

	private static void _nativeOnInit(int code) {
		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			nativeOnInit(code);
		}
	}

	private static void _nativeRelease() {
		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			nativeRelease();
		}
	}

	private static void _nativeOnPause() {
		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			nativeOnPause();
		}
	}

	/**
	 * Unlike the other wrappers, the fallback shows the toolbar, matching what _setup does when
	 * the ABI is unsupported.
	 */
	private static void _nativeOnResume() {
		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			nativeOnResume();
		} else {
			// Without native support, show the toolbar directly
			getInstance().showToolbar();
		}
	}

	/**
	 * Only KEY_IS_DEVICE_SUPPORTED is answered; every other key returns false.
	 */
	public static boolean getBoolean(int key) {
		switch (key) {
		case KEY_IS_DEVICE_SUPPORTED: {
			return getInstance().isDeviceSupported();
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * KEY_VIDEO_PATH and KEY_PICTURE_PATH build a new timestamped path and remember it. The
	 * CURRENT keys then return that same path, for example ".../video/VID_<yyyyMMdd_HHmmss>.mp4",
	 * until the next request replaces it.
	 */
	public static String getString(int key) {
		switch (key) {
		case KEY_TEMP_PATH: {
			return getInstance().getTempDirectory();
		}
		case KEY_RAW_PATH: {
			return getInstance().getFilePath("raw");
		}
		case KEY_PACKAGE_NAME: {
			return getInstance().getPackageName();
		}
		case KEY_VIDEO_PATH: {
			instance.mVideoPath = getInstance().getFilePath("mp4");
			return instance.mVideoPath;
		}
		case KEY_PICTURE_PATH: {
			instance.mPicturePath = getInstance().getPicturePath("jpg");
			return instance.mPicturePath;
		}
		case KEY_CURRENT_VIDEO_PATH: {
			return instance.mVideoPath;
		}
		case KEY_CURRENT_PICTURE_PATH: {
			return instance.mPicturePath;
		}
		default: {
			return "";
		}
		}
	}

	/**
	 * KEY_VIDEO_QUALITY returns whatever setInteger last stored, 0 by default; unknown keys return
	 * 0.
	 */
	public static int getInteger(int key) {
		switch (key) {
		case KEY_VERSION_SDK: {
			return Build.VERSION.SDK_INT;
		}
		case KEY_VIDEO_QUALITY: {
			return instance.getVideoQuality();
		}
		default:
			return 0;
		}
	}

	/**
	 * Keys other than the three below are ignored; the toolbar key goes through enable or disable
	 * so the add-on is notified too.
	 */
	public static void setBoolean(int key, boolean value) {
		switch (key) {
		case KEY_UPDATE_ENABLED: {
			getInstance().mUpdateEnabled = value;
			break;
		}
		case KEY_TOOLBAR_ENABLED: {
			if (value) {
				getInstance().enableToolbar();
			} else {
				getInstance().disableToolbar();
			}
			break;
		}
		case KEY_VIDEO_STORE_ENABLED: {
			getInstance().mVideoStoreEnabled = value;
			break;
		}
		}
	}

	public static void setInteger(int key, int value) {
		switch (key) {
		case KEY_VIDEO_QUALITY: {
			instance.setVideoQuality(value);
			break;
		}
		default:
			return;
		}
	}

	/**
	 * Convenience overload with no init listener; onNativeInitCompleted then skips the callback
	 * unless one is set later.
	 */
	public static void setup(Application application, Bundle bundle) {
		setup(application, bundle, null);
	}

	public static void setup(Application application, Bundle bundle, RecNow.OnInitListener listener) {
		getInstance()._setup(application, bundle, listener);
	}

	/**
	 * Creates the singleton lazily on first use; every static accessor relies on this same
	 * instance.
	 */
	public static SharePlus getInstance() {
		if (instance == null) {
			instance = new SharePlus();
		}
		return instance;
	}

	/**
	 * Function code 85 carries the current toolbar flag under "toolbar-enabled".
	 */
	private void notifyAddonToolbarEanbled() {
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 85);
		parameters.putBoolean("toolbar-enabled", mToolbarEnabled);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	/**
	 * Function code 73 carries the support result under "device-supported".
	 */
	private void notifyAddonDeviceSupport(boolean supported) {
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 73);
		parameters.putBoolean("device-supported", supported);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	/**
	 * Requires successful native init; the lazily created MediaPlusActionListener is handed to
	 * Invoker as the callback for function 69.
	 */
	private void registerMediaPlusActionListener() {
		Log.d(TAG, "registerMediaPlusActionListener");
		if (!mIsEnabled) {
			Log.e(TAG, "device not ready");
			return;
		}

		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 69);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, getMediaPlusListener());
	}

	/**
	 * Requires successful native init; the null check keeps repeated messages from adding a second
	 * listener to ResultDispatcher.
	 */
	private void registerMediaPlusResultListenerForAddon() {
		Log.d(TAG, "registerMediaPlusResultListenerForAddon");
		if (!mIsEnabled) {
			Log.e(TAG, "device not ready");
			return;
		}
		if (mResultListenerForAddon == null) {
			mResultListenerForAddon = new ForwardResultListener();
			ResultDispatcher.getInstance().addListener(mResultListenerForAddon);
		}
	}

	private void registerMediaPlusResultListenerForSDK() {
		Log.d(TAG, "registerMediaPlusResultListenerForSDK");
		if (!mIsEnabled) {
			Log.e(TAG, "device not ready");
			return;
		}
		if (mResultListenerForSDK == null) {
			mResultListenerForSDK = new RecorderEventListener();
			ResultDispatcher.getInstance().addListener(mResultListenerForSDK);
		}
	}

	/**
	 * Debug mode reports support unconditionally; otherwise the answer comes from the lazily built
	 * WhitelistManager, and before setup getDevice returns null, so the result is false.
	 */
	public boolean isDeviceSupported() {
		if (mDebugEnabled) {
			return true;
		}
		
		return (getInstance().getDevice() != null) ? getInstance().getDevice().isEnabled() : false;
	}

	/**
	 * Stores the context and init listener before anything else, because the queued actions read
	 * them later on the handler thread. On a non-v7a ABI it shows the toolbar and returns, so
	 * native init never runs and mIsEnabled stays false.
	 */
	private void _setup(Application application, Bundle bundle, RecNow.OnInitListener listener) {
		Log.d(TAG, "SharePlus::_setup");
		if (application == null) {
			return;
		}
		if (bundle == null) {
			return;
		}
		if (!(application instanceof Application)) {
			Log.e(TAG, "context is not a instance of Application");
			return;
		}
		mContext = application;
		mOnInitListener = listener;
		registerActivityLifecycleCallbacks(application, bundle);
		extractParameters(bundle);
		ImageHelper.setContext(application);

		Log.d(TAG, "CPU_ABI:" + android.os.Build.CPU_ABI);
		if (!android.os.Build.CPU_ABI.equals("armeabi-v7a")) {
			Log.e(TAG, "only supported CPU_ABI:armeabi-v7a");
			showToolbar();
			return;
		}

		// Queued in this order: native init (0x81), update check (70), whitelist fetch (86); the
		// handler runs them one by one after _setup returns.
		postEventFromNative(KEY_STRIDE, 0, 0, null);
		postEventFromNative(70, 0, 0, null);
		postEventFromNative(86, 0, 0, null);
		Log.d(TAG, "SharePlus::_setup done");
	}
	
	/**
	 * Reuses one ControlPanel, created on first call with the stored context.
	 */
	private void showTestToolbar() {
		if (mToolbar == null) {
			mToolbar = new ControlPanel(mContext);
		}
		mToolbar.show();
	}
	
	private String getPackageName() {
		if (instance == null) {
			return null;
		}
		if (instance.mContext == null) {
			return null;
		}
		return instance.mContext.getPackageName();
	}
	
	/**
	 * Returns "" before setup; otherwise resolves the relative path through
	 * SDcardUtils.getRealDirPath.
	 */
	private String getDirectory(String relative) {
		if (instance == null) {
			return "";
		}
		if (instance.mContext == null) {
			return "";
		}
		return SDcardUtils.getRealDirPath(instance.mContext, relative);
	}
	
	/**
	 * Removes "perf.mp4" from the temp directory if present; nothing happens when it is absent.
	 */
	private void deletePerfTestFile() {
		String dir = getTempDirectory();
		File file = new File(dir + "/perf.mp4");
		if (file.exists()) {
			file.delete();
		}
	}

	public String getPicturePath() {
		return mPicturePath;
	}

	public String getVideoPath() {
		return mVideoPath;
	}

	/**
	 * Builds "shareplus/<package>/temp" under the resolved storage root and turns a null result
	 * into "".
	 */
	public String getTempDirectory() {
		if (instance == null) {
			return "";
		}
		if (instance.mContext == null) {
			return "";
		}
		String ret = getDirectory("shareplus/" + getInstance().getPackageName() + "/temp");
		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	/**
	 * The name is "PIC_" plus a second-resolution timestamp, so two calls within the same second
	 * yield the same path.
	 */
	public String getPicturePath(String postfix) {
		if (instance == null) {
			return "";
		}
		if (instance.mContext == null) {
			return "";
		}
		String dir = getDirectory("shareplus/" + getInstance().getPackageName() + "/picture");
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return dir + File.separator + "PIC" + "_" + timeStamp + "." + postfix;
	}

	/**
	 * Same scheme as pictures, using the "video" folder and a "VID_" prefix.
	 */
	public String getFilePath(String postfix) {
		if (instance == null) {
			return "";
		}
		if (instance.mContext == null) {
			return "";
		}
		String dir = getDirectory("shareplus/" + getInstance().getPackageName() + "/video");
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return dir + File.separator + "VID" + "_" + timeStamp + "." + postfix;
	}

	/**
	 * Returns null until setup has stored a context; afterwards one WhitelistManager is created
	 * and reused.
	 */
	private WhitelistManager getDevice() {
		if (mContext == null) {
			return null;
		}
		
		if (mDevice == null) {
			mDevice = new WhitelistManager(mContext);
		}
		return mDevice;
	}

	private ActionListener getMediaPlusListener() {
		if (mListener == null) {
			mListener = new MediaPlusActionListener(getMediaPlus());
		}
		return mListener;
	}

	public JMediaPlus getMediaPlus() {
		if (mMediaPlus == null) {
			mMediaPlus = new JMediaPlus();
		}
		return mMediaPlus;
	}

	/**
	 * Only code 0 enables recording; the init listener and the native side are told the code
	 * either way, in that order.
	 */
	private void onNativeInitCompleted(int code) {
		Log.d(TAG, "onNativeInitCompleted: " + code);
		if (code == 0) {
			Log.d(TAG, "native initialize ok");
			mIsEnabled = true;
		} else {
			Log.e(TAG, "native initialize error: " + code);
		}
		if (mOnInitListener != null) {
			mOnInitListener.onInit(code);
		}
		_nativeOnInit(code);
	}
	
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * Resolves the path through checkVideoPath and sends function 71 with it only when the file
	 * exists.
	 */
	public void deleteVideo(String video) {
		String src = checkVideoPath(video);
		if (src == "") {
			return;
		}

		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 71);
		parameters.putString("path", src);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	public void postMessageToAddon(Message msg) {
		Log.d(TAG, "post messsage to addon what: " + msg.what + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2 + ", ext: " + msg.obj);
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 83);
		parameters.putInt("what", msg.what);
		parameters.putInt("arg1", msg.arg1);
		parameters.putInt("arg2", msg.arg2);
		parameters.putString("ext", (String) msg.obj);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	/**
	 * A null or empty argument falls back to the last path produced for KEY_VIDEO_PATH; if the
	 * file is missing, "" is returned and callers stop.
	 */
	private String checkVideoPath(String video) {
		if (video == null || video.equals("")) {
			video = mVideoPath;
		}
		File file = new File(video);
		if (!file.exists()) {
			return "";
		}
		return video;
	}

	/**
	 * Same path check as deleteVideo, then sends function 81 with the path.
	 */
	public void fastShare(String video) {
		String src = checkVideoPath(video);
		if (src == "") {
			return;
		}

		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 81);
		parameters.putString("path", src);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	/**
	 * Same path check, then sends function 80 with the path.
	 */
	public void playback(String video) {
		String src = checkVideoPath(video);
		if (src == "") {
			return;
		}

		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 80);
		parameters.putString("path", src);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	public void showPlayerClub() {
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 82);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	public void showWelfareCenter() {
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 84);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	/**
	 * Only releases native resources; the Java-side state and registered listeners stay in place.
	 */
	public static void teardown() {
		_nativeRelease();
	}

	public static void onPause() {
		if (getInstance().isEnabled()) {
			_nativeOnPause();
		}
	}

	/**
	 * When native init has not succeeded, the toolbar is shown instead, subject to the toolbar
	 * flag.
	 */
	public static void onResume() {
		if (getInstance().isEnabled()) {
			_nativeOnResume();
		} else {
			getInstance().showToolbar();
		}
	}

	/**
	 * Recorder result codes bypass the handler and reach ResultDispatcher synchronously on the
	 * calling thread. Any other code becomes a Message with the same what, arg1, arg2 and obj, or
	 * is dropped when no handler exists.
	 */
	public static void postEventFromNative(int what, int arg1, int arg2, Object ext) {
		Log.d(TAG, "notify from native: " + what + ", " + arg1 + ", " + arg2);
		switch (what) {
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 113:
		case 114: {
			ResultDispatcher.getInstance().dispatch(what, arg1, arg2, ext);
			break;
		}
		default: {
			Handler handler = getInstance().mEventHandler;
			if (handler == null) {
				return;
			}
			handler.sendMessage(handler.obtainMessage(what, arg1, arg2, ext));
			break;
		}
		}
	}

	/**
	 * Does nothing while the toolbar is disabled through the Bundle or setBoolean.
	 */
	public void showToolbar() {
		if (!mToolbarEnabled) {
			return;
		}
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 65);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	public void hideToolbar() {
		Bundle parameters = new Bundle();
		parameters.putInt("__function_code__", 66);
		Intent intent = new Intent();
		intent.putExtras(parameters);
		Invoker.invoke(intent, null);
	}

	public int getGameId() {
		return mGameId;
	}

	public void setVideoQuality(int quality) {
		Log.d(TAG, "setVideoQuality:"+ quality);
		mVideoQuality = quality;
	}

	public int getVideoQuality() {
		Log.d(TAG, "getVideoQuality:"+ mVideoQuality);
		return mVideoQuality;
	}

	/**
	 * Needs mContext, so it must only be called after setup.
	 */
	public Point getScreenSize() {
		Point point = new Point();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getSize(point);
		Log.d(TAG, "screen size: "+ point.x +"x"+ point.y);
		return point;
	}
	
	public void takeScreenshot() {
		getMediaPlus().takeScreenshot();
	}
	
	/**
	 * Returns -1 without touching JMediaPlus when native init has not succeeded; otherwise returns
	 * JMediaPlus's own result.
	 */
	public int startRecord() {
		if (mIsEnabled) {
			return getMediaPlus().startRecord();
		}
		return -1;
	}
	
	public void stopRecord() {
		if (mIsEnabled) {
			getMediaPlus().stopRecord();			
		}
	}

	public void pauseRecord() {
		if (mIsEnabled) {
			getMediaPlus().pauseRecord();
		}
	}
	public void resumeRecord() {
		if (mIsEnabled) {
			getMediaPlus().resumeRecord();
		}
	}

	/**
	 * Returns 0 when no JMediaPlus has been created yet, rather than creating one.
	 */
	public long getVideoTimesMs() {
		if (mMediaPlus != null) {
			return mMediaPlus.getTotalTimesMs();
		} else {
			return 0;
		}
	}

	/**
	 * These listeners are only stored here. setOnInitListener replaces the one passed to setup,
	 * and onNativeInitCompleted invokes whichever is set when the init result arrives.
	 */
	public RecNow.OnScreenshotListener getOnScreenshotListener() {
		return mOnScreenshotListener;
	}

	public void setOnScreenshotListener(RecNow.OnScreenshotListener mOnScreenshotListener) {
		this.mOnScreenshotListener = mOnScreenshotListener;
	}

	public RecNow.OnErrorListener getOnErrorListener() {
		return mOnErrorListener;
	}

	public void setOnErrorListener(RecNow.OnErrorListener mOnErrorListener) {
		this.mOnErrorListener = mOnErrorListener;
	}

	public RecNow.OnInitListener getOnInitListener() {
		return mOnInitListener;
	}

	public void setOnInitListener(RecNow.OnInitListener mOnInitListener) {
		this.mOnInitListener = mOnInitListener;
	}

	public RecNow.OnStartListener getOnStartListener() {
		return mOnStartListener;
	}

	public void setOnStartListener(RecNow.OnStartListener mOnStartListener) {
		this.mOnStartListener = mOnStartListener;
	}

	public RecNow.OnStopListener getOnStopListener() {
		return mOnStopListener;
	}

	public void setOnStopListener(RecNow.OnStopListener mOnStopListener) {
		this.mOnStopListener = mOnStopListener;
	}

	public RecNow.OnPauseListener getOnPauseListener() {
		return mOnPauseListener;
	}

	public void setOnPauseListener(RecNow.OnPauseListener mOnPauseListener) {
		this.mOnPauseListener = mOnPauseListener;
	}

	public RecNow.OnResumeListener getOnResumeListener() {
		return mOnResumeListener;
	}

	public void setOnResumeListener(RecNow.OnResumeListener mOnResumeListener) {
		this.mOnResumeListener = mOnResumeListener;
	}
}
