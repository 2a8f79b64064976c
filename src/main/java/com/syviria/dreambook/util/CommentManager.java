/*
 * Loads, pages and deletes the current user's comment messages through one lazily created shared
 * instance. Callers first call setQuery with the user id, device id and the list on screen, then
 * setCallback. loadMyComments fetches the first page, loadMoreComments fetches the next page from
 * maxTime, and the delete methods pick a comment from the stored list by position. Each request
 * body is built in getBody from the instance fields, so it uses whatever setQuery last stored when
 * the body is read. Both loaders turn the decoded Body into MyComment objects and report through
 * the first-page or more-page callbacks.
 */
package com.syviria.dreambook.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.MyComment;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class CommentManager {
    /**
     * Created on the first getInstance call; setQuery returns this same instance so calls can be
     * chained.
     */
    public static CommentManager instance;
    private int userId;
    private String deviceId;
    /**
     * This is the caller's list object itself, since setQuery only assigns it. The delete methods
     * index into it, so their positions must match it.
     */
    private List<MyComment> comments;
    /**
     * Paging cursor taken from the last stored comment; loadMoreComments sends it as dateTime.
     */
    private String maxTime;
    private static final Object lock = new Object();
    /**
     * Every response path of both loaders uses this without a null check, so it must be set before
     * a load's reply arrives.
     */
    private CommentCallback callback;

    private CommentManager() {}
    /**
     * The outer check skips locking once the instance exists. The inner check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static CommentManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CommentManager();
                }
            }
        }
        return instance;
    }

    public CommentManager setQuery(int userId, String deviceId, List<MyComment> comments) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.comments = comments;
        // Only the last element supplies the cursor. Example: with 20 comments, item 19's
        // getmMaxTime() becomes maxTime; a null or empty list gives null, so loadMoreComments
        // would send dateTime null just as the first page does. Loading more does not move
        // maxTime, so call setQuery again with the grown list before each next page.
        this.maxTime = this.comments != null && this.comments.size() > 0 ?
                this.comments.get(this.comments.size() - 1).getmMaxTime() : null;
        return instance;
    }

    public void setCallback(CommentCallback callback) {
        this.callback = callback;
    }

    /**
     * Compares every pair by message id and returns true at the first match, so it makes up to
     * size1 times size2 comparisons. If either list is empty, the loops never run and the result
     * is false.
     */
    public boolean containsSameMessage (List<MyComment> list1, List<MyComment> list2) {
        for (int i = 0; i < list1.size(); i++) {
            for (int j = 0; j < list2.size(); j++) {
                if (list1.get(i).getmMsgId() == list2.get(j).getmMsgId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each load exactly one method of its pair is called: a parsed list, possibly empty; an
     * error, for transport failure or a Body that is not a JSON array; or the raw reply when
     * ResponseChecker flags an error.
     */
    public interface CommentCallback {
        public void onFirstPageLoaded(List<MyComment> list);
        public void onMorePageLoaded(List<MyComment> list);
        public void onFirstPageError(VolleyError error);
        public void onMorePageError(VolleyError error);
        public void onFirstPageResponse(JSONObject object);
        public void onMorePageResponse(JSONObject object);
    }

    public void loadMyComments() {
        String url = URLS.COMMENT_MY_COMMENT;
        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // When the reply has an error, the raw response goes to
                        // onFirstPageResponse unparsed. Only otherwise is Body decoded and read as
                        // a JSON array of comments.
                        if (ResponseChecker.hasError(response)) {
                            callback.onFirstPageResponse(response);
                            return;
                        }

                        // The payload sits in Body and is decoded by ResponseDecoder before it is
                        // read as a JSON array.
                        String reString = ResponseDecoder.decode(response.optString("Body"));
                        List<MyComment> list = new ArrayList<>();
                        try {
                            JSONArray array = new JSONArray(reString);
                            // An empty array still goes to onFirstPageLoaded with an empty list,
                            // so the screen can tell an empty result from an error.
                            if (array.length() == 0) {
                                callback.onFirstPageLoaded(list);
                                return;
                            }

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                // Fields are read with opt getters, so a missing key yields 0 for
                                // the numeric fields and an empty string for the text fields
                                // instead of throwing. Only the JSONArray constructor can throw
                                // here.
                                MyComment myComment = new MyComment(object.optInt("msgId"),
                                        object.optInt("msgType"),
                                        object.optInt("replyedUserID"),
                                        object.optString("replyContent"),
                                        object.optString("replyedContent"),
                                        object.optString("replyedNickName"),
                                        object.optString("replyTime"),
                                        object.optInt("status"),
                                        object.optString("userIcon"),
                                        object.optString("maxTime"),
                                        object.optString("bookGUID"),
                                        object.optInt("commentId"),
                                        object.optString("detailUrl"),
                                        object.optInt("replyMessageID"),
                                        object.optLong("dynamicId"));
                                list.add(myComment);
                            }
                            callback.onFirstPageLoaded(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures are wrapped in a VolleyError so the screen handles
                            // them through the same callback as network failures.
                            callback.onFirstPageError(new VolleyError(e));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFirstPageError(error);
                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                // The first page is requested with dateTime null; loadMoreComments sends maxTime
                // in this slot.
                params.put("dateTime", null);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Asks the server to delete the comment at this position in the stored list. The stored list
     * is not changed here and the reply is not read, so the caller updates its own list.
     */
    public void deleteComment(int position) {
        final MyComment comment = comments.get(position);

        String url = null;
        // msgType picks the endpoint: 1 uses MESSAGE_NOTICE_COMMENT_DELETE, 2 uses
        // COMMENT_COMMENT_DELETE, and 3 or 4 use COMMENT_REPLY_DELETE. getBody below branches on
        // the same types so each endpoint gets its own fields.
        if (comment.getmMsgType() == 1) {
            url = URLS.MESSAGE_NOTICE_COMMENT_DELETE;
        } else if (comment.getmMsgType() == 2) {
            url = URLS.COMMENT_COMMENT_DELETE;
        } else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
            url = URLS.COMMENT_REPLY_DELETE;
        }

        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                // Type 1 sends the message id as replyID plus replyMessageID. Type 2 sends the
                // comment id, not the message id, as bcId. Types 3 and 4 send the message id as
                // bpcId. Types 2 to 4 also send userId.
                if (comment.getmMsgType() == 1) {
                    params.put("replyID", comment.getmMsgId());
                    params.put("replyMessageID", comment.getmReplyMessageID());
                } else if (comment.getmMsgType() == 2) {
                    params.put("bcId", comment.getmCommentId());
                    params.put("userId", userId);
                } else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
                    params.put("bpcId", comment.getmMsgId());
                    params.put("userId", userId);
                }

                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    public void deleteDynamicComment(int position) {
        final MyComment comment = comments.get(position);

        // Dynamic comments are removed with an HTTP DELETE whose URL carries both ids: the dynamic
        // id, and the message id as a string passed through ResponseDecoder.encode with true and
        // then Base64. There is no getBody override here.
        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.DELETE,
                String.format(URLS.DELETE_DYNAMIC_COMMENT, comment.getmDynamicId(),
                        Base64.encode(ResponseDecoder.encode(String.valueOf(comment.getmMsgId()), true))),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Same request and parsing as loadMyComments, but results go to the more-page callbacks and
     * the body carries maxTime as the cursor.
     */
    public void loadMoreComments() {
        String url = URLS.COMMENT_MY_COMMENT;
        MxrJsonRequest request = new MxrJsonRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Error replies go unparsed to onMorePageResponse, the same way as on the
                        // first-page path.
                        if (ResponseChecker.hasError(response)) {
                            callback.onMorePageResponse(response);
                            return;
                        }

                        String reString = ResponseDecoder.decode(response.optString("Body"));
                        List<MyComment> list = new ArrayList<>();
                        try {
                            JSONArray array = new JSONArray(reString);
                            // An empty page still reports an empty list through onMorePageLoaded.
                            if (array.length() == 0) {
                                callback.onMorePageLoaded(list);
                                return;
                            }

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                MyComment myComment = new MyComment(object.optInt("msgId"),
                                        object.optInt("msgType"),
                                        object.optInt("replyedUserID"),
                                        object.optString("replyContent"),
                                        object.optString("replyedContent"),
                                        object.optString("replyedNickName"),
                                        object.optString("replyTime"),
                                        object.optInt("status"),
                                        object.optString("userIcon"),
                                        object.optString("maxTime"),
                                        object.optString("bookGUID"),
                                        object.optInt("commentId"),
                                        object.optString("detailUrl"),
                                        object.optInt("replyMessageID"),
                                        object.optLong("dynamicId"));
                                list.add(myComment);
                            }
                            callback.onMorePageLoaded(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures reach the screen through onMorePageError, wrapped
                            // like a network error.
                            callback.onMorePageError(new VolleyError(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onMorePageError(error);
                    }
                }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("deviceId", deviceId);
                // maxTime is read only when Volley asks for the body, so a setQuery call that
                // lands before sending changes the cursor this request uses.
                params.put("dateTime", maxTime);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }
}
