/*
 * Asks the panel's HTTP API for the set of content keys linked to an actor name and keeps
 * successful answers in a small process-wide cache. query checks the name length, then the cache,
 * then the panel origin, and only then makes a blocking request, so callers must not run it on the
 * main thread. Failures return null keys, ok false and a Spanish message, and are not cached.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActorSearch {
    static final class Result {
        final HashSet<String> keys;
        final boolean ok;
        final String problem;

        Result(HashSet<String> k, boolean o, String p) {
            keys = k;
            ok = o;
            problem = p;
        }
    }

    /**
     * Keeps insertion order and drops the oldest entry once a 61st is added, so a hit does not
     * refresh an entry's place.
     */
    private static final Map<String, Result> CACHE = new LinkedHashMap<String, Result>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Result> eldest) {
            return size() > 60;
        }
    };

    private ActorSearch() {}

    static Result query(Context context, String kind, String name) {
        final String n = name == null ? "" : name.trim();
        // Names under three characters after trimming return an empty success without a request,
        // and that result is not cached.
        if (n.length() < 3) return new Result(new HashSet<String>(), true, null);

        // Names are lowercased for the key, so "Ana" and "ana" of the same kind share one entry.
        final String k = kind + "|" + n.toLowerCase(Locale.ROOT);
        synchronized (CACHE) {
            Result hit = CACHE.get(k);
            if (hit != null) return hit;
        }

        final String origin = RemotePlatforms.panelOrigin();
        if (origin == null) return new Result(null, false, "El panel no est\u00e1 configurado.");

        HttpURLConnection connection = null;
        try {
            final String url = origin + "/api/search/actor?kind=" + kind
                    + "&q=" + URLEncoder.encode(n, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");

            final int code = connection.getResponseCode();
            // HTTP 429 gets its own wait message; any other non-200 code is shown as is.
            if (code == 429) return new Result(null, false, "Demasiadas b\u00fasquedas seguidas. Espera un momento.");
            if (code != 200) return new Result(null, false, "El panel respondi\u00f3 " + code + ".");

            String body;
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // Reads the whole body in 8 KB chunks before decoding, so multi-byte UTF-8
                // characters are never split across a decode.
                for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
                body = out.toString("UTF-8");
            }

            final JSONArray keys = new JSONObject(body).optJSONArray("keys");
            final HashSet<String> found = new HashSet<String>();
            // A reply with no keys array still counts as a successful empty result and is cached.
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) found.add(keys.optString(i));
            }
            final Result result = new Result(found, true, null);
            synchronized (CACHE) { CACHE.put(k, result); }
            return result;
        } catch (Throwable ignored) {
            return new Result(null, false, "No se pudo buscar por actor. Revisa tu conexi\u00f3n.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
