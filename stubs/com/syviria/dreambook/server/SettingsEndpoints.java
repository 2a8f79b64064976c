// Stand-in server part: settings, feedback, rest and share rewards, invites and mailing a book, answered from catalogue.json and the server's state.
package com.syviria.dreambook.server;

import com.syviria.dreambook.constant.URLS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The version check answers the catalogue's "app" (its path on this server). FEEDBACK, a book
 * report (INFORM_BOOK, with GET_INFORM answering the catalogue's "informReasons") and the share
 * statistics are kept in the caller's state ("feedback", "reports", "shares"). GET_REST_MXB and
 * a share to friends or Moments add coins ("coins") to the caller; a share reward, the coins that
 * the catalogue's "coinWays" list for its way, is granted once a day per way ("\"True\""), after
 * that the answer is "\"False\"". GET_INVITE_CONTENT answers
 * the catalogue's "invite" with the caller's invitees and the page a friend accepts the
 * invitation on (INVITE_PAGE: inviterId, phone); INVITE_CHECK_MONEY answers hasAward once for a
 * phone that accepted an invitation, which makes its user the inviter's invitee. BookSendToEmail
 * keeps the mail of a catalogue book.
 */
final class SettingsEndpoints {

    /** The invitation page a friend opens from the share card or the face-to-face QR code. */
    static final String INVITE_PAGE = "/html/invite/accept";

    private SettingsEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;
        final JSONObject invitations = new JSONObject();

        server.on(URLS.BASIC_URL + "/core/app/version/check", call -> {
            JSONObject app = catalogue.optJSONObject("app");
            if (app == null) {
                throw new StandInServer.Failure(404, "no version");
            }
            return new JSONObject(app.toString()).put("path", URLS.BASIC_URL + app.optString("path"));
        });

        server.on(URLS.FEEDBACK, call -> {
            if (call.body.optString("feedBackContent").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "empty feedback");
            }
            append(server.client(call), "feedback", call.body);
            return "1";
        });

        server.on(URLS.GET_REST_MXB, call -> {
            int coin = call.body.optInt("coin");
            if (call.key.optInt("userId") <= 0 || coin <= 0) {
                throw new StandInServer.Failure(400, "no user or no coins");
            }
            addCoins(server.client(call), coin);
            return "";
        });

        server.on(URLS.GET_INFORM, call -> {
            JSONArray reasons = new JSONArray();
            JSONArray texts = catalogue.optJSONArray("informReasons");
            for (int i = 0; texts != null && i < texts.length(); i++) {
                reasons.put(new JSONObject().put("reportText", texts.getString(i)));
            }
            return reasons;
        });

        server.on(URLS.INFORM_BOOK, call -> {
            if (call.body.optString("reportContent").isEmpty()) {
                throw new StandInServer.Failure(400, "no reason");
            }
            append(server.client(call), "reports", call.body);
            return "";
        });

        StandInServer.Endpoint shareReward = call -> {
            JSONObject state = server.client(call);
            String key = "shareReward" + call.body.optInt("wayNo");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (call.key.optInt("userId") <= 0 || today.equals(state.optString(key))) {
                return "\"False\"";
            }
            state.put(key, today);
            // The way's listed coins (the catalogue's "coinWays"), whatever coinNum the app posts.
            JSONArray ways = catalogue.optJSONArray("coinWays");
            for (int i = 0; ways != null && i < ways.length(); i++) {
                if (ways.getJSONObject(i).optInt("wayNo") == call.body.optInt("wayNo")) {
                    addCoins(state, ways.getJSONObject(i).optInt("baseCoin"));
                }
            }
            return "\"True\"";
        };
        server.on(URLS.SHARE_TO_FRIENDS, shareReward);
        server.on(URLS.SHARE_TO_CIRCLE, shareReward);

        server.on(URLS.GET_SHARE_CONTENT, call -> {
            JSONArray contents = catalogue.optJSONArray("shareContents");
            if (contents == null || contents.length() == 0) {
                return "null";
            }
            int index = Math.abs(call.body.optString("BookGuid").hashCode()) % contents.length();
            return new JSONObject().put("ShareContent", contents.getString(index));
        });

        StandInServer.Endpoint statistic = call -> {
            append(server.client(call), "shares", call.body);
            return "";
        };
        server.on(URLS.STATISTIC_SHARE, statistic);
        server.on(URLS.TOPIC_SHARE_STATISTICS, statistic);

        server.on(URLS.GET_INVITE_CONTENT, call -> {
            JSONObject user = AccountEndpoints.byId(server, call.key.optInt("userId"));
            if (user == null) {
                throw new StandInServer.Failure(401, "not logged in");
            }
            JSONObject invite = new JSONObject(catalogue.getJSONObject("invite").toString())
                    .put("userId", user.optInt("userId")).put("userName", user.optString("userNickName"))
                    .put("logo", user.optString("userIcon")).put("phone", user.optString("userMobile"));
            JSONArray invitees = server.client(call).optJSONArray("invitees");
            invitees = invitees == null ? new JSONArray() : invitees;
            return new JSONObject().put("inviteeNums", invitees.length()).put("hasShowList", invitees.length() > 0)
                    .put("details", invitees).put("inviterModel", invite).put("noListMsg", "")
                    .put("qrCode", URLS.BASIC_URL + INVITE_PAGE + "?inviterId=" + user.optInt("userId"));
        });

        server.on(INVITE_PAGE, call -> {
            String phone = call.body.optString("phone");
            if (phone.isEmpty() || AccountEndpoints.byId(server, call.body.optInt("inviterId")) == null
                    || server.accounts.containsKey(phone)) {
                throw new StandInServer.Failure(400, "no inviter, or the phone has an account");
            }
            synchronized (invitations) {
                invitations.put(phone, call.body.optInt("inviterId"));
            }
            return new JSONObject().put("phone", phone);
        });

        server.on(URLS.INVITE_CHECK_MONEY, call -> {
            String phone = call.body.optString("phone");
            JSONObject user = server.accounts.get(phone);
            synchronized (invitations) {
                if (user == null || user.optInt("userId") != call.key.optInt("userId") || !invitations.has(phone)) {
                    return new JSONObject().put("hasAward", false);
                }
                JSONObject inviter = AccountEndpoints.byId(server, invitations.getInt(phone));
                invitations.remove(phone);
                int price = catalogue.getJSONObject("invite").optInt("awardPrice");
                addCoins(server.client(call), price);
                JSONObject inviterState = server.clients.computeIfAbsent("user:" + inviter.optInt("userId"), k -> new JSONObject());
                append(inviterState, "invitees", new JSONObject().put("inviteeId", user.optInt("userId"))
                        .put("inviteeName", user.optString("userNickName")).put("inviteeLogo", user.optString("userIcon")));
                return new JSONObject().put("hasAward", true).put("userType", 1).put("awardType", 1)
                        .put("awardPrice", price).put("inviterName", inviter.optString("userNickName"));
            }
        });

        server.onSoap("BookSendToEmail", (params, call) -> {
            if (params.length < 2 || !params[1].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !hasBook(catalogue, params[0])) {
                throw new StandInServer.Failure(1, "no such book or address");
            }
            JSONObject mail = new JSONObject().put("guid", params[0]).put("email", params[1]);
            append(server.client(call), "mails", mail);
            return new JSONArray().put(mail);
        });
    }

    private static boolean hasBook(JSONObject catalogue, String guid) {
        JSONArray books = catalogue.optJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            if (books.optJSONObject(i).optString("guid").equals(guid)) {
                return true;
            }
        }
        return false;
    }

    private static void append(JSONObject state, String name, Object item) throws Exception {
        synchronized (state) {
            if (!state.has(name)) {
                state.put(name, new JSONArray());
            }
            state.getJSONArray(name).put(item);
        }
    }

    private static void addCoins(JSONObject state, int coins) throws Exception {
        synchronized (state) {
            state.put("coins", state.optInt("coins") + coins);
        }
    }
}
