package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Advertising;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.StatusBarUtil;
import com.syviria.dreambook.util.network.DataServiceFacade;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class WebsiteViewPhysicalBookDialog extends Dialog implements View.OnClickListener {

    private WebView webView = null;
    private ProgressBar progressBar = null;
    private ImageView closeButton;
    /**
     * Set when the in-page back button goes back in history; onPageFinished then shows the close
     * button.
     */
    private boolean closeAfterLoad = false;
    private String url = null;
    private Context context = null;

    private final int loadingMode = 1;

    /**
     * Chosen at construction. When true, onCreate fetches ads after the views exist.
     */
    private boolean loadAdvertising = false;
    private LinearLayout advertisingLayout = null;
    private TextView advertisingTitleView = null;
    private TextView advertisingIntroView = null;
    private ImageView advertisingIconView = null;

    private long lastClickTime = 0;

    public WebsiteViewPhysicalBookDialog(Context context, String url, boolean loadAdvertising) {
        super(context, R.style.Dialog_Transparent);
        this.context = context;
        this.url = url;
        this.loadAdvertising = loadAdvertising;
        // Hardware acceleration is requested on the window, which WebView video and animation
        // content depend on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The back key stays enabled but goes to the overridden onBackPressed; outside touches
        // never close the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        progressBar = (ProgressBar) findViewById(R.id.website_progress);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
        this.addJsBridge();
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new PageWebViewClient());

        advertisingLayout = (LinearLayout) findViewById(R.id.ll_advertising_parent);
        advertisingTitleView = (TextView) findViewById(R.id.tv_advertising_title);
        advertisingIntroView = (TextView) findViewById(R.id.tv_advertising_intro);
        advertisingIconView = (ImageView) findViewById(R.id.iv_advertising_icon);
        advertisingLayout.setOnClickListener(this);
        // The banner stays hidden until the handler receives at least one ad.
        advertisingLayout.setVisibility(View.GONE);
    }

    private void addJsBridge() {
        // Exposes JSNotify to page scripts as the global "LOAD"; only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(new JSNotify(), "LOAD");
    }

    private void loadAdvertisement() {
        // With no connected network no thread starts and the banner stays hidden. The thread
        // writes the advertisings field and then signals the handler, which reads that field on
        // its own thread.
        if (DataServiceFacade.getInstance().findConnectedNetwork(this.context) != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    advertisings = DataServiceFacade.getInstance().getAdvertisings();
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {

        /**
         * Gives the WebView an empty full-size frame to show while a video is loading.
         */
        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout frameLayout = new FrameLayout(WebsiteViewPhysicalBookDialog.this.context);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is hidden. Any lower value shows it again and sets it, so a new page
            // at 40 shows the bar at 40.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }
    }


    private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            if (closeAfterLoad) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Replaces the failed page with the bundled 404 asset. The history is cleared a second
            // later, so back then closes the dialog instead of returning to earlier pages.
            WebsiteViewPhysicalBookDialog.this.webView.loadUrl("file:///android_asset/404.html");
            WebsiteViewPhysicalBookDialog.this.webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebsiteViewPhysicalBookDialog.this.webView.clearHistory();
                }
            }, 1 * 1000);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every SSL error cancels the load; the page never continues past a certificate
            // problem.
            sslErrorHandler.cancel();
        }
    }


    /**
     * Bridge calls arrive off the UI thread, so reload() moves to it through the Activity. That
     * cast requires the context to be an Activity. It reloads the stored URL and clears the
     * history 1 s later.
     */
    public class JSNotify {

        @JavascriptInterface
        public void reload() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1 * 1000);
                }
            });
        }
    }

    /**
     * Destroys the WebView before dismissing, so nothing may touch webView after this call.
     */
    private void releaseWebView() {
        webView.loadUrl("");
        webView.destroy();
        if (WebsiteViewPhysicalBookDialog.this.isShowing()) {
            WebsiteViewPhysicalBookDialog.this.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            releaseWebView();
        }
    }


    private List<Advertising> advertisings = null;
    private FinalBitmap bitmapLoader = null;
    private MXRConstant.AD_TYPE adType = MXRConstant.AD_TYPE.UN_KNOW;
    private String adLink = null;

    /**
     * Created without a Looper, so it runs on the thread that built the dialog. Only message 1 is
     * handled, and only the first ad is shown, even when more are returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (advertisings != null && advertisings.size() > 0) {
                        advertisingLayout.setVisibility(View.VISIBLE);
                        Advertising ad = advertisings.get(0);
                        advertisingTitleView.setText(ad.getAdvertisingTitle());
                        advertisingIntroView.setText(ad.getAdvertisingIntroduction());
                        adLink = ad.getAdvertisingLinkData();
                        // The background image is loaded into the banner layout and the icon into
                        // its own view, both through encoded URLs.
                        bitmapLoader.display(advertisingLayout, AppUtils2.getInstance().encodeUrl(ad.getAdvertisingBackground()));
                        bitmapLoader.display(advertisingIconView, AppUtils2.getInstance().encodeUrl(ad.getAdvertisingIcon()));
                        adType = ad.getAdvertisingType();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Same 800 ms debounce as the other dialogs; the timestamp updates before the null check.
        if(System.currentTimeMillis() - lastClickTime < 800){
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if(view == null){
            return;
        }

        switch (view.getId()) {
            case R.id.iv_close:
                releaseWebView();
                break;
            case R.id.iv_back:
                if (webView.canGoBack()) {
                    // Going back marks the dialog so the next finished page reveals the close
                    // button.
                    closeAfterLoad = true;
                    webView.goBack();
                } else {
                    releaseWebView();
                }
                break;
            case R.id.ll_advertising_parent:
                if (!TextUtils.isEmpty(adLink)) {
                    // WEBSITE and UN_KNOW links open inside this WebView. APP links fire an
                    // ACTION_VIEW intent. The break inside try skips the log on success;
                    // ActivityNotFoundException logs its own message and any other exception logs
                    // the generic one.
                    switch (adType) {
                        case WEBSITE:
                        case UN_KNOW:
                            webView.loadUrl(AppUtils2.getInstance().encodeUrl(adLink));
                            break;
                        case APP:
                            String errorMessage = "WebsiteViewPhysicalBookDialog Exception error.";
                            try {
                                final Uri uri = Uri.parse(adLink);
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                                break;
                            } catch (ActivityNotFoundException e) {
                                errorMessage = "WebsiteViewPhysicalBookDialog ActivityNotFoundException error.";
                            } catch (Exception e) {
                                ;
                            }
                            Log.e("DreamBook", errorMessage);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_website_physical_book_layout);
        // The status bar is colored through the context cast to Activity, the same cast JSNotify
        // relies on.
        StatusBarUtil.setStatusBarColor4((Activity) context, context.getResources().getColor(R.color.colorPrimary), 0);
        // bitmapLoader must be set before loadAdvertisement, because the handler uses it to show
        // the ad images.
        bitmapLoader = ((MainApplication) context.getApplicationContext()).getBitmapLoader();
        initViews();
        if (loadAdvertising) {
            loadAdvertisement();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
