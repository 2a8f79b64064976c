/*
 * Broadcast receiver that replays reply operations on user comments saved to an offline file. On
 * each broadcast it resets its lists. When DataServiceFacade reports an available network, it
 * starts a background task that parses the file's "list" array into UserCommentContent records.
 * The task sends a submit request for operate type 16 and a delete request for type 17, then waits
 * on a CountDownLatch sized to the record count. Records whose calls succeeded are removed and the
 * rest are written back to the same file, so failures are tried again on a later broadcast. Server
 * ids returned for newly submitted replies are posted on the comment bus as one bind event after
 * the task ends.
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
import com.syviria.dreambook.model.BusUserCommentBind;
import com.syviria.dreambook.model.UserCommentBind;
import com.syviria.dreambook.model.UserCommentContent;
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
 * 用户评论广播接收器<br/> 广播具体工作： 1) 从文本文件{@link MXRConstant#UNUPLOAD_USER_COMMENT_DATA_FILE}
 * 中读取失败的请求操作。<br/>
 * 2) 将所有读取到的请求放入到任务队列中<br/> 3) 生成调用所有api的请求<br/> 4) 在请求的回调中，
 * 将成功的请求操作加入{@link
 * UploadUserCommentBroadcastReceiver#uploadedComments}列表中<br/> 5)
 * 请求出错时只记录日志<br/> 6) 在处理工作的最后，删除所有成功上传的请求记录，对于网络错误等问题导致失败的请求保留不删除 7) 调用{@link
 * CommentBusProvider}发送新增评论的绑定事件
 *
 */
public class UploadUserCommentBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the context of the latest broadcast, which is passed to the network lookup.
     */
    private Context context;

    /**
     * 后台请求解析列表
     */
    private List<UserCommentContent> pendingComments;

    /**
     * 成功上传的请求列表
     */
    private List<UserCommentContent> uploadedComments;

    /**
     * 新增评论的绑定列表
     */
    private ArrayList<UserCommentBind> commentBinds;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The lists are recreated on every broadcast, so records from an earlier run are never
        // carried into this one.
        pendingComments = new ArrayList<UserCommentContent>();
        uploadedComments = new ArrayList<UserCommentContent>();
        commentBinds = new ArrayList<>();

        NetworkInfo mNetworkInfo = DataServiceFacade.getInstance().findConnectedNetwork(this.context);
        // A null result means no connected network was found. Both a null result and an
        // unavailable network take this branch, and neither starts an upload.
        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
            if (pendingComments != null && !pendingComments.isEmpty() && uploadedComments != null
                    && !uploadedComments.isEmpty()) {
                pendingComments.removeAll(uploadedComments);
                DynamicJsonParser.writeList(pendingComments, MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE,
                        "list");
                pendingComments.clear();
                uploadedComments.clear();
            }
        } else {
            pendingComments.clear();
            uploadedComments.clear();
            // The upload runs in a background task because it blocks on a latch until all request
            // callbacks have arrived.
            new UploadUserCommentTask().execute();
        }
    }

    /**
     * 对用户评论相关请求进行离线处理 所有操作在分线程中进行
     *
     */
    public class UploadUserCommentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String unUploadDataFilePath = MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE;
            String unUploadedDataStr = TextFileUtil.readFile(unUploadDataFilePath);
            try {
                // The whole file is read and parsed as one JSON object. Text that is not a JSON
                // object throws JSONException, which is printed and ends the task with nothing
                // sent.
                JSONObject bodyObj = new JSONObject(unUploadedDataStr);
                JSONArray dataArray = bodyObj.optJSONArray("list");

                // An absent or empty "list" array leaves pendingComments empty, so no request is
                // sent and the file is not rewritten.
                if (dataArray != null && dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.optJSONObject(i);
                        UserCommentContent mContent = BookJsonBuilder.getInstance().parseUserComment(data);
                        pendingComments.add(mContent);
                    }
                }

                if (pendingComments != null && !pendingComments.isEmpty()) {
                    // The latch starts at one count per record, and each submit or delete callback
                    // counts it down once, on success or failure alike. Example: two records of
                    // types 16 and 17 start it at 2, and await returns after both callbacks.
                    CountDownLatch deleteLatch = new CountDownLatch(pendingComments.size());
                    for (final UserCommentContent comment : pendingComments) {
                        // Operate type 16 submits a reply and 17 deletes one. These codes must
                        // match the ones stored with each record in the file.
                        switch (comment.getOperateType()) {
                            case 16:
                                submitUserComment(comment, deleteLatch);
                                break;

                            case 17:
                                deleteUserComment(comment, deleteLatch);
                                break;
                        }
                    }
                    try {
                        // Blocks this background thread until the callbacks have counted down. An
                        // interrupt is only printed, and the code goes on with whatever has been
                        // recorded so far.
                        deleteLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Removing the sent records and rewriting the file keeps only the ones that
                    // failed. For example, 4 pending records with 3 uploaded leave 1 in "list".
                    // removeAll matches by equals, and the uploaded entries are the same objects
                    // taken from pendingComments.
                    pendingComments.removeAll(uploadedComments);
                    DynamicJsonParser.writeList(pendingComments, MXRConstant.UNUPLOAD_USER_COMMENT_DATA_FILE,
                            "list");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after doInBackground. It posts the collected bind records as one bus event and
            // then clears the list. Nothing is posted when no submitted reply returned an id.
            if (commentBinds != null && !commentBinds.isEmpty()) {
                CommentBusProvider.getInstance().post(new BusUserCommentBind(commentBinds));
                commentBinds.clear();
            }
        }
    }

    /**
     * 提交用户评论
     *
     * @param userCommentContent
     * @param deleteLatch
     */
    private void submitUserComment(final UserCommentContent userCommentContent, final CountDownLatch deleteLatch) {
        // Submits a reply. Each branch must count down exactly once, or await never returns. On
        // success, the decoded Body carries the server id BPCId and the client id BPClientId,
        // which are paired in a UserCommentBind so listeners can match the local reply to its
        // server id.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_MOBILE, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            deleteLatch.countDown();
                        } else {
                            uploadedComments.add(userCommentContent);
                            deleteLatch.countDown();

                            // Body is decoded with ResponseDecoder before parsing. A body that
                            // does not parse is printed and produces no bind, although the record
                            // has already been counted as uploaded.
                            String body = ResponseDecoder.decode(response.optString("Body"));
                            try {
                                JSONObject jObject = new JSONObject(body);

                                UserCommentBind uCommentBind = new UserCommentBind();
                                uCommentBind.setBPCId(jObject.optInt("BPCId"));
                                uCommentBind.setBPClientId(JsonUtils.optString(jObject, "BPClientId"));
                                commentBinds.add(uCommentBind);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged before counting down, so the record stays pending for
                // the next broadcast.
                LogUtil.logDebug(error.getMessage());
                deleteLatch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<>();
                // The parent comment id goes under BPC_BCId and the replied-to id under
                // BPCReplyedId. The key spellings must match what the endpoint reads.
                params.put("BPC_BCId", userCommentContent.getCommentID());
                params.put("BPCCContent", userCommentContent.getContent());
                params.put("BPCUserId", userCommentContent.getLoginUserId());
                params.put("BPCReplyedId", userCommentContent.getReplayID());
                params.put("BPClientId", userCommentContent.getClientUuid());
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * 删除用户评论
     *
     * @param userCommentContent
     * @param deleteLatch
     */
    private void deleteUserComment(final UserCommentContent userCommentContent, final CountDownLatch deleteLatch) {
        // Deletes a reply. Only an error-free response marks the record as uploaded and so removes
        // it from the file.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_DELETE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ResponseChecker.hasError(response)) {
                            deleteLatch.countDown();
                        } else {
                            uploadedComments.add(userCommentContent);
                            deleteLatch.countDown();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.getMessage());
                deleteLatch.countDown();
            }
        }) {
            @Override
            public byte[] getBody() {
                Map<String, Object> params = new HashMap<>();
                // Deletion is keyed on the reply id stored in the record, sent as bpcId, rather
                // than on the comment id.
                params.put("bpcId", userCommentContent.getReplayID());
                params.put("userId", userCommentContent.getLoginUserId());

                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }
}
