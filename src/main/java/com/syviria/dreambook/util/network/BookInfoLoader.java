/*
 * Fetches a list of books from a remote service on a background thread and hands the result to a
 * callback. Callers take the shared instance and call loadBookInfo with a mode. Mode 1 sends a
 * provider string built from the package key, OS version, located city and current time. Mode 2
 * passes the caller's value through. The JSON reply is turned into Book objects, and the callback
 * runs on the worker thread: onSuccess only when parsing completes with result code zero,
 * otherwise onError.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.ApiClient;
import com.syviria.dreambook.util.IpCityLocator;
import com.syviria.dreambook.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoLoader {
    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    private static BookInfoLoader mComposeUtils;
    /**
     * Set to 0 and not read here; loadBookInfo's parameter of the same name is what selects the
     * request mode.
     */
    public final int type;

    private BookInfoLoader() {
        type = 0;
    }

    public static BookInfoLoader getInstance() {
        if (mComposeUtils == null) {
            mComposeUtils = new BookInfoLoader();
        }
        return mComposeUtils;
    }

    public interface BookInfoCallback {
        void onSuccess(ArrayList<Book> bookList);

        void onError(String error);
    }

    /**
     * Any mode other than 1 or 2 leaves paramList null, so no request is sent and the callback
     * gets onError with the default message.
     */
    public void loadBookInfo(final BookInfoCallback callback, final int type, final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] paramList = null;
                // Default error text, kept when no request is sent or the reply is empty;
                // otherwise replaced by the service's ResultMessage.
                String message = "json is null";
                if (type == 1) {
                    String city = IpCityLocator.getInstance().fetchCity();
                    String pkgKey = ApiClient.getPackageKey();
                    String osVer = ApiClient.getOsVersion();
                    // If any of the three parts is empty, no request is made and the caller
                    // receives onError("json is null").
                    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(pkgKey) && !TextUtils.isEmpty(osVer)) {
                        // Yields "key-android ver-city/date time"; the H:m:s pattern does not
                        // zero-pad, so 9:05:07 is written as 9:5:7.
                        String provider = new StringBuffer().append(pkgKey).append("-").append("android ").append(osVer).append("-").append(city).append("/").append(new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.CHINA).format(new Date(System.currentTimeMillis()))).toString();
                        paramList = new String[]{String.valueOf(type), provider};
                    }
                } else if (type == 2) {
                    paramList = new String[]{String.valueOf(type), value};
                }
                boolean isSuccess = false;
                int resCode = 0;
                ArrayList<Book> list = null;
                if (paramList != null) {
                    String response = DataServiceFacade.getInstance().fetchTextFromService("GetInformationByPageUrl", paramList);
                    if (!TextUtils.isEmpty(response)) {
                        LogUtil.logDebug(response);
                        list = new ArrayList<>();
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // A reply without HResult is read as -1, which skips the data and ends
                            // in onError.
                            resCode = jsonObj.optInt("HResult", -1);
                            message = jsonObj.optString("ResultMessage");
                            if (resCode >= 0) {
                                // getJSONArray throws when ResultData is absent; the catch below
                                // then leaves isSuccess false, so onError is called.
                                JSONArray dataArr = jsonObj.getJSONArray("ResultData");
                                for (int i = 0; i < dataArr.length(); i++) {
                                    JSONObject bookObj = dataArr.getJSONObject(i);
                                    Book book = new Book();
                                    book.setGUID(bookObj.optString("BookGUID"));
                                    book.setISBN(bookObj.optString("BarCode"));
                                    book.setCoverImagePath(bookObj.optString("bookIconURL"));
                                    book.setBookName(bookObj.optString("BookName"));
                                    book.setBookSize(bookObj.optLong("TotalSize"));
                                    book.setPressID(bookObj.optString("PressID"));
                                    book.setPressName(bookObj.optString("PressName"));
                                    book.setExtStr1(bookObj.optString("MAS_FullName"));
                                    book.setBookType(bookObj.optString("BookType"));
                                    book.setCreateDate(bookObj.optString("CreateDate"));
                                    book.setFileListURL(bookObj.optString("bookFileList"));
                                    book.setHandleType(bookObj.optInt("handleType"));
                                    // Only templateId has its own default ("1"); other missing
                                    // text fields become empty strings and missing numbers become
                                    // 0.
                                    book.setTemplateId(bookObj.optString("templateId", "1"));
                                    book.setBookTagList(bookObj.optString("bookTagList"));
                                    book.setBookListID(bookObj.optString("bookListID"));
                                    book.setUnlockType(bookObj.optInt("unlockType"));
                                    list.add(book);
                                }
                                // Reached only after every entry parsed; a JSONException part-way
                                // drops the partly filled list.
                                isSuccess = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // onSuccess needs both a full parse and a code of exactly 0; a positive code
                // parses the books but still ends in onError with the service message.
                if (isSuccess) {
                    if (resCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    } else if (callback != null) {
                        callback.onError(message);
                    }
                } else if (callback != null) {
                    callback.onError(message);
                }
            }
        }).start();
    }
}
