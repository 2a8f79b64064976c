/*
 * Turns three asynchronous Volley requests into blocking calls: a book preview by scanned barcode,
 * the full download info by book GUID, and a list of books by barcode. Each method queues a
 * request, then waits on a private lock until the success or error listener calls notifyAll. The
 * success listener checks the response, decodes its "Body" string and parses it into this
 * instance's matching field, which the method then returns. Because results live in fields, a
 * failed or interrupted call returns whatever an earlier call on the same instance left there, or
 * null. Callers must run these off the thread that delivers the listener callbacks, or the wait
 * never ends.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadObject;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.network.MxrJsonRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类提供了从网络获取相关书籍信息的方法：
 * 
 * ResBookInfo的预览版（用于首次从扫码获取，主要是获取文件列表和二进制MD5）
 * 
 * ResBookInfo的下载版（用于用户点下载之后的完整信息，主要是完整的文件列表）
 * 
 * 基于ISBN的书籍列表
 */
public class BookInfoFetcher {

	/**
	 * Written by the listeners and read by the waiting methods after they wake; each field is
	 * replaced only once the decoded body parses.
	 */
	private ResBookInfo previewBook;
	private ResBookInfo downloadBook;
	private List<Book> bookList;

	/**
	 * 从网络获取ResBookInfo的预览版
	 * 
	 * @param barcode
	 * @return
	 */
	public ResBookInfo fetchPreviewBook(String barcode) {
		final Object lock = new Object();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parsePreviewBook(response);
			}

			// Every path through here ends in notifyAll, so the waiting caller wakes on error
			// responses and parse failures alike.
			public void parsePreviewBook(JSONObject result) {
				boolean hasError = com.syviria.dreambook.util.network.ResponseChecker
						.isError(result);
				if (hasError) {
					synchronized (lock) {
						lock.notifyAll();
					}
					return;
				}
				String body = result.optString("Body");
				body = ResponseDecoder.decode(body);
				try {
					JSONObject json = new JSONObject(body);
					// Used as createTime when the server sends no createDate: the current local
					// time, with unpadded hour, minute and second.
					SimpleDateFormat dsp = new SimpleDateFormat(
							"yyyy-MM-dd H:m:s", Locale.CHINA);
					Date md = new Date(System.currentTimeMillis());
					String now = dsp.format(md);
					// Assigned before its fields are read, so a JSONException part-way through
					// leaves the fields set so far on the returned object.
					previewBook = new ResBookInfo();
					previewBook.setBookGuid(com.syviria.dreambook.util.JsonUtils
							.getString(json, "bookGuid"));
					previewBook.setBarCode(com.syviria.dreambook.util.JsonUtils
							.getString(json, "barCode"));
					previewBook.setBookName(com.syviria.dreambook.util.JsonUtils
							.getString(json, "bookName"));
					previewBook.setCreateTime(json.optString(
							"createDate", now));
					previewBook
							.setBookIconUrl(com.syviria.dreambook.util.JsonUtils
									.getString(json, "bookIconUrl"));
					previewBook.setTotalSize(json.optLong(
							"totalSize", 0));
					previewBook
							.setBookType(com.syviria.dreambook.util.JsonUtils
									.getString(json, "bookType"));
					previewBook
							.setPublishID(com.syviria.dreambook.util.JsonUtils
									.getString(json, "publisher"));
					String tag = com.syviria.dreambook.util.JsonUtils.getString(json,
							"bookTagList");
					previewBook.setBookTagList(tag);
					String serial = com.syviria.dreambook.util.JsonUtils.getString(json,
							"bookListID");
					previewBook.setBookListID(serial);
					String markersURL = com.syviria.dreambook.util.JsonUtils.getString(
							json, "MarkersURL");
					if (!TextUtils.isEmpty(markersURL)) {
						// Keeps everything up to and including the last slash as the file base
						// URL, so "a/b/markers.dat" gives "a/b/". A URL with no slash gives an
						// empty string.
						String bookFileHost = markersURL.substring(0, markersURL.lastIndexOf("/")+1);
						previewBook.setFileUrl(bookFileHost);
					}
					ArrayList<ResFile> files = new ArrayList<ResFile>();
					JSONArray fileArray = json
							.optJSONArray("bookModels");
					if (null != fileArray && fileArray.length() > 0) {
						for (int i = 0; i < fileArray.length(); i++) {
							JSONObject res = fileArray.getJSONObject(i);
							String path = res.optString("fileName");
							// Entries with no fileName are skipped. The name is also used as the
							// file's relative URL, and a missing fileState or fileType defaults to
							// 0.
							if(!TextUtils.isEmpty(path)){
								String path_md5 = res
										.optString("fileMD5");
								long path_size = res
										.optLong("fileSize");
								int path_state = res
										.optInt("fileState", 0);
								int path_filetype = res.optInt("fileType");
								
								ResFile file = new ResFile();
								file.setFileName(path);
								file.setUrl(path);
								file.setMd5(path_md5);
								file.setSize(path_size);
								file.setFileType(path_filetype);
								file.setFileState(path_state);
								files.add(file);
							}
						}
					}
					previewBook.setResFileList(files);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET,
				URLS.GET_PREVIEW_BOOK_FROM_PLANAR_BARCODE + barcode, null,
				listener, errorListener);

		// The request is queued while the lock is held. The listener must take the same lock to
		// notify, so it cannot fire before wait releases it, and its wake-up cannot be lost.
		synchronized (lock) {
			RequestQueueManager.getInstance().add(request);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the thread's interrupt flag, then falls through to return whatever
				// previewBook holds.
				Thread.currentThread().interrupt();
			}
		}
		return previewBook;
	}

	/**
	 * 从网络获取ResBookInfo的下载版
	 * 
	 * @param bookGuid
	 * @param barcode
	 * @return
	 */
	public ResBookInfo fetchDownloadBook(String bookGuid, String barcode) {
		final Object lock = new Object();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parseDownloadBook(response);
			}

			// Follows the same flow as the preview parse but sets no tag list or book list id. The
			// file list sits under "fileList" inside a "bookModel" object.
			public void parseDownloadBook(JSONObject result) {
				boolean hasError = com.syviria.dreambook.util.network.ResponseChecker
						.isError(result);
				if (hasError) {
					synchronized (lock) {
						lock.notifyAll();
					}
					return;
				}
				String body = result.optString("Body");
				body = ResponseDecoder.decode(body);
				try {
					JSONObject json = new JSONObject(body);
					SimpleDateFormat dsp = new SimpleDateFormat(
							"yyyy-MM-dd H:m:s", Locale.CHINA);
					Date md = new Date(System.currentTimeMillis());
					String now = dsp.format(md);
					downloadBook = new ResBookInfo();
					downloadBook.setBookGuid(com.syviria.dreambook.util.JsonUtils.getString(json, "bookGuid"));
					downloadBook.setBarCode(com.syviria.dreambook.util.JsonUtils.getString(json, "barCode"));
					downloadBook.setBookName(com.syviria.dreambook.util.JsonUtils.getString(json, "bookName"));
					downloadBook.setCreateTime(json.optString("createDate", now));
					downloadBook.setBookIconUrl(com.syviria.dreambook.util.JsonUtils.getString(json, "bookIconUrl"));
					downloadBook.setTotalSize(json.optLong("totalSize", 0));
					downloadBook.setBookType(com.syviria.dreambook.util.JsonUtils.getString(json, "bookType"));
					downloadBook.setPublishID(com.syviria.dreambook.util.JsonUtils.getString(json, "publisher"));
					String markersURL = com.syviria.dreambook.util.JsonUtils.getString(json, "MarkersURL");
					if (!TextUtils.isEmpty(markersURL)) {
						String bookFileHost = markersURL.substring(0, markersURL.lastIndexOf("/")+1);
						downloadBook.setFileUrl(bookFileHost);
					}
					ArrayList<ResFile> files = new ArrayList<ResFile>();
					// A missing bookModel or fileList gives an empty file list, not null.
					JSONObject bookModel = json.optJSONObject("bookModel");
					if(bookModel != null)
					{
						JSONArray fileArray = bookModel.optJSONArray("fileList");
						if (null != fileArray && fileArray.length() > 0) {
							for (int i = 0; i < fileArray.length(); i++) {
								JSONObject res = fileArray.getJSONObject(i);
								String path = res.optString("fileName");
								if(!TextUtils.isEmpty(path)){
									String path_md5 = res.optString("fileMD5");
									long path_size = res.optLong("fileSize");
									int path_state = res.optInt("fileState", 0);
									int path_filetype = res.optInt("fileType");
									ResFile file = new ResFile();
									file.setFileName(path);
									file.setUrl(path);
									file.setMd5(path_md5);
									file.setSize(path_size);
									file.setFileType(path_filetype);
									file.setFileState(path_state);
									files.add(file);
								}
							}
						}
					}
					downloadBook.setResFileList(files);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		String hostHeader = "";
		if (barcode.indexOf("http") > 0) {
			hostHeader = barcode.subSequence(0, barcode.indexOf("http") - 1)
					.toString();
		}
		// The request URL is built from the book GUID alone; the barcode is not part of it.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET,
				URLS.GET_BOOK_DOWNLOAD_BEFORE + bookGuid, null, listener,
				errorListener);

		// Queued under the lock before waiting, for the same reason as in fetchPreviewBook.
		synchronized (lock) {
			RequestQueueManager.getInstance().add(request);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		return downloadBook;
	}

	/**
	 * 根据ISBN获取相关书籍列表
	 * @param barcode
	 * @return
	 */
	public List<Book> fetchBookListByBarcode(final String barcode) {
		final Object lock = new Object();
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parseBookList(response);
			}

			public void parseBookList(JSONObject result) {
				boolean hasError = com.syviria.dreambook.util.network.ResponseChecker
						.isError(result);
				if (hasError) {
					synchronized (lock) {
						lock.notifyAll();
					}
					return;
				}
				String body = result.optString("Body");
				body = ResponseDecoder.decode(body);
				try {
					// The body must be a JSON array. bookList is replaced only when it parses, and
					// entries that are not objects are skipped.
					JSONArray bookArray = new JSONArray(body);
					bookList = new ArrayList<Book>();
					for (int i = 0; i < bookArray.length(); i++) {
						JSONObject bookJson = bookArray.optJSONObject(i);
						if (null != bookJson) {
							// Each entry becomes a LoadObject; missing press, date and series
							// strings default to "" and BookType defaults to "0".
							Book book = new LoadObject();
							book.setGUID(bookJson
									.optString("BookGUID"));
							book.setISBN(bookJson.optString("BarCode"));
							book.setCoverImagePath(bookJson
									.optString("bookIconURL"));
							book.setBookName(bookJson.optString("BookName"));
							book.setBookSize(bookJson
									.optLong("TotalSize", 0));
							book.setPressID(bookJson.optString("PressID", ""));
							book.setPressName(bookJson.optString("PressName",
									""));
							book.setBookType(bookJson.optString("BookType", "0"));
							book.setCreateDate(bookJson.optString("CreateDate", ""));
							book.setFileListURL(bookJson
									.optString("bookFileList"));
							book.setSerialNum(bookJson.optString("BookSeries",
									""));
							// unlockType is read as text and parsed to an int, defaulting to 0
							// when absent.
							book.setUnlockType(Integer.parseInt(bookJson.optString("unlockType", String.valueOf(0))));
							book.setLockedPage(bookJson.optString("bookLockedPage",""));
							String price = bookJson.optString("bookPrice");
							// A price that fails to parse is ignored, and the book's price is left
							// unset.
							if (!TextUtils.isEmpty(price)) {
								try {
									book.setBookPrice(Float.parseFloat(price));
								} catch (NumberFormatException e) {
								}
							}
							// A missing isLock counts as locked: both the default 1 and any other
							// non-zero value set the lock.
							int isLock = bookJson.optInt("isLock", 1);
							if (0 != isLock) {
								book.setSerialLock(true);
							} else {
								book.setSerialLock(false);
							}
							bookList.add(book);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		};
		// A POST whose body is the barcode map encoded by encodeBody, with no query parameters in
		// the URL.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,
				URLS.GET_BOOK_FROM_BARCODE, null, listener, errorListener) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("barCode", barcode);
				return encodeBody(args);
			};
		};

		synchronized (lock) {
			RequestQueueManager.getInstance().add(request);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		return bookList;
	}
}
