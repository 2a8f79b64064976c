// Stand-in server part: reading: the magic lamp's recommendations and the panorama's rest breaks, from catalogue.json's books and what each client was shown.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MAGIC_LAMP_URL: each time the lamp is put down, the caller is shown the next book of the
 * catalogue, most read first (type 1, a book); its id is the book's place in that order, so a new
 * book is a new id. After the last book it starts again. GET_BOOK_TIMES + guid: the book's rest
 * breaks in the panorama viewer, from its catalogue entry (stopTime seconds of reading, then
 * stopDuration seconds of rest).
 */
final class ReadingEndpoints {

    private ReadingEndpoints() {
    }

    static void register(final StandInServer server) {
        final List<JSONObject> mostRead = new ArrayList<>();
        JSONArray books = server.catalogue.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            mostRead.add(books.optJSONObject(i));
        }
        mostRead.sort((a, b) -> b.optInt("readTimes") - a.optInt("readTimes"));

        server.on(URLS.MAGIC_LAMP_URL, call -> {
            if (mostRead.isEmpty()) {
                throw new StandInServer.Failure(404, "no books");
            }
            JSONObject state = server.client(call);
            int shown;
            synchronized (state) {
                shown = state.optInt("lampShown");
                state.put("lampShown", shown + 1);
            }
            JSONObject book = mostRead.get(shown % mostRead.size());
            return new JSONObject().put("id", shown % mostRead.size() + 1).put("type", 1)
                    .put("bookGuid", book.optString("guid")).put("bookName", book.optString("name"))
                    .put("bookCover", book.optString("cover")).put("bookUnlockType", book.optInt("unlockType"));
        });

        server.on(URLS.GET_BOOK_TIMES, call -> {
            JSONObject book = null;
            for (int i = 0; book == null && books != null && i < books.length(); i++) {
                if (books.optJSONObject(i).optString("guid").equals(call.rest)) {
                    book = books.optJSONObject(i);
                }
            }
            if (book == null) {
                throw new StandInServer.Failure(404, "no book " + call.rest);
            }
            return new JSONObject().put("bookStopTime", book.optInt("stopTime"))
                    .put("bookStopDuration", book.optInt("stopDuration"));
        });
    }
}
