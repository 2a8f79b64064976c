/*
 * Keeps the list of purchased books in memory and mirrors added purchases in a private file,
 * purchase.json, stored as a JSON array of book objects. setContext must be called before the
 * first getInstance, because the constructor reads the file with that context and starts empty
 * without it. addPurchase appends a book to the list and rewrites the whole file with the new
 * entry. removePurchase and setPurchases change only the list. Lookups by GUID scan the list in
 * order and return the first match.
 */
package com.syviria.dreambook.bus;

import android.content.Context;
import android.text.TextUtils;

import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    private static Context appContext;
    private static PurchaseManager instance;
    private List<PurchaseBook> purchasedBooks;
    /**
     * syncState starts at this value and returns to it when updateSyncState is told the mode
     * changed.
     */
    private final int initialState = 2;
    private int syncState = initialState;

    /**
     * The constructor is public, so each new instance reloads the file separately from the shared
     * one returned by getInstance.
     */
    public PurchaseManager() {
        purchasedBooks = new ArrayList<PurchaseBook>();
        String content = readPurchaseFile(appContext);
        if (!TextUtils.isEmpty(content)) {
            loadFromJson(content);
        }
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    private void appendBookJson(JSONArray jsonArray, PurchaseBook book) {
        try {
            // Nine fields are written per book. After each append, the whole array, including
            // earlier entries, is written back to the file.
            JSONObject obj = new JSONObject();
            obj.put("bookGUID", book.getGUID());
            obj.put("bookName", book.getBookName());
            obj.put("bookCoverURL", book.getCoverImagePath());
            obj.put("bookDESC", book.getBookDesc());
            obj.put("publisherName", book.getPublisherName());
            obj.put("bookSize", book.getBookSize());
            obj.put("bookFilelistURL", book.getFileListURL());
            obj.put("bookUnlockType", book.getUnlockType());
            obj.put("surplusUnlockTimes", book.getSurplusUnlockTimes());
            jsonArray.put(obj);
            writePurchaseFile(appContext,
                    jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String readPurchaseFile(Context context) {
        String res = "";
        // With no context, or no file yet, the result is an empty string, which the callers treat
        // as no purchases.
        if (!(context != null && hasPurchaseFile(context))) {
            return "";
        }
        try {
            FileInputStream fin = context.openFileInput("purchase.json");
            InputStreamReader inputStreamReader = new InputStreamReader(fin);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line = null;
            // Lines are joined without separators; in JSON, line breaks between tokens are only
            // whitespace.
            while ((line = reader.readLine()) != null) {
                res += line;
            }
            fin.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    private void loadFromJson(String json) {
        List<PurchaseBook> books = null;
        try {
            books = AppUtils.getInstance().parsePurchaseBooks(json);
            // A null or empty parse result leaves the list as it is.
            if (books == null || books.size() <= 0) {
                return;
            }
            setPurchases(books);
        } catch (com.alibaba.fastjson.JSONException e) {
            LogUtil.logDebug("json parse exception");
            return;
        }
    }

    public void addPurchase(PurchaseBook book) {
        // Duplicates are judged by PurchaseBook.equals; a book already present is neither added
        // nor saved again.
        if (!purchasedBooks.contains(book)) {
            purchasedBooks.add(book);
            savePurchase(book);
        }
    }

    public void updateSyncState(String bookGuid, String codeID,
            boolean isChangeMode, final PurchaseSyncCallback callback) {

        // Only a mode change resets syncState to 2. Every call tells the sync listener that sync
        // has ended.
        if (isChangeMode) {
            syncState = initialState;
        }
        // The user or their purchases changed: an open pay dialog reloads the balance.
        BusEventDispatcher.getInstance().notifySyncEnd();
    }

    /**
     * set the purchases in memory, this method do not write the purchase file
     * 
     * @param books to set
     */
    public void setPurchases(List<PurchaseBook> books) {
        purchasedBooks.clear();
        purchasedBooks.addAll(books);
    }

    /**
     * Empty or null content writes nothing and returns false. Otherwise the file is replaced, not
     * appended to, with the content encoded as UTF-8.
     */
    public boolean writePurchaseFile(Context context, String content) {
        boolean res = false;
        try {
            if (!TextUtils.isEmpty(content)) {
                FileOutputStream fos = context.openFileOutput("purchase.json",
                        Context.MODE_PRIVATE);
                fos.write(content.getBytes("utf-8"));
                fos.flush();
                fos.close();
                res = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            res = false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res = false;
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    public boolean isPurchased(String bookguid) {
        for (PurchaseBook pBook : purchasedBooks) {
            String guid = pBook.getGUID();
            // The comparison starts from the argument, so stored books with a null GUID never
            // match.
            if (bookguid.equals(guid)) {
                return true;
            }
        }
        return false;
    }

    public void savePurchase(PurchaseBook book) {
        String jsonStr = readPurchaseFile(appContext);
        // If the stored text does not parse as a JSON array, the new book is not written to the
        // file, though it stays in the in-memory list.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray json = new JSONArray(jsonStr);
                appendBookJson(json, book);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            appendBookJson(new JSONArray(), book);
        }
    }

    public void removePurchase(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return;
        }
        // Removes only the first book with this GUID and leaves purchase.json untouched, so
        // reloading from the file brings the book back.
        if (purchasedBooks != null && purchasedBooks.size() > 0) {
            String bookGuid = guid;
            Iterator<PurchaseBook> it = purchasedBooks.iterator();
            while (it.hasNext()) {
                PurchaseBook book = it.next();
                if (bookGuid.equals(book.getGUID())) {
                    it.remove();
                    return;
                }
            }
        }

    }

    public boolean hasPurchaseFile(Context context) {
        File file = context.getFileStreamPath("purchase.json");
        // Looks in the app's private files directory, the same place openFileOutput writes.
        return file != null && file.exists();
    }

    public int getCodeId(String guid) {
        if (TextUtils.isEmpty(guid)) {
            // Returns 0 both for an empty GUID and for a book that is not in the list.
            return 0;
        }
        for (PurchaseBook book : purchasedBooks) {
            if (guid.equals(book.getGUID())) {
                return book.getCodeID();
            }
        }
        return 0;
    }

    public PurchaseBook findPurchase(String bookGuid) {
        if (TextUtils.isEmpty(bookGuid)) {
            return null;
        }

        for (PurchaseBook book : purchasedBooks) {
            if (bookGuid.equals(book.getGUID())) {
                return book;
            }
        }
        return null;
    }

    public static interface PurchaseSyncCallback {
    }
}
