// Stand-in server part: book file lists and book files, download records, book status checks and the "me" tab's sign-in and counts.
package com.syviria.dreambook.server;

import com.sun.net.httpserver.HttpExchange;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ResponseDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A catalogue book's files are three zips built from its entry (see files): others.zip
 * (others/config.xml and the sound it names), markers.zip (markers/config.json and the marker
 * pictures, markers/pageN-GUID.png) and page1-GUID.zip (page 1's folder): a page's folder and zip
 * take the marker picture's name, which holds the book's GUID, since DownloadCoordinator ignores
 * a repeated request for a folder name whatever its book. A book with a "website" (a path such as
 * others/NAME.html) has that page, showing its name, in others.zip, and page 1's hotspot opens it
 * instead of playing the sound. A book with a knowledge tree ties its first courses
 * to the tree's sections (chapter_id; testpaper_count, the section's questions; unlock_score, the
 * next section's lockValue), and its others.zip holds examination.json: the sections and, for
 * each, the questions of the catalogue's quizzes that recommend the book. The bytes depend on the
 * entry (GUID, name, createDate, knowledge tree) and those quizzes only, so a new createDate is a
 * new version. GET_NEW_DOWNLOAD_LIST lists them with their MD5 and size; each is written once to
 * target/stand-in-books/MD5 and served from there at /bookfiles/GUID/NAME, with "RANGE: bytes=N-" answered from byte N (206). CHECK_BOOK_STATUS
 * answers status 1 (update) for each posted book whose bookLocalTime is not the catalogue's
 * createDate. ADD_DOWNLOAD_RECORD_NEW counts the client's downloads, DOWNLOADED_LOG keeps its
 * download logs (with the IP data that /service/getIpInfo.php gave: the caller's address).
 * "Me" tab: GET_SING_DAYS names today's reward (10 coins, 5 more per day signed before, up to 30),
 * SIGN credits that reward to the user's "coins" once a day whatever coinNum the client posts,
 * MYCOIN_READ and GET_USER_INFO_NEW read the user's coins and diamonds.
 */
final class ShelfEndpoints {

    private static final String FILES = "/bookfiles/";

    private ShelfEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;

        server.on(URLS.GET_NEW_DOWNLOAD_LIST, call -> {
            JSONObject book = book(catalogue, call.rest);
            JSONArray fileList = new JSONArray();
            int id = 0;
            for (Map.Entry<String, byte[]> file : files(catalogue, book).entrySet()) {
                fileList.put(new JSONObject().put("fileName", System.getProperty("dreambook.server") + FILES
                        + book.getString("guid") + "/" + file.getKey()).put("fileMD5", md5(file.getValue()))
                        .put("fileSize", file.getValue().length).put("fileType", 0).put("fileId", String.valueOf(++id))
                        .put("version", book.optString("createDate")).put("publisher", book.optString("pressId"))
                        .put("fileState", 0));
            }
            return new JSONObject().put("fileList", fileList).put("createTime", book.optString("createDate"))
                    .put("isPreviewBook", false).put("isNeedActivate", book.optInt("unlockType") != 0)
                    .put("publishID", book.optString("pressId")).put("lockedPage", book.optString("lockedPage"));
        });

        server.onRaw(FILES, exchange -> {
            try {
                serveFile(catalogue, exchange);
            } catch (Exception e) {
                reply(exchange, 404, new byte[0], 0);
            }
        });

        server.on(URLS.ADD_DOWNLOAD_RECORD_NEW, call -> {
            JSONObject state = server.client(call);
            state.put("downloadRecords", state.optInt("downloadRecords") + 1);
            return new JSONObject().put("lastCount", state.optInt("downloadRecords"));
        });

        server.on(URLS.DOWNLOADED_LOG, call -> {
            book(catalogue, call.body.optString("bookGuid"));
            server.client(call).append("downloadLog", call.body);
            return new JSONObject();
        });

        // The IP lookup whose data DOWNLOADED_LOG carries (ip.taobao.com, routed here): the caller's address.
        server.onRaw("/service/getIpInfo.php", exchange -> reply(exchange, 200, ("{\"code\":0,\"data\":{\"ip\":\""
                + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}}").getBytes(StandardCharsets.UTF_8), 0));

        server.on(URLS.CHECK_BOOK_STATUS, call -> {
            JSONArray posted = new JSONArray(call.text);
            JSONArray status = new JSONArray();
            for (int i = 0; i < posted.length(); i++) {
                JSONObject local = posted.getJSONObject(i);
                JSONObject book = find(catalogue, local.optString("bookGuid"));
                if (book != null && !book.optString("createDate").equals(local.optString("bookLocalTime"))) {
                    status.put(new JSONObject().put("bookGUID", book.getString("guid")).put("bookStatus", 1));
                }
            }
            return status;
        });

        server.on(URLS.GET_SING_DAYS, call -> {
            JSONObject state = server.client(call);
            return new JSONObject().put("signState", today().equals(state.optString("signDate")))
                    .put("signDays", String.valueOf(state.optInt("signDays"))).put("CoinNum", String.valueOf(reward(state)));
        });

        server.on(URLS.SIGN, call -> {
            JSONObject state = server.client(call);
            if (today().equals(state.optString("signDate"))) {
                return "\"False\"";
            }
            state.put("coins", state.optInt("coins") + reward(state));
            state.put("signDate", today()).put("signDays", state.optInt("signDays") + 1);
            return "\"True\"";
        });

        server.on(URLS.MYCOIN_READ, call -> new JSONObject().put("coinNum", server.client(call).optInt("coins"))
                .put("ratio", 1));

        server.on(URLS.GET_USER_INFO_NEW, call -> {
            JSONObject state = server.client(call);
            return new JSONObject().put("userMXZ", state.optInt("diamonds")).put("userAuthority", 0)
                    .put("userPressIds", "").put("age", state.optString("age"));
        });
    }

    private static int reward(JSONObject state) {
        return 10 + 5 * Math.min(state.optInt("signDays"), 4);
    }

    private static JSONObject find(JSONObject catalogue, String guid) {
        JSONArray books = catalogue.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            if (books.optJSONObject(i).optString("guid").equals(guid)) {
                return books.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject book(JSONObject catalogue, String guid) throws StandInServer.Failure {
        JSONObject book = find(catalogue, guid);
        if (book == null) {
            throw new StandInServer.Failure(404, "no such book");
        }
        return book;
    }

    /** GET /bookfiles/GUID/NAME: the file as kept under target/, from the requested range's start. */
    private static void serveFile(JSONObject catalogue, HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().substring(FILES.length()).split("/");
        JSONObject book = book(catalogue, parts[0]);
        byte[] built = files(catalogue, book).get(parts[1]);
        File file = new File("target/stand-in-books/" + md5(built));
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), built);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("RANGE");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        reply(exchange, from > 0 ? 206 : 200, bytes, Math.min(from, bytes.length));
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes, int from) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    /** The book's files by name. */
    private static Map<String, byte[]> files(JSONObject catalogue, JSONObject book) throws Exception {
        String guid = book.getString("guid");
        byte[] page = picture(guid);
        List<JSONObject> sections = new ArrayList<>();
        JSONArray chapterList = new JSONArray();
        JSONArray questionList = new JSONArray();
        JSONArray knowledge = book.optJSONArray("knowledge");
        for (int c = 0; knowledge != null && c < knowledge.length(); c++) {
            JSONArray list = knowledge.getJSONObject(c).getJSONArray("sections");
            for (int s = 0; s < list.length(); s++) {
                JSONObject section = list.getJSONObject(s);
                sections.add(section);
                chapterList.put(new JSONObject().put("id", section.getInt("chapterId")).put("name", section.optString("name")));
                JSONArray quizzes = catalogue.getJSONArray("quizzes");
                for (int q = 0; q < quizzes.length(); q++) {
                    JSONObject quiz = quizzes.getJSONObject(q);
                    JSONArray questions = quiz.getJSONArray("questionList");
                    for (int i = 0; guid.equals(quiz.getJSONObject("recommendBook").optString("bookGuid")) && i < questions.length(); i++) {
                        questionList.put(new JSONObject(questions.getJSONObject(i).toString()).put("sectionId", -1)
                                .put("chapterId", section.getInt("chapterId")).put("bookId", knowledge.getJSONObject(c).optInt("bookId")));
                    }
                }
            }
        }
        String config = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<book guid=\"" + guid + "\" version=\""
                + book.optString("createDate") + "\">\n<environment/>\n<resources>\n<markers>\n";
        String courses = "";
        // A card book (type 5) has a card of each kind, in the order of its courses: cognition,
        // listen, look, encyclopedia. The listen and look cards hold a right and a wrong answer,
        // the encyclopedia card a hotspot that opens a 3D model, the first card, as every card of
        // a rocket-card book (type 103), a hotspot that plays the book's sound.
        boolean cards = "5".equals(book.optString("type"));
        boolean rocket = "103".equals(book.optString("type"));
        int pages = cards ? 4 : 3;
        for (int i = 1; i <= pages; i++) {
            config += "<marker><id>" + i + "</id><path>markers/page" + i + "-" + guid + ".png</path></marker>\n";
            String practice = "";
            if (i <= sections.size()) {
                practice = "<chapter_id>" + sections.get(i - 1).getInt("chapterId") + "</chapter_id><testpaper_count>"
                        + sections.get(i - 1).optInt("questions") + "</testpaper_count><unlock_score>"
                        + (i < sections.size() ? sections.get(i).optInt("lockValue") : 0) + "</unlock_score>";
            }
            courses += "<course><id>" + i + "</id><read_through>" + practice + "<audio_id>a1</audio_id></read_through><pages><page><id>" + i
                    + "</id><page_index>" + i + "</page_index><marker_id>" + i + "</marker_id><electronic_page>true</electronic_page></page></pages></course>\n";
        }
        // Page 1's hotspot plays the book's sound, or opens its page when the book has a "website"
        // (a page in its others.zip); each page is a chapter of the catalogue.
        String website = book.optString("website");
        String touched = website.isEmpty() ? "<action><id>s1</id><action_type>DE_ACTION_AUDIO</action_type><parameters><audio_id>a1</audio_id>"
                + "</parameters></action>" : "<action><id>w1</id><action_type>DE_ACTION_WEBSITE</action_type><parameters><link>"
                + website + "</link></parameters></action>";
        config += "</markers>\n<audios><audio><id>a1</id><path>others/a1.mp3</path></audio></audios>\n"
                + (cards ? "<models><model><id>m1</id><path>others/m1.unity3d</path></model></models>\n" : "") + "</resources>\n<courses>\n"
                + courses + "</courses>\n<events>\n"
                + event(1, "DE_EVENT_TRACKED", "<marker_id>1</marker_id>", button("b1", "0", cards ? "0.3" : "0", ""))
                + event(2, "DE_EVENT_TOUCH_BUTTON", "<action_id>b1</action_id>", touched);
        for (int i = 2; (cards || rocket) && i <= pages; i++) {
            boolean answers = cards && i < 4;
            config += event(2 * i, "DE_EVENT_TRACKED", "<marker_id>" + i + "</marker_id>", answers
                    ? button("r" + i, "-0.2", "0.2", "<answer>1</answer>") + button("w" + i, "0.2", "-0.2", "<answer>0</answer>")
                    : button("b" + i, "0", "0", ""));
            if (!answers) {
                config += event(2 * i + 1, "DE_EVENT_TOUCH_BUTTON", "<action_id>b" + i + "</action_id>", "<action><id>s" + i
                        + (cards ? "</id><action_type>DE_ACTION_3D_MODEL</action_type><parameters><model_id>m1</model_id><camera_background>0</camera_background>"
                        : "</id><action_type>DE_ACTION_AUDIO</action_type><parameters><audio_id>a1</audio_id>") + "</parameters></action>");
            }
        }
        config += "</events>\n</book>\n";
        String markers = new JSONObject().put("bookGUID", guid).put("bookName", book.optString("name"))
                .put("pageMarkers", new JSONArray().put(new JSONObject().put("url", "page1-" + guid + ".png").put("num", 1))).toString();
        Map<String, byte[]> files = new LinkedHashMap<>();
        List<Object> others = new ArrayList<>(Arrays.asList("others/config.xml", config.getBytes(StandardCharsets.UTF_8),
                "others/a1.mp3", "ID3".getBytes(StandardCharsets.UTF_8)));
        if (!website.isEmpty()) {
            others.add(website);
            others.add(("<html><body><h1>" + book.optString("name") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (cards) {
            others.addAll(Arrays.asList("others/m1.unity3d", "UnityFS".getBytes(StandardCharsets.UTF_8)));
        }
        if (!sections.isEmpty()) {
            others.add("examination.json");
            others.add(ResponseDecoder.encodeParam(new JSONObject().put("chapterList", chapterList)
                    .put("questionList", questionList).toString(), true).getBytes(StandardCharsets.UTF_8));
        }
        files.put("others.zip", zip(others.toArray()));
        List<Object> pictures = new ArrayList<>(Arrays.asList("markers/config.json", markers.getBytes(StandardCharsets.UTF_8)));
        for (int i = 1; i <= pages; i++) {
            pictures.addAll(Arrays.asList("markers/page" + i + "-" + guid + ".png", page));
        }
        files.put("markers.zip", zip(pictures.toArray()));
        files.put("page1-" + guid + ".zip", zip("page1-" + guid + "/page1.png", page));
        return files;
    }

    /** A hotspot at (x, z) of the page that its event shows, with more parameters. */
    private static String button(String id, String x, String z, String more) {
        return "<action><id>" + id + "</id><action_type>DE_ACTION_3D_BUTTON</action_type><parameters><position><x>" + x
                + "</x><y>0</y><z>" + z + "</z></position>" + more + "</parameters></action>";
    }

    /** An event of the type on key (its marker or button), whose one group has the id and runs actions. */
    private static String event(int id, String type, String key, String actions) {
        return "<event><id>" + id + "</id><event_type>" + type + "</event_type>" + key + "<groups><group><id>" + id
                + "</id><actions>" + actions + "</actions></group></groups></event>\n";
    }

    /** A zip of name/bytes pairs, with a fixed time so the same content gives the same bytes. */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry entry = new ZipEntry((String) entries[i]);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A page picture: one solid colour taken from the book's GUID. */
    private static byte[] picture(String guid) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((guid.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
