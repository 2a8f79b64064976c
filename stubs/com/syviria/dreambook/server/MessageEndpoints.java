// Stand-in server part: private letters, replies, comments and praise counters of the message centre, kept per user in the server's state.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ResponseDecoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A conversation: {messageListID, userA, userB, contents [{messageContentId, replierID,
 * replyContent (the JSON text of its parts), replyTime, readStatus}], deletedA, deletedB}; a
 * user's letter list shows the conversations he takes part in and has not deleted, the other user
 * as receiver. NOTIFICATION_COUNT counts the user's unread letters and replies (msgCount) and
 * the praise of his posts he has not looked at (priseCount, written by the feed). A comment on his
 * post, or a reply to his comment on a notice page, is kept as a reply to him; GET_COMMENT lists
 * those of a commentType (2 on posts, 1 on pages), as the comments-on-me list reads them.
 */
final class MessageEndpoints {

    private MessageEndpoints() {
    }

    static void register(final StandInServer server) {
        final List<JSONObject> conversations = new ArrayList<>();

        server.on(URLS.FRIEND_LIST, call -> {
            int uid = caller(call);
            JSONArray friends = new JSONArray();
            List<Integer> seen = new ArrayList<>();
            for (JSONObject user : server.accounts.values()) {
                int id = user.optInt("userId");
                if (id != uid && !seen.contains(id)) {
                    seen.add(id);
                    friends.put(new JSONObject().put("userId", id).put("userName", user.optString("userNickName"))
                            .put("userIcon", user.optString("userIcon")));
                }
            }
            return friends;
        });
        server.on(URLS.PRIVATE_LETTER_LIST, call -> {
            int uid = caller(call);
            int page = call.rest.isEmpty() ? 0 : Integer.parseInt(call.rest);
            List<JSONObject> mine = new ArrayList<>();
            synchronized (conversations) {
                for (JSONObject conversation : conversations) {
                    String side = side(conversation, uid);
                    if (side != null && !conversation.optBoolean("deleted" + side)
                            && conversation.getJSONArray("contents").length() > 0) {
                        mine.add(conversation);
                    }
                }
            }
            mine.sort((a, b) -> last(b).optString("replyTime").compareTo(last(a).optString("replyTime")));
            JSONArray list = new JSONArray();
            for (int i = page > 0 ? (page - 1) * 20 : 0; i < mine.size() && (page == 0 || i < page * 20); i++) {
                JSONObject conversation = mine.get(i);
                int other = conversation.getInt("A".equals(side(conversation, uid)) ? "userB" : "userA");
                list.put(new JSONObject().put("messageListID", conversation.getInt("messageListID"))
                        .put("senderId", uid).put("senderName", name(server, uid)).put("senderIcon", icon(server, uid))
                        .put("receiverId", other).put("receiverName", name(server, other))
                        .put("receiverIcon", icon(server, other))
                        .put("lastestTime", last(conversation).optString("replyTime"))
                        .put("lastestContent", preview(last(conversation))));
            }
            return list;
        });
        server.on(URLS.PRIVATE_LETTER_CONTENT_PAGE, call -> {
            JSONObject conversation = conversation(conversations, call.cipherParam("messageListId"), caller(call));
            int pageNo = Integer.parseInt(call.cipherParam("pageNo"));
            int pageSize = Integer.parseInt(call.cipherParam("pageSize"));
            JSONArray contents = conversation.getJSONArray("contents");
            JSONArray dataList = new JSONArray();
            int end = contents.length() - (pageNo - 1) * pageSize;
            for (int i = end - 1; i >= 0 && i >= end - pageSize; i--) {
                JSONObject content = contents.getJSONObject(i);
                dataList.put(new JSONObject(content.toString()).put("replierIcon", icon(server, content.getInt("replierID"))));
            }
            return new JSONObject().put("hasNextPage", end - pageSize > 0 ? 1 : 0).put("dataList", dataList);
        });
        server.on(URLS.PRIVATE_LETTER_REPLY, call -> {
            int uid = caller(call);
            if (call.body.optInt("replierID") != uid || call.body.optString("replyContent").isEmpty()) {
                throw new StandInServer.Failure(400, "reply without its writer or content");
            }
            JSONObject conversation = conversation(conversations, call.body.optString("messageListID"), uid);
            return addContent(conversation, uid, call.body.optString("replyContentType"), call.body.optString("replyContent"));
        });
        server.on(URLS.SHARE_IMAGE_TO_LETTER, call -> {
            int uid = caller(call);
            int receiver = call.body.optInt("receiverId");
            if (call.body.optInt("senderId") != uid || AccountEndpoints.byId(server, receiver) == null) {
                throw new StandInServer.Failure(404, "no such receiver");
            }
            JSONObject conversation = null;
            synchronized (conversations) {
                for (JSONObject c : conversations) {
                    if (side(c, uid) != null && side(c, receiver) != null) {
                        conversation = c;
                    }
                }
                if (conversation == null) {
                    conversation = new JSONObject().put("messageListID", conversations.size() + 1).put("userA", uid)
                            .put("userB", receiver).put("contents", new JSONArray());
                    conversations.add(conversation);
                }
            }
            return addContent(conversation, uid, call.body.optString("contentType"), call.body.optString("content"));
        });
        server.on(URLS.PRIVATE_LETTER_DELETE, call -> {
            int uid = caller(call);
            JSONObject conversation = conversation(conversations, call.body.optString("messageListID"), uid);
            conversation.put("deleted" + side(conversation, uid), true);
            return new JSONObject().put("messageListID", conversation.getInt("messageListID"));
        });
        server.on(URLS.PRIVATE_LETTER_CONTENT_DELETE, call -> {
            int uid = caller(call);
            String id = ResponseDecoder.decode(call.rest);
            synchronized (conversations) {
                for (JSONObject conversation : conversations) {
                    JSONArray contents = conversation.getJSONArray("contents");
                    for (int i = 0; side(conversation, uid) != null && i < contents.length(); i++) {
                        if (contents.getJSONObject(i).optString("messageContentId").equals(id)) {
                            contents.remove(i);
                            return new JSONObject().put("messageContentId", Integer.parseInt(id));
                        }
                    }
                }
            }
            throw new StandInServer.Failure(404, "no such letter");
        });
        server.on(URLS.UPDATE_UNREAD_COUNT, call -> {
            int uid = caller(call);
            int read = 0;
            synchronized (conversations) {
                for (JSONObject conversation : conversations) {
                    JSONArray contents = conversation.getJSONArray("contents");
                    for (int i = 0; side(conversation, uid) != null && i < contents.length(); i++) {
                        JSONObject content = contents.getJSONObject(i);
                        if (content.getInt("replierID") != uid && content.getInt("readStatus") == 0) {
                            content.put("readStatus", 1);
                            read++;
                        }
                    }
                }
            }
            return new JSONObject().put("type", call.body.optInt("type")).put("count", read);
        });
        server.on(URLS.COMMENT_REPLY_MESSAGE, call -> {
            int uid = caller(call);
            int page = Math.max(1, call.body.optInt("pageIndex"));
            JSONObject state = userState(server, uid);
            JSONArray replies = state.optJSONArray("replies");
            JSONArray list = new JSONArray();
            for (int i = replies == null ? 0 : replies.length() - 1 - (page - 1) * 20; i >= 0 && list.length() < 20; i--) {
                list.put(replies.getJSONObject(i));
            }
            state.put("unreadComments", 0);
            return list;
        });
        server.on(URLS.GET_COMMENT, call -> {
            JSONObject state = userState(server, caller(call));
            int type = call.body.optInt("type");
            int pageNo = Math.max(1, call.body.optInt("pageNo"));
            int pageSize = Math.max(1, call.body.optInt("pageSize", 10));
            JSONArray replies = state.optJSONArray("replies");
            JSONArray mine = new JSONArray();
            for (int i = replies == null ? -1 : replies.length() - 1; i >= 0; i--) {
                JSONObject reply = replies.getJSONObject(i);
                if (reply.optInt("commentType") == type) {
                    // the list's row: its writer (to reply to), what he wrote ("replyContent") and what it answers ("content")
                    mine.put(new JSONObject(reply.toString()).put("replierUserId", reply.optInt("replayerID"))
                            .put("replyContent", reply.optString("content")).put("content", reply.optString("replyedContent")));
                }
            }
            JSONArray dataList = new JSONArray();
            for (int i = (pageNo - 1) * pageSize; i < mine.length() && i < pageNo * pageSize; i++) {
                dataList.put(mine.get(i));
            }
            return new JSONObject().put("hasNextPage", pageNo * pageSize < mine.length() ? 1 : 0).put("dataList", dataList);
        });

        // a notice page: its praise and the comments written on it, by message id
        final JSONObject notices = new JSONObject();
        server.on(URLS.COMMENT_REPLY_INFO, call -> {
            JSONObject notice = notice(notices, call.rest);
            return new JSONObject().put("praiseCount", notice.getJSONArray("praises").length())
                    .put("commentCount", notice.getJSONArray("comments").length());
        });
        server.on(URLS.MESSAGE_NOTICE_PRAISE_CHECK, call -> {
            String[] rest = call.rest.split("/");
            JSONArray praises = notice(notices, rest[rest.length - 1]).getJSONArray("praises");
            return new JSONObject().put("hasPraised", praises.toString().contains("\"" + caller(call) + "\"") ? 1 : 0);
        });
        StandInServer.Endpoint praise = call -> {
            String uid = String.valueOf(caller(call));
            JSONArray praises = notice(notices, call.body.optString("messageID")).getJSONArray("praises");
            boolean praised = praises.toString().contains("\"" + uid + "\"");
            if (praised != call.path.endsWith("/cancel")) {
                throw new StandInServer.Failure(409, praised ? "already praised" : "not praised");
            }
            for (int i = praises.length() - 1; praised && i >= 0; i--) {
                if (praises.getString(i).equals(uid)) {
                    praises.remove(i);
                }
            }
            if (!praised) {
                praises.put(uid);
            }
            return new JSONObject().put("praiseCount", praises.length());
        };
        server.on(URLS.MESSAGE_NOTICE_PRAISE, praise);
        server.on(URLS.MESSAGE_NOTICE_PRAISE_CANCEL, praise);
        server.on(URLS.REPLY_MESSAGE, call -> {
            int uid = caller(call);
            if (call.body.optString("replyContent").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "empty comment");
            }
            JSONArray comments = notice(notices, call.body.optString("messageId")).getJSONArray("comments");
            JSONObject comment = new JSONObject().put("replyID", comments.length() + 1).put("userId", uid)
                    .put("userName", name(server, uid)).put("replyContent", call.body.optString("replyContent"))
                    .put("replyTime", now());
            comments.put(comment);
            int to = call.body.optInt("replyedUserId");
            if (to != uid && AccountEndpoints.byId(server, to) != null) {
                String replied = "";
                for (int i = 0; i < comments.length(); i++) {
                    replied = comments.getJSONObject(i).optInt("userId") == to ? comments.getJSONObject(i).optString("replyContent") : replied;
                }
                addReply(server, to, new JSONObject().put("msgType", 1).put("commentType", 1).put("replayerID", uid)
                        .put("commentId", comment.getInt("replyID")).put("content", comment.getString("replyContent")).put("replyedContent", replied));
            }
            return comment;
        });
        server.on(URLS.NOTIFICATION_COUNT, call -> {
            int uid = Integer.parseInt(call.cipherParam("userId"));
            int letters = 0;
            synchronized (conversations) {
                for (JSONObject conversation : conversations) {
                    JSONArray contents = conversation.getJSONArray("contents");
                    for (int i = 0; side(conversation, uid) != null && i < contents.length(); i++) {
                        JSONObject content = contents.getJSONObject(i);
                        letters += content.getInt("replierID") != uid && content.getInt("readStatus") == 0 ? 1 : 0;
                    }
                }
            }
            JSONObject state = userState(server, uid);
            int msgCount = letters + state.optInt("unreadComments");
            int priseCount = state.optInt("unreadPraises");
            return new JSONObject().put("totalCount", msgCount + priseCount).put("priseCount", priseCount)
                    .put("msgCount", msgCount);
        });
    }

    /** Keeps a reply to the user, by replier "replayerID", unread until he lists his replies. */
    static void addReply(StandInServer server, int uid, JSONObject reply) throws Exception {
        JSONObject state = userState(server, uid);
        synchronized (state) {
            JSONArray replies = state.optJSONArray("replies");
            state.put("replies", (replies == null ? new JSONArray() : replies).put(reply
                    .put("msgId", (replies == null ? 0 : replies.length()) + 1).put("replyTime", now())
                    .put("replyerNickName", name(server, reply.getInt("replayerID")))
                    .put("userIcon", icon(server, reply.getInt("replayerID")))));
            state.put("unreadComments", state.optInt("unreadComments") + 1);
        }
    }

    /** The logged-in caller's user id, else a refusal. */
    static int caller(StandInServer.Call call) throws StandInServer.Failure {
        int uid = call.key.optInt("userId");
        if (uid <= 0) {
            throw new StandInServer.Failure(401, "not logged in");
        }
        return uid;
    }

    /** The server's record of a user's counters, as server.client keeps it for his calls. */
    static JSONObject userState(StandInServer server, int uid) {
        return server.clients.computeIfAbsent("user:" + uid, k -> new JSONObject());
    }

    static String name(StandInServer server, int uid) {
        JSONObject user = AccountEndpoints.byId(server, uid);
        return user == null ? "" : user.optString("userNickName");
    }

    static String icon(StandInServer server, int uid) {
        JSONObject user = AccountEndpoints.byId(server, uid);
        return user == null ? "" : user.optString("userIcon");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String side(JSONObject conversation, int uid) {
        return conversation.optInt("userA") == uid ? "A" : conversation.optInt("userB") == uid ? "B" : null;
    }

    private static JSONObject conversation(List<JSONObject> conversations, String id, int uid) throws StandInServer.Failure {
        synchronized (conversations) {
            for (JSONObject conversation : conversations) {
                if (conversation.optString("messageListID").equals(id) && side(conversation, uid) != null) {
                    return conversation;
                }
            }
        }
        throw new StandInServer.Failure(404, "no such conversation");
    }

    private static JSONObject notice(JSONObject notices, String messageId) throws Exception {
        synchronized (notices) {
            if (!notices.has(messageId)) {
                notices.put(messageId, new JSONObject().put("praises", new JSONArray()).put("comments", new JSONArray()));
            }
            return notices.getJSONObject(messageId);
        }
    }

    private static JSONObject last(JSONObject conversation) {
        JSONArray contents = conversation.optJSONArray("contents");
        return contents.length() == 0 ? new JSONObject() : contents.optJSONObject(contents.length() - 1);
    }

    /** The list's preview of a letter: its text, else its kind. */
    private static String preview(JSONObject content) throws Exception {
        JSONObject part = new JSONArray(content.getString("replyContent")).getJSONObject(0);
        return "text".equals(part.optString("messageType")) ? part.optString("messageContent") : "[" + part.optString("messageType") + "]";
    }

    private static JSONObject addContent(JSONObject conversation, int uid, String type, String text) throws Exception {
        if (!"text".equals(type) && !"image".equals(type)) {
            throw new StandInServer.Failure(400, "unknown letter type " + type);
        }
        JSONObject content;
        synchronized (conversation) {
            JSONArray contents = conversation.getJSONArray("contents");
            int id = conversation.getInt("messageListID") * 10000 + conversation.optInt("sent") + 1;
            conversation.put("sent", conversation.optInt("sent") + 1);
            content = new JSONObject().put("messageContentId", id).put("replierID", uid).put("replyTime", now())
                    .put("readStatus", 0).put("replyContent", new JSONArray().put(new JSONObject()
                            .put("messageType", type).put("messageContent", text)).toString());
            contents.put(content);
            conversation.remove("deletedA");
            conversation.remove("deletedB");
        }
        return new JSONObject().put("messageContentId", content.getInt("messageContentId"))
                .put("messageListId", conversation.getInt("messageListID"));
    }
}
