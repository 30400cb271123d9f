/*
 * Sends GET requests to the TMDb v3 API with a fixed key, one request per call. get() appends the
 * key and any key/value pairs, URL-encoded, to API plus path. It maps 404 to null and 401, 429 and
 * other non-200 codes to the nested exception types. I/O failures become NetworkError, and a 200
 * body is parsed into a JSONObject.
 */
package com.caltevik.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/** Cliente mínimo de la API v3 de TMDb (una llamada = un GET). */
final class TmdbClient {
    static final String API = "https://api.themoviedb.org/3";

    /** 429: el servidor pide esperar {@code seconds} antes de reintentar. */
    static final class RateLimited extends Exception { final int seconds; RateLimited(int seconds) { super("429"); this.seconds = seconds; } }
    /** 401: clave rechazada. */
    static final class AuthError extends Exception { AuthError() { super("401"); } }
    /** Sin red, tiempo agotado o respuesta inesperada. */
    static final class NetworkError extends Exception { NetworkError(String why) { super(why); } }

    /**
     * Stored trimmed, or as "" when the constructor is given null.
     */
    private final String key;

    TmdbClient(String key) { this.key = key == null ? "" : key.trim(); }

    /** GET {@code API + path} con los pares clave/valor dados; null cuando TMDb responde 404. */
    JSONObject get(String path, String... pairs) throws RateLimited, AuthError, NetworkError, JSONException {
        // An empty key fails as AuthError without any request being sent.
        if (key.isEmpty()) throw new AuthError();
        HttpURLConnection connection = null;
        String body;
        try {
            StringBuilder address = new StringBuilder(API).append(path).append("?api_key=").append(URLEncoder.encode(key, "UTF-8"));
            // Pairs are read two at a time, and an odd trailing element is ignored; for example
            // ("language", "es", "page") sends only language=es.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                address.append('&').append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(address.toString()).openConnection();
            connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", Api.USER_AGENT);
            int code = connection.getResponseCode();
            // A 404 means TMDb has no such item, which is why it returns null rather than
            // throwing.
            if (code == 404) return null;
            if (code == 401) throw new AuthError();
            // The Retry-After header is turned into the seconds carried by RateLimited.
            if (code == 429) throw new RateLimited(retryAfter(connection.getHeaderField("Retry-After")));
            if (code != 200) throw new NetworkError("Respuesta " + code);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                body = out.toString("UTF-8");
            }
        } catch (IOException e) {
            // Any IOException, including a malformed address or an encoding error, becomes a
            // NetworkError named after the exception's class.
            throw new NetworkError(e.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Parsing happens after the connection is closed and outside the catch, so a JSONException
        // reaches the caller unchanged.
        return new JSONObject(body);
    }

    /** Retry-After en segundos; sin cabecera o ilegible se espera 1 s. */
    private static int retryAfter(String value) {
        // A missing header throws inside the try and gives 1; "0" or a negative number also gives
        // 1, while "30" gives 30.
        try { return Math.max(1, Integer.parseInt(value.trim())); } catch (Exception e) { return 1; }
    }
}
