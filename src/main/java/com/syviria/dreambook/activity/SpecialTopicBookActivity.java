/*
 * Shows one recommended topic: a header with its cover image and description, then a list of the
 * topic's books that grows page by page as the user scrolls. onCreate finds the views, reads
 * recommendId from the intent and, when a network is found, starts two separate requests:
 * loadTopic fills the header and loadBooks appends page 1 to the shared books list, creating the
 * adapter on its first parsed page. Later pages come from onLoadMore, which advances pageIndex,
 * and showLoadFailed steps it back when a later page fails. Tapping the failure view retries both
 * requests from page 1, and book rows open the detail or scan screen for the tapped position.
 */
package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.BookLineAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.SpecialTopic;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.JsonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题书籍页面
 */
public class SpecialTopicBookActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener, BookLineAdapter.OnBookLineClickListener {
    /**
     * UI
     */
    private ImageView topicImage;
    /**
     * Both this and topicImage belong to the list's header view, not to the activity layout, and
     * only loadTopic fills them.
     */
    private TextView explainText;

    /**
     * 书籍Recyclerview
     */
    private LinearLayout loadFailedLayout;
    /**
     * Made visible before the first requests and hidden again by every parsed page of books or by
     * showLoadFailed.
     */
    private RelativeLayout loadingLayout;
    private XRecyclerView bookRecycler;
    /**
     * Stays null until the first page of books is parsed; loadBooks then builds it once and
     * afterwards only notifies it.
     */
    private BookLineAdapter adapter;

    /**
     * 书籍数据
     */
    private int recommendId;
    /**
     * The adapter is built over this same list, so rows are added here and then announced with
     * notifyDataSetChanged; the click callbacks index into it by position.
     */
    private List<Book> books;

    /**
     * 页码
     */
    private int pageSize = 3; // 每页请求的记录数
    /**
     * Holds the number of the last page asked for: page 1 comes from initData or a retry, and each
     * onLoadMore moves it on, so after three load-mores it is 4.
     */
    private int pageIndex = 1; // 当前页码

    /**
     * Counts taps on the failure view; once it passes 6, onClick shows a notice dialog instead of
     * retrying.
     */
    private int clickCount = 0;
    /**
     * Kept in a field so the dialog's own OK callback can dismiss it.
     */
    private Dialog dialog;

    /**
     * 从服务器获取专题书籍
     */
    private void loadBooks(int recommendId, int bookCount, final int page) {
        // Appends one page of the topic's books to books. For recommendId 12, bookCount 3 and page
        // 2 the path is SPECIAL_TOPIC_BOOK_URL + "/12/books?rows=3&page=2". A response flagged by
        // ResponseChecker shows a toast and leaves the list unchanged; it and a transport error
        // end the loading views through showLoadFailed.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET ,
                URLS.SPECIAL_TOPIC_BOOK_URL + "/" + recommendId + "/books?rows=" + bookCount + "&page=" + page,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            Toast.makeText(SpecialTopicBookActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                            showLoadFailed(page);
                            return;
                        }

                        // The payload is the Body string, which ResponseDecoder turns into the
                        // JSON text holding list and hasNextPage.
                        String body = response.optString("Body");
                        body = ResponseDecoder.decode(body);
                        try {
                            JSONObject result = new JSONObject(body);
                            JSONArray booksJsonArray = result.getJSONArray("list");
                            Book book;
                            JSONObject bookInfo;
                            for (int i = 0; i < booksJsonArray.length(); i++) {
                                bookInfo = booksJsonArray.getJSONObject(i);
                                book = new Book();
                                book.setGUID(JsonUtils.getString(bookInfo, "bookGUID"));
                                // A missing readCount or bookName makes getInt or getString throw
                                // a JSONException, handled by the catch below, which ends the
                                // parse of this page; the other fields are read through
                                // JsonUtils.getString.
                                book.setReadCount( bookInfo.getInt("readCount") );
                                book.setBookName( bookInfo.getString("bookName") );
                                book.setBookIconRealPath(JsonUtils.getString(bookInfo, "bookCoverURL"));
                                book.setFileListURL(JsonUtils.getString(bookInfo, "bookFileList"));
                                book.setDescription(JsonUtils.getString(bookInfo, "bookDesc"));
                                books.add(book);
                            }

                            loadingLayout.setVisibility(View.GONE);
                            // optBoolean gives false when hasNextPage is absent, so a missing flag
                            // marks the list as having no more pages; true only ends the load-more
                            // spinner so the next scroll can call onLoadMore again.
                            if (result.optBoolean("hasNextPage")) {
                                bookRecycler.loadMoreComplete();
                            } else {
                                bookRecycler.setNoMore(true);
                            }
                            // Built once over the books list itself, so later pages only need a
                            // notify.
                            if (adapter == null) {
                                adapter = new BookLineAdapter(SpecialTopicBookActivity.this, books);
                                adapter.setOnBookLineClickListener(SpecialTopicBookActivity.this);
                                bookRecycler.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadFailed(page);
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * A page that failed ends the loading views: the first page shows the failure view, a later
     * one steps pageIndex back so that the next load-more asks for it again.
     */
    private void showLoadFailed(int page) {
        loadingLayout.setVisibility(View.GONE);
        bookRecycler.loadMoreComplete();
        if (page == 1) {
            loadFailedLayout.setVisibility(View.VISIBLE);
        } else {
            pageIndex--;
        }
    }

    /**
     * 初始化点击监听
     */
    private void bindListeners(){
        bookRecycler.setLoadingListener(this);
        loadFailedLayout.setOnClickListener(this);
    }

    /**
     * 从服务器获取专题信息
     */
    private void loadTopic(int recommendId) {
        // Fetches the topic record at SPECIAL_TOPIC_BOOK_URL + "/" + recommendId; it never touches
        // the loading or failure views, so the book request alone decides them.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET ,
                URLS.SPECIAL_TOPIC_BOOK_URL + "/" + recommendId,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            Toast.makeText(SpecialTopicBookActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String body = response.optString("Body");
                        body = ResponseDecoder.decode(body);
                        try {
                            JSONObject result = new JSONObject(body);
                            SpecialTopic topic = new SpecialTopic();

                            topic.setRecommendId(result.getInt("id"));
                            topic.setSpecialTopicName(JsonUtils.getString(result, "name"));
                            topic.setSpecialTopicDescription(JsonUtils.getString(result, "desc"));
                            topic.setSpecialTopicImage(JsonUtils.getString(result, "cover"));

                            // Picasso shows banner_shadow until the cover loads; the SpecialTopic
                            // object only carries the parsed values to these two views.
                            Picasso.with(SpecialTopicBookActivity.this).load(topic.getSpecialTopicImage())
                                    .placeholder(R.drawable.banner_shadow).into(topicImage);
                            explainText.setText(topic.getSpecialTopicDescription());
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

    /**
     * 初始化数据
     */
    private void initData() {
        // A missing extra gives -1, and that value is still used in both request paths.
        recommendId = getIntent().getIntExtra("recommendId", -1);

        books = new ArrayList<Book>();

        // Without a network no request is sent and the failure view appears at once; tapping it
        // retries through onClick.
        if (AppUtils2.getInstance().hasNetwork(SpecialTopicBookActivity.this)) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadTopic(recommendId);
            loadBooks(recommendId, pageSize, 1);
        } else {
            loadingLayout.setVisibility(View.GONE);
            loadFailedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化UI
     */
    private void initViews(){
        loadFailedLayout = (LinearLayout) findViewById(R.id.load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        bookRecycler = (XRecyclerView) findViewById(R.id.xr_recycler_book_view);

        // Inflated without a parent and added as the list header, so it scrolls with the books;
        // its two views are looked up here so loadTopic can fill them later.
        View headerView = LayoutInflater.from(this).inflate(R.layout.special_topic_book_headview, null, false);
        explainText = (TextView) headerView.findViewById(R.id.tv_explain);
        topicImage = (ImageView) headerView.findViewById(R.id.iv_special_topic_pic);
        bookRecycler.addHeaderView(headerView);
        bookRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Only load-more is active, so paging goes through onLoadMore alone.
        bookRecycler.setPullRefreshEnabled(false);
        bookRecycler.setLoadingMoreEnabled(true);
        bookRecycler.setLoadingMoreProgressStyle(2);
        bookRecycler.setLoadingMoreFooterText(getString(R.string.have_no_more_special_topic));
        bookRecycler.reset();

    }

    /**
     * 列表加载监听回调
     */
    @Override
    public void onRefresh() {
        // Pull refresh is turned off in initViews, so this only ends any refresh state.
        bookRecycler.refreshComplete();
    }

    /**
     * 下载按钮响应事件
     */
    @Override
    public void onDownloadClick(int position) {
        // A book not yet on the device is fetched and downloaded by the scan screen.
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("BookGUID", books.get(position).getGUID());
        intent.putExtra("fromwhere", "fromBook");
        startActivity(intent);
    }

    @Override
    public void onLoadMore() {
        // pageIndex is advanced before the network check and stepped back when no request is
        // sent, so the next call asks for the same page.
        pageIndex++;

        if (AppUtils2.getInstance().hasNetwork(SpecialTopicBookActivity.this)) {
            loadBooks(recommendId, pageSize, pageIndex);
        } else {
            pageIndex--;
            // Both calls end the footer state the list entered before calling onLoadMore.
            bookRecycler.loadMoreComplete();
            bookRecycler.refreshComplete();
        }
    }

    // 列表子项Item点击响应事件
    @Override
    public void onBookClick(int position) {
        Intent intent = new Intent(this, BookDetailActivity.class);
        // Rows are indexed into books, the list the adapter shows; the fixed value 6 goes with it
        // as download_source_type.
        intent.putExtra("bookGUID", books.get(position).getGUID());
        intent.putExtra("download_source_type", 6);
        startActivity(intent);

    }

    /**
     * 点击事件回调
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.load_failed:
                clickCount++;
                // From the seventh tap onward only the dialog appears and no request is sent.
                if (clickCount > 6) {
                    dialog = DialogHelper.plainDialog(SpecialTopicBookActivity.this);
                    ((MaterialDialog) dialog).getBuilder().content(getResources().getString(R.string.change_net_try)).positiveText(getResources().getString(R.string.ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }
                // A retry restarts both requests from page 1, the same way initData does.
                if (AppUtils2.getInstance().hasNetwork(SpecialTopicBookActivity.this)) {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadTopic(recommendId);
                    loadBooks(recommendId, pageSize, 1);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_topic_book_layout);

        // Order matters: initViews must find the views that initData and bindListeners use, and
        // initData may already show or hide them.
        initViews();
        initData();
        bindListeners();
    }
}
