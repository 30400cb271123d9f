package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** One request to the stand-in (see StandIn): host, path, query and the ways to answer it. */
final class Req {
    final HttpExchange ex;
    final String method, host, path;
    final int port;
    final Map<String, String> query = new LinkedHashMap<>();

    Req(HttpExchange ex) {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) h = uri.getHost() == null ? "" : uri.getHost();
        int colon = h.lastIndexOf(':');
        int p = -1;
        if (colon > 0 && h.indexOf(']') < colon) {
            try { p = Integer.parseInt(h.substring(colon + 1)); } catch (NumberFormatException ignored) { }
            h = h.substring(0, colon);
        }
        host = StandIn.lower(h);
        port = p;
        path = uri.getRawPath() == null ? "/" : decode(uri.getRawPath().replace("+", "%2B"));
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    String q(String name) {
        String v = query.get(name);
        return v == null ? "" : v;
    }

    String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    byte[] body() throws IOException {
        try (InputStream in = ex.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1 && out.size() < 1_000_000; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    void json(int code, JSONObject o) throws IOException {
        send(code, "application/json; charset=utf-8", StandIn.utf8(o.toString()));
    }

    void json(int code, JSONArray a) throws IOException {
        send(code, "application/json; charset=utf-8", StandIn.utf8(a.toString()));
    }

    void text(int code, String s) throws IOException {
        send(code, "text/plain; charset=utf-8", StandIn.utf8(s));
    }

    void send(int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
