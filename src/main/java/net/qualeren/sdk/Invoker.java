package net.qualeren.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import qualeren.sharep.config.AcraConfig;
import qualeren.sharep.stats.InstallReporter;
import qualeren.sharep.org.acra.ACRA;

import com.aipai.recnow.RecNow;

import java.util.Set;

import net.qualeren.sdk.listener.DispatchListener;
import net.qualeren.sdk.shareplus.util.SdkConfigUtil;

/**
 * Aipai SDK 集成者，即接入 Aipai SDK 的 APP
 */
public class Invoker extends AddonHost {

    /**
     * Set once by _initialize and never cleared, so later init calls return the same host and
     * ignore their arguments.
     */
    private static AddonHost instance;

    private static final String TAG = Invoker.class.getName();

    /**
     * 以 {@link Application} 上下文初始化 Aipai SDK
     * @param app Application 类的实例
     * @param addonLauncher Addon 入口Activity
     */
    public static AddonHost initializeWithApplication(Application app, Class<?> addonLauncher) {
        Log.d(TAG, "initialize width Application instance");
        return Invoker.initializeWithApplication(app, addonLauncher, null);
    }
    
    /**
     * 以 {@link Activity} 的 {@link Application} 上下文初始化 Aipai SDK
     * @param addonLauncher Addon 入口Activity
     */
    public static AddonHost testInitialize(final Activity activity, Class<?> addonLauncher) {
        return Invoker.initializeWithApplication(activity.getApplication(), addonLauncher);
    }

    /**
     * 以 {@link Application} 上下文初始化 Aipai SDK
     * @param app Application 类的实例，为 null 时返回 null
     * @param addonLauncher Addon 入口Activity
     */
    public static AddonHost initializeWithApplication(Application app, Class<?> addonLauncher, RecNow.OnInitListener listener) {
        // Returns null without creating a host when app is null, the meta-data bundle is missing,
        // or the config is invalid. ACRA is started before these checks.
        if (null == app)
            return null;
        
        _initACRA(app);

        Bundle bundle = SdkConfigUtil.loadConfig(app);
        if (null == bundle) {
            Log.e(TAG, "not specify aipai-sdk meta-data, please reference aipai-sdk document");
            return null;
        }

        if (false == SdkConfigUtil.isConfigValid(bundle))
            return null;
        
        return _initialize(app, addonLauncher, bundle, listener);
    }

    /**
     * 以 {@link Context} 实例初始化 Aipai SDK。不推荐
     * @param appCtx Context 类的实例
     * @param extra 初始化 Aipai SDK 所需的参数 Bundle
     */
    @Deprecated
    public static AddonHost initialize(Context appCtx, Bundle extra) {
    	Log.d(TAG, "initialize width Context instance");
        return Invoker.initialize(appCtx, null, extra, null);
    }

    /**
     * 以 {@link Context} 实例初始化 Aipai SDK。不推荐
     * @param appCtx Context 类的实例
     * @param addonLauncher Addon 入口Activity
     * @param extra 初始化 Aipai SDK 所需的参数 Bundle
     */
    @Deprecated
    public static AddonHost initialize(Context appCtx, Class<?> addonLauncher, Bundle extra) {
    	Log.d(TAG, "initialize width Context instance");
        return Invoker.initialize(appCtx, addonLauncher, extra, null);
    }
    
    /**
     * 以 {@link Context} 实例初始化 Aipai SDK。不推荐
     * @param appCtx Context 类的实例
     * @param addonLauncher Addon 入口Activity
     * @param extra 初始化 Aipai SDK 所需的参数 Bundle
     */
    @Deprecated
    public static AddonHost initialize(Context appCtx, Class<?> addonLauncher, Bundle extra, RecNow.OnInitListener listener) {
    	// This path skips meta-data validation, and extra must be non-null. Missing keys are
    	// written into the caller's own bundle.
    	_initACRA(appCtx);
        //------------兼容设置渠道--------------
    	Set<String> keys = extra.keySet();
    	if (false == keys.contains("apk-channel")) {
    		// The channel stays 0 when meta-data or "AIPAISDK_CHANNEL" is absent or the lookup
    		// throws.
    		int channel = 0;
            try {
                ApplicationInfo appInfo;
                appInfo = appCtx.getPackageManager().getApplicationInfo(
                        appCtx.getPackageName(), PackageManager.GET_META_DATA);

                Bundle metaData = appInfo.metaData;

                if (metaData != null) {
                    channel = metaData.getInt("AIPAISDK_CHANNEL");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            extra.putInt("apk-channel", channel);
    	}
    	
        if (false == keys.contains("game-activity")) {
        	// Only an Activity context supplies the game activity name; other contexts leave the
        	// key unset.
        	if (appCtx instanceof Activity) {
        		extra.putString("game-activity", appCtx.getClass().getName());
        	}
    	}
        
        return _initialize(appCtx, addonLauncher, extra, listener);
    }

    /**
     * 获取 {@link AddonHost} 单例
     */
    public static AddonHost getInstance() {
        return instance;
    }

    /**
     * SDK已经处于初始化完成状态
     * @return true SDK已经处于初始化完成状态，可以正常调用
     */
    public static boolean isAvailable() {
        // True only after init has produced a host with both a dispatcher and a package context.
        return null != instance &&
                null != instance.getDispatcher() &&
                null != instance.getPackageContext(); 
    }
    
    /**
     * SDK 可用时将 Intent 交给单例处理
     * @param intent 要处理的 Intent
     * @param listener 接收结果回调的监听器对象
     */
    public static void invoke(Intent intent, DispatchListener listener) {
    	// Calls made before the SDK is available are dropped, and the listener gets no callback.
    	if (Invoker.isAvailable()) {
			Invoker.instance.invokeImpl(intent, listener);
		}
    }

    /**
     * SDK 可用时通过单例启动 Intent 对应的界面
     * @param intent 要启动的 Intent
     * @param listener 接收结果回调的监听器对象
     */
    public static void startActivity(Intent intent, DispatchListener listener) {
    	if (Invoker.isAvailable()) {
    		Invoker.instance.startActivityImpl(intent, listener);
    	}
    }

    /**
     * 不建议使用
     */
    @Deprecated
    public static void terminate() {

    }

    /**
     * 不建议使用
     * @param activity 宿主App的Activity
     */
    @Deprecated
    public static void attachActivity(Activity activity) {
    }

    /**
     * 不建议使用
     */
    @Deprecated
    public static void detachActivity() {
    }

    protected Invoker(Context appCtx, Class<?> addonLauncher, Bundle extra) {
        super(appCtx, addonLauncher, extra, null);
    }
    
    private static AddonHost _initialize(Context appCtx, Class<?> addonLauncher, Bundle extra, RecNow.OnInitListener listener) {
    	Log.d(TAG, "initialize begin");
    	
    	// API levels below 9 are refused, and instance stays null.
    	if (Build.VERSION.SDK_INT < 9) {
          Log.e(TAG, "android version: "+ Build.VERSION.SDK_INT +" not supported");
          return null;
        }
    	
    	if (null == instance) {
    	    Application app = null;
    	    // Any context other than an Activity or an Application leaves app null, and it is
    	    // passed on as null.
    	    if (appCtx instanceof Activity) {
    	      app = ((Activity) appCtx).getApplication();
    	    } else  if (appCtx instanceof Application) {
    	      app = (Application) appCtx;
    	    }
    	    
    	    // The config must be prepared and completed before the report reads "gameid" and
    	    // "apk-channel".
    	    SdkConfigUtil.prepareConfig(extra);
            SdkConfigUtil.completeConfig(extra);
            Log.d(TAG, "bundle=" + extra.toString() );
            
            // The install report runs once per process, and only when "debug-enable" is false or
            // absent.
            if(!extra.getBoolean("debug-enable")){
				            	
		       	//上报渠道信息
		       	String gameId     = String.valueOf(extra.getInt("gameid")) ;
		       	String channelId =  String.valueOf(extra.getInt("apk-channel")) ;
		       	InstallReporter reporter = new InstallReporter();
		
		       	reporter.report(appCtx,gameId, channelId);
            }
            
            // These statics are set only on the first successful init, together with instance.
            mApplication = app;
            mBundle = extra;
            mListener = listener;
            instance = new AddonHost(app, addonLauncher, extra, new Dispatcher());
    	}
    	
    	Log.d(TAG, "initialize end");
    	
    	return instance;
    }
    
    /**
     * 初始化数据采集客户端ACRA
     */
    private static void _initACRA(Context appCtx) {
    	// ACRA is set up only while no instance exists, so a failed init followed by a retry runs
    	// it again.
    	if (null == instance) {
	    	AcraConfig config = new AcraConfig() ;
	        Application app = null;
	        if (appCtx instanceof Activity) {
	        	app = ((Activity) appCtx).getApplication();
	        } else  if (appCtx instanceof Application) {
	        	app = (Application) appCtx;
	        }
	
	        ACRA.init(app, config);
    	}
    }
    
    static Application mApplication = null;
    static Bundle mBundle = null;
    static RecNow.OnInitListener mListener = null;
}
