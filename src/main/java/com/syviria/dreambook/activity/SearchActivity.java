/*
 * Runs the book search screen. Typing in the SearchView asks the server for keyword suggestions.
 * Submitting, or tapping a suggestion, history entry or hot word, starts a paged search whose
 * results fill an XRecyclerView, and an empty box brings back the search history. A search is
 * driven by shared fields rather than arguments: SearchRequest.execute reads keyword, searchType
 * and pageIndex, then stores its tag in currentRequestTag so requestSearch ignores any response
 * whose tag was cleared from pendingRequests. Each page is appended to books and gets its download
 * states from the local database in syncBookStates, while push and observer callbacks edit the
 * same list and refresh the adapter.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.SearchBookAdapter;
import com.syviria.dreambook.adapter.SearchHistoryAdapter;
import com.syviria.dreambook.adapter.SearchLeadAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.HttpCallbackInterface;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.ColorEggManager;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.ObserverHub;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.HotSearchFetcher;
import com.syviria.jpush.MyReceiver;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.view.widget.SlidingLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener role is implemented by this one object, so search box, history, suggestion, push,
 * observer and hot-word callbacks all read and write the same fields below.
 */
public class SearchActivity extends ToolbarActivity implements SearchView.OnQueryTextListener, View.OnClickListener, View.OnTouchListener, XRecyclerView.LoadingListener, SearchHistoryAdapter.OnHistoryItemClickListener,
        SearchLeadAdapter.OnLeadItemClickListener, HttpCallbackInterface, IMessageListener, ObserverHub.Observer, HotSearchFetcher.HotSearchCallback {

    private final int SEARCH_TYPE_DEFAULT = 0;
    private final int SEARCH_TYPE_OTHER = 1;
    /**
     * Sent by onChanged2 after it marks books, so the handler redraws the result list.
     */
    private final int MSG_REFRESH_LIST = 1;
    /**
     * The message's obj is taken as a book GUID and looked up in the local database.
     */
    private final int MSG_STATE_CHANGE = 10;
    private final int FIRST_PAGE = 1;
    private String searchKey;
    private XRecyclerView resultList;
    private RecyclerView leadList;
    private View resultView;
    private View noResultView;
    private View categorySearchView;
    private RecyclerView historyList;
    private LinearLayoutManager historyLayoutManager;
    private TextView noResultText;
    private RelativeLayout keywordLayout;
    private View clearView;
    private View cancelView;
    private View noHistoryView;
    private SearchBookAdapter bookAdapter;
    private List<StoreBook> books = new ArrayList<>();
    private SearchHistoryAdapter historyAdapter;
    private SearchView searchView;
    private SearchView.SearchAutoComplete searchEditText;
    private ImageView searchIcon;
    private RelativeLayout loadingLayout;
    private String keyword;
    private SearchLeadAdapter leadAdapter;
    private Dialog dialog;
    private InputMethodManager inputMethodManager;
    private boolean lastPage = false;
    private boolean isRefreshing = false;
    private boolean isFirstLoad = true;
    /**
     * When false, the next onQueryTextChange skips the suggestion request and sets it back to
     * true. Callers clear it just before a programmatic setQuery, so putting a chosen keyword into
     * the box does not fetch suggestions for it.
     */
    private boolean searchOnQueryChange = true;
    private String fromWhere;
    private int searchType = 0;
    /**
     * Guards iteration over books in syncBookStates and onChanged2; the other code that reads or
     * changes books does not take it.
     */
    private Object listLock = new Object();
    /**
     * Page number sent with the next search request; startSearch resets it to FIRST_PAGE, and it
     * only moves forward when a non-empty page that is not the last one arrives.
     */
    private int pageIndex = 1;
    private int scrollPosition = 0;
    /**
     * Time of the last accepted click, shared by onClick and onItemClick, so a second tap within
     * 800 ms on either one is dropped.
     */
    private long lastClickTime = 0;
    /**
     * GUIDs returned by screens opened for a result in onActivityResult; exposed through
     * getSearchedGuids and followed by an adapter refresh.
     */
    private ArrayList<String> searchedGuids = new ArrayList<String>();
    private ArrayList<String> searchHistory = new ArrayList<String>();
    /**
     * Tags of search requests whose responses are still wanted; requestSearch drops any response
     * whose tag is no longer here.
     */
    private HashMap<String, Boolean> pendingRequests = new HashMap<>();
    /**
     * Set by SearchRequest.execute just before requestSearch, which copies it into its response
     * listener.
     */
    private String currentRequestTag;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the activity, the main thread.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }

            SearchActivity.this.hideLoading();
            // Every message, handled or not, hides the loading layout first.
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    // With no results loaded, the message only hides the loading layout.
                    if (books != null && books.size() > 0) {
                        bookAdapter.notifyDataSetChanged();
                    }
                    break;

                case MSG_STATE_CHANGE:
                    // msg.obj must be non-null here, or toString throws.
                    String guid = msg.obj.toString();
                    if (!TextUtils.isEmpty(guid)) {
                        Book book = DatabaseHelper.getInstance(SearchActivity.this).getBookByGuid(guid);
                        // States 0 and 1 remove the book from the download queue and then fall
                        // through to the same three-second toast as state 2. State 3 opens the
                        // book, and any other state does nothing.
                        switch (book.getLoadState()) {
                            case 3:
                                AppUtils.getInstance().openBookWithCheck(book, SearchActivity.this);
                                break;
                            case 0:
                            case 1:
                                DownloadManager2.getInstance(SearchActivity.this).removeBookFromQueue(guid, false);
                            case 2:
                                showToast(getString(R.string.color_egg_is_downloading), 3000L);
                                break;
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Replaces the results with the no-result panel showing the given string resource, and hides
     * suggestions, the keyword panel, the keyboard and loading. It is posted to the UI thread, so
     * it may be called from any thread.
     */
    private void showMessage(final int messageId) {
        SearchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SearchActivity.this.noResultView.setVisibility(View.VISIBLE);
                SearchActivity.this.noResultText.setText(messageId);
                SearchActivity.this.noResultText.setVisibility(View.VISIBLE);
                SearchActivity.this.searchIcon.setBackgroundResource(R.drawable.no_book_icon);
                SearchActivity.this.categorySearchView.setVisibility(View.GONE);
                SearchActivity.this.resultView.setVisibility(View.GONE);
                SearchActivity.this.leadList.setVisibility(View.GONE);
                SearchActivity.this.hideKeywordView();
                SearchActivity.this.hideKeyboard();
                SearchActivity.this.hideLoading();
            }
        });
    }

    /**
     * Begins a fresh search from page one. Results and every pending tag are cleared first, so
     * replies to earlier searches are ignored. The request reads the keyword field, so callers
     * assign it before calling. Without a network a toast is shown, the box becomes editable again
     * and history is shown instead of results.
     */
    private void startSearch(int searchType, String keyword) {
        this.searchType = searchType;
        showLoading();
        pageIndex = FIRST_PAGE;
        clearResults();
        pendingRequests.clear();
        if (!checkNetwork()) {
            setSearchInputEnabled(true);
            hideLoading();
            refreshHistory();
            return;
        }
        hideKeyboard();
        SearchRequest request = new SearchRequest(searchType);
        pendingRequests.put(request.getTag(), true);
        request.execute();
    }

    /**
     * Below 100, the percent comes from the download cache, with progress clamped to the book
     * size. Example: size 2000 with progress 500 gives 25, progress 2500 is clamped to 2000 and
     * gives 100, and a zero size or zero progress gives 0.
     */
    private void updateDownloadPercent(final Book book) {
        if (book.getDownloadPercent() < 100) {
            long progress = DownloadCacheManager.getInstance().getProgress(book.getGUID());
            if (progress > book.getBookSize()) {
                progress = book.getBookSize();
            }
            book.setDownloadPercent((progress == 0 || book.getBookSize() == 0) ? 0 : ((float) progress * 100 / book.getBookSize()));
        } else {
            book.setDownloadPercent(100);
        }
    }

    /**
     * Puts keyword at the front of the history, which holds at most ten entries: at ten, the last
     * one is dropped before the insert. A keyword already present stays where it is. The outer
     * loop inserts at most once, because after the first insert the inner scan finds the keyword.
     * The list is then handed back to the application.
     */
    private void saveSearchHistory(String keyword) {
        boolean isHistoryContain;
        if (searchHistory == null || searchHistory.size() == 0) {
            searchHistory.add(0, keyword);
        } else {
            for (int i = 0; i < searchHistory.size(); i++) {
                isHistoryContain = false;
                for (String search : searchHistory) {
                    if (search.equals(keyword)) {
                        isHistoryContain = true;
                        break;
                    }
                }
                if (!isHistoryContain) {
                    if (searchHistory.size() > 9) {
                        searchHistory.remove(searchHistory.size() - 1);
                    }
                    searchHistory.add(0, keyword);
                }
            }
        }
        ((MainApplication) getApplication()).setBookPaths(searchHistory);
    }

    /**
     * Switches the cursor and focusability together. Searches turn them off, and tapping the box
     * or clearing it turns them back on.
     */
    private void setSearchInputEnabled(boolean isEnabled) {
        searchEditText.setCursorVisible(isEnabled);
        searchView.setFocusableInTouchMode(isEnabled);
        searchView.setFocusable(isEnabled);
    }

    /**
     * Sends one GET for a result page. The listener checks the tag it captured: removing it from
     * pendingRequests both marks the reply as handled and discards replies from searches cleared
     * since.
     */
    private void requestSearch(String url) {
        final String requestTag = currentRequestTag;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Null means startSearch or resetSearch cleared the tag, or this reply was already
                // handled.
                if (pendingRequests.remove(requestTag) == null) {
                    return;
                }
                SearchActivity.this.hideLoading();
                if (ResponseChecker.hasError(response)) {
                    try {
                        JSONObject header = response.optJSONObject("Header");
                        // A server error whose header message equals the localized not-found
                        // string counts as no results. Any other error, or a failure while reading
                        // the header, shows the resource error.
                        if (header != null && getString(R.string.not_found_resources).equals(header.optString("ErrMsg"))) {
                            showMessage(R.string.no_book);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showResourceError();
                    return;
                }
                String body = response.optString("Body");
                String decode = ResponseDecoder.decode(body);
                JSONObject jsonBody;
                List<StoreBook> searchEleBookList = new ArrayList<StoreBook>();
                try {
                    jsonBody = new JSONObject(decode);
                    JSONArray booksArray = jsonBody.optJSONArray("content");

                    // Read before the empty check, so an empty page still updates lastPage.
                    lastPage = jsonBody.optBoolean("last");

                    if (booksArray != null) {
                        if (booksArray.length() == 0) {
                            showMessage(R.string.no_book);
                        } else {
                            for (int i = 0; i < booksArray.length(); i++) {
                                jsonBody = booksArray.optJSONObject(i);
                                searchEleBookList.add(AppUtils.getInstance().parseStoreBookDetail(jsonBody));
                            }

                            // Example: page 1 with last false moves pageIndex to 2, so the next
                            // onLoadMore asks for page 2. With last true, loading more stays off
                            // until clearResults turns it back on.
                            if (lastPage) {
                                resultList.setNoMore(true);
                                resultList.setLoadingMoreEnabled(false);
                            } else {
                                resultList.loadMoreComplete();
                                pageIndex++;
                            }

                            // Appended rather than replaced: clearResults empties the list before
                            // a new search, so each later page adds to the first.
                            books.addAll(searchEleBookList);
                            syncBookStates();
                            showResultView();
                            bookAdapter.notifyDataSetChanged();
                        }
                    } else {
                        showMessage(R.string.get_resource_error);
                    }
                    dismissDialog();
                } catch (JSONException e) {
                    showMessage(R.string.get_resource_error);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                SearchActivity.this.hideLoading();
                showMessage(R.string.get_resource_error);
                MxrJsonRequest.handleNetworkError(SearchActivity.this, error);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the window opens; showKeyboard opens it later only
        // when no search key was passed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_search_layout);
        ObserverHub.getInstance().addObserver(this);
        // Push "unshelve" messages take withdrawn books out of the results.
        MyReceiver.addMessageListener(toString(), this);
        initViews();
        bindListeners();
        // The hot words arrive through onSuccess, and a failure arrives through onError.
        HotSearchFetcher.getInstance().fetchHotSearchWords(this);
        if (getIntent() != null) {
            searchKey = getIntent().getStringExtra("searchKey");
            fromWhere = getIntent().getStringExtra("FROM_WHERE");

            // A non-empty FROM_WHERE selects SEARCH_TYPE_OTHER; SearchRequest builds the same URL
            // for both types.
            if (TextUtils.isEmpty(fromWhere)) {
                searchType = SEARCH_TYPE_DEFAULT;
            } else {
                searchType = SEARCH_TYPE_OTHER;
            }

            // With a search key, setQuery with submit true runs onQueryTextSubmit at once.
            // Clearing searchOnQueryChange first makes the text-change callback that comes with it
            // skip the suggestion request.
            if (!TextUtils.isEmpty(searchKey)) {
                searchOnQueryChange = false;
                searchView.setQuery(searchKey, true);
            } else {
                refreshHistory();
                showKeyboard();
            }
        }
        ((MainApplication) getApplication()).setLoggedIn(false);
    }

    private void initViews() {
        SlidingLayout slidingLayout = (SlidingLayout) findViewById(R.id.slide_layout);
        slidingLayout.setNeedSliding(false);
        initResultList();
        // books is passed in here and later changed in place before each notifyDataSetChanged
        // call.
        bookAdapter = new SearchBookAdapter(this, books);
        resultList.setAdapter(bookAdapter);
        historyList = (RecyclerView) findViewById(R.id.rv_history);
        historyLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        historyList.setLayoutManager(historyLayoutManager);
        historyList.setItemAnimator(new DefaultItemAnimator());
        resultView = findViewById(R.id.rslt_view);
        noResultView = findViewById(R.id.no_rslt_view);
        searchIcon = (ImageView) findViewById(R.id.img_search_icon);
        categorySearchView = findViewById(R.id.tv_category_search);
        noResultText = (TextView) findViewById(R.id.txt_no_search_rslt);
        keywordLayout = (RelativeLayout) findViewById(R.id.rl_keywrod_view);
        clearView = findViewById(R.id.iv_clear);
        cancelView = findViewById(R.id.cancel_view);
        noHistoryView = findViewById(R.id.tv_no_search_history);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        searchView = (SearchView) findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        //seticon
        int rightPadding = getResources().getDimensionPixelSize(R.dimen.login_register_6);

        // A local that hides the searchIcon field: the field is the no-result image found above,
        // while this one is the magnifier inside the SearchView.
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        searchIcon.setLayoutParams(params);
        searchIcon.setImageResource(R.drawable.search_record_icon);

        ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeIcon.setLayoutParams(params);
        closeIcon.setImageResource(R.drawable.delete_pic);

        searchView.setIconifiedByDefault(false);
        searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchEditText.setPadding(rightPadding, 0, rightPadding, 0);

        // Sets TextView's private cursor drawable by reflection. If the field is missing or not
        // accessible, the exception is ignored and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.color_cursor);
        } catch (Exception ignore) {
        }

        searchEditText.setOnClickListener(this);
        searchEditText.setHintTextColor(getResources().getColor(R.color.sub_text_color));
        searchEditText.setTextColor(getResources().getColor(R.color.black));
        searchEditText.setHint(getResources().getString(R.string.at_message));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.login_register_14));
    }

    /**
     * Pull-to-refresh is turned off here, and paging goes through onLoadMore.
     */
    private void initResultList() {
        resultList = (XRecyclerView) findViewById(R.id.rv);
        resultList.setLoadingMoreFooterText("");
        resultList.setLoadingListener(this);
        resultList.setPullRefreshEnabled(false);
        resultList.setLoadingMoreProgressStyle(2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(layoutManager);
        leadList = (RecyclerView) findViewById(R.id.lead_recyclerView);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        leadList.setLayoutManager(layoutManager);
    }

    private void bindListeners() {
        historyList.addOnScrollListener(new ScrollListener());
        noResultView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Expands the SearchView so its text field shows without a tap on the icon.
        searchView.onActionViewExpanded();

        searchView.setOnQueryTextListener(this);
        searchEditText.setOnClickListener(this);
        findViewById(R.id.tv_category_search).setOnClickListener(this);
    }

    /**
     * The tags are forgotten, so search responses still arriving are ignored.
     */
    private void resetSearch() {
        hideLoading();
        pendingRequests.clear();
        showKeyboard();
        refreshHistory();
    }

    /**
     * Acts only when there are results: it empties books, turns load-more back on and resets the
     * footer that a last page turned off.
     */
    private void clearResults() {
        if (books != null && books.size() > 0 && bookAdapter != null) {
            books.clear();
            resultList.setLoadingMoreEnabled(true);
            resultList.reset();
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false and shows a network-error toast dialog when no connected network is found. The
     * dialog is kept in the dialog field, so dismissDialog can close it.
     */
    private boolean checkNetwork() {
        if (DataServiceFacade.getInstance().findConnectedNetwork(this) == null) {
            hideKeyboard();
            dismissDialog();
            dialog = AppUtils2.getInstance().showToast(SearchActivity.this, getString(R.string.network_error));
            return false;
        } else {
            return true;
        }
    }

    private void hideKeywordView() {
        keywordLayout.setVisibility(View.GONE);
    }

    /**
     * Posted to the UI thread; shows the results and hides the no-result panel, the suggestions
     * and the keyword panel.
     */
    private void showResultView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                resultView.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
                leadList.setVisibility(View.GONE);
                hideKeywordView();
            }
        });
    }

    /**
     * 主要是同步书籍下载状态
     */
    private void syncBookStates() {
        if (books == null || books.size() == 0) {
            return;
        }

        // Every book in the local database is compared with every result by GUID, so the work
        // grows with the product of both counts. A result with no local match keeps the state
        // parsed from the server.
        List<Book> userBooks = DatabaseHelper.getInstance(this).getBooksByOrder();
        if (userBooks == null || userBooks.size() == 0) {
            return;
        }
        for (Book book : userBooks) {
            if (book.isNeedUpdate()) {
                book.setLoadState(-2);
            }
            synchronized (listLock) {
                for (StoreBook storeBook : books) {
                    if (book.getGUID().equals(storeBook.getGUID())) {
                        // A local book that needs an update marks the result -2. One at 100
                        // percent or in state 3 becomes state 3 at 100 percent. Otherwise the
                        // percent is worked out again from the download cache and copied over
                        // along with the state.
                        if (book.isNeedUpdate()) {
                            storeBook.setLoadState(-2);
                        } else if (book.getDownloadPercent() >= 100 || book.getLoadState() == 3) {
                            storeBook.setLoadState(3);
                            storeBook.setDownloadPercent(100);
                        } else {
                            updateDownloadPercent(book);
                            storeBook.setLoadState(book.getLoadState());
                            storeBook.setDownloadPercent(book.getDownloadPercent());
                        }
                    }
                }
            }

        }
    }

    /**
     * Unlike hideLoading, this posts to the UI thread and also hides the keyword panel. The null
     * check covers calls made before initViews.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    keywordLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs on the calling thread; here it is called from Volley listeners, view callbacks and the
     * message handler.
     */
    private void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 资源服务异常
     */
    private void showResourceError() {
        showMessage(R.string.get_resource_error);
    }

    /**
     * Requests suggestions for the current keyword field. Every Java platform must support UTF-8,
     * so the catch for encoding errors is not reached in practice.
     */
    private void requestLeadSuggestions() {
        String url = null;
        try {
            url = URLS.GET_SEARCH_LEAD + "?q=" + URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    return;
                } else {
                    String body = response.optString("Body");
                    String decodeMsg = ResponseDecoder.decode(body);
                    JSONObject jsonBody;
                    try {
                        jsonBody = new JSONObject(decodeMsg);
                        // The decoded body must hold responseHeader, and when its status is 0 also
                        // suggest.bookNameSuggester.
                        JSONObject headerObj = jsonBody.optJSONObject("responseHeader");
                        int status = headerObj.optInt("status");
                        if (status == 0) {
                            List<String> suggestions = new ArrayList<String>();
                            JSONObject suggestObj = jsonBody.optJSONObject("suggest");
                            JSONObject bookNameSuggest = suggestObj.optJSONObject("bookNameSuggester");
                            Iterator<String> keys = bookNameSuggest.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Only the entry keyed by the current keyword is shown; a reply
                                // for an older keyword hides the list. Example: the user types ab
                                // and then abc, and a late reply keyed ab is compared with keyword
                                // abc, so the suggestions are hidden.
                                if (!keyword.equals(key) || TextUtils.isEmpty(keyword)) {
                                    leadList.setVisibility(View.GONE);
                                } else {
                                    leadList.setVisibility(View.VISIBLE);
                                    JSONObject keyObj = bookNameSuggest.optJSONObject(key);
                                    JSONArray suggestObjs = keyObj.optJSONArray("suggestions");
                                    if (suggestObjs != null) {
                                        for (int i = 0; i < suggestObjs.length(); i++) {
                                            JSONObject termObj = suggestObjs.optJSONObject(i);
                                            suggestions.add(termObj.optString("term"));
                                        }
                                    }
                                    // Created on the first matching reply; later replies swap in
                                    // the new items.
                                    if (leadAdapter == null) {
                                        leadAdapter = new SearchLeadAdapter(SearchActivity.this, suggestions);
                                        leadAdapter.setOnLeadItemClickListener(SearchActivity.this);
                                        leadList.setAdapter(leadAdapter);
                                    } else {
                                        leadAdapter.setItems(suggestions);
                                        leadAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed suggestion request only hides the list; no message is shown.
                leadList.setVisibility(View.GONE);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Left empty, since pull-to-refresh is turned off in initResultList.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Handles history rows. Tapping the text (tv_item) searches that entry without saving it to
     * history again, and tapping the icon (iv_item) removes it from the adapter. Taps within 800
     * ms of the last click are dropped.
     */
    @Override
    public void onItemClick(View v, Object object) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_item:
                String keyword = (String) object;
                this.keyword = keyword;
                if (!TextUtils.isEmpty(keyword)) {
                    hideKeywordView();
                    // Cleared so the text change caused by setQuery below does not request
                    // suggestions.
                    searchOnQueryChange = false;
                    searchView.setQuery(keyword, false);
                    setSearchInputEnabled(false);
                    startSearch(searchType, keyword);
                }
                break;
            case R.id.iv_item:
                if (historyAdapter != null) {
                    historyAdapter.removeItem((String) object);
                }
                break;
        }
    }

    /**
     * Ignores a null book; otherwise opens the detail screen for it along with its list position.
     */
    public void openBook(StoreBook book, int position) {
        if (book == null) {
            return;
        }

        AppUtils.getInstance().openBookDetail(this, book, position);
    }

    /**
     * Replaces any dialog on screen with a toast-style dialog that lasts duration milliseconds; an
     * empty message shows nothing.
     */
    public void showToast(String message, long duration) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // On the UI thread, runOnUiThread in dismissDialog runs at once, so the old dialog is
        // closed and cleared before the new one is stored.
        dismissDialog();
        dialog = AppUtils2.getInstance().showToast(SearchActivity.this, message, duration);
    }

    /**
     * Shows an update prompt that cannot be cancelled; an empty url only closes the current
     * dialog. A non-forced update adds a content text, a forced one shows an empty body, and both
     * offer a now button and a later button. The now button starts UpdateService with the url.
     */
    public void showUpdateDialog(final String url, boolean isForceUpdate) {
        dismissDialog();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        dialog = DialogHelper.defaultDialog(this);
        String messageContent = "";
        if (!isForceUpdate) {
            messageContent = getResources().getString(R.string.download_app_content);
        }

        MaterialDialog.Builder dialogBuilder = ((MaterialDialog) dialog).getBuilder();
        dialogBuilder.cancelable(false).title(getResources().getString(R.string.update_message)).titleGravity(GravityEnum.CENTER).content(messageContent)
                .positiveText(getResources().getString(R.string.update_now)).onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(SearchActivity.this, UpdateService.class);
                        intent.putExtra("url", url);
                        intent.putExtra("startActivity", 1);
                        startService(intent);

                    }
                }).negativeText(getResources().getString(R.string.update_later)).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Hot-word callback: the words are stored in the application and the panel is rebuilt on the
     * UI thread.
     */
    @Override
    public void onSuccess(final ArrayList<String> bookPaths) {
        ((MainApplication) getApplication()).setPendingTags(bookPaths);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHotKeywords(bookPaths);
            }
        });
    }

    /**
     * Fills the hot-word panel with one text view per word; a tap on one searches it (onClick).
     */
    private void showHotKeywords(List<String> words) {
        LinearLayout panel = (LinearLayout) findViewById(R.id.ll_hot_words);
        panel.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.login_register_6);
        // The word views get no id, so onClick sends them to its keyword branch and none of its
        // switch cases match.
        for (String word : words) {
            TextView wordView = new TextView(this);
            wordView.setText(word);
            wordView.setPadding(padding, padding, padding, padding);
            wordView.setTextColor(getResources().getColor(R.color.colorPrimary));
            wordView.setOnClickListener(this);
            panel.addView(wordView);
        }
    }

    /**
     * For each GUID, the first result that matches is marked -2, and one in state 2 has its
     * download paused first. A refresh message then redraws the list through messageHandler, which
     * also hides loading. After onDestroy the handler is null and no message is sent.
     */
    @Override
    public void onChanged2(List<String> bookGuids) {
        if (books == null) {
            return;
        }

        if (bookGuids == null) {
            return;
        }

        for (String guid : bookGuids) {
            synchronized (listLock) {
                for (StoreBook book : books) {
                    if (book.getGUID().equals(guid) && book.getLoadState() == 2) {
                        DownloadManager2.getInstance(SearchActivity.this).pauseBook(book.getGUID(), false);
                        book.setLoadState(-2);
                        break;
                    } else if (book.getGUID().equals(guid)) {
                        book.setLoadState(-2);
                        break;
                    }
                }
            }
        }

        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }

    }

    /**
     * Fetches the next page using the current keyword, type and pageIndex. Unlike startSearch, it
     * keeps the earlier tags pending.
     */
    @Override
    public void onLoadMore() {
        SearchRequest request = new SearchRequest(searchType);
        pendingRequests.put(request.getTag(), true);
        request.execute();
    }

    /**
     * A hot-word failure is only logged; the panel keeps what it already showed.
     */
    @Override
    public void onError(String exmsg) {
        LogUtil.logError(getResources().getString(R.string.get_keyword_failed));
    }

    public void showKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // Runs 500 ms later on a Timer thread. The focused view is looked up at that moment, not
        // when this is called, and each call starts a new Timer.
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                inputMethodManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
        }, 500);
    }

    public void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // The window's token: once a search disables the box, no view may hold the focus.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Posted to the UI thread; the field is set to null even when the dialog was already gone.
     */
    public void dismissDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                dialog = null;
            }
        });
    }

    /**
     * Reloads history from the application and switches between the empty text and the list,
     * showing the clear button only when there are entries. The adapter is created once and after
     * that only gets the new items.
     */
    public void refreshHistory() {
        searchHistory = ((MainApplication) getApplication()).getBookPaths();
        if (searchHistory == null || searchHistory.size() == 0) {
            noHistoryView.setVisibility(View.VISIBLE);
            clearView.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
        } else {
            noHistoryView.setVisibility(View.GONE);
            clearView.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.VISIBLE);
            if (historyAdapter == null) {
                historyAdapter = new SearchHistoryAdapter(this, searchHistory);
                historyAdapter.setOnItemClickListener(this);
                historyList.setAdapter(historyAdapter);
            } else {
                historyAdapter.setItems(searchHistory);
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    public void finish() {
        super.finish();
        hideKeyboard();
    }

    /**
     * Switches to the empty state only when history is empty; a non-empty history leaves the views
     * as they are.
     */
    public void updateHistoryEmptyState() {
        searchHistory = ((MainApplication) getApplication()).getBookPaths();
        if (searchHistory == null || searchHistory.size() == 0) {
            noHistoryView.setVisibility(View.VISIBLE);
            clearView.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
        }
    }

    public ArrayList getSearchedGuids() {
        return searchedGuids;
    }

    /**
     * With RESULT_OK, request codes 5 and 10 read BookGUID from data, which must then be non-null.
     * Code 10 also repeats the search with the default type when the box has text, though the
     * request itself reads the keyword field. Result code 3 closes this screen, and other results
     * hide the keyboard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5) {
                String bookGuid = data.getStringExtra("BookGUID");
                searchedGuids.add(bookGuid);
                bookAdapter.notifyDataSetChanged();
            } else if (requestCode == 6) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                    }
                });
            } else if (requestCode == 10) {
                String bookGuid = data.getStringExtra("BookGUID");
                searchedGuids.add(bookGuid);
                bookAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    startSearch(SEARCH_TYPE_DEFAULT, searchEditText.getText().toString());
                }
            }
        } else if (resultCode == 3) {
            finish();

        } else {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Debounced like onItemClick. Any TextView other than the clear, cancel, search-box and
     * category views counts as a hot word: its text becomes the keyword, the click is tracked and
     * a search starts. The switch below then runs for every view.
     */
    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        if (v instanceof TextView) {
            if (v.getId() != R.id.iv_clear && v.getId() != R.id.btn_cancel && v.getId() != R.id.search_src_text && v.getId() != R.id.tv_category_search) {
                AnalyticsTracker.getInstance(this).trackKeywordClick();
                String keyword = ((TextView) v).getText().toString();
                this.keyword = keyword;
                if (!TextUtils.isEmpty(keyword)) {
                    searchOnQueryChange = false;
                    hideKeywordView();
                    searchView.setQuery(keyword, false);
                    setSearchInputEnabled(false);
                    startSearch(searchType, keyword);
                }
            }
        }

        switch (v.getId()) {
            case R.id.iv_clear:
                ((MainApplication) getApplication()).clearBookPaths();
                refreshHistory();
                break;
            case R.id.btn_cancel:
            case R.id.cancel_view:
                finish();
                break;
            case R.id.search_src_text:
                // Tapping the box returns to editing: the page is reset, suggestions are hidden,
                // input is turned on and history is shown.
                pageIndex = FIRST_PAGE;
                leadList.setVisibility(View.GONE);
                setSearchInputEnabled(true);
                hideLoading();
                refreshHistory();
                break;

            case R.id.tv_category_search:
                // Searches the box text with the default type; the text is not saved to history.
                keyword = searchEditText.getText().toString();
                hideKeywordView();
                searchOnQueryChange = false;
                searchView.setQuery(keyword, false);
                setSearchInputEnabled(false);
                startSearch(SEARCH_TYPE_DEFAULT, keyword);
                break;
        }
    }

    /**
     * Hides the keyboard and consumes every touch it receives.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        return true;
    }

    /**
     * Home closes the screen, and every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Clearing the box hides suggestions after 500 ms, re-arms the flag, turns input back on and
     * drops pending searches through resetSearch. Non-empty text requests suggestions for its
     * trimmed form unless a programmatic setQuery cleared the flag; the flag is set back to true
     * either way.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leadList.setVisibility(View.GONE);
                }
            }, 500);
            searchOnQueryChange = true;
            setSearchInputEnabled(true);
            resetSearch();
        } else {
            if (searchOnQueryChange) {
                keyword = newText.trim();
                requestLeadSuggestions();
            }
            searchOnQueryChange = true;
        }
        return true;
    }

    /**
     * Empty text returns false, leaving it to the SearchView. Otherwise the keyword field gets the
     * trimmed query, results are cleared, the untrimmed query is saved to history and the search
     * starts. The flag is set true when the screen opened with a search key and false otherwise.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query)) {
            return false;
        } else {
            if (!TextUtils.isEmpty(searchKey)) {
                searchOnQueryChange = true;
            } else {
                searchOnQueryChange = false;
            }

            keyword = query.trim();
            setSearchInputEnabled(false);
            hideKeywordView();
            clearResults();
            saveSearchHistory(query);
            startSearch(searchType, query);
            AnalyticsTracker.getInstance(this).trackPressSearchButton();
        }
        return true;
    }

    @Override
    public void onReceiveInfo() {
    }

    @Override
    public void onReceiveInfo(String info) {
    }

    /**
     * An unshelve push carries the book GUID in filePath, and the first result with that GUID is
     * removed. The loop breaks right after the remove, because carrying on with a for-each over a
     * list changed this way throws ConcurrentModificationException.
     */
    @Override
    public void onReceiveMsg(String action, String filePath, String userName) {
        if ("unshelve".equals(action) && books != null) {
            if (books.size() == 0) {
                return;
            }

            String bookGuid = filePath;
            for (StoreBook book : books) {
                if (book.getGUID().equals(bookGuid)) {
                    books.remove(book);
                    break;
                }
            }

            if (bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onReceiveMsg(String action, String filePath, String fontName, String fontGuid, String fontUrl) {
    }

    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    /**
     * The suggestion text comes from the view's tag. Unlike history and hot-word taps, it is saved
     * to history, and the result list then scrolls back to the top.
     */
    @Override
    public void onSearchLeadItemClick(View v) {
        if (v == null) {
            return;
        }
        String itemText = (String) v.getTag();

        if (!TextUtils.isEmpty(itemText)) {
            searchOnQueryChange = false;
            keyword = itemText;
            leadList.setVisibility(View.GONE);
            hideKeywordView();
            saveSearchHistory(itemText);
            searchView.setQuery(itemText, false);
            setSearchInputEnabled(false);
            startSearch(searchType, itemText);
            resultList.scrollToPosition(0);
        }

    }

    /**
     * Refreshes the result list only when the application's logged-in flag is set; onCreate clears
     * that flag.
     */
    @Override
    protected void onStart() {
        if (((MainApplication) getApplication()).isLoggedIn()) {
            if (resultList != null && bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
        }
        super.onStart();
    }

    protected void onStop() {
        super.onStop();

    }

    /**
     * Listeners are removed by toString(), the same key used to register with MyReceiver in
     * onCreate. Removing callbacks drops queued messages and delayed runnables such as the 500 ms
     * suggestion hide. The handler is then set to null, which onChanged2 checks before sending.
     */
    @Override
    protected void onDestroy() {
        dismissDialog();
        DownloadManager2.getInstance(this).unregisterDownloadListener(toString());
        DownloadManager2.getInstance(this).unregisterDeleteListener(toString());
        ObserverHub.getInstance().removeObserver(toString());
        MyReceiver.removeMessageListener(toString());
        ColorEggManager.getInstance().removeListener(toString());
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        super.onDestroy();
    }

    /**
     * One search page request. Its tag is its creation time in milliseconds, so two requests
     * created in the same millisecond share one pendingRequests entry. execute switches on the
     * activity's searchType field.
     */
    private class SearchRequest {
        private String tag = "";

        public SearchRequest(int searchMode) {
            tag = String.valueOf(System.currentTimeMillis());
        }

        public String getTag() {
            return tag;
        }

        public void execute() {
            // Must come before requestSearch, which reads currentRequestTag when it builds its
            // listener.
            currentRequestTag = tag;
            switch (searchType) {

                // Both branches build the same URL with 15 rows per page. Example: keyword red fox
                // on page 2 gives ?keyWord=red+fox&page=2&rows=15, since URLEncoder encodes spaces
                // as plus signs.
                default:
                    try {
                        String requestURL = URLS.NEW_SEARCH_HOME_DAZHONG;
                        requestURL += "?keyWord=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + pageIndex + "&rows=" + 15;
                        requestSearch(requestURL);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case SEARCH_TYPE_OTHER:

                    try {
                        String requestURL = URLS.NEW_SEARCH_HOME_DAZHONG;
                        requestURL += "?keyWord=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + pageIndex + "&rows=" + 15;
                        requestSearch(requestURL);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    }
                    break;
            }
        }
    }

    /**
     * Attached to the history list in bindListeners; both of its callbacks only call the base
     * class.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);


        }
    }

    /**
     * Both HTTP state callbacks are left empty.
     */
    @Override
    public void setHttpState(MXRConstant.HTTP_STATE_TYPE StateCode) {
    }

    @Override
    public void setTagHttpState(MXRConstant.HTTP_STATE_TYPE StateCode) {
    }
}
