/*
 * Shows a web page in a toolbar dialog fragment, built from a title and a URL passed as arguments
 * through newInstance. onCreateView reads those arguments, then bindViews wires up the toolbar,
 * the loading overlay and the WebView, which loads the URL or a bundled 404 page depending on
 * connectivity. Page script calls back through JsMxz either to reload or to start the coin
 * conversion, and that conversion needs a login first. A successful login returns through
 * onActivityResult, which refreshes the session token and reopens the conversion. Back steps
 * through web history unless a recharge page was loaded, in which case the dialog closes and the
 * book list fragment is reloaded.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DreamMoneyActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.BookMyFragment;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.PurchaseHistoryUploader;
import com.syviria.dreambook.util.network.UrlUtils;

/**
 * 内嵌网页对话框
 */

public class WebDialog extends ToolbarDialogFragment implements DialogInterface.OnKeyListener,
		View.OnClickListener {
	/**
	 * Set in onAttach to the host activity; the JS callbacks cast it to Activity to reach the UI
	 * thread.
	 */
	protected  Context context;
	private String titleText;
	protected String url;
	private ImageView closeButton;
	private TextView titleView;
	protected  WebView webView;
	private RelativeLayout loadingView;
	private CoinToMxzDialog coinDialog;

	private String sessionToken;
	protected Button commentButton;
	protected LinearLayout commentLayout;
	protected EditText commentText;
	protected FrameLayout commentFrame;
	/**
	 * The two message codes that messageHandler reacts to.
	 */
	private final int MSG_LOAD_PROGRESS = 1001;
	private final int MSG_NETWORK_ERROR = -1002;
	private final static int REQUEST_LOGIN = 1;
	private String userId;
	/**
	 * Read by messageHandler when MSG_LOAD_PROGRESS arrives and narrowed to float before the
	 * recharge page is loaded.
	 */
	private double pendingProgress = 0.0;
	/**
	 * Stays 0 until loadRechargeUrl runs; any positive value makes handleBack close the dialog
	 * instead of stepping back in history.
	 */
	private float loadProgress = 0.0F;

	/**
	 * 参数设置
	 */
	protected static final String KEY_TITLE = "TITLE_NAME";
	protected static final String KEY_URL = "URL";
	private Drawable navigationIcon;
	/**
	 * Runs on the thread that created the fragment; it either loads the recharge page for
	 * pendingProgress or shows the network error toast through context.
	 */
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_PROGRESS:
                    loadRechargeUrl((float)pendingProgress);
                    break;
                case MSG_NETWORK_ERROR:
                    AppUtils2.getInstance().showCustomToast(context, context.getString(R.string.network_ill), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

	/**
	 * 静态构造
	 *
	 * @param title
	 *            标题
	 * @param url
	 *            web URL
	 */
	public static WebDialog newInstance(String title, String url) {
		WebDialog dialogFragment = new WebDialog();
		// The title and URL go into the arguments Bundle, so the system can re-create the fragment
		// with the same values.
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_URL, url);
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	/**
	 * 获取参数
	 */
	private void readArguments() {
		// Precondition: the fragment must come from newInstance, otherwise getArguments returns
		// null and this line throws.
		Bundle bundle = getArguments();
		titleText = bundle.getString(KEY_TITLE);
		url = bundle.getString(KEY_URL);
	}

	/**
	 * 返回键处理
	 */
	private void handleBack() {
		// After a recharge page has been loaded with a positive progress, back closes and
		// refreshes instead of walking history. In the plain case it goes back one page and
		// restores the title given as an argument, because onReceivedTitle may have replaced it.
		// With no history left, the dialog simply closes.
		if (webView.canGoBack()) {
			if (loadProgress > 0.0F) {
				closeAndRefreshBookFragment();
			} else {
				webView.goBack();
				titleView.setText(titleText);
			}
		} else {
			dismiss();
		}
	}

	/**
	 * 初始化各控件
	 */
	private void bindViews(View view) {
		commentFrame = (FrameLayout) view.findViewById(R.id.frame_comment);
		commentLayout = (LinearLayout) view.findViewById(R.id.ll_comment);
		commentText = (EditText) view.findViewById(R.id.tv_comment_text);
		commentButton = (Button) view.findViewById(R.id.btn_comment);
		initToolbar(view);
		// The toolbar's navigation icon is kept but cleared, so no back arrow shows;
		// onPageFinished clears it again after each load.
		navigationIcon = toolbar.getNavigationIcon();
		toolbar.setNavigationIcon(null);
		titleView = (TextView) view.findViewById(R.id.tv_title);
		closeButton = (ImageView) view.findViewById(R.id.iv_close);
		loadingView = (RelativeLayout) view.findViewById(R.id.rl_loading);
		loadingView.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(this);

		titleView.setText(titleText);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		webView = (WebView) view.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Without a connected network the bundled 404 asset is shown instead of the requested URL.
		boolean netIsConnected = DataServiceFacade.getInstance().findConnectedNetwork(context) != null;
		webView.loadUrl(netIsConnected ? url : "file:///android_asset/404.html");
		// The same JsMxz class is exposed under two names, each as a separate instance, so scripts
		// can call either object.
		webView.addJavascriptInterface(new JsMxz(), "MXZTOMXB");
		webView.addJavascriptInterface(new JsMxz(), "LOAD");

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The overlay hides only when progress reaches 100 and reappears for any lower
				// value, so each new navigation shows it again.
				super.onProgressChanged(view, newProgress);
				//隐藏loading框
				loadingView.setVisibility(newProgress == 100 ? View.GONE
						: View.VISIBLE);
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The page title is ignored when it contains "http", which happens when a page has
				// no real title. It is also ignored when this dialog was opened with the dream
				// coin title, which then stays fixed.
				if (title.contains("http")|| context.getString(R.string.dream_coin).equals(titleText)) {
					// do nothing
				} else {
					titleView.setText(title);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				toolbar.setNavigationIcon(null);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// After a load error the 404 asset replaces the page. History is cleared a second
				// later, once that load has started, so back cannot return to the failed page.
				webView.loadUrl("file:///android_asset/404.html");
				webView.postDelayed(new Runnable() {
					@Override
					public void run() {
						webView.clearHistory();
					}
				}, 1000);
			}


			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
				// Any SSL error cancels the load, so the page is not shown.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

	}

	private void closeAndRefreshBookFragment() {
		// The fragment tagged "BookMyFragment" is looked up in the host activity and reloaded only
		// if it exists.
		dismiss();
		BookMyFragment bookMyFragment = (BookMyFragment)getActivity().getSupportFragmentManager()
				.findFragmentByTag("BookMyFragment");
		if (bookMyFragment != null)
			bookMyFragment.reloadData();
	}

	private void refreshSessionToken() {
		// The token is the device id stored for the logged-in user id, both taken fresh after a
		// login.
		userId = String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId());
		sessionToken = UserDeviceStore.getInstance().getDeviceId(context,
				String.valueOf(userId));
		// The result callbacks are intentionally empty; only the submission with userId and token
		// matters here.
		DataServiceFacade.getInstance().reportPurchaseEmpty(new PurchaseHistoryUploader.PurchaseMarker() {
			// The conversion dialog shown next reads the balance itself.
			@Override
			public void onCoinLoaded(int coinNum) {
			}

			@Override
			public void onFailure(String msg) {
			}
		}, userId, sessionToken);// 带上userId和token提交
	}


	public void loadRechargeUrl(float progress) {
		this.loadProgress = progress;
		// The progress is truncated and appended to the recharge URL, then the app version is
		// added. For example, 12.7 becomes "…" + 12, and that value is stored so handleBack later
		// closes the dialog.
		String rechargeUrl = URLS.RECHARGE_DIAMONDS_LIST + (int) progress;
		webView.loadUrl(UrlUtils.appendVersion(context, rechargeUrl));
	}

	public void showCoinConversion() {
		// When the user is logged in, the conversion dialog opens at once; otherwise a prompt is
		// shown first.
		boolean loginstatus = AppUtils2.getInstance().isLoggedIn(getActivity());
		if (loginstatus) {//已经登陆，直接进行兑换
			coinDialog = CoinToMxzDialog.newInstance();
			coinDialog.show(getFragmentManager(), "coinToMxzDialog");
		} else {
			// The must-login text is the prompt's message and login_message labels the positive
			// button.
			String title = getActivity().getResources().getString(
					R.string.must_login_channel);
			String content = getActivity().getResources().getString(
					R.string.login_message);
			String cancel = getActivity().getResources().getString(
					R.string.cancel_message);
			DialogHelper.defaultDialog(context)
					.getBuilder()
					.content(title)
					.positiveText(content)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction which) {
							Intent intentlogin = new Intent(getActivity(),
									LoginNewActivity.class);
							// The login activity is started from this fragment, so its result
							// comes back to this fragment's onActivityResult under REQUEST_LOGIN.
							startActivityForResult(intentlogin, REQUEST_LOGIN);
							getActivity().overridePendingTransition(
									R.anim.anim_login_up, 0);

						}
					}).negativeText(cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog dialog,
								DialogAction which) {
							dialog.dismiss();

						}
					}).show();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for REQUEST_LOGIN is handled; any other code just reaches super.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_LOGIN://mxz兑换入口
				refreshSessionToken();
				showCoinConversion();
				// The host activity is told about the login according to its type: a
				// DreamMoneyActivity gets onRegisterSuccess and a MainManageActivity refreshes its
				// book fragment.
				if (context instanceof DreamMoneyActivity) {
					((DreamMoneyActivity) context).onRegisterSuccess();
				} else if (context instanceof MainManageActivity) {
					((MainManageActivity) context).refreshBookMyFragment();
				}
				break;
			}
			break;

		}
		// Super is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the release of the back key is handled and consumed; the press and all other keys
		// return false and pass on.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			handleBack();
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The activity is stored here because the JS bridge and the dialogs need an Activity and
		// not just a Context.
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window flags are set before super and before inflation so that they apply to the
		// dialog window the WebView draws into.
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_web_layout, container, false);
		addContentView(view);
		// Arguments must be read before bindViews, because it uses titleText and url.
		readArguments();
		bindViews(view);
		// The superclass's rootView is returned; addContentView has placed the inflated layout
		// inside it.
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// An empty page is loaded before destroy, and both happen before super tears down the
		// views.
		webView.loadUrl("");
		webView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		// Only the close icon is handled; it dismisses and reloads the book fragment, whatever the
		// web history holds.
		switch (view.getId()) {
		case R.id.iv_close:
			closeAndRefreshBookFragment();
			break;
		}
	}

	/**
	 * Object exposed to page script; its methods run on a WebView background thread.
	 */
	public class JsMxz {
		/**
		 * Hops to the UI thread through the host activity, because showCoinConversion touches
		 * fragments and dialogs.
		 */
		@JavascriptInterface
		public void mxzToMxb() {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCoinConversion();
				}
			});
		}

		/**
		 * Reloads the original URL from page script on the UI thread.
		 */
		@JavascriptInterface
		public void reload() {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Connectivity is checked again, so a reload with no network shows the 404
					// asset; history is cleared a second later so back skips earlier pages.
					boolean netIsConnected = DataServiceFacade.getInstance().findConnectedNetwork(context) != null;
					webView.loadUrl(netIsConnected ? url : "file:///android_asset/404.html");
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							webView.clearHistory();
						}
					}, 1000);

				}
			});
		}

	}

}
