// Stand-in server part: the bookstore's calls (home, book lists, search, book detail), answered from catalogue.json and the request.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store home: GET_CATEGORY_DATA (a page of modules: one per top catalogue category of the
 * category's type, its books filtered by the channel's search/param, or for type 3 the special
 * topics), GET_BANNER_LIST (the banners of the tempId asked for), ADVERT_URL (the newest advert
 * running today, else 404), GETTAGLIST (the labels as store tags, in the Top or Bottom row).
 * Lists: GET_BOOK_CATEGORY (a category's sub-categories), GET_FLOOR_BOOKS and GET_BOOK_INFOS (a
 * category's books with those of its sub-categories), SPECIAL_TOPIC_BOOK_URL (topics, a topic, a
 * topic's books), GET_BOOKS_BY_TAGID; each a page by page and rows. Search: NEW_SEARCH_HOME_DAZHONG
 * (books whose name, description or press holds the keyword), GET_SEARCH_LEAD (names holding
 * it), GetHotSearchWords (the most searched keywords, then the catalogue's hot words).
 * GET_BOOK_DETAIL: one book. Covers are one-colour PNGs served under /covers/; /pages/ID is a
 * special topic's web page (the web banner's).
 */
final class StoreEndpoints {

    private static final String COVERS = "/covers/";
    private static final String PAGES = "/pages/";

    private StoreEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;
        final JSONArray books = catalogue.optJSONArray("books");
        final JSONArray topics = catalogue.optJSONArray("specialTopics");
        final Map<String, Integer> searches = new ConcurrentHashMap<>();
        final String base = System.getProperty("dreambook.server");
        try {
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                book.put("cover", base + COVERS + book.getString("guid") + ".png");
            }
            for (int i = 0; i < topics.length(); i++) {
                topics.getJSONObject(i).put("cover", base + COVERS + "topic-" + topics.getJSONObject(i).getInt("id") + ".png");
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad catalogue", e);
        }

        server.onRaw(COVERS, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(COVERS.length());
            byte[] png = picture(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });

        server.onRaw(PAGES, exchange -> {
            JSONObject topic = StandInServer.findById(topics, exchange.getRequestURI().getPath().substring(PAGES.length()));
            StringBuilder html = new StringBuilder("<html><body>");
            if (topic != null) {
                html.append("<h1>").append(topic.optString("name")).append("</h1><p>").append(topic.optString("desc")).append("</p>");
                JSONArray guids = topic.optJSONArray("books");
                for (int i = 0; i < guids.length(); i++) {
                    html.append("<p>").append(findBook(catalogue, guids.optString(i)).optString("name")).append("</p>");
                }
            }
            byte[] page = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(topic == null ? 404 : 200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });

        server.on(URLS.GET_CATEGORY_DATA, call -> {
            String tempId = call.rest.split("/")[0];
            String search = call.query.containsKey("search") ? call.query.get("search") : "normal";
            int param = parseInt(call.query.get("param"));
            int top = call.query.containsKey("topNums") ? parseInt(call.query.get("topNums")) : 20;
            List<JSONObject> modules = new ArrayList<>();
            JSONArray categories = catalogue.optJSONArray("categories");
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.getJSONObject(c);
                if (category.has("parentId")) {
                    continue;
                }
                JSONArray items = new JSONArray();
                int count = 0;
                if (category.optInt("type") == 3) {
                    for (int i = 0; i < topics.length(); i++, count++) {
                        JSONObject topic = topics.getJSONObject(i);
                        if (count < top) {
                            items.put(new JSONObject().put("itemId", topic.optString("id")).put("itemName", topic.optString("name"))
                                    .put("itemIcon", topic.optString("cover")).put("itemDesc", topic.optString("desc")).put("itemType", 3));
                        }
                    }
                } else {
                    for (JSONObject book : booksOf(catalogue, category.optInt("id"))) {
                        if (inChannel(book, search, param) && count++ < top) {
                            items.put(moduleItem(book));
                        }
                    }
                }
                if (count > 0) {
                    modules.add(new JSONObject().put("moduleId", category.optInt("id"))
                            .put("moduleName", category.optString("name")).put("type", category.optInt("type", 1))
                            .put("hasMore", count > top).put("items", items));
                }
            }
            return new JSONObject().put("list", page(modules, call, 20)).put("recommendName", channelName(catalogue, search, param))
                    .put("search", search).put("param", param).put("tempId", parseInt(tempId));
        });

        server.on(URLS.GET_BANNER_LIST, call -> {
            JSONArray banners = catalogue.optJSONArray("banners");
            JSONArray list = new JSONArray();
            for (int i = 0; i < banners.length(); i++) {
                JSONObject banner = banners.getJSONObject(i);
                if (banner.optString("tempId").equals(call.rest)) {
                    String content = banner.optString("content");
                    list.put(new JSONObject().put("id", banner.optInt("id"))
                            .put("bannerUrl", base + COVERS + "banner-" + banner.optInt("id") + ".png")
                            .put("bannerType", banner.optString("bannerType"))
                            .put("bannerContent", content.startsWith("/") ? base + content : content));
                }
            }
            return list;
        });

        server.on(URLS.ADVERT_URL, call -> {
            JSONArray adverts = catalogue.optJSONArray("adverts");
            String today = today();
            for (int i = adverts.length() - 1; i >= 0; i--) {
                JSONObject advert = adverts.getJSONObject(i);
                if (advert.optString("from").compareTo(today) <= 0 && advert.optString("to").compareTo(today) >= 0) {
                    JSONObject value = new JSONObject(advert.optJSONObject("value").toString());
                    JSONObject book = advert.optInt("typeKey") == 1 ? findBook(catalogue, value.optString("id")) : null;
                    if (book != null) {
                        value.put("name", book.optString("name")).put("author", book.optString("pressName"))
                                .put("type", parseInt(book.optString("type")));
                    }
                    return new JSONObject().put("id", advert.optInt("id")).put("name", advert.optString("name"))
                            .put("bannerUrl", base + COVERS + "advert-" + advert.optInt("id") + ".png")
                            .put("typeKey", advert.optInt("typeKey")).put("typeValue", value.toString());
                }
            }
            throw new StandInServer.Failure(404, "no advert running");
        });

        server.on(URLS.GETTAGLIST, call -> {
            JSONObject rows = new JSONObject().put("Top", new JSONArray()).put("Bottom", new JSONArray());
            JSONArray labels = catalogue.optJSONArray("labels");
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.getJSONObject(i);
                JSONArray guids = new JSONArray();
                for (int b = 0; b < books.length(); b++) {
                    if (inChannel(books.getJSONObject(b), "tags", label.optInt("id"))) {
                        guids.put(books.getJSONObject(b).optString("guid"));
                    }
                }
                rows.getJSONArray("Bottom".equals(label.optString("row")) ? "Bottom" : "Top").put(new JSONObject()
                        .put("tagId", label.optInt("id")).put("tagName", label.optString("name")).put("bookGUIDs", guids));
            }
            return rows;
        });

        server.on(URLS.GET_BOOK_CATEGORY, call -> {
            JSONArray list = new JSONArray();
            JSONArray categories = catalogue.optJSONArray("categories");
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.getJSONObject(c);
                if (category.has("parentId") && category.optString("parentId").equals(call.query.get("id"))) {
                    list.put(new JSONObject().put("id", category.optInt("id")).put("name", category.optString("name"))
                            .put("description", category.optString("desc"))
                            .put("bookCount", booksOf(catalogue, category.optInt("id")).size()));
                }
            }
            return list;
        });

        server.on(URLS.GET_FLOOR_BOOKS, call -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject book : booksOf(catalogue, parseInt(call.rest))) {
                if (inChannel(book, call.query.get("search"), parseInt(call.query.get("param")))) {
                    list.add(book);
                }
            }
            return bookPage(list, call);
        });

        server.on(URLS.GET_BOOK_INFOS, call -> bookPage(booksOf(catalogue, parseInt(call.query.get("id"))), call));

        server.on(URLS.SPECIAL_TOPIC_BOOK_URL, call -> {
            String[] parts = call.rest.isEmpty() ? new String[0] : call.rest.split("/");
            if (parts.length == 0) {
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < topics.length(); i++) {
                    list.add(topicJson(topics.getJSONObject(i)));
                }
                return new JSONObject().put("list", page(list, call, 10)).put("hasNextPage", hasNext(list, call, 10));
            }
            JSONObject topic = StandInServer.findById(topics, parts[0]);
            if (topic == null) {
                throw new StandInServer.Failure(404, "no such topic");
            }
            if (parts.length == 1) {
                return topicJson(topic);
            }
            List<JSONObject> list = new ArrayList<>();
            JSONArray guids = topic.optJSONArray("books");
            for (int i = 0; i < guids.length(); i++) {
                JSONObject book = findBook(catalogue, guids.getString(i));
                list.add(storeBook(book).put("readCount", book.optInt("readTimes")).put("bookDesc", book.optString("desc")));
            }
            return bookPage(list, call);
        });

        server.on(URLS.GET_BOOKS_BY_TAGID, call -> {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < books.length(); i++) {
                if (inChannel(books.getJSONObject(i), "tags", parseInt(call.rest))) {
                    list.add(storeBook(books.getJSONObject(i)));
                }
            }
            return new JSONObject().put("total", list.size()).put("list", page(list, call, 9));
        });

        server.on(URLS.NEW_SEARCH_HOME_DAZHONG, call -> {
            String keyword = URLDecoder.decode(call.query.containsKey("keyWord") ? call.query.get("keyWord") : "", "UTF-8").trim();
            if (keyword.isEmpty()) {
                throw new StandInServer.Failure(400, "keyword missing");
            }
            searches.merge(keyword, 1, Integer::sum);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                if (holds(book.optString("name"), keyword) || holds(book.optString("desc"), keyword)
                        || holds(book.optString("pressName"), keyword)) {
                    list.add(storeBook(book));
                }
            }
            return new JSONObject().put("content", page(list, call, 15)).put("last", !hasNext(list, call, 15));
        });

        server.on(URLS.GET_SEARCH_LEAD, call -> {
            String keyword = URLDecoder.decode(call.query.containsKey("q") ? call.query.get("q") : "", "UTF-8").trim();
            JSONArray suggestions = new JSONArray();
            for (int i = 0; i < books.length() && !keyword.isEmpty() && suggestions.length() < 10; i++) {
                if (holds(books.getJSONObject(i).optString("name"), keyword)) {
                    suggestions.put(new JSONObject().put("term", books.getJSONObject(i).optString("name")));
                }
            }
            return new JSONObject().put("responseHeader", new JSONObject().put("status", 0))
                    .put("suggest", new JSONObject().put("bookNameSuggester", new JSONObject().put(keyword,
                            new JSONObject().put("numFound", suggestions.length()).put("suggestions", suggestions))));
        });

        server.onSoap("GetHotSearchWords", (params, call) -> {
            List<String> words = new ArrayList<>(searches.keySet());
            words.sort((a, b) -> searches.get(b) - searches.get(a));
            JSONArray hotWords = catalogue.optJSONArray("hotWords");
            for (int i = 0; i < hotWords.length(); i++) {
                if (!words.contains(hotWords.getString(i))) {
                    words.add(hotWords.getString(i));
                }
            }
            JSONArray reply = new JSONArray();
            for (int i = 0; i < words.size() && i < 8; i++) {
                reply.put(new JSONObject().put("keyWords", words.get(i)));
            }
            return reply;
        });

        server.on(URLS.GET_BOOK_DETAIL, call -> {
            JSONObject book = findBook(catalogue, call.rest);
            if (book == null) {
                throw new StandInServer.Failure(404, "no such book");
            }
            return storeBook(book);
        });
    }

    /** The books of a category and of its sub-categories, in catalogue order. */
    private static List<JSONObject> booksOf(JSONObject catalogue, int categoryId) {
        JSONArray books = catalogue.optJSONArray("books");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            JSONObject category = StandInServer.findById(catalogue.optJSONArray("categories"), book.optString("categoryId"));
            if (book.optInt("categoryId") == categoryId || (category != null && category.optInt("parentId") == categoryId)) {
                list.add(book);
            }
        }
        return list;
    }

    /** Whether a book belongs to a store channel: "normal" (or none) is every book, "tags" and "category" filter by param. */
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

    /** The page the call asks for (page from 1, rows or the given default) of items. */
    private static JSONArray page(List<JSONObject> items, StandInServer.Call call, int defaultRows) {
        int rows = call.query.containsKey("rows") ? Math.max(1, parseInt(call.query.get("rows"))) : defaultRows;
        int page = Math.max(1, parseInt(call.query.get("page")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * rows; i < items.size() && i < page * rows; i++) {
            list.put(items.get(i));
        }
        return list;
    }

    private static boolean hasNext(List<JSONObject> items, StandInServer.Call call, int defaultRows) {
        int rows = call.query.containsKey("rows") ? Math.max(1, parseInt(call.query.get("rows"))) : defaultRows;
        return items.size() > Math.max(1, parseInt(call.query.get("page"))) * rows;
    }

    /** {hasNextPage, list}: a page of catalogue books (or of ready replies) as the store lists read them. */
    private static JSONObject bookPage(List<JSONObject> items, StandInServer.Call call) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : items) {
            list.add(item.has("bookGUID") ? item : storeBook(item));
        }
        return new JSONObject().put("list", page(list, call, 9)).put("hasNextPage", hasNext(list, call, 9));
    }

    /** A catalogue book under the names StoreBook, the lists and the detail page read. */
    static JSONObject storeBook(JSONObject book) throws JSONException {
        return new JSONObject().put("bookGUID", book.optString("guid")).put("bookName", book.optString("name"))
                .put("bookDESC", book.optString("desc")).put("bookDescOriginal", book.optString("desc"))
                .put("bookSize", book.optLong("size")).put("bookType", book.optString("type"))
                .put("bookUnlockType", book.optInt("unlockType")).put("bookCreateTime", book.optString("createDate"))
                .put("bookCoverURL", book.optString("cover")).put("bookPrice", book.optDouble("price", 0))
                .put("bookLockedPage", book.optString("lockedPage")).put("bookCategory", book.optInt("categoryId")).put("bookPublisherName", book.optString("pressName"))
                .put("bookPublisherID", book.optString("pressId")).put("bookStar", book.optInt("star"))
                .put("bookReadTimes", book.optInt("readTimes"));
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
        for (int i = 0; i < books.length(); i++) {
            if (books.optJSONObject(i).optString("guid").equals(guid)) {
                return books.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean holds(String text, String keyword) {
        return text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    /** A 96x128 PNG of one colour, chosen by name. */
    private static byte[] picture(String name) throws java.io.IOException {
        BufferedImage image = new BufferedImage(96, 128, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor(((name.hashCode() * 0x9E3779B1) >>> 24) / 255f, 0.45f, 0.85f).getRGB();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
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
