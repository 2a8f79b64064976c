/*
 * Runs a plugin Activity inside a ContainerActivity by passing the container's callbacks to a
 * plugin instance loaded through a plugin class loader. create builds that instance from the class
 * name in the launching intent and stores it in hostActivity. After that, each callback goes
 * either to the plugin's handler or, when the plugin's handler calls back into the container as
 * its super, to the container's matching super_ method. isInvokedBySuper picks the branch for each
 * call by looking further down the stack for the same proxy method; only the two createView
 * overloads use the superCalled flags instead. Outgoing startActivity calls pass through
 * redirectIntent, so a marked plugin activity is launched in another container.
 */
package net.qualeren.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.qualeren.sdk.listener.DispatchListener;

public class ActivityProxy {
	/**
	 * Built from ContainerActivity's class name, so log lines written here appear under the
	 * container's tag.
	 */
	private static String TAG = ContainerActivity.class.getName();
	/**
	 * The real activity this proxy serves. It is set once in the constructor and is the target of
	 * every super_ call and of every intent and window lookup below.
	 */
	private ContainerActivity containerActivity;
	/**
	 * The plugin activity instance. It stays null until create's plugin branch builds it, and
	 * while it is null isInvokedBySuper answers false.
	 */
	private Activity hostActivity;
	/**
	 * Made from the container in create. Its class loader loads the plugin activity class, and it
	 * is handed to the plugin through setContainerActivity.
	 */
	private PluginContext pluginContext;
	// call the corresponding method of super class or not
	private boolean[] superCalled;
	/**
	 * Read from the "__callback_id__" extra in create, or 0 when that extra is absent.
	 * deliverResult uses it to find the listener to notify.
	 */
	private long callbackId;

	public ActivityProxy(ContainerActivity proxyActivity) {
		// Slot 0 belongs to createView and slot 1 to createViewWithParent. Both start false, so
		// the first call of each goes to the plugin.
		superCalled = new boolean[2];
		this.containerActivity = proxyActivity;
	}

	/**
	 * 重定向抽象sdk activity至实际对应activity
	 * 
	 * @param i
	 * @return the redirected intent
	 */
	private Intent redirectIntent(Intent i) {
		// Only intents marked with a true "sdk_activity" extra are rewritten, and only when they
		// name a class other than ContainerActivity. Any exception, for example an intent with no
		// component, is printed, and the intent is returned in whatever state it reached.
		try {
			if (!i.getBooleanExtra("sdk_activity", false))
				return i;
			String cn = i.getComponent().getClassName();
			String pn = i.getComponent().getPackageName();
			if (!cn.equals(ContainerActivity.class.getName())) {
				Log.d(TAG, String.format("bingo, className:%s", cn));
				// setClass uses the container as the package context, so the new screen is another
				// ContainerActivity in the container's own package. The real target class travels
				// in the extra below for create to load.
				i.setClass(containerActivity, ContainerActivity.class); // 启动容器activity
				i.putExtra("__target_activity_class__", cn); // 存储原始(插件)activity
				Log.d(TAG, String.format("startActivity, className:%s", cn));
				// intent带上原activity的FLAG
				Bundle ext0 = containerActivity.getIntent().getExtras();
				// getInt yields 0 for a missing key, so a container started without these extras
				// forwards nothing. For example, flag 1024 with mask 1024 is copied, but flag 1024
				// with mask 0 is not.
				int windowFlag = ext0.getInt("window_flag");
				int windowMask = ext0.getInt("window_mask");
				if (windowFlag > 0 && windowMask > 0) {
					i.putExtra("window_flag", windowFlag);
					i.putExtra("window_mask", windowMask);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * --- createView 11
	 * @param name
	 * @param context
	 * @param attrs
	 * @return
	 */
	@TargetApi(11)
	public View createView(String name, Context context, AttributeSet attrs) {
		// This is a flag, not stack detection. The slot is set while the plugin handles the call,
		// so a call back from the plugin goes to the container's super.
		if (isSuperCalled(0)) {
			// This branch runs while the plugin's own onCreateView is in progress, so the call is
			// the plugin's super call. Clearing the flag first means the next separate inflation
			// starts at the plugin again.
			superCalled[0] = false;
			return containerActivity.super_onCreateView(name, context, attrs);
		} else {
			// The flag is set before the hand-off so that the plugin's super call, when it arrives
			// back here, takes the branch above. It is reset once the plugin returns.
			superCalled[0] = true;
			View v = hostActivity.onCreateView(name, context, attrs);
			superCalled[0] = false;
			return v;
		}
	}

	/**
	 * --- getSystemService
	 * @param name
	 * @return
	 */
	public Object getSystemService(String name) {
		// Always answered by the container's own lookup, with no stack check; the plugin is never
		// asked.
		return containerActivity.super_getSystemService(name);
	}

	/**
	 * --- dispatchActivityResult - protected void onActivityResult(int
	 * requestCode, int resultCode, Intent data)
	 */
	protected void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult is protected in Activity, so the plugin's override is reached by
		// reflection with setAccessible. Any failure to find or run it, including an exception
		// thrown inside the plugin's handler, is swallowed, and nothing else happens.
		if (isInvokedBySuper()) {
			containerActivity.super_onActivityResult(requestCode, resultCode, data);
		} else {
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onActivityResult", 
						int.class, int.class, Intent.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, requestCode, resultCode, data);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}
	/**
	 * --- onCreateDialog - deprecated protected Dialog onCreateDialog(int id, Bundle args)
	 * @param id
	 * @return 
	 */
	@Deprecated
	protected Dialog createDialog(int id, Bundle args) {
		if (isInvokedBySuper()) {
			// isInvokedBySuper compares only class and method names. As a result, this overload
			// and createDialog(int) count as the same method when one runs inside the other.
			return containerActivity.super_onCreateDialog(id, args);
		} else {
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onCreateDialog", 
						int.class, Bundle.class);
				oc.setAccessible(true);
				return (Dialog) oc.invoke(hostActivity, id, args);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		// Reached when the reflective lookup or the call failed, so the container receives no
		// dialog.
		return null;
	}

	/**
	 * --- onPrepareDialog - deprecated protected void onPrepareDialog(int
	 * id, Dialog dialog)
	 */
	@Deprecated
	protected void prepareDialog(int id, Dialog dialog) {
		// Both prepareDialog overloads share one name and therefore share stack detection. The
		// plugin side is reached by reflection because onPrepareDialog is protected.
		if (isInvokedBySuper()) {
			containerActivity.super_onPrepareDialog(id, dialog);
		} else {
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onPrepareDialog", int.class, Dialog.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, id, dialog);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}
	/**
	 * --- onPrepareDialog - deprecated protected void onPrepareDialog(int
	 * id, Dialog dialog, Bundle ext)
	 */
	@Deprecated
	protected void prepareDialog(int id, Dialog dialog, Bundle ext) {
		if (isInvokedBySuper()) {
			containerActivity.super_onPrepareDialog(id, dialog, ext);
		} else {
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onPrepareDialog", int.class, Dialog.class,
						Bundle.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, id, dialog, ext);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * --- onTitleChanged - protected void onTitleChanged(CharSequence title,
	 * int color)
	 */
	protected void titleChanged(CharSequence title, int color) {
		// When the call is re-entered it goes to the container's super. Otherwise the plugin's
		// protected override is invoked by reflection, and any failure is ignored.
		if (isInvokedBySuper()) {
			containerActivity.super_onTitleChanged(title, color);
		} else {
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onTitleChanged", 
						CharSequence.class, int.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, title, color);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * --- onChildTitleChanged - protected void onChildTitleChanged(Activity
	 * childActivity, CharSequence title)
	 */
	protected void dispatchChildTitleChanged(Activity childActivity, CharSequence title) {
		if (isInvokedBySuper())
			containerActivity.super_onChildTitleChanged(childActivity, title);
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onChildTitleChanged", Activity.class, CharSequence.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, childActivity, title);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * --- onAttachFragment 11 - onAttachFragment(Fragment fragment)
	 */
	@TargetApi(11)
	public void attachFragment(Fragment fragment) {
		// onAttachFragment is public, so the plugin is called directly rather than by reflection.
		// The same holds for every direct hostActivity call in this class.
		if (isInvokedBySuper())
			containerActivity.super_onAttachFragment(fragment);
		else
			hostActivity.onAttachFragment(fragment);
	}

	/**
	 * --- createView 12
	 * @param parent
	 * @param name
	 * @param context
	 * @param attrs
	 * @return
	 */
	@TargetApi(12)
	public View createViewWithParent(View parent, String name, Context context, AttributeSet attrs) {
		// Same flag as createView, kept in its own slot so the two overloads do not disturb
		// each other.
		if (isSuperCalled(1)) {
			// Mirrors createView but uses slot 1, so an inflation with a parent can be nested
			// inside one without a parent without either flag being disturbed.
			superCalled[1] = false;
			return containerActivity.super_onCreateView(parent, name, context, attrs);
		} else {
			superCalled[1] = true;
			View v = hostActivity.onCreateView(parent, name, context, attrs);
			superCalled[1] = false;
			return v;
		}
	}

	/**
	 * --- onGenericMotionEvent 12
	 * @param event
	 * @return
	 */
	@TargetApi(12)
	public boolean genericMotionEvent(MotionEvent event) {
		// Whichever side handles the event, its boolean is handed back to the container unchanged.
		if (isInvokedBySuper())
			return containerActivity.super_onGenericMotionEvent(event);
		else
			return hostActivity.onGenericMotionEvent(event);
	}

	/**
	 * --- onCreateDialog 16 - protected Dialog onCreateDialog(int id)
	 */
	@Deprecated
    @TargetApi(16)
	protected Dialog createDialog(int id) {
		// If reflection fails, control falls through to return null, the same as the two-argument
		// overload.
		if (isInvokedBySuper())
			return containerActivity.super_onCreateDialog(id);
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onCreateDialog", 
						int.class);
				oc.setAccessible(true);
				return (Dialog) oc.invoke(hostActivity, id);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}

	/**
	 * --- onNavigateUpFromChild 16 - onNavigateUpFromChild(Activity child)
	 */
	@TargetApi(16)
	public boolean navigateUpFromChild(Activity child) {
		// The plugin's answer decides whether navigation up from the child is treated as handled.
		if (isInvokedBySuper())
			return containerActivity.super_onNavigateUpFromChild(child);
		else
			return hostActivity.onNavigateUpFromChild(child);
	}

	/**
	 * --- onPrepareNavigateUpTaskStack 16 -
	 * onPrepareNavigateUpTaskStack(TaskStackBuilder taskBuilder)
	 */
	@TargetApi(16)
	public void prepareNavigateUpTaskStack(TaskStackBuilder taskBuilder) {
		if (isInvokedBySuper())
			containerActivity.super_onPrepareNavigateUpTaskStack(taskBuilder);
		else
			hostActivity.onPrepareNavigateUpTaskStack(taskBuilder);
	}

	/**
	 * --- onCreateNavigateUpTaskStack 16 -
	 * onCreateNavigateUpTaskStack(TaskStackBuilder taskBuilder)
	 */
	@TargetApi(16)
	public void createNavigateUpTaskStack(TaskStackBuilder taskBuilder) {
		if (isInvokedBySuper())
			containerActivity.super_onCreateNavigateUpTaskStack(taskBuilder);
		else
			hostActivity.onCreateNavigateUpTaskStack(taskBuilder);
	}

	/**
	 * --- startActivity - startActivity(Intent intent)
	 */
	public void startActivity(Intent intent) {
		// Every outgoing launch goes through redirectIntent before the container's real
		// startActivity runs.
		containerActivity.super_startActivity(redirectIntent(intent));
	}

	/**
	 * --- startActivityForResult - startActivityForResult(Intent intent, int
	 * requestCode)
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		// The request code passes through untouched, so the result comes back to the container
		// that made the request.
		containerActivity.super_startActivityForResult(redirectIntent(intent), requestCode);
	}

	/**
	 * --- startActivityForResult 16-  startActivityForResult(Intent intent, int requestCode, Bundle options)
	 */
	@TargetApi(16)
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// Options and the request code pass through unchanged; only the intent may be redirected.
		containerActivity.super_startActivityForResult(redirectIntent(intent), requestCode, options);
	}

	/**
	 * --- startActivity 16 - startActivity(Intent intent, Bundle options)
	 */
	@TargetApi(16)
	public void startActivity(Intent intent, Bundle options) {
		// Same redirect as the one-argument form, with the options bundle passed along as given.
		containerActivity.super_startActivity(redirectIntent(intent), options);
	}

	/**
	 * --- onConfigurationChanged - onConfigurationChanged(Configuration
	 * newConfig)
	 */
	public void configurationChanged(Configuration newConfig) {
		// Configuration changes follow the usual rule: the plugin handles them first, and its
		// super call reaches the container.
		if (isInvokedBySuper())
			containerActivity.super_onConfigurationChanged(newConfig);
		else
			hostActivity.onConfigurationChanged(newConfig);
	}

	/**
	 * --- onApplyThemeResource 11 - protected void
	 * onApplyThemeResource(Theme theme, int resid, boolean first)
	 */
	@TargetApi(11)
	protected void applyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// Theme application always stays with the container, with no stack check and no plugin
		// call.
		containerActivity.super_onApplyThemeResource(theme, resid, first);
	}

	/**
	 * --- deliverResult invoke internal
	 */
	public void deliverResult(Bundle result) {
		// Takes the listener registered under the id captured in create and passes it the result
		// bundle. When no listener is found, the result is ignored.
		DispatchListener listener = ListenerRegistry.unregister(callbackId);
		if (listener != null)
			listener.onResult(result);
	}

	public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Public callback, so the plugin is called directly. Re-entry from the plugin's super call
		// lands on the container's own handler.
		if (isInvokedBySuper())
			containerActivity.super_onCreateContextMenu(menu, v, menuInfo);
		else
			hostActivity.onCreateContextMenu(menu, v, menuInfo);
	}

	public void contextMenuClosed(Menu menu) {
		if (isInvokedBySuper())
			containerActivity.super_onContextMenuClosed(menu);
		else
			hostActivity.onContextMenuClosed(menu);
	}

	public void windowAttributesChanged(WindowManager.LayoutParams params) {
		// Window attribute changes reach the plugin first and reach the container only through the
		// plugin's super call.
		if (isInvokedBySuper())
			containerActivity.super_onWindowAttributesChanged(params);
		else
			hostActivity.onWindowAttributesChanged(params);
	}

	public void windowFocusChanged(boolean hasFocus) {
		if (isInvokedBySuper())
			containerActivity.super_onWindowFocusChanged(hasFocus);
		else
			hostActivity.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 判断当前调用方法是否被super调用
	 * 
	 * @return 是否被super调用
	 */
	protected boolean isInvokedBySuper() {
		// Before create has built the plugin there is nothing to re-enter, so every call counts as
		// coming from the platform. create relies on this on its first pass.
		if (hostActivity == null) {
			return false;
		}

		try {
			// Frame 3 is taken as the proxy method that asked, for example ActivityProxy.resume.
			// If ActivityProxy.resume appears again at any deeper frame, the plugin's handler has
			// called back through the container, and the answer is true.
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			// 函数调用栈的第4个元素存储着当前函数的信息
			StackTraceElement e = elements[3];
			String currentMethodSig = e.getClassName() + "." + e.getMethodName();
			// The search starts one frame below the frame being matched, so that frame never
			// matches itself.
			for (int i = 4; i < elements.length; i++) {
				StackTraceElement element = elements[i];
				String elementMethodSig = element.getClassName() + "." + element.getMethodName();
				if (currentMethodSig.equals(elementMethodSig)) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		// Reached when no deeper frame matches, or when reading the stack threw, for example on a
		// stack shorter than four frames.
		return false;
	}

	protected boolean isSuperCalled(int index) {
		// The index must be 0 or 1, the only slots the constructor allocates.
		return superCalled[index];
	}

	public boolean keyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Like every key callback here, the plugin's boolean becomes the container's answer, so
		// the plugin decides whether the key was consumed.
		if (isInvokedBySuper())
			return containerActivity.super_onKeyMultiple(keyCode, repeatCount, event);
		else
			return hostActivity.onKeyMultiple(keyCode, repeatCount, event);
	}

	public boolean keyDown(int keyCode, KeyEvent event) {
		if (isInvokedBySuper())
			return containerActivity.super_onKeyDown(keyCode, event);
		else
			return hostActivity.onKeyDown(keyCode, event);
	}

	public boolean createPanelMenu(int featureId, Menu menu) {
		if (isInvokedBySuper())
			return containerActivity.super_onCreatePanelMenu(featureId, menu);
		else
			return hostActivity.onCreatePanelMenu(featureId, menu);
	}

	@TargetApi(16)
	public boolean menuItemSelected(int featureId, MenuItem item) {
		if (isInvokedBySuper())
			return containerActivity.super_onMenuItemSelected(featureId, item);
		else
			return hostActivity.onMenuItemSelected(featureId, item);
	}

	public boolean preparePanel(int featureId, View view, Menu menu) {
		if (isInvokedBySuper())
			return containerActivity.super_onPreparePanel(featureId, view, menu);
		else
			return hostActivity.onPreparePanel(featureId, view, menu);
	}

	public boolean createThumbnail(Bitmap outBitmap, Canvas canvas) {
		if (isInvokedBySuper())
			return containerActivity.super_onCreateThumbnail(outBitmap, canvas);
		else
			return hostActivity.onCreateThumbnail(outBitmap, canvas);
	}

	public boolean contextItemSelected(MenuItem item) {
		if (isInvokedBySuper())
			return containerActivity.super_onContextItemSelected(item);
		else
			return hostActivity.onContextItemSelected(item);
	}

	/**
	 * --- onDestroy - protected void onDestroy()
	 */
	protected void destroy() {
		// hostActivity is null when create found or built no plugin. In that case only the
		// container's own onDestroy runs, so teardown still reaches the platform.
		if (isInvokedBySuper() || hostActivity == null)
			containerActivity.super_onDestroy();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onDestroy");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * --- onNewIntent - protected void onNewIntent(Intent intent)
	 */
	protected void newIntent(Intent intent) {
		// onNewIntent is protected, so it is invoked by reflection. When the plugin's override
		// calls super, control returns here and takes the first branch.
		if (isInvokedBySuper())
			containerActivity.super_onNewIntent(intent);
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onNewIntent", 
						Intent.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, intent);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * The plugin's return value decides whether the container shows the options menu.
	 */
	public boolean createOptionsMenu(Menu menu) {
		if (isInvokedBySuper())
			return containerActivity.super_onCreateOptionsMenu(menu);
		else
			return hostActivity.onCreateOptionsMenu(menu);
	}

	public boolean optionsItemSelected(MenuItem item) {
		if (isInvokedBySuper())
			return containerActivity.super_onOptionsItemSelected(item);
		else
			return hostActivity.onOptionsItemSelected(item);
	}

	public boolean touchEvent(MotionEvent event) {
		if (isInvokedBySuper())
			return containerActivity.super_onTouchEvent(event);
		else
			return hostActivity.onTouchEvent(event);
	}

	public View createPanelView(int featureId) {
		if (isInvokedBySuper())
			return containerActivity.super_onCreatePanelView(featureId);
		else
			return hostActivity.onCreatePanelView(featureId);
	}

	public void panelClosed(int featureId, Menu menu) {
		if (isInvokedBySuper())
			containerActivity.super_onPanelClosed(featureId, menu);
		else
			hostActivity.onPanelClosed(featureId, menu);
	}

	protected void postCreate(Bundle savedInstanceState) {
		// onPostCreate is protected, so the plugin side goes through reflection. Failures leave
		// the container without a post-create step.
		if (isInvokedBySuper())
			containerActivity.super_onPostCreate(savedInstanceState);
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onPostCreate", 
						Bundle.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, savedInstanceState);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	public void optionsMenuClosed(Menu menu) {
		if (isInvokedBySuper())
			containerActivity.super_onOptionsMenuClosed(menu);
		else
			hostActivity.onOptionsMenuClosed(menu);
	}

	public boolean menuOpened(int featureId, Menu menu) {
		if (isInvokedBySuper())
			return containerActivity.super_onMenuOpened(featureId, menu);
		else
			return hostActivity.onMenuOpened(featureId, menu);
	}

	@TargetApi(11)
	public boolean keyShortcut(int keyCode, KeyEvent event) {
		if (isInvokedBySuper())
			return containerActivity.super_onKeyShortcut(keyCode, event);
		else
			return hostActivity.onKeyShortcut(keyCode, event);
	}

	public boolean trackballEvent(MotionEvent event) {
		if (isInvokedBySuper())
			return containerActivity.super_onTrackballEvent(event);
		else
			return hostActivity.onTrackballEvent(event);
	}

	public void backPressed() {
		if (isInvokedBySuper())
			containerActivity.super_onBackPressed();
		else
			hostActivity.onBackPressed();
	}

	@TargetApi(14)
	public void trimMemory(int level) {
		if (isInvokedBySuper())
			containerActivity.super_onTrimMemory(level);
		else
			hostActivity.onTrimMemory(level);
	}

	public boolean keyUp(int keyCode, KeyEvent event) {
		if (isInvokedBySuper())
			return containerActivity.super_onKeyUp(keyCode, event);
		else
			return hostActivity.onKeyUp(keyCode, event);
	}

	@TargetApi(18)
	public void provideAssistData(Bundle data) {
		if (isInvokedBySuper())
			containerActivity.super_onProvideAssistData(data);
		else
			hostActivity.onProvideAssistData(data);
	}

	public boolean prepareOptionsMenu(Menu menu) {
		if (isInvokedBySuper())
			return containerActivity.super_onPrepareOptionsMenu(menu);
		else
			return hostActivity.onPrepareOptionsMenu(menu);
	}

	public void contentChanged() {
		if (isInvokedBySuper())
			containerActivity.super_onContentChanged();
		else
			hostActivity.onContentChanged();
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		// When the plugin's override calls super, the call reaches here again and takes the first
		// branch, which restores the container's own state.
		if (isInvokedBySuper())
			containerActivity.super_onRestoreInstanceState(savedInstanceState);
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onRestoreInstanceState", 
						Bundle.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, savedInstanceState);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	public CharSequence createDescription() {
		if (isInvokedBySuper())
			return containerActivity.super_onCreateDescription();
		else
			return hostActivity.onCreateDescription();
	}

	protected void saveInstanceState(Bundle outState) {
		// The container saves its state only if the plugin's override calls super, because only
		// that re-entry takes the first branch.
		if (isInvokedBySuper())
			containerActivity.super_onSaveInstanceState(outState);
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onSaveInstanceState", 
						Bundle.class);
				oc.setAccessible(true);
				oc.invoke(hostActivity, outState);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	public Resources getResources() {
		// Always the container's own resources, with no stack check.
		return containerActivity.super_getResources();
	}
	
	public void detachedFromWindow() {
		if (isInvokedBySuper())
			containerActivity.super_onDetachedFromWindow();
		else
			hostActivity.onDetachedFromWindow();
	}

	public void attachedToWindow() {
		if (isInvokedBySuper())
			containerActivity.super_onAttachedToWindow();
		else
			hostActivity.onAttachedToWindow();
	}

	public void lowMemory() {
		if (isInvokedBySuper())
			containerActivity.super_onLowMemory();
		else
			hostActivity.onLowMemory();
	}

	@TargetApi(16)
	public boolean navigateUp() {
		if (isInvokedBySuper())
			return containerActivity.super_onNavigateUp();
		else
			return hostActivity.onNavigateUp();
	}

	/**
	 * Each protected lifecycle step (pause, postResume, restart, resume, start, stop) has the same
	 * two branches. The container's super runs only when the plugin's reflective handler calls
	 * back, and failures to find or run the handler are swallowed.
	 */
	protected void pause() {
		if (isInvokedBySuper())
			containerActivity.super_onPause();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onPause");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	protected void postResume() {
		if (isInvokedBySuper())
			containerActivity.super_onPostResume();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onPostResume");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	protected void restart() {
		if (isInvokedBySuper())
			containerActivity.super_onRestart();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onRestart");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	protected void resume() {
		if (isInvokedBySuper())
			containerActivity.super_onResume();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onResume");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	@Deprecated
	public Object retainInstance() {
		// Whatever object the plugin returns is what the container retains across the
		// configuration change.
		if (isInvokedBySuper())
			return containerActivity.super_onRetainNonConfigurationInstance();
		else
			return hostActivity.onRetainNonConfigurationInstance();
	}

	public boolean searchRequested() {
		if (isInvokedBySuper())
			return containerActivity.super_onSearchRequested();
		else
			return hostActivity.onSearchRequested();
	}

	protected void start() {
		if (isInvokedBySuper())
			containerActivity.super_onStart();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onStart");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	protected void stop() {
		if (isInvokedBySuper())
			containerActivity.super_onStop();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onStop");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	public void userInteraction() {
		if (isInvokedBySuper())
			containerActivity.super_onUserInteraction();
		else
			hostActivity.onUserInteraction();
	}

	/**
	 * onUserLeaveHint is protected, so reflection is used. Any failure is ignored silently.
	 */
	protected void userLeaveHint() {
		if (isInvokedBySuper())
			containerActivity.super_onUserLeaveHint();
		else{
			try {
				Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onUserLeaveHint");
				oc.setAccessible(true);
				oc.invoke(hostActivity);
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * --- onCreate - protected void onCreate(Bundle savedInstanceState)
	 */
	protected void create(Bundle savedInstanceState) {
		// This branch is reached when the plugin's onCreate calls back as its super. Flags
		// forwarded by redirectIntent are set only when both flag and mask are positive, then each
		// entry of window_flag_array is added, and only after that does the container's real
		// onCreate run.
		if (isInvokedBySuper()) {
			Bundle ext0 = containerActivity.getIntent().getExtras();
			int windowFlag = ext0.getInt("window_flag");
			int windowMask = ext0.getInt("window_mask");
			if (windowFlag > 0 && windowMask > 0) {
				containerActivity.getWindow().setFlags(windowFlag, windowMask);
			}
			// 带数组
			int[] flags = ext0.getIntArray("window_flag_array");
			if (flags != null)
				for (int flag : flags)
					containerActivity.getWindow().addFlags(flag);
			containerActivity.super_onCreate(savedInstanceState);
			// A window feature must be requested before any content is set. Running it here puts
			// it ahead of whatever the plugin's onCreate does after its super call returns.
			containerActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			long t0 = System.currentTimeMillis();
			Intent intent = containerActivity.getIntent();
			// On the first pass hostActivity is still null. The launching intent must carry
			// extras, and the class name is read from the key that redirectIntent wrote.
			String className = intent.getExtras().getString("__target_activity_class__");
			callbackId = intent.getLongExtra("__callback_id__", 0);
			PluginContext plugin = null;
			// find the loaded plugin whose class loader knows the target activity
			for (PluginContext pc : (List<PluginContext>) LoadedPackages.packages)
				try {
					// The first plugin, in LoadedPackages order, whose loader resolves the name
					// wins. A ClassNotFoundException just moves the search to the next plugin.
					if (pc.getClassLoader().loadClass(className) != null) {
						plugin = pc;
						break;
					}
				} catch (ClassNotFoundException e) {}
			if (plugin == null) {
				// No plugin knows the class. The container's super onCreate still runs, because
				// the platform requires it before finish, and the screen then closes at once with
				// hostActivity left null.
				containerActivity.super_onCreate(savedInstanceState);
				containerActivity.finish();
				return;
			}
			// A context for this activity is made from the matching plugin, and the class is
			// loaded again through that context's loader. That instance is the one hostActivity
			// holds.
			this.pluginContext = plugin.createPluginContext(containerActivity);
			try {
				Class<?> actClass = pluginContext.getClassLoader().loadClass(className);   
				Constructor<?> constructor = actClass.getConstructor(); // 外包装为无参构造函数
				// The class needs a public no-argument constructor, because getConstructor finds
				// only public ones.
				Object instance = constructor.newInstance();
				hostActivity = (Activity) instance;
				if (hostActivity != null) {
					// pass the proxy
					Method setProxy = ReflectUtil.findMethod(hostActivity.getClass(), "setContainerActivity", 
							Context.class, Activity.class);
					// Invoked without setAccessible, so setContainerActivity must be accessible.
					// It gives the plugin its context and container before its onCreate runs.
					setProxy.invoke(hostActivity, this.pluginContext, containerActivity);

					Method oc = ReflectUtil.findMethod(hostActivity.getClass(), "onCreate", 
							Bundle.class);
					oc.setAccessible(true);
					// This reflective call is the first pass. The plugin's super onCreate brings
					// control back into create through the container while this frame is still on
					// the stack, which selects the branch above.
					oc.invoke(hostActivity, savedInstanceState);
				}
			} catch (IllegalAccessException e) {
				// Each failure is only printed, and no fallback runs.
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean keyLongPress(int keyCode, KeyEvent event) {
		// The plugin's answer decides whether the long press counts as consumed, and re-entry from
		// its super call reaches the container's handler.
		if (isInvokedBySuper())
			return containerActivity.super_onKeyLongPress(keyCode, event);
		else
			return hostActivity.onKeyLongPress(keyCode, event);
	}
}
