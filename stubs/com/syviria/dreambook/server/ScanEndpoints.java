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
    }

    /** A book as the scan answers list it. */
    private static JSONObject scanBook(JSONObject book) throws JSONException {
        return new JSONObject().put("BookGUID", book.optString("guid")).put("BarCode", book.optString("barcode"))
                .put("BookName", book.optString("name")).put("bookIconURL", book.optString("cover"))
                .put("TotalSize", book.optLong("size")).put("PressID", book.optString("pressId"))
                .put("PressName", book.optString("pressName")).put("BookType", book.optString("type", "0"))
                .put("CreateDate", book.optString("createDate")).put("unlockType", String.valueOf(book.optInt("unlockType")))
                .put("bookPrice", String.valueOf(book.optInt("price"))).put("isLock", 0);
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
