/*
 * Shows the logged-in user's private letters in a pull-to-refresh RecyclerView, fetching pages
 * from the letter list endpoint with Volley and recording each letter through MessageDao.
 * checkAndLoad reads the user and device ids and then shows one of three states: the retry view,
 * the login prompt, or a loading list. When the device id is empty, it first obtains one through
 * generateGuid. loadLetters shares pageNumber and loadMode with the refresh callbacks: header
 * refresh reloads page 1 and replaces the list, footer refresh moves to the next page and appends,
 * and failed or empty pages roll the page back. Tapping or long-pressing a letter records its
 * position in selectedIndex, which the detail-return path, the options dialog and deleteLetter all
 * read later.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LetterAdapter;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BaseReplyContent;
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.AppUtils2;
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
import com.syviria.dreambook.view.widget.PullToRefreshView;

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
 * Acts as the click listener for the retry view and the login button, and as both the header and
 * footer listener of the pull-to-refresh view.
 */
public class LetterActivity extends ToolbarActivity implements View.OnClickListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener{

    private PullToRefreshView mPTRVRefresh;
    private ViewGroup load_failed;
    private RelativeLayout rlLoading;
    private LinearLayout ll_no_message;
    private LinearLayout ll_login;
    private TextView tv_login_remind;
    private Button btn_login;
    private RecyclerView slvMsgCollectionList;



    /**
     * One-based page index placed in the request URL path. Footer refresh increments it, and
     * header refresh or login resets it to 1. A failed or empty page decrements it, but the guards
     * only do so while it is above 1.
     */
    private int pageNumber = 1;
    /**
     * Read from DatabaseHelper on each checkAndLoad and after login. The login result treats 0 as
     * no user.
     */
    private int userId = 0;
    /**
     * May be empty, in which case checkAndLoad obtains one through generateGuid and stores it for
     * the current user before loading.
     */
    private String deviceId;
    /**
     * Set to 1 to replace mLetters with the fetched page, or 0 to append the page to it. An error
     * response in mode 0 also marks the list as having no more messages.
     */
    public int loadMode = 1;
    private List<Letter> mLetters = new ArrayList<Letter>();
    private LetterAdapter mLetterAdapter;
    /**
     * Time of the last accepted tap, used by ItemClickListener to ignore taps less than 800 ms
     * apart.
     */
    private long lastClickTime = 0;
    /**
     * Position of the letter last tapped or long-pressed. onDetailReturned, openLetterDetail,
     * loadSelectedLetterDetail and deleteLetter all index mLetters with it.
     */
    private int selectedIndex = -1;
    /**
     * Server's lastestContent for the selected letter, set during the detail refetch.
     * applyLatestContent falls back to it when the detail screen's newest reply is not text.
     */
    private String latestContentText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            switch(requestCode){
                case 0:
                    onDetailReturned(data);
                    break;
                case 1:
                    // The ids are reread because the login screen may have changed the logged-in
                    // user and therefore which device id is stored.
                    userId = DatabaseHelper.getInstance(LetterActivity.this).getLoginUserId();
                    deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
                    int getCoinType = 0;
                    // A login counts only when both a user id and a device id are present. The
                    // event goes out on the bus, the spinner is shown and page 1 is loaded in
                    // replace mode.
                    if(deviceId != null && userId != 0){
                        if (data != null) {
                            // The coin type comes back from the login screen, defaults to 0, and
                            // is only forwarded in the bus event.
                            getCoinType = data.getIntExtra("getCoinType", getCoinType);
                        }
                        MyOttoEvent myOttoEvent = new MyOttoEvent();
                        myOttoEvent.setUpdateOther("LOGIN_FROM_MESSAGE_CENTER");
                        myOttoEvent.setGetCoinType(getCoinType);
                        myOttoEvent.setSuccess(true);
                        BusProvider.getInstance().post(myOttoEvent);
                        hideListViews();
                        showLoading();
                        loadMode = 1;
                        pageNumber = 1;
                        loadLetters();
                    } else {
                        // This branch is reached when the user id or device id is missing. The
                        // login prompt is shown only if AppUtils2 also reports no login; otherwise
                        // the screen is left unchanged.
                        if(!AppUtils2.getInstance().isLoggedIn(LetterActivity.this)) {
                            hideAllViews();
                            ll_login.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * deleteAll is the detail screen's deleteAll extra, where -1 means nothing was deleted. Only the
     * first letter whose id matches the MessageListID extra is removed. Integer.parseInt throws
     * NumberFormatException if the extra is not numeric.
     */
    private void removeDeletedLetter(Intent data, int deleteAll) {
        if (data == null) {
            return;
        }
        if (-1 == deleteAll) {
            return;
        }
        String MessageListID = data.getStringExtra("MessageListID");
        if(TextUtils.isEmpty(MessageListID)){
            return;
        }
        Iterator<Letter> it = mLetters.iterator();
        while (it.hasNext()){
            if (it.next().getmMessageListID() == Integer.parseInt(MessageListID)) {
                it.remove();
                // The adapter is notified inside the loop, before the break, so it only refreshes
                // when a letter was actually removed.
                mLetterAdapter.notifyDataSetChanged();
                break;
            }
        }
        if(mLetters.size() == 0){
            ll_no_message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the last entry of the detail screen's mLetterContentList and looks at that entry's
     * first reply item. If the item's type is "text", its content becomes the letter's latest
     * content; otherwise latestContentText is used. For example, if the newest reply is an image,
     * the preview shows whatever lastestContent the server returned. The adapter is notified even
     * when the extra is missing or empty.
     */
    private void applyLatestContent(Intent data, Letter mLetter) {
        if(data == null){
            return;
        }
        ArrayList<LetterContent> mLetterContentList = (ArrayList<LetterContent>) data.getSerializableExtra("mLetterContentList");
        if(mLetterContentList != null && mLetterContentList.size() != 0){
            LetterContent mLetterContent = mLetterContentList.get(mLetterContentList.size() - 1);
            String textMessageType = ((BaseReplyContent)mLetterContent.getReplyContent().get(0)).getmMessageType();
            String newContent = latestContentText;
            if("text".equals(textMessageType)){
                newContent = ((TextReplyContent)mLetterContent.getReplyContent().get(0)).getmMessageContent();
            }
            mLetter.setmLastestContent(newContent);
        }
        mLetterAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the selected letter as read in MessageDao and in memory before the server refetch, so
     * the list updates immediately. The remaining MessageDao arguments are passed exactly as on
     * the long-click path.
     */
    private void onDetailReturned(Intent data) {
        Letter mLetter = mLetters.get(selectedIndex);
        if(mLetter != null){
            MessageDao.getInstance(this).updateMessageStatus(mLetter.getmMessageListID() + "", userId, 0, -1, 1);
            mLetter.setmHasread(1);
            mLetterAdapter.notifyDataSetChanged();
        }
        loadSelectedLetterDetail(data);
    }

    /**
     * Requests the same page URL as loadLetters, but never replaces the list. It scans the page
     * only for the entry whose messageListID equals the selected letter's id. If the selected
     * letter is not on the current pageNumber page, no sender, content or deletion update happens.
     */
    private void loadSelectedLetterDetail(final Intent data) {
        String encodedUserId =  ResponseDecoder.encodeParam("" + userId, true);
        String encodedDeviceId = ResponseDecoder.encodeParam("" + deviceId, true);
        String url = URLS.PRIVATE_LETTER_LIST + "/" + pageNumber + "?" + "user_id=" + encodedUserId + "&device_id=" + encodedDeviceId;
        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            // On an error response the list is left alone, unless there are no
                            // letters at all, in which case the no-message view replaces the list.
                            if (mLetters.isEmpty()) {
                                mLetters.clear();
                                mLetterAdapter.notifyDataSetChanged();

                                mPTRVRefresh.setVisibility(View.GONE);
                                ll_no_message.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        String body = response.optString("Body");
                        // Body holds an encoded string that ResponseDecoder turns into the JSON
                        // array text parsed below.
                        body = ResponseDecoder.decodeBody(body);
                        try {
                            JSONArray arrayLetters = new JSONArray(body);
                            for (int z = 0; z < arrayLetters.length(); z++) {
                                JSONObject mLetterJSON = arrayLetters.optJSONObject(z);
                                int mMessageListID = mLetterJSON.optInt("messageListID");
                                if(mMessageListID != mLetters.get(selectedIndex).getmMessageListID()){
                                    continue;
                                }
                                latestContentText = mLetterJSON.optString("lastestContent");
                                Letter mLetter = mLetters.get(selectedIndex);
                                mLetter.setmSenderName(mLetterJSON.optString("senderName"));
                                applyLatestContent(data,  mLetter);

                                // Without a result intent, deleteAll stays -1, so nothing is
                                // written to MessageDao and removeDeletedLetter returns early.
                                int deleteAll = -1;
                                if(null != data){
                                    deleteAll = data.getIntExtra("deleteAll", -1);
                                }

                                if(-1 != deleteAll){
                                    MessageDao.getInstance(LetterActivity.this).updateMessageStatus(mLetter.getmMessageListID()+ "", userId, 0, deleteAll, 1);
                                }
                                removeDeletedLetter(data, deleteAll);

                                // Only the first matching entry is applied, and the remaining
                                // entries on the page are skipped.
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                });
        RequestQueueManager.getInstance().add(request);
    }
    /**
     * Must run before checkAndLoad, because every load path sets visibility on these views and
     * notifies mLetterAdapter. The no-more-messages flag starts false so the first footer pull can
     * request page 2.
     */
    private void initViews() {
        mPTRVRefresh = (PullToRefreshView) findViewById(R.id.ptrv_msg_collection_refresh);
        mPTRVRefresh.setmHasNoMoreMessage(false);
        mPTRVRefresh.setScrollSensitive(25);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        slvMsgCollectionList = (RecyclerView) findViewById(R.id.slv_msg_collection_list);
        slvMsgCollectionList.setLayoutManager(layoutManager);
        load_failed = (ViewGroup) findViewById(R.id.load_failed);
        load_failed.setOnClickListener(this);
        ll_no_message =(LinearLayout) findViewById(R.id.ll_no_message);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);
        tv_login_remind = (TextView)findViewById(R.id.tv_login_remind);
        tv_login_remind.setText(getResources().getString(R.string.login_letter_text));
        btn_login = (Button)findViewById(R.id.btn_login);
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
        // The adapter is built over mLetters, so the load and delete paths change that list and
        // then notify or rebind the adapter.
        mLetterAdapter = new LetterAdapter(this, mLetters);
        mLetterAdapter.setClickListener(new ItemClickListener());
        mLetterAdapter.setLongClickListener(new ItemLongClickListener());
        slvMsgCollectionList.setAdapter(mLetterAdapter);
        mPTRVRefresh.setOnHeaderRefreshListener(this);
        mPTRVRefresh.setOnFooterRefreshListener(this);
        btn_login.setOnClickListener(this);
    }

    /**
     * Hides all five state views. Callers then make exactly the one they need visible.
     */
    private void hideAllViews(){
        rlLoading.setVisibility(View.GONE);
        ll_no_message.setVisibility(View.GONE);
        mPTRVRefresh.setVisibility(View.GONE);
        load_failed.setVisibility(View.GONE);
        ll_login.setVisibility(View.GONE);
    }

    private void openLetterDetail(){
        Letter mLetter = mLetters.get(selectedIndex);
        if(mLetter != null){
            Intent intent = new Intent(LetterActivity.this, LetterPushContentActivity.class);
            intent.putExtra("MessageListID", mLetter.getmMessageListID() + "");
            intent.putExtra("mTitleName", mLetter.getmSenderName() + "");
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Switches to the list state after mLetters has changed. The adapter is only created here if
     * none exists; otherwise it is just notified.
     */
    private void showLetterList() {
        ll_no_message.setVisibility(View.GONE);
        mPTRVRefresh.setVisibility(View.VISIBLE);
        if(mLetterAdapter == null){
            mLetterAdapter = new LetterAdapter(LetterActivity.this, mLetters);
            slvMsgCollectionList.setAdapter(mLetterAdapter);
        } else {
            mLetterAdapter.notifyDataSetChanged();
        }
        rlLoading.setVisibility(View.GONE);


    }

    /**
     * Leaves load_failed and rlLoading untouched, so callers control the spinner separately.
     */
    private void hideListViews() {
        mPTRVRefresh.setVisibility(View.GONE);
        ll_no_message.setVisibility(View.GONE);
        ll_login.setVisibility(View.GONE);
    }

    private void showLoading() {
        rlLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches pageNumber and records each entry through insertMessage, keeping only those whose
     * returned id is not -1. Kept letters are then saved together, merged according to loadMode,
     * and sorted. For example, if a footer load of page 3 returns an empty array, no letters are
     * added, pageNumber goes back to 2, and the existing list is shown again.
     */
    private void loadLetters() {
        rlLoading.setVisibility(View.VISIBLE);
        String encodedUserId =  ResponseDecoder.encodeParam("" + userId, true);
        String encodedDeviceId =  ResponseDecoder.encodeParam("" + deviceId, true);
        String url = URLS.PRIVATE_LETTER_LIST + "/" + pageNumber + "?" + "user_id=" + encodedUserId + "&device_id=" + encodedDeviceId;
        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseObj) {
                        // Both refresh indicators are stopped first, because either pull direction
                        // may have started this load.
                        mPTRVRefresh.onHeaderRefreshComplete();
                        mPTRVRefresh.onFooterRefreshComplete();
                        // On an error response, the letters already loaded stay visible; only an
                        // empty list falls back to the no-message view.
                        if(ResponseChecker.hasError(responseObj)){
                            rlLoading.setVisibility(View.GONE);
                            if(mLetters.size() > 0){
                                showLetterList();
                            } else {
                                hideAllViews();
                                ll_no_message.setVisibility(View.VISIBLE);
                            }
                            // The flag ends up false unless an append failed. In that case footer
                            // pulls stop without requesting until a later load clears the flag.
                            mPTRVRefresh.setmHasNoMoreMessage(false);
                            if (loadMode == 0) {
                                mPTRVRefresh.setmHasNoMoreMessage(true);
                            }
                            // roll back the page that could not be loaded
                            if (pageNumber > 1) {
                                pageNumber--;
                            }
                            return;
                        }
                        rlLoading.setVisibility(View.GONE);
                        try {
                            String body = responseObj.optString("Body");
                            body = ResponseDecoder.decodeBody(body);
                            List<Letter> newLetters = new ArrayList<Letter>();
                            JSONArray arrayLetters = new JSONArray(body);
                            for (int z = 0; z < arrayLetters.length(); z++) {
                                JSONObject mLetterJSON = arrayLetters.optJSONObject(z);
                                int messageListId = mLetterJSON.optInt("messageListID");
                                // The id returned by insertMessage becomes the Letter's local id.
                                // A return of -1 drops the entry from this batch.
                                int letterId = MessageDao.getInstance(LetterActivity.this).insertMessage(userId, messageListId + "", 0, mLetterJSON.optString("lastestTime"));
                                if(letterId != -1){
                                    // optInt and optString return 0 and an empty string for
                                    // missing fields, so a Letter is built even from partial
                                    // entries.
                                    Letter newLetter = new Letter(mLetterJSON.optInt("messageListID"),
                                            mLetterJSON.optString("senderName"),
                                            mLetterJSON.optString("senderIcon"),
                                            mLetterJSON.optString("lastestTime"),
                                            mLetterJSON.optString("lastestContent"),
                                            letterId,
                                            mLetterJSON.optInt("senderId"),
                                            mLetterJSON.optInt("receiverId"),
                                            mLetterJSON.optString("receiverName"),
                                            mLetterJSON.optString("receiverIcon"));
                                    // A nonzero senderId marks the letter as read. With senderId
                                    // 0, the read flag stays as the Letter constructor set it.
                                    if(newLetter.getmSenderId() != 0){
                                        newLetter.setmHasread(1);
                                    }
                                    newLetters.add(newLetter);
                                }
                            }
                            if(newLetters.size() > 0){
                                // saveMessages runs only when the batch is non-empty.
                                MessageDao.getInstance(LetterActivity.this).saveMessages(newLetters, 0, userId);
                            }
                            if(newLetters.size() > 0) {
                                // In replace mode the old letters are cleared only when the new
                                // page brought letters. For example, a header refresh returning 10
                                // letters leaves exactly those 10, but one returning none keeps
                                // the previous list.
                                if (loadMode == 1) {
                                    mLetters.clear();
                                }
                                mLetters.addAll(newLetters);
                            } else {
                                if (pageNumber > 1) {
                                    pageNumber--;
                                }
                            }
                            if(mLetters.size() > 0){
                                // newest letters first
                                Collections.sort(mLetters, new Comparator() {

                                    @Override
                                    public int compare(Object lhs, Object rhs) {
                                        Letter lLetter = (Letter) lhs;
                                        Letter rLetter = (Letter) rhs;
                                        // Compares the lastestTime strings, right against left, so
                                        // larger strings sort first.
                                        return rLetter.getmLastestTime().compareTo(lLetter.getmLastestTime());
                                    }

                                });
                                showLetterList();

                            } else {
                                hideAllViews();
                                ll_no_message.setVisibility(View.VISIBLE);
                            }
                            mPTRVRefresh.setmHasNoMoreMessage(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                        mPTRVRefresh.onHeaderRefreshComplete();
                        mPTRVRefresh.onFooterRefreshComplete();
                        if(mLetters.size() > 0){
                            showLetterList();
                        } else {
                            hideAllViews();
                            load_failed.setVisibility(View.VISIBLE);
                        }
                        mPTRVRefresh.setmHasNoMoreMessage(false);
                        if (pageNumber > 1) {
                            pageNumber--;
                        }
                        rlLoading.setVisibility(View.GONE);
                    }
                });
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Uses request code 1, so the login result is handled in onActivityResult.
     */
    private void openLogin(){
        Intent intent = new Intent(LetterActivity.this, LoginNewActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * Chooses the screen state from network and login status. Without a network, the retry view is
     * shown, and clicking it calls this method again. Without a login, the prompt appears. With a
     * login, letters load in replace mode once a device id is available.
     */
    public void checkAndLoad() {
        userId = DatabaseHelper.getInstance(LetterActivity.this).getLoginUserId();
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
        if (!AppUtils2.getInstance().hasNetwork(this)){
            rlLoading.setVisibility(View.GONE);
            ll_no_message.setVisibility(View.GONE);
            mPTRVRefresh.setVisibility(View.GONE);
            load_failed.setVisibility(View.VISIBLE);
        } else {
            hideAllViews();
            if(!AppUtils2.getInstance().isLoggedIn(this)) {
                ll_login.setVisibility(View.VISIBLE);
            } else {
                loadMode = 1;
                if (!TextUtils.isEmpty(deviceId)) {
                    loadLetters();
                } else {
                    // The callbacks switch to the UI thread with runOnUiThread before touching
                    // views or starting a load.
                    DataServiceFacade.getInstance().generateGuid(new GuidGenerator.GuidCallback() {
                        @Override
                        public void onError(String response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    load_failed.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String response) {
                            // The new id is stored for this user, so later calls to checkAndLoad
                            // find it and skip generateGuid.
                            deviceId = response;
                            UserDeviceStore.getInstance().updateDeviceId(LetterActivity.this,
                                    String.valueOf(userId),
                                    deviceId);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadLetters();
                                }
                            });
                        }
                    }, "2", AppUtils2.getInstance().getDeviceInfo());
                }
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden view keeps its layout space. Header refresh
     * calls it with the current letter count before reloading.
     */
    public void updateEmptyState(int letterSize) {
        if(letterSize == 0){
            mPTRVRefresh.setVisibility(View.INVISIBLE);
            ll_no_message.setVisibility(View.VISIBLE);
        } else {
            mPTRVRefresh.setVisibility(View.VISIBLE);
            ll_no_message.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPTRVRefresh.onHeaderRefreshComplete();
        if (mPTRVRefresh.getmHasNoMoreMessage()) {
            mPTRVRefresh.onFooterRefreshComplete();
            return;
        }
        if (DataServiceFacade.getInstance().findConnectedNetwork(LetterActivity.this) != null) {
            ll_no_message.setVisibility(View.GONE);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadMode = 0;
                    pageNumber++;
                    loadLetters();
                }
            });
        } else {
            mPTRVRefresh.onFooterRefreshComplete();
        }
    }

    /**
     * Offers two items for the letter at selectedIndex, set by the long click: index 0 opens the
     * detail screen and index 1 asks to confirm deletion.
     */
    public void showItemOptions() {
        String[] items = new String[]{
                getResources().getString(R.string.check_comments),
                getResources().getString(R.string.str_delete)};
            DialogHelper.defaultDialog(this).getBuilder()
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .items(items)
                    .itemsCallback(
                            new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    if (which == 0) {
                                        openLetterDetail();
                                    } else if(which == 1) {
                                        confirmDelete();
                                    }
                                }
                            }).show();

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPTRVRefresh.onFooterRefreshComplete();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadMode = 1;
                pageNumber = 1;
                mPTRVRefresh.setmHasNoMoreMessage(true);
                updateEmptyState(mLetters.size());
                loadLetters();
            }
        });
    }

    /**
     * The dialog cannot be cancelled by touching outside or pressing back, so the user must choose
     * a button. Only the positive button sends the delete request.
     */
    public void confirmDelete(){
        DialogHelper.defaultDialog(this).getBuilder()
                .cancelable(false)
                .content(getResources()
                        .getString(R.string.delete_message_confirm))
                .positiveText(  getResources().getString(
                        R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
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
     * Ignores taps that come less than 800 ms after the last accepted one. For example, with a tap
     * accepted at 1000 ms, a tap at 1500 ms is dropped and one at 1900 ms opens the detail screen
     * with the same extras as openLetterDetail.
     */
    class ItemClickListener implements LetterAdapter.LetterClickListener {
        @Override
        public void onItemClick(int position) {
            if ((System.currentTimeMillis() - lastClickTime) < 800){
                return;
            }
            lastClickTime = System.currentTimeMillis();
            selectedIndex = position;
            Letter mLetter = mLetters.get(position);
            if(mLetter != null){
                Intent intent = new Intent(LetterActivity.this, LetterPushContentActivity.class);
                intent.putExtra("MessageListID", mLetter.getmMessageListID() + "");
                intent.putExtra("mTitleName", mLetter.getmSenderName() + "");
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * messageID is captured now for the request body. The response handler uses the same
     * messageID to find the letter when the response arrives.
     */
    public void deleteLetter() {
        final int messageID = mLetters.get(selectedIndex).getmMessageListID();
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.PRIVATE_LETTER_DELETE, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A failure only shows a toast. On success the letter is marked deleted in
                        // MessageDao and then removed from memory by id rather than by index.
                        if (ResponseChecker.hasError(response)) {
                            Toast.makeText(LetterActivity.this,  getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            MessageDao.getInstance(LetterActivity.this).updateMessageStatus(messageID + "",
                                                        userId,
                                                        0,
                                                        1,
                                                        -1);
                            Iterator<Letter> it = mLetters.iterator();
                            while (it.hasNext()) {
                                if (it.next().getmMessageListID() == messageID) {
                                    it.remove();
                                    break;
                                }
                            }
                            // With letters left, the adapter is set again to rebind the list. With
                            // none left, the RecyclerView is hidden and the no-message view shown,
                            // but only if that view was still GONE.
                            if(mLetters.size() > 0 ){
                                slvMsgCollectionList.setAdapter(mLetterAdapter);
                            } else {
                                if (ll_no_message.getVisibility() == View.GONE) {
                                    slvMsgCollectionList.setVisibility(View.GONE);
                                    ll_no_message.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("error");
                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("messageListID", messageID);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Unlike taps, long clicks are not debounced. The letter is marked read in MessageDao and in
     * memory before the options dialog opens.
     */
    class ItemLongClickListener implements LetterAdapter.LetterLongClickListener{
        @Override
        public void onItemLongClick(int position) {
            selectedIndex = position;
            Letter mLetter = mLetters.get(position);
            if(mLetter != null){
                MessageDao.getInstance(LetterActivity.this).updateMessageStatus(mLetter.getmMessageListID() + "",
                        userId,
                        0,
                        -1,
                        1);
                mLetter.setmHasread(1);
                mLetterAdapter.notifyDataSetChanged();
                showItemOptions();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_failed:
                load_failed.setVisibility(View.GONE);
                checkAndLoad();
                break;
            case R.id.btn_login:
                openLogin();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_layout);
        initViews();
        checkAndLoad();
        setResult(RESULT_OK);
    }
}
