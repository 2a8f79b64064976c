// Stand-in server part: the screen-recording SDK's whitelist and logo addresses, answered from the files put there.
package com.syviria.dreambook.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's hosts reach this server through URLS.route, with plain HTTP (no envelope). A PUT on a
 * whitelist or logo address keeps its body as the file there; a GET answers that file, or 404.
 * A game's logo info names the logos kept for it, {"small": url, "big": url} (each falls back to
 * the other), or 404 when it has none. The update address has no file here, so it answers 404.
 */
final class RecorderEndpoints {

    private static final String WHITELISTS = "/api/2/apps/";
    private static final String LOGO_INFO = "/portal/photo/api/get_app_info_photo/";
    private static final String LOGOS = "/shareplus/logo/";

    private RecorderEndpoints() {
    }

    static void register(StandInServer server) {
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        HttpHandler store = exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(exchange.getRequestMethod())) {
                files.put(path, readAll(exchange.getRequestBody()));
                send(exchange, 200, new byte[0]);
            } else {
                byte[] file = files.get(path);
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        };
        server.onRaw(WHITELISTS, store);
        server.onRaw(LOGOS, store);
        server.onRaw(LOGO_INFO, exchange -> {
            String game = exchange.getRequestURI().getPath().substring(LOGO_INFO.length());
            String small = LOGOS + game + "-small.png";
            String big = LOGOS + game + "-big.png";
            if (!files.containsKey(small) && !files.containsKey(big)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String host = "http://media-server.example";
            try {
                JSONObject info = new JSONObject().put("small", host + (files.containsKey(small) ? small : big))
                        .put("big", host + (files.containsKey(big) ? big : small));
                send(exchange, 200, info.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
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
}
