/*
 * Keeps a per-user unread message count and shows it as a launcher icon badge on Xiaomi, Sony and
 * Samsung devices. showNotification is the entry point for an incoming push. It adds one to the
 * stored count and builds a notification that opens the message center. It then hands both to
 * updateBadge, which clamps the count and picks a sender for the device's maker, and finally saves
 * the new count. The count is held both in the singleton's field and in the "usermessagecount"
 * preferences, keyed by the logged-in user id, and saveUnreadCount is the method that writes both.
 */
package com.syviria.dreambook.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * 桌面角标管理类，支持小米，索尼，三星
 */
public class BadgeManager {

	/** 未读消息数 */
	private int unreadCount = 0;
	/** 通知消息类型 */
	private String messageType = null;
	/**
	 * The single shared instance; the Context given on first creation is used only to read the
	 * stored count and is not kept.
	 */
	private static BadgeManager instance;

	private BadgeManager(Context context) {
		// Seeds the in-memory count from preferences for whichever user is logged in when the
		// instance is created; a later user switch is picked up only when loadUnreadCount is
		// called again.
		this.unreadCount = loadUnreadCount(context);
	}

	public static BadgeManager getInstance(Context context) {
		if (instance == null) {
			instance = new BadgeManager(context);
		}
		return instance;
	}

	private void setUnreadCount(int count) {
		this.unreadCount = count;
	}

	/**
	 * 在sony手机上更新桌面badge
	 * 
	 * @param context
	 * @param count
	 */
	private static void sendSonyBadge(Context context, int count) {
		String launcherClassName = getLauncherActivityName(context);
		if (launcherClassName == null) {
			return;
		}
		// A zero count sends SHOW_MESSAGE as false, so no badge is shown instead of a "0".
		boolean isShowMessage = 0 != count;

		Intent intent = new Intent();
		intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");

		intent.putExtra(
				"com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
				isShowMessage);
		// The launcher activity's class name together with the package name identifies which icon
		// gets the badge.
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
				launcherClassName);
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
				String.valueOf(count));
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
				context.getPackageName());

		context.sendBroadcast(intent);
	}

	/**
	 * 在MIUI上更新桌面badge
	 * 
	 * @param context
	 * @param count
	 *            需要显示的数量
	 * @param notification
	 *            携带角标数量的通知
	 * 
	 * */
	private static void sendMiuiBadge(Context context, int count,
			Notification notification) {
		if (notification == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean isOk = true;
		try {
			// 通过反射设置 MiuiNotification 的消息数
			Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
			Field field = miuiNotification.getClass().getDeclaredField("messageCount");
			field.setAccessible(true);
			field.set(miuiNotification, count); // 设置信息数
			field = notification.getClass().getField("extraNotification");
			field.setAccessible(true);
			field.set(notification, miuiNotification);
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
			// 反射失败时改用广播更新角标
			Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
			// The component string is the package name, a "/", then the launcher activity's full
			// class name.
			String componentName = context.getPackageName() + "/"
					+ getLauncherActivityName(context);
			intent.putExtra("android.intent.extra.update_application_component_name", componentName);
			intent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(count != 0 ? count : 0));
			context.sendBroadcast(intent);
		} finally {
			// The notification is posted only when reflection succeeded, so on the broadcast path
			// nothing is shown. The fixed id 101010 means each new notification replaces the last
			// one instead of stacking.
			if (notification != null && isOk) {
				nm.notify(101010, notification);
			}
		}
	}

	/**
	 * 获取程序启动的Activity名 MainActivity
	 * 
	 * @param context
	 * @return
	 */
	private static String getLauncherActivityName(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// First asks for a launcher activity matching the default category, then retries with no
		// match flags.
		ResolveInfo resolveinfo = pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveinfo == null) {
			resolveinfo = pm.resolveActivity(intent, 0);
		}
		return resolveinfo.activityInfo.name;
	}

	/**
	 * 在Samsung上更新桌面badge
	 * 
	 * @param context
	 * @param count
	 */
	private static void sendSamsungBadge(Context context, int count) {
		String launcherClassName = getLauncherActivityName(context);
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name",
				context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);

	}

	/**
	 * 可以在当前消息中心类型跳转
	 * @param context
	 * @return
	 */
	private Intent buildMessageCenterIntent(Context context) {
		// The "newMsg" flag is always set. "mMessageType" is added only for the three push types
		// checked below, so any other messageType, including null, opens the message center with
		// no preset type.
		Intent intent = new Intent(context, NewMessageCenterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("newMsg", true);
		if ("private-message".equals(messageType) || 
			"comment-message".equals(messageType) ||
			"notice-message".equals(messageType)	) {
			bundle.putString("mMessageType", messageType);
		}
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	/**
	 * 保存未读消息数
	 * @param context
	 * @param count
	 */
	public void saveUnreadCount(Context context, int count) {
		// Updates the field first, then writes with commit so the value is stored before the
		// method returns. The key is the login user id as text, so each user keeps a separate
		// count.
		setUnreadCount(count);
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		int userId = helper.getLoginUserId();
		SharedPreferences preferences = context.getSharedPreferences("usermessagecount", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(String.valueOf(userId), count);
		editor.commit();
	}

	/**
	 * 更新角标
	 * @param context
	 * @param count
	 * @param notification
	 */
	public void updateBadge(Context context, int count, Notification notification) {
		// Clamps the badge to 0..99: 150 becomes 99, 7 stays 7, and 0 or a negative value becomes
		// 0.
		count = count > 0 ? Math.max(0, Math.min(count, 99)) : 0;
		// Xiaomi and Sony must match the manufacturer name exactly, ignoring case, while Samsung
		// matches any name containing "samsung". Other makers get only a log line and no badge.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			// Only the MIUI sender takes the notification and posts it; the Sony and Samsung
			// senders use just the count.
			sendMiuiBadge(context, count, notification);
		} else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			sendSonyBadge(context, count);
		} else if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
			sendSamsungBadge(context, count);
		} else {
			Log.i("DreamBook", "Not Support");
		}
	}
	
	public void showNotification(Context context, String content, String pushType) {
		// Stored before the intent is built, because buildMessageCenterIntent reads this field.
		this.messageType = pushType;
		// On any other manufacturer nothing is shown and the unread count is not increased.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") ||
			Build.MANUFACTURER.equalsIgnoreCase("sony") ||
			Build.MANUFACTURER.toLowerCase().contains("samsung") ) {
			// Removes the notifications the JPush SDK has shown, so only the one built here
			// remains.
			JPushInterface.clearAllNotifications(context);
			// Example: a stored count of 4 gives 5, and the text starts with "[5", the
			// new_message2 string and "]". The text uses this unclamped value, so 120 reads 120
			// while the badge shows 99.
			int count = getUnreadCount() + 1;
			// 显示角标
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentTitle(context.getResources().getString(R.string.app_name));
			builder.setContentText("[" + count + context.getString(R.string.new_message2) + "]" + content);
			builder.setShowWhen(true);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setDefaults(Notification.DEFAULT_ALL);
			// With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
			// extras are replaced, so a tap opens the message center with the latest messageType.
			PendingIntent piResult = PendingIntent.getActivity(context, 0, buildMessageCenterIntent(context),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(piResult);
			Notification notification = builder.build();
			updateBadge(context, count, notification);
			// Saved after the badge update and unclamped, so the stored number can go above 99.
			saveUnreadCount(context, count);
		}
	}
	
	/**
	 * Reads the count for the user logged in now, defaulting to 0 when none is stored, and also
	 * overwrites the in-memory field with it.
	 */
	public int loadUnreadCount(Context context) {
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		int userId = helper.getLoginUserId();
		SharedPreferences	mSP = context.getSharedPreferences("usermessagecount", Context.MODE_PRIVATE);
		unreadCount = mSP.getInt(String.valueOf(userId), 0);
		return unreadCount;
	}
}
