/*
 * Shows a web page inside a dialog, with a progress bar and a close button. The constructor stores
 * the URL and sets up the window, then onCreate inflates the layout and initViews configures the
 * WebView, loads the URL and attaches the JavaScript bridge and clients. Back presses and the back
 * key walk the WebView history first and dismiss only when no history is left; dismissal destroys
 * the WebView. A load error swaps in a bundled error page, and scripts in the page can call the
 * bridge to reload the original URL; both paths clear history afterwards so that back then closes
 * the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syviria.dreambook.R;

public class EarnMoneyExplainDialog extends BaseDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
	
    private Context context;
    /**
     * Time of the last accepted click, used by onClick to ignore repeated taps within 800 ms.
     */
    private long lastClickTime = 0L;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * URL loaded at start and again by the JavaScript reload call.
     */
    private String pageUrl = "";
    
    private ImageView closeButton;
    
	public EarnMoneyExplainDialog(Context context,String pageUrl) {
		super(context);
		this.context = context;
		this.pageUrl = pageUrl;
      	// Window flags and the no-title feature are set here, before onCreate calls
      	// setContentView, because a window feature must be requested before content is added.
      	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not dismiss it, so it closes only through the close button
        // or the back key.
        setCanceledOnTouchOutside(false);
	}
	
	private void initViews() {
		closeButton = (ImageView) findViewById(R.id.iv_close);
		progressBar=(ProgressBar)findViewById(R.id.website_progress);
		//加载网页
		webView=(WebView) findViewById(R.id.webView);
		//support javascript
	    webView.getSettings().setJavaScriptEnabled(true);
		
		//scalable with slide and amplification
	    webView.getSettings().setBuiltInZoomControls(true);
	    // Pages that use localStorage or sessionStorage need DOM storage enabled.
	    webView.getSettings().setDomStorageEnabled(true);
	    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	    //自适应屏幕
	    webView.getSettings().setUseWideViewPort(true);
	    // Together with the wide viewport, this opens the page zoomed out so its full width fits
	    // the dialog.
	    webView.getSettings().setLoadWithOverviewMode(true);
	    
	    webView.loadUrl(pageUrl);
	    // Scripts in the page reach the JSNotify instance as the global object LOAD, for example
	    // LOAD.reload().
	    registerJsBridge();
	    webView.setWebChromeClient(new ProgressWebChromeClient());
	    webView.setWebViewClient(new PageWebViewClient());
	    closeButton.setOnClickListener(this);
		setOnDismissListener(this);
	}
	
	private void registerJsBridge() {
		webView.addJavascriptInterface(new JSNotify(), "LOAD");
	}
	
	public class JSNotify{
		/**
		 * Bridge methods are called on a WebView background thread, so reload hops to the UI
		 * thread; this requires context to be an Activity, or the cast fails.
		 */
		@JavascriptInterface
		public void reload(){
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(pageUrl);
					// History is cleared one second after the reload starts, so a later back press
					// finds no earlier entries and dismisses the dialog.
					webView.postDelayed(new Runnable() {
						public void run() {
							webView.clearHistory();
						}
					}, 1000);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first steps through the pages visited inside the WebView and closes the dialog only
		// on the first page.
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			dismiss();
		}
	}
	
	@Override
	public void onClick(View view) {
        // Taps less than 800 ms after the last accepted one are dropped, for example a second tap
        // at 1500 ms after one at 1000 ms; only accepted taps move lastClickTime.
        if(System.currentTimeMillis()-lastClickTime<800){
            return;
        }
        lastClickTime = System.currentTimeMillis();
		if(view == null)return;
		int id=view.getId();
		switch (id) {
		 	case R.id.iv_back: 
		 		if(webView.canGoBack()){
					webView.goBack();
				}
		 	break;
		 	case R.id.iv_close: 
		 		dismiss();
		 	break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_earn_money_explain);
		initViews();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		webView.loadUrl("");
		// After dismissal the WebView is destroyed, so it must not be used again by this instance.
		webView.destroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key gets the same history-then-dismiss handling as onBackPressed; false is
        // returned for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(webView.canGoBack()){
                webView.goBack();
            }else{
            	dismiss();
            }
        }
        return false;
    }
	
	private class ProgressWebChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// At 100 the bar is hidden; any lower value, such as 10 on a later page load, shows
			// the bar again and sets its progress.
			if(newProgress==100){
				progressBar.setVisibility(View.GONE);
			}else{
				if(progressBar.getVisibility() == View.GONE){
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
			}
		}
	}
	
	private class PageWebViewClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The close button is made visible after every finished page load.
			if(view.canGoBack()){
				closeButton.setVisibility(View.VISIBLE);
			}else{
				closeButton.setVisibility(View.VISIBLE);
			}
		}

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the bundled error page from the app assets replaces the failed page,
            // and history is cleared a second later so back does not return to the failed URL.
            webView.loadUrl("file:///android_asset/404.html");
            webView.postDelayed(new Runnable() {  
                @Override  
                public void run() {  
                	webView.clearHistory();
                }  
            }, 1000);
        }
        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load instead of proceeding with the page.
            handler.cancel();
        }
	}
}
