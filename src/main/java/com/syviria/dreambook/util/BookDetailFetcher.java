/*
 * Fetches one book's detail record by GUID over a Volley GET and maps the decoded JSON body onto a
 * Book that is handed to the callback. Each listener path (server failure, empty or not-found
 * body, JSON error, success, network error) ends by calling the callback once. When waitForResult
 * is set, each path also raises a shared flag. The calling thread, if it is not the main thread,
 * blocks until that flag is raised, which makes the call synchronous for background callers.
 */
package com.syviria.dreambook.util;

import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍详情获取器
 */
public class BookDetailFetcher
{
	/**
	 * 书籍详情回调
	 */
	public interface BookDetailCallback
	{
		/**
		 * 获取书籍详情成功
		 * @param book 书籍信息
		 */
		void onDetailSuccess(Book book);

		/**
		 * 获取书籍详情失败
		 * @param error 错误信息
		 */
		void onDetailFailed(VolleyError error);
	}

	/**
	 * 获取书籍详情
	 * @param bookGUID 书籍GUID
	 * @param callback 回调
	 * @param waitForResult 是否等待结果
	 */
	public static void fetchBookDetail(String bookGUID, final BookDetailCallback callback, boolean waitForResult)
	{
		// The one-element array is both the monitor and the done flag; it is final so the
		// anonymous listeners can write to it, and it must be set under its own lock before
		// notifyAll so the waiting loop below cannot miss the wake-up.
		final boolean[] lock = new boolean[1];
		Listener<JSONObject> listener = new Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response)
			{
				if (ResponseChecker.isFailure(response))
				{
					if (callback != null)
					{
						callback.onDetailFailed(null);
					}
					if (waitForResult)
					{
						synchronized (lock)
						{
							lock[0] = true;
							lock.notifyAll();
						}
					}
					return;
				}

				String body = response.optString("Body");
				ResponseHeader responseHeader = ResponseChecker.getHeader(response);
				// A header whose error message equals the fixed not-found text is reported as
				// failure even with a body present; a null header skips this check entirely and
				// lets an empty body fall through to the JSON parse, which then fails with a
				// JSONException.
				if (responseHeader != null && (StringUtils.isEmpty(body) || "未找到数据".equals(responseHeader.getErrMsg())))
				{
					if (callback != null)
					{
						callback.onDetailFailed(null);
					}
					if (waitForResult)
					{
						synchronized (lock)
						{
							lock[0] = true;
							lock.notifyAll();
						}
					}
					return;
				}

				// The Body field is decoded before parsing; a parse error on the decoded text is
				// reported through onDetailFailed wrapped in a VolleyError, unlike the earlier
				// failure paths which pass null.
				body = ResponseDecoder.decode(body);
				JSONObject bookObject;
				Book book = null;
				try
				{
					bookObject = new JSONObject(body);
					book = new Book();
					book.setBookName(JsonUtils.getString(bookObject, "bookName"));
					book.setGUID(JsonUtils.getString(bookObject, "bookGUID"));
					book.setCoverImagePath(JsonUtils.getString(bookObject, "bookCoverURL"));
					book.setPressID(JsonUtils.getString(bookObject, "pressId"));
					book.setPressName(JsonUtils.getString(bookObject, "pressName"));
					book.setDescription(JsonUtils.getString(bookObject, "bookDESC"));
					book.setBookMailURL(JsonUtils.getString(bookObject, "bookMailURL"));
					book.setBookSize(bookObject.optLong("bookSize"));
					book.setBookType(JsonUtils.getString(bookObject, "bookType"));
					book.setCreateDate(JsonUtils.getString(bookObject, "bookCreateTime"));
					book.setFileListURL(JsonUtils.getString(bookObject, "bookFileList"));
					book.setDownloadTime(bookObject.optLong("bookDownloadTimes"));
					book.setUnlockType(bookObject.optInt("bookUnlockType"));
					book.setBookPublisherID(bookObject.optInt("bookPublisherID"));
                    book.setReadTime(bookObject.optLong("bookReadTimes"));
                    book.setStar(bookObject.optInt("bookStar"));
					book.setLockedPage(JsonUtils.getString(bookObject, "bookLockedPage"));
					book.setDeletedPageNos(JsonUtils.getString(bookObject, "deletedPageNos"));
                    book.setBookReadType(bookObject.optInt("bookReadType"));
                    book.setBookCategory(bookObject.optInt("bookCategory"));
                    // Only the value 1 counts as free-by-scan; a missing key defaults to 0 and any
                    // other number, for example 2, gives false.
                    int isFreeByScan = bookObject.optInt("isFreeByScan", 0);
                    if (isFreeByScan == 1) {
                        book.setFreeByScan(true);
                    } else {
                        book.setFreeByScan(false);
                    }
					book.setSerialNum(JsonUtils.getString(bookObject, "bookSeries"));
					// The price arrives as a string; an empty or unparsable value such as "abc"
					// leaves the Book's price at whatever it already held instead of failing the
					// whole detail.
					String price = bookObject.optString("bookPrice");
					if (!TextUtils.isEmpty(price)){
						try{
							book.setBookPrice(Float.parseFloat(price));
						}catch(NumberFormatException e){
							//ignore
						}
					}
					book.setQaId(bookObject.optInt("qaId"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					if (callback != null)
					{
						callback.onDetailFailed(new VolleyError(e));
					}
					if (waitForResult)
					{
						synchronized (lock)
						{
							lock[0] = true;
							lock.notifyAll();
						}
					}
					return;
				}
				if (callback != null)
				{
					callback.onDetailSuccess(book);
				}
				if (waitForResult)
				{
					synchronized (lock)
					{
						lock[0] = true;
						lock.notifyAll();
					}
				}
			}
		};

		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (callback != null)
				{
					callback.onDetailFailed(error);
				}
				if (waitForResult)
				{
					synchronized (lock)
					{
						lock[0] = true;
						lock.notifyAll();
					}
				}
			}
		};

		MxrJsonRequest request = new MxrJsonRequest(Method.GET, URLS.GET_BOOK_DETAIL + bookGUID, null, listener,
				errorListener);
		RequestQueueManager.getInstance().addRequest(request);

		// Waiting is skipped on the main thread: with Volley's default delivery the listeners run
		// on the main looper, so blocking it would keep the flag from ever being set and hang
		// forever.
		if (waitForResult && Looper.myLooper() != Looper.getMainLooper())
		{
			synchronized (lock)
			{
				try
				{
					// The loop re-checks the flag to survive spurious wake-ups; an interrupt ends
					// the wait early and the method returns before the callback may have run.
					while (!lock[0])
					{
						lock.wait();
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
