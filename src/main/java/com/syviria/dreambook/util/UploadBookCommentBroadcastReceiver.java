/*
 * Broadcast receiver that replays book-comment operations saved to an offline file. On each
 * broadcast it resets its lists. When DataServiceFacade reports an available network, it starts a
 * background task that parses the file's "list" array into BookComment records and sends one POST
 * per record, chosen by the record's operate type. The task then waits on a CountDownLatch sized
 * to the record count until every record is settled. Records whose calls succeeded are removed and
 * the rest are written back to the same file, so failures are tried again on a later broadcast.
 * Server ids returned for newly submitted comments are collected into bind records and posted on
 * the comment bus after the task finishes.
 */
package com.syviria.dreambook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.bus.CommentBusProvider;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.BookCommentBind;
import com.syviria.dreambook.model.BusBookCommentBind;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreammoments.util.TextFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书评广播接收器<br/> 广播具体工作： 1) 从文本文件{@link MXRConstant#UNUPLOAD_BOOK_COMMENT_DATA_FILE}
 * 中读取失败的请求操作。<br/> 2) 将所有读取到的请求放入到任务队列中<br/> 3) 生成调用所有api的请求<br/> 4)
 * 在请求的回调中，将成功的请求操作加入{@link
 * UploadBookCommentBroadcastReceiver#uploadedComments}列表中<br/> 5)
 * 请求出错时只记录日志<br/> 6) 在处理工作的最后，删除所有成功上传的请求记录，对于网络错误等问题导致失败的请求保留不删除 7)
 * 调用{@link CommentBusProvider}发送新增书评的绑定事件
 *
 */
public class UploadBookCommentBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the context of the latest broadcast, which is passed to the network lookup.
     */
    private Context context;

    /**
     * 后台请求解析列表
     */
    private List<BookComment> pendingComments;

    /**
     * 成功上传的请求列表
     */
    private List<BookComment> uploadedComments;

    /**
     * 新增书评的绑定列表
     */
    private ArrayList<BookCommentBind> commentBinds;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The lists are recreated on every broadcast, so records from an earlier run are never
        // carried into this one.
        pendingComments = new ArrayList<>();
        uploadedComments = new ArrayList<>();
        commentBinds = new ArrayList<>();

        NetworkInfo mNetworkInfo = DataServiceFacade.getInstance().findConnectedNetwork(this.context);
        // A null result means no connected network was found. Both a null result and an
        // unavailable network take this branch, and neither starts an upload.
        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
            if (pendingComments != null && !pendingComments.isEmpty() && uploadedComments != null
                    && !uploadedComments.isEmpty()) {
                pendingComments.removeAll(uploadedComments);
                DynamicJsonParser.writeList(pendingComments, MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE,
                        "list");
                pendingComments.clear();
                uploadedComments.clear();
            }
        } else {
            pendingComments.clear();
            uploadedComments.clear();
            // The upload runs in a background task because it blocks on a latch until all request
            // callbacks have arrived.
            new UploadBookCommentTask().execute();
        }
    }

    /**
     * 对书评相关请求进行离线处理 所有操作在分线程中进行<br/>
     * 主线程做：
     * 1. 服务器返回数据中{@link BookCommentBind}列表通过事件总线发送
     */
    public class UploadBookCommentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String unUploadDataFilePath = MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE;
            // The whole file is read and parsed as one JSON object. Text that is not a JSON object
            // throws JSONException, which is printed and ends the task with nothing sent.
            String unUploadedDataStr = TextFileUtil.readFile(unUploadDataFilePath);
            try {
                JSONObject bodyObj = new JSONObject(unUploadedDataStr);
                JSONArray dataArray = bodyObj.optJSONArray("list");

                // An absent or empty "list" array leaves pendingComments empty, so no request is
                // sent and the file is not rewritten.
                if (dataArray != null && dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.optJSONObject(i);
                        BookComment mComment = BookJsonBuilder.getInstance().parseBookComment(data);
                        pendingComments.add(mComment);
                    }
                }

                if (pendingComments != null && !pendingComments.isEmpty()) {

                    // The latch starts at one count per record. Each request callback counts down
                    // once, whether it reports success or failure, and unknown operate types count
                    // down immediately. Example: records of types 12, 14 and 99 start the latch at
                    // 3; type 99 counts down at once and the other two count down in their
                    // callbacks.
                    CountDownLatch deleteLatch = new CountDownLatch(pendingComments.size());
                    for (final BookComment comment : pendingComments) {
                        // Operate types 12, 13, 14 and 15 select praise, cancel praise, submit and
                        // delete. These codes must match the ones stored with each record in the
                        // file.
                        switch (comment.getOperateType()) {
                            case 12:
                                praiseComment(comment, deleteLatch);
                                break;
                            case 13:
                                cancelPraiseComment(comment, deleteLatch);
                                break;
                            case 14:
                                submitBookComment(comment, deleteLatch);
                                break;
                            case 15:
                                deleteBookComment(comment, deleteLatch);
                                break;
                            default:
                                deleteLatch.countDown();
                                break;
                        }
                    }
                    try {
                        // Blocks this background thread until every callback has counted down. An
                        // interrupt is only printed, and the code goes on with whatever has been
                        // recorded so far.
                        deleteLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Removing the sent records and rewriting the file keeps only the ones that
                    // failed. For example, 3 pending records with 2 uploaded leave 1 in "list".
                    // removeAll matches by equals, and the uploaded entries are the same objects
                    // taken from pendingComments.
                    pendingComments.removeAll(uploadedComments);
                    DynamicJsonParser.writeList(pendingComments, MXRConstant.UNUPLOAD_BOOK_COMMENT_DATA_FILE,
                            "list");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after doInBackground. It posts all collected bind records as one bus event and
            // then clears the list. Nothing is posted when no submitted comment returned an id.
            if (commentBinds != null && !commentBinds.isEmpty()) {
                CommentBusProvider.getInstance().post(new BusBookCommentBind(commentBinds));
                commentBinds.clear();
            }
        }
    }

    /**
     * 提交评论点赞
     *
     * @param comment
     */
    private void praiseComment(final BookComment comment, final CountDownLatch latch) {
        // Sends the comment id and login user id to the praise endpoint. Each branch must count
        // down exactly once, or await never returns. An error response counts down without
        // recording the record, so it stays in the file.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.PRAISE_BOOK_COMMENT, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            latch.countDown();
                        } else {
                            uploadedComments.add(comment);
                            latch.countDown();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server failures are only logged before counting down, so the record
                // stays pending for the next broadcast.
                LogUtil.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<>();
                params.put("bcId", comment.getCommentID());
                params.put("userId", comment.getLoginUserId());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 提交取消评论点赞
     *
     * @param comment
     * @param latch
     */
    private void cancelPraiseComment(final BookComment comment, final CountDownLatch latch) {
        // Same shape as praiseComment, aimed at the cancel-praise endpoint with the same bcId and
        // userId fields.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.CANCEL_PRAISE_BOOK_COMMENT, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            latch.countDown();
                        } else {
                            uploadedComments.add(comment);
                            latch.countDown();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<>();
                params.put("bcId", comment.getCommentID());
                params.put("userId", comment.getLoginUserId());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 提交书评评论
     *
     * @param comment
     * @param latch
     */
    private void submitBookComment(final BookComment comment, final CountDownLatch latch) {

        // Posts the book guid, user id, content, client uuid and star count. On success, the
        // decoded Body carries the server id BCId and the client id BcClientId. These are paired
        // in a BookCommentBind so listeners can match the locally created comment to its server
        // id.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_BOOK_MOBILE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.hasError(response)) {
                    latch.countDown();
                } else {

                    uploadedComments.add(comment);
                    latch.countDown();
                    // Body is decoded with ResponseDecoder before parsing. A body that does not
                    // parse is printed and produces no bind, although the record has already been
                    // counted as uploaded.
                    String body = ResponseDecoder.decode(response.optString("Body"));

                    try {
                        JSONObject jObject = new JSONObject(body);
                        BookCommentBind bCommentBind = new BookCommentBind();
                        bCommentBind.setBCId(jObject.optInt("BCId"));
                        bCommentBind.setBCClientId(JsonUtils.optString(jObject, "BcClientId"));

                        commentBinds.add(bCommentBind);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.getMessage());
                latch.countDown();

            }
        }) {
            @Override
            public byte[] getBody() {
                // These keys are the field names the endpoint reads and must keep their exact
                // spelling and case.
                Map<String, Object> postParams = new HashMap<>();
                postParams.put("BCBookGuid", comment.getBookGUID());
                postParams.put("BCUserId", comment.getLoginUserId());
                postParams.put("BCContent", comment.getContent());
                postParams.put("BCClientId", comment.getClientUuid());
                postParams.put("starNum", comment.getStarNum());
                return encodeBody(postParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 删除书评评论
     *
     * @param comment
     * @param latch
     */
    private void deleteBookComment(final BookComment comment, final CountDownLatch latch) {
        // Deletes by comment id and login user id. Only an error-free response marks the record as
        // uploaded and so removes it from the file.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_COMMENT_DELETE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            latch.countDown();
                        } else {

                            uploadedComments.add(comment);
                            latch.countDown();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.getMessage());
                latch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<>();
                params.put("bcId", comment.getCommentID());
                params.put("userId", comment.getLoginUserId());

                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);

    }
}
