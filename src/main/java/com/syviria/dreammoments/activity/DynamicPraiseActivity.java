/*
 * Pages through the users who praised one post, using the id taken from the intent, and adds each
 * page to a single growing list. The first page is asked for in onCreate. Later pages are asked
 * for whenever scrolling shows the last item, with flags that stop overlapping requests and stop
 * asking once a short page arrives. Each reply is checked, its Body decoded and parsed, and its
 * entries turned into DynamicAvatar items for AvatarAdapter2.
 */
package com.syviria.dreammoments.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.adapter.AvatarAdapter2;
import com.syviria.dreammoments.model.DynamicAvatar;
import com.mxrcorp.dzyj.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Everyone who praised the post "dynamicId", newest first, a page at a time as the list scrolls
 * to its end. Opened from the detail page when the avatar strip cannot show them all.
 */
public class DynamicPraiseActivity extends ToolbarActivity {
    private static final int PAGE_SIZE = 20;

    /**
     * 0 when the intent carries no id.
     */
    private long dynamicId;
    private final List<DynamicAvatar> avatars = new ArrayList<>();
    private AvatarAdapter2 adapter;
    /**
     * Number of pages already added; the next request asks for page loadedPage + 1, so the first
     * asks for page 1.
     */
    private int loadedPage;
    /**
     * Set while a request is out. It is cleared on both reply and error, so scroll events cannot
     * send a second request at the same time.
     */
    private boolean loading;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_praise);
        toolbar.setTitle(R.string.dynamic_praise_title);
        dynamicId = getIntent().getLongExtra("dynamicId", 0);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_praise);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        adapter = new AvatarAdapter2(this, avatars);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With an empty list, size - 1 is -1, which any result from
                // findLastVisibleItemPosition meets, so this also asks again; the flags in
                // loadNextPage decide whether a request is really sent.
                if (layoutManager.findLastVisibleItemPosition() >= avatars.size() - 1) {
                    loadNextPage();
                }
            }
        });
        loadNextPage();
    }

    private void loadNextPage() {
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // The login user id is encoded by ResponseDecoder and then Base64-encoded to go in the
        // query string.
        byte[] uid = ResponseDecoder.encodeBytes(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()), true);
        String url = URLS.GET_DYNAMIC_PRAISE_LIST + dynamicId + "/praises?uid=" + Base64.encode(uid)
                + "&page=" + (loadedPage + 1) + "&rows=" + PAGE_SIZE;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared before the checks, so a rejected or unreadable reply still lets a later
                // scroll try again.
                loading = false;
                if (!isActivityAlive || ResponseChecker.hasError(response)) {
                    return;
                }
                try {
                    JSONArray array = new JSONObject(ResponseDecoder.decode(response.optString("Body"))).optJSONArray("list");
                    int count = array == null ? 0 : array.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = array.optJSONObject(i);
                        DynamicAvatar avatar = new DynamicAvatar();
                        avatar.setUserID(item.optInt("userId"));
                        avatar.setUsername(JsonUtils.getString(item, "userName"));
                        avatar.setAvatar(JsonUtils.getString(item, "userLogo"));
                        avatar.setCreateTime(JsonUtils.getString(item, "createTime"));
                        avatars.add(avatar);
                    }
                    // The page count moves on only after parsing succeeds; after a JSON error the
                    // same page is asked for again.
                    loadedPage++;
                    // A full page of 20 means more may follow. 7 items, or none, stops any further
                    // requests.
                    hasMore = count == PAGE_SIZE;
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // hasMore and loadedPage stay as they were, so the next scroll to the end asks for
                // the same page again.
                loading = false;
                MxrJsonRequest.handleNetworkError(DynamicPraiseActivity.this, error);
            }
        });
        RequestQueueManager.getInstance().add(request);
    }
}
