/*
 * Shows a paged list of store books for one topic inside BooksActivity, in rows of three, and
 * keeps each book's download progress up to date. onAttach captures the host, onCreateView
 * registers for download callbacks, and onViewCreated reads the arguments before initViews builds
 * the header and list for the host's page mode. Pages are requested through loadNextPage or the
 * list's onLoadMore. Each decoded response is parsed, split into three-book rows appended to the
 * shared bookGroups list, and merged with download states from the local database. Download
 * callbacks change those same rows in place and post message 0 to handler, which redraws the
 * adapter.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.adapter.BookStoreAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.StoreBookGroup;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Paged book list page
 */
public class BooksPageFragment extends Fragment implements XRecyclerView.LoadingListener, IDownloadListener {

    /**
     * This list object is also the adapter's data, so every page appends here and download
     * callbacks change its books in place.
     */
    protected ArrayList<StoreBookGroup> bookGroups = new ArrayList<StoreBookGroup>();

    /**
     * Holds the next page to request, starting at 1. Only parseBookGroup advances it, and only
     * when the server reports hasNextPage, so a failed or rejected request asks for the same page
     * again.
     */
    private int page = 1;
    /**
     * Goes into every request URL, so setTopicId must be called before any loading.
     */
    private int topicId;
    private BookStoreAdapter bookAdapter;
    private XRecyclerView bookList;
    private RelativeLayout loadingLayout;
    /**
     * Set only in onAttach when the host is a BooksActivity. loadBooks, initViews and
     * fetchTopicInfo all dereference it.
     */
    private BooksActivity activity;
    private View headView;

    //special title
    private String topicName;

    //cover info
    private String description;
    private String coverUrl;

    //views
    private TextView explainView;
    private ImageView coverView;
    /**
     * Read from the arguments and passed through to BookStoreAdapter.
     */
    private int downloadSourceType;

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }


    /**
     * This Handler is built with the looper of the thread that constructs the fragment, so
     * download callbacks hand their adapter refresh to that thread by sending message 0.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    bookAdapter.notifyDataSetChanged();
                    break;
            }
        }

        ;
    };


    /**
     * Left empty because initViews disables pull-to-refresh.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        loadBooks(topicId, page);
    }

    /**
     * Lets the host request the current page; it does the same as onLoadMore.
     */
    public void loadNextPage() {
        loadBooks(topicId, page);
    }

    public void finishHost() {
        activity.showLoadFailed();
    }

    private void reloadTopicInfo() {
        fetchTopicInfo();
    }

    public void fetchTopicInfo() {
        // The response body's name, desc and cover overwrite the title, description and cover URL
        // taken from the arguments, and then the header is redrawn.
        String url = URLS.SPECIAL_TOPIC_BOOK_URL + File.separator + topicId;

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On an error response nothing changes: the header keeps its argument
                        // values and the toolbar keeps its title.
                        if (ResponseChecker.isError(response)) {
                            return;
                        }

                        String body = ResponseDecoder.decodeBody(response.optString("Body"));
                        try {
                            JSONObject bodyObj = new JSONObject(body);
                            topicName = bodyObj.optString("name");
                            description = bodyObj.optString("desc");
                            coverUrl = bodyObj.optString("cover");
                            // Money pages always show the fixed balance title instead of the topic
                            // name.
                            if (activity.isMoneyPage()) {
                                activity.getToolbar().setTitle(R.string.my_mxb_balance);
                            } else {
                                activity.getToolbar().setTitle(topicName);
                            }
                            showHeadCover();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    private void loadBooks(final int topicId, int page) {


        // With no connected network, the host shows its load-failed state and no request is made,
        // so page stays unchanged.
        if (DataServiceFacade.getInstance().findConnectedNetwork(activity) == null) {
            finishHost();
            return;
        }

        String url = "";

        // Topic, message, dynamic and money pages ask for 9 books per page, which fills three rows
        // of three. Home pages add the user and device query plus the host's extra parameter. Any
        // other page sends only id and page.
        if (activity.hasSpecialInfo() || activity.hasMessageParam() || activity.isDynamicPage() || activity.isMoneyPage()) {
            url = URLS.SPECIAL_TOPIC_BOOK_URL + "/" + topicId + "/books?rows=9&page=" + page;
        } else if (activity.isHomePage()) {
            int activeUserId = DatabaseHelper.getInstance(activity).getLoginUserId();
            String deviceId = UserDeviceStore.getInstance().getDeviceId(activity, String.valueOf(activeUserId));
            // The login user id is passed through ResponseDecoder.encodeBytes and then Base64
            // before it goes into the uid parameter.
            url = URLS.GET_FLOOR_BOOKS + topicId + "?uid=" + Base64.encode(ResponseDecoder.encodeBytes(String.valueOf(activeUserId), true)) + "&deviceId=" + deviceId + "&rows=9&page=" + page + activity.getHomePageParam();
        } else {
            url = URLS.GET_BOOK_INFOS + "?id=" + topicId + "&page=" + page;
        }

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Returning here skips hideLoading and adds nothing, so a rejected
                        // response leaves the list as it was.
                        if (ResponseChecker.isError(response)) {
                            return;
                        }
                        hideLoading();
                        String body = ResponseDecoder.decodeBody(response.optString("Body"));

                        // parseBookGroup also advances page and updates the load-more footer, and
                        // it may return null, which addBookGroup ignores.
                        StoreBookGroup dailyBookGroup = parseBookGroup(body);
                        addBookGroup(dailyBookGroup);
                        bookAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the spinner is hidden and load-more is reset, so scrolling
                // can ask for the same page again.
                LogUtil.logVolleyError(error, URLS.GET_BOOK_INFOS);
                hideLoading();
                bookList.loadMoreComplete();
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    private StoreBookGroup parseBookGroup(String body) {
        try {
            StoreBookGroup group = null;
            JSONObject bodyObj = new JSONObject(body);
            // Paging state is settled before the list is read. When hasNextPage is true, page goes
            // up and load-more is re-armed; otherwise setNoMore stops any further load-more calls.
            if (bodyObj.optBoolean("hasNextPage")) {
                page++;
                bookList.loadMoreComplete();
            } else {
                bookList.setNoMore(true);
            }
            JSONArray array = bodyObj.optJSONArray("list");
            // A missing or empty list yields null instead of an empty group.
            if (array != null && array.length() > 0) {
                group = new StoreBookGroup();
                for (int i = 0; i < array.length(); i++) {
                    StoreBook storeBook = AppUtils.getInstance().parseStoreBookDetail(array.optJSONObject(i));
                    group.addStoreBook(storeBook);
                }
            }
            return group;
        } catch (JSONException e) {
            // A body that is not valid JSON returns null without touching page.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 刷新 bookGroups 中书籍的下载状态值
     */
    protected void updateBookStates(
            ArrayList<StoreBookGroup> stateBookGroups) {
        // For each database book, any store book with the same GUID takes over its load state and
        // percent. A book at 100% or more always gets state 3. Otherwise its percent is refreshed
        // from DownloadCacheManager and its own state is kept, which is -2 when isNeedUpdate is
        // true. The method returns early if the database has no books.
        List<Book> databaseBooks = DatabaseHelper.getInstance(activity)
                .getBooksByOrder();
        if (databaseBooks != null) {
            if (databaseBooks.size() == 0) {
                return;
            }
        } else {
            return;
        }
        for (Book item : databaseBooks) {
            if (item.isNeedUpdate()) {
                item.setLoadState(-2);
            }
            for (int i = 0; i < stateBookGroups.size(); i++) {
                List<StoreBook> books = stateBookGroups.get(i).getStoreBooks();
                if (books == null || books.size() <= 0) {
                    continue;
                }
                for (StoreBook book : books) {
                    if (item.getGUID().equals(book.getGUID())) {
                        int loadState;
                        // This check overrides the -2 set above, so a fully downloaded book shows
                        // as finished even when it needs an update.
                        if (item.getDownloadPercent() >= 100.0) {
                            loadState = 3;
                        } else {
                            updateDownloadPercent(item);
                            loadState = item.getLoadState();
                        }
                        book.setLoadState(loadState);
                        book.setDownloadPercent(item.getDownloadPercent());
                    }
                }
            }
        }
    }


    /**
     * Progress is capped at the book size and then scaled to a percent. For example, size 2000
     * with progress 500 gives 25.0, and progress 2500 is capped to 2000, giving 100.0. A zero
     * progress or zero size gives 0, which avoids dividing by zero.
     */
    private void updateDownloadPercent(Book book) {

        if (book.getDownloadPercent() < 100.0) {
            long progess = DownloadCacheManager.getInstance()
                    .getProgress(book.getGUID());
            if (progess > book.getBookSize()) {
                progess = book.getBookSize();
            }
            book.setDownloadPercent((progess == 0 || book.getBookSize() == 0) ? 0
                    : progess * 100f / book.getBookSize());
        } else {
            book.setDownloadPercent(100);
        }
    }

    ;

    private void addBookGroup(StoreBookGroup dailyBookGroup) {
        if (dailyBookGroup == null) {
            return;
        }

        // This uses the same rounding-up split as elsewhere: 9 books give three full rows, and 7
        // give rows of 3, 3 and 1. New rows are appended after existing ones, so a short last row
        // from an earlier page stays short.
        int size = dailyBookGroup.getStoreBooks().size();
        int remainder = size % 3;
        int groupCount = remainder == 0 ? size / 3 : size / 3 + 1;
        for (int i = 0; i < groupCount; i++) {
            StoreBookGroup storeBookGroup = new StoreBookGroup();
            List<StoreBook> books = null;
            if (remainder == 0) {
                books = dailyBookGroup.getStoreBooks().subList(3 * i, (i + 1) * 3);
            } else {
                if (i == groupCount - 1) {
                    books = dailyBookGroup.getStoreBooks().subList(3 * i, size);
                } else {
                    books = dailyBookGroup.getStoreBooks().subList(3 * i, (i + 1) * 3);
                }
            }
            storeBookGroup.addStoreBooks(books);
            bookGroups.add(storeBookGroup);
        }

        // Download states are merged again across all rows, not only the new ones.
        updateBookStates(bookGroups);
    }

    public static BooksPageFragment newInstance() {
        return new BooksPageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activity null.
        if (context instanceof BooksActivity) {
            activity = (BooksActivity) context;
        }
    }

    private void initViews(View root) {
        bookList = (XRecyclerView) root.findViewById(R.id.xrv_books);

        // Each of the four page modes inflates the same header layout. The special-info mode fills
        // it right away from the argument values, while the other three fetch the topic info over
        // the network to fill it.
        if (activity.hasSpecialInfo()) {
            headView = LayoutInflater.from(getContext()).inflate(R.layout.special_topic_book_headview, null, false);
            explainView = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            showHeadCover();
            if (headView != null) {
                bookList.addHeaderView(headView);
            }
        }
        if (activity.hasMessageParam()) {
            headView = LayoutInflater.from(getContext()).inflate(R.layout.special_topic_book_headview, null, false);
            explainView = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            reloadTopicInfo();
            if (headView != null) {
                bookList.addHeaderView(headView);
            }
        }

        if (activity.isDynamicPage()) {
            headView = LayoutInflater.from(getContext()).inflate(R.layout.special_topic_book_headview, null, false);
            explainView = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            reloadTopicInfo();
            if (headView != null) {
                bookList.addHeaderView(headView);
            }
        }

        if (activity.isMoneyPage()) {
            headView = LayoutInflater.from(getContext()).inflate(R.layout.special_topic_book_headview, null, false);
            explainView = (TextView) headView.findViewById(R.id.tv_explain);
            coverView = (ImageView) headView.findViewById(R.id.iv_special_topic_pic);
            reloadTopicInfo();
            if (headView != null) {
                bookList.addHeaderView(headView);
            }
        }

        loadingLayout = (RelativeLayout) root
                .findViewById(R.id.rl_loading);
        // The loading layout stays visible until the first response or failure hides it.
        showLoading();
        bookList.setLoadingMoreFooterText("");
        bookList.setLoadingMoreProgressStyle(2);
        bookList.setLoadingListener(this);
        bookList.setPullRefreshEnabled(false);

        LinearLayoutManager m = new LinearLayoutManager(activity);
        m.setOrientation(LinearLayoutManager.VERTICAL);
        bookList.setLayoutManager(m);
        // bookGroups is a field that outlives the view, so clearing it and resetting page makes a
        // re-created view start again from page 1.
        bookGroups.clear();
        page = 1;

        // The adapter receives the same list object, which is why changes to bookGroups show up
        // after notifyDataSetChanged.
        bookAdapter = new BookStoreAdapter(activity, bookGroups, downloadSourceType);
        bookList.setAdapter(bookAdapter);
    }

    @SuppressWarnings("deprecation")
    private void showHeadCover() {
        try {
            // Any exception raised while starting the image load, for example on an unusable URL,
            // is swallowed so that the description below is still set.
            Picasso.with(getContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.banner_shadow)
                    .into(coverView);
        } catch (Exception e) {
        }
        explainView.setText(description);
    }


    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments must be present. A missing download_source_type reads as 0.
        coverUrl = bundle.getString("special_icon");
        description = bundle.getString("special_desc");
        downloadSourceType=bundle.getInt("download_source_type");

        initViews(view);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_books_page, container, false);

        // Registering here is paired with the unregister call in onDestroyView.
        DownloadManager2.getInstance(getActivity()).registerDownloadListener(
                this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops download callbacks once the view is gone; the listener is identified here by this
        // fragment's toString().
        DownloadManager2.getInstance(getActivity()).unregisterDownloadListener(
                toString());
    }

    @Override
    public void onDownLoading(LoadInfor loadInfor) {
        if (loadInfor != null) {
            // Progress is capped at the book size, scaled to 0–100 and then capped again at 99.9,
            // so a running download never looks finished; only onDownloadSuccessful sets 100. For
            // example, 1000 of 1000 bytes gives 100, which is shown as 99.9.
            long progress = DownloadCacheManager.getInstance().getProgress(
                    loadInfor.getBookGUID());
            float percent = progress > loadInfor.getBookSize() ? loadInfor
                    .getBookSize() : progress;
            percent = percent * 100.0f / loadInfor.getBookSize();
            percent = percent > 99.9f ? 99.9f : percent;

            if (bookGroups.isEmpty()) {
                return;
            }

            for (int i = 0; i < bookGroups.size(); i++) {
                List<StoreBook> books = bookGroups.get(i).getStoreBooks();
                if (books == null || books.size() <= 0) {
                    continue;
                }
                for (StoreBook book : books) {
                    // Finished books are skipped, so a late progress event cannot turn state 3
                    // back into 2.
                    if (book.getLoadState() == 3) {
                        continue;
                    }
                    if (loadInfor.getBookGUID().equals(book.getGUID())) {
                        book.setDownloadPercent(percent);
                        book.setLoadState(2);
                        // break only leaves this row, so the remaining rows are still searched.
                        break;
                    }
                }
            }
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onDownloadSuccessful(LoadInfor loadInfor) {
        for (int i = 0; i < bookGroups.size(); i++) {
            List<StoreBook> books = bookGroups.get(i).getStoreBooks();
            if (books != null && books.size() > 0) {
                for (StoreBook book : books) {
                    if (book.getGUID().equals(loadInfor.getBookGUID())) {
                        // If the book is already finished, this returns from the whole method,
                        // skipping the redraw message.
                        if (book.getLoadState() == 3) {
                            return;
                        }
                        book.setDownloadPercent(100);
                        book.setLoadState(3);
                        break;
                    }
                }
            }
        }

        handler.sendEmptyMessage(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears MainApplication's logged-in flag each time the fragment starts, if the flag was
        // set.
        if (((MainApplication) getActivity().getApplication()).isLoggedIn()) {
            ((MainApplication) getActivity().getApplication()).setLoggedIn(false);
        }
    }

    @Override
    public void onUpdateQueueView() {
        // Merges database states into every row again and then redraws through the handler.
        updateBookStates(bookGroups);
        handler.sendEmptyMessage(0);
    }

}
