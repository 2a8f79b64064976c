/*
 * Holds process-wide state for the app and runs its startup sequence. onCreate stores the
 * singleton, main-thread Handler and thread id, initialises the push, analytics and collection
 * components, creates the app's storage folders, checks for a version upgrade, and starts a thread
 * that loads book collections. It also registers a screen/home-key receiver and an activity
 * lifecycle tracker. That receiver and ActivityLifecycleTracker share the "click_home" and
 * "is_voice" preferences to report background and foreground moves through ApiClient. resetSession
 * clears the account and pending work and unregisters the receivers.
 */
package com.syviria.dreambook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.mob.MobSDK;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.lifecycle.ActivityLifecycleTracker;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.bus.LetterSender;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.service.StartUpApplicationService;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.ExperienceManager;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.NetworkConnectChangedReceiver;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.upload.BookUploadManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.tsz.afinal.FinalBitmap;

public class MainApplication extends MultiDexApplication
{
	private static MainApplication instance;
	/**
	 * Listeners that get phone bind/unbind events; add and remove lock on this list, but
	 * dispatchMessage and notifyAllListeners iterate it without taking that lock.
	 */
	public static List<ToolbarActivity.ActivityListener> activityListeners = new ArrayList<ToolbarActivity.ActivityListener>();
	private static Handler mainHandler;
	private static int mainThreadId;

	private NetworkConnectChangedReceiver connectionReceiver;
	private FinalBitmap bitmapLoader = null;
	private boolean cacheReady = false;
	private MXRConstant.ACCOUNT2_TYPE accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
	private boolean loggedIn = false;
	private ArrayList<Book> books = null;
	private boolean newUser = false;
	private String channelId = null;
	private ArrayList<String> pendingTags = null;
	private ArrayList<String> bookPaths = new ArrayList<String>();

	private boolean voiceEnabled = true;

	private boolean screenEnabled = true;

	private boolean guideShown = false;
	private boolean permissionGranted = false;

	/**
	 * A null listener throws RuntimeException instead of being stored, so the dispatch loops never
	 * meet a null entry.
	 */
	public static void addActivityListener(ToolbarActivity.ActivityListener listener)
	{
		synchronized (activityListeners)
		{
			if (listener == null)
				throw new RuntimeException();
			activityListeners.add(listener);
		}
	}

	/**
	 * Sends msg to each registered listener's onPhoneBound, in the order they were added.
	 */
	public static void dispatchMessage(String msg)
	{
		for (ToolbarActivity.ActivityListener listener : activityListeners)
		{
			listener.onPhoneBound(msg);
		}
	}

	public static void removeActivityListener(ToolbarActivity.ActivityListener listener)
	{
		synchronized (activityListeners)
		{
			if (listener == null)
				throw new RuntimeException();
			activityListeners.remove(listener);
		}
	}

	/**
	 * Returns null until onCreate has run and stored the application object.
	 */
	public static Context getInstance()
	{
		return instance;
	}

	/**
	 * Calls onPhoneUnbound on every registered listener.
	 */
	public static void notifyAllListeners()
	{
		for (ToolbarActivity.ActivityListener listener : activityListeners)
		{
			listener.onPhoneUnbound();
		}
	}

	/**
	 * The Handler is made in onCreate on the main thread, so work posted to it runs on the main
	 * looper.
	 */
	public static Handler getMainHandler()
	{
		return mainHandler;
	}

	public static int getMainThreadId()
	{
		return mainThreadId;
	}

	/**
	 * Loads book collections on a new thread so that startup on the main thread does not wait for
	 * it.
	 */
	private void startBackgroundInit()
	{
		Thread th = new Thread() {
			@Override
			public void run()
			{
				super.run();
				BookCollectionManager.getInstance().loadCollections(MainApplication.this);
			}
		};
		th.start();
	}

	/**
	 * Compares the stored version code with the installed one and then stores the installed one,
	 * so each launch compares against the previous launch. For example, stored 58 and installed 60
	 * sets the enabled flag and clears the device id; stored 60 and installed 60 changes neither.
	 */
	private void checkVersionUpgrade()
	{
		int savedVersion = AppUtils2.getInstance().getSavedVersionCode(this);
		int currentVersion = AppUtils2.getInstance().getAppVersionCode(this);
		// A stored code of 0 sets the flag only when a device id is already saved for the
		// logged-in user id.
		if (savedVersion == 0)
		{
			String uniqueId = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
			String id = UserDeviceStore.getInstance().getDeviceId(this, uniqueId);
			if (!TextUtils.isEmpty(id))
			{
				AppUtils2.getInstance().setEnabled(true);
			}
		}
		else
		{
			if (currentVersion > savedVersion)
			{
				AppUtils2.getInstance().setEnabled(true);
			}
			// For stored codes below 59, the saved device id for the current user is overwritten
			// with an empty string.
			if (savedVersion < 59)
			{
				String userId = String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId());
				UserDeviceStore.getInstance().updateDeviceId(this, userId, "");
			}
		}
		AppUtils2.getInstance().setVersionCode(this, currentVersion);
	}

	/**
	 * Marks the exist flag, resets the account fields, empties the letter uploader, clears saved
	 * prompt and teacher settings, releases downloads, cancels queued requests and finally
	 * unregisters both broadcast receivers.
	 */
	public void resetSession()
	{
		MXRConstant.exist = true;
		resetAccount();
		LetterSender.getInstance().getUploader().removeAllItems();
		AppUtils.getInstance().savePromptText(this, "");
		AppUtils.getInstance().saveTecherOpen(this, false, "");
		DownloadManager2.getInstance(this).release();
		RequestQueueManager.getInstance().cancelAll();
		unregisterReceivers();
	}

	/**
	 * Only a non-empty id replaces channelId, so an empty result keeps the earlier value (null at
	 * first).
	 */
	public void loadChannelId(Context context)
	{
		String id = AppUtils2.getInstance().getDeviceId2(context);
		if (!TextUtils.isEmpty(id))
		{
			channelId = id;
		}
	}

	public void setAccountType(MXRConstant.ACCOUNT2_TYPE accountType)
	{
		this.accountType = accountType;
	}

	public void setBooks(ArrayList<Book> books)
	{
		this.books = books;
	}

	public void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	/**
	 * Creates a new receiver for connectivity changes each call and keeps it in connectionReceiver
	 * so unregisterReceivers can remove it later.
	 */
	public void registerConnectionReceiver()
	{
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectionReceiver = new NetworkConnectChangedReceiver();
		registerReceiver(connectionReceiver, filter);
	}

	public void setPendingTags(ArrayList<String> pendingTags)
	{
		this.pendingTags = pendingTags;
	}

	public void setVoiceEnabled(boolean voiceEnabled)
	{
		this.voiceEnabled = voiceEnabled;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * the catch turns that, for example a second call, into a logged stack trace.
	 */
	public void unregisterReceivers()
	{
		try
		{
			if (connectionReceiver != null)
			{
				unregisterReceiver(connectionReceiver);
			}
			if (screenStateReceiver != null)
			{
				unregisterReceiver(screenStateReceiver);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setBookPaths(ArrayList<String> bookPaths)
	{
		this.bookPaths = bookPaths;
	}

	public void setScreenEnabled(boolean screenEnabled)
	{
		this.screenEnabled = screenEnabled;
	}

	/**
	 * Creates the FinalBitmap loader on first use and returns the same instance on later calls.
	 */
	public FinalBitmap getBitmapLoader()
	{
		if (bitmapLoader == null)
		{
			bitmapLoader = FinalBitmap.create(this);
		}
		return bitmapLoader;
	}

	public void markCacheReady()
	{
		this.cacheReady = true;
	}

	public boolean isCacheReady()
	{
		return this.cacheReady;
	}

	public MXRConstant.ACCOUNT2_TYPE getAccountType()
	{
		return this.accountType;
	}

	public boolean isLoggedIn()
	{
		return this.loggedIn;
	}

	/**
	 * Puts the account back to UN_KNOW and logged out; resetSession calls this first.
	 */
	public void resetAccount()
	{
		this.accountType = MXRConstant.ACCOUNT2_TYPE.UN_KNOW;
		this.loggedIn = false;
	}

	public ArrayList<Book> getBooks()
	{
		return this.books;
	}

	public boolean isNewUser()
	{
		return this.newUser;
	}

	/**
	 * Returns the live list, so changes made by callers show up here; clearBookPaths empties the
	 * same list.
	 */
	public ArrayList<String> getBookPaths()
	{
		return this.bookPaths;
	}

	public void clearBookPaths()
	{
		this.bookPaths.clear();
	}

	public String getChannelId()
	{
		return this.channelId;
	}

	public boolean isVoiceEnabled()
	{
		return this.voiceEnabled;
	}

	@Override
	public void onCreate()
	{
		// instance, the Handler and the thread id are set before any component init, so the static
		// getters return valid values from here on.
		super.onCreate();
		instance = this;
		mainHandler = new Handler();
		mainThreadId = android.os.Process.myTid();
		LogUtil.setDebugEnabled(false);
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		// Startup continues if creating the .nomedia file fails; both exception types are only
		// logged.
		MobSDK.init(this, "", "");
		CollectionManager.getInstance().init(this);
		CollectionManager.getInstance().start();
		BookUploadManager.getInstance().setContext(this);
		ImageLoader.getInstance().init(this);
		PurchaseManager.setContext(this);
		ExperienceManager.getInstance().setContext(this);

		BusEventDispatcher.getInstance().registerBus();

		FileUtils.createDir(MXRConstant.APP_ROOT_PATH);
		FileUtils.createDir(MXRConstant.IMAGE_ROOT_PATH);
		FileUtils.createDir(AppUtils.getInstance().getBookstoreDataPath());
		FileUtils.createDir(AppUtils.getInstance().getAvatarPath());
		FileUtils.createDir(AppUtils.getInstance().getLaunchIconPath());
		// 创建一个屏蔽媒体扫描的文件，屏蔽媒体扫描
		try
		{
			FileUtils.createFile(MXRConstant.APP_ROOT_PATH + ".nomedia");
		}
		catch (Resources.NotFoundException e)
		{
			Log.e("DreamBook", "MXRApplication onCreate NotFoundException error.");
		}
		catch (IOException e)
		{
			Log.e("DreamBook", "MXRApplication onCreate IOException error.");
		}
		// isNewUser later returns this value, computed once per process by hasEnoughMemory.
		newUser = AppUtils.getInstance().hasEnoughMemory();
		// 版本检查
		checkVersionUpgrade();
		startBackgroundInit();
		// screenStateReceiver is a field initializer, so it already exists here even though it is
		// declared below. The same receiver is registered once for each of the four actions.
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

		// A VM policy built with no detect calls checks nothing and replaces any VM policy set
		// before.
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(vmPolicy);

		Intent intent = new Intent();
		// JobIntentService requires the same job id for all work queued to the same service class.
		StartUpApplicationService.enqueueWork(getApplicationContext(), StartUpApplicationService.class, 10999, intent);

	}

	/**
	 * Home key and screen-off both set "click_home", report the app as backgrounded and turn
	 * "is_voice" off. Screen-on and unlock turn "is_voice" back on. ActivityLifecycleTracker reads
	 * and clears "click_home" when the next activity starts.
	 */
	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver()
	{
		String reasonKey = "reason";
		String homeKeyValue = "homekey";
		String recentAppsValue = "recentapps";

		@Override
		public void onReceive(Context paramAnonymousContext, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
			{
				String reason = intent.getStringExtra(reasonKey);
				// The "reason" extra of ACTION_CLOSE_SYSTEM_DIALOGS tells the home key ("homekey")
				// apart from the recent-apps key.
				if (TextUtils.equals(reason, homeKeyValue))
				{
					// Home键
					PreferenceUtil.putBoolean(getApplicationContext(), "click_home", true);
					ApiClient.onAppBackground(getApplicationContext());

					PreferenceUtil.putBoolean(getApplicationContext(), "is_voice", false);

				}
				else if (TextUtils.equals(reason, recentAppsValue))
				{
				}
			}
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			{ // 开屏
				PreferenceUtil.putBoolean(getApplicationContext(), "is_voice", true);
			}
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			{ // 锁屏 按键
				PreferenceUtil.putBoolean(getApplicationContext(), "click_home", true);
				ApiClient.onAppBackground(getApplicationContext());
				PreferenceUtil.putBoolean(getApplicationContext(), "is_voice", false);
			}
			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
			{ // 解锁
				PreferenceUtil.putBoolean(getApplicationContext(), "is_voice", true);
			}
		}
	};

	/**
	 * Android does not call onTerminate when it kills the process on a device, so stopping the
	 * collection manager here may never run.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		CollectionManager.getInstance().stop();
	}

	/**
	 * A TreeSet keeps the keys sorted and without duplicates; the getter returns the live set for
	 * callers to change.
	 */
	private Set<String> selectedKeys = new TreeSet<String>();

	public Set<String> getSelectedKeys()
	{
		return selectedKeys;
	}
}
