// Stand-in server part: the dream moments feed, answered from the posts, comments and praise clients sent and catalogue.json's topics.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A post is what PUBLISH_DYNAMIC_URL (or FORWARD_DYNAMIC_URL) was sent, with its poster taken from
 * the caller's mxr-key, its id, time and topics (by id or by "#name#" in its words), and its praise
 * (praises: [{userId, userName, userLogo}]) and comments kept with it. Lists run newest first and
 * page by time ("timestamp": older than it; the count calls: newer than it); each post tells the
 * viewer (uid) whether he praised it, and leaves out the posters he is not interested in.
 * GET_SORT_DYNAMIC pins the three most praised posts (of a topic, or of all) at the top, in that
 * order (isSort 1, sort 1-3). Praise of a post counts as unread for its poster until he lists
 * his praise (GET_PRAISE); a comment on it (or a reply to a comment) is kept as a reply to its
 * poster (or to the comment's writer) for the message centre, and COMMENT_MY_COMMENT lists the
 * comments a user wrote (msgType 5, replies 7).
 */
final class FeedEndpoints {

    private FeedEndpoints() {
    }

    static void register(final StandInServer server) {
        final List<JSONObject> posts = new ArrayList<>();
        final long[] lastTime = {0};
        final int[] lastIds = {0, 0};

        StandInServer.Endpoint publish = call -> {
            int uid = MessageEndpoints.caller(call);
            if (call.body.optString("contentWord").isEmpty() && call.body.optString("contentPic").isEmpty()
                    && call.body.optLong("srcId") == 0) {
                throw new StandInServer.Failure(400, "empty post");
            }
            JSONObject post = new JSONObject(call.body.toString());
            // the topics given by id, and those whose "#name#" the words hold
            StringBuilder topicNames = new StringBuilder();
            StringBuilder topicIds = new StringBuilder();
            JSONArray topics = server.catalogue.optJSONArray("topics");
            for (int t = 0; topics != null && t < topics.length(); t++) {
                JSONObject topic = topics.getJSONObject(t);
                if (hasTopic(post, topic.optString("id")) || post.optString("contentWord").contains(topic.optString("name"))) {
                    topicNames.append(topicNames.length() > 0 ? "," : "").append(topic.optString("name"));
                    topicIds.append(topicIds.length() > 0 ? "," : "").append(topic.optString("id"));
                }
            }
            JSONObject user = AccountEndpoints.byId(server, uid);
            post.put("userId", uid).put("userName", user == null ? post.optString("userName") : user.optString("userNickName"))
                    .put("userLogo", user == null ? post.optString("userLogo") : user.optString("userIcon"))
                    .put("action", post.optLong("srcId") == 0 ? 1 : 2).put("topicNames", topicNames.toString()).put("isSort", 0)
                    .put("topicIds", topicIds.toString()).put("praises", new JSONArray()).put("comments", new JSONArray());
            synchronized (posts) {
                lastTime[0] = Math.max(System.currentTimeMillis(), lastTime[0] + 1);
                post.put("dynamicId", ++lastIds[0]).put("createTime", lastTime[0]).put("retransmissionNum", 0);
                JSONObject source = find(posts, post.optString("srcId"));
                if (source != null) {
                    source.put("retransmissionNum", source.optInt("retransmissionNum") + 1);
                }
                posts.add(post);
            }
            return view(post, uid);
        };
        server.on(URLS.PUBLISH_DYNAMIC_URL, publish);
        server.on(URLS.FORWARD_DYNAMIC_URL, publish);

        server.on(URLS.GET_DYNAMIC_LIST, call -> {
            JSONArray list = list(server, posts, call, 0, Long.MAX_VALUE, false);
            if (list.length() == 0) {
                throw new StandInServer.Failure(404, "no dynamics");
            }
            return new JSONObject().put("list", list);
        });
        server.on(URLS.LOAD_MORE_DYNAMIC, call -> new JSONObject()
                .put("list", list(server, posts, call, 0, Long.parseLong(call.query.get("timestamp")), false)));
        server.on(URLS.REFRESH_DYNAMIC_COUNT, call -> count(server, posts, call, false));
        server.on(URLS.GET_MT_DYNAMIC_LIST, call -> new JSONObject()
                .put("list", list(server, posts, call, 0, Long.MAX_VALUE, true)));
        server.on(URLS.LOAD_MORE_MY_DYNAMIC, call -> new JSONObject()
                .put("list", list(server, posts, call, 0, Long.parseLong(call.query.get("timestamp")), true)));
        server.on(URLS.MY_REFRESH_DYNAMIC_COUNT, call -> count(server, posts, call, true));

        server.on(URLS.GET_SORT_DYNAMIC, call -> {
            String topicId = call.query.get("topicId");
            List<JSONObject> chosen = new ArrayList<>();
            synchronized (posts) {
                for (JSONObject post : posts) {
                    if (post.getJSONArray("praises").length() > 0 && (topicId == null || hasTopic(post, topicId))) {
                        chosen.add(post);
                    }
                }
            }
            chosen.sort((a, b) -> b.optJSONArray("praises").length() - a.optJSONArray("praises").length());
            JSONArray result = new JSONArray();
            for (int i = 0; i < chosen.size() && i < 3; i++) {
                result.put(view(chosen.get(i), call.key.optInt("userId")).put("isSort", 1).put("sort", i + 1));
            }
            return result;
        });
        server.on(URLS.GET_RECOMMEND_TOPIC, call -> {
            JSONArray topics = server.catalogue.optJSONArray("topics");
            JSONArray result = new JSONArray();
            for (int t = 0; topics != null && t < topics.length(); t++) {
                result.put(topic(server.catalogue, posts, topics.getJSONObject(t)));
            }
            return result;
        });
        server.on(URLS.GET_HOT_TOPIC_URL, call -> {
            int page = Integer.parseInt(call.query.get("page"));
            int rows = Integer.parseInt(call.query.get("rows"));
            List<JSONObject> all = new ArrayList<>();
            JSONArray topics = server.catalogue.optJSONArray("topics");
            for (int t = 0; topics != null && t < topics.length(); t++) {
                all.add(topic(server.catalogue, posts, topics.getJSONObject(t)));
            }
            all.sort((a, b) -> b.optInt("publishDynamicNum") - a.optInt("publishDynamicNum"));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * rows; i >= 0 && i < all.size() && i < page * rows; i++) {
                list.put(all.get(i));
            }
            return new JSONObject().put("list", list).put("hasNextPage", page * rows < all.size());
        });
        server.on(URLS.QUERY_TOPIC_URL, call -> {
            String name = java.net.URLDecoder.decode(call.query.getOrDefault("name", ""), "UTF-8").toLowerCase();
            JSONArray topics = server.catalogue.optJSONArray("topics");
            JSONArray result = new JSONArray();
            for (int t = 0; topics != null && t < topics.length(); t++) {
                if (!name.isEmpty() && topics.getJSONObject(t).optString("name").toLowerCase().contains(name)) {
                    result.put(topic(server.catalogue, posts, topics.getJSONObject(t)));
                }
            }
            return result;
        });
        server.on(URLS.GET_TOPIC_DATA_FROM_NAME_URL, call -> {
            String name = call.cipherParam("name");
            JSONArray topics = server.catalogue.optJSONArray("topics");
            for (int t = 0; topics != null && t < topics.length(); t++) {
                if (topics.getJSONObject(t).optString("name").equals(name)) {
                    JSONObject topic = topic(server.catalogue, posts, topics.getJSONObject(t));
                    JSONArray list = topicPosts(posts, topic.getString("id"), call.key.optInt("userId"), Long.MAX_VALUE, rows(call));
                    return new JSONObject().put("topic", topic).put("dynamics", new JSONObject().put("list", list)
                            .put("hasNextPage", list.length() == rows(call)));
                }
            }
            throw new StandInServer.Failure(404, "no such topic");
        });
        server.on(String.format(URLS.REFRESH_TOPIC_DYNAMIC, ""), call -> {
            String[] rest = call.rest.split("/");
            JSONObject found = StandInServer.findById(server.catalogue.optJSONArray("topics"), rest[0]);
            if (found == null) {
                throw new StandInServer.Failure(404, "no such topic");
            }
            JSONObject topic = topic(server.catalogue, posts, found);
            long timestamp = Long.parseLong(call.query.getOrDefault("timestamp", "0"));
            boolean more = rest.length > 2 && rest[2].equals("more");
            JSONArray list = topicPosts(posts, rest[0], call.key.optInt("userId"), more && timestamp > 0 ? timestamp : Long.MAX_VALUE, rows(call));
            return new JSONObject().put("total", topic.getInt("publishDynamicNum")).put("topic", topic)
                    .put("dynamics", new JSONObject().put("list", list).put("hasNextPage", list.length() == rows(call)));
        });

        // one post: "/dynamic/{id}" (DELETE), "{id}/comments", "{id}/praises" (GET), "{id}/unlike",
        // "{id}/comment?commentId=" (DELETE)
        server.on(URLS.GET_DYNAMIC_COMMENT, call -> {
            int uid = MessageEndpoints.caller(call);
            String[] rest = call.rest.split("/");
            JSONObject post;
            synchronized (posts) {
                post = find(posts, rest[0]);
                if (post == null) {
                    throw new StandInServer.Failure(600002, "dynamic deleted");
                }
                String what = rest.length > 1 ? rest[1] : "";
                if (call.method.equals("DELETE") && what.isEmpty()) {
                    if (post.getInt("userId") != uid) {
                        throw new StandInServer.Failure(403, "not your dynamic");
                    }
                    posts.remove(post);
                    return new JSONObject().put("dynamicId", post.getInt("dynamicId"));
                }
                if (what.equals("unlike")) {
                    JSONArray praises = post.getJSONArray("praises");
                    for (int i = 0; i < praises.length(); i++) {
                        if (praises.getJSONObject(i).getInt("userId") == uid) {
                            praises.remove(i);
                            return view(post, uid);
                        }
                    }
                    throw new StandInServer.Failure(404, "not praised");
                }
                if (what.equals("comment")) {
                    JSONArray comments = post.getJSONArray("comments");
                    String commentId = call.cipherParam("commentId");
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject comment = comments.getJSONObject(i);
                        if (comment.optString("id").equals(commentId)) {
                            if (comment.getInt("userId") != uid && post.getInt("userId") != uid) {
                                throw new StandInServer.Failure(403, "not your comment");
                            }
                            comments.remove(i);
                            return new JSONObject().put("id", comment.getInt("id"));
                        }
                    }
                    throw new StandInServer.Failure(404, "no such comment");
                }
                int page = Integer.parseInt(call.query.getOrDefault("page", "1"));
                int rows = rows(call);
                if (what.equals("praises")) {
                    return new JSONObject().put("list", page(post.getJSONArray("praises"), page, rows));
                }
                JSONArray comments = new JSONArray();
                JSONArray all = post.getJSONArray("comments");
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject comment = new JSONObject(all.getJSONObject(i).toString());
                    comments.put(comment.put("hasPraised", praisedBy(comment.optJSONArray("praises"), uid))
                            .put("praiseNum", comment.optJSONArray("praises").length()));
                }
                return new JSONObject().put("dynamic", view(post, uid)).put("comments",
                        new JSONObject().put("total", all.length()).put("list", page(comments, page, rows)));
            }
        });
        server.on(URLS.DYNAMIC_PRAISE_URL, call -> {
            int uid = MessageEndpoints.caller(call);
            synchronized (posts) {
                JSONObject post = post(posts, call.body.optString("dynamicId"));
                if (praisedBy(post.getJSONArray("praises"), uid)) {
                    throw new StandInServer.Failure(409, "already praised");
                }
                post.getJSONArray("praises").put(new JSONObject().put("userId", uid)
                        .put("userName", MessageEndpoints.name(server, uid)).put("userLogo", MessageEndpoints.icon(server, uid))
                        .put("createTime", MessageEndpoints.now()));
                JSONObject poster = MessageEndpoints.userState(server, post.getInt("userId"));
                poster.put("unreadPraises", poster.optInt("unreadPraises") + 1);
                return view(post, uid);
            }
        });
        server.on(URLS.GET_PRAISE, call -> {
            int uid = Integer.parseInt(call.cipherParam("userId"));
            int pageNo = Integer.parseInt(call.cipherParam("pageNo"));
            JSONArray all = new JSONArray();
            synchronized (posts) {
                for (int p = posts.size() - 1; p >= 0; p--) {
                    JSONObject post = posts.get(p);
                    JSONArray praises = post.getJSONArray("praises");
                    for (int i = 0; post.getInt("userId") == uid && i < praises.length(); i++) {
                        JSONObject praise = praises.getJSONObject(i);
                        all.put(new JSONObject().put("contentId", post.getInt("dynamicId")).put("type", 3)
                                .put("priseUserId", praise.getInt("userId")).put("priseUserName", praise.optString("userName"))
                                .put("priseUserIcon", praise.optString("userLogo")).put("priseTime", praise.optString("createTime"))
                                .put("myComment", post.optString("contentWord")).put("dynamicUserName", post.optString("userName")));
                    }
                }
            }
            MessageEndpoints.userState(server, uid).put("unreadPraises", 0);
            JSONArray list = page(all, pageNo, 10);
            return new JSONObject().put("hasNextPage", pageNo * 10 < all.length() ? 1 : 0).put("dataList", list);
        });

        StandInServer.Endpoint comment = call -> {
            int uid = MessageEndpoints.caller(call);
            if (call.body.optString("content").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "empty comment");
            }
            synchronized (posts) {
                JSONObject post = post(posts, call.body.optString("dyId"));
                JSONObject made = new JSONObject().put("id", ++lastIds[1]).put("dynamicId", post.getInt("dynamicId"))
                        .put("userId", uid).put("userName", MessageEndpoints.name(server, uid))
                        .put("userLogo", MessageEndpoints.icon(server, uid)).put("content", call.body.optString("content"))
                        .put("createTime", System.currentTimeMillis()).put("praises", new JSONArray());
                int to = post.getInt("userId");
                if (call.body.has("srcId")) {
                    made.put("srcId", call.body.optInt("srcId")).put("srcUserId", call.body.optInt("srcUserId"))
                            .put("srcUserName", call.body.optString("srcUserName")).put("srcContent", call.body.optString("srcContent"));
                    to = call.body.optInt("srcUserId");
                }
                post.getJSONArray("comments").put(made);
                if (to != uid) {
                    MessageEndpoints.addReply(server, to, new JSONObject().put("msgType", 3).put("content", made.getString("content"))
                            .put("commentType", 2).put("replayerID", uid).put("dynamicId", post.getInt("dynamicId")).put("commentId", made.getInt("id"))
                            .put("replyedContent", made.optString("srcContent", post.optString("contentWord"))));
                }
                return made;
            }
        };
        server.on(URLS.PUBLISH_DYNAMIC_COMMENT, comment);
        server.on(URLS.REPLY_DYNAMIC_COMMENT, comment);
        StandInServer.Endpoint praiseComment = call -> {
            int uid = MessageEndpoints.caller(call);
            synchronized (posts) {
                for (JSONObject post : posts) {
                    JSONArray comments = post.getJSONArray("comments");
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject c = comments.getJSONObject(i);
                        if (c.optString("id").equals(call.body.optString("id"))) {
                            boolean cancel = call.path.endsWith("/cancel");
                            JSONArray praises = c.getJSONArray("praises");
                            if (praisedBy(praises, uid) != cancel) {
                                throw new StandInServer.Failure(409, cancel ? "not praised" : "already praised");
                            }
                            if (cancel) {
                                for (int k = praises.length() - 1; k >= 0; k--) {
                                    if (praises.getJSONObject(k).getInt("userId") == uid) {
                                        praises.remove(k);
                                    }
                                }
                            } else {
                                praises.put(new JSONObject().put("userId", uid));
                            }
                            return new JSONObject().put("id", c.getInt("id")).put("praiseNum", praises.length());
                        }
                    }
                }
            }
            throw new StandInServer.Failure(404, "no such comment");
        };
        server.on(URLS.COMMENT_MY_COMMENT, call -> {
            int uid = MessageEndpoints.caller(call);
            String before = call.body.optString("dateTime", "");
            List<JSONObject> mine = new ArrayList<>();
            synchronized (posts) {
                for (JSONObject post : posts) {
                    JSONArray comments = post.getJSONArray("comments");
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject c = comments.getJSONObject(i);
                        String time = String.format("%tF %<tT", c.getLong("createTime"));
                        if (c.getInt("userId") == uid && (before.isEmpty() || before.equals("null") || time.compareTo(before) < 0)) {
                            mine.add(new JSONObject().put("msgId", c.getInt("id")).put("commentId", c.getInt("id"))
                                    .put("msgType", c.has("srcId") ? 7 : 5).put("dynamicId", post.getLong("dynamicId"))
                                    .put("replyContent", c.getString("content")).put("replyTime", time).put("maxTime", time)
                                    .put("replyedUserID", c.optInt("srcUserId", post.getInt("userId")))
                                    .put("replyedNickName", c.optString("srcUserName", post.optString("userName")))
                                    .put("replyedContent", c.optString("srcContent", post.optString("contentWord"))));
                        }
                    }
                }
            }
            mine.sort((a, b) -> b.optString("replyTime").compareTo(a.optString("replyTime")));
            return new JSONArray(mine);
        });
        server.on(URLS.DYNAMIC_COMMENT_PRAISE, praiseComment);
        server.on(URLS.CANCEL_DYNAMIC_COMMENT_PRAISE, praiseComment);
        StandInServer.Endpoint inform = call -> {
            int uid = MessageEndpoints.caller(call);
            if (call.body.optString("reportReason").isEmpty()) {
                throw new StandInServer.Failure(400, "no reason");
            }
            JSONArray reports = server.client(call).optJSONArray("reports");
            server.client(call).put("reports", (reports == null ? new JSONArray() : reports)
                    .put(new JSONObject().put("path", call.path).put("reportId", call.body.opt("reportId"))
                            .put("reason", call.body.optString("reportReason"))));
            return new JSONObject().put("userId", uid).put("reportId", call.body.opt("reportId"));
        };
        server.on(URLS.INFORM_DYNAMIC, inform);
        server.on(URLS.INFORM_DYNAMIC_COMMENT, inform);
        server.on(URLS.NOT_INTEREST_USER_DYNAMIC, call -> {
            MessageEndpoints.caller(call);
            String other = call.cipherParam("tuid");
            JSONArray hidden = server.client(call).optJSONArray("notInterested");
            server.client(call).put("notInterested", (hidden == null ? new JSONArray() : hidden).put(other));
            return new JSONObject().put("tuid", other);
        });
    }

    /** Posts older than before, newest first: the uid's own (mine), or all but those he hides. */
    private static JSONArray list(StandInServer server, List<JSONObject> posts, StandInServer.Call call, long after,
                                  long before, boolean mine) throws Exception {
        int uid = Integer.parseInt(call.cipherParam("uid"));
        JSONArray hidden = server.client(call).optJSONArray("notInterested");
        JSONArray list = new JSONArray();
        synchronized (posts) {
            for (int i = posts.size() - 1; i >= 0 && list.length() < rows(call); i--) {
                JSONObject post = posts.get(i);
                long time = post.getLong("createTime");
                boolean own = post.getInt("userId") == uid;
                if (time > after && time < before && (mine ? own : hidden == null || !hidden.toString()
                        .contains("\"" + post.getInt("userId") + "\""))) {
                    list.put(view(post, call.key.optInt("userId")));
                }
            }
        }
        return list;
    }

    /** How many posts are newer than the call's timestamp. */
    private static String count(StandInServer server, List<JSONObject> posts, StandInServer.Call call, boolean mine)
            throws Exception {
        long after = Long.parseLong(call.query.getOrDefault("timestamp", "0"));
        call.query.put("rows", String.valueOf(Integer.MAX_VALUE));
        return String.valueOf(list(server, posts, call, after, Long.MAX_VALUE, mine).length());
    }

    private static JSONArray topicPosts(List<JSONObject> posts, String topicId, int uid, long before, int rows) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (posts) {
            for (int i = posts.size() - 1; i >= 0 && list.length() < rows; i--) {
                JSONObject post = posts.get(i);
                if (hasTopic(post, topicId) && post.getLong("createTime") < before) {
                    list.put(view(post, uid));
                }
            }
        }
        return list;
    }

    /** A topic with its post and poster counts. */
    private static JSONObject topic(JSONObject catalogue, List<JSONObject> posts, JSONObject topic) throws Exception {
        int postCount = 0;
        List<Integer> users = new ArrayList<>();
        synchronized (posts) {
            for (JSONObject post : posts) {
                if (hasTopic(post, topic.optString("id"))) {
                    postCount++;
                    if (!users.contains(post.optInt("userId"))) {
                        users.add(post.optInt("userId"));
                    }
                }
            }
        }
        JSONObject shown = new JSONObject().put("id", topic.optInt("id")).put("name", topic.optString("name"))
                .put("pic", topic.optString("pic")).put("searchPic", topic.optString("pic"))
                .put("publishDynamicNum", postCount).put("participateUserNum", users.size());
        // the content bound to the topic: a catalogue book (type 1) or a store label as its zone (type 2)
        JSONArray books = catalogue.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (book.getString("guid").equals(topic.optString("bindBook"))) {
                shown.put("bindTopicContent", new JSONObject().put("bookContentType", 1).put("contentBookId", book.getString("guid"))
                        .put("contentBookName", book.optString("name")).put("contentBookLogo", book.optString("cover"))
                        .put("contentBookStarlevel", book.optInt("star") * 2));
            }
        }
        JSONObject zone = StandInServer.findById(catalogue.optJSONArray("labels"), topic.optString("bindZone"));
        if (zone != null) {
            shown.put("bindTopicContent", new JSONObject().put("bookContentType", 2)
                    .put("contentZoneId", zone.getInt("id")).put("contentZoneName", zone.getString("name")));
        }
        return shown;
    }

    /** The post as the viewer sees it: its counts, and whether he praised it. */
    private static JSONObject view(JSONObject post, int viewer) throws Exception {
        JSONObject shown = new JSONObject(post.toString());
        shown.remove("praises");
        shown.remove("comments");
        return shown.put("praiseNum", post.getJSONArray("praises").length())
                .put("commentNum", post.getJSONArray("comments").length())
                .put("hasPraised", praisedBy(post.getJSONArray("praises"), viewer));
    }

    private static boolean praisedBy(JSONArray praises, int uid) throws Exception {
        for (int i = 0; praises != null && i < praises.length(); i++) {
            if (praises.getJSONObject(i).getInt("userId") == uid) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray page(JSONArray all, int page, int rows) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * rows; i >= 0 && i < all.length() && i < page * rows; i++) {
            list.put(all.get(i));
        }
        return list;
    }

    private static int rows(StandInServer.Call call) {
        return call.query.containsKey("rows") ? Integer.parseInt(call.query.get("rows")) : 20;
    }

    private static JSONObject find(List<JSONObject> posts, String id) {
        for (JSONObject post : posts) {
            if (post.optString("dynamicId").equals(id)) {
                return post;
            }
        }
        return null;
    }

    private static JSONObject post(List<JSONObject> posts, String id) throws StandInServer.Failure {
        JSONObject post = find(posts, id);
        if (post == null) {
            throw new StandInServer.Failure(600002, "dynamic deleted");
        }
        return post;
    }

    private static boolean hasTopic(JSONObject post, String topicId) {
        for (String id : post.optString("topicIds").split(",")) {
            if (id.trim().equals(topicId)) {
                return true;
            }
        }
        return false;
    }
}
