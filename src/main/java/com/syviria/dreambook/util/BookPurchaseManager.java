/*
 * Decides how a book can be unlocked and drives the steps to open the matching unlock flow. After
 * construction shows a loading dialog and loads the stored user id and device key,
 * requestPurchaseMode fetches the book's purchase rules, and handlePurchaseResponse turns their
 * flags into a PurchaseMode plus a payType string. Free, code-only and limited-time modes unlock
 * at once. Coin-based modes first post pending reading points, then get a device key if none is
 * stored, then load the user's balance. The balance lookups report back through a Handler, whose
 * message 1 opens the unlock UI and message 0 shows a network error. Login prompts, login results
 * and failures are reported as BusBookUnlocked events.
 */
package com.syviria.dreambook.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.LoginMiddleActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserCoinStore;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.PurchaseHistoryUploader;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.purchase.AssemblePurchaseMode;
import com.syviria.dreambook.util.purchase.CodeUnlockMode;
import com.syviria.dreambook.util.purchase.DirectUnlockPurchaseMode;
import com.syviria.dreambook.util.purchase.LimitFreePurchaseMode;
import com.syviria.dreambook.util.purchase.MxbUnlockMode;
import com.syviria.dreambook.util.purchase.MxzCodeUnlockMode;
import com.syviria.dreambook.util.purchase.MxzUnlockMode;
import com.syviria.dreambook.util.purchase.SpecialMxbUnlockMode;
import com.syviria.dreambook.util.purchase.SpecialMxzUnlockMode;
import com.syviria.dreambook.util.purchase.SpecialSaleMxbPurchaseMode;
import com.syviria.dreambook.util.purchase.SpecialSaleMxzPurchaseMode;
import com.syviria.dreambook.util.purchase.SpecialSalePurchaseMode;
import com.syviria.dreambook.view.dialog.PurchaseLoadingDialog;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * 书籍购买管理器
 */
public class BookPurchaseManager implements BusEventDispatcher.LoginListener, PurchaseManager.PurchaseSyncCallback
{

	/**
	 * Receives the balance-lookup results; the owner is held through a SoftReference so a pending
	 * message does not by itself keep the manager alive, and messages arriving after the reference
	 * is cleared are dropped.
	 */
	private static class PurchaseHandler extends Handler
	{
		private SoftReference<BookPurchaseManager> owner = null;

		public PurchaseHandler(BookPurchaseManager owner)
		{
			this.owner = new SoftReference<BookPurchaseManager>(owner);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if (owner.get() != null)
			{
				owner.get().handleUnlockMessage(msg);
			}
		}
	}

	/**
	 * Stays null when the constructor gets a null bookInfo; every method that checks it then
	 * returns at once, leaving the instance inert.
	 */
	private FragmentActivity activity;
	private BookInfo bookInfo;
	private boolean autoUnlock;
	private PurchaseHandler handler;

	/**
	 * Set only by handlePurchaseResponse; the unlock steps and the handler assume it is non-null
	 * by the time they run.
	 */
	private PurchaseMode purchaseMode;

	private String userId;
	private String sessionKey;

	/**
	 * Tags the chosen mode; later steps only test whether it contains "mxb" or "mxz" to pick the
	 * balance lookup, so new tags must keep that substring convention.
	 */
	private String payType;

	private JSONObject purchaseInfo;

	private PurchaseLoadingDialog loadingDialog;
	private Dialog unlockDialog;

	/**
	 * 构造函数
	 * @param activity 上下文
	 * @param bookInfo 书籍信息
	 * @param autoUnlock 是否自动解锁
	 */
	public BookPurchaseManager(FragmentActivity activity, BookInfo bookInfo, boolean autoUnlock)
	{
		// No state is set and no dialog is shown for a null book; callers must still call
		// requestPurchaseMode after construction to start the network flow.
		if (bookInfo == null)
		{
			return;
		}

		this.activity = activity;
		this.bookInfo = bookInfo;
		this.autoUnlock = autoUnlock;

		startPurchase();
	}

	private void handleUnlockMessage(Message msg)
	{
		if (activity == null)
		{
			return;
		}

		// Message 0 means a step failed and 1 means the balance is set on purchaseMode; both
		// arrive on the handler's thread so the dialog and toast are touched from there.
		switch (msg.what)
		{
		case 0:
		{
			dismissLoading();
			Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
		}
			break;
		case 1:
		{
			dismissLoading();
			purchaseMode.unlock(bookInfo, activity, autoUnlock);
		}
			break;
		}
	}

	/**
	 * 处理购买响应
	 * @param object 响应对象
	 */
	private void handlePurchaseResponse(JSONObject object)
	{
		if (activity == null)
		{
			return;
		}

		try
		{
			// Missing keys fall back to false or -1 so an incomplete rule set lands in a
			// showServerError branch rather than picking a mode.
			boolean payMoney = object.optBoolean("payMoney", false);
			boolean payActivation = object.optBoolean("payActivationCode", false);
			int activityId = object.optInt("activityId", -1);
			int normalType = object.optInt("normalPriceType", -1);
			int activityType = object.optInt("activityType", -1);
			int discountType = object.optInt("discountPriceType", -1);
			// Paid books need a logged-in user before any mode is chosen; the login prompt takes
			// over and no mode is built.
			if (payMoney && !AppUtils2.getInstance().isLoggedIn(activity))
			{
				showLoginPrompt();
				return;
			}
			// activityId 0 means no promotion, so normalPriceType picks the currency; any nonzero
			// id, including the -1 default, goes to the activityType branches.
			if (activityId == 0)
			{
				// 非活动图书
				if (payMoney && payActivation)
				{
					if (normalType == 1)
					{
						// 可用 mxb 购买或使用激活码解锁
						purchaseMode = new AssemblePurchaseMode();
						payType = "mxb_code";
					}
					else if (normalType == 2)
					{
						// 可用 mxz 购买或使用激活码解锁
						purchaseMode = new MxzCodeUnlockMode();
						payType = "mxz_code";
					}
					else
					{
						showServerError();
					}

				}
				else if (payMoney && ! payActivation)
				{
					if (normalType == 1)
					{
						// 必须使用 mxb 购买
						purchaseMode = new MxbUnlockMode();
						payType = "mxb";
					}
					else if (normalType == 2)
					{
						// 必须使用 mxz 购买
						if (bookInfo.isFreeByScan())
						{
							// A scan-free book that would need mxz coins is switched to the
							// code-unlock mode, and activationType in the rule object is
							// overwritten with 1 before parseJson reads it.
							purchaseMode = new MxzCodeUnlockMode();
							payType = "mxz_code";
							// 扫码免费的书改为激活码解锁方式
							object.remove("activationType");
							object.put("activationType", 1);
						}
						else
						{
							purchaseMode = new MxzUnlockMode();
							payType = "mxz";
						}
					}
					else
					{
						showServerError();
					}
				}
				else if (!payMoney && !payActivation)
				{
					// 免费图书
					purchaseMode = new DirectUnlockPurchaseMode();
					payType = "free";
				}
				else if (!payMoney && payActivation)
				{
					// 仅激活码
					purchaseMode = new CodeUnlockMode();
					payType = "code";
				}
				else
				{
					showServerError();
				}
			}
			else
			{
				// activityType 1 is limited-time free, 0 uses the discount price type, and 2 uses
				// the normal price type with setDiscounted(true); other values are a server error.
				if (activityType == 1)
				{
					// 限时免费
					purchaseMode = new LimitFreePurchaseMode();
					payType = "limit_free";
				}
				else if (activityType == 0)
				{
					if (payMoney && payActivation)
					{
						if (discountType == 1)
						{
							// 优惠 mxb 购买或优惠激活码解锁
							purchaseMode = new SpecialSaleMxbPurchaseMode();
							payType = "special_mxb_code";
						}
						else if (discountType == 2)
						{
							// 优惠 mxz 购买或优惠激活码解锁
							purchaseMode = new SpecialSaleMxzPurchaseMode();
							payType = "special_mxz_code";
						}
						else
						{
							showServerError();
						}
					}
					else if (payMoney && !payActivation)
					{
						if (discountType == 1)
						{
							// 必须使用优惠 mxb 购买
							purchaseMode = new SpecialMxbUnlockMode();
							payType = "special_mxb";
						}
						else if (discountType == 2)
						{
							// 必须使用优惠 mxz 购买
							purchaseMode = new SpecialMxzUnlockMode();
							payType = "special_mxz";
							if (bookInfo.isFreeByScan()) {
								// 扫码免费的书改为激活码解锁方式
								object.remove("activationType");
								object.put("activationType", 1);
							}
						}
						else
						{
							showServerError();
						}
					}
					else if (!payMoney && payActivation)
					{
						// 优惠激活码解锁
						purchaseMode = new SpecialSalePurchaseMode();
						payType = "special_code";
					}
					else
					{
						showServerError();
					}
				}
				else if (activityType == 2)
				{
					if (payMoney && payActivation)
					{
						if (normalType == 1)
						{
							// mxb 购买或激活码解锁
							purchaseMode = new SpecialSaleMxbPurchaseMode();
							((SpecialSaleMxbPurchaseMode) purchaseMode).setDiscounted(true);
							payType = "special_mxb_code";
						}
						else if (normalType == 2)
						{
							// mxz 购买或激活码解锁
							purchaseMode = new SpecialSaleMxzPurchaseMode();
							((SpecialSaleMxzPurchaseMode) purchaseMode).setDiscounted(true);
							payType = "special_mxz_code";
						}
						else
						{
							showServerError();
						}
					}
					else if (!payMoney && payActivation)
					{
						// 激活码解锁
						purchaseMode = new SpecialSalePurchaseMode();
						((SpecialSalePurchaseMode) purchaseMode).setDiscounted(true);
						payType = "special_code";
					}
					else
					{
						showServerError();
					}
				}
				else
				{
					showServerError();
				}
			}

			// On an error branch purchaseMode stays null and nothing more happens beyond the toast
			// and dismissed dialog.
			if (purchaseMode != null)
			{
				purchaseMode.parseJson(object);
				// Example: payType "code" or "limit_free" unlocks immediately, while "mxb_code" or
				// "special_mxz" contains a currency tag and first goes through the reward and
				// balance lookup so the unlock screen can show the remaining coins.
				if (!payType.contains("mxb") && !payType.contains("mxz"))
				{
					dismissLoading();
					purchaseMode.unlock(bookInfo, activity, autoUnlock);
				}
				else
				{
					rewardCoinsThenUnlock();
				}
			}
		}
		catch (JSONException e)
		{
		}

	}

	private void startPurchase()
	{
		if (activity == null)
		{
			return;
		}

		// The loading dialog stays up until a success, error or login choice dismisses it.
		loadingDialog = PurchaseLoadingDialog.newInstance();
		loadingDialog.show(activity.getSupportFragmentManager(), "PurchaseLoadingDialog");

		handler = new PurchaseHandler(this);

		// The device key is cached per user; an empty one is replaced later by a generated GUID in
		// fetchTokenAndUnlock.
		userId = String.valueOf(DatabaseHelper.getInstance(activity).getLoginUserId());
		sessionKey = UserDeviceStore.getInstance().getDeviceId(activity, userId);

		// Registering here lets onLogin or onLoginFail react if the user logs in from the prompt.
		BusEventDispatcher.getInstance().setLoginListener(this);
	}

	private void rewardCoinsThenUnlock()
	{
		if (activity == null)
		{
			return;
		}

		final User user = DatabaseHelper.getInstance(activity).getLoginUser();
		// Pending reading points are posted to the server first; when the user is missing or has
		// none, the flow goes straight to the balance lookup.
		if (user != null && user.getDeltaHotPointCount() > 0)
		{
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{

					MxrJsonRequest codeRequest = new MxrJsonRequest(Method.POST,
							URLS.BASIC_URL + "/core/my/coin/read/add", null, new Listener<JSONObject>()
							{

								@Override
								public void onResponse(JSONObject response)
								{
									if (ResponseChecker.isFailure(response))
									{
										if (handler != null)
										{
											handler.sendEmptyMessage(0);
										}
										return;
									}

									// The local point count is zeroed only after the server
									// accepts it, so a failed post keeps the points for a later
									// attempt.
									UserCoinStore.getInstance().updateHotPointCount(activity, 0, String.valueOf(user.getUserID()));
									fetchTokenAndUnlock();
								}
							}, new ErrorListener()
							{

								@Override
								public void onErrorResponse(VolleyError error)
								{
									if (handler != null)
									{
										handler.sendEmptyMessage(0);
									}
								}
							});

					RequestQueueManager.getInstance().addRequest(codeRequest);
				}
			}).start();
		}
		else
		{
			fetchTokenAndUnlock();
		}
	}

	private void fetchTokenAndUnlock()
	{
		if (activity == null)
		{
			return;
		}

		// A stored device key is reused; otherwise one is generated first, since both balance
		// lookups need it.
		if (!TextUtils.isEmpty(sessionKey))
		{
			if (payType.contains("mxb"))
			{
				unlockMxb();
			}
			else if (payType.contains("mxz"))
			{
				unlockMxz();
			}
		}
		else
		{
			// A failed generation ends the flow with the network-error message; the new key is
			// persisted only after the balance lookup has been started.
			DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback()
			{

				@Override
				public void onError(String message)
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(0);
					}
				}

				@Override
				public void onSuccess(String guid)
				{
					sessionKey = guid;
					if (payType.contains("mxb"))
					{
						unlockMxb();
					}
					else if (payType.contains("mxz"))
					{
						unlockMxz();
					}

					UserDeviceStore.getInstance().updateDeviceId(activity, userId, sessionKey);
				}
			}, "2", AppUtils2.getInstance().getDeviceInfo());
		}
	}

	private void unlockMxb()
	{
		DataServiceFacade.getInstance().reportPurchaseEmpty(new PurchaseHistoryUploader.PurchaseMarker()
		{

			@Override
			public void onCoinLoaded(int coinNum)
			{
				// Money type 1 marks an mxb balance and 2 an mxz balance; purchaseMode.unlock
				// reads these after message 1.
				purchaseMode.setRemainMoneyType(1);
				purchaseMode.setRemainMoneyPrice(coinNum);
				if (handler != null)
				{
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(String msg)
			{
				if (handler != null)
				{
					handler.sendEmptyMessage(0);
				}
			}
		}, userId, sessionKey);
	}

	private void unlockMxz()
	{
		// The user id is encoded, Base64-wrapped and stripped of CR and LF so line breaks from the
		// encoder cannot end up inside the request URL.
		byte[] userBytes = ResponseDecoder.encode(userId, true);
		String encodedUserId = Base64.encode(userBytes);
		encodedUserId = encodedUserId.replace("\r", "").replace("\n", "");
		String url = URLS.GET_USER_INFO + encodedUserId;

		MxrJsonRequest request = new MxrJsonRequest(Method.GET, url, null, new Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				if (ResponseChecker.isFailure(response))
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(0);
					}
					return;
				}
				String body = response.optString("Body");
				body = ResponseDecoder.decode(body);
				JSONObject userInfo;
				try
				{
					userInfo = new JSONObject(body);
					purchaseMode.setRemainMoneyType(2);
					// A missing userMXZ field reads as a zero balance rather than an error.
					purchaseMode.setRemainMoneyPrice(userInfo.optInt("userMXZ"));

					if (handler != null)
					{
						handler.sendEmptyMessage(1);
					}
				}
				catch (JSONException e)
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(0);
					}
					e.printStackTrace();
				}
			}
		}, new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (handler != null)
				{
					handler.sendEmptyMessage(0);
				}
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	private void showServerError()
	{
		if (activity == null)
		{
			return;
		}

		Toast.makeText(activity, activity.getString(R.string.server_request_failed), Toast.LENGTH_SHORT).show();
		dismissLoading();
	}

	private void dismissLoading()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
	}

	private void showLoginPrompt()
	{
		if (activity == null)
		{
			return;
		}

		unlockDialog = DialogHelper.createCenteredBuilder(activity).content(R.string.must_login).cancelable(false).positiveText(R.string.confirm_message).onPositive(new MaterialDialog.SingleButtonCallback()
				{
				    @Override
					public void onClick(MaterialDialog dialog, DialogAction which)
				    {
				    	int pID = android.os.Process.myPid();
				    	String sProcessName = null;

				    	// The current process is found by matching its pid in the running-process
				    	// list; if none matches, the name stays null and the else branch is taken.
				    	for (RunningAppProcessInfo info : ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				    			.getRunningAppProcesses())
						{
							if (info.pid == pID)
							{
								sProcessName = info.processName;
								break;
							}
						}

				    	dismissLoading();
						// Only a process whose name equals this fixed package name opens the newer
						// login screen with the slide-up animation.
						if ("com.mxrcorp.dzyj".equals(sProcessName))
						{
							Intent intent = new Intent(activity, LoginNewActivity.class);
						    activity.startActivity(intent);
						    activity.overridePendingTransition(R.anim.anim_login_up, 0);
						}
						else
						{
							Intent intent = new Intent(activity, LoginMiddleActivity.class);
							activity.startActivity(intent);
						}

						dialog.dismiss();

					}
				}).negativeText(R.string.cancel_message).onNegative(new MaterialDialog.SingleButtonCallback()
				{

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						dismissLoading();
						// Cancelling the prompt reports outcome 1, the same event the failure
						// paths post.
						EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));

						dialog.dismiss();
					}
				}).build();
		unlockDialog.show();
	}

	@Override
	public void onLogin()
	{
		if (activity == null)
		{
			return;
		}

		// The listener is removed before acting so each login notifies this manager once.
		BusEventDispatcher.getInstance().removeLoginListener(this);

		userId = String.valueOf(DatabaseHelper.getInstance(activity).getLoginUserId());
		sessionKey = UserDeviceStore.getInstance().getDeviceId(activity, userId);

		// Login refreshes the user id and device key, resyncs purchases with them and reports
		// outcome 2 instead of resuming the unlock flow directly.
		PurchaseManager.getInstance().updateSyncState(sessionKey, userId, true, this);

		EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 2));
	}

	@Override
	public void onLoginFail()
	{
		BusEventDispatcher.getInstance().removeLoginListener(this);

		EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
	}

	public void requestPurchaseMode()
	{
		if (activity == null)
		{
			return;
		}

		// The purchase rules are fetched by book GUID; the decoded body feeds
		// handlePurchaseResponse.
		MxrJsonRequest request = new MxrJsonRequest(Method.GET, URLS.GET_BOOK_PURCHASE_MODE + bookInfo.getGUID(),
				null, new Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if (ResponseChecker.isFailure(response))
						{
							// Server failure, JSON parse failure and network error all dismiss the
							// dialog, post outcome 1 and show the same toast.
							dismissLoading();
							EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
							Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
							return;
						}
						String bodyString = response.optString("Body");

						bodyString = ResponseDecoder.decode(bodyString);
						JSONObject bodyObject;
						try
						{
							bodyObject = new JSONObject(bodyString);
							if (bodyObject != null)
							{
								purchaseInfo = bodyObject;
								handlePurchaseResponse(bodyObject);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							dismissLoading();
							EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
							Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
						}
					}
				}, new ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						LogUtil.logDebug("error");
						dismissLoading();
						EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
						Toast.makeText(activity, activity.getString(R.string.network_ill), Toast.LENGTH_SHORT).show();
					}
				});
		RequestQueueManager.getInstance().addRequest(request);
	}
}
