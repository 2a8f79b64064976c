/*
 * Bottom comment box whose target comes from the arguments Bundle. clickSend finds a host Context
 * and takes the text from the box or from the notice page. It rejects blank text, then picks a
 * poster by commentType and msgType. Book and message posts go through send and end in posted or
 * failed. Dynamic posts build a DynamicComment and end on EventBus. The sending flag blocks a
 * second send while a request is in flight.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Reply;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.model.DynamicComment;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment input. By commentType: 0 hands the text back to the host, which posts it; 1 reviews the
 * book (guid); 5 comments on a dynamic and 6 replies to a dynamic's comment, both told on EventBus
 * as a DynamicComment (cached for a later upload when they fail); any other type replies to a
 * comment of the given msgType (2 book review, 6 dynamic, else a notice or article).
 * onCommentPostedWithText(commentType, text) reports a sent comment, onCommentPosted(commentType)
 * one that failed.
 */
public class MessageComment extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the host. Without a callback, the dialog closes itself on success and shows a
     * toast on failure.
     */
    public interface CommentCallback {
        void onCommentPosted(int commentType);

        void onCommentPostedWithText(int commentType, String text);
    }

    /**
     * Public so the host can reach the box. It stays null until onCreateView runs, which clickSend
     * uses to tell whether the dialog was ever shown.
     */
    public EditText inputEditText;
    private CommentCallback callback;
    /**
     * Set in onAttach, or in clickSend from the callback when the dialog was never attached.
     */
    private Context context;
    private InputMethodManager inputMethodManager;

    private String guid;
    private String contentId;
    private String replyedUserName;
    private int msgType;
    private int commentType;
    private int msgId;
    private int replyedUserId;
    private long dynamicId;
    /**
     * Set when a request starts and cleared by posted or failed. It is never set for commentType
     * 0, which sends nothing itself.
     */
    private boolean sending = false;

    public static MessageComment newInstance() {
        return new MessageComment();
    }

    public void setCallback(CommentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Comment_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the input stays above
        // it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View rootView = inflater.inflate(R.layout.dialog_message_comment, container, false);
        inputEditText = (EditText) rootView.findViewById(R.id.et_edit_comment);
        rootView.findViewById(R.id.view_blank).setOnClickListener(this);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.tv_send).setOnClickListener(this);
        // The arguments must be read before the hint below, which uses replyedUserName.
        readArguments();
        if (!TextUtils.isEmpty(replyedUserName)) {
            // For example, a reply to user X shows the huifu_pinglun text followed by X.
            inputEditText.setHint(getString(R.string.huifu_pinglun) + replyedUserName);
        }
        // The notice page keeps a draft of its own. It is copied in here and written back in
        // onDestroyView, so the text carries both ways.
        if (context instanceof MessagePushContentActivity) {
            inputEditText.setText(((MessagePushContentActivity) context).getCommentText());
            inputEditText.setSelection(inputEditText.length());
        }
        return rootView;
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Missing arguments read as an empty Bundle: strings become null and numbers 0, so
        // commentType 0 hands the text to the callback.
        if (args == null) {
            args = new Bundle();
        }
        guid = args.getString("guid");
        // The key is spelled "conentId", and callers must use the same spelling.
        contentId = args.getString("conentId");
        replyedUserName = args.getString("replyedUserName");
        msgType = args.getInt("msgType");
        commentType = args.getInt("commentType");
        // The keys "mMsgID" and "mReplyeredID" must likewise match the callers exactly.
        msgId = args.getInt("mMsgID");
        replyedUserId = args.getInt("mReplyeredID");
        dynamicId = args.getLong("dynamic_id");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                clickSend();
                break;
            // Cancel and a tap on the blank area both close the box, hiding the keyboard first
            // while the input still has a window token.
            case R.id.tv_cancel:
            case R.id.view_blank:
                hideKeyboard();
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The notice page's own input shows what was typed here.
        if (context instanceof MessagePushContentActivity && inputEditText != null) {
            ((MessagePushContentActivity) context).setCommentText(inputEditText.getText().toString());
        }
        super.onDestroyView();
    }

    public void hideKeyboard() {
        // Returns without doing anything when the view was never built or the dialog never
        // attached, as when clickSend runs for a dialog that was not shown.
        if (inputEditText == null || context == null) {
            return;
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
    }

    /**
     * Sends the typed text. The host's send button may call this before the dialog was shown; the
     * text then comes from the notice page's own input.
     */
    public void clickSend() {
        // Drops taps while a post is in flight, so a double tap sends only one comment.
        if (sending) {
            return;
        }
        // The dialog was never shown, so the arguments were not read by onCreateView; they are
        // read here.
        if (inputEditText == null) {
            readArguments();
        }
        // The host is the attached Context, or else the callback if it is an activity, or the
        // activity of a fragment callback. With no host the send is dropped after the text is
        // read.
        Context host = context;
        if (host == null && callback instanceof Context) {
            host = (Context) callback;
        } else if (host == null && callback instanceof Fragment) {
            host = ((Fragment) callback).getActivity();
        }
        String text;
        if (inputEditText != null) {
            text = inputEditText.getText().toString();
        } else if (host instanceof MessagePushContentActivity) {
            text = ((MessagePushContentActivity) host).getCommentText();
        } else {
            text = "";
        }
        if (host == null) {
            return;
        }
        // Stored so the posters, loginUserId and the toasts below all use this host.
        this.context = host;
        // Whitespace-only text such as "  " counts as empty and only shows a toast.
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(host, R.string.do_not_send_empty_message, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (commentType) {
            // Nothing is posted here: the host gets the text and makes the request itself, so
            // sending stays false.
            case 0:
                if (callback != null) {
                    callback.onCommentPostedWithText(commentType, text);
                }
                break;
            case 1:
                postBookComment(text);
                break;
            case 5:
                postDynamicComment(text, false);
                break;
            case 6:
                postDynamicComment(text, true);
                break;
            // Any other commentType is a reply to an existing message. msgType picks the endpoint,
            // and msgType 6 takes the same path as commentType 6.
            default:
                if (msgType == 2) {
                    postBookCommentReply(text);
                } else if (msgType == 6) {
                    postDynamicComment(text, true);
                } else {
                    postMessageReply(text);
                }
                break;
        }
    }

    private int loginUserId() {
        return DatabaseHelper.getInstance(context).getLoginUserId();
    }

    /**
     * Upper-case hex of a random UUID with the dashes removed, 32 characters. Each call gives a
     * new id, so a retry is sent with a different one.
     */
    private String clientId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * A null or non-numeric contentId, such as "abc", gives 0 instead of throwing.
     */
    private int contentIdValue() {
        try {
            return Integer.parseInt(contentId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Clears the box only on success, so a failed comment stays in the box and can be sent again.
     */
    private void posted(String text) {
        sending = false;
        if (inputEditText != null) {
            inputEditText.setText("");
        }
        hideKeyboard();
        if (callback != null) {
            callback.onCommentPostedWithText(commentType, text);
        } else if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Leaves the typed text in the box. The callback, or else a toast, reports the failure.
     */
    private void failed() {
        sending = false;
        if (callback != null) {
            callback.onCommentPosted(commentType);
        } else if (context != null) {
            Toast.makeText(context, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to the given URL. The body comes from encodeBody(params) when the queue asks for it,
     * not from the null JSON argument. A reply flagged by ResponseChecker is treated like a
     * network error and ends in failed.
     */
    private void send(String url, final HashMap<String, Object> params, final String text) {
        sending = true;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            failed();
                            return;
                        }
                        posted(text);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failed();
            }
        }) {
            @Override
            public byte[] getBody() {
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    private void postBookComment(String text) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("BCBookGuid", guid);
        params.put("BCUserId", loginUserId());
        params.put("BCContent", text);
        // A book comment from this box is always sent with starNum 0.
        params.put("starNum", 0);
        params.put("BCClientId", clientId());
        send(URLS.COMMENT_BOOK_MOBILE, params, text);
    }

    private void postBookCommentReply(String text) {
        HashMap<String, Object> params = new HashMap<>();
        // The reviewed comment's id is sent as the raw contentId string, without parsing.
        params.put("BPC_BCId", contentId);
        params.put("BPCCContent", text);
        params.put("BPCUserId", loginUserId());
        params.put("BPCReplyedId", replyedUserId);
        params.put("BPClientId", clientId());
        send(URLS.COMMENT_REPLY_MOBILE, params, text);
    }

    private void postMessageReply(String text) {
        int userId = loginUserId();
        HashMap<String, Object> params = new HashMap<>();
        // Falls back to msgId when no contentId was given; for example, contentId null and msgId
        // 42 send "42".
        params.put("messageId", TextUtils.isEmpty(contentId) ? String.valueOf(msgId) : contentId);
        params.put("userId", userId);
        // The device id is looked up by the login user id as a string.
        params.put("deviceId", UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId)));
        params.put("replyContent", text);
        params.put("replyedUserId", replyedUserId);
        params.put("replyMessageID", msgId);
        send(URLS.REPLY_MESSAGE, params, text);
    }

    /**
     * A comment on a dynamic, or a reply to one of its comments. The result goes on EventBus; one
     * that can't be sent goes there marked as cache (operation 9 or 10) for a later upload.
     */
    private void postDynamicComment(final String text, final boolean reply) {
        // This may be null, in which case the comment's name and avatar stay unset.
        User user = DatabaseHelper.getInstance(context).getLoginUser();
        final DynamicComment comment = new DynamicComment();
        // The long id from the arguments is cast to int, so only its low 32 bits are kept.
        comment.setDynamicID((int) dynamicId);
        comment.setUserID(loginUserId());
        if (user != null) {
            comment.setUsername(user.getName());
            comment.setUserAvatar(user.getImagePath());
        }
        comment.setContent(text);
        comment.setCreateTime(System.currentTimeMillis());
        // The reply source starts from the arguments. It is then overwritten from the selection on
        // the dynamic detail or message center page, and only those two hosts also fill
        // srcContent.
        if (reply) {
            comment.setSrcCommentID(contentIdValue());
            comment.setSrcUserID(replyedUserId);
            comment.setSrcUsername(replyedUserName);
            if (context instanceof DynamicDetailActivity) {
                DynamicComment source = ((DynamicDetailActivity) context).getSelectedComment();
                comment.setSrcCommentID(source.getCommentID());
                comment.setSrcUserID(source.getUserID());
                comment.setSrcUsername(source.getUsername());
                comment.setSrcContent(source.getContent());
            } else if (context instanceof NewMessageCenterActivity) {
                Reply source = ((NewMessageCenterActivity) context).getReplyFragment().getSelectedReply();
                comment.setSrcCommentID(source.getmMsgId());
                comment.setSrcUserID(source.getmReplayerID());
                comment.setSrcUsername(source.getmReplyerNickName());
                comment.setSrcContent(source.getmContent());
            }
        }
        // Offline, no request is made: the comment goes out at once as a cache entry, and the box
        // is cleared as if it had been sent.
        if (!AppUtils2.getInstance().hasNetwork(context)) {
            postCachedComment(comment, reply, text);
            return;
        }
        final HashMap<String, Object> params = new HashMap<>();
        params.put("dyId", comment.getDynamicID());
        params.put("userId", comment.getUserID());
        params.put("userName", comment.getUsername());
        params.put("userLogo", comment.getUserAvatar());
        params.put("content", text);
        if (reply) {
            params.put("srcUserId", comment.getSrcUserID());
            params.put("srcUserName", comment.getSrcUsername());
            params.put("srcContent", comment.getSrcContent());
            params.put("srcId", comment.getSrcCommentID());
        }
        // Set here rather than in send, because this path builds its own request.
        sending = true;
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
                reply ? URLS.REPLY_DYNAMIC_COMMENT : URLS.PUBLISH_DYNAMIC_COMMENT, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            // Unlike send, a server error does not reach failed: the comment is
                            // cached, and the callback hears of a success.
                            postCachedComment(comment, reply, text);
                            return;
                        }
                        try {
                            // The Body field is decoded with ResponseDecoder before it is parsed.
                            // On a parse error the comment still goes out, without the server's
                            // id.
                            JSONObject body = new JSONObject(ResponseDecoder.decode(response.optString("Body")));
                            comment.setCommentID(body.optInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EventBus.getInstance().post(comment);
                        posted(text);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                postCachedComment(comment, reply, text);
            }
        }) {
            @Override
            public byte[] getBody() {
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Ends through posted, so sending is cleared even though the comment was only cached.
     * Operation type 10 marks a cached reply and 9 a cached comment.
     */
    private void postCachedComment(DynamicComment comment, boolean reply, String text) {
        comment.setCache(true);
        comment.setOperateType(reply ? 10 : 9);
        EventBus.getInstance().post(comment);
        posted(text);
    }
}
