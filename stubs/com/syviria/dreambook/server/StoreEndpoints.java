// Stand-in server part: the store's and the "me" tab's first calls, answered from catalogue.json and the posted state.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store home: GET_CATEGORY_DATA (one module of books per catalogue category, filtered by the
 * channel's search/param), GET_BANNER_LIST (the catalogue's banners, else one book banner per
 * book), ADVERT_URL (the catalogue's first advert, else 404), GETTAGLIST (the labels as store
 * tags), SPECIAL_TOPIC_BOOK_URL (topics, a topic, a topic's books). "Me" tab: GET_SING_DAYS and
 * SIGN (sign-in days kept per client), NOTIFICATION_COUNT (the client's unread counters),
 * INVITE_CHECK_MONEY (an award only when one was posted into the client's state).
 */
final class StoreEndpoints {

    private StoreEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;

        server.on(URLS.GET_CATEGORY_DATA, call -> {
            String tempId = call.rest.split("/")[0];
            String search = call.query.containsKey("search") ? call.query.get("search") : "normal";
            int param = parseInt(call.query.get("param"));
            int top = call.query.containsKey("topNums") ? parseInt(call.query.get("topNums")) : 20;
            JSONArray books = catalogue.optJSONArray("books");
            JSONArray modules = new JSONArray();
            JSONArray categories = catalogue.optJSONArray("categories");
            for (int c = 0; categories != null && c < categories.length(); c++) {
                JSONObject category = categories.getJSONObject(c);
                JSONArray items = new JSONArray();
                int count = 0;
                for (int i = 0; i < books.length(); i++) {
                    JSONObject book = books.getJSONObject(i);
                    if (book.optInt("categoryId") != category.optInt("id") || !inChannel(book, search, param)) {
                        continue;
                    }
                    if (++count <= top) {
                        items.put(moduleItem(book));
                    }
                }
                if (count > 0) {
                    modules.put(new JSONObject().put("moduleId", category.optInt("id"))
                            .put("moduleName", category.optString("name")).put("type", 1)
                            .put("hasMore", count > top).put("items", items));
                }
            }
            return new JSONObject().put("list", modules).put("recommendName", channelName(catalogue, search, param))
                    .put("search", search).put("param", param).put("tempId", parseInt(tempId));
        });

        server.on(URLS.GET_BANNER_LIST, call -> {
            JSONArray banners = catalogue.optJSONArray("banners");
            if (banners != null) {
                return banners;
            }
            banners = new JSONArray();
            JSONArray books = catalogue.optJSONArray("books");
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                banners.put(new JSONObject().put("id", i + 1).put("bannerUrl", book.optString("cover"))
                        .put("bannerType", "2").put("bannerContent", book.optString("guid")));
            }
            return banners;
        });

        server.on(URLS.ADVERT_URL, call -> {
            JSONArray adverts = catalogue.optJSONArray("adverts");
            if (adverts == null || adverts.length() == 0) {
                throw new StandInServer.Failure(404, "no advert");
            }
            return adverts.getJSONObject(0);
        });

        server.on(URLS.GETTAGLIST, call -> {
            JSONArray top = new JSONArray();
            JSONArray labels = catalogue.optJSONArray("labels");
            for (int i = 0; labels != null && i < labels.length(); i++) {
                JSONObject label = labels.getJSONObject(i);
                JSONArray guids = new JSONArray();
                JSONArray books = catalogue.optJSONArray("books");
                for (int b = 0; b < books.length(); b++) {
                    if (inChannel(books.getJSONObject(b), "tags", label.optInt("id"))) {
                        guids.put(books.getJSONObject(b).optString("guid"));
                    }
                }
                top.put(new JSONObject().put("tagId", label.optInt("id")).put("tagName", label.optString("name"))
                        .put("bookGUIDs", guids));
            }
            return new JSONObject().put("Top", top).put("Bottom", new JSONArray());
        });

        server.on(URLS.SPECIAL_TOPIC_BOOK_URL, call -> {
            JSONArray topics = catalogue.optJSONArray("topics");
            int rows = call.query.containsKey("rows") ? parseInt(call.query.get("rows")) : 10;
            int page = call.query.containsKey("page") ? Math.max(1, parseInt(call.query.get("page"))) : 1;
            String[] parts = call.rest.isEmpty() ? new String[0] : call.rest.split("/");
            if (parts.length == 0) {
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * rows; topics != null && i < topics.length() && i < page * rows; i++) {
                    list.put(topicJson(topics.getJSONObject(i)));
                }
                return new JSONObject().put("list", list)
                        .put("hasNextPage", topics != null && topics.length() > page * rows);
            }
            JSONObject topic = StandInServer.findById(topics, parts[0]);
            if (topic == null) {
                throw new StandInServer.Failure(404, "no such topic");
            }
            if (parts.length == 1) {
                return topicJson(topic);
            }
            JSONArray guids = topic.optJSONArray("books");
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * rows; guids != null && i < guids.length() && i < page * rows; i++) {
                JSONObject book = findBook(catalogue, guids.getString(i));
                if (book != null) {
                    list.put(new JSONObject().put("bookGUID", book.optString("guid")).put("bookName", book.optString("name"))
                            .put("readCount", book.optInt("readTimes")).put("bookCoverURL", book.optString("cover"))
                            .put("bookFileList", book.optString("fileList")).put("bookDesc", book.optString("desc")));
                }
            }
            return new JSONObject().put("list", list).put("hasNextPage", guids != null && guids.length() > page * rows);
        });

        server.on(URLS.GET_SING_DAYS, call -> {
            JSONObject state = server.client(call);
            return new JSONObject().put("signState", today().equals(state.optString("signDate")))
                    .put("signDays", String.valueOf(state.optInt("signDays"))).put("CoinNum", String.valueOf(state.optInt("signCoins")));
        });

        server.on(URLS.SIGN, call -> {
            JSONObject state = server.client(call);
            if (today().equals(state.optString("signDate"))) {
                return "\"False\"";
            }
            state.put("signDate", today());
            state.put("signDays", state.optInt("signDays") + 1);
            state.put("signCoins", state.optInt("signCoins") + call.body.optInt("coinNum"));
            return "\"True\"";
        });

        server.on(URLS.NOTIFICATION_COUNT, call -> {
            JSONObject state = server.client(call);
            int msgCount = state.optInt("unreadComments");
            int priseCount = state.optInt("unreadPraises");
            return new JSONObject().put("totalCount", msgCount + priseCount).put("priseCount", priseCount)
                    .put("msgCount", msgCount);
        });

        server.on(URLS.INVITE_CHECK_MONEY, call -> {
            JSONObject award = server.client(call).optJSONObject("inviteAward");
            if (award == null) {
                return new JSONObject().put("hasAward", false);
            }
            return new JSONObject(award.toString()).put("hasAward", true);
        });
    }

    /** Whether a book belongs to a store channel: "normal" is every book, "tags" and "category" filter by param. */
    private static boolean inChannel(JSONObject book, String search, int param) {
        if ("tags".equals(search)) {
            JSONArray tags = book.optJSONArray("tagIds");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                if (tags.optInt(i) == param) {
                    return true;
                }
            }
            return false;
        }
        if ("category".equals(search)) {
            return book.optInt("categoryId") == param;
        }
        return true;
    }

    private static String channelName(JSONObject catalogue, String search, int param) {
        JSONArray names = "tags".equals(search) ? catalogue.optJSONArray("labels")
                : "category".equals(search) ? catalogue.optJSONArray("categories") : null;
        JSONObject named = StandInServer.findById(names, String.valueOf(param));
        return named == null ? "" : named.optString("name");
    }

    private static JSONObject moduleItem(JSONObject book) throws JSONException {
        return new JSONObject().put("itemId", book.optString("guid")).put("itemName", book.optString("name"))
                .put("itemIcon", book.optString("cover")).put("itemDesc", book.optString("desc"))
                .put("itemType", parseInt(book.optString("type"))).put("itemStar", book.optInt("star"))
                .put("itemReadTimes", book.optInt("readTimes"));
    }

    private static JSONObject topicJson(JSONObject topic) throws JSONException {
        return new JSONObject().put("id", topic.optInt("id")).put("name", topic.optString("name"))
                .put("desc", topic.optString("desc")).put("cover", topic.optString("cover"));
    }

    private static JSONObject findBook(JSONObject catalogue, String guid) {
        JSONArray books = catalogue.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            if (guid.equals(books.optJSONObject(i).optString("guid"))) {
                return books.optJSONObject(i);
            }
        }
        return null;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
