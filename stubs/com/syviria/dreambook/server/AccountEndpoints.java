// Stand-in server part: accounts — registering, logging in, passwords, devices, the ways a user logs in, the profile and its labels, kept in the server's state; and Qiniu's image upload (/qiniu), which keeps and serves the files.
package com.syviria.dreambook.server;

import com.sun.net.httpserver.HttpExchange;
import com.syviria.dreambook.constant.URLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * server.accounts holds each user's record under each of its login names: its phone number, and
 * "qq:", "wb:" or "wx:" with a third-party token. A record: userId, password, userNickName,
 * userIcon, userSex, userGrade, age, userMobile, labels (label ids) and logins, the ways it logs
 * in ({Id, UserId, BindType phone|qq|wb|wx, LgName, NickName, IsMain, IsSetPwd}; the first is
 * the main one). Registering or a first third-party login creates a record; logging in needs its
 * password; a login name belongs to one user; the main way of logging in can't be unbound.
 */
final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(final StandInServer server) {
        final String base = System.getProperty("dreambook.server");
        final AtomicInteger lastUserId = new AtomicInteger(1000);
        final AtomicInteger lastLoginId = new AtomicInteger(0);

        server.on(URLS.USER_URL + "/check/mobile", call ->
                new JSONObject().put("isExists", server.accounts.containsKey(call.body.optString("mobile")) ? 1 : 0));
        server.on(URLS.USER_URL + "/register/mobile", call -> {
            String mobile = call.body.optString("mobile");
            if (mobile.isEmpty() || call.body.optString("password").isEmpty()) {
                throw new StandInServer.Failure(400, "mobile or password missing");
            }
            JSONObject user = newUser(lastUserId.incrementAndGet(), call.body.optString("nickName"), "0", "")
                    .put("password", call.body.optString("password")).put("userMobile", mobile);
            if (server.accounts.putIfAbsent(mobile, user) != null) {
                throw new StandInServer.Failure(409, "mobile already registered");
            }
            addLogin(user, lastLoginId.incrementAndGet(), "phone", mobile, call.body.optString("nickName"));
            return new JSONObject().put("userId", user.getInt("userId"));
        });
        server.on(URLS.USER_URL + "/login/mobile", call -> {
            JSONObject user = server.accounts.get(call.body.optString("mobile"));
            if (user == null || !user.optString("password").equals(call.body.optString("pwd"))) {
                throw new StandInServer.Failure(401, "account or password wrong");
            }
            return publicFields(server, user);
        });
        server.on(URLS.USER_URL + "/login/tpos", call -> {
            String type = call.body.optString("source").toLowerCase();
            String token = call.body.optString("userToken");
            if (token.isEmpty() || !Arrays.asList("qq", "wb", "wx").contains(type)) {
                throw new StandInServer.Failure(400, "token or source missing");
            }
            JSONObject created = newUser(lastUserId.incrementAndGet(), call.body.optString("nickName"),
                    call.body.optString("sex"), call.body.optString("icon"));
            JSONObject user = server.accounts.putIfAbsent(type + ":" + token, created);
            if (user == null) {
                user = created;
                addLogin(user, lastLoginId.incrementAndGet(), type, token, call.body.optString("nickName"));
            }
            return publicFields(server, user).put("isExists", user == created ? 0 : 1)
                    .put("IsBindPhone", user.optString("userMobile").isEmpty() ? 0 : 1);
        });
        server.on(URLS.BIND_DEVICE, call -> {
            JSONObject user = user(server, call.body.optInt("userId"));
            if (call.body.optString("deviceId").isEmpty()) {
                throw new StandInServer.Failure(400, "device missing");
            }
            user.put("deviceId", call.body.optString("deviceId"));
            return new JSONObject().put("userId", user.getInt("userId"));
        });

        // passwords
        server.on(URLS.USER_URL + "/update/pwd", call -> {
            JSONObject user = server.accounts.get(call.body.optString("mobile"));
            if (user == null || call.body.optString("pwd").isEmpty()) {
                throw new StandInServer.Failure(404, "mobile not registered");
            }
            user.put("password", call.body.optString("pwd"));
            JSONArray logins = user.getJSONArray("logins");
            for (int i = 0; i < logins.length(); i++) {
                logins.getJSONObject(i).put("IsSetPwd", true);
            }
            return new JSONObject().put("userId", user.getInt("userId"));
        });
        server.on(URLS.CHECK_PASSWORD, call -> new JSONObject().put("isExisted",
                user(server, call.body.optInt("userID")).optString("password").equals(call.body.optString("userPassword")) ? 1 : 0));

        // the ways of logging in
        server.on(URLS.BIND_LOGIN, call -> {
            JSONObject user = user(server, call.body.optInt("UserId"));
            String type = call.body.optString("BindType").toLowerCase();
            String name = call.body.optString("LgName");
            bindName(server, user, type, name);
            if (type.equals("phone")) {
                user.put("userMobile", name);
            }
            return addLogin(user, lastLoginId.incrementAndGet(), type, name, call.body.optString("NickName"));
        });
        server.on(URLS.USER_URL + "/bind/mobile", call -> {
            JSONObject user = user(server, call.body.optInt("userId"));
            String mobile = call.body.optString("mobile");
            bindName(server, user, "phone", mobile);
            addLogin(user, lastLoginId.incrementAndGet(), "phone", mobile, user.optString("userNickName"));
            user.put("userMobile", mobile);
            return new JSONObject().put("userMobile", mobile);
        });
        server.on(URLS.USER_URL + "/account/show", call -> user(server, parseId(call.rest)).getJSONArray("logins"));
        server.on(URLS.UNBIND, call -> {
            JSONObject user = user(server, call.key.optInt("userId"));
            JSONArray logins = user.getJSONArray("logins");
            for (int i = 1; i < logins.length(); i++) {
                JSONObject login = logins.getJSONObject(i);
                if (login.optInt("Id") == call.body.optInt("Id")) {
                    logins.remove(i);
                    server.accounts.remove(nameOf(login.optString("BindType"), login.optString("LgName")));
                    return JSONObject.quote("OK");
                }
            }
            return JSONObject.quote("NO");
        });
        server.on(URLS.CHANGE_USER_PHONE, call -> {
            JSONObject user = user(server, call.key.optInt("userId"));
            String phone = call.body.optString("phone");
            String old = user.optString("userMobile");
            bindName(server, user, "phone", phone);
            server.accounts.remove(old);
            JSONArray logins = user.getJSONArray("logins");
            for (int i = 0; i < logins.length(); i++) {
                if (logins.getJSONObject(i).optString("LgName").equals(old)) {
                    logins.getJSONObject(i).put("LgName", phone);
                }
            }
            return user.put("userMobile", phone).getString("userMobile");
        });

        // the profile
        server.on(URLS.USER_URL + "/update/nickname", call -> set(server, call.body.optInt("userId"), "userNickName",
                call.body.optString("nickName")));
        server.on(URLS.USER_URL + "/update/sex", call -> set(server, call.body.optInt("userId"), "userSex",
                call.body.optString("sex")));
        server.on(URLS.CHANGE_AVATAR_ICON, call -> set(server, call.key.optInt("userId"), "userIcon",
                call.body.optString("logo")));
        server.on(URLS.CHANGE_GRADE, call -> {
            JSONObject grade = find(server.catalogue.optJSONArray("grades"), "gradeID", call.body.optInt("gradeID"));
            if (grade == null) {
                throw new StandInServer.Failure(400, "no such grade");
            }
            return set(server, call.body.optInt("userID"), "userGrade", grade.getInt("gradeID"));
        });
        server.on(URLS.GET_GRADE, call -> server.catalogue.optJSONArray("grades"));
        server.on(URLS.GET_MY_GRADE, call -> {
            JSONObject user = user(server, parseId(call.cipherParam("uid")));
            return new JSONObject().put("userID", user.getInt("userId")).put("userGrade", user.optInt("userGrade"))
                    .put("userNickName", user.optString("userNickName")).put("userFullName", "")
                    .put("userIcon", user.optString("userIcon")).put("userSex", user.optString("userSex"))
                    .put("userBirthday", "").put("userPhone", user.optString("userMobile"))
                    .put("attention", labels(server, user).toString());
        });
        server.on(URLS.GET_MY_LABEL, call -> labels(server, user(server, call.key.optInt("userId"))));
        server.on(URLS.BASIC_URL + "/core/labels/all", call -> {
            JSONArray mine = user(server, call.key.optInt("userId")).getJSONArray("labels");
            JSONArray groups = server.catalogue.optJSONArray("labelGroups");
            JSONArray result = new JSONArray();
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                JSONArray ids = group.getJSONArray("labels");
                JSONArray children = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject label = StandInServer.findById(server.catalogue.optJSONArray("labels"), ids.optString(i));
                    children.put(new JSONObject().put("attentionId", label.getInt("id"))
                            .put("attentionName", label.getString("name"))
                            .put("selected", contains(mine, label.getInt("id")) ? 1 : 0));
                }
                JSONArray rgb = group.getJSONArray("rgb");
                result.put(new JSONObject().put("parentAttentionName", group.getString("name")).put("parentAttentionIcon", "")
                        .put("rRgb", rgb.getInt(0)).put("gRgb", rgb.getInt(1)).put("bRgb", rgb.getInt(2))
                        .put("childAttentions", children));
            }
            return result;
        });
        server.on(URLS.HANDLE_LABELS, call -> {
            JSONObject user = user(server, call.key.optInt("userId"));
            JSONArray chosen = call.body.optJSONArray("attentionList");
            for (int i = 0; chosen != null && i < chosen.length(); i++) {
                if (StandInServer.findById(server.catalogue.optJSONArray("labels"), chosen.optString(i)) == null) {
                    throw new StandInServer.Failure(400, "unknown label " + chosen.opt(i));
                }
            }
            user.put("labels", chosen == null ? new JSONArray() : chosen);
            return labels(server, user);
        });

        // Qiniu's form upload (ImageUploader's zone, routed here like every host) and the files it keeps
        final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        server.on(URLS.QINIU_UPLOADTOKEN, call -> {
            JSONObject policy = new JSONObject().put("scope", "dreambook")
                    .put("deadline", System.currentTimeMillis() / 1000 + 3600);
            return new JSONObject().put("bucketName", "dreambook").put("folderName", call.query.get("type"))
                    .put("cdnAddr", base + "/qiniu")
                    .put("uploadToken", "stand-in:" + user(server, call.key.optInt("userId")).getInt("userId") + ":"
                            + Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8)));
        });
        server.onRaw("/qiniu", exchange -> {
            byte[] reply;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                // Only the key and file parts of the form are read here; the token part is
                // ignored, so an upload with any token or none is kept. Qiniu's own form upload
                // checks the upload token and refuses a request whose token fails that check.
                Map<String, byte[]> form = multipart(exchange);
                String key = new String(form.getOrDefault("key", new byte[0]), StandardCharsets.UTF_8);
                if (key.isEmpty() || !form.containsKey("file")) {
                    status = 400;
                    reply = "{\"error\":\"key or file missing\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    uploads.put(key, form.get("file"));
                    // The hash in this reply is Arrays.hashCode of the bytes, a Java int. Qiniu
                    // instead answers with the file's etag, a different hash of its content, so
                    // the two values never match for the same file.
                    reply = ("{\"key\":" + JSONObject.quote(key) + ",\"hash\":\"" + Arrays.hashCode(form.get("file")) + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("X-Reqid", "stand-in-" + System.nanoTime());
            } else {
                // a picture style after the key (as "-scale.w.800") serves the picture as kept
                String key = exchange.getRequestURI().getPath().substring("/qiniu/".length());
                reply = uploads.containsKey(key) || key.lastIndexOf('-') < 0 ? uploads.get(key)
                        : uploads.get(key.substring(0, key.lastIndexOf('-')));
                status = reply == null ? 404 : 200;
                reply = reply == null ? new byte[0] : reply;
            }
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });

        // the older user service: a publisher's accounts (catalogue, userType 1) and the app's own (userType 0)
        server.onSoap("UserLogin", (params, call) -> {
            JSONObject press = params.length < 2 ? null : find(server.catalogue.optJSONArray("pressAccounts"), "account", params[0]);
            JSONObject user = press != null || params.length < 2 ? null : server.accounts.get(params[0]);
            String password = press != null ? press.optString("password") : user != null ? user.optString("password") : null;
            if (password == null || !password.equals(params[1])) {
                throw new StandInServer.Failure(1, "account or password wrong");
            }
            return new JSONArray().put(new JSONObject()
                    .put("userID", press != null ? press.getInt("userID") : user.getInt("userId"))
                    .put("userType", press != null ? 1 : 0)
                    .put("userNickName", (press != null ? press : user).optString("userNickName"))
                    .put("userIcon", user != null ? user.optString("userIcon") : "")
                    .put("userSex", user != null ? user.optString("userSex") : "0")
                    .put("userProvince", "").put("userCity", "").put("userArea", "").put("userSchool", "")
                    .put("userClass", "").put("userFullName", "").put("userAgeRange", user != null ? user.optString("age") : ""));
        });
    }

    private static JSONObject find(JSONArray array, String field, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optString(field).equals(value)) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject newUser(int userId, String nickName, String sex, String icon) throws Exception {
        return new JSONObject().put("userId", userId).put("userNickName", nickName).put("userSex", sex)
                .put("userIcon", icon).put("userGrade", 0).put("age", "").put("userMobile", "")
                .put("labels", new JSONArray()).put("logins", new JSONArray());
    }

    private static JSONObject addLogin(JSONObject user, int id, String type, String name, String nickName) throws Exception {
        JSONArray logins = user.getJSONArray("logins");
        JSONObject login = new JSONObject().put("Id", id).put("UserId", user.getInt("userId")).put("BindType", type)
                .put("LgName", name).put("NickName", nickName).put("IsMain", logins.length() == 0)
                .put("IsSetPwd", !user.optString("password").isEmpty());
        logins.put(login);
        return login;
    }

    private static String nameOf(String type, String name) {
        return type.equals("phone") ? name : type + ":" + name;
    }

    /** Files name as user's, unless it is empty or another user's. */
    private static void bindName(StandInServer server, JSONObject user, String type, String name) throws Exception {
        if (name.isEmpty() || !Arrays.asList("phone", "qq", "wb", "wx").contains(type)) {
            throw new StandInServer.Failure(400, "login name or type missing");
        }
        JSONObject owner = server.accounts.putIfAbsent(nameOf(type, name), user);
        if (owner != null && owner != user) {
            throw new StandInServer.Failure(404, "already bound to another account");
        }
    }

    /** The record of the user with userId, or null. */
    static JSONObject byId(StandInServer server, int userId) {
        for (JSONObject user : server.accounts.values()) {
            if (user.optInt("userId") == userId) {
                return user;
            }
        }
        return null;
    }

    /** The record of the user with userId, else a refusal. */
    private static JSONObject user(StandInServer server, int userId) throws StandInServer.Failure {
        JSONObject user = byId(server, userId);
        if (user == null) {
            throw new StandInServer.Failure(404, "no such user");
        }
        return user;
    }

    private static int parseId(String text) throws StandInServer.Failure {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new StandInServer.Failure(400, "bad user id");
        }
    }

    private static JSONObject set(StandInServer server, int userId, String field, Object value) throws Exception {
        if (String.valueOf(value).isEmpty()) {
            throw new StandInServer.Failure(400, field + " missing");
        }
        return publicFields(server, user(server, userId).put(field, value));
    }

    /** The named parts of a multipart/form-data request. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf(boundary, start + boundary.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(start, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(JSONArray array, String field, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optInt(field) == value) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    /** The user's labels as {attentionId, attentionName}, named from the catalogue. */
    private static JSONArray labels(StandInServer server, JSONObject user) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray ids = user.getJSONArray("labels");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject label = StandInServer.findById(server.catalogue.optJSONArray("labels"), ids.optString(i));
            result.put(new JSONObject().put("attentionId", label.getInt("id")).put("attentionName", label.getString("name")));
        }
        return result;
    }

    /** A copy of the record without its password and logins, with the age last saved for the user (SAVE_AGE). */
    private static JSONObject publicFields(StandInServer server, JSONObject user) throws Exception {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("logins");
        JSONObject saved = server.clients.get("user:" + user.getInt("userId"));
        return saved == null || !saved.has("age") ? copy : copy.put("age", saved.getString("age"));
    }
}
