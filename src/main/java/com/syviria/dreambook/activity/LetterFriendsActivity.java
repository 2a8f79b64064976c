/*
 * Shows the logged-in user's friends in a vertical list fetched from the server. Picking a friend
 * and confirming looks up any existing private-letter conversation with that friend, then opens
 * LetterPushContentActivity with the conversation id, the image path, the receiver id and the
 * share type. onCreate loads the user id, name, role and device id from local account storage,
 * sets up recyclerView, and only then starts loading, because the load callback attaches the
 * adapter to recyclerView. friendList is shared: loadFriendList fills it, the adapter displays it,
 * and onItemClick reads it by position.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.FriendAdapter;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Friend;
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterFriendsActivity extends ToolbarActivity implements FriendAdapter.OnFriendClickListener {

    /**
     * 好友列表
     */
    private List<Friend> friendList;
    private FriendAdapter friendAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Stays 0 until onCreate reads the login user id; it is encoded into both request URLs.
     */
    private int userId = 0;
    private String userName = null;
    private int userRole = 0;
    /**
     * Looked up per user id (as a string) and used only in the conversation-list query of
     * shareToFriend.
     */
    private String deviceId;

    /**
     * 分享方式
     */
    private int shareMode = 1;
    /**
     * Set from the StoreBook extra in checkNetworkAndLoad and forwarded only when the conversation
     * lookup succeeds.
     */
    private int shareType = 0;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_friends);
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        userId = helper.getLoginUserId();
        userName = helper.getLoginUserName();
        userRole = helper.getLoginUserAccountType();
        deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));
        friendList = new ArrayList<>();
        // Passed through unchanged to LetterPushContentActivity in both branches of shareToFriend.
        imagePath = getIntent().getStringExtra("image_path");
        initRecyclerView();
        // Must follow initRecyclerView, because the friend-list callback calls setAdapter on
        // recyclerView.
        checkNetworkAndLoad();

    }

    private void initRecyclerView(){
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        recyclerView = (RecyclerView) findViewById(R.id.lv_friends_list);
        recyclerView.setLayoutManager(layoutManager);

    }

    /**
     * Fetches the current user's whole conversation list and picks the first conversation in which
     * the chosen friend is either the sender or the receiver. For example, with receiverId 42 and
     * letters (sender 7, receiver 42, list 15) and (sender 42, receiver 7, list 20), messageID
     * becomes 15. If nothing matches, messageID stays 0. The dialog is passed in so it can be
     * dismissed only after the response arrives.
     */
    private void shareToFriend(final MaterialDialog dialog, final int receiverId){
        // Both ids go through ResponseDecoder.encodeString with the true flag before being placed
        // in the query string, the same as in loadFriendList.
        String encUserId = ResponseDecoder.encodeString(userId + "", true);
        String encDeviceId = ResponseDecoder.encodeString(deviceId + "", true);
        String url = URLS.PRIVATE_LETTER_LIST + "?user_id=" + encUserId + "&device_id=" + encDeviceId;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Intent pushIntent  ;
                // A response that ResponseChecker flags as an error still opens the push screen,
                // with MessageListID "0" and without the shareType extra.
                if (!ResponseChecker.hasError(response)) {
                    String body = response.optString("Body");
                    body = ResponseDecoder.decode(body);
                    /** 数据解析 */
                    List<Letter> letterList = new ArrayList<>();
                    // If the decoded body is not a JSON array, the exception is only printed,
                    // letterList stays empty, and messageID falls back to 0.
                    try {
                        JSONArray array = new JSONArray(body);
                        for (int i = 0 ; i < array.length() ; i++){
                            JSONObject letterJson = array.optJSONObject(i);
                            // Missing fields come through optInt/optString as 0 or an empty
                            // string. The conversation id, sender id and receiver id are the only
                            // fields used below.
                            letterList.add(new Letter(letterJson.optInt("messageListID"),
                                    letterJson.optString("senderName"), letterJson.optString("senderIcon"),
                                    letterJson.optString("lastestTime"), letterJson.optString("lastestContent"),1
                                    ,letterJson.optInt("senderId"),letterJson.optInt("receiverId")
                                    , letterJson.optString("receiverName"), letterJson.optString("receiverIcon")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int messageID = 0;
                    // Stops at the first match, so list order decides which conversation is reused
                    // when several involve this friend.
                    for (int i = 0 ; i < letterList.size() ; i++){
                        if(receiverId == letterList.get(i).getmSenderId()|| receiverId == letterList.get(i).getmReceiverId()){
                            messageID = letterList.get(i).getmMessageListID();
                            break;
                        }
                    }
                     pushIntent = new Intent(LetterFriendsActivity.this, LetterPushContentActivity.class);
                    pushIntent.putExtra("MessageListID", messageID + "");
                    pushIntent.putExtra("image_path", imagePath);
                    pushIntent.putExtra("receiver_id", receiverId);
                    pushIntent.putExtra("shareType",shareType);
                } else {
                     pushIntent = new Intent(LetterFriendsActivity.this, LetterPushContentActivity.class);
                    pushIntent.putExtra("MessageListID", 0+ "");
                    pushIntent.putExtra("image_path", imagePath);
                    pushIntent.putExtra("receiver_id", receiverId);
                }
                // The dialog is dismissed and this activity finished only on a response. The error
                // listener just logs, so after a network failure the non-cancelable dialog stays
                // shown.
                startActivity(pushIntent);
                dialog.dismiss();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(request);
    }
    /**
     * Requires the "StoreBook" extra, since shareType is read from it before the network check.
     * With no network, a toast is shown and the list is never requested.
     */
    private void checkNetworkAndLoad(){
        Intent intent = getIntent();
        StoreBook storeBook = (StoreBook) intent.getSerializableExtra("StoreBook");
        shareType = storeBook.getSdkShareType();
        if(!AppUtils2.getInstance().hasNetwork(this)){
            Toast.makeText(this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
        }else{
            loadFriendList();
        }
    }
    private void loadFriendList() {
        String encUserId = ResponseDecoder.encodeString(userId + "", true);
        String url = URLS.FRIEND_LIST + "?u=" + encUserId;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean hasError = ResponseChecker.hasError(response);
                // On a server-reported error the method returns early, leaving friendList and any
                // adapter as they were.
                if (hasError) {
                    return;
                }
                String body = response.optString("Body");
                body = ResponseDecoder.decode(body);
                /** 数据解析 */

                friendList.clear();
                try {
                    JSONArray array = new JSONArray(body);
                    for (int i = 0 ; i < array.length() ; i++){
                        JSONObject friendJson = array.optJSONObject(i);
                        friendList.add(new Friend(friendJson.optInt("userId"),
                                friendJson.optString("userName"), friendJson.optString("userIcon")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty result creates no adapter, so nothing is shown. The adapter is created
                // once with the click listener; later loads only notify it, because it already
                // holds friendList.
                if(friendList.size()>0){
                    if(friendAdapter == null){
                        friendAdapter = new FriendAdapter(LetterFriendsActivity.this, friendList);
                        friendAdapter.setItemClickListener(LetterFriendsActivity.this);
                        recyclerView.setAdapter(friendAdapter);
                    }else{
                        friendAdapter.notifyDataSetChanged();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogUtil.logDebug("error");
            }
        });
        RequestQueueManager.getInstance().add(request);
    }

    @Override
    public void onItemClick(View view, final int pos) {
        final MaterialDialog dialog = DialogHelper.defaultDialog(this);
        // Non-cancelable, so only the two action buttons (or the share response) can close it.
        dialog.setCancelable(false);
        dialog.setContent(getString(R.string.share_for) + friendList.get(pos).getmUserName());
        dialog.setActionButton(DialogAction.POSITIVE, getResources().getText(R.string.edit_confirm));
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToFriend(dialog,friendList.get(pos).getmUserId());
            }
        });

        dialog.setActionButton(DialogAction.NEGATIVE, getResources().getText(R.string.login_no));
        dialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
