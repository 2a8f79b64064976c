package com.syviria.dreammoments.util;

import android.text.TextUtils;

import org.kobjects.base64.Base64;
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

/**
 * Builds the dynamic and topic requests and queues them. Each method returns at once and results
 * arrive later through the listeners. Transport errors go only to the call's own failure method.
 * Errors the server reports inside the response go to ResultCallback with a request-kind number: 1
 * count refresh, 2 recommended topics, 3 list, 4 load more, 5 praise, 6 unlike, 7 delete, 8 not
 * interested, 9 report, 10 topic refresh, 11 topic by name, 12 more topic dynamics, 13 sorted
 * dynamics. A null callback only skips that notification.
 */
public class DynamicApi
{
  /**
   * The uid here is the Base64 text of encryptBytes output, while the other calls use
   * encryptString. For dynamic id 42 the URL is CANCEL_DYNAMIC_PRAISE_URL + "42/unlike?uid=" +
   * that text, so the constant must end right where the id goes.
   */
  public void unlikeDynamic(final UnlikeCallback paramUnlikeCallback, final ResultCallback paramResultCallback, long paramLong)
  {
    MxrJsonRequest localMxrJsonRequest;
    String str = URLS.CANCEL_DYNAMIC_PRAISE_URL + paramLong + "/unlike?uid=" + Base64.encode(ResponseDecoder.encryptBytes(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true));
    localMxrJsonRequest = new MxrJsonRequest(3, str, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject paramJSONObject) {
        // 600002 is reported as a rejection of kind 6. Every other server error is reported as a
        // failed request of kind 6.
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 600002)) {
            if (paramResultCallback != null)
              paramResultCallback.onActionRejected(6);
          }
          else if (paramResultCallback != null) {
            paramResultCallback.onRequestFailed(6);
          }
        } else if (paramUnlikeCallback != null) {
          paramUnlikeCallback.onUnlikeSucceeded();
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramUnlikeCallback != null)
          paramUnlikeCallback.onUnlikeFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void notInterestUser(final NotInterestCallback paramNotInterestCallback, final ResultCallback paramResultCallback, int paramInt)
  {
    // The encrypted login id is appended directly to NOT_INTEREST_USER_DYNAMIC, then "&tuid=" and
    // the encrypted target id, so the constant must end with the parameter that takes the login
    // id.
    String str = ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true) + "&tuid=" + ResponseDecoder.encryptString(String.valueOf(paramInt), true);
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(3, URLS.NOT_INTEREST_USER_DYNAMIC + str, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject)
      {
        // Every server error, 600002 included, is reported as a failed request of kind 8.
        if (ResponseChecker.hasError(paramJSONObject)) {
          if (paramResultCallback != null)
            paramResultCallback.onRequestFailed(8);
        }
        else if (paramNotInterestCallback != null)
          paramNotInterestCallback.onNotInterestSucceeded();
      }

      public void onResponse(JSONObject paramJSONObject)
      {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramNotInterestCallback != null)
          paramNotInterestCallback.onNotInterestFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void deleteDynamic(final DeleteCallback paramDeleteCallback, final ResultCallback paramResultCallback, long paramLong)
  {
    // DELETE_DYNAMIC is a format string whose single placeholder takes the long dynamic id. The
    // encrypted login id is appended right after the formatted text.
    String str = String.format(URLS.DELETE_DYNAMIC, new Object[] { Long.valueOf(paramLong) }) + ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true);
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(3, str, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 600002)) {
            if (paramResultCallback != null)
              paramResultCallback.onActionRejected(7);
          }
          else if (paramResultCallback != null) {
            paramResultCallback.onRequestFailed(7);
          }
        } else if (paramDeleteCallback != null) {
          paramDeleteCallback.onDeleteSucceeded();
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramDeleteCallback != null)
          paramDeleteCallback.onDeleteFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void praiseDynamic(final PraiseCallback paramPraiseCallback, final ResultCallback paramResultCallback, final long paramLong)
  {
    MxrJsonRequest local9 = new MxrJsonRequest(1, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 600002)) {
            if (paramResultCallback != null)
              paramResultCallback.onActionRejected(5);
          }
          else if (paramResultCallback != null) {
            paramResultCallback.onRequestFailed(5);
          }
        } else if (paramPraiseCallback != null) {
          paramPraiseCallback.onPraiseSucceeded();
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramPraiseCallback != null)
          paramPraiseCallback.onPraiseFailed();
      }
    }) {
      // Volley calls getBody when it sends the request, so the user id, image path and name are
      // those of the login user at send time, not at enqueue time.
      public byte[] getBody() {
        HashMap localHashMap = new HashMap();
        localHashMap.put("userId", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
        localHashMap.put("dynamicId", Long.valueOf(paramLong));
        localHashMap.put("userLogo", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUser().getImagePath());
        localHashMap.put("userName", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUser().getName());
        return encodeBody(localHashMap);
      }
    };
    RequestQueueManager.getInstance().addRequest(local9);
  }

  public void loadDynamicList(final DynamicListCallback paramDynamicListCallback, final ResultCallback paramResultCallback, final boolean paramBoolean)
  {
    StringBuilder localStringBuilder = new StringBuilder().append(URLS.GET_DYNAMIC_LIST);
    String str = String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
    // Page size is fixed at 20. paramBoolean is not sent. It goes back unchanged to
    // onDynamicsLoaded.
    String mUrl = localStringBuilder.append(ResponseDecoder.encryptString(str, true)).append("&rows=20").toString();
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, mUrl, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 404))
          {
            if (paramResultCallback != null)
              paramResultCallback.onNoData(3);
          }
          else if (paramResultCallback != null) {
            paramResultCallback.onRequestFailed(3);
          }
        } else {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          LinkedList<Dynamic> localLinkedList = new LinkedList<Dynamic>();
          try
          {
            // The body must decrypt to an object holding "list". A body that does not parse is
            // only logged, and no callback fires.
            JSONArray localJSONArray = new JSONObject(str).optJSONArray("list");
            // An empty first page goes to onNoDynamics instead of an empty onDynamicsLoaded.
            if (localJSONArray.length() > 0) {
              for (int i = 0; i < localJSONArray.length(); i++)
                localLinkedList.add(DynamicJsonParser.parseDynamic(localJSONArray.getJSONObject(i)));
              if (paramDynamicListCallback != null)
                paramDynamicListCallback.onDynamicsLoaded(localLinkedList, paramBoolean);
            }
            else if (paramDynamicListCallback != null) {
              paramDynamicListCallback.onNoDynamics();
            }
          } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramDynamicListCallback != null)
          paramDynamicListCallback.onDynamicListFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void refreshDynamicCount(final RefreshCountCallback paramRefreshCountCallback, final ResultCallback paramResultCallback, long paramLong)
  {
    StringBuilder localStringBuilder = new StringBuilder().append(URLS.REFRESH_DYNAMIC_COUNT);
    String str = String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
    String mUrl = localStringBuilder.append(ResponseDecoder.encryptString(str, true)).append("&timestamp=").append(paramLong).toString();
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, mUrl, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject) {
        int i;
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          // Only 404 is forwarded. Any other server error reaches no callback.
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 404) && (paramResultCallback != null))
            paramResultCallback.onNoData(1);
        }
        else
        {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          // The body decrypts to a plain integer string. "12" reports 12, while "", "12.0" or "
          // 12" fail to parse and report 0.
          try {
            i = Integer.parseInt(str);
          } catch (Exception localException) {
            localException.printStackTrace();
            i = 0;
          }
          if (paramRefreshCountCallback != null)
            paramRefreshCountCallback.onCountLoaded(i);
        }
      }

      public void onResponse(JSONObject paramJSONObject)
      {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramRefreshCountCallback != null)
          paramRefreshCountCallback.onCountLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void loadRecommendTopics(final RecommendTopicCallback paramRecommendTopicCallback, final ResultCallback paramResultCallback)
  {
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, URLS.GET_RECOMMEND_TOPIC, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          // Only 404 is forwarded. Any other server error reaches no callback.
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 404) && (paramResultCallback != null))
            paramResultCallback.onNoData(2);
        }
        else
        {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          ArrayList<Topic> localArrayList = new ArrayList<Topic>();
          try {
            // This body is a bare JSON array, not an object holding "list". An empty array still
            // reaches onTopicsLoaded as an empty list.
            JSONArray localJSONArray = new JSONArray(str);
            if (localJSONArray.length() > 0) {
              for (int i = 0; i < localJSONArray.length(); i++)
                localArrayList.add(DynamicJsonParser.parseTopic(localJSONArray.optJSONObject(i)));
            }
            if (paramRecommendTopicCallback != null)
              paramRecommendTopicCallback.onTopicsLoaded(localArrayList);
          }
          catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          }
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramRecommendTopicCallback != null)
          paramRecommendTopicCallback.onTopicsLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void loadSortDynamics(final SortDynamicCallback paramSortDynamicCallback, final ResultCallback paramResultCallback, int paramInt, String paramString)
  {
    String str1 = "";
    String str2 = paramString;
    if (str2 == null)
      str2 = "";
    try
    {
      // A topic id of -1 or 0 means no topic filter. The name is URL-encoded as UTF-8, and a null
      // name is sent empty. Topic 5 with "a b&c" gives GET_SORT_DYNAMIC +
      // "?topicId=5&name=a+b%26c". Topic 0 with null gives "?name=". This means GET_SORT_DYNAMIC
      // must carry no query string of its own.
      if ((paramInt != -1) && (paramInt != 0))
        str1 = URLS.GET_SORT_DYNAMIC + "?topicId=" + paramInt + "&name=" + URLEncoder.encode(str2, "UTF-8");
      else
        str1 = URLS.GET_SORT_DYNAMIC + "?name=" + URLEncoder.encode(str2, "UTF-8");
    } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      localUnsupportedEncodingException.printStackTrace();
    }
    // The URL stays empty only if encoding threw, and then nothing is queued and no callback
    // fires. Every Java platform must support UTF-8, so the catch exists only for the checked
    // exception.
    if (TextUtils.isEmpty(str1))
      return;
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, str1, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject paramJSONObject) {
        // Every server error, 404 included, is reported as a failed request of kind 13.
        if (ResponseChecker.hasError(paramJSONObject)) {
          if (paramResultCallback != null)
            paramResultCallback.onRequestFailed(13);
        }
        else
        {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          LinkedList<Dynamic> localLinkedList = new LinkedList<Dynamic>();
          try {
            // The body is a bare JSON array. An empty one is delivered as an empty list.
            JSONArray localJSONArray = new JSONArray(str);
            if ((localJSONArray != null) && (localJSONArray.length() > 0)) {
              for (int i = 0; i < localJSONArray.length(); i++)
                localLinkedList.add(DynamicJsonParser.parseDynamic(localJSONArray.optJSONObject(i)));
            }
            if (paramSortDynamicCallback != null)
              paramSortDynamicCallback.onSortDynamicsLoaded(localLinkedList);
          }
          catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          }
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramSortDynamicCallback != null)
          paramSortDynamicCallback.onSortDynamicsFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void loadTopicByName(final TopicCallback paramTopicCallback, final ResultCallback paramResultCallback, String paramString)
  {
    StringBuilder localStringBuilder1 = new StringBuilder().append(URLS.GET_TOPIC_DATA_FROM_NAME_URL).append("?uid=");
    String str1 = String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
    StringBuilder localStringBuilder2 = localStringBuilder1.append(ResponseDecoder.encryptString(str1, true)).append("&name=");
    // The name is encrypted, not URL-encoded. String.valueOf turns a null name into the text
    // "null", which is then encrypted like any other name.
    String str2 = String.valueOf(paramString);
    String mUrl = localStringBuilder2.append(ResponseDecoder.encryptString(str2, true)).append("&rows=20").toString();
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, mUrl, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 404)) {
            if (paramResultCallback != null)
              paramResultCallback.onNoData(11);
          }
          else if (paramResultCallback != null)
            paramResultCallback.onRequestFailed(11);
        }
        else {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          try {
            JSONObject localJSONObject = new JSONObject(str);
            Topic localTopic = DynamicJsonParser.parseTopic(localJSONObject.optJSONObject("topic"));
            JSONObject localObject = localJSONObject.optJSONObject("dynamics");
            JSONArray localJSONArray = localObject.optJSONArray("list");
            // hasNextPage is true when absent. The list is handed on unparsed as a JSONArray.
            boolean bool = localObject.optBoolean("hasNextPage", true);
            if (paramTopicCallback != null)
              paramTopicCallback.onTopicLoaded(localTopic, localJSONArray, bool);
          }
          catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          }
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramTopicCallback != null)
          paramTopicCallback.onTopicLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void informDynamic(final InformCallback paramInformCallback, final ResultCallback paramResultCallback, final long paramLong, final String paramString)
  {
    // On failure this call passes on the reason string instead of a kind number. The exception is
    // the 600002 rejection, which reports kind 9.
    MxrJsonRequest local4 = new MxrJsonRequest(1, URLS.INFORM_DYNAMIC, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 600002)) {
            if (paramResultCallback != null)
              paramResultCallback.onActionRejected(9);
          }
          else if (paramResultCallback != null) {
            paramResultCallback.onReportFailed(paramString);
          }
        } else if (paramInformCallback != null) {
          paramInformCallback.onInformSucceeded();
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramInformCallback != null)
          paramInformCallback.onInformFailed(paramString);
      }
    }) {
      // The body fields are read when Volley sends the request, not when it is queued.
      public byte[] getBody() {
        HashMap localHashMap = new HashMap();
        localHashMap.put("userId", DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
        localHashMap.put("reportId", Long.valueOf(paramLong));
        localHashMap.put("reportReason", paramString);
        return encodeBody(localHashMap);
      }
    };
    RequestQueueManager.getInstance().addRequest(local4);
  }

  public void loadMoreDynamics(final LoadMoreCallback paramLoadMoreCallback, final ResultCallback paramResultCallback, long paramLong)
  {
    StringBuilder localStringBuilder1 = new StringBuilder().append(URLS.LOAD_MORE_DYNAMIC);
    String str = String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId());
    // paramLong is sent as the timestamp cursor, with 20 rows per page.
    StringBuilder localStringBuilder2 = localStringBuilder1.append(ResponseDecoder.encryptString(str, true)).append("&timestamp=").append(paramLong).append("&rows=20");
    String mUrl = localStringBuilder2.toString();
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, mUrl, null, new Response.Listener<JSONObject>()
    {
      public void handleResponse(JSONObject paramJSONObject) {
        if (ResponseChecker.hasError(paramJSONObject)) {
          ResponseHeader localResponseHeader = ResponseChecker.getResponseHeader(paramJSONObject);
          if ((localResponseHeader != null) && (localResponseHeader.getErrCode() == 404))
          {
            if (paramResultCallback != null)
              paramResultCallback.onNoData(4);
          }
          else if (paramResultCallback != null) {
            paramResultCallback.onRequestFailed(4);
          }
        } else {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          LinkedList<Dynamic> localLinkedList = new LinkedList<Dynamic>();
          try {
            JSONObject localJSONObject = new JSONObject(str);
            JSONArray localJSONArray = localJSONObject.optJSONArray("list");
            // Unlike loadDynamicList, an empty "list" is delivered as an empty list rather than
            // through a separate no-data call.
            for (int i = 0; i < localJSONArray.length(); i++)
              localLinkedList.add(DynamicJsonParser.parseDynamic(localJSONArray.getJSONObject(i)));
            if (paramLoadMoreCallback != null)
              paramLoadMoreCallback.onDynamicsLoaded(localLinkedList);
          } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramLoadMoreCallback != null)
          paramLoadMoreCallback.onLoadMoreFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void loadMoreTopicDynamics(final LoadMoreTopicCallback paramLoadMoreTopicCallback, final ResultCallback paramResultCallback, int paramInt1, long paramLong, int paramInt2)
  {
    // The int topic id fills the placeholder of LOAD_MORE_TOPIC_DYNAMIC, and the encrypted login
    // id follows directly. Topic 7, timestamp 100 and orderNum 3 give the formatted text + id +
    // "&timestamp=100&orderNum=3&rows=20".
    String str1 = String.format(URLS.LOAD_MORE_TOPIC_DYNAMIC, new Object[] { Integer.valueOf(paramInt1) });
    String str2 = str1 + ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true);
    String str3 = str2 + "&timestamp=" + paramLong;
    String str4 = str3 + "&orderNum=" + paramInt2;
    String str5 = str4 + "&rows=20";
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, str5, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject paramJSONObject) {
        // Every server error, 404 included, is reported as a failed request of kind 12.
        if (ResponseChecker.hasError(paramJSONObject)) {
          if (paramResultCallback != null)
            paramResultCallback.onRequestFailed(12);
        }
        else
        {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          try {
            JSONObject localJSONObject = new JSONObject(str);
            JSONObject localJSONObject2 = localJSONObject.optJSONObject("dynamics");
            JSONArray localJSONArray = localJSONObject2.optJSONArray("list");
            // hasNextPage is true when absent. It is passed with both the loaded and the empty
            // outcome.
            boolean bool = localJSONObject2.optBoolean("hasNextPage", true);
            if (localJSONArray.length() > 0) {
              LinkedList<Dynamic> localLinkedList = new LinkedList<Dynamic>();
              for (int i = 0; i < localJSONArray.length(); i++)
                localLinkedList.add(DynamicJsonParser.parseDynamic(localJSONArray.getJSONObject(i)));
              if (paramLoadMoreTopicCallback != null)
                paramLoadMoreTopicCallback.onDynamicsLoaded(localLinkedList, bool);
            }
            else if (paramLoadMoreTopicCallback != null) {
              paramLoadMoreTopicCallback.onNoDynamics(bool);
            }
          } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramLoadMoreTopicCallback != null)
          paramLoadMoreTopicCallback.onLoadFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  public void refreshTopicDynamics(final RefreshTopicCallback paramRefreshTopicCallback, final ResultCallback paramResultCallback, int paramInt1, long paramLong, int paramInt2)
  {
    // The URL has the same shape as in loadMoreTopicDynamics, built on REFRESH_TOPIC_DYNAMIC.
    String str1 = String.format(URLS.REFRESH_TOPIC_DYNAMIC, new Object[] { Integer.valueOf(paramInt1) });
    String str2 = str1 + ResponseDecoder.encryptString(String.valueOf(DatabaseHelper.getInstance(AppContextHolder.getContext()).getLoginUserId()), true);
    String str3 = str2 + "&timestamp=" + paramLong;
    String str4 = str3 + "&orderNum=" + paramInt2;
    String str5 = str4 + "&rows=20";
    MxrJsonRequest localMxrJsonRequest = new MxrJsonRequest(0, str5, null, new Response.Listener<JSONObject>() {
      public void handleResponse(JSONObject paramJSONObject) {
        // Every server error, 404 included, is reported as a failed request of kind 10.
        if (ResponseChecker.hasError(paramJSONObject)) {
          if (paramResultCallback != null)
            paramResultCallback.onRequestFailed(10);
        }
        else
        {
          String str = ResponseDecoder.decrypt(paramJSONObject.optString("Body"));
          try {
            JSONObject localJSONObject = new JSONObject(str);
            // A missing "total" yields 0. The dynamics list is handed on as a raw JSONArray, not
            // parsed into Dynamic objects.
            int i = localJSONObject.optInt("total");
            Topic localTopic = DynamicJsonParser.parseTopic(localJSONObject.optJSONObject("topic"));
            JSONArray localJSONArray = localJSONObject.optJSONObject("dynamics").optJSONArray("list");
            if (paramRefreshTopicCallback != null)
              paramRefreshTopicCallback.onTopicRefreshed(i, localTopic, localJSONArray);
          } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
          } 
        }
      }

      public void onResponse(JSONObject paramJSONObject) {
        handleResponse(paramJSONObject);
      }
    }
    , new Response.ErrorListener() {
      public void onErrorResponse(VolleyError paramVolleyError) {
        if (paramRefreshTopicCallback != null)
          paramRefreshTopicCallback.onRefreshFailed();
      }
    });
    RequestQueueManager.getInstance().addRequest(localMxrJsonRequest);
  }

  /**
   * The boolean is the server's hasNextPage, which is true when the field is absent.
   */
  public static abstract interface LoadMoreTopicCallback
  {
    public abstract void onDynamicsLoaded(LinkedList<Dynamic> paramLinkedList, boolean paramBoolean);

    public abstract void onLoadFailed();

    public abstract void onNoDynamics(boolean paramBoolean);
  }

  public static abstract interface TopicCallback
  {
    public abstract void onTopicLoadFailed();

    /**
     * The JSONArray is the unparsed "dynamics.list". The boolean is hasNextPage, true when absent.
     */
    public abstract void onTopicLoaded(Topic paramTopic, JSONArray paramJSONArray, boolean paramBoolean);
  }

  public static abstract interface RefreshTopicCallback
  {
    public abstract void onRefreshFailed();

    /**
     * The int is "total", or 0 when absent. The JSONArray is the unparsed "dynamics.list".
     */
    public abstract void onTopicRefreshed(int paramInt, Topic paramTopic, JSONArray paramJSONArray);
  }

  public static abstract interface InformCallback
  {
    /**
     * Receives the same reason string that was passed to informDynamic.
     */
    public abstract void onInformFailed(String paramString);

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

  public static abstract interface LoadMoreCallback
  {
    public abstract void onDynamicsLoaded(LinkedList<Dynamic> paramLinkedList);

    public abstract void onLoadMoreFailed();
  }

  public static abstract interface RecommendTopicCallback
  {
    public abstract void onTopicsLoadFailed();

    public abstract void onTopicsLoaded(ArrayList<Topic> paramArrayList);
  }

  public static abstract interface SortDynamicCallback
  {
    public abstract void onSortDynamicsLoaded(LinkedList<Dynamic> paramLinkedList);

    public abstract void onSortDynamicsFailed();
  }

  public static abstract interface RefreshCountCallback
  {
    /**
     * The count comes from the decrypted body, and is 0 when that body does not parse as an int.
     */
    public abstract void onCountLoaded(int paramInt);

    public abstract void onCountLoadFailed();
  }

  public static abstract interface DynamicListCallback
  {
    /**
     * The boolean is the flag given to loadDynamicList, returned unchanged.
     */
    public abstract void onDynamicsLoaded(LinkedList<Dynamic> paramLinkedList, boolean paramBoolean);

    public abstract void onDynamicListFailed();

    /**
     * Called when the first page holds no dynamics.
     */
    public abstract void onNoDynamics();
  }

  /** Receives the server-side error outcomes; the int identifies the request kind. */
  public static abstract interface ResultCallback
  {
    /** Server answered with error code 404. */
    public abstract void onNoData(int paramInt);

    /**
     * Only informDynamic uses this, passing its reason string, for server errors other than
     * 600002.
     */
    public abstract void onReportFailed(String paramString);

    /**
     * Kinds 8, 10, 12 and 13 send every server error here, without separating out 404 or 600002.
     * Kinds 1 and 2 never call it.
     */
    public abstract void onRequestFailed(int paramInt);

    /** Server answered with error code 600002. */
    public abstract void onActionRejected(int paramInt);
  }
}
