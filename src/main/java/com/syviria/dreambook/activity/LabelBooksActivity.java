/*
 * Shows the books for one tag as a three-column grid that loads more pages from the server as the
 * user scrolls. Each page is appended to the shared `books` list, which both the adapter and the
 * download callbacks read and change. Local download progress from the database is merged into
 * that list after every page. Download listener callbacks update the matching book and post
 * message 0 to `MessageHandler`, which calls `notifyDataSetChanged`. A download tap either reuses
 * the stored database record or fetches the book's details first, and then hands the book to
 * `BookDownloader`.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookStoreAdapter2;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelBooksActivity extends ToolbarActivity implements
		View.OnClickListener, XRecyclerView.LoadingListener,
		BookStoreAdapter2.OnBookClickListener, IDownloadListener {
	/**
	 * Grows by one page per successful response and is never cleared; adapter positions map to it
	 * with an offset of one.
	 */
	private List<StoreBook> books;
	private BookStoreAdapter2 bookAdapter;
	private RelativeLayout loadingLayout;
	private LinearLayout loadFailedLayout;
	private TextView loadFailedText;
	private XRecyclerView recyclerView;
	private MessageHandler handler;
	/**
	 * Falls back to -1 when the intent has no "tagID" extra, and that value still goes into the
	 * request URL.
	 */
	private int tagId;
	private String tagName;
	/**
	 * One-based page index, advanced only by `onLoadMore`; with 9 rows per page each page fills
	 * three rows of the three-column grid.
	 */
	private int page = 1;
	private int rows = 9;
	/**
	 * Taken from the latest response's "total" and compared with `loadedCount`, the running sum of
	 * list lengths received, to decide whether another page exists.
	 */
	private int totalCount;
	private int loadedCount;
	/**
	 * Used by `onClick` to ignore taps that come within 800 ms of the last accepted tap.
	 */
	private long lastClickTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label_books_layout);
		// This order matters: `initViews` uses `tagName` for the title, and `loadBooks` in
		// `initData` needs the views to exist.
		readIntentExtras();
		initViews();
		initData();
		registerListeners();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		tagId = intent.getIntExtra("tagID", -1);
		tagName = intent.getStringExtra("tagName");
	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(tagName);
		loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
		loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		recyclerView = (XRecyclerView) findViewById(R.id.xrv_books);
		recyclerView.setLoadingMoreFooterText("");
		recyclerView.setLoadingMoreProgressStyle(2);
		recyclerView.setLoadingListener(this);
		// Pull-to-refresh is off, so only load-more events reach this activity and `onRefresh` can
		// stay empty.
		recyclerView.setPullRefreshEnabled(false);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(
				LabelBooksActivity.this, 3);
		recyclerView.setLayoutManager(gridLayoutManager);
	}

	private void initData() {
		books = new ArrayList<>();
		// The handler is created on the main thread, so `notifyDataSetChanged` runs there even
		// when a download callback arrives on another thread.
		handler = new MessageHandler(this);
		loadingLayout.setVisibility(View.VISIBLE);
		loadBooks();
	}

	private void registerListeners() {
		DownloadManager2.getInstance(this).registerDownloadListener(this);
		loadFailedText.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the activity is torn down, so the manager stops reporting progress
		// into a finished screen.
		DownloadManager2.getInstance(this).unregisterDownloadListener(this.toString());
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
	 * messages are dropped once it is gone.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<LabelBooksActivity> activityRef;

		private MessageHandler(LabelBooksActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LabelBooksActivity activity = activityRef.get();
			if (activity == null)
				return;
			else if (msg == null)
				return;
			activity.handleRefreshMessage(msg);
		}
	}

	private void loadBooks() {
		// Without a network no request is sent; after 2 seconds the load-more spinner stops and
		// the failure view appears, and tapping its text retries.
		if (!AppUtils2.getInstance().hasNetwork(this)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					recyclerView.loadMoreComplete();
					loadingLayout.setVisibility(View.GONE);
					loadFailedLayout.setVisibility(View.VISIBLE);
				}
			}, 2000);
			return;
		}
		// For example, with tagId 5 on page 2 this requests GET_BOOKS_BY_TAGID +
		// "/5?page=2&rows=9".
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_BOOKS_BY_TAGID+"/"+tagId+"?page="+page+"&rows="+rows, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The load-more footer is reset first on every response, whether it is an error or
				// a success.
				recyclerView.loadMoreComplete();
				boolean error = ResponseChecker.hasError(response);
				if (error) {
					loadingLayout.setVisibility(View.GONE);
					loadFailedLayout.setVisibility(View.VISIBLE);
				} else {
					String body = response.optString("Body");
					// "Body" holds an encoded string that must be decoded before it can be parsed
					// as JSON.
					body = ResponseDecoder.decode(body);
					try {
						JSONObject bodyJsonObj = new JSONObject(body);
						totalCount = bodyJsonObj.optInt("total");
						JSONArray bookJsonArray = bodyJsonObj.optJSONArray("list");
						if(bookJsonArray != null && bookJsonArray.length() > 0) {
							// With a total of 20 the pages bring 9, 9 and then 2 books, so
							// loadedCount reaches 20 and `onLoadMore` stops asking for more.
							loadedCount += bookJsonArray.length();
							for (int i = 0; i < bookJsonArray.length(); i++) {
								StoreBook bookInfo = new StoreBook();
								JSONObject bookJsonObject = bookJsonArray.optJSONObject(i);
								bookInfo.setBookCategory(bookJsonObject.optInt("bookCategory"));
								bookInfo.setCoverImagePath(JsonUtils.getString(bookJsonObject, "bookCoverURL"));
								// The icon path is the encoded cover URL followed by the book's
								// create date with special characters removed.
								bookInfo.setBookIconRealPath(AppUtils2.getInstance().encodeUrl(bookInfo.getCoverImagePath())
										+ AppUtils.getInstance().removeSpecialChars(bookInfo.getCreateDate()));
								bookInfo.setGUID(JsonUtils.getString(bookJsonObject,
										"bookGUID"));
								bookInfo.setBookName(JsonUtils.getString(bookJsonObject, "bookName"));
								books.add(bookInfo);
							}
						}
						//同步下载状态
						syncLocalBookStates();
						// The first successful page creates the adapter and attaches the click
						// listener; later pages only refresh it.
						if (bookAdapter != null)
							bookAdapter.notifyDataSetChanged();
						else {
							bookAdapter = new BookStoreAdapter2(LabelBooksActivity.this,
									books);
							recyclerView.setAdapter(bookAdapter);
							bookAdapter.setListener(LabelBooksActivity.this);
						}
						loadingLayout.setVisibility(View.GONE);
						loadFailedLayout.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				recyclerView.loadMoreComplete();
				loadingLayout.setVisibility(View.GONE);
				loadFailedLayout.setVisibility(View.VISIBLE);
				MxrJsonRequest.handleNetworkError(LabelBooksActivity.this, error);
			}
		});
		RequestQueueManager.getInstance().add(request);
	}

	private void syncLocalBookStates() {
		// For each stored book, a book that needs an update is marked -2. Every store book with
		// the same GUID then gets state 3 if the stored book is fully downloaded. Otherwise it
		// gets the stored state, with a percent recomputed from the download cache.
		List<Book> bookInfoList = DatabaseHelper.getInstance(this).getBooksByOrder();
		if (bookInfoList != null && bookInfoList.size() > 0) {
			for (Book book : bookInfoList) {
				if(book.isNeedUpdate()){
					book.setLoadState(-2);
				}
				for(StoreBook storeBook : books) {
					if (book.getGUID().equals(storeBook.getGUID())) {
						int loadState;
						if (book.getDownloadPercent() >= 100.0f){
							loadState = 3;
						} else {
							updateDownloadPercent(book);
							loadState=book.getLoadState();
						}
						storeBook.setLoadState(loadState);
						storeBook.setDownloadPercent(book.getDownloadPercent());
					}
				}
			}
		}
	}

	private void handleRefreshMessage(Message msg) {
		// Only what 0 triggers a refresh; any other code is ignored.
		switch (msg.what) {
			case 0:
				if (bookAdapter != null)
					bookAdapter.notifyDataSetChanged();
				break;
		}
	}

	// 根据已缓存的大小计算下载百分比
	private void updateDownloadPercent(Book book) {
		// For example, a size of 200 with 50 bytes cached gives 25.0. A cached 250 is clamped to
		// 200 and gives 100.0. A size or cached amount of 0 gives 0.0, which avoids dividing by
		// zero.
		if (book.getDownloadPercent() < 100.0f) {
			long downloadedSize = DownloadCacheManager.getInstance()
					.getProgress(book.getGUID());
			if (downloadedSize > book.getBookSize()) {
				downloadedSize = book.getBookSize();
			}
			float percent = 0.0f;
			if (downloadedSize == 0 || book.getBookSize() == 0) {
				percent = 0.0f;
			} else {
				percent = downloadedSize * 100.0f / book.getBookSize();
			}
			book.setDownloadPercent(percent);
		} else {
			book.setDownloadPercent(100.0f);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// While items remain, the page number advances before the fetch; otherwise the footer is
		// simply reset.
		if (loadedCount < totalCount) {
			page++;
			loadBooks();
		} else {
			recyclerView.loadMoreComplete();
		}
	}

	@Override
	public void onDownloadClick(int position) {
		// Adapter positions come in one higher than the list index, and the value is clamped so
		// that position 0 still maps to the first book.
		int realPosition = position - 1;
		if (realPosition < 0) {
			realPosition = 0;
		}
		StoreBook book = books.get(realPosition);
		if (book != null) {
			// A book already in the database takes the percent and state shown on screen, so the
			// downloader acts on what the user sees.
			if (DatabaseHelper.getInstance(LabelBooksActivity.this).isBookExists(
					book.getGUID())) {
				Book bookInfo = DatabaseHelper.getInstance(LabelBooksActivity.this).getBookByGuid(
						book.getGUID());
				// 使用book中的下载百分比和下载状态；以便精确到界面的状态
				bookInfo.setDownloadPercent(book.getDownloadPercent());
				bookInfo.setLoadState(book.getLoadState());
				BookDownloader bookDownloader = new BookDownloader(
						LabelBooksActivity.this, bookInfo);
				bookDownloader.handleLoadState(0);
			} else {
				// A book not yet stored gets its details fetched first, then is merged with any
				// stored record in the same way as `syncLocalBookStates`; a failed fetch does
				// nothing.
				BookDetailFetcher.BookDetailCallback detailCallback = new BookDetailFetcher.BookDetailCallback() {

					@Override
					public void onDetailSuccess(Book book) {
						List<Book> bookInfoList = DatabaseHelper
								.getInstance(LabelBooksActivity.this).getBooksByOrder();
						if (bookInfoList != null && bookInfoList.size() > 0) {
							for (Book item : bookInfoList) {
								if(item.isNeedUpdate()){
									item.setLoadState(-2);
								}
								if (item.getGUID().equals(book.getGUID())) {
									int loadState;
									if (item.getDownloadPercent() >= 100.0f){
										loadState = 3;
									} else {
										updateDownloadPercent(item);
										loadState=item.getLoadState();
									}
									book.setLoadState(loadState);
									book.setDownloadPercent(item.getDownloadPercent());
								}
							}
						}
						BookDownloader bookDownloader = new BookDownloader(
								LabelBooksActivity.this, book);
						bookDownloader.handleLoadState(0);
					}

					@Override
					public void onDetailFailed(VolleyError error) {
					}
				};
				BookDetailFetcher.fetchBookDetail(book.getGUID(), detailCallback, false);
			}
		}
	}

	@Override
	public void onCoverClick(int position) {
		int realPosition = position - 1;
		if (realPosition < 0) {
			realPosition = 0;
		}
		StoreBook book = books.get(realPosition);
		if (book != null) {
			AppUtils.getInstance().openBookDetail(LabelBooksActivity.this, book,
					0);
		}
	}

	@Override
	public void onClick(View v) {
		// For example, a second tap 500 ms after the first is ignored and does not move
		// lastClickTime.
		if (System.currentTimeMillis() - lastClickTime >= 800L) {
			lastClickTime = System.currentTimeMillis();
			switch (v.getId()) {
				case R.id.search_button:
					startActivity(new Intent(this, SearchActivity.class));
					overridePendingTransition(R.anim.anim_login_up, 2);
					break;
				case R.id.tv_load_failed:
					loadingLayout.setVisibility(View.VISIBLE);
					loadBooks();
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		// The SearchView's own search button is routed to `onClick`, which opens `SearchActivity`.
		SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		View searchButton = searchView.findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDownLoading(LoadInfor loadInfo) {
		if (loadInfo != null) {
			float percent = 0.0f;
			long downloadedSize = DownloadCacheManager.getInstance()
					.getProgress(loadInfo.getBookGUID());
			if (downloadedSize > loadInfo.getBookSize()) {
				downloadedSize = loadInfo.getBookSize();
			}
			// Reads progress from the download cache and clamps it to the book size. A full 1000
			// of 1000 bytes gives 100, which is capped at 99.9, so only `onDownloadSuccessful`
			// shows completion.
			percent = downloadedSize * 100.0f / loadInfo.getBookSize();
			if (percent > 99.9f) {// 避免为 100%
				percent = 99.9f;
			}
			for (StoreBook book : books) {
				// Only the first matching book that is not yet complete is updated; the refresh
				// message is posted even when nothing matched.
				if (book.getLoadState() != 3) {// 处于非已经下载完成的状态
					// 更新下载百分比
					if (loadInfo.getBookGUID().equals(book.getGUID())) {
						// 设置当前下载的百分比
						book.setDownloadPercent(percent);
						book.setLoadState(2);
						break;
					}
				}
			}
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onDownloadSuccessful(LoadInfor loadInfo) {
		for (StoreBook book : books) {
			if (book.getGUID().equals(loadInfo.getBookGUID())) {
				// A book already marked 3 returns early and skips the refresh, so repeated success
				// events do not redraw the grid.
				if (book.getLoadState() != 3) {
					// 设置当前下载的百分比
					book.setDownloadPercent(100.0f);
					book.setLoadState(3);
					break;
				} else {
					// 当前下载已经完成
					return;
				}
			}
		}
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onUpdateQueueView() {
		// A change in the download queue re-merges the stored states into every loaded book before
		// the grid is refreshed.
		syncLocalBookStates();
		handler.sendEmptyMessage(0);
	}
}
