/*
 * Shows the logged-in user's own list of Dynamic items in an XRecyclerView, loaded from the server
 * by user id, and lets the user refresh, page, praise, unpraise, delete, forward and open them.
 * onCreate builds the views and then asks for the newest 20 items. A swipe refresh first asks how
 * many items are newer than the newest create time held, then reloads the newest 60 and slides in
 * a tip with that count. Paging asks for 20 items older than the oldest create time and appends
 * them. Praise, unpraise and delete operations that run offline or fail are merged into a local
 * JSON file of unuploaded operations, and every network callback checks the active flag so nothing
 * touches views after onDestroy.
 */
package com.syviria.dreammoments.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.widget.DynamicPopupWindow;
import com.syviria.dreammoments.adapter.DynamicAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.TextFileUtil;
import com.mxrcorp.dzyj.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as the click listener for the load-failed text and both popup buttons, the load listener of
 * the recycler, and the item and text-part click listener of the adapter, so one object routes
 * every user action.
 */
public class MyDynamicActivity extends ToolbarActivity implements View.OnClickListener,
        XRecyclerView.LoadingListener, DynamicAdapter.OnItemClickListener {
    private XRecyclerView xRecyclerView;
    private DynamicAdapter dynamicAdapter;
    /**
     * LinkedList so updateTimestamps can read the first and last items directly. The same instance
     * is handed to the DynamicAdapter, so edits here followed by notifyDataSetChanged are what the
     * list shows. Items keep the order the server sent them in.
     */
    private LinkedList<Dynamic> dynamics;
    /**
     * Wraps the loaded list and drives the swipe refresh. loadingRefreshLayout below is only the
     * full-screen spinner used before the first successful load.
     */
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout loadFailedLayout;
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout loadingRefreshLayout;
    private LinearLayout noDynamicLayout;

    /**
     * Runs the delayed offline messages, the tip slide-out and the popup dismiss; onDestroy clears
     * all of its pending posts.
     */
    private Handler handler = new Handler();
    private User user;

    /**
     * Create times of the first and last item in dynamics, kept by updateTimestamps; newest feeds
     * the new-count query and oldest feeds paging.
     */
    private long newestCreateTime;
    private long oldestCreateTime;
    /**
     * Shared by onItemClick, onTextPartClick and onClick for one 800 ms debounce, so a tap in any
     * of them blocks the other two for that window.
     */
    private long lastClickTime;
    private boolean active;
    /**
     * True until the first list response is parsed. It picks the full-screen spinner or the small
     * loading row in showLoadState(1) and suppresses the new-count tip on the first load.
     */
    private boolean firstLoad = true;
    /**
     * Set from the list response: true when the server answered 404, which showLoadState(3) turns
     * into the empty layout.
     */
    private boolean noDynamics;
    /**
     * Zero-based index into dynamics of the last clicked item, after the header row has been
     * subtracted; praise, popup and delete code all read it.
     */
    private int position;
    private View clickedView;
    private Context context;

    /**
     * Scratch list that saveUnuploadedDynamic rebuilds from the file on every save before writing
     * it back.
     */
    private List<Dynamic> unuploadedDynamics;
    private Dialog dialog;

    private PopupWindow popupWindow;
    private View popupView;
    private View popupContentView;
    private TextView loadFailedText;
    private TextView newDynamicText;
    private int newDynamicCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come first: initData and initListeners use xRecyclerView, dynamicAdapter
        // and popupView, which it creates.
        setContentView(R.layout.activity_my_dynamic);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        // Set first because inflating the popup and reading colours below need it.
        context = this;
        dynamics = new LinkedList<>();
        unuploadedDynamics = new ArrayList<>();
        loadFailedLayout = ((LinearLayout) findViewById(R.id.load_failed));
        loadFailedText = ((TextView) findViewById(R.id.tv_load_failed));
        loadingLayout = ((LinearLayout) findViewById(R.id.ll_loading));
        noDynamicLayout = ((LinearLayout) findViewById(R.id.ll_no_dynamic));
        newDynamicText = ((TextView) findViewById(R.id.tv_new_dynamic));

        // The popup is inflated once and reused for every edit tap; showPopupMenu only toggles its
        // rows.
        popupView = LayoutInflater.from(context).inflate(R.layout.dream_group_popup_layout, null);
        popupWindow = new DynamicPopupWindow(context, popupView);
        popupContentView = popupView.findViewById(R.id.ll_popup_view);

        loadingRefreshLayout = ((SwipeRefreshLayout) findViewById(R.id.sfl_loading));
        // The full-screen spinner runs from the start, before the first request is sent.
        loadingRefreshLayout.setRefreshing(true);
        loadingRefreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.text_blue_color));

        refreshLayout = ((SwipeRefreshLayout) findViewById(R.id.sfl_refresh));
        refreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.text_blue_color));
        refreshLayout.setEnabled(true);
        // Load-more is switched off while refreshing so paging and a refresh never run together.
        // Offline, the spinner keeps turning for 2 s before it stops and the error toast shows.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                xRecyclerView.setLoadingMoreEnabled(false);
                if (AppUtils2.getInstance().hasNetwork(context)) checkNewDynamicCount();
                else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            xRecyclerView.setLoadingMoreEnabled(true);
                            AppUtils2.getInstance().showCustomToast(context, getString(R.string.network_error), Toast.LENGTH_SHORT);
                        }
                    }, 2000);
                }
            }
        });

        // Creates xRecyclerView; the refresh listener above only dereferences it when a refresh
        // actually fires, so building the recycler last is fine.
        initRecyclerView();
    }

    private void initData() {
        active = true;
        // Later code calls user.getUserID() with no null check, so a logged-in user is a
        // precondition for this screen.
        user = DatabaseHelper.getInstance(context).getLoginUser();
        loadDynamics(20);
    }

    private void initListeners() {
        loadFailedText.setOnClickListener(this);
        xRecyclerView.setLoadingListener(this);
        dynamicAdapter.setOnItemClickListener(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // A tap on the popup's root plays the slide-out on the content and dismisses 200 ms later,
        // so the animation is seen before the window goes.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupContentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_out));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 200);
            }
        });
        // Both popup buttons go through onClick and its debounce.
        popupView.findViewById(R.id.btn_del).setOnClickListener(this);
        popupView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Asks how many items are newer than newestCreateTime; that time is 0 while the list is empty.
     * On success the count is stored and the whole list is reloaded with 60 rows.
     */
    private void checkNewDynamicCount() {
        long refreshTampTemp = newestCreateTime;
        String refreshDynamicUrl = URLS.MY_REFRESH_DYNAMIC_COUNT
                + ResponseDecoder.encodeParam(String.valueOf(user.getUserID()), true)
                + "&timestamp=" + refreshTampTemp;

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, refreshDynamicUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!active) return;
                if (ResponseChecker.isError(response)) {
                    xRecyclerView.setLoadingMoreEnabled(true);
                    // 404 is taken as nothing new: the tip is shown, and its slide-out stops the
                    // spinner 1 s later. Any other error stops the spinner at once without a
                    // message.
                    if (ResponseChecker.getError(response).getErrCode() == 404)
                        showNewDynamicTip(context.getString(R.string.have_no_new_dynamic));
                    else refreshLayout.setRefreshing(false);
                    return;
                }
                String body = ResponseDecoder.decodeBody(response.optString("Body"));
                // The decoded body is expected to be the count as decimal text, for example "3"
                // gives newDynamicCount 3.
                newDynamicCount = Integer.parseInt(body);
                // Replaces the list with the newest 60 items rather than prepending, so pages
                // loaded beyond those 60 are dropped and paging restarts from the new oldest time.
                if (AppUtils2.getInstance().hasNetwork(context)) loadDynamics(60);
                else {
                    refreshLayout.setRefreshing(false);
                    xRecyclerView.setLoadingMoreEnabled(true);
                    AppUtils2.getInstance().showCustomToast(context,
                            context.getString(R.string.network_error), Toast.LENGTH_SHORT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!active) return;
                refreshLayout.setRefreshing(false);
                xRecyclerView.setLoadingMoreEnabled(true);
                AppUtils2.getInstance().showCustomToast(context,
                        context.getString(R.string.network_bad), Toast.LENGTH_SHORT);

            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    private void initRecyclerView() {
        xRecyclerView = ((XRecyclerView) findViewById(R.id.xrv_my_dynamic));
        xRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        dynamicAdapter = new DynamicAdapter(dynamics, context);
        xRecyclerView.setAdapter(dynamicAdapter);
        xRecyclerView.setLoadingMoreEnabled(true);
        xRecyclerView.setPullRefreshEnabled(true);
        xRecyclerView.setLoadingListener(this);
        xRecyclerView.setItemAnimator(new DefaultItemAnimator());
        xRecyclerView.setLoadingMoreProgressStyle(2);
        xRecyclerView.setRefreshProgressStyle(-1);
        xRecyclerView.reset();
    }

    /**
     * @param action 1为加载中,2为加载失败,3为刷新内容
     */
    private void showLoadState(int action) {
        // Case 1 touches only the loading and failure views and leaves refreshLayout and
        // noDynamicLayout alone, so after a failure, which hid them, they stay hidden until case 3
        // picks the list or the empty layout by noDynamics.
        switch (action) {
            case 1:
                if (firstLoad) {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setVisibility(View.VISIBLE);
                    loadingRefreshLayout.setRefreshing(true);
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    loadFailedLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setRefreshing(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                loadFailedLayout.setVisibility(View.VISIBLE);
                loadingRefreshLayout.setVisibility(View.GONE);
                loadingRefreshLayout.setRefreshing(false);
                refreshLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                noDynamicLayout.setVisibility(View.GONE);
                break;
            case 3:
                if (noDynamics) {
                    loadingRefreshLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setRefreshing(false);
                    loadFailedLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    noDynamicLayout.setVisibility(View.VISIBLE);
                } else {
                    loadingRefreshLayout.setVisibility(View.GONE);
                    loadingRefreshLayout.setRefreshing(false);
                    loadFailedLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    noDynamicLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Full reload of the newest rows, with no timestamp sent. Existing items are cleared only
     * after a successful response, so any error keeps the current list on screen.
     */
    private void loadDynamics(int rows) {
        if (AppUtils2.getInstance().hasNetwork(context)) {
            String url = URLS.GET_MT_DYNAMIC_LIST
                    + ResponseDecoder.encodeParam(String.valueOf(user.getUserID()), true)
                    + "&rows=" + rows;

            MxrJsonRequest dynamicRequest = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!active) return;
                    if (ResponseChecker.isError(response)) {
                        refreshLayout.setRefreshing(false);
                        xRecyclerView.setLoadingMoreEnabled(true);
                        // 404 means the user has no items, so the empty layout is shown instead of
                        // the failure layout.
                        if (ResponseChecker.getError(response).getErrCode() == 404) {
                            noDynamics = true;
                            showLoadState(3);
                        } else showLoadState(2);
                        return;
                    }
                    noDynamics = false;
                    // The list is made visible before parsing, so an empty but valid response
                    // still shows the list area rather than the empty layout.
                    showLoadState(3);
                    dynamics.clear();
                    String body = ResponseDecoder.decodeBody(response.optString("Body"));
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject temp = jsonArray.getJSONObject(i);
                            Dynamic dynamic = DynamicJsonParser.parse(temp);
                            dynamics.add(dynamic);
                        }
                        updateTimestamps();
                        // Only refreshes show the tip, for example count 0 gives the no-new text
                        // and count 3 gives the formatted text with 3. On this path the refresh
                        // spinner stops and load-more comes back only when the tip's slide-out
                        // starts.
                        if (!firstLoad)
                            showNewDynamicTip(newDynamicCount == 0 ? context.getString(R.string.have_no_new_dynamic) :
                                    String.format(context.getString(R.string.have_new_dynamic), newDynamicCount));
                        // Cleared only after the parse succeeds; a JSONException leaves firstLoad
                        // true, so the next retry uses the full-screen spinner again.
                        firstLoad = false;
                        dynamicAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!active) return;
                    refreshLayout.setRefreshing(false);
                    xRecyclerView.setLoadingMoreEnabled(true);
                    MxrJsonRequest.handleNetworkError(context, error);
                    showLoadState(2);
                }
            });
            RequestQueueManager.getInstance().add(dynamicRequest);
        } else handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoadState(2);
            }
        }, 2000);
    }

    /**
     * Slides the tip in, then after 1 s slides it out. The slide-out's start is what ends the
     * swipe refresh and re-enables load-more for both the refresh and the 404 paths, and its end
     * hides the text. A pending slide-out is dropped by onDestroy's handler clear.
     */
    private void showNewDynamicTip(String txt) {
        newDynamicText.setVisibility(View.VISIBLE);
        newDynamicText.setText(txt);

        Animation in = AnimationUtils.loadAnimation(context, R.anim.push_top_in);
        newDynamicText.startAnimation(in);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Animation out = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
                newDynamicText.startAnimation(out);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        refreshLayout.setRefreshing(false);
                        xRecyclerView.setLoadingMoreEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        newDynamicText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, 1000);
    }

    /**
     * Operate types used here are 3 for praise, 4 for cancelling praise and 5 for delete. The size
     * check skips recording when position no longer fits the list, for example after a removal or
     * a shorter reload. position is read when this runs, so only the offline paths, which run at
     * once, use this form; a request's late failure passes the dynamic it was sent for.
     */
    private void recordDynamicOperation(int operateType) {
        if (dynamics != null && position < dynamics.size()) {
            recordDynamicOperation(operateType, dynamics.get(position));
        }
    }

    /**
     * Stamps the login user's id, logo and name and the operation type onto the passed object
     * itself, so when it is still in dynamics the shown item changes too, and then merges it into
     * the unuploaded file.
     */
    private void recordDynamicOperation(int operateType, Dynamic dynamic) {
        dynamic.setOperateType(operateType);
        dynamic.setLoginUserId(user.getUserID());
        dynamic.setLoginUserLogo(user.getImagePath());
        dynamic.setLoginUserName(user.getName());
        saveUnuploadedDynamic(dynamic, operateType);
    }

    /**
     * The recycler's own pull-refresh only completes at once; the real refresh runs through
     * refreshLayout's listener.
     */
    @Override
    public void onRefresh() {
        xRecyclerView.refreshComplete();
    }

    /**
     * Debounce example: lastClickTime 1000 and a click at 1500 gives 500, under 800, so the click
     * is dropped; a click at 1900 gives 900 and is handled. The adapter position counts the
     * recycler's header row, hence minus one, clamped so position 0 also maps to the first item.
     */
    @Override
    public void onItemClick(View view, View childView, int position) {
        long clickTime = System.currentTimeMillis();
        long timeInterveral = clickTime - lastClickTime;
        if (timeInterveral >= 800) {
            lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        this.clickedView = view;
        this.position = position - 1;
        if (this.position < 0) this.position = 0;
        Intent intent;
        switch (childView.getId()) {
            // Praise state flips locally and the server request goes out in togglePraise.
            case R.id.ll_like:
                togglePraise();
                break;
            // Any popup already open is closed first so showAtLocation is not called on a showing
            // window.
            case R.id.iv_edit_list:
                //点击编辑
                dismissPopup();
                showPopupMenu();
                break;
            case R.id.ll_comment:
                intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("dynamicId", dynamics.get(this.position).getDynamicId());
                startActivity(intent);
                break;
            case R.id.ll_transmit:
                intent = new Intent(context, PublishDynamicActivity.class);
                intent.putExtra("transmit_or_publish_code", 100);
                intent.putExtra("dynamic", dynamics.get(this.position));
                startActivityForResult(intent, 109);
                break;
            case R.id.ll_book_info:
                intent = new Intent(context, BookDetailActivity.class);
                intent.putExtra("bookGUID", dynamics.get(this.position).getContentBookId());
                intent.putExtra("download_source_type", 13);
                startActivity(intent);
                break;
            case R.id.ll_transpond_book_info:
                intent = new Intent(context, BookDetailActivity.class);
                intent.putExtra("bookGUID", dynamics.get(this.position).getContentBookId());
                intent.putExtra("download_source_type", 13);
                startActivity(intent);
                break;
            case R.id.ll_dream_group_dynamic:
                intent = new Intent(context, DynamicDetailActivity.class);
                intent.putExtra("dynamicId", dynamics.get(this.position).getDynamicId());
                startActivity(intent);
                break;
            // Network and login are checked before opening the quiz screen; if either fails the
            // click does nothing further.
            case R.id.tv_join_qa:
                if (!AppUtils2.getInstance().checkNetworkAndLogin(this)) return;
                intent = new Intent(this, ExamActivity.class);
                intent.putExtra("qaId", dynamics.get(this.position).getQaId());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextPartClick(View view, View childView, int position, String text) {
        long clickTime = System.currentTimeMillis();
        long timeInterveral = clickTime - lastClickTime;
        if (timeInterveral >= 800) {
            lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        this.clickedView = view;
        this.position = position - 1;
        if (this.position < 0) this.position = 0;
        Intent intent;
        switch (childView.getId()) {
            case R.id.ptv_dynamic_content:
                if (text.startsWith("#") && text.endsWith("#")) {
                    intent = new Intent(context, TopicPageActivity.class);
                } else return;
                break;
            case R.id.ptv_transpond_content:
                if (text.startsWith("#") && text.endsWith("#")) {
                    intent = new Intent(context, TopicPageActivity.class);
                } else return;
                break;
            default:
                return;
        }
        intent.putExtra("topicName", text);
        startActivity(intent);
    }

    /**
     * Swipe refresh is switched off while a page loads and switched back on in each outcome below.
     * The request asks for 20 items older than oldestCreateTime, for example create times [500,
     * 400, 300] ask for items older than 300.
     */
    @Override
    public void onLoadMore() {
        refreshLayout.setEnabled(false);
        if (AppUtils2.getInstance().hasNetwork(context)) {
            String url = URLS.LOAD_MORE_MY_DYNAMIC +
                    ResponseDecoder.encodeParam(String.valueOf(user.getUserID()), true)
                    + "&timestamp=" + oldestCreateTime + "&rows=20";

            MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!active) return;
                    if (ResponseChecker.isError(response)) {
                        // 404 means no older items: the footer is marked as having no more and
                        // load-more is turned off until the next successful swipe refresh turns it
                        // back on.
                        if (ResponseChecker.getError(response).getErrCode() == 404) {
                            refreshLayout.setEnabled(true);
                            xRecyclerView.setNoMore(true);
                            xRecyclerView.setLoadingMoreEnabled(false);
                        } else {
                            xRecyclerView.loadMoreComplete();
                            xRecyclerView.refreshComplete();
                            refreshLayout.setEnabled(true);
                        }
                        return;
                    }
                    String body = ResponseDecoder.decodeBody(response.optString("Body"));
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        // An empty page appends nothing and leaves the timestamps as they were,
                        // but still completes the footer below.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                Dynamic dynamic = DynamicJsonParser.parse(temp);
                                dynamics.add(dynamic);
                            }
                            updateTimestamps();
                            dynamicAdapter.notifyDataSetChanged();
                        }
                        xRecyclerView.loadMoreComplete();
                        refreshLayout.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!active) return;
                    // When handleNetworkError returns true, the generic bad-network toast is
                    // skipped; both branches complete the footer and re-enable refresh.
                    if (MxrJsonRequest.handleNetworkError(context, error)) {
                        xRecyclerView.loadMoreComplete();
                        xRecyclerView.refreshComplete();
                        refreshLayout.setEnabled(true);
                        return;
                    }
                    xRecyclerView.loadMoreComplete();
                    xRecyclerView.refreshComplete();
                    refreshLayout.setEnabled(true);
                    AppUtils2.getInstance().showCustomToast(context,
                            getString(R.string.network_bad), Toast.LENGTH_SHORT);
                }
            });
            RequestQueueManager.getInstance().add(request);
        } else {
            // Offline, the footer stays in its loading state for 2 s before it completes and the
            // error toast shows.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    xRecyclerView.loadMoreComplete();
                    xRecyclerView.refreshComplete();
                    refreshLayout.setEnabled(true);
                    AppUtils2.getInstance().showCustomToast(context,
                            getString(R.string.network_error), Toast.LENGTH_SHORT);
                }
            }, 2000);
        }
    }

    /**
     * Shares the 800 ms debounce with the item handlers. Retry shows the loading state and reloads
     * 20 items; the delete button only opens a confirm dialog.
     */
    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        long timeInterveral = clickTime - lastClickTime;
        if (timeInterveral >= 800) {
            lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_load_failed:
                showLoadState(1);
                loadDynamics(20);
                break;
            case R.id.btn_cancel:
                dismissPopup();
                break;
            case R.id.btn_del:
                dismissPopup();
                // Any earlier dialog is closed before the dialog field is reassigned, so at most
                // one stays open.
                dismissDialog();

                // Deletion runs only from the positive button, and deleteDynamic reads position as
                // set by the item click that opened the popup.
                dialog = DialogHelper.defaultDialog(context);
                ((MaterialDialog) dialog).getBuilder().cancelable(true).content(R.string.SureToDeleteThisDynamic)
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                deleteDynamic();
                            }
                        }).negativeText(getResources().getString(R.string.cancel_message))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * The popup layout holds three action rows; only the delete row is shown on this screen.
     */
    private void showPopupMenu() {
        popupView.findViewById(R.id.ll_not_like).setVisibility(View.GONE);
        popupView.findViewById(R.id.ll_del).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.ll_inform).setVisibility(View.GONE);
        popupContentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in));
        popupWindow.showAtLocation(xRecyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * newPraiseNum is read before either branch. Unpraise applies at once, for example 7 becomes
     * 6. Praise plays a 500 ms scale animation and only at its end sets 8 and the flag, while the
     * request goes out immediately. The 800 ms debounce shared by all click handlers is longer
     * than that animation, so no other click can reassign position before onAnimationEnd reads it.
     */
    private void togglePraise() {
        final TextView praiseAnim = (TextView) clickedView.findViewById(R.id.tv_comment_praise_ani);
        final int newPraiseNum = dynamics.get(position).getPraiseNum();
        if (dynamics.get(position).isHasPraised()) {
            praiseAnim.clearAnimation();
            praiseAnim.setVisibility(View.INVISIBLE);
            dynamics.get(position).setPraiseNum(newPraiseNum - 1);
            dynamics.get(position).setHasPraised(false);
            dynamicAdapter.notifyDataSetChanged();
            cancelPraise();
        } else {
            praiseAnim.clearAnimation();
            final Animation animation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            praiseAnim.setVisibility(View.VISIBLE);
            praiseAnim.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    praiseAnim.setVisibility(View.INVISIBLE);
                    dynamics.get(position).setPraiseNum(newPraiseNum + 1);
                    dynamics.get(position).setHasPraised(true);
                    dynamicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            sendPraise();
        }
    }

    /**
     * The item is captured when the request is built, so a late failure records that object even
     * if position changed. Errors with code 600002 are not recorded; any other error response or a
     * network failure records operation 3.
     */
    private void sendPraise() {
        if (AppUtils2.getInstance().hasNetwork(context)) {
            final Dynamic praisedDynamic = dynamics.get(position);
            MxrJsonRequest praiseRequest = new MxrJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!active) return;
                    if (ResponseChecker.isError(response) && ResponseChecker.getError(response).getErrCode() != 600002)
                        recordDynamicOperation(3, praisedDynamic);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!active) return;
                    recordDynamicOperation(3, praisedDynamic);
                }
            }) {
                // Builds the POST parameters from the login user and the item at position and
                // passes the map to encodeBody for the request bytes.
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userId", user.getUserID());
                    params.put("dynamicId", dynamics.get(position).getDynamicId());
                    params.put("userLogo", user.getImagePath());
                    params.put("userName", user.getName());
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().add(praiseRequest);
        } else {
            recordDynamicOperation(3);
        }
    }

    /**
     * The user id in this URL is encrypted with encryptToBytes and Base64-encoded directly, unlike
     * the other requests, which use encodeParam. Recording follows the same rules as sendPraise,
     * with operation 4.
     */
    private void cancelPraise() {
        if (AppUtils2.getInstance().hasNetwork(context)) {
            final Dynamic unpraisedDynamic = dynamics.get(position);
            String url = URLS.CANCEL_DYNAMIC_PRAISE_URL +
                    dynamics.get(position).getDynamicId() + "/unlike?uid=" +
                    Base64.encode(ResponseDecoder.encryptToBytes(String.valueOf(user.getUserID()), true));

            MxrJsonRequest cancelPraiseRequest = new MxrJsonRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!active) return;
                    if (ResponseChecker.isError(response) && ResponseChecker.getError(response).getErrCode() != 600002)
                        recordDynamicOperation(4, unpraisedDynamic);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!active) return;
                    recordDynamicOperation(4, unpraisedDynamic);
                }
            });
            RequestQueueManager.getInstance().add(cancelPraiseRequest);
        } else {
            recordDynamicOperation(4);
        }
    }

    /**
     * The item leaves the list at once whatever the server answers; error responses and network
     * failures record operation 5 against the captured object.
     */
    private void deleteDynamic() {
        if (AppUtils2.getInstance().hasNetwork(context)) {
            final Dynamic deletedDynamic = dynamics.get(position);
            String url = String.format(URLS.DELETE_DYNAMIC, dynamics.get(position).getDynamicId()) +
                    ResponseDecoder.encodeParam(String.valueOf(user.getUserID()), true);

            MxrJsonRequest deleteDynamicRequest = new MxrJsonRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!active) return;
                    if (ResponseChecker.isError(response)) {
                        recordDynamicOperation(5, deletedDynamic);
                        return;
                    }
                    ResponseDecoder.decodeBody(response.optString("Body"));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!active) return;
                    recordDynamicOperation(5, deletedDynamic);
                }
            });

            RequestQueueManager.getInstance().add(deleteDynamicRequest);

        } else {
            // The offline overload reads dynamics.get(position), so it has to run before the
            // removal below, which would otherwise shift another item into that index.
            recordDynamicOperation(5);
        }
        // The guard skips removal when the list is empty.
        if (dynamics != null && !dynamics.isEmpty()) {
            dynamicAdapter.removeItemAfterHeader(this.position);
        }
    }

    /**
     * Rebuilds the pending list from the file each time. Missing or unparseable content is logged
     * and leaves the list empty, so the file is then rewritten with only the new operation.
     */
    private void saveUnuploadedDynamic(Dynamic dynamic, int operateType) {
        unuploadedDynamics.clear();
        String content = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Dynamic dynamic1 = DynamicJsonParser.parse(jsonArray.optJSONObject(i));
                    unuploadedDynamics.add(dynamic1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean isEquals = false;
        // Praise and unpraise cancel by clientUuid: an offline praise stores item A as type 3; a
        // later unpraise of A finds the same clientUuid, removes it and adds nothing, leaving no
        // pending entry. Deletes are always appended. The new item's clientUuid must be non-null
        // for equals.
        if (operateType == 3 || operateType == 4) {
            Iterator<Dynamic> iterator = unuploadedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic localDynamic = iterator.next();
                if (dynamic.getClientUuid().equals(localDynamic.getClientUuid())) {
                    iterator.remove();
                    isEquals = true;
                }
            }
            if (!isEquals) unuploadedDynamics.add(dynamic);
        } else unuploadedDynamics.add(dynamic);

        // Writes the whole merged list back under the same "list" key it was read from.
        DynamicJsonParser.saveList(unuploadedDynamics, MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
    }

    /**
     * Treats the first item as newest and the last as oldest, following the server order. Example:
     * create times [500, 400, 300] give newest 500 and oldest 300; an empty list sets both to 0.
     */
    private void updateTimestamps() {
        long tempNewestCreateTime;
        long tempOldestCreateTime;
        if (dynamics != null && !dynamics.isEmpty()) {
            tempNewestCreateTime = dynamics.getFirst().getCreateTime();
            tempOldestCreateTime = dynamics.getLast().getCreateTime();
        } else {
            tempOldestCreateTime = 0;
            tempNewestCreateTime = 0;
        }
        oldestCreateTime = tempOldestCreateTime;
        newestCreateTime = tempNewestCreateTime;
    }

    /**
     * active is cleared so late network callbacks return early, the handler is emptied to cancel
     * the pending 2 s, 1 s and 200 ms posts, and the popup and dialog are closed so no window
     * outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        handler.removeCallbacksAndMessages(null);
        dismissPopup();
        dismissDialog();
    }

}
