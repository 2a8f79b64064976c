/*
 * Keeps an in-memory list of downloaded shelf books that either carry a nonzero status from the
 * server or are waiting for an update, and stores those statuses as JSON through AppUtils. The
 * single instance is built from the saved status JSON and then topped up with updatable books.
 * refreshFromServer replaces both the saved JSON and the list with the server's answer. release
 * writes the list back and drops the instance. Each book kept from a status entry triggers a
 * broadcast carrying its GUID, and getBooks hands the list itself to callers, so they all share
 * it.
 */
package com.syviria.dreambook.util.bookstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.bus.ShelfUpdateQueue;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.kobjects.base64.Base64;

/**
 * Handle book status reported by the server and keep the affected books in memory.
 * For status 2 and 3 the extra information is stored in the book's ExtStr2.
 */
public class BookStatusManager {

    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance
     * builds a fresh one from the saved data.
     */
    private static BookStatusManager instance;
    /**
     * Books with a server status are added first by parseBookStatus, then updatable books are
     * appended by loadUpdatableBooks.
     */
    private List<Book> books = new ArrayList<Book>();
    private String statusJson = "";

    /**
     * Saved statuses are parsed before loadUpdatableBooks runs, so its contains check already sees
     * them; an empty saved string skips parsing and leaves only updatable books.
     */
    private BookStatusManager(Context context) {
        String bookStatus = AppUtils.getInstance().getBookStatusData(context);
        if (!TextUtils.isEmpty(bookStatus)) {
            parseBookStatus(bookStatus, books);
        }
        loadUpdatableBooks(context);
    }

    /**
     * The context is used only by the call that builds the instance; later calls ignore it until
     * release clears the instance.
     */
    public static BookStatusManager getInstance(Context context) {
        if(instance == null) {
            instance = new BookStatusManager(context);
        }

        return instance;
    }

    /**
     * Appends to bookList each matching database book named by a status entry; a string that is
     * not a JSON array adds nothing, and a bad entry stops parsing but keeps the books added
     * before it.
     */
    private void parseBookStatus(String bookStatus, List<Book> bookList) {
        int bookStatusCode;
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(bookStatus);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject bookJsonObj = jsonArray.getJSONObject(i);
                bookStatusCode = bookJsonObj.optInt("bookStatus", 0);
                // A missing bookStatus key reads as 0, so such entries are skipped just like
                // status 0.
                if (bookStatusCode != 0) {
                    String bookGuid = bookJsonObj.optString("bookGUID");
                    Book book = DatabaseHelper.getInstance(MainApplication.getInstance()).getBookByGuid(bookGuid);
                    Log.i("wz", "bookStatus = " + bookStatusCode);
                    // A book not in the database, with shelf type 0 or with no download is
                    // dropped, and any copy already in the list is removed. Example: status 3 for
                    // a book downloaded at 40% on a nonzero shelf type passes, while the same
                    // entry at 0% is removed.
                    if (book == null || book.getShelfType() == 0 || book.getDownloadPercent() <= 0) {
                        if (book != null) {
                            removeBook(book.getGUID());
                        }
                        continue;
                    }
                    book.setBookStatus(bookStatusCode);

                    switch (bookStatusCode) {
                        case 2:
                            String appDownloadPath = bookJsonObj.optString("appDownloadPath");
                            book.setExtStr2(appDownloadPath);
                            break;
                        case 3:
                            String reason = bookJsonObj.optString("deleteBookReason");
                            book.setExtStr2(reason);
                            break;
                        default:
                            break;
                    }

                    // Each kept book is broadcast right away, including during construction from
                    // saved data.
                    bookList.add(book);
                    sendBookBroadcast(MainApplication.getInstance(), book.getGUID());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the list in the same shape parseBookStatus reads, so release followed by getInstance
     * restores it; entries written with status 0 are skipped on that reload, and on a JSON error
     * nothing is saved.
     */
    private void saveBooks(Context context) {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.array();
            for (Book book : books) {
                jsonStringer.object();
                jsonStringer.key("bookGUID");
                jsonStringer.value(book.getGUID());
                jsonStringer.key("bookStatus");
                jsonStringer.value(book.getBookStatus());
                switch (book.getBookStatus()) {
                    case 2:
                        jsonStringer.key("appDownloadPath");
                        jsonStringer.value(book.getExtStr2());
                        break;
                    case 3:
                        jsonStringer.key("deleteBookReason");
                        jsonStringer.value(book.getExtStr2());
                        break;
                    default:
                        break;
                }
                jsonStringer.endObject();
            }
            jsonStringer.endArray();
            AppUtils.getInstance().saveBookStatusData(context, jsonStringer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers also change what
     * saveBooks writes.
     */
    public List<Book> getBooks() {
        return books;
    }

    /**
     * Sends the push-message action with the JSON {"BookGuid": guid} under
     * JPushInterface.EXTRA_EXTRA, so receivers in this app registered for that action read the
     * GUID from that extra.
     */
    public void sendBookBroadcast(Context context, String bookGuid) {
        new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction("cn.jpush.android.intent.MESSAGE_RECEIVED");
        // From API 26 an implicit broadcast reaches no manifest receiver, so it names this app.
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("BookGuid", bookGuid);
            bundle.putString(JPushInterface.EXTRA_EXTRA, jsonObject.toString());
            intent.putExtras(bundle);
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first book with a matching GUID. The break right after the removal is
     * required, because continuing a for-each loop over a list that was just modified throws
     * ConcurrentModificationException.
     */
    public void removeBook(String bookGuid) {
        if(books.size() <= 0) {
            return;
        }
        for (Book book : books) {
            if(book.getGUID().equals(bookGuid)) {
                books.remove(book);
                break;
            }
        }
    }

    /**
     * Returns without a request when no network is connected or the database has no books.
     * Otherwise the request is queued and answered later on Volley's callback, using the book list
     * read at call time.
     */
    public void refreshFromServer(final Context context) {
        Log.i("wz", "refreshDataFromServer");
        if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
            return;
        }

        final List<Book> bookList = DatabaseHelper.getInstance(context).getBooksByOrder();
        if(bookList == null || bookList.size() == 0) {
            return;
        }

        MxrJsonRequest jsonRequest = new MxrJsonRequest(Request.Method.POST, URLS.CHECK_BOOK_STATUS, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // An error response leaves the saved data, the list and the update queue
                        // as they were.
                        if (ResponseChecker.hasError(jsonObject)) {
                            return;
                        }
                        //保存起来
                        String result = jsonObject.optString("Body");
                        // The decoded body is saved before parsing, so the stored copy matches
                        // what the list is rebuilt from.
                        String bookStatusJson = ResponseDecoder.decode(result);
                        Log.i("wz", "body = " + bookStatusJson);
                        AppUtils.getInstance().saveBookStatusData(context, bookStatusJson);
                        // Both the list and the update queue are emptied first, because
                        // parseBookStatus and loadUpdatableBooks only append; without this,
                        // entries from the previous result would remain beside the new ones.
                        books.clear();
                        ShelfUpdateQueue.getInstance().clearUpdates();
                        parseBookStatus(bookStatusJson, books);
                        loadUpdatableBooks(context);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed request only logs and hands the error to the shared handler; the
                // current list and saved data are kept.
                LogUtil.logVolleyError(volleyError, URLS.CHECK_BOOK_STATUS);
                MxrJsonRequest.handleNetworkError(context, volleyError);
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONStringer jsonStringer = new JSONStringer();
                String bodyJson = "";
                try {
                    jsonStringer.array();
                    for (Book book : bookList) {
                        if(book.getDownloadPercent() <= 0) {
                            continue;
                        }
                        jsonStringer.object();
                        jsonStringer.key("bookGuid");
                        jsonStringer.value(book.getGUID());
                        jsonStringer.key("bookLocalTime");
                        jsonStringer.value(book.getCreateDate());
                        jsonStringer.endObject();
                    }
                    jsonStringer.endArray();
                    byte[] bodyBytes = ResponseDecoder.toBytes(jsonStringer.toString(), true);
                    bodyJson = Base64.encode(bodyBytes).replace("\r", "").replace("\n", "");
                    return bodyJson.getBytes();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only when building the JSON fails, leaving the request without a body.
                return null;
            }
        };
        RequestQueueManager.getInstance().add(jsonRequest);
    }

    /**
     * Restore books information from database and build update queue.
     */
    public void loadUpdatableBooks(Context context) {
        // Takes shelf-type-2 books that need an update, have some download and are not already in
        // the list, queues each GUID in ShelfUpdateQueue and appends the book to the list.
        List<Book> books = ShelfBookQuery.getInstance().getBooksByType(context, 2);
        for (Book book : books) {
            if(book.isNeedUpdate() && !this.books.contains(book) && book.getDownloadPercent() > 0) {
                ShelfUpdateQueue.getInstance().addUpdate(book.getGUID());
                if(!this.books.contains(book)) {
                    this.books.add(book);
                }
            }
        }
    }

    /**
     * Saves before clearing because saveBooks reads the list, and clearing first would store an
     * empty array; the update queue is left untouched.
     */
    public void release(Context context) {
        saveBooks(context);
        this.books.clear();
        instance = null;
    }

}
