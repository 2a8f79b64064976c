/*
 * Shows the logged-in user's reply messages in a pull-to-refresh list inside the message-center
 * activity, loading pages from the reply-message endpoint and saving each one in the local message
 * store. reload() checks network, login and device id before loadReplies() posts pageIndex, userId
 * and deviceId; if no device id is stored, a new GUID is generated and saved first. Each response
 * is decoded, stored, merged into the shared replies list according to loadMode, sorted newest
 * first and shown, and loadMoreReplies() quietly fetches one extra page when fewer than five items
 * are present. Tapping or long-pressing a row marks it read, stores its index in selectedPosition
 * and opens a menu whose view, reply, report and delete actions read
 * replies.get(selectedPosition), so that index must still point at the chosen row when they run.
 * The fragment registers on the event bus in onCreateView, unregisters in onDestroyView, and
 * reloads on a matching bus event or after a successful login.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.adapter.ReplyAdapter;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.Reply;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.MessageDao;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.report.record.ReportRecorder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态回复消息fragment
 */
public class ReplyFragment extends Fragment implements View.OnClickListener, BookDetailFetcher.BookDetailCallback,
        MessageComment.CommentCallback, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {


    /**
     * Empty-state view, shown when a load, a delete or a report leaves the list with no replies.
     */
    private LinearLayout noMessageLayout;

    //当前选中的回复在列表中的位置
    private int selectedPosition = -1;

    /**
     * Set in onAttach by casting the context, so this fragment can only be attached to
     * NewMessageCenterActivity; it serves as the Context for DAO, dialogs and intents, and as the
     * target of red-dot updates.
     */
    private NewMessageCenterActivity activity;
    private ReplyAdapter adapter;
    private LinearLayout loginLayout;
    private TextView loginRemindText;
    private Button loginButton;
    private EditText commentInput;
    private Button commentButton;
    private RelativeLayout commentLayout;
    /**
     * The one list behind the adapter: loads replace or append into it, deletes and reports remove
     * from it, and selectedPosition is an index into it.
     */
    private List<Reply> replies;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    //记录点击时间，防止连续点击
    private long lastClickTime = 0;
    /**
     * Reread from DatabaseHelper in reload(), markAllRead() and onActivityResult(); it stays 0
     * until the first reload().
     */
    private int userId = 0;
    /**
     * One-based page number sent in every list request body. It is raised before a next-page
     * request and lowered again when that page is empty or fails, so it tracks the last page that
     * actually returned rows.
     */
    private int pageIndex = 1;
    /**
     * Every response handler sets this back to 0, so a value of 1 only affects the first response
     * that arrives after it was set.
     */
    public int loadMode = 1;  //为1时用加载结果替换当前列表
    /**
     * Cleared as soon as the extra page is requested and set again only by onFooterRefresh(), so
     * reload() on its own does not re-arm it.
     */
    private boolean autoLoadPending = true; //不足5条时是否自动加载下一页
    private PullToRefreshView refreshView;
    /**
     * Per-user id read from UserDeviceStore; when it is empty, reload() generates a GUID and saves
     * it before any list request is sent.
     */
    private String deviceId;
    private RelativeLayout loadingLayout;
    private ViewGroup loadFailedView;
    /**
     * The comment dialog currently in use; the post callbacks set it to null, and the send button
     * rebuilds it on demand.
     */
    private MessageComment commentDialog;
    /**
     * Recreated on every reload(); a report is written through it whenever the report request
     * returns an error, fails, or cannot be sent for lack of network.
     */
    private ReportRecorder reporter;

    /**
     * The status argument is not read; the failure toast appears only if the dialog is still on
     * screen, and the dialog is then dropped so the next send builds a new one.
     */
    @Override
    public void onCommentPosted(int status) {
        if (commentDialog != null && commentDialog.isVisible()) {
            commentDialog.dismiss();
            Toast.makeText(activity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
            commentDialog = null;
        }
    }

    /**
     * The dialog is closed only if it is visible, but the inline comment bar is hidden and its
     * input cleared in every case.
     */
    @Override
    public void onCommentPostedWithText(int commentID, String content) {
        if (commentDialog != null && commentDialog.isVisible()) {
            commentDialog.dismiss();
            commentDialog = null;
        }
        commentLayout.setVisibility(View.GONE);
        commentInput.setText("");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs every time a view is created, so a recreated view always starts again from page 1
        // with the list replaced.
        reload();
    }

    /**
     * Order matters: user id and device id are read first, then network, then login, and only then
     * is a request sent. Each early exit leaves exactly one state view visible: load-failed
     * without network, login when logged out.
     */
    public void reload() {
        reporter = new ReportRecorder(activity);
        pageIndex = 1;
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(activity, String.valueOf(userId));
        // Without network it returns before the login check, so a logged-out user without network
        // sees the load-failed view rather than the login prompt.
        if (!AppUtils2.getInstance().hasNetwork(activity)) {  //网络异常
            loadingLayout.setVisibility(View.GONE);
            noMessageLayout.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
            refreshView.setVisibility(View.GONE);
            return;
        }
        // Everything is hidden first; from here each path re-shows only the single view that
        // matches its outcome.
        hideAllViews();
        if (!AppUtils2.getInstance().isLoggedIn(activity)) {
            // 未登录
            loginLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Clears the no-more flag and switches to replace mode, so the first page returned
        // replaces whatever list was held before.
        refreshView.setmHasNoMoreMessage(false);
        loadMode = 1;
        if (!TextUtils.isEmpty(deviceId)) {
            loadReplies();
        } else {
            // Both callbacks touch views only through runOnUiThread; on success the new GUID is
            // kept in the field and in the store before the list request is sent.
            DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
                @Override
                public void onError(String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadFailedView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onSuccess(String guid) {
                    deviceId = guid;
                    // Saved under this user's id, so the next reload() finds it and skips
                    // generation.
                    UserDeviceStore.getInstance().updateDeviceId(activity, String.valueOf(userId), deviceId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadReplies();
                        }
                    });
                }
            }, "2", AppUtils2.getInstance().getDeviceInfo());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView(), so refreshTab() only receives events
        // while this view exists.
        BusProvider.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_reply, container, false);
        // A fresh list for every view; initView() hands this same instance to the adapter, so
        // later changes to replies show after notifyDataSetChanged().
        replies = new ArrayList<>();
        initView(view);
        setListeners();
        return view;
    }


    private void initView(View view) {
        refreshView = (PullToRefreshView) view.findViewById(R.id.ptrv_msg_collection_refresh);
        refreshView.setScrollSensitive(25);
        refreshView.setmHasNoMoreMessage(false);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.slv_msg_collection_list);
        recyclerView.setLayoutManager(layoutManager);
        commentLayout = (RelativeLayout) view.findViewById(R.id.rl_comment);
        commentButton = (Button) view.findViewById(R.id.btn_comment);
        commentButton.setOnClickListener(this);
        noMessageLayout = (LinearLayout) view.findViewById(R.id.ll_no_message);
        commentInput = (EditText) view.findViewById(R.id.tv_comment_text);
        loadFailedView = (ViewGroup) view.findViewById(R.id.load_failed);
        loadFailedView.setOnClickListener(this);
        loginLayout = (LinearLayout) view.findViewById(R.id.ll_login);
        loginRemindText = (TextView) view.findViewById(R.id.tv_login_remind);
        loginRemindText.setText(getResources().getString(R.string.login_reply_text));
        loginButton = (Button) view.findViewById(R.id.btn_login);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);
        // The adapter holds the replies reference, not a copy made here, which is why the rest of
        // the class changes the list and only notifies.
        adapter = new ReplyAdapter(activity, replies);
        adapter.setClickListener(new ItemClickHandler());
        adapter.setLongClickListener(new ItemLongClickHandler());
        recyclerView.setAdapter(adapter);
    }


    private void setListeners() {
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        loginButton.setOnClickListener(this);
    }

    /**
     * A tap within 800 ms of the last accepted tap is ignored. For example, taps at 1000 and 1500
     * ms: the second gives 500 < 800 and is dropped; a tap at 1900 ms gives 900 and is handled.
     */
    class ItemClickHandler implements ReplyAdapter.ReplyClickListener {

        @Override
        public void onItemClick(int position) {
            if (System.currentTimeMillis() - lastClickTime < 800) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            selectedPosition = position;
            Reply reply = replies.get(position);
            if (reply != null) {
                // The message key is msgId and replyMessageID joined as text, e.g. msgId 12 and
                // replyMessageID 3 give "123", the same form loadReplies() uses when inserting.
                MessageDao.getInstance(activity).updateMessageStatus("" + reply.getmMsgId() + reply.getReplyMessageID(),
                        userId, 1, -1, 1);
                activity.updateRedDot(false, userId);
                // Marks the row read in memory as well, so it redraws as read without reloading.
                reply.setmHasread(1);
                adapter.notifyDataSetChanged();
                showItemMenu();
            }
        }
    }

    /**
     * Does the same as a tap (mark read, then open the menu) but without the 800 ms guard.
     */
    class ItemLongClickHandler implements ReplyAdapter.ReplyLongClickListener {

        @Override
        public void onItemLongClick(int position) {
            selectedPosition = position;
            Reply reply = replies.get(position);
            if (reply != null) {
                MessageDao.getInstance(activity).updateMessageStatus("" + reply.getmMsgId() + reply.getReplyMessageID(),
                        userId, 1, -1, 1);
                activity.updateRedDot(false, userId);
                reply.setmHasread(1);
                adapter.notifyDataSetChanged();
                showItemMenu();
            }
        }
    }

    /**
     * Otto subscriber; it reloads only when the event's isStartGetInfo() is true and ignores every
     * other event of this type.
     */
    @Subscribe
    public void refreshTab(MyOttoEvent event) {
        if (event.isStartGetInfo()) {
            reload();
        }
    }

    /**
     * Only hides views that are currently visible; the list and loading views are left untouched.
     */
    private void hideLoginAndNoMessage() {
        if (noMessageLayout.getVisibility() == View.VISIBLE) {
            noMessageLayout.setVisibility(View.GONE);
        }
        if (loginLayout.getVisibility() == View.VISIBLE) {
            loginLayout.setVisibility(View.GONE);
        }
    }

    private void hideAllViews() {
        loadingLayout.setVisibility(View.GONE);
        noMessageLayout.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        loadFailedView.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hides the empty and loading views; it reuses the existing adapter and
     * only notifies it, creating one over replies only if none exists.
     */
    private void showList() {
        noMessageLayout.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new ReplyAdapter(activity, replies);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Maps menu index 0, 1 or 2 to its own reason text; any other index, including 3 from
     * showReportDialog(), keeps the default, e.g. position 3 gives the others_error string.
     */
    private String getReportReason(int reasonID) {
        String reasonMsg = getString(R.string.others_error);
        switch (reasonID) {
            case 0:
                reasonMsg = getString(R.string.opinion_error);
                break;
            case 1:
                reasonMsg = getString(R.string.attack_error);
                break;
            case 2:
                reasonMsg = getString(R.string.sexy_error);
                break;
        }
        return reasonMsg;
    }

    /**
     * Chooses the target from msgType: 2 fetches the book asynchronously and returns without
     * starting an activity (onDetailSuccess opens it later); 3 and 4 open a web page with plain
     * query parameters; 1 opens a comment page with an encoded para value; every other type opens
     * the dynamic detail screen.
     */
    private void openReplyDetail() {
        Reply reply = replies.get(selectedPosition);
        Intent intent;
        if (reply != null) {
            if (reply.getmMsgType() == 2) {  //查看书评
                BookDetailFetcher.fetchBookDetail(reply.getmBookGUID(), this, false);
                return;
            } else if (reply.getmMsgType() == 3 || reply.getmMsgType() == 4) {
                intent = new Intent(activity, MessagePushContentActivity.class);
                // For example, detailUrl "p", commentId 7, msgType 3 and userId 42 give
                // "p?msgId=7&msgType=3&user_id=42", which then gets the app version appended.
                String detailUrl = reply.getmDetailUrl() + "?msgId=" + reply.getmCommentId() + "&msgType=" + reply.getmMsgType() + "&user_id=" + userId;
                intent.putExtra("MessageUrl", UrlUtils.appendVersion(activity, detailUrl));
                intent.putExtra("mMsgId", "" + reply.getmMsgId());
                intent.putExtra("mCurrentPage", 2);
                intent.putExtra("mTitleName", getString(R.string.user_comment));
            } else if (reply.getmMsgType() != 1) {
                intent = new Intent(activity, DynamicDetailActivity.class);
                intent.putExtra("dynamicId", reply.getmDynamicId());
            } else {
                intent = new Intent(activity, MessagePushContentActivity.class);
                // Each of message id, user id and device id is passed through encodeString and the
                // three results are joined with hyphens into the para parameter.
                String msgIdParam = ResponseDecoder.encodeString("" + reply.getmMsgId(), true);
                String userIdParam = ResponseDecoder.encodeString("" + userId, true);
                String deviceIdParam = ResponseDecoder.encodeString("" + deviceId, true);
                // String.replace swaps the page name only if it occurs; a URL without it is used
                // as-is with the query appended.
                String detailUrl = reply.getmDetailUrl().replace("message_page_v1.html", "commentdetail.html")
                        + "?para=" + msgIdParam + "-" + userIdParam + "-" + deviceIdParam + "&user_id=" + userId
                        + "&comment_Id=" + reply.getmCommentId() + "&replyId=" + reply.getmMsgId() + "&msgType=1";
                intent.putExtra("MessageUrl", UrlUtils.appendVersion(activity, detailUrl));
                intent.putExtra("mMsgId", "" + reply.getmCommentId());
                intent.putExtra("mCurrentPage", 6);
                intent.putExtra("mTitleName", getString(R.string.message_detail));
            }
            // Request code 0; onActivityResult() only acts on code 1, so the result of this screen
            // is not handled.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Used for msgType 6. Empty comment id or reply name are left out of the arguments, and this
     * fragment is not set as the dialog's callback here, unlike in prepareCommentDialog().
     */
    public void showCommentDialog(int type, String commentId, String replyName) {
        Reply reply = replies.get(selectedPosition);
        commentDialog = MessageComment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putLong("dynamic_id", reply.getmDynamicId());
        bundle.putInt("commentType", type);
        if (!TextUtils.isEmpty(commentId)) {
            bundle.putString("conentId", commentId);
        }
        if (!TextUtils.isEmpty(replyName)) {
            bundle.putString("replyedUserName", replyName);
        }
        commentDialog.setArguments(bundle);
        commentDialog.show(activity.getSupportFragmentManager(), "comment");
    }

    /**
     * Sends one list request for the current pageIndex and handles every outcome: server error,
     * network error, empty page and rows. Each path closes both refresh indicators, sets loadMode
     * back to 0 and leaves one visible state.
     */
    private void loadReplies() {
        showLoading();
        String url = URLS.COMMENT_REPLY_MESSAGE;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both indicators are closed because either pull gesture may have started this
                // request.
                refreshView.onHeaderRefreshComplete();
                refreshView.onFooterRefreshComplete();
                // On a server error the current list stays visible if it has rows, otherwise the
                // empty state is shown, and a page above 1 is stepped back so the same page is
                // asked for next time.
                if (ResponseChecker.hasError(response)) {
                    if (replies.size() > 0) {
                        showList();
                    } else {
                        hideAllViews();
                        noMessageLayout.setVisibility(View.VISIBLE);
                    }
                    loadMode = 0;
                    refreshView.setmHasNoMoreMessage(false);
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    return;
                }
                // The Body field is decoded first; only the decoded text is parsed as a JSON array
                // of replies.
                String jsonString = response.optString("Body");
                final String jsonReplies = ResponseDecoder.decode(jsonString);
                List<Reply> replyList = new ArrayList<>();
                try {
                    JSONArray replyArray = new JSONArray(jsonReplies);

                    // An empty page marks the end of data and steps pageIndex back; the decrement
                    // below can also run for the same page when no rows were added.
                    if (replyArray.length() == 0) {
                        refreshView.setmHasNoMoreMessage(true);
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                    } else {
                        refreshView.setmHasNoMoreMessage(false);
                    }
                    for (int i = 0; i < replyArray.length(); i++) {
                        JSONObject jo = replyArray.optJSONObject(i);
                        MessageDao dao = MessageDao.getInstance(activity);
                        // 消息键由 msgId 与 replyMessageID 拼接而成
                        int id = dao.insertMessage(userId, "" + jo.optInt("msgId") + jo.optInt("replyMessageID"), 1, jo.optString("replyTime"));
                        if (id != -1) {
                            String dbTime = jo.optString("replyTime");
                            replyList.add(new Reply(jo.optInt("msgId"), jo.optInt("msgType"), jo.optString("content"),
                                    jo.optString("replyerNickName"), jo.optString("replyedContent"), dbTime, jo.optString("bookGUID"), jo.optString("userIcon"),
                                    jo.optInt("replayerID"), jo.optString("detailUrl"), id, jo.optInt("commentId"), jo.optLong("dynamicId"),
                                    jo.optInt("replyMessageID")));
                        }
                    }
                    if (replyList.size() > 0) {
                        // Only rows accepted above are written as a batch; nothing is written for
                        // an empty page.
                        MessageDao.getInstance(activity).insertMessages(replyList, 1, userId);
                    }
                } catch (JSONException e) {
                    // If the decoded body is not a JSON array the constructor throws, replyList
                    // stays empty and the response is handled like an empty page below.
                    e.printStackTrace();
                }
                if (replyList.size() > 0) {
                    // In replace mode the old rows are dropped first; fewer than 5 new rows also
                    // set the no-more flag, e.g. a first page of 3 replies disables further pulls
                    // for more.
                    if (loadMode == 1) {
                        replies.clear();
                        if (replyList.size() < 5) {
                            refreshView.setmHasNoMoreMessage(true);
                        }
                    }
                    replies.addAll(replyList);
                } else {
                    // No usable rows, so pageIndex goes back to the last page that had data.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                }
                // Later responses append unless a caller sets replace mode again.
                loadMode = 0;
                activity.updateRedDot(false, userId);
                if (replies.size() > 0) {
                    // Newest first by comparing the replyTime strings as text, so the order is
                    // right only if those strings sort by time when compared character by
                    // character.
                    Collections.sort(replies, new Comparator<Reply>() {
                        @Override
                        public int compare(Reply lhs, Reply rhs) {
                            return rhs.getmReplyTime().compareTo(lhs.getmReplyTime());
                        }
                    });
                    showList();
                    // 若小于5条，自动加载
                    if (autoLoadPending && replies.size() < 5) {
                        // The flag is cleared before the request, so this extra fetch happens once
                        // per arming; e.g. a first page of 3 rows moves pageIndex from 1 to 2 and
                        // calls loadMoreReplies(), and the return skips nothing else.
                        autoLoadPending = false;
                        pageIndex++;
                        loadMoreReplies();
                        return;
                    }
                } else {
                    hideAllViews();
                    noMessageLayout.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 恢复未加载状态
                refreshView.onHeaderRefreshComplete();
                // Network failure: like the server-error path, except that an empty list shows the
                // load-failed view instead of the empty state.
                refreshView.onFooterRefreshComplete();
                if (replies.size() > 0) {
                    showList();
                } else {
                    hideAllViews();
                    loadFailedView.setVisibility(View.VISIBLE);
                }
                // The flag is cleared so the user can pull again after a failure.
                refreshView.setmHasNoMoreMessage(false);
                if (pageIndex > 1) {
                    pageIndex--;
                }

                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // Volley calls getBody() when it sends the request, so the body carries the field
                // values at send time rather than when the request was built.
                HashMap<String, Object> bodyMap = new HashMap<>();
                bodyMap.put("pageIndex", pageIndex);
                bodyMap.put("userId", userId);
                bodyMap.put("deviceId", deviceId);
                return encodeBody(bodyMap);
            }
        };
        // Queued on the shared request queue; the listeners above run when the response arrives.
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Quiet next-page fetch used by auto-loading and deleteReply(): it shows no loading view,
     * closes no refresh indicator and sets no empty state, and a network error is only logged. The
     * caller must raise pageIndex first.
     */
    private void loadMoreReplies() {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_MESSAGE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    loadMode = 0;
                    return;
                }
                String jsonString = response.optString("Body");
                final String jsonReplies = ResponseDecoder.decode(jsonString);
                List<Reply> replyList = new ArrayList<>();
                try {
                    JSONArray replyArray = new JSONArray(jsonReplies);

                    // An empty page sets the no-more flag here; the page number is stepped back
                    // below.
                    if (replyArray.length() == 0) {
                        refreshView.setmHasNoMoreMessage(true);
                    }
                    for (int i = 0; i < replyArray.length(); i++) {
                        JSONObject jo = replyArray.optJSONObject(i);
                        MessageDao dao = MessageDao.getInstance(activity);
                        // 消息键由 msgId 与 replyMessageID 拼接而成
                        int id = dao.insertMessage(userId, "" + jo.optInt("msgId") + jo.optInt("replyMessageID"), 1, jo.optString("replyTime"));
                        // As in loadReplies(), rows for which insertMessage returns -1 are
                        // skipped, but accepted rows are not written again as a batch here.
                        if (id != -1) {
                            replyList.add(new Reply(jo.optInt("msgId"), jo.optInt("msgType"), jo.optString("content"),
                                    jo.optString("replyerNickName"), jo.optString("replyedContent"), jo.optString("replyTime"), jo.optString("bookGUID"),
                                    jo.optString("userIcon"), jo.optInt("replayerID"), jo.optString("detailUrl"), id, jo.optInt("commentId"),
                                    jo.optLong("dynamicId"), jo.optInt("replyMessageID")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (replyList.size() > 0) {
                    // Replace mode clears the list only when the page has rows; otherwise the
                    // current rows are kept.
                    if (loadMode == 1) {
                        replies.clear();
                    }
                    replies.addAll(replyList);
                } else {
                    // Stepped back without a lower bound, e.g. a page 2 with no rows returns
                    // pageIndex to 1.
                    pageIndex--;
                }
                loadMode = 0;
                activity.updateRedDot(false, userId);
                Collections.sort(replies, new Comparator<Reply>() {
                    @Override
                    public int compare(Reply lhs, Reply rhs) {
                        // Negating lhs-vs-rhs gives the same newest-first text order as in
                        // loadReplies().
                        return -lhs.getmReplyTime().compareTo(rhs.getmReplyTime());
                    }
                });
                // Only the adapter is refreshed; no view visibility changes here, even if the list
                // is empty.
                adapter.notifyDataSetChanged();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> bodyMap = new HashMap<>();
                bodyMap.put("pageIndex", pageIndex);
                bodyMap.put("userId", userId);
                bodyMap.put("deviceId", deviceId);
                return encodeBody(bodyMap);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Builds a four-item menu; the item index chosen decides the action in onSelection, so the
     * order of these strings must match the branches below.
     */
    public void showItemMenu() {
        String[] itemStrings = new String[4];
        itemStrings[0] = getResources().getString(R.string.check_comments);
        itemStrings[1] = getResources().getString(R.string.huifu_pinglun);
        itemStrings[2] = getResources().getString(R.string.jubaopinglun);
        itemStrings[3] = getResources().getString(R.string.str_delete);
        DialogHelper.defaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true)
                .items(itemStrings)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        Reply reply = replies.get(selectedPosition);
                        if (position == 0) {
                            openReplyDetail();
                        } else if (position == 1) {
                            // Type 6 replies go through showCommentDialog() with comment type 6;
                            // every other type uses a dialog from prepareCommentDialog() that
                            // calls back into this fragment.
                            if (reply.getmMsgType() == 6) {
                                showCommentDialog(6, "", "");
                            } else {
                                prepareCommentDialog();
                                commentDialog.show(activity.getSupportFragmentManager(), "comment");
                            }
                        } else if (position == 2) {
                            showReportDialog();
                        } else if (position == 3) {
                            showDeleteConfirm();
                        }
                    }
                }).show();
    }

    /**
     * Arguments carry the selected reply's ids; guid is added only for msgType 2, and commentType
     * is always 2. Setting this fragment as callback routes the post results to onCommentPosted
     * and onCommentPostedWithText.
     */
    private void prepareCommentDialog() {
        commentDialog = MessageComment.newInstance();
        Reply reply = replies.get(selectedPosition);
        Bundle bundle = new Bundle();
        if (reply.getmMsgType() == 2) {
            bundle.putString("guid", reply.getmBookGUID());
        }
        bundle.putInt("commentType", 2);
        bundle.putInt("msgType", reply.getmMsgType());
        bundle.putString("conentId", reply.getmCommentId() + "");
        bundle.putInt("mMsgID", reply.getmMsgId());
        bundle.putInt("mReplyeredID", reply.getmReplayerID());
        commentDialog.setArguments(bundle);
        commentDialog.setCallback(this);
    }

    //举报
    private void showReportDialog() {
        // The order must match getReportReason(): indices 0 to 2 get their own reason, index 3
        // falls to the default.
        String[] items = new String[4];
        items[0] = getResources().getString(R.string.opinion_error);
        items[1] = getResources().getString(R.string.attack_error);
        items[2] = getResources().getString(R.string.sexy_error);
        items[3] = getResources().getString(R.string.others_error);
        DialogHelper.defaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                        // Type 6 reports go to the dynamic-comment endpoint, every other type to
                        // the reply-report endpoint.
                        int msgType = replies.get(selectedPosition).getmMsgType();
                        if (msgType == 6) {
                            reportDynamicComment(getReportReason(position));
                        } else
                            reportReply(getReportReason(position));
                    }
                }).show();
    }

    //删除
    public void showDeleteConfirm() {
        // Not cancelable, so the dialog closes only through confirm or cancel.
        DialogHelper.defaultDialog(activity).getBuilder().cancelable(false)
                .content(getResources().getString(R.string.delete_message_confirm))
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteReply();
                    }
                })
                .negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Deletes locally only: the DAO status is updated and the row removed, with no server request.
     * With more than 5 rows left the adapter is reattached; with 1 to 5 left it asks for the next
     * page to refill, e.g. 6 rows minus one leaves 5, so pageIndex is raised and loadMoreReplies()
     * runs.
     */
    public void deleteReply() {
        Reply reply = replies.get(selectedPosition);
        MessageDao.getInstance(activity).updateMessageStatus("" + reply.getmMsgId() + reply.getReplyMessageID(),
                userId, 1, 1, -1);
        activity.updateRedDot(false, userId);
        replies.remove(selectedPosition);
        if (replies.size() > 0) {
            if (replies.size() > 5) {
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                pageIndex++;
                loadMoreReplies();
            }
        } else {
            if (noMessageLayout.getVisibility() == View.GONE) {
                refreshView.setVisibility(View.GONE);
                noMessageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requires a selected row: with selectedPosition still -1 or past the end, ArrayList.get
     * throws IndexOutOfBoundsException.
     */
    public Reply getSelectedReply() {
        return replies.get(selectedPosition);
    }

    /**
     * Removes the selected row; when the list becomes empty (or there is no adapter) the list view
     * is swapped for the empty state, but only if that state is not already shown.
     */
    private void removeSelectedReply() {
        replies.remove(selectedPosition);
        if (adapter != null && !replies.isEmpty()) {
            adapter.notifyDataSetChanged();
        } else {
            if (noMessageLayout.getVisibility() == View.GONE) {
                refreshView.setVisibility(View.GONE);
                noMessageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden view keeps its place in the layout.
     */
    public void updateEmptyState(int total) {
        if (total == 0) {
            refreshView.setVisibility(View.INVISIBLE);
            noMessageLayout.setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            noMessageLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The user id is reread first so the DAO update goes to the current user. Rows and the red dot
     * are updated only when the list has rows, but the DAO call runs in every case.
     */
    public void markAllRead() {
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
        if (replies.size() > 0) {
            for (int i = 0; i < replies.size(); i++) {
                replies.get(i).setmHasread(1);
            }
            activity.updateRedDot(true, userId);
            adapter.notifyDataSetChanged();
        }
        MessageDao.getInstance(activity).updateMessageStatus("",
                userId, 1, -1, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login screen started by goLogin() uses request code 1; other results go
        // straight to the superclass.
        if (resultCode == activity.RESULT_OK && requestCode == 1) {
            userId = DatabaseHelper.getInstance(activity).getLoginUserId();
            deviceId = UserDeviceStore.getInstance().getDeviceId(activity, String.valueOf(userId));
            // The bus event is posted before reload(), so other subscribers learn of the login
            // with the coin type taken from the result extras (0 if none).
            if (deviceId != null && AppUtils2.getInstance().isLoggedIn(activity)) {
                // 获取加金币类型的参数
                int type = 0;
                if (data != null) {
                    type = data.getIntExtra("getCoinType", 0);
                }
                MyOttoEvent event = new MyOttoEvent();
                event.setUpdateOther("LOGIN_FROM_MESSAGE_CENTER");
                event.setGetCoinType(type);
                event.setSuccess(true);
                BusProvider.getInstance().post(event);
                hideLoginAndNoMessage();
                showLoading();
                // reload() hides all views again and shows loading once its request starts, so the
                // showLoading() above is only shown briefly.
                reload();
            } else {
                if (!AppUtils2.getInstance().isLoggedIn(activity)) {
                    noMessageLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity.
        activity = (NewMessageCenterActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_comment:
                // The send button can be pressed before the menu ever built a dialog; in that case
                // one is prepared from the row at selectedPosition.
                if (commentDialog == null) {
                    prepareCommentDialog();
                }
                commentDialog.clickSend();
                break;
            case R.id.btn_login:
                goLogin();
                break;
            case R.id.load_failed:
                loadFailedView.setVisibility(View.GONE);
                // Hiding the failure view first means reload() shows it again only if the retry
                // also fails.
                reload();
                break;
        }

    }

    /**
     * Request code 1 is what onActivityResult() checks to refresh after login.
     */
    private void goLogin() {
        Intent intent = new Intent(activity, LoginNewActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * 从第一页重新加载
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The indicator is closed at once; the reload is posted to a Handler so it runs after the
        // current gesture has been handled.
        refreshView.onFooterRefreshComplete();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadMode = 1;

                // Set to true here, then loadReplies() sets it from the result, so no next-page
                // pull can start while this reload is in flight.
                refreshView.setmHasNoMoreMessage(true);
                pageIndex = 1;
                // Re-arms the one-time auto-fetch for short first pages.
                autoLoadPending = true;
                updateEmptyState(replies.size());
                loadReplies();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the register in onCreateView(), so events arriving after the view is gone
        // are not delivered here.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * 加载下一页消息
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Does nothing more once the no-more flag is set. Otherwise, with a connected network, it
        // switches to append mode, raises pageIndex and loads that page; loadReplies() steps the
        // page back if it turns out empty or fails.
        refreshView.onHeaderRefreshComplete();
        if (refreshView.getmHasNoMoreMessage()) {
            refreshView.onFooterRefreshComplete();
            return;
        }

        if (DataServiceFacade.getInstance().findConnectedNetwork(activity) != null) {

            noMessageLayout.setVisibility(View.GONE);
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    loadMode = 0;
                    pageIndex++;
                    loadReplies();
                }
            });
        } else {
            refreshView.onFooterRefreshComplete();

        }
    }

    /**
     * 获取书籍详情后打开详情页
     */
    @Override
    public void onDetailSuccess(Book book) {
        // A null book is ignored; otherwise the detail screen opens with the book's GUID.
        if (book == null) {
            return;
        }
        Intent intent = new Intent(activity, BookDetailActivity.class);
        intent.putExtra("bookGUID", book.getGUID());
        intent.putExtra("download_source_type", 15);
        startActivity(intent);
    }

    /**
     * Failure is ignored, so choosing view on a book reply shows nothing when the fetch fails.
     */
    @Override
    public void onDetailFailed(VolleyError error) {
    }


    //动态评论举报

    private void reportDynamicComment(final String reason) {
        // Every outcome removes the selected row: on success with a toast, and on a server error,
        // network error or no network after writing the report through reporter.
        if (AppUtils2.getInstance().hasNetwork(activity)) {
            MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseChecker.hasError(response)) {
                        reporter.record(3, replies.get(selectedPosition).getmMsgId(), reason);
                        removeSelectedReply();
                        return;
                    }
                    removeSelectedReply();
                    Toast.makeText(activity, getString(R.string.report_success), Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug(error.toString());
                    reporter.record(3, replies.get(selectedPosition).getmMsgId(), reason);
                    removeSelectedReply();
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Read at send time, so the row at selectedPosition must be unchanged until
                    // the request is sent; this body takes the user id from DatabaseHelper rather
                    // than the userId field.
                    Reply reply = replies.get(selectedPosition);
                    HashMap<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("userId", DatabaseHelper.getInstance(activity).getLoginUserId());
                    bodyMap.put("reportId", reply.getmMsgId());
                    bodyMap.put("reportReason", reason);
                    return encodeBody(bodyMap);
                }
            };
            RequestQueueManager.getInstance().add(request);
        } else {
            reporter.record(3, replies.get(selectedPosition).getmMsgId(), reason);
            removeSelectedReply();
        }


    }

    //非动态评论举报
    private void reportReply(final String reason) {
        // Same outcome pattern as reportDynamicComment(): the row is always removed and the report
        // written locally unless the server accepts it. Here the message type is also recorded and
        // sent.
        if (AppUtils2.getInstance().hasNetwork(activity)) {
            MxrJsonRequest jsonObjectRequest = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_REPORT, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseChecker.hasError(response)) {
                        Reply reply = replies.get(selectedPosition);
                        reporter.record(4, reply.getmMsgId(), reply.getmMsgType(), reason);
                        removeSelectedReply();
                        return;
                    }
                    removeSelectedReply();
                    Toast.makeText(activity, R.string.accusation_success, Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug("error");
                    Reply reply = replies.get(selectedPosition);
                    reporter.record(4, reply.getmMsgId(), reply.getmMsgType(), reason);
                    removeSelectedReply();
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Built at send time from the row at selectedPosition, sending the message id,
                    // its type as repType and the reason text from getReportReason().
                    Reply reply = replies.get(selectedPosition);
                    HashMap<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("msgId", reply.getmMsgId());
                    bodyMap.put("userId", userId);
                    bodyMap.put("repType", reply.getmMsgType());
                    bodyMap.put("repReason", reason);
                    return encodeBody(bodyMap);
                }
            };
            RequestQueueManager.getInstance().add(jsonObjectRequest);
        } else {
            Reply reply = replies.get(selectedPosition);
            reporter.record(4, reply.getmMsgId(), reply.getmMsgType(), reason);
            removeSelectedReply();
        }

    }
}
