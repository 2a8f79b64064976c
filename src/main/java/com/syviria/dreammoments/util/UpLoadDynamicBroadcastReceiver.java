/*
 * Replays dynamic-feed operations that were queued while offline, once a broadcast arrives and a
 * network is available. onReceive starts DynamicUploadTask, which reads the pending list from the
 * unuploaded-dynamic file and sends each entry to one of six request methods chosen by its operate
 * type. It then blocks on a CountDownLatch sized to that list. Each request's callbacks count the
 * latch down once, and add the entry to uploadedDynamics when the server accepts it or returns
 * certain error codes. After the latch opens, accepted entries are dropped and the rest are
 * written back to the same file for a later broadcast.
 */
package com.syviria.dreammoments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.OttoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Both lists are rebuilt on every onReceive and are filled and read by the background task and the
 * request callbacks of that run.
 */
public class UpLoadDynamicBroadcastReceiver extends BroadcastReceiver {
	// 所有的待上传的动态
	private List<Dynamic> pendingDynamics;

	// 所有的已上传的动态
	private List<Dynamic> uploadedDynamics;

	/**
	 * 上传原创动态至服务器
	 * 
	 * @param dynamic
	 */
	private void postDynamic(final Dynamic dynamic, Iterator iterator, final CountDownLatch latch) {
		// Submission is delegated to DynamicPoster. On success the server's published copy goes on
		// the event bus, but the local entry is what gets recorded, because that is the object
		// held in pendingDynamics that removeAll later matches.
		new DynamicPoster(new DynamicPoster.DynamicSubmitCallback() {

			@Override
			public void onSubmitted(boolean success, Dynamic published) {
				if (success) {
					EventBus.getInstance().post(published);
					uploadedDynamics.add(dynamic);
				} else {
					if (success) {
						return;
					}
				}
				// The latch is counted down whether the submit succeeded or not, so the task's
				// await is not left waiting on a failed post.
				latch.countDown();
			}
		}).submit(dynamic);
	}

	/**
	 * 上传转发动态至服务器
	 * 
	 * @param dynamic
	 */
	private void forwardDynamic(final Dynamic dynamic, final Iterator iterator, final CountDownLatch latch) {
		// POSTs a forward of an existing dynamic. The form body is built lazily in getBody from
		// the queued entry.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.FORWARD_DYNAMIC_URL, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					ResponseHeader header = ResponseChecker.getHeader(response);
					// Error code 600002 is treated as already done. An OttoEvent carrying the
					// clientUuid and srcId, flagged as a local upload, is posted, and the entry is
					// marked uploaded so it is not retried. Any other error code leaves it
					// pending.
					if (header.getErrCode() == 600002) {
						OttoEvent event = new OttoEvent();
						event.setErrorCode(600002);
						event.setClientUuid(dynamic.getClientUuid());
						event.setSrcId(dynamic.getSrcId());
						event.setLocalUpload(true);
						EventBus.getInstance().post(event);
						uploadedDynamics.add(dynamic);
					}
					latch.countDown();
					return;
				} else {
					// A successful response carries its payload as an encrypted string under
					// "Body", which must be decrypted before it can be parsed as JSON.
					String body = JsonUtils.getString(response, "Body");
					body = ResponseDecoder.decrypt(body);
					try {
						JSONObject json = new JSONObject(body);
						Dynamic uploaded = DynamicJsonParser.parseDynamic(json);
						// If parsing yields null, the entry is not recorded and stays in the file
						// for the next attempt.
						if (uploaded != null) {
							EventBus.getInstance().post(uploaded);
							uploadedDynamics.add(dynamic);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Counting down in finally keeps the latch balanced even when the
						// decrypted body is not valid JSON.
						latch.countDown();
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
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("userId", dynamic.getUserId());
				params.put("contentBookId", dynamic.getContentBookId());
				params.put("contentBookName", dynamic.getContentBookName());
				params.put("contentWord", dynamic.getContentWord());
				params.put("contentBookLogo", dynamic.getContentBookLogo());
				params.put("contentPic", dynamic.getContentPic());
				params.put("userLogo", dynamic.getUserLogo());
				params.put("userName", dynamic.getUserName());
				params.put("topicIds", dynamic.getTopicIds());
				params.put("srcId", dynamic.getSrcId());
				// srcUserId and srcUserName are filled from the same getUserId and getUserName
				// values as userId and userName.
				params.put("srcUserId", dynamic.getUserId());
				params.put("srcUserName", dynamic.getUserName());
				params.put("retransmissionWord", dynamic.getRetransmissionWord());
				params.put("clientUuid", dynamic.getClientUuid());
				params.put("contentBookStarlevel", dynamic.getContentBookStarlevel());
				return encodeBody(params);
			}
		};
		// 发送请求
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 上传点赞动态至服务器
	 * 
	 * @param dynamic
	 */
	private void praiseDynamic(final Dynamic dynamic, final Iterator iterator, final CountDownLatch latch) {
		// POSTs a praise of the dynamic identified by dynamicId.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {

			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					ResponseHeader header = ResponseChecker.getHeader(response);
					// A 600002 error counts as done, the same as success. Other errors keep the
					// entry pending.
					if (header.getErrCode() == 600002) {
						uploadedDynamics.add(dynamic);
					}
				} else {
					uploadedDynamics.add(dynamic);
				}
				latch.countDown();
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
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The acting user is identified by the login-user fields, not by the dynamic
				// author's fields.
				map.put("userId", dynamic.getLoginUserId());
				map.put("dynamicId", dynamic.getDynamicId());
				map.put("userLogo", dynamic.getLoginUserLogo());
				map.put("userName", dynamic.getLoginUserName());
				return encodeBody(map);
			}
		};
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 上传取消点赞动态至服务器
	 * 
	 * @param dynamic
	 */
	private void cancelDynamicPraise(final Dynamic dynamic, Iterator iterator, final CountDownLatch latch) {
		// Sent as a DELETE with no body. The dynamic id goes in the path, and the login user id is
		// encrypted with encryptToBytes, then Base64-encoded into the uid query parameter.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, URLS.CANCEL_DYNAMIC_PRAISE_URL + dynamic.getDynamicId() + "/unlike?uid=" + Base64.encode(ResponseDecoder.encryptToBytes(String.valueOf(dynamic.getLoginUserId()),true)), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					ResponseHeader header = ResponseChecker.getHeader(response);
					// Error codes 600002 and 104 are both treated as completed. Any other error
					// keeps the entry for retry.
					if (header.getErrCode() == 600002 || header.getErrCode() == 104) {
						uploadedDynamics.add(dynamic);
					}
					latch.countDown();
				}else{
					uploadedDynamics.add(dynamic);
					latch.countDown();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug(error.getMessage());
				latch.countDown();
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 上传删除动态至服务器
	 * 
	 * @param dynamic
	 */
	private void deleteDynamic(final Dynamic dynamic, Iterator iterator, final CountDownLatch latch) {
		// The delete URL is formatted with the dynamic id, and the encrypted login user id is
		// appended as a string from encryptToString, without Base64.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC, dynamic.getDynamicId()) + ResponseDecoder.encryptToString(String.valueOf(dynamic.getLoginUserId()),true), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (ResponseChecker.hasError(response)) {
					ResponseHeader header = ResponseChecker.getHeader(response);
					if (header.getErrCode() == 600002) {
						uploadedDynamics.add(dynamic);
					}
					latch.countDown();
				} else {
					String body = response.optString("Body");
					body = ResponseDecoder.decrypt(body);
					uploadedDynamics.add(dynamic);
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
		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 上传不在关注他的动态至服务器
	 * 
	 * @param dynamic
	 */
	private void notInterestDynamic(final Dynamic dynamic, Iterator iterator, final CountDownLatch latch) {
		// DELETE whose query carries the encrypted login user id followed by the encrypted author
		// id as tuid.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, URLS.NOT_INTEREST_USER_DYNAMIC + ResponseDecoder.encryptToString(String.valueOf(dynamic.getLoginUserId()), true) + "&tuid=" + ResponseDecoder.encryptToString(String.valueOf(dynamic.getUserId()), true), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Unlike the other operations, no error code is accepted here: any error response
				// leaves the entry pending.
				if (ResponseChecker.hasError(response)) {
					ResponseHeader header = ResponseChecker.getHeader(response);
					latch.countDown();
				} else {
					String body = response.optString("Body");
					body = ResponseDecoder.decrypt(body);
					uploadedDynamics.add(dynamic);
					latch.countDown();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug(error.toString());
				latch.countDown();
			}
		});
		RequestQueueManager.getInstance().addRequest(request);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fresh lists on each broadcast mean a run works only from what is currently stored in the
		// file.
		pendingDynamics = new ArrayList<Dynamic>();
		uploadedDynamics = new ArrayList<Dynamic>();
		NetworkInfo info = DataServiceFacade.getInstance().findConnectedNetwork(
				context);
		if (info != null && info.isAvailable()) {
			pendingDynamics.clear();
			uploadedDynamics.clear();
			// The work runs in a task because doInBackground blocks on latch.await until every
			// request callback has fired.
			new DynamicUploadTask().execute();
		} else {
			if (pendingDynamics != null && !pendingDynamics.isEmpty()
					&& uploadedDynamics != null) {
				pendingDynamics.removeAll(uploadedDynamics);
				DynamicJsonParser.saveList(pendingDynamics,MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE,"list");
				pendingDynamics.clear();
				uploadedDynamics.clear();
			}
		}
	}

	/**
	 * Loads, dispatches and reconciles the pending operations in one background pass.
	 */
	public class DynamicUploadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
				// If the file content is not valid JSON, the JSONException is caught below,
				// nothing is sent and the file is left unchanged.
				String data = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
				try {
					JSONObject json = new JSONObject(data);
					JSONArray jsonArray = json.optJSONArray("list");
					// A missing or empty "list" array leaves pendingDynamics empty, which triggers
					// the early return just below.
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dyJson = jsonArray.getJSONObject(i);
							Dynamic dynamic = DynamicJsonParser.parseDynamic(dyJson);
							pendingDynamics.add(dynamic);
						}
					}
					if (pendingDynamics == null || pendingDynamics.isEmpty()) {
						return null;
					}
					// One count per entry. For example, 4 queued entries need 4 countDown calls,
					// one from each request's callback, before await returns.
					final CountDownLatch latch = new CountDownLatch(pendingDynamics.size());
					Iterator iterator = pendingDynamics.iterator();
					while (iterator.hasNext()) {
						Dynamic dynamic = (Dynamic) iterator.next();
						// Operate types: 1 post, 2 forward, 3 praise, 4 cancel praise, 5 delete, 6
						// not interested.
						switch (dynamic.getOperateType()) {
						case 1:
							postDynamic(dynamic, iterator,latch);
							break;
						case 2:
							forwardDynamic(dynamic, iterator,latch);
							break;
						case 3:
							praiseDynamic(dynamic, iterator,latch);
							break;
						case 4:
							cancelDynamicPraise(dynamic, iterator,latch);
							break;
						case 5:
							deleteDynamic(dynamic, iterator, latch);
							break;
						case 6:
							notInterestDynamic(dynamic, iterator, latch);
							break;
						}
					}
					try {
						// If interrupted, execution falls through to the save, so any entry whose
						// callback has not yet run stays pending.
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Rewrites the file under "list" with only the entries not accepted. For
					// example, 5 pending with 3 accepted leaves 2 in the file.
					pendingDynamics.removeAll(uploadedDynamics);
					DynamicJsonParser.saveList(pendingDynamics, MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, "list");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return null;
		}
	}
}
