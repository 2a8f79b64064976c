/*
 * Android screen for browsing recommended ("hot") topics and searching topics, which either hands
 * the picked topic back to the caller or opens that topic's page. On create it reads the "tag"
 * extra; for the three known tags it shows the hot header and fetches hot topics page by page,
 * advancing pageNum only when the server reports another page. Typing in the toolbar SearchView
 * drives onQueryTextChange: the first non-empty text sends one server request built from its first
 * character and stores the reply in TopicCache, later keystrokes only run the adapter's filter,
 * and clearing the text reloads page 1 of hot topics. The shared flags canLoadMore and autoSearch
 * gate paging and that single server search, and resetList restores both. The activity registers
 * with the event bus in initIntentData and unregisters in onDestroy.
 */
package com.syviria.dreammoments.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.adapter.TopicAdapter2;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.TopicCache;
import com.mxrcorp.dzyj.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索话题页面
 */

public class TopicSearchActivity extends ToolbarActivity implements
        SearchView.OnQueryTextListener,View.OnClickListener,
        XRecyclerView.LoadingListener,TopicAdapter2.TopicClickListener{

    /**
     * Mode string passed by the caller; it decides whether hot topics load at start, how the
     * SearchView opens and what a topic click does.
     */
    private String tag;
    //搜索数据
    private int pageNum = 1;
    /**
     * Rows per hot-topic request; together with the one-based pageNum above it forms the query, so
     * the first request asks for page=1&rows=15 and the next, after a reply with hasNextPage, asks
     * for page=2&rows=15.
     */
    private int pageSize = 15;
    //是否有网络
    private boolean networkAvailable = false;
    //是否有下一页
    private boolean hasNextPage = false;
    //是否可以加载更多，判断是不是在搜索状态中
    private boolean canLoadMore = true;
    /**
     * Overlay shown while a request is running; showLoading and hideLoading check it for null, so
     * calling them before initViews has no effect.
     */
    private RelativeLayout loadingLayout;
    /**
     * State views switched on and off by network checks, query changes and the retry button;
     * hotTopicLayout is the header shown while the hot list is displayed.
     */
    private View noTopicView,hotTopicLayout,loadFailedView,noNetworkView;
    /**
     * Created lazily by updateAdapter or onQueryTextChange, whichever runs first; both bind it to
     * the same topics list in display mode 1.
     */
    private TopicAdapter2 adapter;
    private XRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    //所有话题
    private List<Topic> topics = new ArrayList();
    /**
     * True means the next non-empty query goes to the server; it is cleared on that first request
     * and set again only by resetList, so later keystrokes filter locally.
     */
    public boolean autoSearch = true;
    //软键盘
    private InputMethodManager imm;

    /**
     * Main-thread handler used to delay the load-failed message after a retry with no network.
     */
    private Handler handler = new Handler();
    /**
     * Latest text from onQueryTextChange; the search reply filters with this rather than the
     * keyword that was sent, so the filter uses what the user has typed by the time the reply
     * arrives.
     */
    private String queryText;

    private void initViews() {
        hotTopicLayout = findViewById(R.id.ll_hot_topic);
        noNetworkView = findViewById(R.id.tv_no_network);
        noTopicView = findViewById(R.id.tv_no_topic);
        loadFailedView = findViewById(R.id.load_failed);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        findViewById(R.id.tv_load_failed).setOnClickListener(this);
        // The navigation arrow hides the keyboard before finishing, so it does not stay up over
        // the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });
    }

    /**
     * Pull-to-refresh is off, so onRefresh never runs; only the load-more footer is used, and it
     * calls onLoadMore at the end of the list.
     */
    private void initRecyclerView() {
        recyclerView = (XRecyclerView) findViewById(R.id.rv);
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new HideKeyboardOnScrollListener());
    }

    /**
     * Registers for bus events and reads the tag; it must run after initViews because it touches
     * hotTopicLayout and the state views. Any tag other than the three listed leaves the list
     * empty until the user types.
     */
    private void initIntentData() {
        EventBus.getInstance().register(this);
        tag = getIntent().getStringExtra("tag");
        if (tag.equals("topic_search_type") || tag.equals("topic_page_type") || tag.equals("topic_dynamic_comment_type")){
            hotTopicLayout.setVisibility(View.VISIBLE);
            checkNetworkAndLoad();
        }
    }

    /**
     * When offline, only the load-failed view is shown; its button leads back here through
     * onClick.
     */
    private void checkNetworkAndLoad() {
        networkAvailable = AppUtils2.getInstance().hasNetwork(this);
        if (!networkAvailable){
            loadFailedView.setVisibility(View.VISIBLE);
        }else {
            loadFailedView.setVisibility(View.GONE);
            showLoading();
            loadHotTopics();
        }
    }

    /**
     * The first call creates the adapter over topics and attaches it; later calls hand over the
     * same list again and redraw everything.
     */
    private void updateAdapter(){
        if (adapter == null){
            adapter = new TopicAdapter2(this,topics,1);
            recyclerView.setAdapter(adapter);
            adapter.setListener(this);
        }else{
            adapter.setTopics(topics);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the tag into the adapter; an unrecognised tag leaves the adapter's type unchanged.
     */
    private void setAdapterType(){
        if (tag.equals("topic_page_type")){
            adapter.setType("topic_page_type");
        }else if (tag.equals("topic_search_type")){
            adapter.setType("topic_search_type");
        }else if (tag.equals("topic_dynamic_comment_type")){
            adapter.setType("topic_dynamic_comment_type");
        }
    }

    /**
     * Entering search mode sets canLoadMore false, so a load-more at the list end turns the footer
     * off instead of appending hot topics to search results.
     */
    private void prepareSearch() {
        canLoadMore = false;
        noNetworkView.setVisibility(View.GONE);
        hotTopicLayout.setVisibility(View.GONE);
    }

    /**
     * Returns to the hot-list state: page 1, paging and autoSearch on, footer enabled and the
     * adapter emptied. Nothing is fetched here, so callers must load hot topics afterwards.
     */
    private void resetList(){
        this.hideLoading();
        pageNum = 1;
        canLoadMore = true;
        autoSearch = true;
        recyclerView.setNoMore(false);
        recyclerView.setLoadingMoreEnabled(true);
        loadFailedView.setVisibility(View.GONE);
        loadFailedView.setVisibility(View.GONE);
        hotTopicLayout.setVisibility(View.VISIBLE);
        noTopicView.setVisibility(View.GONE);
        if (adapter != null){
            adapter.clearTopics();
            adapter.setDisplayMode(1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gets the input method service once and reuses it; does nothing when no view has focus.
     */
    private void hideKeyboard(){
        if(imm == null){
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * 获取热门推荐话题
     */
    private void loadHotTopics() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On an error reply the footer is released so load-more can be tried again;
                // pageNum is unchanged, so the same page is requested next time.
                if (ResponseChecker.hasError(response)) {
                    hideLoading();
                    recyclerView.loadMoreComplete();
                    return;
                }

                // The body arrives as an encoded string; once decoded it is a JSON object holding
                // paging fields and a "list" array.
                String getBody = response.optString("Body");
                String body = ResponseDecoder.decode(getBody);
                List<Topic> topicHotList = new ArrayList<>();
                JSONObject bodyJsonObject;
                try {
                    bodyJsonObject = new JSONObject(body);
                    bodyJsonObject.optInt("pageNum");
                    bodyJsonObject.optInt("pageSize");
                    bodyJsonObject.optInt("total");
                    bodyJsonObject.optInt("pages");
                    // hasNextPage decides the footer: true releases it and advances pageNum for
                    // the next request, false marks the end of the list.
                    hasNextPage = bodyJsonObject.optBoolean("hasNextPage");
                    JSONArray jsonArray = bodyJsonObject.optJSONArray("list");
                    for(int i = 0; i < jsonArray.length(); i++) {
                        Topic topic = new Topic();
                        topic.setId(jsonArray.optJSONObject(i).optInt("id"));
                        topic.setName(jsonArray.optJSONObject(i).optString("name"));
                        topic.setPic(jsonArray.optJSONObject(i).optString("pic"));
                        topic.setSearchPic(jsonArray.optJSONObject(i).optString("searchPic"));
                        topic.setParticipateUserNum(jsonArray.optJSONObject(i).optInt("participateUserNum"));
                        topic.setPublishDynamicNum(jsonArray.optJSONObject(i).optInt("publishDynamicNum"));
                        int creatorID = jsonArray.optJSONObject(i).optInt("creatorID");
                        int isRecommend = jsonArray.optJSONObject(i).optInt("isRecommend");
                        String createTime = jsonArray.optJSONObject(i).optString("createTime");
                        topicHotList.add(topic);
                    }
                    if (!hasNextPage){
                        // the end
                        recyclerView.setNoMore(true);
                        // Load-more stays off from here until resetList turns it back on.
                        recyclerView.setLoadingMoreEnabled(false);
                    }else {
                        recyclerView.loadMoreComplete();
                       pageNum++;
                    }
                    // Appends to topics, so the list grows page by page; the whole accumulated
                    // list, not just this page, is saved to TopicCache.
                    topics.addAll(topicHotList);
                    TopicCache.getInstance().saveHotTopics(topics);
                    hideLoading();
                    updateAdapter();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // On a network failure the shared handler in MxrJsonRequest reports the error, then the
        // overlay and footer are released as in the error-reply branch.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MxrJsonRequest.handleNetworkError(TopicSearchActivity.this, error);
                hideLoading();
                recyclerView.loadMoreComplete();
            }
        };

        // With pageNum 1 this becomes GET_HOT_TOPIC_URL?page=1&rows=15.
        String url = URLS.GET_HOT_TOPIC_URL + "?page=" + pageNum +"&rows=" + pageSize;

        MxrJsonRequest getTopic = new MxrJsonRequest(Request.Method.GET, url,
                null, listener, errorListener);

        RequestQueueManager.getInstance().add(getTopic);
    }


    @Override
    public void onRefresh() {

    }

    /**
     * Footer callback at the list end; while a search is active canLoadMore is false, so the
     * footer is turned off rather than mixing hot pages into the results.
     */
    @Override
    public void onLoadMore() {
        if (canLoadMore){
            loadHotTopics();
        }else {
            recyclerView.setLoadingMoreEnabled(false);
        }
    }

    /**
     * Only taps on a topic item are handled. The search tag returns the topic with result code 107
     * and finishes, the page tag opens TopicPageActivity and stays open, and the comment tag
     * returns it with result code 108.
     */
    @Override
    public void onItemClick(View view, Object object) {
        if (view == null){
            return;
        }
        TextView textView = (TextView) view.findViewById(R.id.tv_join_num);
        switch (view.getId()){
            case R.id.topic_item:
                Bundle bundle = new Bundle();
                Topic topic = (Topic) object;
                // The topic travels as a Serializable under the key "topic", which is where the
                // caller reads it from the result intent.
                bundle.putSerializable("topic", topic);
                if (tag.equals("topic_search_type")){
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(107, intent);
                    finish();
                }else if (tag.equals("topic_page_type")){
                    Intent intent = new Intent(this, TopicPageActivity.class);
                    intent.putExtra("topicName", topic.getName());
                    intent.putExtra("topicId", topic.getId());
                    startActivity(intent);
                }else if (tag.equals("topic_dynamic_comment_type")){
                    //动态评论或者回复时@跳转
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(108, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Returns at once, showing the no-network view, when no connected network is found. Otherwise
     * the keyword is percent-encoded and appended to QUERY_TOPIC_URL; for example "#" is sent as
     * "%23".
     */
    public void searchTopics(final String keyword) {
        if(DataServiceFacade.getInstance().findConnectedNetwork(this) == null){
            noNetworkView.setVisibility(View.VISIBLE);
            return;
        }
        showLoading();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // On an error reply the adapter goes back to display mode 1, the same mode
                // resetList sets.
                if (ResponseChecker.hasError(result)) {
                    hideLoading();
                    if(adapter != null){
                        adapter.setDisplayMode(1);
                    }
                    return;
                }

                String getBody = result.optString("Body");
                String body = ResponseDecoder.decode(getBody);
                List<Topic> topicList = new ArrayList<>();
                try {
                    // Unlike the paged hot-topic object, this body is a plain JSON array of
                    // topics.
                    JSONArray jsonArray = new JSONArray(body);
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        Topic topic = new Topic();
                        topic.setId(jsonObject.optInt("id"));
                        topic.setName(jsonObject.optString("name"));
                        topic.setPic(jsonObject.optString("pic"));
                        topic.setSearchPic(jsonObject.optString("searchPic"));
                        topic.setParticipateUserNum(jsonObject.optInt("participateUserNum"));
                        topic.setPublishDynamicNum(jsonObject.optInt("publishDynamicNum"));
                        // A missing createTime comes out as 0 through optLong.
                        topic.setCreateTime(Long.valueOf(jsonObject.optLong("createTime")));
                        topicList.add(topic);
                    }
                    hideLoading();
                    // Results go to TopicCache rather than to topics; the list is redrawn only
                    // through the adapter's filter run with the current queryText.
                    TopicCache.getInstance().saveSearchResults(topicList);
                    if(adapter != null){
                        adapter.getFilter().filter(queryText);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                MxrJsonRequest.handleNetworkError(TopicSearchActivity.this, error);
            }
        };

        MxrJsonRequest topicReq = new MxrJsonRequest(Request.Method.GET, URLS.QUERY_TOPIC_URL + Uri.encode(keyword),
                null, listener, errorListener);

        RequestQueueManager.getInstance().add(topicReq);
    }

    /**
     * Only the first character is sent, so "dream" requests "d"; empty or null text sends nothing.
     */
    public void searchByInitial(final String keyWord, int type) {
        if(!TextUtils.isEmpty(keyWord)){
            String initial = keyWord.substring(0, 1);
            searchTopics(initial);
        }
    }

    public void hideLoading() {
        if(loadingLayout != null){
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        if(loadingLayout != null){
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showNoTopic(){
        noTopicView.setVisibility(View.VISIBLE);
    }
    public void hideNoTopic(){
        noTopicView.setVisibility(View.GONE);
    }


    /**
     * Otto subscriber: removes the topic named in the event from the adapter; events that arrive
     * before the adapter exists are ignored.
     */
    @Subscribe
    public void getTopicName(OttoEvent event){
        String topicName = event.getIsDeleteTopicName();
        if (adapter != null){
            adapter.removeTopic(topicName);
        }
    }

    /**
     * The keyboard is hidden after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }


    /**
     * Retry button on the load-failed view, active only for the three known tags. It clears every
     * state view and shows the overlay before checking the network again.
     */
    @Override
    public void onClick(View v) {
        if (v == null){
            return;
        }
        switch (v.getId()){
            case R.id.tv_load_failed:
                if (tag.equals("topic_page_type") || tag.equals("topic_search_type") || tag.equals("topic_dynamic_comment_type")){
                    loadFailedView.setVisibility(View.GONE);
                    hotTopicLayout.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                    noTopicView.setVisibility(View.GONE);
                    showLoading();
                    networkAvailable = AppUtils2.getInstance().hasNetwork(this);
                    if (!networkAvailable){
                        // With no network the overlay stays for 1000 ms, then the load-failed view
                        // returns.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                loadFailedView.setVisibility(View.VISIBLE);
                            }
                        },1000);
                    }else {
                        // Back to the hot topics from page 1, cleared first because
                        // loadHotTopics appends to what is already listed; paging, which an
                        // offline query turned off, is on again.
                        resetList();
                        checkNetworkAndLoad();
                    }
                }
                break;
        }
    }
    /**
     * The order matters: the views must exist before initIntentData toggles them, and the recycler
     * view must be set up before any reply reaches updateAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_search_layout);
        initViews();
        initRecyclerView();
        initIntentData();
    }

    /**
     * Inflates the search menu, styles the SearchView's text field and opens it according to the
     * tag: collapsed for the page tag and expanded for the search and comment tags. The query
     * listener is attached last.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textView.setHintTextColor(getResources().getColor(R.color.search_color));
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        textView.setHint(getResources().getString(R.string.topic_message));

        if (tag.equals("topic_page_type")){
            searchView.onActionViewCollapsed();
        }else if(tag.equals("topic_search_type") || tag.endsWith("topic_dynamic_comment_type")){
            searchView.onActionViewExpanded();
        }
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Unregistering pairs with the register call in initIntentData, so no more bus events reach a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled; only the home item finishes the screen.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    /**
     * Main driver of the screen. Online with empty text, it resets and loads page 1 of hot topics.
     * Online with text, the first query goes to the server and later ones filter locally. Offline
     * with empty text, it shows the load-failed view. Offline with text, it shows the no-network
     * message and filters what the adapter already holds.
     */
    @Override
    public boolean onQueryTextChange(String text) {
        this.queryText = text;
        networkAvailable = AppUtils2.getInstance().hasNetwork(this);
        if (adapter == null){
            adapter = new TopicAdapter2(this,topics,1);
            recyclerView.setAdapter(adapter);
            adapter.setListener(this);
        }
        // The type is reset on every change, so the adapter has it before any filter runs.
        setAdapterType();
        if (networkAvailable){
            if (TextUtils.isEmpty(text)){
                resetList();
                showLoading();
                loadHotTopics();
                return true;
            }else{
                prepareSearch();
                // For example, typing "d" then "dr" sends one server request for "d", and "dr"
                // only filters; clearing back to "" runs resetList, so the next text searches the
                // server again.
                if (autoSearch){
                    autoSearch = false;
                    searchByInitial(this.queryText, 1);
                    return true;
                }
                if (adapter != null){
                    adapter.getFilter().filter(text);
                    return true;
                }
                return true;
            }
        }else {
            canLoadMore = false;
            if (TextUtils.isEmpty(text)){
                hideLoading();
                noNetworkView.setVisibility(View.GONE);
                loadFailedView.setVisibility(View.VISIBLE);
                if (adapter != null){
                    adapter.setDisplayMode(1);
                }
                return true;
            }else {
                loadFailedView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.VISIBLE);
                recyclerView.setNoMore(true);
                hotTopicLayout.setVisibility(View.GONE);
                // In the page mode the no-network message is hidden again, although the list is
                // still filtered locally.
                if (tag.equals("topic_page_type")){
                    noNetworkView.setVisibility(View.GONE);
                }
                // The adapter is never null here because it is created at the start of this
                // method.
                adapter.setDisplayMode(1);
                adapter.getFilter().filter(text);
            }
        }
        return true;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling; searching already
     * happens while typing.
     */
    @Override
    public boolean onQueryTextSubmit(String text) {
        return false;
    }

    /**
     * RecyclerView滑动监听
     */
    private class HideKeyboardOnScrollListener extends RecyclerView.OnScrollListener{

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        /**
         * A positive dy means the content is moving toward later items; that hides the keyboard,
         * but only once the adapter exists.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(dy > 0 && adapter != null){
                TopicSearchActivity.this.hideKeyboard();
            }
        }
    }
}
