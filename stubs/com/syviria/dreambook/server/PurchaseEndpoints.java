// Stand-in server part: buying and unlocking books, activation codes, coins and diamonds, kept per user in the server's state.
package com.syviria.dreambook.server;

import com.syviria.dreambook.activity.RechargeActivity;
import com.syviria.dreambook.constant.URLS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each user's record (server.clients "user:ID") holds "coins" (mxb), "diamonds" (mxz), "bought"
 * (guid → the code or "" it was unlocked with) and "orders" (recharge orders, all unpaid: no
 * payment reaches this server). Prices come from the catalogue's books: "price" in coins, or in
 * diamonds when "priceType" is 2; while a book's "sale" {activityId, activityType (0 a discount, 1
 * free for a limited time), price, endTime (yyyy-MM-dd)} runs, to its end day, its price is charged.
 * The catalogue's
 * "activationCodes" [{code, books, maxCount, expires}] are the codes; who used each is kept here.
 * GET_COIN_WAY lists the catalogue's "coinWays". The coupon and channel page (COUPON_EXCHANGE)
 * takes the same codes.
 * HResult of the activation service: 1 unknown code, 2 used by this user, 3 expired, 4 used up.
 */
final class PurchaseEndpoints {

    /** The call of ExchangeCouponsActivity's page (loaded with the app's mxr-key), posting {code}. */
    static final String COUPON_EXCHANGE = "/html/coupon/exchange";

    /** Users who have used each code. */
    private static final Map<String, JSONArray> CODE_USERS = new ConcurrentHashMap<>();

    private PurchaseEndpoints() {
    }

    static void register(final StandInServer server) {
        final JSONObject catalogue = server.catalogue;

        server.on(URLS.GET_BOOK_PURCHASE_MODE, call -> {
            JSONObject book = book(catalogue, call.rest);
            int price = book.optInt("price");
            int priceType = book.optInt("priceType", 1);
            JSONObject sale = sale(book);
            // With no sale running (activityId 0) the normal price is the one to pay. Codes are
            // typed on the uniform code page (activationType 0), not scanned.
            return new JSONObject().put("payMoney", price > 0).put("payActivationCode", codesOf(catalogue, call.rest).length() > 0)
                    .put("activationType", 0).put("activityId", sale == null ? 0 : sale.optInt("activityId"))
                    .put("activityType", sale == null ? -1 : sale.optInt("activityType")).put("normalPriceType", priceType).put("normalPrice", price)
                    .put("discountPriceType", priceType).put("discountPrice", charge(book))
                    .put("endTime", sale == null ? "" : sale.optString("endTime")).put("sysTime", today());
        });

        server.on(URLS.PURCHASE_BOOK, call -> {
            JSONObject book = book(catalogue, call.body.optString("bookGuid"));
            // A free book needs no account (BookPurchaseManager asks for a login only to pay).
            if (book.optInt("price") > 0 || call.key.optInt("userId") > 0) {
                buy(user(server, call.key.optString("userId")), book, book.optInt("priceType", 1) == 2 ? "diamonds" : "coins");
            }
            return new JSONObject();
        });

        server.on(URLS.GET_USER_INFO, call -> {
            JSONObject user = user(server, call.cipherParam("uid"));
            return new JSONObject().put("userMXZ", user.optInt("diamonds"));
        });

        server.onSoap("PurchaseHistory_GetCoin", (params, call) ->
                new JSONArray().put(new JSONObject().put("coinNum", user(server, params[0]).optInt("coins"))));

        // A coin unlock from a book's web page: the catalogue's price is charged, whatever the page said.
        server.onSoap("PurchaseHistory_Add", (params, call) -> {
            buy(user(server, params[0]), book(catalogue, params[2]), "coins");
            return new JSONArray();
        });

        server.on(URLS.COIN_MXZ_LIST, call -> catalogue.optJSONArray("diamondExchange"));

        server.on(URLS.COIN_CHANGE_MXZ_LIST, call -> {
            JSONObject user = user(server, call.body.optString("userID"));
            JSONObject offer = null;
            JSONArray offers = catalogue.optJSONArray("diamondExchange");
            for (int i = 0; offers != null && i < offers.length(); i++) {
                if (offers.getJSONObject(i).optInt("listID") == call.body.optInt("listID")) {
                    offer = offers.getJSONObject(i);
                }
            }
            if (offer == null) {
                throw new StandInServer.Failure(404, "no such exchange");
            }
            synchronized (user) {
                if (user.optInt("diamonds") < offer.optInt("MXZNumber")) {
                    throw new StandInServer.Failure(402, "not enough diamonds");
                }
                user.put("diamonds", user.optInt("diamonds") - offer.optInt("MXZNumber"));
                user.put("coins", user.optInt("coins") + offer.optInt("MXBNumber"));
            }
            return new JSONObject().put("userMXBNumber", user.optInt("coins")).put("userMXZNumber", user.optInt("diamonds"));
        });

        server.on(RechargeActivity.RECHARGE_LIST, call -> catalogue.optJSONArray("rechargeOffers"));
        server.on(URLS.COIN_ALIPAY_ORDER, call -> new JSONObject().put("orderSign", order(server, call)));
        server.on(URLS.MXZ_RODER_NUM, call -> new JSONObject().put("orderNo", order(server, call)));

        // The catalogue's ways to earn coins. The pages show the sign-in (wayNo 10) as contDay ×
        // baseCoin: contDay is set so that this is the reward SIGN credits (ShelfEndpoints: 10
        // coins, 5 more per day signed before, up to 30; it keeps signDays and signDate).
        server.on(URLS.GET_COIN_WAY, call -> {
            JSONObject state = server.client(call);
            boolean signed = today().equals(state.optString("signDate"));
            int daysBefore = state.optInt("signDays") - (signed ? 1 : 0);
            JSONArray ways = new JSONArray(String.valueOf(catalogue.optJSONArray("coinWays")));
            for (int i = 0; i < ways.length(); i++) {
                JSONObject way = ways.getJSONObject(i);
                if (way.optInt("wayNo") == 10) {
                    way.put("contDay", Math.min(daysBefore, 4) + 2).put("userLimt", signed ? 1 : 0);
                } else {
                    // A share is rewarded once a day (SettingsEndpoints keeps "shareReward" + wayNo).
                    way.put("userLimt", today().equals(state.optString("shareReward" + way.optInt("wayNo"))) ? 1 : 0);
                }
            }
            return new JSONObject().put("CoinWay", ways);
        });

        // The code is used as ActivateBook uses it; the reply's Body (the code's books as the store
        // lists them) is what the page hands to EXCHANGE.exchangeCoupons.
        server.on(COUPON_EXCHANGE, call -> {
            JSONArray books = usage(server, new String[] {call.key.optString("userId"), call.key.optString("deviceId"), "",
                    call.body.optString("code")}, true).getJSONObject(0).getJSONArray("books");
            JSONArray listed = new JSONArray();
            for (int i = 0; i < books.length(); i++) {
                listed.put(StoreEndpoints.storeBook(book(catalogue, books.getJSONObject(i).getString("BookGUID"))));
            }
            return listed;
        });

        server.onSoap("CheckActivationCode", (params, call) -> usage(server, params, false));
        server.onSoap("ActivateBook", (params, call) -> usage(server, params, true));
        server.onSoap("CheckBookActivatedState", (params, call) -> {
            JSONObject bought = user(server, params[0]).optJSONObject("bought");
            if (bought == null || !bought.has(params[3])) {
                throw new StandInServer.Failure(201000, "not activated");
            }
            return new JSONArray().put(new JSONObject().put("activationCode", bought.getString(params[3])));
        });
    }

    /** Charges the book's price (its sale's while that runs) in currency once, and records it as bought. */
    private static void buy(JSONObject user, JSONObject book, String currency) throws Exception {
        int price = charge(book);
        synchronized (user) {
            JSONObject bought = bought(user);
            if (bought.has(book.getString("guid"))) {
                return;
            }
            if (user.optInt(currency) < price) {
                throw new StandInServer.Failure(402, "balance too small");
            }
            user.put(currency, user.optInt(currency) - price);
            bought.put(book.getString("guid"), "");
        }
    }

    /**
     * params: userId, deviceId, bookGuid, code (ActivationManager puts the user and device first).
     * The code's books and its uses; activate records this user's use and unlocks its books.
     */
    private static JSONArray usage(StandInServer server, String[] params, boolean activate) throws Exception {
        JSONObject catalogue = server.catalogue;
        String code = params.length > 3 ? params[3].trim() : "";
        JSONObject entry = null;
        JSONArray codes = catalogue.optJSONArray("activationCodes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            if (codes.getJSONObject(i).optString("code").equalsIgnoreCase(code)) {
                entry = codes.getJSONObject(i);
            }
        }
        if (entry == null) {
            throw new StandInServer.Failure(1, "unknown code");
        }
        JSONArray books = new JSONArray();
        for (int i = 0; i < entry.getJSONArray("books").length(); i++) {
            JSONObject book = book(catalogue, entry.getJSONArray("books").getString(i));
            books.put(new JSONObject().put("BookGUID", book.optString("guid")).put("BookName", book.optString("name"))
                    .put("BarCode", book.optString("barcode")).put("bookIconURL", book.optString("cover"))
                    .put("TotalSize", book.optLong("size")).put("BookType", book.optString("type"))
                    .put("bookFileList", book.optString("fileList")).put("unlockType", book.optInt("unlockType")));
        }
        JSONArray users = CODE_USERS.computeIfAbsent(entry.getString("code"), k -> new JSONArray());
        synchronized (users) {
            if (contains(users, params[0])) {
                throw new StandInServer.Failure(2, "code already used");
            }
            if (entry.optString("expires").compareTo(today()) < 0) {
                throw new StandInServer.Failure(3, "code expired");
            }
            if (users.length() >= entry.optInt("maxCount", 1)) {
                throw new StandInServer.Failure(4, "code used up");
            }
            if (activate) {
                JSONObject bought = bought(user(server, params[0]));
                for (int i = 0; i < books.length(); i++) {
                    bought.put(books.getJSONObject(i).getString("BookGUID"), entry.getString("code"));
                }
                users.put(params[0]);
            }
            // usedCount: this user's uses, 0 while the code still has to be activated.
            return new JSONArray().put(new JSONObject().put("usedCount", activate ? 1 : 0)
                    .put("maxCount", entry.optInt("maxCount", 1)).put("books", books));
        }
    }

    /** A recharge order for the offer list_id, kept unpaid in the user's record; its number. */
    private static String order(StandInServer server, StandInServer.Call call) throws Exception {
        JSONObject user = user(server, call.cipherParam("user"));
        JSONObject offer = null;
        JSONArray offers = server.catalogue.optJSONArray("rechargeOffers");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            if (String.valueOf(offers.getJSONObject(i).optInt("listId")).equals(call.cipherParam("list_id"))) {
                offer = offers.getJSONObject(i);
            }
        }
        if (offer == null) {
            throw new StandInServer.Failure(404, "no such offer");
        }
        synchronized (user) {
            if (!user.has("orders")) {
                user.put("orders", new JSONArray());
            }
            String orderNo = "R" + call.cipherParam("user") + "-" + (user.getJSONArray("orders").length() + 1);
            user.getJSONArray("orders").put(new JSONObject().put("orderNo", orderNo)
                    .put("listId", offer.optInt("listId")).put("paid", false));
            return orderNo;
        }
    }

    private static JSONObject user(StandInServer server, String userId) throws StandInServer.Failure {
        int id;
        try {
            id = Integer.parseInt(userId == null ? "" : userId.trim());
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (id <= 0) {
            throw new StandInServer.Failure(401, "not logged in");
        }
        return server.clients.computeIfAbsent("user:" + id, k -> new JSONObject());
    }

    private static JSONObject bought(JSONObject user) throws JSONException {
        if (!user.has("bought")) {
            user.put("bought", new JSONObject());
        }
        return user.getJSONObject("bought");
    }

    private static JSONObject book(JSONObject catalogue, String guid) throws StandInServer.Failure {
        JSONArray books = catalogue.optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            if (books.optJSONObject(i).optString("guid").equals(guid)) {
                return books.optJSONObject(i);
            }
        }
        throw new StandInServer.Failure(404, "no such book");
    }

    /** The book's sale while it runs (to its end day), or null. */
    private static JSONObject sale(JSONObject book) {
        JSONObject sale = book.optJSONObject("sale");
        return sale != null && sale.optString("endTime").compareTo(today()) >= 0 ? sale : null;
    }

    private static int charge(JSONObject book) {
        return (sale(book) == null ? book : sale(book)).optInt("price");
    }

    private static JSONArray codesOf(JSONObject catalogue, String guid) {
        JSONArray found = new JSONArray();
        JSONArray codes = catalogue.optJSONArray("activationCodes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            if (contains(codes.optJSONObject(i).optJSONArray("books"), guid)) {
                found.put(codes.optJSONObject(i).optString("code"));
            }
        }
        return found;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
