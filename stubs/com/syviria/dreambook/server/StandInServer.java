// Stand-in for the app's own server (its JSON services and its older SOAP-like ones): the JDK's HTTP server on loopback.
package com.syviria.dreambook.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.ResponseDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type A (JSON): the "mxr-key" header and the body are Base64 text of ResponseDecoder's cipher;
 * the reply is {"Header":{"ErrCode":0,"ErrMsg":""},"Body":"Base64 cipher of the body's JSON"}.
 * Type B (SOAP-like, SOAPAction "http://tempuri.org/METHOD"): the params are the quoted Base64
 * cipher texts joined by ","; the reply's METHODResult holds the Base64 cipher of
 * {"HResult":0,"ResultMessage":"","ResultData":[...]}.
 * JSON requests without a readable mxr-key are refused (ErrCode 401). Endpoints are registered
 * by path prefix (on) and SOAP methods by name (onSoap). Replies come
 * from what clients posted (state) and from catalogue.json (books, categories, topics, labels).
 */
public final class StandInServer {

    /** A JSON endpoint: returns the reply's Body (JSONObject, JSONArray or text), or throws Failure. */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** A SOAP-like method: returns ResultData, or throws Failure (its code becomes HResult). */
    public interface SoapMethod {
        JSONArray handle(String[] params, Call call) throws Exception;
    }

    /** An answer the server gives as an error code with a message. */
    public static final class Failure extends Exception {
        final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request, decoded. */
    public static final class Call {
        public final String method;
        public final String path;
        /** The path after the endpoint's prefix. */
        public String rest = "";
        /** Raw query values (Base64 values keep their '+'). */
        public final Map<String, String> query = new HashMap<>();
        /** The decoded mxr-key ({} when absent). */
        public final JSONObject key;
        /** The decoded JSON body ({} when absent or not an object). */
        public final JSONObject body;
        /** The decoded body's text (a body that is a JSON array reads here). */
        public String text = "";

        Call(String method, String path, String rawQuery, JSONObject key, JSONObject body) {
            this.method = method;
            this.path = path;
            this.key = key;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }

        /** A query value that the app sent ciphered. */
        public String cipherParam(String name) {
            return ResponseDecoder.decode(query.get(name));
        }

        /** The caller's state key: its user id when logged in, else its device id. */
        public String client() {
            int userId = key.optInt("userId", 0);
            return userId > 0 ? "user:" + userId : "device:" + key.optString("deviceId");
        }
    }

    private static StandInServer instance;

    private final HttpServer http;
    private final String base;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, SoapMethod> soapMethods = new ConcurrentHashMap<>();
    /** Read-only data: books, categories, topics, labels. */
    public final JSONObject catalogue;
    /** What clients posted, one record per client() key. */
    public final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    /** Accounts by account name (each record holds its "password" and user fields). */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    private StandInServer() throws IOException {
        catalogue = loadCatalogue();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server once per JVM (class loader), points "dreambook.server" at it and returns its base. */
    public static synchronized String start() {
        if (instance == null) {
            try {
                StandInServer server = new StandInServer();
                // Started from a daemon thread, so its dispatcher thread does not keep the JVM alive.
                Thread starter = new Thread(server.http::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty("dreambook.server", server.base);
                server.registerCore();
                StoreEndpoints.register(server);
                FeedEndpoints.register(server);
                ReadingEndpoints.register(server);
                MessageEndpoints.register(server);
                ShelfEndpoints.register(server);
                PurchaseEndpoints.register(server);
                LearningEndpoints.register(server);
                SettingsEndpoints.register(server);
                ScanEndpoints.register(server);
                RecorderEndpoints.register(server);
                AccountEndpoints.register(server);
                instance = server;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        // Each Robolectric sandbox (class loader) has its own server: the tests that run now talk to theirs.
        System.setProperty("dreambook.server", instance.base);
        return instance.base;
    }

    public static StandInServer get() {
        start();
        return instance;
    }

    /** Registers a JSON endpoint under the path of url (a URLS value or a path), up to any '?' or '%'. */
    public void on(String url, Endpoint endpoint) {
        endpoints.put(pathOf(url), endpoint);
    }

    public void onSoap(String method, SoapMethod soapMethod) {
        soapMethods.put(method, soapMethod);
    }

    /** Serves a path prefix by a handler that writes the whole reply itself (files), with no envelope. */
    public void onRaw(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** The posted state of the call's client, created on first use. */
    public JSONObject client(Call call) {
        return clients.computeIfAbsent(call.client(), k -> new JSONObject());
    }

    // ---- the start path's endpoints

    private void registerCore() {
        on(URLS.SAVE_AGE, call -> {
            String age = call.body.optString("age");
            if (age.isEmpty()) {
                throw new Failure(400, "age missing");
            }
            client(call).put("age", age);
            return new JSONObject().put("age", age);
        });
        on(URLS.GET_NAVIGATION_LABELS, call -> catalogue.optJSONArray("labels"));
        on(URLS.UPLOAD_LABELS, call -> {
            JSONArray chosen = new JSONArray();
            for (String id : call.body.optString("tagIds").split(",")) {
                JSONObject label = findById(catalogue.optJSONArray("labels"), id.trim());
                if (label == null) {
                    throw new Failure(400, "unknown label " + id);
                }
                chosen.put(label.getInt("id"));
            }
            client(call).put("labels", chosen);
            return new JSONObject().put("tagIds", chosen);
        });
    }

    /** The entry of array whose "id" reads as id, or null. */
    public static JSONObject findById(JSONArray array, String id) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    // ---- wire

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject key = parseObject(ResponseDecoder.decode(exchange.getRequestHeaders().getFirst("mxr-key")));
            if (soapAction != null) {
                String method = soapAction.replace("\"", "");
                method = method.substring(method.lastIndexOf('/') + 1);
                Call call = new Call(exchange.getRequestMethod(), path, query, key, new JSONObject());
                reply(exchange, 200, "text/xml; charset=utf-8", soapReply(method, body, call));
                return;
            }
            Call call = new Call(exchange.getRequestMethod(), path, query, key, parseObject(ResponseDecoder.decode(body.trim())));
            call.text = ResponseDecoder.decode(body.trim());
            String prefix = null;
            for (String p : endpoints.keySet()) {
                if ((path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/"))
                        && (prefix == null || p.length() > prefix.length())) {
                    prefix = p;
                }
            }
            if (prefix == null) {
                reply(exchange, 404, "text/plain", "no such endpoint: " + path);
                return;
            }
            call.rest = path.substring(Math.min(prefix.length(), path.length())).replaceFirst("^/", "");
            JSONObject header = new JSONObject().put("ErrCode", 0).put("ErrMsg", "");
            String encoded = "";
            try {
                if (!key.has("osType")) {
                    throw new Failure(401, "mxr-key missing");
                }
                Object result = endpoints.get(prefix).handle(call);
                encoded = ResponseDecoder.encodeParam(result == null ? "" : result.toString(), true);
            } catch (Failure f) {
                header.put("ErrCode", f.code).put("ErrMsg", f.getMessage());
            }
            reply(exchange, 200, "application/json; charset=utf-8",
                    new JSONObject().put("Header", header).put("Body", encoded).toString());
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private String soapReply(String method, String envelope, Call call) throws Exception {
        SoapMethod soapMethod = soapMethods.get(method);
        JSONObject result = new JSONObject().put("HResult", 0).put("ResultMessage", "");
        if (soapMethod == null) {
            result.put("HResult", 404).put("ResultMessage", "no such method: " + method);
        } else {
            try {
                result.put("ResultData", soapMethod.handle(soapParams(envelope), call));
            } catch (Failure f) {
                // An answer such as "not activated" (201000) is read with its (empty) ResultData.
                result.put("HResult", f.code).put("ResultMessage", f.getMessage()).put("ResultData", new JSONArray());
            }
        }
        String encoded = ResponseDecoder.encodeParam(result.toString(), true);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\">"
                + "<" + method + "Result>" + encoded + "</" + method + "Result>"
                + "</" + method + "Response></soap:Body></soap:Envelope>";
    }

    /** The plain params of the envelope's param element. */
    static String[] soapParams(String envelope) {
        Matcher m = Pattern.compile("<param>(.*?)</param>", Pattern.DOTALL).matcher(envelope);
        String text = m.find() ? m.group(1) : "";
        text = text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&").trim();
        if (text.isEmpty()) {
            return new String[0];
        }
        String[] parts = text.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = ResponseDecoder.decode(parts[i].trim().replace("\"", ""));
        }
        return parts;
    }

    private static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String pathOf(String url) {
        int scheme = url.indexOf("://");
        String path = scheme < 0 ? url : url.substring(url.indexOf('/', scheme + 3) < 0 ? url.length() : url.indexOf('/', scheme + 3));
        for (char stop : new char[] {'?', '%'}) {
            int i = path.indexOf(stop);
            if (i >= 0) {
                path = path.substring(0, i);
            }
        }
        return path;
    }

    /** catalogue.json from the class path, else from stubs/ under the working directory. */
    private static JSONObject loadCatalogue() throws IOException {
        String name = "com/syviria/dreambook/server/catalogue.json";
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name)) {
            byte[] bytes = in != null ? readAll(in) : Files.readAllBytes(new File("stubs/" + name).toPath());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad catalogue", e);
        }
    }
}
