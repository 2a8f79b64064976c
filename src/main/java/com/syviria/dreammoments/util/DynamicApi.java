/*
 * Wraps the server calls for dynamics and topics: each public method builds a URL (most embed the
 * logged-in user id from DatabaseHelper, encrypted through ResponseDecoder), wraps it in an
 * MxrJsonRequest and hands it to the RequestQueueManager singleton, so the method returns without
 * waiting and results arrive later through callbacks. A response that ResponseChecker flags as an
 * error goes to the shared ResultCallback with a fixed int kind for each method, while a Volley
 * transport failure goes to the failure method of that method's own callback interface. On
 * success, the response's "Body" field is decrypted and parsed, and DynamicJsonParser turns its
 * items into Dynamic or Topic objects. The class keeps no fields, so calls are independent, and
 * either callback argument may be null, in which case that outcome is dropped.
 */
package com.syviria.dreammoments.util;

import android.text.TextUtils;

import org.kobjects.base64.Base64;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.Topic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicApi
{
  /**
   * Sends a DELETE to CANCEL_DYNAMIC_PRAISE_URL plus the id and "/unlike". Unlike the other
   * methods here, the uid value comes from encryptBytes followed by Base64 encoding, not from
   * encryptString. Error code 600002 goes to onActionRejected(6), any other server error to
   * onRequestFailed(6), and success to onUnlikeSucceeded.
   */
  public void unlikeDynamic(final UnlikeCallback callback, final ResultCallback resultCallback, long dynamicId)
  {
    String url = URLS.CANCEL_DYNAMIC_PRAISE_URL + dynamicId + "/unlike?uid=" + Base64.encode(ResponseDecoder.encryptBytes(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true));
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
      // When ResponseChecker returns no header, the error counts as an ordinary request failure
      // rather than a rejection.
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 600002)) {
            if (resultCallback != null)
              resultCallback.onActionRejected(6);
          }
          else if (resultCallback != null) {
            resultCallback.onRequestFailed(6);
          }
        } else if (callback != null) {
          callback.onUnlikeSucceeded();
        }
      }

      // Volley's entry point only forwards to handleResponse, and every listener in this class
      // works the same way.
      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      // Reached for failures that Volley reports itself, such as no response or an HTTP error
      // status. These bypass resultCallback entirely.
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onUnlikeFailed();
      }
    });
    // Enqueueing is the last step, and the listeners above run only when the queue delivers a
    // result.
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * The encrypted login id is appended directly to NOT_INTEREST_USER_DYNAMIC with no separator,
   * followed by &tuid= and the encrypted target id. There is no 600002 branch, so every server
   * error becomes onRequestFailed(8).
   */
  public void notInterestUser(final NotInterestCallback callback, final ResultCallback resultCallback, int targetUserId)
  {
    String query = ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true) + "&tuid=" + ResponseDecoder.encryptString(String.valueOf(targetUserId), true);
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, URLS.NOT_INTEREST_USER_DYNAMIC + query, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response)
      {
        if (ResponseChecker.hasError(response)) {
          if (resultCallback != null)
            resultCallback.onRequestFailed(8);
        }
        else if (callback != null)
          callback.onNotInterestSucceeded();
      }

      public void onResponse(JSONObject response)
      {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onNotInterestFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * DELETE_DYNAMIC is a format string whose placeholder takes the long dynamic id, and the
   * encrypted login id is appended after the formatted text. Results are routed as in
   * unlikeDynamic, with kind 7.
   */
  public void deleteDynamic(final DeleteCallback callback, final ResultCallback resultCallback, long dynamicId)
  {
    String url = String.format(URLS.DELETE_DYNAMIC, dynamicId) + ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true);
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 600002)) {
            if (resultCallback != null)
              resultCallback.onActionRejected(7);
          }
          else if (resultCallback != null) {
            resultCallback.onRequestFailed(7);
          }
        } else if (callback != null) {
          callback.onDeleteSucceeded();
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onDeleteFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * POSTs to a fixed URL, and the ids travel in the request body instead of the query. Server
   * errors are routed as in unlikeDynamic, with kind 5.
   */
  public void praiseDynamic(final PraiseCallback callback, final ResultCallback resultCallback, final long dynamicId)
  {
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 600002)) {
            if (resultCallback != null)
              resultCallback.onActionRejected(5);
          }
          else if (resultCallback != null) {
            resultCallback.onRequestFailed(5);
          }
        } else if (callback != null) {
          callback.onPraiseSucceeded();
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onPraiseFailed();
      }
    }) {
      // Volley calls getBody when it sends the request, so the login id, image path and name are
      // read from DatabaseHelper at send time, not when praiseDynamic is called. The map is passed
      // to encodeBody to produce the body bytes.
      public byte[] getBody() {
        HashMap params = new HashMap();
        params.put("userId", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
        params.put("dynamicId", Long.valueOf(dynamicId));
        params.put("userLogo", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUser().getImagePath());
        params.put("userName", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUser().getName());
        return encodeBody(params);
      }
    };
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Loads the first feed page. Error code 404 becomes onNoData(3), and any other server error
   * becomes onRequestFailed(3).
   */
  public void loadDynamicList(final DynamicListCallback callback, final ResultCallback resultCallback, final boolean hasUpdate)
  {
    // Page size is fixed at 20. hasUpdate is not sent. It goes back unchanged to
    // onDynamicsLoaded.
    String url = new StringBuilder().append(URLS.GET_DYNAMIC_LIST).append(ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true)).append("&rows=20").toString();
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 404))
          {
            if (resultCallback != null)
              resultCallback.onNoData(3);
          }
          else if (resultCallback != null) {
            resultCallback.onRequestFailed(3);
          }
        } else {
          // After decryption, the payload must be a JSON object with a "list" array of dynamics.
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          LinkedList<Dynamic> dynamics = new LinkedList<Dynamic>();
          try
          {
            JSONArray list = new JSONObject(body).optJSONArray("list");
            // An empty list calls onNoDynamics instead, so onDynamicsLoaded only ever receives at
            // least one item.
            if (list.length() > 0) {
              for (int i = 0; i < list.length(); i++)
                dynamics.add(DynamicJsonParser.parseDynamic(list.getJSONObject(i)));
              if (callback != null)
                callback.onDynamicsLoaded(dynamics, hasUpdate);
            }
            else if (callback != null) {
              callback.onNoDynamics();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onDynamicListFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Sends timestamp with the encrypted login id and reports the integer the server returns.
   */
  public void refreshDynamicCount(final RefreshCountCallback callback, final ResultCallback resultCallback, long timestamp)
  {
    String url = new StringBuilder().append(URLS.REFRESH_DYNAMIC_COUNT).append(ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true)).append("&timestamp=").append(timestamp).toString();
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response) {
        int count;
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          // Only error code 404 is reported, as onNoData(1). Any other server error, or a missing
          // header, produces no callback at all.
          if ((header != null) && (header.getErrCode() == 404) && (resultCallback != null))
            resultCallback.onNoData(1);
        }
        else
        {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          try {
            // The decrypted body is a bare integer, not JSON. "12" yields onCountLoaded(12), while
            // text such as "12x" throws, is logged, and falls back to 0.
            count = Integer.parseInt(body);
          } catch (Exception e) {
            e.printStackTrace();
            count = 0;
          }
          if (callback != null)
            callback.onCountLoaded(count);
        }
      }

      public void onResponse(JSONObject response)
      {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onCountLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Requests GET_RECOMMEND_TOPIC with no user id. As in refreshDynamicCount, only error code 404
   * is reported (onNoData(2)), and other server errors are silent.
   */
  public void loadRecommendTopics(final RecommendTopicCallback callback, final ResultCallback resultCallback)
  {
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_RECOMMEND_TOPIC, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 404) && (resultCallback != null))
            resultCallback.onNoData(2);
        }
        else
        {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          ArrayList<Topic> topics = new ArrayList<Topic>();
          try {
            // Here the decrypted body is a top-level JSON array, not an object with a list field.
            JSONArray list = new JSONArray(body);
            if (list.length() > 0) {
              for (int i = 0; i < list.length(); i++)
                topics.add(DynamicJsonParser.parseTopic(list.optJSONObject(i)));
            }
            // Runs even when the array is empty, so onTopicsLoaded can receive an empty list.
            // optJSONObject hands parseTopic null for any element that is not an object.
            if (callback != null)
              callback.onTopicsLoaded(topics);
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onTopicsLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Builds a plain query with no user id and no encryption. topicId 5 and name "a b" give
   * ?topicId=5&name=a+b. A topicId of 0 or -1 drops the topicId parameter, and a null name is sent
   * as an empty name value.
   */
  public void loadSortDynamics(final SortDynamicCallback callback, final ResultCallback resultCallback, int topicId, String name)
  {
    String url = "";
    String nameOrEmpty = name;
    if (nameOrEmpty == null)
      nameOrEmpty = "";
    try
    {
      if ((topicId != -1) && (topicId != 0))
        url = URLS.GET_SORT_DYNAMIC + "?topicId=" + topicId + "&name=" + URLEncoder.encode(nameOrEmpty, "UTF-8");
      else
        url = URLS.GET_SORT_DYNAMIC + "?name=" + URLEncoder.encode(nameOrEmpty, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // url stays empty only if URLEncoder threw. The method then returns without sending a request
    // or calling either callback.
    if (TextUtils.isEmpty(url))
      return;
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject response) {
        // Every server error, 404 included, becomes onRequestFailed(13).
        if (ResponseChecker.hasError(response)) {
          if (resultCallback != null)
            resultCallback.onRequestFailed(13);
        }
        else
        {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          LinkedList<Dynamic> dynamics = new LinkedList<Dynamic>();
          try {
            JSONArray list = new JSONArray(body);
            if ((list != null) && (list.length() > 0)) {
              for (int i = 0; i < list.length(); i++)
                dynamics.add(DynamicJsonParser.parseDynamic(list.optJSONObject(i)));
            }
            // An empty array still reaches onSortDynamicsLoaded, as an empty list.
            if (callback != null)
              callback.onSortDynamicsLoaded(dynamics);
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onSortDynamicsFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Both the login id and the name are encrypted into the query. String.valueOf turns a null name
   * into the text "null" before encryption.
   */
  public void loadTopicByName(final TopicCallback callback, final ResultCallback resultCallback, String name)
  {
    String url = new StringBuilder().append(URLS.GET_TOPIC_DATA_FROM_NAME_URL).append("?uid=").append(ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true)).append("&name=").append(ResponseDecoder.encryptString(String.valueOf(name), true)).append("&rows=20").toString();
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          // Error code 404 becomes onNoData(11), and other server errors become
          // onRequestFailed(11).
          if ((header != null) && (header.getErrCode() == 404)) {
            if (resultCallback != null)
              resultCallback.onNoData(11);
          }
          else if (resultCallback != null)
            resultCallback.onRequestFailed(11);
        }
        else {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          try {
            // The decrypted body holds a "topic" object and a "dynamics" object with "list" and
            // "hasNextPage". hasNextPage defaults to true when absent, and list is passed on as
            // raw JSON without parsing.
            JSONObject json = new JSONObject(body);
            Topic topic = DynamicJsonParser.parseTopic(json.optJSONObject("topic"));
            JSONObject dynamicsJson = json.optJSONObject("dynamics");
            JSONArray list = dynamicsJson.optJSONArray("list");
            boolean hasNextPage = dynamicsJson.optBoolean("hasNextPage", true);
            if (callback != null)
              callback.onTopicLoaded(topic, list, hasNextPage);
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onTopicLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * POSTs a report whose body carries userId, reportId (the dynamic id) and reportReason. Error
   * 600002 becomes onActionRejected(9). Other server errors go to onReportFailed with the reason
   * string instead of an int kind, and transport failures pass the same reason to onInformFailed,
   * so the caller gets back the text it sent.
   */
  public void informDynamic(final InformCallback callback, final ResultCallback resultCallback, final long dynamicId, final String reason)
  {
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 600002)) {
            if (resultCallback != null)
              resultCallback.onActionRejected(9);
          }
          else if (resultCallback != null) {
            resultCallback.onReportFailed(reason);
          }
        } else if (callback != null) {
          callback.onInformSucceeded();
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onInformFailed(reason);
      }
    }) {
      // Evaluated when Volley sends the request, so the login id is read at that moment.
      public byte[] getBody() {
        HashMap params = new HashMap();
        params.put("userId", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
        params.put("reportId", Long.valueOf(dynamicId));
        params.put("reportReason", reason);
        return encodeBody(params);
      }
    };
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Fetches a further feed page keyed by timestamp. Error code 404 becomes onNoData(4), and other
   * server errors become onRequestFailed(4).
   */
  public void loadMoreDynamics(final LoadMoreCallback callback, final ResultCallback resultCallback, long timestamp)
  {
    // timestamp is sent as the timestamp cursor, with 20 rows per page.
    String url = new StringBuilder().append(URLS.LOAD_MORE_DYNAMIC).append(ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true)).append("&timestamp=").append(timestamp).append("&rows=20").toString();
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          ResponseHeader header = ResponseChecker.getResponseHeader(response);
          if ((header != null) && (header.getErrCode() == 404))
          {
            if (resultCallback != null)
              resultCallback.onNoData(4);
          }
          else if (resultCallback != null) {
            resultCallback.onRequestFailed(4);
          }
        } else {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          LinkedList<Dynamic> dynamics = new LinkedList<Dynamic>();
          try {
            JSONObject json = new JSONObject(body);
            JSONArray list = json.optJSONArray("list");
            // There is no empty-list branch here. Zero items reach onDynamicsLoaded as an empty
            // list, whereas loadDynamicList calls onNoDynamics in that case.
            for (int i = 0; i < list.length(); i++)
              dynamics.add(DynamicJsonParser.parseDynamic(list.getJSONObject(i)));
            if (callback != null)
              callback.onDynamicsLoaded(dynamics);
          } catch (JSONException e) {
            e.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onLoadMoreFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Pages through a topic's dynamics using timestamp and orderNum. Every server error, 404
   * included, becomes onRequestFailed(12).
   */
  public void loadMoreTopicDynamics(final LoadMoreTopicCallback callback, final ResultCallback resultCallback, int topicId, long timestamp, int orderNum)
  {
    // The int topic id fills the placeholder of LOAD_MORE_TOPIC_DYNAMIC, and the encrypted login
    // id follows directly. Topic 7, timestamp 100 and orderNum 3 give the formatted text + id +
    // "&timestamp=100&orderNum=3&rows=20".
    String url = String.format(URLS.LOAD_MORE_TOPIC_DYNAMIC, topicId) + ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true) + "&timestamp=" + timestamp + "&orderNum=" + orderNum + "&rows=20";
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          if (resultCallback != null)
            resultCallback.onRequestFailed(12);
        }
        else
        {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          try {
            JSONObject json = new JSONObject(body);
            JSONObject dynamicsJson = json.optJSONObject("dynamics");
            JSONArray list = dynamicsJson.optJSONArray("list");
            // hasNextPage defaults to true when the field is missing and is forwarded on both
            // branches. A non-empty list goes to onDynamicsLoaded, and an empty one to
            // onNoDynamics(hasNextPage).
            boolean hasNextPage = dynamicsJson.optBoolean("hasNextPage", true);
            if (list.length() > 0) {
              LinkedList<Dynamic> dynamics = new LinkedList<Dynamic>();
              for (int i = 0; i < list.length(); i++)
                dynamics.add(DynamicJsonParser.parseDynamic(list.getJSONObject(i)));
              if (callback != null)
                callback.onDynamicsLoaded(dynamics, hasNextPage);
            }
            else if (callback != null) {
              callback.onNoDynamics(hasNextPage);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Builds the same URL shape as loadMoreTopicDynamics, but from REFRESH_TOPIC_DYNAMIC. Every
   * server error becomes onRequestFailed(10).
   */
  public void refreshTopicDynamics(final RefreshTopicCallback callback, final ResultCallback resultCallback, int topicId, long timestamp, int orderNum)
  {
    String url = String.format(URLS.REFRESH_TOPIC_DYNAMIC, topicId) + ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true) + "&timestamp=" + timestamp + "&orderNum=" + orderNum + "&rows=20";
    MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject response) {
        if (ResponseChecker.hasError(response)) {
          if (resultCallback != null)
            resultCallback.onRequestFailed(10);
        }
        else
        {
          String body = ResponseDecoder.decrypt(response.optString("Body"));
          try {
            JSONObject json = new JSONObject(body);
            // optInt yields 0 when total is absent or not numeric. The dynamics list reaches the
            // callback as raw JSON, so the caller does the parsing.
            int total = json.optInt("total");
            Topic topic = DynamicJsonParser.parseTopic(json.optJSONObject("topic"));
            JSONArray list = json.optJSONObject("dynamics").optJSONArray("list");
            if (callback != null)
              callback.onTopicRefreshed(total, topic, list);
          } catch (JSONException e) {
            e.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject response) {
        handleResponse(response);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        if (callback != null)
          callback.onRefreshFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(request);
  }

  /**
   * Results of loadMoreTopicDynamics. Both data methods receive the page's hasNextPage flag, and
   * onLoadFailed covers transport failures only.
   */
  public static abstract interface LoadMoreTopicCallback
  {
    public abstract void onDynamicsLoaded(LinkedList<Dynamic> dynamics, boolean hasNextPage);

    public abstract void onLoadFailed();

    public abstract void onNoDynamics(boolean hasNextPage);
  }

  /**
   * Results of loadTopicByName. dynamics is the unparsed list array, and hasNextPage is true when
   * the server omits it.
   */
  public static abstract interface TopicCallback
  {
    public abstract void onTopicLoadFailed();

    public abstract void onTopicLoaded(Topic topic, JSONArray dynamics, boolean hasNextPage);
  }

  /**
   * Results of refreshTopicDynamics, where total is 0 when the server omits it.
   */
  public static abstract interface RefreshTopicCallback
  {
    public abstract void onRefreshFailed();

    public abstract void onTopicRefreshed(int total, Topic topic, JSONArray dynamics);
  }

  /**
   * Results of informDynamic. onInformFailed covers transport failures only and receives the
   * reason that was passed to informDynamic.
   */
  public static abstract interface InformCallback
  {
    public abstract void onInformFailed(String reason);

    public abstract void onInformSucceeded();
  }

  public static abstract interface NotInterestCallback
  {
    public abstract void onNotInterestFailed();

    public abstract void onNotInterestSucceeded();
  }

  public static abstract interface DeleteCallback
  {
    public abstract void onDeleteFailed();

    public abstract void onDeleteSucceeded();
  }

  public static abstract interface UnlikeCallback
  {
    public abstract void onUnlikeFailed();

    public abstract void onUnlikeSucceeded();
  }

  public static abstract interface PraiseCallback
  {
    public abstract void onPraiseFailed();

    public abstract void onPraiseSucceeded();
  }

  /**
   * Results of loadMoreDynamics. An empty page arrives as an empty list, not through a separate
   * method.
   */
  public static abstract interface LoadMoreCallback
  {
    public abstract void onDynamicsLoaded(LinkedList<Dynamic> dynamics);

    public abstract void onLoadMoreFailed();
  }

  public static abstract interface RecommendTopicCallback
  {
    public abstract void onTopicsLoadFailed();

    public abstract void onTopicsLoaded(ArrayList<Topic> topics);
  }

  public static abstract interface SortDynamicCallback
  {
    public abstract void onSortDynamicsLoaded(LinkedList<Dynamic> dynamics);

    public abstract void onSortDynamicsFailed();
  }

  /**
   * Results of refreshDynamicCount. onCountLoaded receives 0 when the body is not an integer.
   */
  public static abstract interface RefreshCountCallback
  {
    public abstract void onCountLoaded(int count);

    public abstract void onCountLoadFailed();
  }

  /**
   * Results of loadDynamicList. onDynamicsLoaded always gets at least one item, an empty page goes
   * to onNoDynamics, and hasUpdate is the caller's own flag passed back.
   */
  public static abstract interface DynamicListCallback
  {
    public abstract void onDynamicsLoaded(LinkedList<Dynamic> dynamics, boolean hasUpdate);

    public abstract void onDynamicListFailed();

    public abstract void onNoDynamics();
  }

  /** Receives the server-side error outcomes; the int identifies the request kind. */
  public static abstract interface ResultCallback
  {
    /** Server answered with error code 404. */
    public abstract void onNoData(int kind);

    /**
     * Used only by informDynamic, for server errors other than 600002, and it receives the report
     * reason.
     */
    public abstract void onReportFailed(String reason);

    /**
     * Server errors that no other method handles. kind is fixed per method: 3 loadDynamicList, 4
     * loadMoreDynamics, 5 praiseDynamic, 6 unlikeDynamic, 7 deleteDynamic, 8 notInterestUser, 10
     * refreshTopicDynamics, 11 loadTopicByName, 12 loadMoreTopicDynamics, 13 loadSortDynamics.
     */
    public abstract void onRequestFailed(int kind);

    /** Server answered with error code 600002. */
    public abstract void onActionRejected(int kind);
  }
}
