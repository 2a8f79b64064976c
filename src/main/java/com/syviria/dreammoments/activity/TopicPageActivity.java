/*
 * Shows one topic's page: a header with the topic picture, name and post count above a paged list
 * of dynamics, with swipe refresh, load-more, praise, forward, delete and report actions. The
 * topic name from the launching intent drives loadTopicByName. onTopicLoaded fills the list and
 * asks for pinned dynamics, and the page switches to its normal view only after both that and
 * onSortDynamicsLoaded have run. Paging and refresh requests send create-time and order-number
 * cursors, which refreshOrderRange recomputes from the unpinned items after list changes. Item
 * actions first set currentPosition and currentItemView, which the later popup, dialog and network
 * callbacks read. Praise, unlike and delete actions that fail or run offline are written to a
 * local file through queueOperation, and ids removed here are posted on the bus when the screen
 * finishes.
 */
package com.syviria.dreammoments.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.share.ShareHelper;
import com.syviria.dreambook.view.widget.DynamicPopupWindow;
import com.syviria.dreammoments.adapter.DynamicAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.model.Topic;
import com.syviria.dreammoments.util.DynamicApi;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreammoments.util.TextFileUtil;
import com.syviria.dreammoments.util.TextWidthUtil;
import com.syviria.report.record.ReportRecorder;
import com.mxrcorp.dzyj.R;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the callback to each DynamicApi request, so request outcomes come back to the
 * callback methods below on this activity.
 */
public class TopicPageActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener,
        DynamicAdapter.OnItemClickListener, DynamicApi.UnlikeCallback, DynamicApi.DeleteCallback,
        DynamicApi.PraiseCallback, DynamicApi.ResultCallback, DynamicApi.SortDynamicCallback,
        DynamicApi.TopicCallback, DynamicApi.InformCallback, DynamicApi.LoadMoreTopicCallback,
        DynamicApi.RefreshTopicCallback {
    private LinearLayout fl_load_failure;
    private XRecyclerView recyclerView;
    private LinearLayout ll_loading;
    private SwipeRefreshLayout loading_refresh;
    private ImageView shareIcon;
    private TextView tv_join;
    private TextView tv_new_dynamic;
    private SwipeRefreshLayout refreshLayout;
    private PopupWindow popupWindow;
    private View popupView, popupContentView;
    private View informView;
    /**
     * Set from each load result; when false, onLoadMore marks the footer as done and sends no
     * request.
     */
    private boolean hasMore;
    /**
     * Scratch list for one refresh result; it is cleared and refilled before being prepended to
     * dynamics.
     */
    private List<Dynamic> newDynamics;
    /**
     * Backing list handed to the adapter in initViews; currentPosition and every other index
     * refers to it, and pinned items sit among ordinary ones.
     */
    private LinkedList<Dynamic> dynamics;
    /**
     * Reloaded from the pending-operations file on each save, so it only matches the file while
     * saveUnuploadedDynamic runs.
     */
    private List<Dynamic> unuploadedDynamics;
    /**
     * Ids collected when report or praise requests are refused or fail in certain ways;
     * reportDynamic, praiseDynamic and cancelPraise do nothing for these ids.
     */
    private List<Long> informedDynamicIds;
    private DynamicAdapter adapter;
    private boolean isDynamicInformed;
    /**
     * Shared by onClick, onItemClick and onTextPartClick, so a click within 800 ms of the last
     * accepted one is ignored in all three.
     */
    private long lastClickTime;
    private ImageView topicImage;
    private TextView topicNameText;
    private TextView joinNumText;
    private TextView loadFailedText;
    private String topicName;
    private int topicId;
    private String fromWhere;
    /**
     * Index into dynamics of the row last clicked; popup, dialog and network callbacks read it
     * later, so it must still point at that item when they run.
     */
    private int currentPosition;
    private DynamicApi dynamicRequester;
    /**
     * Cursors from the last and first unpinned items, set only by refreshOrderRange. The last pair
     * pages older items in onLoadMore and the first pair asks for newer ones in the swipe refresh;
     * all four are zero when no unpinned item exists.
     */
    private long lastCreateTime;
    private int lastOrderNum;
    private long firstCreateTime;
    private int firstOrderNum;
    /**
     * Runs the delayed finishes, toasts and animations; onStop clears every pending post.
     */
    private final Handler handler = new Handler();
    /**
     * Counts refreshed items that were already listed; reset to 0 before each swipe refresh and
     * subtracted from the result size for the tip.
     */
    private int newDynamicCount;
    private Dialog dialog;
    private List<Long> deletedDynamicIds;
    private Topic topic;
    private View currentItemView;
    private boolean isFirstLoad = true;
    /**
     * Gate for the normal view: onTopicLoaded sets topicLoaded and onSortDynamicsLoaded sets
     * dynamicsLoaded, and whichever runs last calls setLoadingState(3).
     */
    private boolean topicLoaded = false;
    private boolean dynamicsLoaded = false;
    private User loginUser;
    private ReportRecorder reporter;
    private String description;
    /**
     * Kept by deleteDynamic because the item leaves dynamics before the request returns;
     * onDeleteFailed queues this object.
     */
    private Dynamic deletingDynamic;

    /**
     * Closes whichever dialog was stored last, the delete confirmation or the report reasons; does
     * nothing when none is showing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Derives the paging cursors from unpinned items only (getIsSort() == 0), so pinned items
     * never move them. Example: for a list of pinned, A, B, C, the first pair comes from A and the
     * last pair from C.
     */
    private void refreshOrderRange() {
        if (dynamics != null && !dynamics.isEmpty()) {
            LinkedList<Dynamic> dynamicsTemp = new LinkedList<>();
            for (Dynamic dynamic : dynamics) {
                if (dynamic.getIsSort() == 0) {
                    dynamicsTemp.add(dynamic);
                }
            }
            // 只有置顶日记时没有可用的排序范围
            if (!dynamicsTemp.isEmpty()) {
                firstOrderNum = dynamicsTemp.getFirst().getOrderNum();
                firstCreateTime = dynamicsTemp.getFirst().getCreateTime();
                lastOrderNum = dynamicsTemp.getLast().getOrderNum();
                lastCreateTime = dynamicsTemp.getLast().getCreateTime();
                return;
            }
        }
        // Reached when dynamics is null or empty or holds only pinned items; these zeros then go
        // out as the cursors of the next refresh or load-more request.
        firstOrderNum = 0;
        lastOrderNum = 0;
        lastCreateTime = 0;
        firstCreateTime = 0;
    }

    /**
     * Rewrites the whole pending-operations file: it parses the stored "list" array into
     * unuploadedDynamics, merges this dynamic in, then saves the list back under the same key.
     */
    private void saveUnuploadedDynamic(Dynamic dynamic, int operationType) {
        unuploadedDynamics.clear();
        String json = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        boolean ishas = false;

        try {
            // If the text cannot be parsed, the list stays empty and the save below writes only
            // this one entry.
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.optJSONArray("list");

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    Dynamic dyncamic = DynamicJsonParser.parseDynamic(jsonObj);
                    unuploadedDynamics.add(dyncamic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Types 3 and 4 act as a toggle: every stored entry with the same client UUID is removed,
        // whatever its stored type, and the new one is added only if none matched. Example: an
        // offline praise stores entry X; a later offline unlike of the same item removes X and
        // stores nothing, so the two cancel out.
        if (operationType == 3 || operationType == 4) {
            Iterator<Dynamic> iterator = unuploadedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic dyncamic = iterator.next();
                if (dynamic.getClientUuid().equals(dyncamic.getClientUuid())) {
                    iterator.remove();
                    ishas = true;
                }
            }
            if (!ishas) {
                unuploadedDynamics.add(dynamic);
            }
        } else {
            // Other types, such as the delete type 5, are appended without checking for an
            // existing entry.
            unuploadedDynamics.add(dynamic);
        }
        DynamicJsonParser.saveList(unuploadedDynamics, MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
    }

    /**
     * Packs the topic into a StoreBook for the share helper: share type 4, the topic picture as
     * cover, its name, and its id as press id. It also stores the description on this activity and
     * through AppUtils. The link joins the share base URL and the share page path, with the app id
     * and topic id as query parameters.
     */
    private void shareTopic(Topic topic) {
        AnalyticsTracker.getInstance(this).trackDreamCircleTopicShareClick();
        StoreBook sdkBook = new StoreBook();
        sdkBook.setSdkShareType(4);
        sdkBook.setCoverImagePath(topic.getPic());
        String topicTitle = topic.getName();
        String des = topic.getDescription();
        setDescription(des);
        sdkBook.setBookName(topicTitle);
        AppUtils.getInstance().saveTopic(this,topicTitle,des);
        sdkBook.setBookType("topic_page_type");
        sdkBook.setPressID(String.valueOf(topic.getId()));
        String keyName = URLS.TOPIC_SHARE_URL + "/community/topic/share.html?appId=" + MXRConstant.MXR_APPID + "&tpid=" + topic.getId();
        String imageUrl = topic.getPic();
        ShareHelper.getInstance().share(this, sdkBook, imageUrl, keyName, MXRConstant.TOPIC_TITLE + topicTitle, "");
    }

    /**
     * 举报日记
     */
    private void reportDynamic(String msg) {
        // A dynamic whose id is in informedDynamicIds gets the failure toast and no request.
        for (int i = 0; i < informedDynamicIds.size(); i++) {
            if (informedDynamicIds.get(i) == dynamics.get(currentPosition).getDynamicId()) {
                AppUtils2.getInstance().showCustomToast(this, getString(R.string.inform_failed), Toast.LENGTH_SHORT);
                return;
            }
        }
        // The flag blocks one attempt and is then cleared, so the next report goes through.
        if (isDynamicInformed) {
            String tip = getString(R.string.inform_failed);
            AppUtils2.getInstance().showCustomToast(this, tip, Toast.LENGTH_SHORT);
            isDynamicInformed = false;
            return;
        }
        // Online, the outcome arrives through the inform callbacks below. Offline, the report is
        // recorded locally and the item is removed at once, as after a successful report.
        if (AppUtils2.getInstance().hasNetwork(this)) {
            dynamicRequester.informDynamic(this, this, dynamics.get(currentPosition).getDynamicId(), msg);
        } else {
            reporter.record(2, dynamics.get(currentPosition).getDynamicId(), msg);
            removeCurrentDynamic();
        }
    }

    /**
     * Queues the current item under the given type; an index past the end, as after a removal, is
     * ignored.
     */
    private void submitOperation(int operationType) {
        if (dynamics != null && currentPosition < dynamics.size()) {
            queueOperation(dynamics.get(currentPosition), operationType);
        }
    }

    /**
     * The list's own pull-to-refresh only ends its spinner; new items are fetched by the
     * refreshLayout listener set in initViews.
     */
    @Override
    public void onRefresh() {
        recyclerView.refreshComplete();
    }

    /**
     * Only result code 11 is handled. Without a fromwhere extra, an event naming this topic as
     * deleted is posted; in both cases a toast shows and the screen closes after 500 ms.
     */
    @Override
    public void onNoData(int resultCode) {
        if (resultCode != 11) {
            return;
        }
        OttoEvent event = new OttoEvent();
        int tipResId;
        if (TextUtils.isEmpty(fromWhere)) {
            event.setIsDeleteTopicName(topicName);
            EventBus.getInstance().post(event);
            tipResId = R.string.this_topic_is_delete;
        } else {
            tipResId = R.string.this_topic_have_not_dynamic;
        }
        AppUtils2.getInstance().showCustomToast(this, getString(tipResId), Toast.LENGTH_SHORT);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * Merges a refresh result at the top of the list and updates the post count. With 20 or more
     * results the old list is dropped and replaced. With fewer, each result first evicts any
     * listed item with the same client UUID or id, and the evictions are counted in
     * newDynamicCount.
     */
    @Override
    public void onTopicRefreshed(int retsize, Topic topic, JSONArray topicDynamics) {
        this.topic = topic;
        topicLoaded = true;
        joinNumText.setText(String.format(getString(R.string.dynamic_count), this.topic.getPublishDynamicNum()));

        try {
            String str_result = null;
            if (topicDynamics.length() > 0) {
                newDynamics.clear();
                if (retsize >= 20) {
                    dynamics.clear();
                    for (int i = 0; i < topicDynamics.length(); i++) {
                        Dynamic dynamic = DynamicJsonParser.parseDynamic(topicDynamics.getJSONObject(i));
                        newDynamics.add(dynamic);
                    }
                } else {
                    for (int i = 0; i < topicDynamics.length(); i++) {
                        Dynamic dynamic = DynamicJsonParser.parseDynamic(topicDynamics.getJSONObject(i));
                        Iterator<Dynamic> iterator = dynamics.iterator();
                        while (iterator.hasNext()) {
                            Dynamic dyncamic = iterator.next();
                            // By operator precedence this reads (stored UUID non-empty and equal)
                            // or (same dynamic id), so items without a UUID still match by id.
                            if (!TextUtils.isEmpty(dyncamic.getClientUuid())
                                    && dynamic.getClientUuid().equals(dyncamic.getClientUuid())
                                    || dynamic.getDynamicId() == dyncamic.getDynamicId()) {
                                iterator.remove();
                                newDynamicCount++;
                            }
                        }
                        newDynamics.add(dynamic);
                    }
                }
                // New items go in front, then the pinned list is requested again so
                // onSortDynamicsLoaded can put pinned items back at their slots above the new
                // ones.
                dynamics.addAll(0, newDynamics);
                dynamicRequester.loadSortDynamics(this, this, topicId, topicName);
                refreshOrderRange();
                adapter.notifyDataSetChanged();
                // Example: retsize 5 with 2 already listed gives newDynamicCount 2 and a tip of 3
                // new items; with retsize 20 nothing is counted and the tip reports 20.
                if (retsize - newDynamicCount > 0) {
                    str_result = String.format(getString(R.string.have_new_dynamic), retsize - newDynamicCount);
                } else {
                    str_result = getString(R.string.have_no_new_dynamic);
                }
            } else {
                dynamicRequester.loadSortDynamics(this, this, topicId, topicName);
                str_result = getString(R.string.have_no_new_dynamic);
            }
            // The tip's exit animation is what stops the refresh spinner and turns load-more back
            // on; see showNewDynamicTip.
            showNewDynamicTip(str_result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles taps inside a list row. Most branches read dynamics at currentPosition, which is the
     * adapter position minus two, clamped at 0: position 5 maps to index 3, and positions 0 and 1
     * both map to 0. Actions that need an account send a signed-out user to login and do nothing
     * else.
     */
    @Override
    public void onItemClick(View itemView, View v, int position) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        currentItemView = itemView;
        currentPosition = position - 2 < 0 ? 0 : position - 2;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_edit_list:
                // 删除或举报日记
                if (!AppUtils2.getInstance().isLoggedIn(TopicPageActivity.this)) {
                    gotoLogin();
                    return;
                }
                // Any open popup is closed before showPopupMenu sets up its rows for this item.
                dismissPopup();
                showPopupMenu(); // 删除 举报
                break;

            case R.id.ll_like: // 点赞相关处理
                if (!AppUtils2.getInstance().isLoggedIn(TopicPageActivity.this)) {
                    gotoLogin();
                    return;
                }
                //点赞和取消点赞先刷新UI，再执行相应的请求
                togglePraise();
                break;

            case R.id.ll_transmit: // 转发
                if (!AppUtils2.getInstance().isLoggedIn(TopicPageActivity.this)) {
                    gotoLogin();
                    return;
                }
                // Topics whose getBindTopicContent() is non-null open the bound variant of the
                // publish screen, in forward and in publish mode alike.
                if (topic.getBindTopicContent() != null) {
                    intent = new Intent(TopicPageActivity.this, BindPublishDynamicActivity.class);
                } else {
                    intent = new Intent(TopicPageActivity.this, PublishDynamicActivity.class);
                }
                intent.putExtra("transmit_or_publish_code", 100);  //转发
                intent.putExtra("dynamic", dynamics.get(currentPosition));
                startActivity(intent);
                break;

            //跳转到专区书城页面
            case R.id.ll_zone_info:
            case R.id.ll_transpond_zone_info:
                intent=new Intent(TopicPageActivity.this,BooksActivity.class);
                intent.putExtra("tagId", dynamics.get(currentPosition).getContentZoneId());
                intent.putExtra("tagName", dynamics.get(currentPosition).getContentZoneName());
                intent.putExtra("dynamicPage", true);
                intent.putExtra("download_source_type",6);
                startActivity(intent);
                break;
            //跳转到书的详情页面
            case R.id.ll_book_info:
            case R.id.ll_transpond_book_info:
                intent=new Intent(TopicPageActivity.this,BookDetailActivity.class);
                intent.putExtra("bookGUID",dynamics.get(currentPosition).getContentBookId());
                intent.putExtra("download_source_type",13);
                startActivity(intent);
                break;

            case R.id.ll_dream_group_dynamic: // 进入日记详情页面
                // Unlike the comment action below, opening the detail view needs no login.
                intent = new Intent(TopicPageActivity.this, DynamicDetailActivity.class);
                intent.putExtra("dynamicId", dynamics.get(currentPosition).getDynamicId());
                startActivity(intent);
                break;

            case R.id.ll_comment: // 进入评论界面
                if (!AppUtils2.getInstance().isLoggedIn(TopicPageActivity.this)) {
                    gotoLogin();
                    return;
                }
                intent = new Intent(TopicPageActivity.this, DynamicDetailActivity.class);
                intent.putExtra("dynamicId", dynamics.get(currentPosition).getDynamicId());
                startActivity(intent);
                break;

            case R.id.tv_join_qa: //参加问答
                // Network and login are checked together; if either fails, the quiz is not opened.
                if (!AppUtils2.getInstance().checkNetworkAndLogin(this)) {
                    return;
                }
                intent = new Intent(TopicPageActivity.this, ExamActivity.class);
                intent.putExtra("qaId", dynamics.get(currentPosition).getQaId());
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Handles taps on linked text in a row's content. Text that both starts and ends with '#'
     * opens a new instance of this screen for that topic, and a tap on the current topic's own
     * name does nothing. It shares the 800 ms click guard and sets currentPosition the same way as
     * onItemClick.
     */
    @Override
    public void onTextPartClick(View phoneView, View v, int position, String text) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        currentItemView = phoneView;
        currentPosition = position - 2 < 0 ? 0 : position - 2;
        Intent intent;
        switch (v.getId()) {
            case R.id.ptv_dynamic_content:
            case R.id.ptv_transpond_content:
                if (text.equals(topic.getName())) return;
                if (text.startsWith("#") && text.endsWith("#")) {
                    intent = new Intent(TopicPageActivity.this, TopicPageActivity.class);
                    intent.putExtra("topicName", text);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * First-load handler: it enables the join button that initViews disabled, fills the header,
     * replaces dynamics with the first page and requests the pinned items.
     */
    @Override
    public void onTopicLoaded(Topic topic, JSONArray topicDynamics, boolean hasMore) {
        this.topic = topic;
        topicLoaded = true;
        tv_join.setFocusable(true);
        tv_join.setClickable(true);
        tv_join.setEnabled(true);
        tv_join.setBackgroundResource(R.drawable.ripper_green_background_selector);
        // Names longer than 8 by TextWidthUtil's measure are set to 14 dip; shorter names keep the
        // layout's text size.
        if(TextWidthUtil.measure(this.topic.getName())>8){
            topicNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        }
        topicNameText.setText(this.topic.getName());
        joinNumText.setText(String.format(getString(R.string.dynamic_count),this.topic.getPublishDynamicNum()));
        // Without a picture URL the default drawable is loaded directly; otherwise it also serves
        // as placeholder and error image.
        if(TextUtils.isEmpty(this.topic.getPic())){
            Picasso.with(this)
                    .load(R.drawable.defalt)
                    .into(topicImage);
        }else {
            Picasso.with(this)
                    .load(this.topic.getPic())
                    .placeholder(R.drawable.defalt)
                    .error(R.drawable.defalt)
                    .into(topicImage);
        }
        dynamics.clear();
        for (int i = 0; i < topicDynamics.length(); i++) {
            Dynamic dynamic = DynamicJsonParser.parseDynamic(topicDynamics.optJSONObject(i));
            dynamics.add(dynamic);
        }
        dynamicRequester.loadSortDynamics(this,this,topicId,topicName);
        refreshOrderRange();
        adapter.notifyDataSetChanged();
        // Shows the list only if onSortDynamicsLoaded has already run; otherwise that callback
        // makes the switch.
        if (topicLoaded && dynamicsLoaded) {
            setLoadingState(3);
        }
        this.hasMore = hasMore;
    }

    /**
     * Places pinned items at their 1-based sort slot. Any copy already listed, matched by UUID or
     * id as in onTopicRefreshed, is removed first. The item then goes to index sort − 1, clamped
     * to 0, or to the end if that index is past the list. Example: sort 3 in a one-item list lands
     * at index 1. Items are placed one after another, so a later one can push an earlier one down.
     */
    @Override
    public void onSortDynamicsLoaded(LinkedList<Dynamic> sortDynamics) {
        // Set even when the result is null or empty, so a topic without pinned items still reaches
        // the normal view.
        dynamicsLoaded = true;
        if (sortDynamics != null && sortDynamics.size() > 0) {
            for (Dynamic dynamic : sortDynamics) {
                // 置顶日记按 sort 插入到对应位置
                int index = dynamic.getSort() - 1;
                if (index < 0) {
                    index = 0;
                }
                Iterator<Dynamic> iterator = dynamics.iterator();
                while (iterator.hasNext()) {
                    Dynamic dyncamic = iterator.next();
                    if (!TextUtils.isEmpty(dyncamic.getClientUuid())
                            && dynamic.getClientUuid().equals(dyncamic.getClientUuid())
                            || dynamic.getDynamicId() == dyncamic.getDynamicId()) {
                        iterator.remove();
                    }
                }
                if (index < dynamics.size()) {
                    dynamics.add(index, dynamic);
                } else {
                    dynamics.add(dynamics.size(), dynamic);
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (topicLoaded && dynamicsLoaded) {
            setLoadingState(3);
        }
    }

    @Override
    public void onPraiseSucceeded() {

    }

    /**
     * A failed praise is queued as type 3, the same type an offline praise uses.
     */
    @Override
    public void onPraiseFailed() {
        submitOperation(3);
    }

    /**
     * Handled like an offline report: recorded locally, then the current item is removed.
     */
    @Override
    public void onReportFailed(String msg) {
        reporter.record(2, dynamics.get(currentPosition).getDynamicId(), msg);
        removeCurrentDynamic();
    }

    /**
     * Appends a load-more page, recomputes the cursors so the next page starts after it, and
     * re-enables the swipe refresh that onLoadMore disabled.
     */
    @Override
    public void onDynamicsLoaded(LinkedList<Dynamic> retdynamics, boolean hasMore) {
        this.hasMore = hasMore;
        dynamics.addAll(retdynamics);
        refreshOrderRange();
        adapter.notifyDataSetChanged();
        recyclerView.loadMoreComplete();
        refreshLayout.setEnabled(true);
    }

    /**
     * Ends paging: the footer shows no-more and load-more stays off until a refresh path turns it
     * back on.
     */
    @Override
    public void onNoDynamics(boolean hasMore) {
        this.hasMore = hasMore;
        recyclerView.setNoMore(true);
        recyclerView.setLoadingMoreEnabled(false);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onDeleteSucceeded() {

    }

    /**
     * Queued as type 5, the same type the offline branch of deleteDynamic uses.
     */
    @Override
    public void onDeleteFailed() {
        // 删除失败，记入未上传日记库
        if (deletingDynamic != null) {
            queueOperation(deletingDynamic, 5);
        }
    }

    /**
     * Writes the operation type and the login user's id, avatar and name onto the dynamic object,
     * then saves it to the file. A logged-in user is required, because the result of getLoginUser
     * is used at once.
     */
    private void queueOperation(Dynamic dynamic, int operationType) {
        dynamic.setOperateType(operationType);
        User user = DatabaseHelper.getInstance(TopicPageActivity.this).getLoginUser();
        dynamic.setLoginUserId(user.getUserID());
        dynamic.setLoginUserLogo(user.getImagePath());
        dynamic.setLoginUserName(user.getName());
        saveUnuploadedDynamic(dynamic, operationType);
    }

    /**
     * A successful report removes the item locally before the success toast.
     */
    @Override
    public void onInformSucceeded() {
        removeCurrentDynamic();
        AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.inform_success), Toast.LENGTH_SHORT);
    }

    @Override
    public void onUnlikeSucceeded() {

    }

    /**
     * Queued as type 4, the same type an offline unlike uses.
     */
    @Override
    public void onUnlikeFailed() {
        submitOperation(4);
    }

    /**
     * A failed pinned-items request shows the failure view and re-enables load-more.
     */
    @Override
    public void onSortDynamicsFailed() {
        setLoadingState(2);
        recyclerView.setLoadingMoreEnabled(true);
        AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.network_bad), Toast.LENGTH_SHORT);
    }

    /**
     * Same handling as onReportFailed.
     */
    @Override
    public void onInformFailed(String msg) {
        reporter.record(2, dynamics.get(currentPosition).getDynamicId(), msg);
        removeCurrentDynamic();
    }

    /**
     * Returns the description stored by the last shareTopic call; null until then.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Maps a refused request type to a local follow-up. Type 5 queues a type-3 operation for the
     * current item. Types 6 and 9 add its id to informedDynamicIds, so later report and praise
     * attempts on it stop early, and 9 also shows the failure toast. The guards skip the id when
     * currentPosition is past the end.
     */
    @Override
    public void onActionRejected(int requestType) {
        switch (requestType) {
            case 5:
                submitOperation(3);
                break;
            case 6:
                if (informedDynamicIds != null && dynamics != null && currentPosition < dynamics.size()) {
                    informedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
                }
                break;
            case 9:
                String errorTip = getString(R.string.inform_failed);
                if (informedDynamicIds != null && dynamics != null && currentPosition < dynamics.size()) {
                    informedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
                }
                AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, errorTip, Toast.LENGTH_SHORT);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the spinner for 3 s, then stops it, re-enables load-more and shows the network toast.
     */
    @Override
    public void onRefreshFailed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                recyclerView.setLoadingMoreEnabled(true);
                AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.network_bad), Toast.LENGTH_SHORT);
            }
        }, 3000);
    }

    @Override
    public void onTopicLoadFailed() {
        setLoadingState(2);
    }

    /**
     * After 2 s, ends both list spinners, re-enables swipe refresh and shows the network toast.
     */
    @Override
    public void onLoadFailed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.loadMoreComplete();
                recyclerView.refreshComplete();
                refreshLayout.setEnabled(true);
                AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.network_bad), Toast.LENGTH_SHORT);
            }
        }, 2000);
    }

    /**
     * Posts the removed ids before closing; any exception from the bus is swallowed, so the screen
     * still closes.
     */
    @Override
    public void finish() {
        if (deletedDynamicIds != null && !deletedDynamicIds.isEmpty()) {
            OttoEvent event = new OttoEvent();
            event.setDeleteDynamicIds(deletedDynamicIds);
            try {
                EventBus.getInstance().post(event);
            } catch (Exception e) {
            }
        }
        super.finish();
    }

    /**
     * Slides the tip in, holds it for 1.5 s, then slides it out. The refresh spinner stops and
     * load-more resumes when the exit animation starts, and the view is hidden only when that
     * animation ends.
     */
    private void showNewDynamicTip(String msg) {
        tv_new_dynamic.setVisibility(View.VISIBLE);
        tv_new_dynamic.setText(msg);
        Animation animnow_in_top = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
        tv_new_dynamic.startAnimation(animnow_in_top);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Animation anim_out_top = AnimationUtils.loadAnimation(TopicPageActivity.this, R.anim.push_top_out);
                tv_new_dynamic.startAnimation(anim_out_top);
                anim_out_top.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        refreshLayout.setRefreshing(false);
                        recyclerView.setLoadingMoreEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tv_new_dynamic.setVisibility(View.GONE);
                    }
                });
            }
        }, 1500);
    }

    /**
     * Maps error codes to recovery steps. Code 5 blocks the current item's id like a refused
     * report, 6 queues a type-4 operation, and 7 routes to onDeleteFailed. Code 10 ends the swipe
     * refresh, 11 and 13 show the failure view, and 12 ends the paging spinners with a toast.
     */
    @Override
    public void onRequestFailed(int errorCode) {
        int operationType;
        switch (errorCode) {
            case 5:
                if (informedDynamicIds != null && dynamics != null && currentPosition < dynamics.size()) {
                    informedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
                }
                break;
            case 6:
                operationType = 4;
                submitOperation(operationType);
                break;
            case 7:
                // The item is already off the list, so currentPosition no longer points at it.
                onDeleteFailed();
                break;
            case 10:
                refreshLayout.setRefreshing(false);
                recyclerView.setLoadingMoreEnabled(true);
                break;
            case 11:
            case 13:
                setLoadingState(2);
                break;
            case 12:
                recyclerView.loadMoreComplete();
                recyclerView.refreshComplete();
                refreshLayout.setEnabled(true);
                AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.network_bad), Toast.LENGTH_SHORT);

                break;
            default:
                break;
        }
    }

    /**
     * Swipe refresh stays disabled while a page loads; the success, no-more and failure paths turn
     * it back on. With no more items, the footer is marked done and no request is sent. Online, it
     * pages from lastCreateTime and lastOrderNum for the topic's id; offline, it fails after 2 s
     * with a toast.
     */
    @Override
    public void onLoadMore() {
        refreshLayout.setEnabled(false);
        if (!hasMore) {
            recyclerView.loadMoreComplete();
            recyclerView.setNoMore(true);
            recyclerView.setLoadingMoreEnabled(false);
            refreshLayout.setEnabled(true);
            return;
        }
        if (AppUtils2.getInstance().hasNetwork(this)) {
            dynamicRequester.loadMoreTopicDynamics(this, this, topic.getId(), lastCreateTime, lastOrderNum);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.loadMoreComplete();
                    recyclerView.refreshComplete();
                    refreshLayout.setEnabled(true);
                    AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT);
                }
            }, 2000);
        }
    }

    /**
     * Re-reads the login user for any result, so showPopupMenu compares against an account that
     * signed in through gotoLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        loginUser = DatabaseHelper.getInstance(this).getLoginUser();
    }

    // 1: 加载中, 2: 加载失败, 3: 正常显示
    private void setLoadingState(int stateType) {
        // State 1 chooses between two loading views by isFirstLoad; only states 2 and 3 change
        // refreshLayout's visibility, and state 1 leaves it as it is.
        switch (stateType) {
            case 1:
                if(isFirstLoad){
                    fl_load_failure.setVisibility(View.GONE);
                    loading_refresh.setVisibility(View.VISIBLE);
                    loading_refresh.setRefreshing(true);
                    ll_loading.setVisibility(View.GONE);
                }else {
                    fl_load_failure.setVisibility(View.GONE);
                    loading_refresh.setVisibility(View.GONE);
                    loading_refresh.setRefreshing(false);
                    ll_loading.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                refreshLayout.setVisibility(View.GONE);
                fl_load_failure.setVisibility(View.VISIBLE);
                loading_refresh.setRefreshing(false);
                loading_refresh.setVisibility(View.GONE);
                ll_loading.setVisibility(View.GONE);
                break;
            case 3:
                refreshLayout.setVisibility(View.VISIBLE);
                fl_load_failure.setVisibility(View.GONE);
                loading_refresh.setVisibility(View.GONE);
                ll_loading.setVisibility(View.GONE);
                loading_refresh.setRefreshing(false);
                break;
            default:
                break;
        }
    }



    private void setDescription(String description) {
        this.description = description;
    }



    /**
     * Creates the lists before initViews hands dynamics to the adapter, so it must run first; it
     * also reads the login user that showPopupMenu compares against.
     */
    private void initData() {
        dynamics = new LinkedList<Dynamic>();
        newDynamics = new ArrayList<Dynamic>();
        unuploadedDynamics = new ArrayList<Dynamic>();
        informedDynamicIds = new ArrayList<Long>();
        deletedDynamicIds = new ArrayList<Long>();
        dynamicRequester = new DynamicApi();
        reporter = new ReportRecorder(this);
        isFirstLoad=false;
        loginUser=DatabaseHelper.getInstance(this).getLoginUser();
    }

    /**
     * Looks up the views, wires the swipe refresh, and disables the join button until
     * onTopicLoaded enables it. It inflates the popup and report views once for reuse and adds the
     * topic header to the list.
     */
    private void initViews() {
        LinearLayout ll_content = (LinearLayout) findViewById(R.id.ll_content);
        FrameLayout fl_topic = (FrameLayout) findViewById(R.id.fl_topic);
        recyclerView = (XRecyclerView) findViewById(R.id.xrv_topic);
        fl_load_failure = (LinearLayout) findViewById(R.id.load_failed);
        loadFailedText = (TextView) findViewById(R.id.tv_load_failed);
        loading_refresh = (SwipeRefreshLayout) findViewById(R.id.sfl_loading);
        loading_refresh.setRefreshing(true);
        loading_refresh.setColorSchemeColors(ContextCompat.getColor(this,R.color.text_blue_color));
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        tv_join = (TextView) findViewById(R.id.tv_join);
        tv_new_dynamic = (TextView) findViewById(R.id.tv_new_dynamic);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_refresh);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
        refreshLayout.setColorSchemeColors( ContextCompat.getColor(this,R.color.text_blue_color));
        refreshLayout.setEnabled(true);
        // Load-more is off for the whole refresh, and newDynamicCount is reset so onTopicRefreshed
        // counts only this refresh. Online, it asks for items newer than the first unpinned
        // cursor; offline, it stops after 2 s with a toast. It reads topic.getId(), so it expects
        // onTopicLoaded to have run.
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        recyclerView.setLoadingMoreEnabled(false);
                        newDynamicCount = 0;
                        if (AppUtils2.getInstance().hasNetwork(TopicPageActivity.this)) {
                                dynamicRequester.refreshTopicDynamics(TopicPageActivity.this, TopicPageActivity.this, topic.getId(), firstCreateTime, firstOrderNum);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                    recyclerView.setLoadingMoreEnabled(true);
                                    AppUtils2.getInstance().showCustomToast(TopicPageActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT);

                                }
                            }, 2000);
                        }
                    }
                }
        );
        tv_join.setFocusable(false);
        tv_join.setClickable(false);
        tv_join.setEnabled(false);
        tv_join.setBackgroundColor(ContextCompat.getColor(this,R.color.light_gray));
        popupView = LayoutInflater.from(this).inflate(R.layout.dream_group_popup_layout, ll_content, false);
        popupWindow = new DynamicPopupWindow(this, popupView);
        popupContentView = popupView.findViewById(R.id.ll_popup_view);
        informView = LayoutInflater.from(this).inflate(R.layout.dialog_inform_dynamic, ll_content, false);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new DynamicAdapter(dynamics, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLoadingMoreProgressStyle(2);
        recyclerView.setRefreshProgressStyle(-1);
        recyclerView.reset();
        View topicPage_heard = LayoutInflater.from(TopicPageActivity.this).inflate(R.layout.topic_page_head, fl_topic, false);
        topicImage= (ImageView) topicPage_heard.findViewById(R.id.iv_topic);
        topicNameText= (TextView) topicPage_heard.findViewById(R.id.tv_topic);
        joinNumText= (TextView) topicPage_heard.findViewById(R.id.tv_join_num);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The header height follows the screen width by a fixed ratio: a screen 1080 px wide gives
        // (int)(1080 × 0.49327356) = 532 px.
        int height = (int) (width * 0.49327356f);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        topicPage_heard.setLayoutParams(params);
        recyclerView.addHeaderView(topicPage_heard);
    }

    /**
     * The activity's onClick serves the share icon, the join button, the retry text, the four
     * report reasons in informView and the four popup buttons; taps inside rows go to onItemClick
     * instead.
     */
    private void bindListeners() {
        shareIcon.setOnClickListener(this);
        tv_join.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        informView.findViewById(R.id.btn_opinion_reason).setOnClickListener(this);
        informView.findViewById(R.id.btn_attack_reason).setOnClickListener(this);
        informView.findViewById(R.id.btn_sexy_reason).setOnClickListener(this);
        informView.findViewById(R.id.btn_others_reason).setOnClickListener(this);
        adapter.setOnItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });


        // A tap on the popup's backdrop starts the slide-out on the content and dismisses the
        // popup 200 ms later, giving the animation time to show.
        popupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupContentView.startAnimation(AnimationUtils.loadAnimation(TopicPageActivity.this, R.anim.push_bottom_out));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                }, 200);
            }
        });

        popupView.findViewById(R.id.btn_del).setOnClickListener(this);
        popupView.findViewById(R.id.btn_not_like).setOnClickListener(this);
        popupView.findViewById(R.id.btn_inform).setOnClickListener(this);
        popupView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Reads topicName, topicId (-1 when absent) and fromwhere from the intent. The name keys the
     * topic request and the id keys the pinned-items requests. An empty name shows the failure
     * view at once, and having no network shows it after 2 s; the retry text also runs this
     * method.
     */
    private void loadTopic() {
        Intent intent = getIntent();
        topicName = intent.getStringExtra("topicName");
        topicId = intent.getIntExtra("topicId", -1);
        fromWhere = intent.getStringExtra("fromwhere");
        if (TextUtils.isEmpty(topicName)) {
            setLoadingState(2);
            return;
        }
        if(AppUtils2.getInstance().hasNetwork(this)){
            dynamicRequester.loadTopicByName(this, this, topicName);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLoadingState(2);
                }
            },2000);
        }
    }

    /**
     * The local removal runs whether the request succeeds, fails or is never sent; a failure only
     * queues the delete for later. When the last item goes, the screen closes after 300 ms.
     */
    private void deleteDynamic() {
        if (AppUtils2.getInstance().hasNetwork(this)) {
            // Holds the object so the failure callback can queue it after it has left the list.
            deletingDynamic = dynamics.get(currentPosition);
            dynamicRequester.deleteDynamic(this, this, dynamics.get(currentPosition).getDynamicId());
        } else {
            submitOperation(5);
        }
        if (dynamics != null && !dynamics.isEmpty()) {
            // 记下被删除的日记 id，退出时通知其他页面
            deletedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
            adapter.removeItem(currentPosition);
        }
        refreshOrderRange();
        if (dynamics.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }
    }

    /**
     * Local-only removal used after reports: drops the current item, records its id for finish,
     * recomputes the cursors and closes the screen after 300 ms once the list is empty.
     */
    private void removeCurrentDynamic() {
        if (dynamics != null && !dynamics.isEmpty()) {
            // 记下被删除的日记 id，退出时通知其他页面
            deletedDynamicIds.add(dynamics.get(currentPosition).getDynamicId());
            adapter.removeItem(currentPosition);
        }
        refreshOrderRange();
        if (dynamics.isEmpty()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }
    }

    /**
     * Updates the current row before the server answers. A praise plays a 1.5× zoom on the row's
     * animation view for 500 ms, and only when it ends are the count and flag set, while the
     * request goes out at once. An unpraise updates the row immediately. Example: 7 praises become
     * 8 after the animation, or 6 at once on unpraise.
     */
    private void togglePraise() {
        final TextView tv_comment_praise_ani = (TextView) currentItemView.findViewById(R.id.tv_comment_praise_ani);
        // Read before the animation starts, so the end handler sets this value plus one rather
        // than rereading the count.
        final int basePraiseNum = dynamics.get(currentPosition).getPraiseNum();
        if (!dynamics.get(currentPosition).isHasPraised()) {// 点赞
            tv_comment_praise_ani.clearAnimation();
            ScaleAnimation zoomAni = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomAni.setDuration(500);
            tv_comment_praise_ani.setVisibility(View.VISIBLE);
            tv_comment_praise_ani.startAnimation(zoomAni);
            zoomAni.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tv_comment_praise_ani.setVisibility(View.INVISIBLE);
                    dynamics.get(currentPosition).setPraiseNum(basePraiseNum + 1);
                    dynamics.get(currentPosition).setHasPraised(true);
                    adapter.notifyDataSetChanged();
                }
            });
            praiseDynamic();
        } else { // 取消点赞
            tv_comment_praise_ani.clearAnimation();
            tv_comment_praise_ani.setVisibility(View.INVISIBLE);
            dynamics.get(currentPosition).setPraiseNum(basePraiseNum - 1);
            dynamics.get(currentPosition).setHasPraised(false);
            adapter.notifyDataSetChanged();
            cancelPraise();
        }
    }

    /**
     * Offline, the praise is queued as type 3 and sent later. When the isDynamicInformed flag is
     * set, it stops one request and is cleared.
     */
    private void praiseDynamic() {
        // An id in informedDynamicIds stops the praise request.
        for (int i = 0; i < informedDynamicIds.size(); i++) {
            if (informedDynamicIds.get(i) == dynamics.get(currentPosition).getDynamicId()) {
                return;
            }
        }
        if (isDynamicInformed) {
            isDynamicInformed = false;
            return;
        }
        if (AppUtils2.getInstance().hasNetwork(this)) {
            dynamicRequester.praiseDynamic(this, this, dynamics.get(currentPosition).getDynamicId());
        } else {
            submitOperation(3);
        }
    }

    /**
     * Counterpart of praiseDynamic for removing a praise, with the same early returns and type 4
     * for the offline queue.
     */
    private void cancelPraise() {
        for (int i = 0; i < informedDynamicIds.size(); i++) {
            if (informedDynamicIds.get(i) == dynamics.get(currentPosition).getDynamicId()) {
                return;
            }
        }
        if (isDynamicInformed) {
            isDynamicInformed = false;
            return;
        }
        if (AppUtils2.getInstance().hasNetwork(this)) {
            dynamicRequester.unlikeDynamic(this, this, dynamics.get(currentPosition).getDynamicId());
        } else {
            submitOperation(4);
        }
    }

    /**
     * Opens login with request code 112; the result reaches onActivityResult, which reloads
     * loginUser.
     */
    private void gotoLogin() {
        Intent intent = new Intent(TopicPageActivity.this, LoginNewActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent,112);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * The not-like row is always hidden. The author of the current item sees delete and anyone
     * else sees report, judged against loginUser as set by initData and onActivityResult.
     */
    private void showPopupMenu() {
        popupView.findViewById(R.id.ll_not_like).setVisibility(View.GONE);
        if (dynamics.get(currentPosition).getUserId() == loginUser.getUserID()) {
            popupView.findViewById(R.id.ll_inform).setVisibility(View.GONE);
            popupView.findViewById(R.id.ll_del).setVisibility(View.VISIBLE);
        } else {
            popupView.findViewById(R.id.ll_del).setVisibility(View.GONE);
            popupView.findViewById(R.id.ll_inform).setVisibility(View.VISIBLE);
        }
        popupContentView.startAnimation(AnimationUtils.loadAnimation(TopicPageActivity.this, R.anim.push_bottom_in));
        popupWindow.showAtLocation(recyclerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Handles the toolbar, popup and dialog buttons behind the 800 ms guard. Buttons that act
     * directly return. Only the four report reasons break out with a string id and reach
     * reportDynamic below.
     */
    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        int strResID = -1;
        switch (v.getId()) {
            case R.id.iv_share: // 分享
                // Sharing needs network and a loaded topic with a name; otherwise the network
                // toast shows, even when the cause is an unloaded topic.
                if (AppUtils2.getInstance().hasNetwork(this)&&topic!=null&&topic.getName()!=null) {
                    shareTopic(topic);
                } else {
                    AppUtils2.getInstance().showCustomToast(this, getString(R.string.network_error), Toast.LENGTH_SHORT);
                }
                return;

            case R.id.tv_join://参与日记
                // Signed-out users are tracked as an add click and sent to login. Signed-in users
                // open the publish screen with code 101 and the topic.
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    AnalyticsTracker.getInstance(this).trackDreamCircleAddClick();
                    gotoLogin();
                } else {
                    Intent intent;
                    if (topic.getBindTopicContent() != null) {
                        intent = new Intent(TopicPageActivity.this, BindPublishDynamicActivity.class);
                    } else {
                        intent = new Intent(TopicPageActivity.this, PublishDynamicActivity.class);
                    }
                    intent.putExtra("transmit_or_publish_code", 101);  //发布
                    intent.putExtra("topic", topic);
                    startActivity(intent);
                }
                return;

            case R.id.btn_del:
                dismissPopup();
                dismissDialog();
                // The dialog field holds this confirmation so dismissDialog and onDestroy can
                // close it; confirming runs deleteDynamic on the item at currentPosition.
                dialog = DialogHelper.defaultDialog(TopicPageActivity.this);
                ((MaterialDialog) dialog).getBuilder().cancelable(true)
                        .content(R.string.SureToDeleteThisDynamic)
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction which) {
                                deleteDynamic();
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_message))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction which) {
                                materialDialog.dismiss();
                            }
                        })
                        .show();
                return;

            case R.id.btn_inform: //举报
                dismissPopup();
                // informView is reused for every report dialog; its reason buttons, bound in
                // bindListeners, lead back to this method.
                dialog = new MaterialDialog.Builder(this)
                        .cancelable(true).canceledOnTouchOutside(true)
                        .customView(informView, true)
                        .build();
                dialog.show();
                return;
            case R.id.btn_cancel: //取消
                dismissPopup();
                return;

            // 举报内容
            case R.id.btn_opinion_reason: //与主题不符合
                dismissDialog();
                strResID = R.string.opinion_error;
                break;

            case R.id.btn_attack_reason://人身攻击
                dismissDialog();
                strResID = R.string.attack_error;
                break;

            case R.id.btn_sexy_reason://色情低俗
                dismissDialog();
                strResID = R.string.sexy_error;
                break;

            case R.id.btn_others_reason://其他原因
                dismissDialog();
                strResID = R.string.others_error;
                break;
            // Retry shows the loading view and restarts the whole topic load.
            case R.id.tv_load_failed:
                setLoadingState(1);
                loadTopic();
                return;
            default:
                strResID = -1;
                break;
        }
        if(strResID!=-1){
            reportDynamic(getString(strResID));
        }
    }

    /**
     * initData creates the lists that initViews passes to the adapter. The bus registration lets
     * refreshData and upLoadSuccessDynamic receive events until onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_page);
        initData();
        initViews();
        loadTopic();
        bindListeners();
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        dismissPopup();
        dismissDialog();
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops every pending delayed post, so a queued finish, toast or tip animation does not run if
     * the screen stops first.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Applies bus events. Type 1 puts the event's dynamic first; type 2 does so only when the list
     * already has items. Type 3 copies the comment count, praise count and praise flag onto every
     * item with the same id. The adapter is notified for every event, unknown types included.
     */
    @Subscribe
    public void refreshData(OttoEvent event) {
        switch (event.getType()) {
            case 1:
                if (event.getDynamic() != null) {
                    dynamics.addFirst(event.getDynamic());
                }
                break;
            case 2:
                if (event.getDynamic() != null) {
                    if (dynamics.size() > 0) {
                        dynamics.addFirst(event.getDynamic());
                    }
                }
                break;
            case 3:
                if (!dynamics.isEmpty()) {
                    for (int i = 0; i < dynamics.size(); i++) {
                        if (dynamics.get(i).getDynamicId() == event.getDynamic().getDynamicId()) {
                            dynamics.get(i).setCommentNum(event.getDynamic().getCommentNum());
                            dynamics.get(i).setPraiseNum(event.getDynamic().getPraiseNum());
                            dynamics.get(i).setHasPraised(event.getDynamic().isHasPraised());
                        }
                    }
                }
                break;
            default:
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces a local copy with the uploaded one: the first item whose client UUID equals the
     * event's is replaced at the same index. Items without a UUID never match. With an empty list
     * the dynamic is appended; with a non-empty list and no match it is dropped.
     */
    @Subscribe
    public void upLoadSuccessDynamic(Dynamic dynamic) {
        if (!dynamics.isEmpty()) {
            for (int i = 0; i < dynamics.size(); i++) {
                String clientUUId = dynamics.get(i).getClientUuid();
                if (clientUUId != null && clientUUId.equals(dynamic.getClientUuid())) {
                    dynamics.remove(i);
                    dynamics.add(i, dynamic);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else {
            dynamics.add(dynamic);
            adapter.notifyDataSetChanged();
        }
    }
}
