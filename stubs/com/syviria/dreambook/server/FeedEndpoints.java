// Stand-in server part: the dream moments feed's first calls, answered from the posts clients published and catalogue.json's topics.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PUBLISH_DYNAMIC_URL keeps a post (action 1, its id, time and "#topic#" names given here);
 * GET_DYNAMIC_LIST answers {"list": newest posts first, "rows" of them}, or 404 while there are
 * none; GET_SORT_DYNAMIC the pinned posts (isSort 1, which no client can set) of a topic, or of
 * all topics without one, most praised first; GET_RECOMMEND_TOPIC the catalogue's topics with their post
 * and poster counts.
 */
final class FeedEndpoints {

    private FeedEndpoints() {
    }

    static void register(final StandInServer server) {
        final List<JSONObject> posts = new ArrayList<>();

        server.on(URLS.PUBLISH_DYNAMIC_URL, call -> {
            if (call.body.optString("contentWord").isEmpty() && call.body.optString("contentPic").isEmpty()) {
                throw new StandInServer.Failure(400, "empty post");
            }
            JSONObject post = new JSONObject(call.body.toString());
            StringBuilder topicNames = new StringBuilder();
            for (String id : post.optString("topicIds").split(",")) {
                JSONObject topic = StandInServer.findById(server.catalogue.optJSONArray("topics"), id.trim());
                if (topic != null) {
                    topicNames.append(topicNames.length() > 0 ? "," : "").append('#').append(topic.optString("name")).append('#');
                }
            }
            post.put("action", 1).put("topicNames", topicNames.toString()).put("isSort", 0);
            synchronized (posts) {
                post.put("dynamicId", posts.size() + 1).put("createTime", System.currentTimeMillis())
                        .put("praiseNum", 0).put("commentNum", 0).put("retransmissionNum", 0);
                posts.add(post);
            }
            return post;
        });
        server.on(URLS.GET_DYNAMIC_LIST, call -> {
            int rows = call.query.containsKey("rows") ? Integer.parseInt(call.query.get("rows")) : 20;
            JSONArray list = new JSONArray();
            synchronized (posts) {
                for (int i = posts.size() - 1; i >= 0 && list.length() < rows; i--) {
                    list.put(posts.get(i));
                }
            }
            if (list.length() == 0) {
                throw new StandInServer.Failure(404, "no dynamics");
            }
            return new JSONObject().put("list", list);
        });
        server.on(URLS.GET_SORT_DYNAMIC, call -> {
            String topicId = call.query.get("topicId");
            List<JSONObject> chosen = new ArrayList<>();
            synchronized (posts) {
                for (JSONObject post : posts) {
                    if (post.optInt("isSort") == 1 && (topicId == null || hasTopic(post, topicId))) {
                        chosen.add(post);
                    }
                }
            }
            chosen.sort((a, b) -> b.optInt("praiseNum") - a.optInt("praiseNum"));
            return new JSONArray(chosen);
        });
        server.on(URLS.GET_RECOMMEND_TOPIC, call -> {
            JSONArray topics = server.catalogue.optJSONArray("topics");
            JSONArray result = new JSONArray();
            for (int t = 0; topics != null && t < topics.length(); t++) {
                JSONObject topic = topics.getJSONObject(t);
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
                result.put(new JSONObject().put("id", topic.optInt("id")).put("name", topic.optString("name"))
                        .put("publishDynamicNum", postCount).put("participateUserNum", users.size()));
            }
            return result;
        });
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
