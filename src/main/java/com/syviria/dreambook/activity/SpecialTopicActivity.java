/*
 * Lists special topics in pages of ten, loading the next page when the list asks for more.
 * loadTopics(page) appends each topic of a successful reply and records that page in pageIndex, so
 * onLoadMore asks for the following one. Only a failure on page 1 shows the full-screen failure
 * view, and tapping that view loads page 1 again. Replies that arrive after the screen is
 * destroyed are dropped via the isActivityAlive flag from ToolbarActivity.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.SpecialTopicAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.SpecialTopic;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's special topics, a page at a time (SPECIAL_TOPIC_BOOK_URL?rows&page:
 * {hasNextPage, list:[{id, name, desc, cover}]}); a topic's picture opens its books.
 */
public class SpecialTopicActivity extends ToolbarActivity implements XRecyclerView.LoadingListener,
        SpecialTopicAdapter.OnTopicClickListener, View.OnClickListener {

    /**
     * The number of rows per request, sent as "rows".
     */
    private final int pageSize = 10;
    /**
     * Pages are numbered from 1. Once pages 1 and 2 have loaded, pageIndex is 2 and the next
     * load-more requests page=3.
     */
    private int pageIndex = 1;

    private XRecyclerView topicList;
    private View loadFailedView;
    private List<SpecialTopic> topics = new ArrayList<SpecialTopic>();
    private SpecialTopicAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_topic);
        toolbar.setTitle(R.string.special_topic);
        loadFailedView = findViewById(R.id.load_failed);
        loadFailedView.setOnClickListener(this);
        topicList = (XRecyclerView) findViewById(R.id.xrv_special_topic);
        topicList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        topicList.setPullRefreshEnabled(false);
        topicList.setLoadingMoreEnabled(true);
        topicList.setLoadingListener(this);
        adapter = new SpecialTopicAdapter(topics, this);
        adapter.setOnTopicClickListener(this);
        topicList.setAdapter(adapter);
        loadTopics(pageIndex);
    }

    private void loadTopics(final int page) {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET,
                URLS.SPECIAL_TOPIC_BOOK_URL + "?rows=" + pageSize + "&page=" + page, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Without this check a late reply would touch views of a destroyed screen.
                        if (!isActivityAlive) {
                            return;
                        }
                        // The load-more footer is stopped on every reply, whether it succeeds or
                        // fails.
                        topicList.loadMoreComplete();
                        if (ResponseChecker.hasError(response)) {
                            showLoadFailed(page);
                            return;
                        }
                        try {
                            JSONObject body = new JSONObject(ResponseDecoder.decode(response.optString("Body")));
                            JSONArray list = body.optJSONArray("list");
                            // A missing "list" is treated as empty, yet the page still counts as
                            // loaded.
                            for (int i = 0; list != null && i < list.length(); i++) {
                                JSONObject item = list.getJSONObject(i);
                                SpecialTopic topic = new SpecialTopic();
                                // getInt throws when "id" is missing, which sends the whole page
                                // to the failure branch.
                                topic.setRecommendId(item.getInt("id"));
                                topic.setSpecialTopicName(JsonUtils.getString(item, "name"));
                                topic.setSpecialTopicDescription(JsonUtils.getString(item, "desc"));
                                topic.setSpecialTopicImage(JsonUtils.getString(item, "cover"));
                                topics.add(topic);
                            }
                            // pageIndex only moves after the page has parsed.
                            pageIndex = page;
                            // hasNextPage being false or absent turns off further load-more.
                            topicList.setNoMore(!body.optBoolean("hasNextPage"));
                            adapter.notifyDataSetChanged();
                            loadFailedView.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            showLoadFailed(page);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive) {
                    topicList.loadMoreComplete();
                    showLoadFailed(page);
                }
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    private void showLoadFailed(int page) {
        // A failed later page leaves the list as it is, without the failure view.
        if (page == 1) {
            loadFailedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTopicClick(int position) {
        // Positions outside the loaded topics are ignored.
        if (position < 0 || position >= topics.size()) {
            return;
        }
        Intent intent = new Intent(this, SpecialTopicBookActivity.class);
        intent.putExtra("recommendId", topics.get(position).getRecommendId());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.load_failed) {
            // The view stays hidden until the new reply decides whether to show it again.
            loadFailedView.setVisibility(View.GONE);
            loadTopics(1);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        loadTopics(pageIndex + 1);
    }
}
