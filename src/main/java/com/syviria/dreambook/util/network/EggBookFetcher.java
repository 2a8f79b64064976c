/*
 * Fetches a random set of "egg" books on a background thread and delivers them to EggBookCallback
 * on that thread. It sends the GUIDs of the books the caller already holds as one comma-joined
 * parameter. ResultData elements are mapped onto Book objects, and a default tag and list id fill
 * the gaps. HResult 0 gives onSuccess. A negative or missing code, a positive code, or a parse
 * failure gives onError.
 */
package com.syviria.dreambook.util.network;

import android.text.TextUtils;

import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EggBookFetcher {
    private static EggBookFetcher instance = null;
    public final int userId = 0;

    public interface EggBookCallback {
        void onError(String str);

        void onSuccess(List<Book> list);
    }

    public static EggBookFetcher getInstance() {
        if (instance == null) {
            instance = new EggBookFetcher();
        }
        return instance;
    }

    /**
     * Each GUID is followed by a comma, including the last one, so GUIDs A and B give "A,B,". A
     * null or empty list gives null.
     */
    private String joinBookGuids(List<Book> books) {
        if (books == null || books.size() <= 0) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (Book book : books) {
            buffer.append(book.getGUID());
            buffer.append(",");
        }
        return buffer.toString();
    }

    public void fetchRandomEggs(final EggBookCallback callback, List<Book> currentBooks) {
        final List<Book> list = currentBooks;
        new Thread(new Runnable() {
            public void run() {
                String[] params;
                // A null or empty list sends one empty-string parameter instead of the null
                // joinBookGuids would return.
                if (list == null || list.size() <= 0) {
                    params = new String[]{""};
                } else {
                    params = new String[]{EggBookFetcher.this.joinBookGuids(list)};
                }
                String result = DataServiceFacade.getInstance().fetchStringFromService("GetEggsByRandom", params);
                String errorMsg = "json is null";
                boolean found = false;
                int errorCode = 0;
                List<Book> bookList = null;
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.logDebug(result);
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing HResult becomes -1, which skips ResultData and leads to
                        // onError.
                        errorCode = json.optInt("HResult", -1);
                        errorMsg = json.optString("ResultMessage");
                        if (errorCode >= 0) {
                            bookList = new ArrayList<>();
                            JSONArray bookArray = json.getJSONArray("ResultData");
                            for (int i = 0; i < bookArray.length(); i++) {
                                JSONObject object = bookArray.getJSONObject(i);
                                // Every field is read with opt methods, so a missing field becomes
                                // an empty string or 0 instead of aborting. Only a missing
                                // ResultData or a non-object element throws.
                                Book book = new Book();
                                book.setBookID(object.optString("BookID"));
                                book.setGUID(object.optString("BookGUID"));
                                book.setISBN(object.optString("BarCode"));
                                book.setCoverImagePath(object.optString("bookIconURL"));
                                book.setBookName(object.optString("BookName"));
                                book.setBookSize(object.optLong("TotalSize"));
                                book.setPressID(object.optString("PressID"));
                                book.setPressName(object.optString("PressName"));
                                book.setBookType(object.optString("BookType"));
                                book.setCreateDate(object.optString("CreateDate"));
                                book.setFileListURL(object.optString("bookFileList"));
                                book.setBookTagList(object.optString("bookTagList"));
                                book.setBookListID(object.optString("bookListID"));
                                // Fall back to a default tag and list when either is missing
                                if (TextUtils.isEmpty(book.getBookTagList()) || TextUtils.isEmpty(book.getBookListID())) {
                                    // Both values are replaced even when only one is missing. For
                                    // example, tag "7" with no list id becomes "14" and "248".
                                    book.setBookTagList("14");
                                    book.setBookListID("248");
                                }
                                bookList.add(book);
                            }
                            found = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (found) {
                    // A positive HResult falls through to onError with the server message.
                    if (errorCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(bookList);
                            return;
                        }
                        return;
                    } else if (callback == null) {
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(errorMsg);
                }
            }
        }).start();
    }
}
