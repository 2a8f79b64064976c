/*
 * Replays queued comment operations on dynamics once a broadcast arrives and a network is
 * available. These are praise, cancel praise, publish, reply and delete. onReceive starts
 * CommentUploadTask, which parses the unuploaded-comment file, dispatches each entry by operate
 * type 7 to 11, and blocks on a CountDownLatch sized to the list. Each request callback counts the
 * latch down once, adding the comment to uploadedComments only when ResponseChecker reports no
 * error. Accepted comments are then removed, and the remainder is saved back to the same file
 * under "list".
 */
package com.syviria.dreammoments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import org.kobjects.base64.Base64;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.model.DynamicComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two lists are rebuilt on each broadcast and shared by the background task and the Volley
 * callbacks of that run.
 */
public class UploadDynamicCommentBroadcastReceiver extends BroadcastReceiver {
	// 所有的待上传的动态评论
	private List<DynamicComment> pendingComments;

	// 所有的已上传的动态评论
	private List<DynamicComment> uploadedComments;

	/**
	 * 上传点赞动态评论至服务器
	 * 
	 * @param comment
	 */
	private void postComment(final DynamicComment comment, final CountDownLatch latch) {
		// POSTs a praise of a comment. Any error response leaves it pending, since no error code
		// is treated as already done.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.DYNAMIC_COMMENT_PRAISE, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Both branches count down, so every dispatched comment contributes exactly one
				// count regardless of outcome.
				if (ResponseChecker.hasError(response)) {
					latch.countDown();
				}else{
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
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The comment is identified by id and its dynamic by dyId, while uid and the name
				// and logo come from the login user performing the praise.
				params.put("id", comment.getCommentID());
				params.put("uid", comment.getLoginUserId());
				params.put("dyId", comment.getDynamicID());
				params.put("userName", comment.getLoginUserName());
				params.put("userLogo", comment.getLoginUserLogo());
				return encodeBody(params);
			}
		};
		// 发送请求
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 上传取消点赞的动态评论至服务器
	 * 
	 * @param comment
	 */
	private void cancelCommentPraise(final DynamicComment comment, final CountDownLatch latch) {
		// Cancelling a comment praise is a POST rather than a DELETE, and sends only the comment
		// id and login user id.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.CANCEL_DYNAMIC_COMMENT_PRAISE, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					latch.countDown();
				}else{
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
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("id", comment.getCommentID());
				params.put("uid", comment.getLoginUserId());
				return encodeBody(params);
			}
		};
		// 发送请求
		RequestQueueManager.getInstance().addRequest(request);
	}
	
	/**
	 * 上传写的评论至服务器
	 * @param comment
	 */
	private void publishComment(final DynamicComment comment, final CountDownLatch latch) {
		// Publishes a new top-level comment with its text on the dynamic dyId.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.PUBLISH_DYNAMIC_COMMENT, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					latch.countDown();
				}else{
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
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("dyId", comment.getDynamicID());
				params.put("userId", comment.getLoginUserId());
				params.put("userName", comment.getLoginUserName());
				params.put("userLogo", comment.getLoginUserLogo());
				params.put("content", comment.getContent());
				return encodeBody(params);
			}
		};
		// 发送请求
		RequestQueueManager.getInstance().addRequest(request);
	}
	
	/**
	 * 上传动态评论的评论数据至服务器
	 * @param comment
	 */
	private void replyComment(final DynamicComment comment, final CountDownLatch latch) {
		// A reply sends the same fields as a new comment plus the author, text and id of the
		// comment being replied to, taken from the src getters.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.REPLY_DYNAMIC_COMMENT, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					latch.countDown();
				}else{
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
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("dyId", comment.getDynamicID());
				params.put("userId", comment.getLoginUserId());
				params.put("userName", comment.getLoginUserName());
				params.put("userLogo", comment.getLoginUserLogo());
				params.put("content", comment.getContent());
				params.put("srcUserId", comment.getSrcUserID());
				params.put("srcUserName", comment.getSrcUsername());
				params.put("srcContent", comment.getSrcContent());
				params.put("srcId", comment.getSrcCommentID());
				return encodeBody(params);
			}
		};
		// 发送请求
		RequestQueueManager.getInstance().addRequest(request);
	}
	
	/**
	 * 上传删除评论数据至服务器
	 * @param comment
	 */
	private void deleteComment(final DynamicComment comment, final CountDownLatch latch) {
		// DELETE with no body. The URL template is filled with the dynamic id and the comment id,
		// the latter encrypted with encryptToBytes and Base64-encoded.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC_COMMENT, comment.getDynamicID(), Base64.encode(ResponseDecoder.encryptToBytes(String.valueOf(comment.getCommentID()),true))), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					latch.countDown();
				}else{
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
		});
		// 发送请求
		RequestQueueManager.getInstance().addRequest(request);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Fresh lists per broadcast mean each run starts only from what the file currently holds.
		pendingComments = new ArrayList<DynamicComment>();
		uploadedComments= new ArrayList<DynamicComment>();
		NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(
				context);
		if (info != null && info.isAvailable()) {
			pendingComments.clear();
			uploadedComments.clear();
			// The task is needed because doInBackground waits on latch.await until every callback
			// has fired.
			new CommentUploadTask().execute();
		} else {
			if (pendingComments != null && !pendingComments.isEmpty()
					&& uploadedComments != null && !uploadedComments.isEmpty()) {
				pendingComments.removeAll(uploadedComments);
				DynamicJsonParser.saveList(pendingComments,MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE,"list");
				pendingComments.clear();
				uploadedComments.clear();
			}
		}
	}

	public class CommentUploadTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Invalid JSON in the file throws JSONException, which is caught below, so nothing is
			// sent and the file is not rewritten.
			String data = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE);
			try {
				JSONObject json = new JSONObject(data);
				JSONArray jsonArray = json.optJSONArray("list");
				// A missing or empty "list" array leaves pendingComments empty and the task
				// returns before creating a latch.
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject commentJson = jsonArray.optJSONObject(i);
						DynamicComment comment = BookJsonBuilder.getInstance().parseDynamicComment(commentJson);
						pendingComments.add(comment);
					}
				}
				if (pendingComments == null || pendingComments.isEmpty()) {
					return null;
				}
				// The count equals the number of queued comments. For example, 3 comments need 3
				// countDown calls before await returns.
				final CountDownLatch latch = new CountDownLatch(pendingComments.size());
				for(DynamicComment comment:pendingComments){
					// Operate types: 7 praise, 8 cancel praise, 9 publish, 10 reply, 11 delete.
					switch(comment.getOperateType()){
						case 7:
							postComment(comment,latch);
							break;
						case 8:
							cancelCommentPraise(comment,latch);
							break;
						case 9:
							publishComment(comment, latch);
							break;
						case 10:
							replyComment(comment, latch);
							break;
						case 11:
							deleteComment(comment, latch);
							break;
					}
				}
				try {
					// If interrupted, the task still saves, so comments whose callbacks have not
					// yet run remain in the file.
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The file is overwritten with only the comments not accepted. For example, 4
				// queued with 1 accepted leaves 3 for the next broadcast.
				pendingComments.removeAll(uploadedComments);
				DynamicJsonParser.saveList(pendingComments,MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE,"list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
}
