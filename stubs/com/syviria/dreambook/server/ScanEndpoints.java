// Stand-in server part: scanned codes (book QR, ISBN/EAN, DIY book QR) and DIY books, answered from catalogue.json and the posted state.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET_PREVIEW_BOOK_FROM_PLANAR_BARCODE: the preview of the catalogue book whose GUID a book QR
 * names (404 for none); GET_BOOK_FROM_BARCODE: the catalogue books printed with the posted
 * barCode; SOAP LoadDiyBook: the catalogue's DIY book that a DIY QR names (HResult 1 for none).
 * GET_DIY_BASE_INFO: the upload price of a DIY book (a coin per started MB of its size), whether
 * it is published and the catalogue's labels as its tags; DIY_UPLOAD_COIN charges the user's coins
 * ("coins" of server.clients "user:ID") the price last quoted for the book, whatever the app posts,
 * and keeps the book with the coins it took;
 * DIY_UPLOAD_CANCEL_COIN gives those coins back; UNLOAD_DIYBOOK and DELETE_DIYBOOK take a kept
 * book off sale or away.
 */
final class ScanEndpoints {

    private ScanEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;

        server.on(URLS.GET_PREVIEW_BOOK_FROM_PLANAR_BARCODE, call -> {
            JSONObject book = find(catalogue.optJSONArray("books"), "guid", call.rest);
            if (book == null) {
                throw new StandInServer.Failure(404, "no book for this code");
            }
            return new JSONObject().put("bookGuid", book.optString("guid")).put("barCode", book.optString("barcode"))
                    .put("bookName", book.optString("name")).put("createDate", book.optString("createDate"))
                    .put("bookIconUrl", book.optString("cover")).put("totalSize", book.optLong("size"))
                    .put("bookType", book.optString("type")).put("publisher", book.optString("pressId"));
        });

        server.on(URLS.GET_BOOK_FROM_BARCODE, call -> {
            String barCode = call.body.optString("barCode");
            JSONArray books = catalogue.optJSONArray("books");
            JSONArray found = new JSONArray();
            for (int i = 0; books != null && i < books.length(); i++) {
                if (barCode.equals(books.getJSONObject(i).optString("barcode"))) {
                    found.put(scanBook(books.getJSONObject(i)));
                }
            }
            return found;
        });

        server.onSoap("LoadDiyBook", (params, call) -> {
            JSONObject book = params.length < 3 ? null : find(catalogue.optJSONArray("diyBooks"), "guid", params[2]);
            if (book == null) {
                throw new StandInServer.Failure(1, "no such DIY book");
            }
            return new JSONArray().put(new JSONObject().put("books", new JSONArray().put(scanBook(book))));
        });

        server.on(URLS.GET_DIY_BASE_INFO, call -> {
            String[] guidAndSize = call.rest.split("/");
            JSONArray tags = new JSONArray();
            JSONArray labels = catalogue.optJSONArray("labels");
            for (int i = 0; labels != null && i < labels.length(); i++) {
                tags.put(new JSONObject().put("tagID", labels.getJSONObject(i).optInt("id"))
                        .put("tagName", labels.getJSONObject(i).optString("name")));
            }
            long size = guidAndSize.length < 2 ? 0 : Long.parseLong(guidAndSize[1]);
            // The price is a coin a started megabyte; the upload is charged what was quoted here.
            long price = (size + (1 << 20) - 1) >> 20;
            quotes(server, call.key.optString("userId")).put(guidAndSize[0], price);
            return new JSONObject().put("bookIsExists", diyBooks(server, call.key.optString("userId")).has(guidAndSize[0]) ? 1 : 0)
                    .put("bookPrice", price).put("bookTagList", tags);
        });

        server.on(URLS.DIY_UPLOAD_COIN, call -> {
            JSONObject user = user(server, call.body.optString("userID"));
            int coins = quotes(server, call.body.optString("userID")).optInt(call.body.optString("bookGUID"), -1);
            if (coins < 0) {
                throw new StandInServer.Failure(404, "no price quoted for this book");
            }
            if (user.optInt("coins") < coins) {
                throw new StandInServer.Failure(402, "not enough coins");
            }
            user.put("coins", user.optInt("coins") - coins);
            diyBooks(server, call.body.optString("userID")).put(call.body.optString("bookGUID"),
                    new JSONObject().put("coins", coins).put("status", 1));
            return new JSONObject().put("userMXBNumber", user.optInt("coins"));
        });

        server.on(URLS.DIY_UPLOAD_CANCEL_COIN, call -> {
            JSONObject user = user(server, call.body.optString("userID"));
            JSONObject book = (JSONObject) diyBooks(server, call.body.optString("userID")).remove(call.body.optString("bookGUID"));
            if (book == null) {
                throw new StandInServer.Failure(404, "no paid upload of this book");
            }
            user.put("coins", user.optInt("coins") + book.optInt("coins"));
            return new JSONObject().put("userMXBNumber", user.optInt("coins")).put("usedCoinNum", book.optInt("coins"));
        });

        server.on(URLS.UNLOAD_DIYBOOK, call -> {
            JSONObject book = diyBooks(server, call.body.optString("userID")).optJSONObject(call.body.optString("bookGUID"));
            if (book == null) {
                throw new StandInServer.Failure(404, "no such DIY book");
            }
            return book.put("status", 0);
        });

        server.on(URLS.DELETE_DIYBOOK, call -> {
            if (diyBooks(server, call.body.optString("userID")).remove(call.body.optString("bookGUID")) == null) {
                throw new StandInServer.Failure(404, "no such DIY book");
            }
            return new JSONObject().put("bookGUID", call.body.optString("bookGUID"));
        });
    }

    /** The user's record, as PurchaseEndpoints keeps it. */
    private static JSONObject user(StandInServer server, String userId) throws StandInServer.Failure {
        if (userId.isEmpty() || "0".equals(userId)) {
            throw new StandInServer.Failure(401, "not logged in");
        }
        return server.clients.computeIfAbsent("user:" + userId, k -> new JSONObject());
    }

    /** The user's published DIY books by GUID, each with the coins its upload took. */
    private static JSONObject diyBooks(StandInServer server, String userId) throws StandInServer.Failure, JSONException {
        JSONObject user = user(server, userId);
        if (!user.has("diyBooks")) {
            user.put("diyBooks", new JSONObject());
        }
        return user.getJSONObject("diyBooks");
    }

    /** The upload prices last quoted to the user, by DIY book GUID. */
    private static JSONObject quotes(StandInServer server, String userId) throws StandInServer.Failure, JSONException {
        JSONObject user = user(server, userId);
        if (!user.has("diyQuotes")) {
            user.put("diyQuotes", new JSONObject());
        }
        return user.getJSONObject("diyQuotes");
    }

    /** A book as the scan answers list it. */
    private static JSONObject scanBook(JSONObject book) throws JSONException {
        return new JSONObject().put("BookGUID", book.optString("guid")).put("BarCode", book.optString("barcode"))
                .put("BookName", book.optString("name")).put("bookIconURL", book.optString("cover"))
                .put("TotalSize", book.optLong("size")).put("PressID", book.optString("pressId"))
                .put("PressName", book.optString("pressName")).put("BookType", book.optString("type", "0"))
                .put("CreateDate", book.optString("createDate")).put("unlockType", String.valueOf(book.optInt("unlockType")))
                .put("bookPrice", String.valueOf(book.optInt("price"))).put("bookLockedPage", book.optString("lockedPage"))
                .put("isLock", 0);
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optJSONObject(i).optString(key))) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }
}
