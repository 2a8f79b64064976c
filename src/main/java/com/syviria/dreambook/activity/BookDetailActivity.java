/*
 * Shows one book's details and drives its download button. onCreate reads the book GUID from the
 * intent and registers this activity as a download listener and observer. loadData then fetches
 * the detail JSON while a worker thread waits, and copies it into the shared storeBook. Back on
 * the UI thread, it syncs the load state from the local database, starts a file-list refresh and
 * redraws the views. Download callbacks update storeBook and post message 9 or 1003 to a handler,
 * which redraws the progress bar. A click on the bar branches on the database load state to open,
 * continue, pause, update or route to the scan screen.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookCollection;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.ExperienceManager;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.NewDownloadListFetcher;
import com.syviria.dreambook.util.ObserverHub;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.BookOpenManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreambook.view.widget.TextProgressBar;
import com.syviria.dreambook.util.JsonUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 书籍详情(下载页面)
 */
public class BookDetailActivity extends ToolbarActivity implements OnClickListener, IDownloadListener, ObserverHub.Observer, BookDetailFetcher.BookDetailCallback {

	/**
	 * One control that both shows download progress and, through onClick, acts as the
	 * open/download/pause button. showPurchaseOrDownload clicks it programmatically.
	 */
	private TextProgressBar downloadProgressBar;
	private ImageView coverImage;
	private TextView bookNameView, bookContentView, loadFailedText;
	private View shareView;
	private LinearLayout loadFailedLayout;
	private RelativeLayout loadingLayout;

	private Bitmap bitmap;
	/**
	 * Latest file-list text from NewDownloadListFetcher. Its success callback writes it, and the
	 * refreshBookFiles worker reads it, saving or merging it only when it is non-empty.
	 */
	private String updateContent = "";

	/**
	 * Notified by the refreshBookFiles worker once stored book info exists and a file list was
	 * used.
	 */
	private final Object updateLock = new Object();
	/**
	 * That worker then blocks on waitLock until onDestroy sets waitReleased and notifies. The flag
	 * covers both spurious wakeups and a notify that lands before the wait starts.
	 */
	private final Object waitLock = new Object();
	private boolean waitReleased;

	/**
	 * retryCount counts taps on the load-failed text. downloadSourceType comes from the intent and
	 * is recorded on the pending BookCollection.
	 */
	private int retryCount, downloadSourceType;
	/**
	 * loadFailed is set by the request callbacks, then read and reset on the UI thread after the
	 * latch releases. isPurchased is read once in initData.
	 */
	private boolean loadFailed, isPurchased;
	/**
	 * Clicks within 800 ms of the previous accepted click are ignored by onClick.
	 */
	private long lastClickTime;
	/**
	 * Holds the activity only through a SoftReference, so queued messages don't keep it strongly
	 * reachable. Once the referent is cleared, messages are dropped.
	 */
	private static class MessageHandler extends Handler{
        private SoftReference<Activity> activityRef = null;
        public MessageHandler(Activity activity){
            activityRef = new SoftReference<Activity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null){
                // The cast relies on the handler having been built with a BookDetailActivity, as
                // initData does.
                BookDetailActivity activity = (BookDetailActivity) activityRef.get();
                activity.onHandlerMessage(msg);
			}
        }
    };

	/**
	 * Created in initData and nulled in onDestroy. Every sender checks for null first, so late
	 * download callbacks post nothing.
	 */
	private MessageHandler handler = null;
	/**
	 * Starts as the intent extra and is overwritten by the bookGUID in the detail response.
	 */
	private String bookGuid;

	private FinalBitmap bitmapLoader;
	private StoreBook storeBook;
	private Book book;

	/**
	 * Filled from bookCommentCount in the detail response and exposed through getCommentCount.
	 */
	private int commentCount = 0;

	/**
	 * Set by a progress-bar click or by the first 1003 message. It gates message 9 in
	 * onDownloadSuccessful and onUpdateQueueView.
	 */
	private boolean pendingDownload = false;

	/**
	 * The single dialog this activity tracks. dismissDialog closes and clears it before a cover
	 * dialog replaces it.
	 */
	private Dialog dialog;

	/**
	 * Cached result of loadCoverBitmap. Once found, later calls reuse it without another cache
	 * lookup.
	 */
	private Bitmap coverBitmap;

	/**
	 * Asks before re-downloading a book. It does nothing when no connected network is found. On
	 * confirm it reloads the row, clears its status and update flags, deletes its files and
	 * restarts the download with the given type.
	 */
	private void showUpdateDialog(final int downloadType) {
		if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
			return;
		}
		final MaterialDialog updateDialog = DialogHelper.defaultDialog(this);
		updateDialog.setContent(R.string.book_update);
		updateDialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.confirm_message));
		
		updateDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Reloaded by bookGuid. The dialog is opened only from the -2 branch of onClick,
				// which already found a row for this GUID.
				Book book = DatabaseHelper.getInstance(BookDetailActivity.this).getBookByGuid(bookGuid);
            	BookStatusManager.getInstance(BookDetailActivity.this).removeBook(book.getGUID());
            	book.setIsNeedUpdate(false);
            	
            	BookOpenManager.getInstance().setBookUpdateState(BookDetailActivity.this, bookGuid, 0);
            	
                // deleteBookFiles gets true when the book is in state 3 or at 100 percent or more.
                // For example, state 2 at 40 percent passes false, while state 3 passes true.
                if (book.getLoadState() != 3
                        && !(book.getDownloadPercent() >= 100)) {
					DownloadManager2.getInstance(BookDetailActivity.this).deleteBookFiles(book.getGUID(), false);
				} else {
					DownloadManager2.getInstance(BookDetailActivity.this).deleteBookFiles(book.getGUID(), true);
				}
                DownloadManager2.getInstance(BookDetailActivity.this).startBookDownload(book, false, downloadType);

                updateDialog.dismiss();
            }
            
        });
		updateDialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.cancel_message));
		updateDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
            
        });
		updateDialog.show();

	}

	/**
	 * Handles messages from the download callbacks. Message 9 comes from onDownloadSuccessful and
	 * onUpdateQueueView, and 1003 comes with each progress update. Both redraw the bar from
	 * storeBook.
	 */
	private void onHandlerMessage(Message inputMessage){
		
    	switch (inputMessage.what) {
    		case 9:{
    			updateProgressState();

    			// bit 1 of the shelf type marks a book that belongs on the shelf
    			if(book != null && (book.getShelfType()&1) != 0){
    				AppUtils.getInstance().saveAddShelfFlag(this, true, bookGuid);
    			}

    			break;
    		}
    		case 1003:{
    			updateProgressState();
	    		// pendingDownload may already be true from a progress-bar click. In that case only
	    		// the redraw above runs and the flag isn't saved here.
	    		if(!pendingDownload){
					try {
						pendingDownload = true;
						AppUtils.getInstance().saveAddShelfFlag(this, true, bookGuid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
	    		break;
	    	}
    	}
    }

	private void openBook(final Book book) {
		AppUtils.getInstance().openBookWithCheck(book, this);
	}

	/**
	 * Passes the GUID to DownloadManager2.deleteBook with true and 1. immediately is true only
	 * from the state-4 branch when nothing has been downloaded yet.
	 */
	private void downloadBook(final Book book, boolean immediately) {
		DownloadManager2.getInstance(this).deleteBook(book.getGUID(), true, 1, immediately);
	}

	/**
	 * Queues a Volley GET for bookGuid's detail. The latch is counted down on the error callback
	 * and on both success paths, so the waiting loadData worker wakes in each case. On success,
	 * the Body field is decoded, parsed and copied field by field into storeBook. book is then
	 * rebuilt from it, and showPurchaseOrDownload runs.
	 */
	private void fetchBookDetail(final CountDownLatch latch) {
		MxrJsonRequest jsonObjectRequest = new MxrJsonRequest(Method.GET, URLS.GET_BOOK_DETAIL + this.bookGuid, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if(ResponseChecker.hasError(response)){
							if (latch != null) {
								latch.countDown();
							}
							loadFailed = true;
						}else{
							if(latch != null){
								latch.countDown();
							}
						
							// An empty or missing Body is handled like a missing book: a toast,
							// then finish.
							String encodeJSONObjectToString = response.optString("Body");
							if (TextUtils.isEmpty(encodeJSONObjectToString)) {
								Toast.makeText(BookDetailActivity.this, getString(R.string.book_missing), 
										Toast.LENGTH_SHORT).show();
								finish();
								return;
							}
							String realJSONObjectToString = ResponseDecoder.decode(encodeJSONObjectToString);

							try {
								JSONObject bookDetail = new JSONObject(realJSONObjectToString);
								commentCount = bookDetail.optInt("bookCommentCount");

								// bookGuid is replaced by the response's bookGUID, so later
								// requests, listeners and comparisons use that value.
								bookGuid = JsonUtils.getString(bookDetail, "bookGUID");
								storeBook.setGUID(bookGuid);
								storeBook.setBookName(JsonUtils.getString(bookDetail, "bookName"));
								storeBook.setBookDesc(JsonUtils.getString(bookDetail, "bookDESC"));
								storeBook.setBookDescOriginal(JsonUtils.getString(bookDetail, "bookDescOriginal"));
								storeBook.setBookSize(bookDetail.optLong("bookSize"));
								storeBook.setBookType(JsonUtils.getString(bookDetail, "bookType"));
								storeBook.setFileListURL(JsonUtils.getString(bookDetail, "bookFileList"));
								storeBook.setUnlockType(bookDetail.optInt("bookUnlockType", 0));
								storeBook.setCreateDate(JsonUtils.getString(bookDetail, "bookCreateTime"));
								storeBook.setCoverImagePath(JsonUtils.getString(bookDetail, "bookCoverURL"));
								// The icon key is the encoded cover URL followed by the create
								// date with special characters removed. updateViews and
								// loadCoverBitmap build the same key.
								storeBook.setBookIconRealPath(AppUtils2.getInstance().encodeUrl(storeBook.getCoverImagePath())
										+ AppUtils.getInstance().removeSpecialChars(storeBook.getCreateDate()));
								storeBook.setBookPrice(bookDetail.optDouble("bookPrice"));
								storeBook.setLockedPage(JsonUtils.getString(bookDetail, "bookLockedPage"));
								storeBook.setBookCategory(bookDetail.optInt("bookCategory"));
								storeBook.setPublisher(JsonUtils.getString(bookDetail, "bookPublisherName"));
								storeBook.setIsNeedShowPublisherInfo(bookDetail.optInt("isNeedShowPublisherInfo"));
								storeBook.setDownloadTimes(bookDetail.optInt("bookDownloadTimes"));
								storeBook.setStars(bookDetail.optInt("bookStar"));
								storeBook.setBookReadTimes(bookDetail.optInt("bookReadTimes"));
								storeBook.setBookMailUrl(JsonUtils.getString(bookDetail, "bookMailURL"));
								storeBook.setPraiseTimes(bookDetail.optInt("bookStarClickNum", 0));
								storeBook.setPressID(JsonUtils.getString(bookDetail, "bookPublisherID"));
								storeBook.setBookId(JsonUtils.getString(bookDetail, "bookId"));
								storeBook.setSerialNum(JsonUtils.getString(bookDetail, "bookSeries"));
								storeBook.setQaId(bookDetail.optInt("qaId"));
								// A value of 1 maps to true. Any other value, or an absent key
								// (default 0), maps to false.
								if (bookDetail.optInt("isFreeByScan", 0) == 1) {
									storeBook.setFreeByScan(true);
								} else {
									storeBook.setFreeByScan(false);
								}

								// refreshBookFiles reads this field's update flag, and message 9
								// reads its shelf type.
								book = BookConverter.toBook(storeBook);

								showPurchaseOrDownload();

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("error");
						if (latch != null) {
							latch.countDown();
						}
						loadFailed = true;
					}
				});

		RequestQueueManager.getInstance().add(jsonObjectRequest);
	}

	/**
	 * Shows the loading overlay. Without network, it swaps the overlay for the failure layout
	 * after 2000 ms and sends no request. Otherwise a worker thread starts the request and waits
	 * on a one-count latch, then hands the rest to the UI thread.
	 */
	private void loadData(){
        loadingLayout.setVisibility(View.VISIBLE);
        if(!AppUtils2.getInstance().hasNetwork(this)){
        	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadingLayout.setVisibility(View.GONE);
	                loadFailedLayout.setVisibility(View.VISIBLE);
				}
			}, 2000);
        	
            return;
        }
        new Thread(new Runnable() {
        	
			@Override
			public void run() {
				final CountDownLatch latch = new CountDownLatch(1);
				fetchBookDetail(latch);
				try {
					// An interrupted wait still falls through to the UI update with whatever
					// storeBook holds.
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The load state must be synced before updateViews, so the bar reflects
						// the database row rather than the fresh StoreBook.
						syncLoadState();

						refreshBookFiles();

						// Calling equals on the literal tolerates a null book type, which is what
						// storeBook holds if the request failed.
						if("105".equals(storeBook.getBookType())){
							ExperienceManager.getInstance().registerDownloadListener();
						}
						
						// loadFailed is reset here so that a later successful retry hides the
						// failure layout.
						if(loadFailed){
							loadFailedLayout.setVisibility(View.VISIBLE);
							loadFailed = false;
						}else{
							loadFailedLayout.setVisibility(View.GONE);
						}
						
						updateViews();
						loadingLayout.setVisibility(View.GONE);
					}
				});
				
			}
		}).start();
	}
	/**
	 * Reads bookGUID and download_source_type (default 0). An empty or absent GUID shows a toast
	 * and calls finish. Because finish doesn't stop onCreate, initData and loadData still run
	 * afterwards.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			bookGuid = intent.getStringExtra("bookGUID");

			downloadSourceType = intent.getIntExtra("download_source_type", 0);
		}
		if (TextUtils.isEmpty(bookGuid)) {
			Toast.makeText(BookDetailActivity.this, getString(R.string.book_missing),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Returns storeBook's percent, or 0 while storeBook is still null.
	 */
	private float getDownloadPercent(){
        float downloadPercent = 0;
        
        if(storeBook != null){
            downloadPercent = storeBook.getDownloadPercent();
        }
        
        return downloadPercent;
    }

	private void initViews(){
		shareView = findViewById(R.id.iv_share);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
		loadFailedText = (TextView) findViewById(R.id.tv_load_failed);

		downloadProgressBar = (TextProgressBar) findViewById(R.id.pb_download);

		coverImage = (ImageView) findViewById(R.id.iv_book_cover1);
		bookNameView = (TextView) findViewById(R.id.tv_book_name);
		bookContentView = (TextView) findViewById(R.id.tv_book_contents);

		// Navigation sets result 1000 before finishing. The finish override sets the same code
		// again.
		toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	setResult(1000);
				finish();
            }
            
        });
	}

	/**
	 * All six views share onClick, which debounces and then dispatches by view id.
	 */
	private void bindClickListeners(){
		coverImage.setOnClickListener(this);
		bookNameView.setOnClickListener(this);
		shareView.setOnClickListener(this);
		bookContentView.setOnClickListener(this);
		loadFailedText.setOnClickListener(this);
		downloadProgressBar.setOnClickListener(this);
	}

    /**
     * Must run after readIntentExtras, because the activation lookup uses bookGuid. It must also
     * run before loadData, which uses handler, storeBook and bitmapLoader.
     */
    private void initData(){
        DownloadManager2.getInstance(this).registerDownloadListener(this);
        ObserverHub.getInstance().addObserver(this);
        handler = new MessageHandler(this);
        
        isPurchased = BookActivationStore.getInstance().isActivated(this, bookGuid);
        
		bitmapLoader = ((MainApplication)getApplication()).getBitmapLoader();
		storeBook = new StoreBook();
    }
    
	/**
	 * Acts only when a Book is stored under .file_external_book, and removes that value
	 * afterwards, so it fires once. Unlock type 2 with book type "107" or "105", when not
	 * activated, gets a non-cancelable purchase dialog whose confirm clicks the bar. Otherwise the
	 * bar is clicked at once. Sound effects are disabled around each performClick.
	 */
	private void showPurchaseOrDownload() {

		Book book = (Book) UserLoginStore.getStoredValue(this, ".file_external_book");
        if (book==null) {
			return;
		}
		
        if((storeBook.getUnlockType() == 2) 
        		&& ("107".equals(storeBook.getBookType())||"105".equals(storeBook.getBookType()))
        		&& !isPurchased){
        	
        	DialogHelper.defaultDialog(this).getBuilder().cancelable(false).content(R.string.need_buy)
        	.positiveText(getResources().getString(R.string.buy_now))
        	.onPositive(new MaterialDialog.SingleButtonCallback() {
        	    @Override
        	    public void onClick(MaterialDialog dialog, DialogAction which) {
        	    	downloadProgressBar.setSoundEffectsEnabled(false);
					downloadProgressBar.performClick();
					downloadProgressBar.setSoundEffectsEnabled(true);
        	    }
        	}).negativeText(getResources().getString(R.string.cancel_message)).show();
        	
        }else{
        	downloadProgressBar.setSoundEffectsEnabled(false);
			downloadProgressBar.performClick();
			downloadProgressBar.setSoundEffectsEnabled(true);
        }
		
		UserLoginStore.removeStoredValue(this, ".file_external_book");
	}
	
	/**
	 * Loads the cover through FinalBitmap with the same key as bookIconRealPath. It then sets the
	 * name and the HTML-rendered original description, and redraws the bar.
	 */
	private void updateViews() {
		bitmapLoader.display(coverImage, AppUtils2.getInstance().encodeUrl(storeBook.getCoverImagePath())
		        + AppUtils.getInstance().removeSpecialChars(storeBook.getCreateDate()));

		bookNameView.setText(storeBook.getBookName());
		bookContentView.setText(Html.fromHtml(storeBook.getBookDescOriginal()));

		updateProgressState();
	}

	/**
	 * Runs on a worker thread. It first drops cached download data if book needs an update. It
	 * then fetches the file list. If no stored info exists or the book is a preview, a non-empty
	 * list is saved whole; otherwise it is merged with the stored JSON.
	 */
	private void refreshBookFiles(){
    	new Thread(new Runnable() {
			@Override
			public void run() {
				if(book != null){
					if(book.isNeedUpdate()){
						DownloadCacheManager.getInstance().removeBook(bookGuid);
					}
				}

				boolean listFetched = false;
				BookInfoStore infoStore = new BookInfoStore();
				if(!(infoStore.checkBookInfo(BookDetailActivity.this, bookGuid) && !infoStore.isPreviewBook(BookDetailActivity.this, bookGuid))){
					NewDownloadListFetcher.fetchNewDownloadList(bookGuid, new NewDownloadListFetcher.NewDownloadListCallback() {
						
						@Override
						public void onListSuccess(String response) {
							if (response != null) {
								updateContent = response;
							}
						}
						
						@Override
						public void onListFailed(VolleyError error) {
							error.printStackTrace();
						}
					}, true);
	    			
	    			// listFetched depends on updateContent being non-empty at this point,
	    			// including any text left from an earlier fetch.
	    			if(!TextUtils.isEmpty(updateContent)){
	    				listFetched = true;
	    				infoStore.saveBookInfo(BookDetailActivity.this, bookGuid, updateContent);
	    			}
				}else{
					NewDownloadListFetcher.fetchNewDownloadList(bookGuid, new NewDownloadListFetcher.NewDownloadListCallback() {
						
						@Override
						public void onListSuccess(String response) {
							if (response != null) {
								updateContent = response;
							}
						}
						
						@Override
						public void onListFailed(VolleyError error) {
							error.printStackTrace();
						}
					}, true);
	    			if(!TextUtils.isEmpty(updateContent)){
	    				listFetched = true;
	    				String bookJson = infoStore.getBookJson(BookDetailActivity.this, bookGuid);
	    				infoStore.mergeFileStates(BookDetailActivity.this, bookJson, updateContent, bookGuid);
	    			}
				}
				
				// Only when stored info exists and a list was used does the worker signal
				// updateLock and then park on waitLock until onDestroy releases it.
				if(infoStore.checkBookInfo(BookDetailActivity.this, bookGuid) && listFetched){
					// signal that the book info is ready, then block until released
	    			synchronized (updateLock) {
						updateLock.notify();
					}
	    			
	    			synchronized (waitLock) {
						try {
							while (!waitReleased) {
								waitLock.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
	    		}
			}
		}).start();
    }
    
	/**
	 * Maps storeBook's load state to the bar. States -1 and 4 show the size label at full white.
	 * States 0, 1 and 2 show the live percent in the primary colour. State 3 is full white, -2
	 * shows 0, and any other value leaves the bar unchanged.
	 */
	private void updateProgressState(){
		switch (storeBook.getLoadState()) {
		case -2:
			downloadProgressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
			downloadProgressBar.setStateType(-2);
			downloadProgressBar.setProgress(0);
			break;
		case -1:
		case 4:
			// The size is given in units of 1024 squared bytes. For example, a size of 5242880
			// passes 5.0 to the e_book_download string.
			downloadProgressBar.setText(getString(R.string.e_book_download, (float)storeBook.getBookSize()/Math.pow(1024, 2)));
			downloadProgressBar.setColors(ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white));
			downloadProgressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
			downloadProgressBar.setStateType(-1);
			downloadProgressBar.setProgress(100);
			break;
		case 0:
			downloadProgressBar.setColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.white));
			downloadProgressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
			downloadProgressBar.setStateType(0);
			downloadProgressBar.setProgress(getDownloadPercent());
			break;
		case 1:
			downloadProgressBar.setColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.white));
			downloadProgressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
			downloadProgressBar.setStateType(1);
			downloadProgressBar.setProgress(getDownloadPercent());
			break;
		case 2:
			downloadProgressBar.setColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.white));
			downloadProgressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
			downloadProgressBar.setStateType(2);
			downloadProgressBar.setProgress(getDownloadPercent());
			break;
		case 3:
			downloadProgressBar.setColors(ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white));
			downloadProgressBar.setTextSize(getResources().getDimensionPixelOffset(R.dimen.login_register_15));
			downloadProgressBar.setStateType(3);
			downloadProgressBar.setProgress(100);
			break;
		default:
			break;
		}
	}

	/**
	 * Records action 3 for this GUID, sets storeBook's SDK share type to 1, and shares using the
	 * URL built from the GUID and the cover key as the image path.
	 */
	private void shareBook() {
    	AppUtils.getInstance().recordAndRefresh(this, 3, bookGuid);

		storeBook.setSdkShareType(1);
		String publishId = ShareHelper.getInstance().buildBookstoreUrl(bookGuid);
		ShareHelper.getInstance().setPublishPending(true);
		ShareHelper.getInstance().share(this, storeBook, storeBook.getBookIconRealPath(),
		        publishId, MXRConstant.SHARE_TITLE, "");
	}

	private Bitmap loadCoverBitmap() {
		if (coverBitmap == null && !TextUtils.isEmpty(storeBook.getCoverImagePath())) {
			String url = AppUtils2.getInstance().encodeUrl(storeBook.getCoverImagePath())
					+ AppUtils.getInstance().removeSpecialChars(storeBook.getCreateDate());
			coverBitmap = bitmapLoader.getBitmapFromCache(url);
			if (coverBitmap == null) {
				int index = storeBook.getCoverImagePath().lastIndexOf("//");
				// index must be above 0 and before the last character, so a path that begins or
				// ends with "//" gets no retry.
				if (index > 0 && index < storeBook.getCoverImagePath().length() - 1) {
					String startPath = storeBook.getCoverImagePath().substring(0, index);
					String stopPath = storeBook.getCoverImagePath().substring(index + 1);
					String newUrl = AppUtils2.getInstance()
							.encodeUrl(startPath + stopPath)
							+ AppUtils.getInstance().removeSpecialChars(storeBook.getCreateDate());
					coverBitmap = bitmapLoader.getBitmapFromCache(newUrl);
				}
			}
		}
		return coverBitmap;
	}

	/**
	 * Any tracked dialog is dismissed first. The cover bitmap passed in may be null when the cache
	 * has no hit.
	 */
	private void showCoverDialog() {
		dismissDialog();
		dialog = new ImageShowDialog2(this, loadCoverBitmap(), false);
		dialog.show();
	}
	
	private void dismissDialog(){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = null;
	}
	
	/***
     * 根据之前用户已下载完的book信息 设置本地的状态
     */
    private void syncLoadState() {
        if(TextUtils.isEmpty(bookGuid)){
            return;
        }

        Book book = DatabaseHelper.getInstance(this).getBookByGuid(bookGuid);
        if (book != null) {
            if (!book.isNeedUpdate()) {
                if (book.getDownloadPercent() >= 100) {
                    book.setLoadState(3);
                }
                if (book.getLoadState() == 3) {
                    storeBook.setLoadState(3);
                } else if (book.getLoadState() == 2) {
                    storeBook.setLoadState(2);
                } else if (book.getLoadState() == 1){
                    storeBook.setLoadState(1);
                } else if(book.getLoadState() == 0){
                	storeBook.setLoadState(0);
                }else if (book.getLoadState() == -2){
                	storeBook.setLoadState(-2);
                }else if(book.getLoadState() == 4){
					storeBook.setLoadState(4);
				}}else{
                book.setLoadState(-2);
                storeBook.setLoadState(-2);
            }
        }
    }

	public int getCommentCount() {
		return commentCount;
	}

	/**
	 * If the changed list holds this GUID while storeBook is in state 2, the download is paused
	 * with false. The loop stops at the first match.
	 */
	@Override
	public void onChanged2(List<String> changedBookGUIDs) {
		if (changedBookGUIDs == null) {
			return;
		}

		for (String item : changedBookGUIDs) {
			if (item.equals(bookGuid) && storeBook != null) {
				if (storeBook.getLoadState() == 2) {
					DownloadManager2.getInstance(this).pauseBook(bookGuid, false);
				}
				break;
			}
		}
	}

	@Override
	public void finish() {
		// Result 1000 is set on every finish, including the one from readIntentExtras.
		setResult(1000);
		super.finish();
	}

	@Override
	public void onClick(View view) {
		
		// Debounces at 800 ms. Only clicks that pass update lastClickTime, so a burst of taps
		// keeps just the first.
		if(System.currentTimeMillis() - lastClickTime < 800){
			return;
		}

		lastClickTime = System.currentTimeMillis();

		switch (view.getId()) {
			case R.id.iv_book_cover1: {
				showCoverDialog();
				break;
			}
			case R.id.tv_load_failed: {
				// Taps one to six reload. The seventh and every later tap show the change-network
				// dialog instead.
				retryCount = retryCount + 1;
				if (retryCount > 6) {
					dialog = DialogHelper.confirmDialog(this);
					((MaterialDialog) dialog).getBuilder().content(getResources().getString(R.string.change_net_try)).positiveText(getResources().getString(R.string.ok))
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(final MaterialDialog dialog, final DialogAction which) {
							BookDetailActivity.this.dialog.dismiss();
						}
					}).show();
				} else {
					loadData();
				}
				break;
			}
			case R.id.iv_share: {
				shareBook();
				break;
			}
			case R.id.pb_download:{
				// pendingDownload is set even when the size check below ignores the click.
				pendingDownload = true;
				// A size of 0, as before the detail response fills storeBook, makes the click do
				// nothing further.
				if(storeBook.getBookSize() == 0){
					break;
				}

				try{

					boolean toScan = false;
					// Branches on the database row, not on storeBook. No row or state -1 leads to
					// scanning, and 3 opens the book. State 4 passes immediately=true only when
					// the percent is 0 or less. States 0 and 1 call downloadBook with false, and 2
					// pauses. State -2 offers the update.
					Book book = DatabaseHelper.getInstance(this).getBookByGuid(this.bookGuid);
					if(book == null){
						toScan = true;
					}else{
						switch(book.getLoadState()){
							case -1:{
								toScan = true;
								break;
							}
							case 3:{
								openBook(book);
								return;
							}
							case 4:{
								//如果下载了文件，继续下载，否则重新下载
								if(book.getDownloadPercent()<=0){
									downloadBook(book, true);
								}else{
									downloadBook(book, false);
								}
								break;
							}
							case 0:
							case 1:{
								downloadBook(book, false);
								break;
							}
							case 2:{
								// storeBook switches to 1 at once, so the next redraw shows the
								// paused-state bar.
								storeBook.setLoadState(1);

								DownloadManager2.getInstance(this).pauseBook(this.bookGuid, true);
								break;
							}
							case -2:
								showUpdateDialog(1);
								break;
						}
					}

					if(toScan){
						// Where the download came from; the scan screen promotes it when the
						// download starts, and its end reports it (DOWNLOADED_LOG).
						BookCollection collection = new BookCollection();
						collection.setBookGuid(bookGuid);
						collection.setSourceType(downloadSourceType);
						collection.setDeviceId(UserDeviceStore.getInstance().getDeviceId(this,
								String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId())));
						BookCollectionManager.getInstance().addPendingCollection(collection);
						Intent intent = new Intent(this, ScanActivity.class);
						intent.putExtra("BookGUID", bookGuid);
						intent.putExtra("fromwhere", "fromBook");
						startActivity(intent);
					}
				}catch(Exception ex){

				}
				break;
			}
		}
	}

	/**
	 * The order matters: extras supply bookGuid, initData builds the handler and storeBook, and
	 * the views must exist before listeners are bound and loadData shows its overlays.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_book_detail_layout);

		EventBus.getInstance().register(this);
		readIntentExtras();
		initData();
		initViews();
		bindClickListeners();
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Releases the file-list worker, which waits on waitLock once the book info is ready.
		synchronized (waitLock) {
			waitReleased = true;
			waitLock.notifyAll();
		}
		EventBus.getInstance().unregister(this);
		// Unregistration here uses toString() keys, while registration passed the activity itself.
		DownloadManager2.getInstance(this).unregisterDownloadListener(this.toString());
		ObserverHub.getInstance().removeObserver(this.toString());

		if(storeBook != null && "105".equals(storeBook.getBookType())){
			ExperienceManager.getInstance().unregisterDownloadListener();
		}

		// Pending handler messages, including the delayed no-network runnable, are removed.
		// Nulling the handler makes later download callbacks skip posting.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		dismissDialog();
		
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDetailFailed(VolleyError error) {
		Toast.makeText(BookDetailActivity.this, getString(R.string.get_book_detail_fail), 
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDetailSuccess(Book book) {
		if(book != null){
			StoreBook storeBook = BookConverter.toStoreBook(book);

			BookDownloader downloader = new BookDownloader(this, storeBook);
			downloader.handleLoadState(3);
		}
		
	}

	@Override
	public void onDownLoading(LoadInfor loadInfor) {
		if(loadInfor == null || storeBook == null || TextUtils.isEmpty(bookGuid)) return;
		if(!loadInfor.getBookGUID().equals(bookGuid)){
			return;
		}
		long currentSize = DownloadCacheManager.getInstance().getProgress(bookGuid);
		if(currentSize > loadInfor.getBookSize()){
			currentSize = loadInfor.getBookSize();
		}
		
		if(currentSize == 0) return;
		//大于100%的问题
		float newPercent = currentSize*100.0f/(loadInfor.getBookSize());
		if(newPercent > 99.9f){
			newPercent = 99.9f;
		}
        // The capped percent is written to the database and storeBook, and state 2 is set, before
        // 1003 asks the handler to redraw.
        DatabaseHelper.getInstance(this).updateDownloadPercent(bookGuid, newPercent);
		storeBook.setDownloadPercent(newPercent);
		storeBook.setLoadState(2);
		
		if(handler != null){
			handler.sendEmptyMessage(1003);
		}
	}

	@Override
	public void onDownloadSuccessful(LoadInfor loadInfor) {
		if(loadInfor != null && storeBook != null && !(loadInfor.getBookGUID().equals(bookGuid))){
			return;
		}

		if(storeBook != null){
			storeBook.setLoadState(3);
		}

		if(handler != null && pendingDownload){
			handler.sendEmptyMessage(9);
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onUpdateQueueView() {
		syncLoadState();
		
		if(handler != null && pendingDownload){
			handler.removeMessages(9);
			handler.sendEmptyMessage(9);
		}
	}

}
