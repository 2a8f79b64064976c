/*
 * Hosts a web page for redeeming coupons or channel codes and connects it to native actions
 * through JavaScript bridge objects. onCreate reads the exchange type and coin count from the
 * intent, builds the page URL from the logged-in user id and device id, configures and loads the
 * WebView, then registers the bridges. The page's exchangeCoupons call records an activation and
 * queues a download for each returned book, keeping their GUIDs in guids, which the later download
 * call walks before opening the main screen. A channel exchange (type 1) asks a logged-out user to
 * log in, and a successful login rebuilds the URL and reloads with history cleared. Telephone
 * links, http(s) links to other hosts and load errors are routed away from the page.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.ViewSnapshotCache;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.RequestHeaders;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeCouponsActivity extends ToolbarActivity implements
		View.OnClickListener {

	private WebView webView;
	/**
	 * Built by buildUrl and rebuilt after a successful login; its host is the home host that
	 * shouldOverrideUrlLoading compares link targets against, and reload() loads it again.
	 */
	private String url = "";
	private int userId = 0;
	private String deviceId;
	/**
	 * GUIDs of the books queued by the most recent exchangeCoupons call; that call replaces the
	 * list rather than appending, and download() reads it.
	 */
	private ArrayList<String> guids = new ArrayList<>();
	private Map<String, String> headers;
	private RelativeLayout loadingView;
	/**
	 * Coins to announce after the first complete page load; set back to 0 once shown, so later
	 * loads do not repeat the dialog.
	 */
	private int coinNum;
	/**
	 * Set to 1 only by a successful login reload; onPageFinished then clears history and resets it
	 * to 0, so back cannot return to the page seen before login.
	 */
	private int needsHistoryClear;
	
	/**
	 * 连续点击时间记录
	 */
	private long lastClickTime = 0;
	
	/**
	 * 兑换途径类型：0．券兑换；1．渠道兑换
	 */
	private int type = 0;

	/**
	 * Identifies the login screen's result in onActivityResult.
	 */
	private final int loginRequestCode = 2;

	@Override
	public void onClick(View v) {
		// A click within 800 ms of the last accepted one is ignored; clicks at 1000 ms and 1500 ms
		// give 500 < 800, so the second returns without updating the timestamp, and the window
		// keeps running from the accepted click.
		if (System.currentTimeMillis() - lastClickTime < 800) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_coupons_layout);
		// readIntentExtras must run before loadUserInfo because buildUrl branches on type, and
		// initViews must run before registerJsInterfaces because it assigns webView.
		readIntentExtras();
		loadUserInfo();
		initViews();
		registerJsInterfaces();
	}

	private void openMainActivity() {
		// Finishing after the start keeps this screen out of the back stack.
		Intent intent = new Intent(this, MainManageActivity.class);
		intent.putExtra("Message", false);
		startActivity(intent);
		finish();
	}

	/**
	 * 读取Intent对象传递的数据
	 */
	private void readIntentExtras() {
		Intent data = getIntent();
		// A missing extra defaults to 0, the coupon exchange; a type other than 0 or 1 matches
		// neither branch in buildUrl or updateTitle, so url keeps its initial value and the title
		// stays unchanged.
		type = data.getIntExtra("type", 0);
		coinNum = data.getIntExtra("coinNum", 0);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void registerJsInterfaces() {
		// The @JavascriptInterface methods of each object become callable from page script under
		// the given name; they run on a WebView background thread, which is why the reload and
		// dialog paths post to the UI thread.
		webView.addJavascriptInterface(new JSEXCHANGE(), "EXCHANGE");
		webView.addJavascriptInterface(new JSCOIN(), "COIN");
		webView.addJavascriptInterface(new JSDOWNLOAD(), "DOWNLOAD");
		webView.addJavascriptInterface(new JSSCAN(), "SCAN");
		webView.addJavascriptInterface(new JSEXCHANGE(), "LOAD");
		//使用addJavascriptInterface与js进行通信，实现web页面回调
		webView.setWebChromeClient(new ExchangeChromeClient());
		webView.setWebViewClient(new ExchangeWebViewClient());
	}

	/**
	 * 加载用户登录数据
	 */
	private void loadUserInfo() {
		userId = DatabaseHelper.getInstance(this).getLoginUserId();
		// The device id is looked up by the user id as a string, so both lookups must run before
		// buildUrl uses them.
		deviceId = UserDeviceStore.getInstance().getDeviceId(this,
				String.valueOf(userId));
		buildUrl();
		headers = RequestHeaders.buildRequestHeaders();
	}

	private void buildUrl() {
		if (type == 0) {
			// For example, type 0 with user 42 and device d gives USER_COUPON_URL followed by
			// "&user_id=42&device_id=d&os_type=android".
			url = URLS.USER_COUPON_URL + "&user_id=" + userId + "&device_id="
					+ deviceId + "&os_type=android";
		} else if (type == 1) {
			// checkLogin only shows a dialog and does not block, so the URL below is built and
			// loaded with the current user id; onActivityResult rebuilds it after a successful
			// login.
			checkLogin();
			url = URLS.USER_CHANNEL_URL + "&user_id=" + userId + "&device_id="
					+ deviceId + "&os_type=android";
		}
	}

	private void initViews() {
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});

		loadingView = (RelativeLayout) findViewById(R.id.rl_loading);
		// Shown until page progress reaches 100 in ExchangeChromeClient.
		loadingView.setVisibility(View.VISIBLE);
		updateTitle();
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);// 开启DOM（spa）
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// Runs before loadUrl so the chosen cache mode applies to this first load.
		configureCache();
		webView.loadUrl(url, headers);
	}

	/**
	 * 检查登录结果
	 */
	private void checkLogin() {
		if (!AppUtils2.getInstance().isLoggedIn(this)) {
			final MaterialDialog
					dialog = DialogHelper.defaultDialog(this);
			// The dialog cannot be dismissed without a choice: confirm opens login for a result,
			// and cancel closes this screen.
			dialog.setCancelable(false);
			dialog.setContent(R.string.must_login_channel);
			dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
			dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							ExchangeCouponsActivity.this,
							LoginNewActivity.class);
					intent.putExtra("type", 1);
					// A cancelled login comes back as RESULT_CANCELED, and onActivityResult calls
					// checkLogin again, showing this dialog again while the user is still logged
					// out.
					startActivityForResult(intent, loginRequestCode);
					overridePendingTransition(R.anim.anim_login_up, 0);
					dialog.dismiss();
				}
			});
			dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
			dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					ExchangeCouponsActivity.this.finish();
				}
			});
			dialog.show();
		}
	}

	private void updateTitle() {
		if (type == 0) {
			toolbar.setTitle(getString(R.string.use_coupons));
		} else if (type == 1) {
			toolbar.setTitle(getString(R.string.exchange_channel));
		}
	}

	private void configureCache() {
		if (DataServiceFacade.getInstance()
				.findConnectedNetwork(ExchangeCouponsActivity.this) == null) {
			// With no connected network, a cached copy of the page is served when one exists
			// instead of the load failing outright.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
	}

	private class ExchangeChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Any progress below 100 shows the overlay again, so every new load displays it until
			// that load completes.
			if (newProgress == 100) {
				loadingView.setVisibility(View.GONE);
				if (coinNum > 0) {
					new GatherGoldDialog(ExchangeCouponsActivity.this,
							getString(R.string.feedback_acquire_coins, coinNum)).show();
					coinNum = 0;
				}
			} else {
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	private class ExchangeWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the link itself after handing it to
			// the system as ACTION_VIEW.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				return true;
			}
			Uri target = Uri.parse(url);
			// An http or https link whose host differs, ignoring case, from the host of url opens
			// in an external app; same-host links, other schemes, or a url with no host fall
			// through to default WebView handling.
			String home = Uri.parse(ExchangeCouponsActivity.this.url).getHost();
			if (("http".equalsIgnoreCase(target.getScheme()) || "https".equalsIgnoreCase(target.getScheme()))
					&& home != null && !home.equalsIgnoreCase(target.getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, target));
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// 加载本地无网的url，避免弱网时显示网络未连接的默认网页
			webView.loadUrl("file:///android_asset/404.html");
			// Clearing history one second later lets it run after the asset load has started, so
			// back navigation does not step back to the failing URL.
			webView.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					webView.clearHistory();
				}
			}, 1000);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (needsHistoryClear == 1) {
				webView.clearHistory();
				needsHistoryClear = 0;
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			/** 证书无效时取消加载 **/
			handler.cancel();
		}
	}

	public class JSCOIN {

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void getCoin(String string) {
			// Each bridge method first checks for a connected network and, with none, shows a
			// toast and returns without acting.
			if (DataServiceFacade.getInstance()
					.findConnectedNetwork(ExchangeCouponsActivity.this) == null) {
				AppUtils2.getInstance().showCustomToast(
						ExchangeCouponsActivity.this,
						getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
				return;
			}
			// The result is set before the delayed finish, so the calling screen receives
			// RESULT_OK about two seconds later.
			setResult(RESULT_OK);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					finish();
				}
			}, 2000);
		}
	}

	public class JSEXCHANGE {

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void exchangeCoupons(String jsonArray) {
			// The payload is decoded before JSON parsing; each element is re-parsed from its
			// string form into a JSONObject and converted to a Book.
			jsonArray = ResponseDecoder.decode(jsonArray);
			if (DataServiceFacade.getInstance()
					.findConnectedNetwork(ExchangeCouponsActivity.this) == null) {
				AppUtils2.getInstance().showCustomToast(
						ExchangeCouponsActivity.this,
						getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
				return;
			}
			// Replaced so it holds only this call's books; a JSONException stops the loop, leaving
			// the elements before it saved, queued and recorded.
			guids = new ArrayList<>();
			try {
				JSONArray array = new JSONArray(jsonArray);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = new JSONObject(
							String.valueOf(array.get(i)));
					Book book = BookConverter
							.toBook(AppUtils.getInstance()
									.parseStoreBook(object));
					
					BookActivation bookActivation = new BookActivation();
					bookActivation.setDeviceID(deviceId);
					bookActivation.setBookGUID(book.getGUID());
					// Each book gets an activation record with state 0 for this user and device,
					// saved before its download is queued.
					bookActivation.setActivatState(0);
					bookActivation.setUserID(userId);
					BookActivationStore.getInstance().saveActivation(
							ExchangeCouponsActivity.this, bookActivation);
					guids.add(book.getGUID());
					DownloadManager2.getInstance(ExchangeCouponsActivity.this)
							.addBook(book);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void reload() {
			// loadUrl must run on the UI thread, while bridge calls arrive on a background thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(url, headers);
					webView.postDelayed(new Runnable() {
						@Override
						public void run()
						{
							webView.clearHistory();
						}
					}, 1000);
				}
			});
		}
	}

	public class JSSCAN {

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void goToScan() {
			if (DataServiceFacade.getInstance()
					.findConnectedNetwork(ExchangeCouponsActivity.this) == null) {
				AppUtils2.getInstance().showCustomToast(
						ExchangeCouponsActivity.this,
						getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
				return;
			}
			Intent intent = new Intent(ExchangeCouponsActivity.this,
					ScanActivity.class);
			ViewSnapshotCache.getInstance().attachSnapshot(intent, findViewById(android.R.id.content));
			startActivity(intent);
		}
	}

	public class JSDOWNLOAD {

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void download() {
			if (DataServiceFacade.getInstance()
					.findConnectedNetwork(ExchangeCouponsActivity.this) == null) {
				AppUtils2.getInstance().showCustomToast(
						ExchangeCouponsActivity.this,
						getString(R.string.share_network_error_message), Toast.LENGTH_SHORT);
				return;
			}
			// With too little disk space, the notice is shown on the UI thread and the method
			// returns with the queue untouched.
			if (FileUtils.isOutOfDiskSpace()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogHelper.defaultDialog(
								ExchangeCouponsActivity.this).getBuilder()
								.content(R.string.out_of_disk_space).positiveText(getResources().getString(R.string.i_see))
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog materialDialog, DialogAction action) {
										materialDialog.dismiss();
									}
								}).show();
					}
				});
				return;
			}
			// Each GUID from the last exchange is passed to removeBookFromQueue with false before
			// the main screen opens.
			for (String guid : guids) {
				DownloadManager2.getInstance(ExchangeCouponsActivity.this)
						.removeBookFromQueue(guid, false);
			}
			openMainActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only login results are acted on: a cancel re-checks login, and success on a channel
		// exchange rebuilds the URL with the freshly logged-in user id, marks history for
		// clearing, and reloads.
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == loginRequestCode) {
				checkLogin();
			}
		} else if (resultCode == RESULT_OK && requestCode == loginRequestCode) {
			if (type == 1) {
				url = URLS.USER_CHANNEL_URL + "&user_id="
						+ DatabaseHelper.getInstance(this).getLoginUserId()
						+ "&device_id=" + deviceId + "&os_type=android";
				needsHistoryClear = 1;
				webView.loadUrl(url, headers);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack()
	{
		// Back steps through the page's own history first; only when none is left does the screen
		// close, first opening the main screen if the startMainActivity extra is true.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			if (getIntent().getBooleanExtra("startMainActivity", false)) {
				startActivity(new Intent(ExchangeCouponsActivity.this, MainManageActivity.class));
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		webView.loadUrl("");
		webView.destroy();
		super.onDestroy();
	}
}
