/*
 * A paid-book unlock dialog: it checks that a user is logged in, loads their coin or diamond
 * balance, and asks them to confirm the purchase. It then uploads the purchase and registers the
 * book locally. The flow is refreshLoginState → claimHotPoints → startPurchaseFlow →
 * requestUnlockByCoin or fetchUserInfo, which set nextAction and post a message. Network callbacks
 * never touch views directly: they post messages to UnlockHandler, which routes them to
 * dispatchMessage. Closing paths set finished so that onDetach reports a cancel only when the
 * dialog goes away without having been closed through dismissDialog or a cancelled activity
 * result.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.bus.EventRegistry;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.PurchaseHistory;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserCoinStore;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.PurchaseHistoryUploader;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.widget.TextViewComposing;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class BookUnlockDialog extends DialogFragment implements View.OnClickListener , EventRegistry.EventListener{

	/**
	 * Resolved from the application context when the fragment is constructed, not when views
	 * exist.
	 */
	private final String loginHintText = AppContextHolder.getContext().getString(R.string.unlogin_text);

	private final int TYPE_COIN = 1;
	private final int TYPE_MXZ = 2;

	/**
	 * Positive message codes drive view states; the negative codes below all end in showError.
	 */
	private final int MSG_SHOW_STATE_COIN = 1001;
	private final int MSG_SHOW_STATE_EXCHANGE = 1002;
	private final int MSG_UNLOCK_DONE = 1003;

	private final int MSG_ERROR_TEXT = -1001;
	private final int MSG_ERROR_NETWORK = -1002;
	private final int MSG_ERROR_SERVER = -1003;
	
	private final int STATE_LOGGED_OUT  = 0;
	private final int STATE_LOGGED_IN = 1;

	private View dialogLayout = null;
	private View loadView = null;
	private View resultView = null;
    private View menuLine = null;
    private View menu = null;
    private View purchaseCompleteView = null;
    private View line2View = null;
    private View closeLayout = null;
    private ImageView mxzIcon;

    private TextViewComposing countDownText = null;
    private TextViewComposing contentText = null;
    private TextViewComposing purchaseCompleteText = null;
    private TextView unloginText = null;
    private TextView currentCoinText = null;
    private TextView buyThisBookText = null;

    private Button closeButton = null;
	private Button confirmButton = null;
	private Button cancelButton = null;
	private Button singleConfirmButton = null;

    private Context context = null;
	private String bookGuid = null;
	/**
	 * Either TYPE_COIN or the value 4; each branch below compares against the literal 4 for the
	 * second kind of unlock.
	 */
	private int unlockType = TYPE_COIN;
	private String userId = null;
	private String deviceId = null;
	/**
	 * Balance loaded from the server, compared against price to pick nextAction.
	 */
	private double userCoin = 0.0;
	private double price = 0.0;
	private double spareAmount = 0.0;
	
	/**
	 * 2001 means the balance covers the price, 2002 means it does not, and 2003 is set once the
	 * unlock has completed; clicks and updateStateViews branch on it.
	 */
	private int nextAction = 2001;
	private int loginState = STATE_LOGGED_OUT;

	private Dialog materialDialog = null;

	private UnlockHandler handler = null;
	private UnlockListener listener = null;
	private UnlockCountDown countDown = null;
	/**
	 * Passed in by the caller; UnlockCountDown maps 4001 to result 3002 and 4002 to 3003, and any
	 * other value reports no result.
	 */
	private int showFrom = 4001;
	/**
	 * Set by dismissDialog and by a cancelled activity result; onDetach uses it to avoid a second
	 * onCancelled.
	 */
	private boolean finished = false;

	public interface UnlockListener {

		void onCancelled();

		void onResult(int nextAction);
	}

	/**
	 * All values go into the fragment arguments rather than fields, so onCreate can read them back
	 * when the fragment is recreated.
	 */
	public static BookUnlockDialog newInstance(String bookGuid, int unlockType, double price, String userId,
			String deviceId, int showFrom) {
		BookUnlockDialog f = new BookUnlockDialog();

        Bundle args = new Bundle();
		args.putString("bookGuid", bookGuid);
		args.putInt("unlock_type", unlockType);
		args.putDouble("price", price);
		args.putString("userId", userId);
		args.putString("deviceId", deviceId);
		args.putInt("showFrom", showFrom);
		f.setArguments(args);

		return f;
	}

	public void setUnlockListener(UnlockListener listener) {
		this.listener = listener;
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * A user counts as logged in only when the stored login user exists and has a non-zero ID.
	 * That case starts the whole balance flow from claimHotPoints; the other case shows the login
	 * prompt, with the confirm button relabelled to log in.
	 */
	public void refreshLoginState() {
		User loginedUser = DatabaseHelper.getInstance(context).getLoginUser();
		if (loginedUser != null && loginedUser.getUserID() != 0) {
			userId = loginedUser.getUserID()+"";
			// The device ID is re-read for the new user, replacing any value passed in the
			// arguments.
			this.deviceId = UserDeviceStore.getInstance().getDeviceId(context, userId);
			unloginText.setVisibility(View.GONE);

			showLoadingState();
			claimHotPoints();          //领取书币
			loginState = STATE_LOGGED_IN;

			// Posting defers the resize to a later main-loop pass, after the view is attached to
			// the dialog window and has layout params to change.
			dialogLayout.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams params =  dialogLayout.getLayoutParams();
					params.height = (int) context.getResources().getDimension(R.dimen.login_register_190);
					params.width = (int)  context.getResources().getDimension(R.dimen.login_register_300);
					dialogLayout.setLayoutParams(params);
				}
			});
		} else {
			dialogLayout.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams params =  dialogLayout.getLayoutParams();
					params.height = (int) context.getResources().getDimension(R.dimen.login_register_160);
					params.width = (int)  context.getResources().getDimension(R.dimen.login_register_280);
					dialogLayout.setLayoutParams(params);
				}
			});
			loginState = STATE_LOGGED_OUT;

			resultView.setVisibility(View.VISIBLE);
			loadView.setVisibility(View.GONE);
			mxzIcon.setVisibility(View.GONE);
			contentText.setVisibility(View.GONE);
			unloginText.setVisibility(View.VISIBLE);
			confirmButton.setText(getResources().getString(R.string.login_message));
		}
	}

	/**
	 * Every unlock request needs a device ID. When none is known, one is generated first and saved
	 * for this user, and the same type branch runs in the callback.
	 */
	public void startPurchaseFlow() {
		if (!TextUtils.isEmpty(deviceId)) {
			if (TYPE_COIN == unlockType) {
				requestUnlockByCoin();
			} else if (4 == unlockType) {
				fetchUserInfo(false);
			}
		} else {
			DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
				
				@Override
				public void onSuccess(String guid) {
					deviceId = guid;
					if (TYPE_COIN == unlockType) {
						requestUnlockByCoin();
					} else if (4 == unlockType) {
						fetchUserInfo(false);
					}
					UserDeviceStore.getInstance().updateDeviceId(context, userId, deviceId);
				}
				
				@Override
				public void onError(String errMsg) {
					// Handler is null after onDetach, so a late failure is dropped instead of
					// touching a detached fragment.
					if (handler != null) {
						handler.sendEmptyMessage(MSG_ERROR_SERVER);
					}
				}
			}, "2", AppUtils2.getInstance().getDeviceInfo());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
				refreshLoginState();
				break;

			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finished = true;

			if (isVisible()) {
				// dismissAllowingStateLoss is used because this can run while the host is
				// restoring from another activity.
				dismissAllowingStateLoss();
			}

			if (listener != null) {
				listener.onCancelled();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
		case R.id.btn_cancel:
			if (countDown != null) {
				countDown.setActive(false);
				countDown.cancel();
			}
			
			if (nextAction == 2003) {
				if (listener == null) {
					dismissDialog();
				} else {
					listener.onResult(3002);
					dismissDialog();
				}
			} else {
				if (listener != null) {
                    listener.onCancelled();
                }

                dismissDialog();
			}
			
			break;
		case R.id.btn_confirm:
		case R.id.btn_single_confirm: {
			// While logged out, both confirm buttons open login instead of acting on nextAction.
			if (loginState == STATE_LOGGED_OUT) {
				Intent loginIntent = new Intent(context, LoginNewActivity.class);
				startActivityForResult(loginIntent, 1);
				((Activity)context).overridePendingTransition(R.anim.anim_login_up, 0);
				break;
			}
			
			switch (nextAction) {
			case 2001:
				showConfirmDialog();
				break;
			case 2002:
				if (TYPE_COIN == unlockType) {
					// For coins, the shortfall path loads the balance again and opens the
					// coin-to-diamond exchange dialog rather than recharging.
					fetchUserInfo(true);
				} else if (4 == unlockType) {
					Intent inte = new Intent(context, RechargeActivity.class);
					// Price and balance are truncated to int, so a price of 49.9 is sent as 49.
					inte.putExtra("NEED_MXB", (int) price);
					inte.putExtra("TOTAL_MXB", (int) userCoin);
					inte.putExtra("TYPE", 0);
					startActivityForResult(inte, 2);
				}
				break;
			case 2003:
				if (countDown != null) {
					countDown.setActive(false);
					countDown.cancel();
				}
				
				if (listener == null) {
					dismissDialog();
				} else {
					listener.onResult(3002);
					dismissDialog();
				}
				
				break;
			default:
				break;
			}

			break;
		}
		case R.id.unlogin: {
                // The login prompt text starts login with type 1. From the detail activity the
                // result goes to that activity with request code 0, not to this fragment's
                // onActivityResult.
                Intent loginIntent = new Intent(context, LoginNewActivity.class);
                loginIntent.putExtra("type", 1);
				if (context instanceof BookDetailActivity) {
					((BookDetailActivity) context).startActivityForResult(loginIntent, 0);
					((BookDetailActivity) context).overridePendingTransition(R.anim.anim_login_up, 0);
				} else {
					context.startActivity(loginIntent);
					((Activity) context).overridePendingTransition(R.anim.anim_login_up, 0);
				}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The host activity is kept as context and later cast to Activity for transitions.
        context = getActivity();

        Bundle args = getArguments();
		userId = args.getString("userId");
		bookGuid = args.getString("bookGuid");
		// A missing unlock_type falls back to the coin flow.
		unlockType = args.getInt("unlock_type", TYPE_COIN);
		deviceId = args.getString("deviceId");
		price = args.getDouble("price");
		showFrom = args.getInt("showFrom");

		// Created here on the main thread, so every posted message is handled on the main looper.
		handler = new UnlockHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Features must be requested before content is added, which is why this comes before
		// inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Outside touches must not dismiss the dialog, since a dismissal that skips dismissDialog
		// leaves finished false and makes onDetach report a cancel.
		getDialog().setCanceledOnTouchOutside(false);
		
		View view = inflater.inflate(R.layout.dialog_book_unlock_layout, container, false);
		bindViews(view);
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the register call made in bindViews.
		EventRegistry.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Clearing queued messages and nulling the handler stops in-flight network callbacks from
		// updating views after detach, because each callback checks handler for null.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		// Any detach that did not go through dismissDialog or a cancelled result counts as a
		// cancel for the listener.
		if (!finished && this.listener != null) {
			listener.onCancelled();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		
		if( DataServiceFacade.getInstance().findConnectedNetwork(AppContextHolder
				.getAppContext()) == null){
			if( listener != null)
				listener.onCancelled();
			Toast.makeText(AppContextHolder.getAppContext(), R.string.str_net_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		super.show(manager, tag);
	}

	@Override
	public void onEvent() {
	}
	
	/**
	 * Fills the result view for the given nextAction. For 2001 it shows the price and balance with
	 * the buy button; for 2002 it shows the balance in red with the exchange or recharge button.
	 * For example, with a balance of 30 and a price of 50, fetchUserInfo sets 2002 and the balance
	 * turns red. The common tail then hides loading and re-enables the buttons.
	 */
	private void updateStateViews(int nextAction) {
		switch (nextAction) {
		case 2001:
			showBuyButtons();
			currentCoinText.setTextColor(context.getResources().getColor(R.color.text_assistant_color));
			if (TYPE_COIN == unlockType) {
				mxzIcon.setBackgroundResource(R.drawable.coin);
				contentText.setText(String.format(context.getString(R.string.book_coin), price));
				currentCoinText.setText(String.format(context.getString(R.string.current_coin), userCoin));
			} else if (4 == unlockType) {
				mxzIcon.setBackgroundResource(R.drawable.mxz);
				ViewGroup.LayoutParams params =  mxzIcon.getLayoutParams();
				params.width = (int) context.getResources().getDimension(R.dimen.login_register_25);
				params.height = (int) context.getResources().getDimension(R.dimen.login_register_23);
				mxzIcon.setLayoutParams(params);
				contentText.setText(String.format(context.getString(R.string.book_coin), price));
				currentCoinText.setText(String.format(context.getString(R.string.current_mxz), userCoin));
			}
			break;
		case 2002:
			showExchangeButtons();
			if (TYPE_COIN == unlockType) {
				confirmButton.setText(R.string.go_exchange);
				contentText.setText(String.format(context.getString(R.string.book_coin), price));
				currentCoinText.setText(String.format(context.getString(R.string.current_coin), userCoin));
				currentCoinText.setTextColor(context.getResources().getColor(R.color.red_1));
				contentText.invalidateLayout();
			} else if (4 == unlockType) {
				// Type 4 overrides the exchange label set in showExchangeButtons, so the single
				// button reads recharge instead.
				singleConfirmButton.setText(R.string.recharge_immediately);
				currentCoinText.setTextColor(context.getResources().getColor(R.color.red_1));
				mxzIcon.setBackgroundResource(R.drawable.mxz);
				ViewGroup.LayoutParams params =  mxzIcon.getLayoutParams();
				params.width = (int) context.getResources().getDimension(R.dimen.login_register_25);
				params.height = (int) context.getResources().getDimension(R.dimen.login_register_23);
				mxzIcon.setLayoutParams(params);
				contentText.setText(String.format(context.getString(R.string.book_coin), price));
				currentCoinText.setText(String.format(context.getString(R.string.current_mxz), userCoin));
				contentText.invalidateLayout();
			}
			break;
		}
		
		dialogLayout.setBackgroundResource(R.drawable.toast_bg);
        loadView.setVisibility(View.GONE);
        contentText.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.VISIBLE);
        menuLine.setVisibility(View.VISIBLE);
        menu.setVisibility(View.GONE);
        confirmButton.setEnabled(true);
        cancelButton.setEnabled(true);
	}

	/**
	 * Replaces the content with the error text and disables the buttons. It notifies a cancel at
	 * once, then closes the dialog 1500 ms later through the MSG_SHOW_STATE_EXCHANGE message.
	 */
	private void showError(String errMsg) {
		unloginText.setVisibility(View.GONE);
		dialogLayout.setBackgroundResource(R.drawable.toast_bg);
        loadView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        contentText.setVisibility(View.GONE);
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
        
        menuLine.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        
        currentCoinText.setGravity(Gravity.CENTER);
        currentCoinText.setText(errMsg);
        if (handler != null) {
        	handler.sendEmptyMessageDelayed(MSG_SHOW_STATE_EXCHANGE, 1500);
        }
		
        if (listener != null) {
            listener.onCancelled();
        }
	}

	private void dispatchMessage(Message msg) {
		String errMsg = null;
		
		// MSG_ERROR_TEXT has no break, so after choosing its text it falls into the network and
		// server case, which calls showError. The reply "json is null" is mapped to the generic
		// network message; other texts are shown as given. Network and server codes always use the
		// generic message.
		switch (msg.what) {
		case MSG_SHOW_STATE_COIN:
			updateStateViews(nextAction);
			break;
		case MSG_SHOW_STATE_EXCHANGE:
			dismissDialog();
			break;
		case MSG_UNLOCK_DONE:
			onUnlockComplete();
			break;
		case MSG_ERROR_TEXT:
			String msgText = msg.obj.toString();
			if (!TextUtils.isEmpty(msgText) && "json is null".equals(msgText)) {
				errMsg = context.getString(R.string.network_ill);
			} else {
				errMsg = msg.obj.toString();
			}
		case MSG_ERROR_NETWORK:
		case MSG_ERROR_SERVER:
			if (errMsg == null) {
				errMsg = context.getString(R.string.network_ill);
			}
			
			showError(errMsg);
			break;
		}
	}

	/**
	 * Looks up every view once and wires the click listeners. It then registers for events and
	 * runs refreshLoginState, which starts the network flow as soon as the view exists.
	 */
	private void bindViews(View view) {
		this.dialogLayout = view.findViewById(R.id.rl_book_unlock_dialog);
		this.loadView = view.findViewById(R.id.rl_load_view);
		this.resultView = view.findViewById(R.id.rl_rslt_view);
        this.menuLine = view.findViewById(R.id.menu_line);
        this.menu = view.findViewById(R.id.menu);
        this.line2View = view.findViewById(R.id.line2);
        closeLayout = view.findViewById(R.id.ll_close);
        
        purchaseCompleteView = view.findViewById(R.id.rl_purchase_complete_view);

		countDownText = (TextViewComposing) view.findViewById(R.id.tv_count_down);
		contentText = (TextViewComposing) view.findViewById(R.id.tv_content);
		purchaseCompleteText = (TextViewComposing) view.findViewById(R.id.tv_purchase_complete);
		unloginText = (TextView) view.findViewById(R.id.unlogin);

		confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		singleConfirmButton = (Button) view.findViewById(R.id.btn_single_confirm);
		closeButton = (Button) view.findViewById(R.id.btn_close);
		mxzIcon = (ImageView) view.findViewById(R.id.iv_mxz);
		currentCoinText = (TextView) view.findViewById(R.id.tv_current_coin);
		buyThisBookText = (TextView) view.findViewById(R.id.tv_buy_this_book);

		// The initial state shows the two-button menu and hides the single button until a balance
		// result picks one layout.
		menu.setVisibility(View.VISIBLE);
		singleConfirmButton.setVisibility(View.GONE);

		closeButton.setOnClickListener(this);
		singleConfirmButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		unloginText.setOnClickListener(this);

		EventRegistry.getInstance().register(this);
		
		refreshLoginState();
		
		if (isLandscape()) {
			// In landscape the close row gets extra bottom padding, applied after layout.
			closeLayout.post(new Runnable() {
				
				@Override
				public void run() {
					closeLayout.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.login_register_10));
				}
			});
		}
	}

	/**
	 * Requests the user's info with the user ID encrypted and Base64-encoded into the URL, and
	 * reads userMXZ as the balance. With needReduceCoin true it only stores the balance and opens
	 * the exchange dialog; otherwise it sets nextAction from balance against price and redraws.
	 */
	private void fetchUserInfo(final boolean needReduceCoin) {
    	User user = DatabaseHelper.getInstance(context).getLoginUser();
		if (user.getUserID() == 0) {
		    return;
		}

		String sendData = String.valueOf(user.getUserID());
		sendData = Base64.encode(ResponseDecoder.encrypt(sendData, true));
		// Line breaks that the Base64 encoder may insert are stripped because they cannot appear
		// in the URL.
		sendData = sendData.replace("\r", "").replace("\n", "");

		String url = URLS.GET_USER_INFO + sendData;

		MxrJsonRequest getUserInfoRequest = new MxrJsonRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ResponseChecker.isError(response)) {
							if (handler != null) {
								handler.sendEmptyMessage(MSG_ERROR_NETWORK);
							}
							return;
						}

						String body = response.optString("Body");
						body = ResponseDecoder.decode(body);

						try {
							JSONObject jsonObject = new JSONObject(body);
							if (needReduceCoin) {  //充值MXZ
                                userCoin = jsonObject.optInt("userMXZ");
								if (handler != null) {
									// The handler check doubles as an attached check, since
									// getActivity is needed for the fragment manager.
									CoinToMxzDialog.newInstance().show(getActivity().getSupportFragmentManager(),"coinToMxzDialog" );
								}
							} else {
                                userCoin = jsonObject.optInt("userMXZ");

                                if (userCoin >= price) {
									nextAction = 2001;
								} else {
									nextAction = 2002;
								}
								if (handler != null) {
									handler.sendEmptyMessage(MSG_SHOW_STATE_COIN);
								}
							}
						} catch (JSONException e) {
							if (handler != null) {
								handler.sendEmptyMessage(MSG_ERROR_NETWORK);
							}
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (handler != null) {
							handler.sendEmptyMessage(MSG_ERROR_NETWORK);
						}
						LogUtil.logDebug(error.getMessage());
					}
				});

		RequestQueueManager.getInstance().addRequest(getUserInfoRequest);
    }

	private void showExchangeButtons() {
		menu.setVisibility(View.GONE);
		mxzIcon.setVisibility(View.VISIBLE);
		singleConfirmButton.setText(R.string.go_exchange);
		singleConfirmButton.setTextColor(context.getResources().getColor(R.color.white));
		singleConfirmButton.setBackgroundResource(R.drawable.textview_content_blue_50);
		closeButton.setVisibility(View.VISIBLE);
		singleConfirmButton.setVisibility(View.VISIBLE);
	}
	
	private void showBuyButtons() {
		closeButton.setVisibility(View.VISIBLE);
		confirmButton.setText(R.string.buy_this_book);
		menu.setVisibility(View.GONE);
		mxzIcon.setVisibility(View.VISIBLE);
		singleConfirmButton.setVisibility(View.VISIBLE);
		singleConfirmButton.setText(R.string.buy_this_book);
		singleConfirmButton.setTextColor(context.getResources().getColor(R.color.blue));
		singleConfirmButton.setBackgroundResource(R.drawable.textview_border_blue_50);
	}

	/**
	 * Hot points the user has not yet claimed are credited on the server before the balance is
	 * read. With no user or nothing to claim, it goes straight to startPurchaseFlow. After a
	 * successful claim the local count is reset to 0 so the same points are not claimed again.
	 */
	private void claimHotPoints() {   //领取书币
		final User user = DatabaseHelper.getInstance(context).getLoginUser();
		if (user == null || user.getDeltaHotPointCount() <= 0) {
			startPurchaseFlow();
			return;
		}

		// The request is only built and queued on this thread; the callbacks run wherever the
		// request queue delivers them.
		new Thread(new Runnable() {

			@Override
			public void run() {
				MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
						URLS.BASIC_URL + "/core/my/coin/read/add", null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ResponseChecker.isError(response)) {
							if (handler != null) {
								handler.sendEmptyMessage(MSG_ERROR_NETWORK);
							}
							return;
						}

						UserCoinStore.getInstance().saveHotPointCount(context, 0, user.getUserID());
						startPurchaseFlow();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (handler != null) {
							handler.sendEmptyMessage(MSG_ERROR_NETWORK);
						}
					}
				});

				RequestQueueManager.getInstance().addRequest(request);
			}
		}).start();
	}

	private void requestUnlockByCoin() {

		// The coin balance for this user and device comes back through onCoinLoaded; failures
		// carry text that dispatchMessage shows.
		DataServiceFacade.getInstance().reportPurchaseEmpty(new PurchaseHistoryUploader.PurchaseMarker() {
			@Override
			public void onCoinLoaded(int coinNum) {
				userCoin = coinNum;
				// As for diamonds in fetchUserInfo: 2001 unlocks, 2002 offers an exchange.
				nextAction = userCoin >= price ? 2001 : 2002;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_SHOW_STATE_COIN);
				}
			}

			@Override
			public void onFailure(String errMsg) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_ERROR_TEXT;
					msg.obj = errMsg;
					handler.sendMessage(msg);
				}
			}
		}, userId, deviceId);

	}
	
	/**
	 * Hides the result views and disables both buttons, so no second click can start another
	 * request while one is in flight.
	 */
	private void showLoadingState() {
		dialogLayout.setBackgroundResource(R.drawable.alpha);
		loadView.setVisibility(View.VISIBLE);
	     
	    currentCoinText.setVisibility(View.VISIBLE);
        buyThisBookText.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        singleConfirmButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
                
        menuLine.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
	}

	/**
	 * Marks the unlock as done and records the book locally. A book already in the database is
	 * converted to a PurchaseBook. An unknown book gets a minimal entry with load state -1 and 0
	 * percent downloaded. The dialog is then dismissed, and a short countdown delivers the final
	 * result before the unlock event is posted.
	 */
	private void onUnlockComplete() {
		nextAction = 2003;
		loadView.setVisibility(View.GONE);
		
		Book book = DatabaseHelper.getInstance(context).getBookByGuid(bookGuid);
		PurchaseBook purchaseBook;
		if (book == null) {
			purchaseBook = new PurchaseBook();
			purchaseBook.setGUID(bookGuid);
			purchaseBook.setUnlockType(unlockType);
			purchaseBook.setLoadState(-1);
			purchaseBook.setDownloadPercent(0.0f);
		} else {
			purchaseBook = BookConverter.toPurchaseBook(book);
		}
		
		PurchaseManager.getInstance().addPurchase(purchaseBook);
		BookActivationStore.getInstance().saveBook(context, BookConverter.convert(purchaseBook));
		dismissDialog();
		
		countDown = new UnlockCountDown();
        if (countDown != null) {
        	countDown.start();
        }
        EventBus.getInstance().post(new BusBookUnlocked(purchaseBook, 0));
	}

	/**
	 * Asks for a second confirmation with the price in the coin or diamond wording. Only the
	 * positive button charges: it uploads the purchase history, and on success it stores the
	 * remaining balance locally and posts MSG_UNLOCK_DONE.
	 */
	private void showConfirmDialog() {

		materialDialog = DialogHelper.defaultDialog(context);
		String text = null;
		if (TYPE_COIN == unlockType) {
			text = getResources().getString(R.string.sure_mxb_to_buy, price);
		} else {
			text = getResources().getString(R.string.sure_mxz_to_buy, price);
		}
		((MaterialDialog) materialDialog).getBuilder()
				.cancelable(false).content(text)
				.positiveText(getResources().getString(R.string.confirm_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						showLoadingState();
						PurchaseHistory purchaseHistory = new PurchaseHistory();
						purchaseHistory.setUserId(userId);
						purchaseHistory.setDeviceId(deviceId);
						purchaseHistory.setGuid(bookGuid);
						purchaseHistory.setUsedCoinNum(price);
						DataServiceFacade.getInstance().uploadPurchaseHistory(new PurchaseHistoryUploader.PurchaseCallback() {
							
							@Override
							public void onSuccess() {
								// The remaining balance is truncated: 120 minus 49.5 gives 70.5,
								// which is stored as 70.
								DatabaseHelper.getInstance(context).updateHotPointCount(Integer.valueOf(userId),
										(int) (userCoin - price));
									
								if (handler != null) {
									handler.sendEmptyMessage(MSG_UNLOCK_DONE);
								}
							}
							
							@Override
							public void onFailure(String errMsg) {
								if (handler != null) {
									Message msg = handler.obtainMessage();
									msg.what = MSG_ERROR_TEXT;
									msg.obj = errMsg;
									handler.sendMessage(msg);
								}
							}
						}, purchaseHistory);
					}
				}).negativeText(getResources().getString(R.string.cancel_message))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Setting finished here lets onDetach skip its cancel callback. dismiss is only called while
	 * the fragment is visible, so calling this more than once is harmless.
	 */
	private void dismissDialog() {
		finished = true;
		if (isVisible()) {
			dismiss();
		}
	}

	/**
	 * Static with a SoftReference so queued messages do not hold the fragment strongly; a message
	 * whose fragment has been collected is ignored.
	 */
	private static class UnlockHandler extends Handler {

		private SoftReference<BookUnlockDialog> dialogRef = null;

		public UnlockHandler(BookUnlockDialog dialog) {
			this.dialogRef = new SoftReference<BookUnlockDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (dialogRef.get() != null) {
				dialogRef.get().dispatchMessage(msg);
			}
		}
	}

	/**
	 * Inner class so that it can reach listener, showFrom and the views. The default timer runs
	 * 300 ms with a 300 ms interval, so it mainly delays the final result.
	 */
	private class UnlockCountDown extends CountDownTimer {

		/**
		 * Cleared by close and cancel before cancel(), so onTick and onFinish do nothing even if
		 * one still arrives.
		 */
		private boolean active = true;

		public UnlockCountDown() {
			this(300, 300);
		}

		public UnlockCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		@Override
		public void onFinish() {
			// active is cleared first so the result and dismiss happen at most once.
			if (active) {
				active = false;

                if (listener != null) {
                    switch (showFrom) {
                        case 4001:
                            listener.onResult(3002);
                            break;
                        case 4002:
                            listener.onResult(3003);
                            break;
                        default:
                            break;
                    }
                }

                dismissDialog();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (active) {
				// Whole seconds left, truncated: with the 300 ms default any tick gives 300 / 1000
				// = 0.
				int count = (int) (millisUntilFinished / 1000);
				String countDownPattern = context.getString(R.string.count_down_go_shelf);
				countDownText.setText(String.format(countDownPattern, count));
				countDownText.invalidateLayout();
			}
		}
	}
}
