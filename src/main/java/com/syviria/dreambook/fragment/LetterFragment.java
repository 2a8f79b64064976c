/*
 * Shows the signed-in user's private-letter conversations inside NewMessageCenterActivity. It
 * fetches them page by page from the letter list endpoint, records each one in MessageDao and
 * keeps the list sorted newest first. reloadData starts the first load: it reads the user and
 * device ids, obtains a device id first when none is stored, and then calls loadLetterList.
 * loadLetterList fills the letters list that the adapter displays. Pulling the header requests and
 * appends the next page, while pulling the footer restarts from page one; pageIndex, loadMode and
 * the refresh view's no-more flag carry that state between calls. Clicks and long clicks set
 * selectedIndex, which the detail, delete and return-from-detail paths read afterwards, so an item
 * must be chosen before any of them runs.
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
import com.syviria.dreambook.activity.LetterPushContentActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.adapter.LetterAdapter;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.MessageDao;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.GuidGenerator;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.widget.PullToRefreshView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信
 */
public class LetterFragment extends Fragment implements
        View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {

    /**
     * Request code for the login screen, kept apart from the code 0 used for the conversation
     * detail screen so onActivityResult can tell the two results apart.
     */
    private static final int REQUEST_CODE_LOGIN = 0x001;
    private ViewGroup loadFailedView;
    private RelativeLayout loadingView;
    private LinearLayout emptyView;
    private LinearLayout loginView;
    private Button loginButton;
    private TextView loginRemindText;
    private PullToRefreshView refreshView;
    private RecyclerView messageList;
    private List<Letter> letters;
    private LetterAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * One-based page number sent in the list URL path. Header refresh raises it, while footer
     * refresh and reloadData set it back to 1. Failed or empty loads lower it again, never below
     * 1, so the same page is requested next time.
     */
    private int pageIndex = 1;
    /**
     * Set in onAttach. It is used as the Context for requests, dialogs and the DAO, and to update
     * the host's red dot.
     */
    private NewMessageCenterActivity activity;
    /**
     * Latest content string from the most recent loadLetterDetail match; updateLatestContent falls
     * back to it when the last reply is not text.
     */
    private String lastestContent;
    /**
     * Stays 0 until reloadData or a login result reads the logged-in id from DatabaseHelper.
     */
    private int userId = 0;
    // 1 = refresh from the first page, 0 = load more
    public int loadMode = 1;
    /**
     * Device id sent with every list request; when the store has none, reloadData obtains a new
     * one before loading.
     */
    private String deviceId;
    /**
     * Time of the last accepted item tap, used by the tap guard in LetterItemClickListener.
     */
    private long lastClickTime = 0;
    /**
     * Position of the item last clicked or long-clicked, -1 until then. onReturnFromDetail,
     * loadLetterDetail, openLetterDetail and deleteLetter all index letters with it.
     */
    private int selectedIndex = -1;

    /**
     * Runs after the detail screen returns OK, or when a bus event asks for it. It marks the
     * selected conversation read in the store and in memory, then refreshes the host's red dot.
     * Finally it re-fetches the current page so that one entry can be updated from the server.
     */
    private void onReturnFromDetail(Intent data) {
        Letter letter = letters.get(selectedIndex);
        if (letter != null) {
            MessageDao.getInstance(activity).updateMessageStatus(letter.getmMessageListID() + "", userId, 0, -1, 1);
            letter.setmHasread(1);
            adapter.notifyDataSetChanged();
        }
        activity.updateRedDot(false, userId);
        loadLetterDetail(data);
    }

    /**
     * Removes the conversation whose id is in the MessageListID extra. It does nothing when data
     * is null or when isDeleteAll is -1, the default loadLetterDetail uses when the extra is
     * absent. Only the first match is removed, and the empty view appears when the list ends up
     * empty.
     */
    private void removeDeletedLetter(Intent data, int isDeleteAll) {
        if (data == null) {
            return;
        }
        if (-1 == isDeleteAll) {
            return;
        }
        String messageListid = data.getStringExtra("MessageListID");
        if (!TextUtils.isEmpty(messageListid)) {
            Iterator<Letter> ite = letters.iterator();
            while (ite.hasNext()) {
                Letter letter = ite.next();
                // The string extra is parsed on each comparison, so it must hold an integer id.
                if (letter.getmMessageListID() == Integer.parseInt(messageListid)) {
                    ite.remove();
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
            if (letters.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the letter's preview from the conversation list returned by the detail screen. With
     * contents [a, b, c], c is used: if its first reply's type is "text", the preview becomes that
     * reply's message; otherwise it becomes lastestContent from the server. The adapter is
     * notified even when the list is absent or empty, but not when data is null.
     */
    private void updateLatestContent(Intent data, Letter letter) {
        if (data == null) {
            return;
        }
        ArrayList<LetterContent> letterContentList = (ArrayList<LetterContent>) data.getSerializableExtra("mLetterContentList");
        if (letterContentList != null && letterContentList.size() != 0) {
            LetterContent letterContent = letterContentList.get(letterContentList.size() - 1);
            // Only the first reply of the last content decides the preview, and the cast below
            // relies on "text" replies being TextReplyContent.
            String messageType = letterContent.getReplyContent().get(0).getmMessageType();
            letter.setmLastestContent("text".equals(messageType) ? ((TextReplyContent) letterContent.getReplyContent().get(0)).getmMessageContent() : lastestContent);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds the layout's views, clears the no-more flag and creates the adapter over the letters
     * list, so letters must exist before this runs.
     */
    private void initViews(View v) {
        refreshView = (PullToRefreshView) v.findViewById(R.id.ptrv_msg_collection_refresh);
        refreshView.setmHasNoMoreMessage(false);
        refreshView.setScrollSensitive(25);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        messageList = (RecyclerView) v.findViewById(R.id.slv_msg_collection_list);
        messageList.setLayoutManager(layoutManager);
        loadFailedView = (ViewGroup) v.findViewById(R.id.load_failed);
        loadFailedView.setOnClickListener(this);
        emptyView = (LinearLayout) v.findViewById(R.id.ll_no_message);
        loginView = (LinearLayout) v.findViewById(R.id.ll_login);
        loginRemindText = (TextView) v.findViewById(R.id.tv_login_remind);
        loginRemindText.setText(getResources().getString(R.string.login_letter_text));
        loginButton = (Button) v.findViewById(R.id.btn_login);
        loadingView = (RelativeLayout) v.findViewById(R.id.rl_loading);
        // The adapter holds this same list instance. Later code changes the list in place and
        // calls notifyDataSetChanged rather than assigning a new list.
        adapter = new LetterAdapter(activity, letters);
        adapter.setClickListener(new LetterItemClickListener());
        adapter.setLongClickListener(new LetterItemLongClickListener());
        messageList.setAdapter(adapter);
    }

    /**
     * Re-requests the page at the current pageIndex and updates only the selected conversation
     * from it: sender name, preview and any deletion reported by the detail screen. If that
     * conversation is not on this page, nothing changes. Unlike loadLetterList, it neither shows
     * the loading view nor ends the pull-to-refresh states, and network errors are only logged.
     */
    private void loadLetterDetail(final Intent data) {
        // Both query values go through ResponseDecoder.encodeParam before they are placed in the
        // URL.
        String userIdStr = ResponseDecoder.encodeParam(userId + "", true);
        String deviceIdStr = ResponseDecoder.encodeParam(deviceId + "", true);
        String url = URLS.PRIVATE_LETTER_LIST
                + "/" + pageIndex + "?user_id=" + userIdStr + "&device_id=" + deviceIdStr;
        MxrJsonRequest listRequest = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On an error response the empty view is shown only when no letters are
                        // listed at all.
                        if (ResponseChecker.isError(response)) {
                            if (letters.isEmpty()) {
                                letters.clear();
                                adapter.notifyDataSetChanged();
                                refreshView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String body = ResponseDecoder.decodeBody(response.optString("Body"));
                            try {
                                JSONArray jsonArray = new JSONArray(body);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject chatItem = jsonArray.optJSONObject(i);
                                    int messageListId = chatItem.optInt("messageListID");
                                    // Matching compares messageListID with the selected entry, so
                                    // selectedIndex must still point at the same conversation.
                                    if (messageListId == letters.get(selectedIndex).getmMessageListID()) {
                                        lastestContent = chatItem.optString("lastestContent");
                                        Letter letter = letters.get(selectedIndex);
                                        letter.setmSenderName(chatItem.optString("senderName"));
                                        updateLatestContent(data, letter);
                                        // -1 means no deletion was reported; any other value is
                                        // passed to the store and lets removeDeletedLetter act.
                                        int isDeleteAll = -1;
                                        if (data != null) {
                                            isDeleteAll = data.getIntExtra("deleteAll", -1);
                                        }
                                        if (isDeleteAll != -1) {
                                            MessageDao.getInstance(activity).updateMessageStatus(letter.getmMessageListID() + "", userId, 0, isDeleteAll, 1);
                                        }
                                        removeDeletedLetter(data, isDeleteAll);
                                        break;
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
                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().addRequest(listRequest);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        loginButton.setOnClickListener(this);
    }

    /**
     * Opens the login screen for a result, passing type extra 1 unchanged. The transition override
     * follows startActivityForResult so that it applies to this launch.
     */
    private void goLogin() {
        Intent intent = new Intent(activity, LoginNewActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
        activity.overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * Shows the loading view and requests page pageIndex. loadMode decides what a successful,
     * non-empty page does: 1 replaces the current letters and 0 appends to them. Failures undo the
     * page step so the next attempt asks for the same page.
     */
    private void loadLetterList() {
        loadingView.setVisibility(View.VISIBLE);
        String userIdStr = ResponseDecoder.encodeParam(userId + "", true);
        String deviceIdStr = ResponseDecoder.encodeParam(deviceId + "", true);
        String url = URLS.PRIVATE_LETTER_LIST
                + "/" + pageIndex + "?user_id=" + userIdStr + "&device_id=" + deviceIdStr;
        MxrJsonRequest listRequest = new MxrJsonRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both animations are ended because either pull can have started this
                        // load.
                        refreshView.onHeaderRefreshComplete();
                        refreshView.onFooterRefreshComplete();
                        if (ResponseChecker.isError(response)) {
                            // Error responses keep any letters already shown; only an empty list
                            // switches to the empty view.
                            if (letters.size() > 0) {
                                showList();
                            } else {
                                hideAllViews();
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            // A failed load-more (loadMode 0) leaves the no-more flag set, so
                            // onHeaderRefresh stops paging until a later load clears it. Example:
                            // on page 3 with loadMode 0 the server returns an error, so pageIndex
                            // goes back to 2 and the flag stays true.
                            refreshView.setmHasNoMoreMessage(false);
                            if (loadMode == 0) {
                                refreshView.setmHasNoMoreMessage(true);
                            }
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                        } else {
                            try {
                                String body = ResponseDecoder.decodeBody(response.optString("Body"));
                                List<Letter> letterResponseList = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(body);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject chatItem = jsonArray.optJSONObject(i);
                                    // Each entry is first inserted into MessageDao, and a returned
                                    // id of -1 leaves that entry out of this page.
                                    int id = MessageDao.getInstance(activity).insertMessage(userId, chatItem.optInt("messageListID") + "", 0, chatItem.optString("lastestTime"));
                                    if (id != -1) {
                                        Letter item = new Letter(chatItem.optInt("messageListID"),
                                                chatItem.optString("senderName"),
                                                chatItem.optString("senderIcon"),
                                                chatItem.optString("lastestTime"),
                                                chatItem.optString("lastestContent"), id,
                                                chatItem.optInt("senderId"), chatItem.optInt("receiverId"),
                                                chatItem.optString("receiverName"), chatItem.optString("receiverIcon"));
                                        // Entries with a non-zero senderId start out marked as
                                        // read.
                                        if (item.getmSenderId() != 0) {
                                            item.setmHasread(1);
                                        }
                                        letterResponseList.add(item);
                                    }
                                }
                                if (letterResponseList.size() > 0) {
                                    MessageDao.getInstance(activity).saveMessages(letterResponseList, 0, userId);
                                }
                                // An empty page keeps the current list and steps pageIndex back.
                                // For example, if a header refresh moves from page 2 to 3 and
                                // finds nothing, pageIndex returns to 2.
                                if (letterResponseList.size() > 0) {
                                    if (loadMode == 1) {
                                        letters.clear();
                                    }
                                    letters.addAll(letterResponseList);
                                } else {
                                    if (pageIndex > 1) {
                                        pageIndex--;
                                    }
                                }
                                // The red dot is refreshed after every successful response,
                                // including an empty one.
                                activity.updateRedDot(false, userId);
                                if (letters.size() > 0) {
                                    // The whole list is sorted, so appended pages are merged by
                                    // time, newest first. The times are compared as strings, which
                                    // matches time order only when they all share one fixed-width
                                    // format.
                                    Collections.sort(letters, new Comparator<Letter>() {
                                        @Override
                                        public int compare(Letter l1, Letter l2) {
                                            return l2.getmLastestTime().compareTo(l1.getmLastestTime());
                                        }
                                    });
                                    showList();
                                } else {
                                    hideAllViews();
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                refreshView.setmHasNoMoreMessage(false);
                            } catch (Exception e) {
                                // An exception while parsing skips the remaining view updates, so
                                // the loading view and the no-more flag keep their current state.
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                refreshView.onHeaderRefreshComplete();
                refreshView.onFooterRefreshComplete();
                // A network error shows the retry view only when nothing is listed, and it clears
                // the no-more flag in either mode.
                if (letters.size() > 0) {
                    showList();
                } else {
                    hideAllViews();
                    loadFailedView.setVisibility(View.VISIBLE);
                }
                refreshView.setmHasNoMoreMessage(false);
                if (pageIndex > 1) {
                    pageIndex--;
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(listRequest);
    }

    /**
     * Opens the selected conversation the same way a tap does, but without the tap guard; the
     * result comes back with request code 0.
     */
    private void openLetterDetail() {
        Letter letter = letters.get(selectedIndex);
        if (letter != null) {
            Intent data = new Intent(activity, LetterPushContentActivity.class);
            data.putExtra("MessageListID", letter.getmMessageListID() + "");
            data.putExtra("mTitleName", letter.getmSenderName() + "");
            startActivityForResult(data, 0);
        }
    }

    /**
     * Unlike hideAllViews, this leaves the loading and failed views untouched; it runs before
     * showLoading after a login.
     */
    private void hideListAndLoginPrompt() {
        refreshView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
    }

    /**
     * Hides every state view, so callers then show exactly the one they need.
     */
    private void hideAllViews() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        loadFailedView.setVisibility(View.GONE);
        loginView.setVisibility(View.GONE);
    }

    /**
     * Switches to the list state. The adapter is created only if none exists; otherwise it is
     * notified of the current letters.
     */
    private void showList() {
        emptyView.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new LetterAdapter(activity, letters);
            messageList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Starts a fresh load from page 1 with the current user's ids. Without network it shows the
     * retry view, and when the user is not logged in it shows the login prompt. Otherwise it loads
     * at once, or first obtains a device id when none is stored.
     */
    public void reloadData() {
        pageIndex = 1;
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(activity, String.valueOf(userId));
        if (!AppUtils2.getInstance().hasNetwork(activity)) {
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            refreshView.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
        } else {
            hideAllViews();
            if (!AppUtils2.getInstance().isLoggedIn(activity)) {
                loginView.setVisibility(View.VISIBLE);
            } else {
                loadMode = 1;
                // With no stored device id, a new one is generated and saved for this user before
                // the first load.
                if (!TextUtils.isEmpty(deviceId)) {
                    loadLetterList();
                } else {
                    DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
                        @Override
                        public void onSuccess(String guid) {
                            deviceId = guid;
                            UserDeviceStore.getInstance().updateDeviceId(activity, String.valueOf(userId), deviceId);
                            // The callbacks switch to the UI thread because the work that follows
                            // touches views.
                            activity.runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           loadLetterList();
                                                       }
                                                   }
                            );
                        }

                        @Override
                        public void onError(String errorCode) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideAllViews();
                                    loadFailedView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }, "2", AppUtils2.getInstance().getDeviceInfo());
                }
            }
        }
    }

    /**
     * Shows the empty view when size is 0. It uses INVISIBLE rather than GONE, so the hidden view
     * keeps its space in the layout.
     */
    public void updateListVisibility(int size) {
        if (size == 0) {
            refreshView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This pull loads the next page. The header animation ends at once, and if the no-more flag is
     * set the footer is ended too and nothing loads. With a connected network it posts a load that
     * raises pageIndex by one and appends the result; without one it only ends the footer state.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshView.onHeaderRefreshComplete();
        if (refreshView.getmHasNoMoreMessage()) {
            refreshView.onFooterRefreshComplete();
            return;
        }
        if (DataServiceFacade.getInstance().findConnectedNetwork(activity) != null) {
            emptyView.setVisibility(View.GONE);
            // Handler() uses the looper of the thread running this callback, so the load starts
            // only after the refresh callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadMode = 0;
                    pageIndex = pageIndex + 1;
                    loadLetterList();
                }
            });
        } else {
            refreshView.onFooterRefreshComplete();
        }
    }

    /**
     * Opens the tapped conversation's detail screen with request code 0 and records its position
     * in selectedIndex for the result handling.
     */
    class LetterItemClickListener implements LetterAdapter.LetterClickListener {
        @Override
        public void onItemClick(int position) {
            // ignore repeated taps within 800 ms
            if (System.currentTimeMillis() - lastClickTime < 800) {
                return;
            }
            lastClickTime = System.currentTimeMillis();
            selectedIndex = position;
            Letter letter = letters.get(position);
            if (letter != null) {
                Intent data = new Intent(activity, LetterPushContentActivity.class);
                data.putExtra("MessageListID", letter.getmMessageListID() + "");
                data.putExtra("mTitleName", letter.getmSenderName() + "");
                startActivityForResult(data, 0);
            }

        }
    }

    /**
     * Offers two actions for the long-pressed item: position 0 opens the detail screen and
     * position 1 asks to confirm deletion. Both act on selectedIndex.
     */
    public void showItemMenu() {
        String[] items = {getResources().getString(R.string.check_comments), getString(R.string.str_delete)};
        DialogHelper.defaultDialog(activity).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence c) {
                        if (position == 0) {
                            openLetterDetail();
                        } else if (position == 1) {
                            showDeleteConfirm();
                        }
                    }
                }).show();
    }

    /**
     * A long press marks the conversation read, in the store and in memory, before the item menu
     * is shown.
     */
    class LetterItemLongClickListener implements LetterAdapter.LetterLongClickListener {

        @Override
        public void onItemLongClick(int position) {
            selectedIndex = position;
            Letter letter = letters.get(position);
            if (letter != null) {
                MessageDao.getInstance(activity).updateMessageStatus(letter.getmMessageListID() + "", userId, 0, -1, 1);
                activity.updateRedDot(false, userId);
                letter.setmHasread(1);
                adapter.notifyDataSetChanged();
                showItemMenu();
            }
        }
    }

    /**
     * Restarts from page 1 with loadMode 1, so the next successful page replaces the list. The
     * no-more flag stays set until the response clears it, which makes header refreshes started in
     * the meantime return early.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        refreshView.onFooterRefreshComplete();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadMode = 1;
                pageIndex = 1;
                refreshView.setmHasNoMoreMessage(true);
                updateListVisibility(letters.size());
                loadLetterList();
            }
        });
    }

    /**
     * Asks before deleting; only the positive button calls deleteLetter, and the dialog is built
     * as not cancelable.
     */
    public void showDeleteConfirm() {
        DialogHelper.defaultDialog(activity).getBuilder()
                .cancelable(false)
                .content(getResources().getString(R.string.delete_message_confirm))
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteLetter();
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
     * The request body carries the id captured when this method is called. The success handler
     * removes the entry with that id, if it is still in the list.
     */
    public void deleteLetter() {
        // The id is read here rather than in the callbacks, so the request and the removal stay
        // tied to one conversation even if selectedIndex changes in the meantime.
        final int messageListId = letters.get(selectedIndex).getmMessageListID();
        MxrJsonRequest favoriteRequest = new MxrJsonRequest(Request.Method.POST, URLS.PRIVATE_LETTER_DELETE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.isError(response)) {
                            Toast.makeText(activity, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            // On success the store entry is updated and the red dot refreshed
                            // before the in-memory copy is removed.
                            MessageDao.getInstance(activity).updateMessageStatus(messageListId + "", userId, 0, 1, -1);
                            activity.updateRedDot(false, userId);
                            for (int i = 0; i < letters.size(); i++) {
                                if (letters.get(i).getmMessageListID() == messageListId) {
                                    letters.remove(i);
                                    break;
                                }
                            }
                            // Setting the same adapter again makes the RecyclerView rebind every
                            // row. When nothing is left, the list is hidden and the empty view
                            // shown, but only if the empty view is currently GONE.
                            if (letters.size() > 0) {
                                messageList.setAdapter(adapter);
                            } else {
                                if (emptyView.getVisibility() == View.GONE) {
                                    messageList.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // encodeBody is inherited by this request subclass, and the body carries only the
                // captured messageListID.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("messageListID", messageListId);
                return encodeBody(map);
            }
        };
        RequestQueueManager.getInstance().addRequest(favoriteRequest);


    }

    /**
     * Marks every listed conversation read and updates the red dot, but only when the list is
     * non-empty. The store update below runs whether or not the list is empty.
     */
    public void markAllRead() {
        // The user id is read again so that this works even before reloadData has set it.
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
        if (letters.size() > 0) {
            for (int i = 0; i < letters.size(); i++) {
                letters.get(i).setmHasread(1);
            }
            activity.updateRedDot(true, userId);
            adapter.notifyDataSetChanged();
        }
        MessageDao.getInstance(activity).updateMessageStatus("", userId, 0, -1, 1);
    }

    /**
     * Only RESULT_OK results are handled, but the superclass call runs for every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    onReturnFromDetail(data);
                    break;
                // After a successful login the loading view is shown, an event is posted on the
                // bus and the list is loaded again.
                case REQUEST_CODE_LOGIN:
                    userId = DatabaseHelper.getInstance(activity).getLoginUserId();
                    deviceId = UserDeviceStore.getInstance().getDeviceId(activity, String.valueOf(userId));
                    // When the user is logged in but no device id is stored, neither branch runs
                    // and the views stay as they are.
                    if (deviceId != null && AppUtils2.getInstance().isLoggedIn(activity)) {
                        int coinType = 0;
                        if(data != null){
                            coinType = data.getIntExtra("getCoinType", 0);
                        }
                        // This fragment is registered on the same bus, so its own subscribers also
                        // receive the event; they act only when their flags are set.
                        MyOttoEvent event = new MyOttoEvent();
                        event.setUpdateOther("LOGIN_FROM_MESSAGE_CENTER");
                        event.setGetCoinType(coinType);
                        event.setSuccess(true);
                        BusProvider.getBus().post(event);
                        hideListAndLoginPrompt();
                        showLoading();
                        // When the network is up, reloadData hides all views again, and
                        // loadLetterList shows the loading view once its request starts.
                        reloadData();
                    } else if (!AppUtils2.getInstance().isLoggedIn(activity)) {
                        hideAllViews();
                        loginView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host must be NewMessageCenterActivity; any other host fails this cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (NewMessageCenterActivity) context;
    }

    /**
     * The retry view hides itself and reloads from page 1.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_login:
                goLogin();
                break;
            case R.id.load_failed:
                loadFailedView.setVisibility(View.GONE);
                reloadData();
                break;
        }
    }

    /**
     * Registers on the bus for the view's lifetime, paired with the unregister in onDestroyView.
     * It creates a new letters list before initViews hands that list to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BusProvider.getBus().register(this);
        View view = inflater.inflate(R.layout.fragment_letter, container, false);
        letters = new ArrayList<>();
        initViews(view);
        bindListeners();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getBus().unregister(this);
    }

    /**
     * Each time the view is created, the data is loaded again from page 1.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    /**
     * Handles bus events flagged for the inner red dot by running the return-from-detail path with
     * the event's intent; selectedIndex must point at a listed conversation.
     */
    @Subscribe
    public void refreshInnerRedDot(MyOttoEvent event) {
        if (event.isRefreshInnerLetterRedDot()) {
            onReturnFromDetail(event.getmIntent());
        }
    }

    /**
     * Handles bus events flagged to start fetching info by reloading from page 1.
     */
    @Subscribe
    public void refreshTab(MyOttoEvent event) {
        if (event.isStartGetInfo()) {
            reloadData();
        }
    }

}
