/*
 * Shows an ongoing notification with the book name, cover, play/pause and stop buttons, and pauses
 * or resumes playback when a phone call starts or ends. The constructor posts the notification and
 * registers a call-state listener at once; cancelNotification removes both and must be called to
 * stop listening. Button taps and call changes all leave as broadcasts with ACTION_PLAY_PAUSE or
 * ACTION_STOP, so a receiver for those actions does the actual playing. setPlayPauseView swaps the
 * button icon by re-posting under the same notification id.
 */
package com.syviria.dreambook.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ReadThroughActivity;

public class ReadThroughPlayBack {

	private Notification mNotification = null;
	private NotificationManager mNotificationManager;
	/**
	 * Fixed id shared by every notify and cancel, so each post replaces the earlier notification
	 * instead of adding another.
	 */
	private int mNotificationId = 123;
	private ReadThroughActivity mActivity;

	public static final String ACTION_PLAY_PAUSE = "com.syviria.dreambook.musicplayer.action.PLAY_PAUSE";// 播放暂停
	
	public static final String ACTION_STOP = "com.syviria.dreambook.musicplayer.action.STOP";// 停止

	public static final String FROM_INTENT = "fromIntent";

	private PhoneStateReceive mPhoneStateReceive = null;

	/**
	 * Set by the constructor and cleared by the listener to let it skip the first idle report.
	 */
	private boolean mIsFirstCall = true;// 是否第一次接收到消息

	private RemoteViews mRemoteViews;

	public ReadThroughPlayBack(ReadThroughActivity activity, String bookname) {
		mActivity = activity;
		mIsFirstCall = true;
		mNotificationManager = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mPhoneStateReceive = new PhoneStateReceive();

		// Has to run after mNotificationManager is assigned above, because setUpAsForeground posts
		// through it.
		setUpAsForeground(mActivity.getString(R.string.app_name), bookname);

		TelephonyManager telephonyManager = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Registering can deliver the current call state straight away, which is why the first
		// idle report is skipped.
		telephonyManager.listen(mPhoneStateReceive,
				PhoneStateListener.LISTEN_CALL_STATE);

	}

	private PendingIntent getPlayPauseIntent() {// 播放暂停
		Intent intent = new Intent(ACTION_PLAY_PAUSE);
		// Uses the same request code and flags as getStopIntent, but the actions differ, so the
		// system keeps the two PendingIntents apart.
		return PendingIntent.getBroadcast(mActivity, 0, intent, 0);
	}

	private PendingIntent getStopIntent() {// 停止
		Intent intent = new Intent(ACTION_STOP);
		return PendingIntent.getBroadcast(mActivity, 0, intent, 0);
	}

	/**
	 * 电话状态变化时，模拟点击播放暂停按钮
	 */
	private void sendPlayPauseMessage() {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_PAUSE);
		// The extra marks this broadcast as coming from a call change; the button's PendingIntent
		// carries no extras.
		intent.putExtra(FROM_INTENT, 1);
		mActivity.sendBroadcast(intent);
	}

	/**
	 * 显示图片消息通知
	 */
	private void setUpAsForeground(String text, String bookname) {
		// 点击通知栏，启动ReadThroughActivity
		PendingIntent contentIntent = PendingIntent.getActivity(mActivity
				.getApplicationContext(), 0, new Intent(mActivity.getApplicationContext(),
				ReadThroughActivity.class), 0);

		mNotification = new Notification.Builder(mActivity.getApplicationContext())
				.getNotification();

		mNotification.tickerText = text;// 通知在通知栏滚动显示的信息
		mNotification.icon = R.drawable.ic_stat_playing;// 通知在通知栏显示的图标
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;// 常驻通知栏

		/**
		 * RemoteViews是用在通知栏显示的，包含一个桌面可用的View，而且这个View只能有一定数量的组件 ，具体哪些后面需要补充 加载定制的布局文件
		 */
		mRemoteViews = new RemoteViews(mActivity.getPackageName(),
				R.layout.player_service_layout);

		mNotification.contentView = mRemoteViews;// 通过RemoteViews实例化组件view

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From API 16 on, the same RemoteViews also serves as the expanded view, so both
			// layouts change together.
			mNotification.bigContentView = mRemoteViews;
		}
		if (!TextUtils.isEmpty(bookname)) {
			mRemoteViews.setTextViewText(R.id.tv_book_name, bookname);
		}
		// The cover is set only when the activity has one; otherwise the layout's own image stays.
		Bitmap bitmap = mActivity.getCoverBitmap();
		if (bitmap != null) {
			mRemoteViews.setImageViewBitmap(R.id.iv_icon, bitmap);
		}

		mRemoteViews.setOnClickPendingIntent(R.id.iv_play_pause,// 播放暂停点击事件
				getPlayPauseIntent());

		// 停止点击事件
		mRemoteViews.setOnClickPendingIntent(R.id.iv_cancel, getStopIntent());
		mNotification.contentIntent = contentIntent;// 通知被点击时启动的pendingIntent

		mNotificationManager.notify(mNotificationId, mNotification);

	}

	public void cancelNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(mNotificationId);
		}
		// Unregisters with LISTEN_NONE and drops the listener, so a second call only cancels the
		// notification again.
		if (mActivity != null && mPhoneStateReceive != null) {
			TelephonyManager telephonyManager = (TelephonyManager) mActivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mPhoneStateReceive,
					PhoneStateListener.LISTEN_NONE);
			mPhoneStateReceive = null;

		}
	}

	/**
	 * 更新通知栏播放暂停按钮的图标
	 * 
	 * @param isPlaying
	 */
	public void setPlayPauseView(boolean isPlaying) {
		// Edits the RemoteViews the notification already holds, then re-notifies with the same id
		// so the bar shows the new icon.
		if (mRemoteViews == null) {
			return;
		}
		if (isPlaying) {
			mRemoteViews.setImageViewResource(R.id.iv_play_pause,
					R.drawable.select_pause_icon);

		} else {
			mRemoteViews.setImageViewResource(R.id.iv_play_pause,
					R.drawable.select_player_icon);
		}
		mNotificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * 接听电话监听类，再接播电话时，会短时间内收到两次接听电话状态
	 */
	private class PhoneStateReceive extends PhoneStateListener {

		private long mCurrentTime = 0;

		/**
		 * Stops ringing followed by off-hook from toggling twice, and lets idle resume only after
		 * this listener paused playback.
		 */
		private boolean mPausedByCall = false;// 是否因通话而暂停

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			long now = System.currentTimeMillis();
			// Events within 200 ms of the last handled one are dropped: if one is handled at 1000,
			// one at 1150 is ignored and one at 1250 runs. Only handled events move mCurrentTime.
			if (now - mCurrentTime < 200) {
				return;
			}
			mCurrentTime = now;
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:// 接到电话

				// Ringing, or off-hook with no ringing before it, and the later idle each send the
				// same toggle, so a call pauses playback and hanging up resumes it.
				if (!mPausedByCall) {
					sendPlayPauseMessage();
					mPausedByCall = true;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:// 拨出或接听电话
				if (!mPausedByCall) {
					sendPlayPauseMessage();
					mPausedByCall = true;
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:// 电话挂断

				// The first idle report after registration is used up here without sending any
				// toggle.
				if (mIsFirstCall) {
					mIsFirstCall = false;

				} else if (mPausedByCall) {
					sendPlayPauseMessage();
					mPausedByCall = false;
				}
				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
}
