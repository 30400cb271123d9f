/*
 * Downloads per-title provider data as JSON from a fixed server origin and parses it into entries
 * and logo URLs. getJson caps the body size and saves each good response to a per-key file under
 * the app's files directory. On any failure it returns the last saved copy, or null. fetch and
 * fetchSummary differ only in path, cache name, size cap and read timeout. The parse helpers turn
 * null input into empty results.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Lee el diccionario remoto de plataformas.
final class RemotePlatforms {
    private RemotePlatforms() {
    }

    /**
     * Keeps only the scheme, host and explicit port of the configured URL. getPort gives -1 when
     * no port is set, so no colon is added. Returns null when a part is missing or parsing fails.
     */
    static String panelOrigin() {
        try {
            Uri uri = Uri.parse("https://panel.example/api/movil/config.php");
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) return null;
            int port = uri.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Throwable ignored) {
            return null;
        }
    }

    static JSONObject fetch(Context context) {
        return getJson(context, "/api/platforms?v=2", "platforms", 25_000_000L, 15_000);
    }

    static JSONObject fetchSummary(Context context) {
        return getJson(context, "/api/platforms/summary", "platforms/summary", 1_000_000L, 8_000);
    }

    static ArrayList<String> stringList(JSONObject data, String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = data == null ? null : data.optJSONArray(key);
        if (array == null) return list;
        for (int index = 0; index < array.length(); index++) {
            String value = array.optString(index, "");
            if (!value.isEmpty()) list.add(value);
        }
        return list;
    }

    static boolean hasContent(JSONObject data) {
        JSONObject items = data == null ? null : data.optJSONObject("items");
        return items != null && items.length() > 0;
    }

    /**
     * Keys must be "movie:" or "series:" followed by a positive integer. "series:0" fails the id
     * check, "show:7" fails the kind check, and "movie:1:2" fails the parse. Failing items are
     * skipped, a missing checked time becomes now, and missing arrays become empty.
     */
    static List<PlatformEntry> parseEntries(JSONObject data) {
        List<PlatformEntry> entries = new ArrayList<>();
        JSONObject items = data == null ? null : data.optJSONObject("items");
        if (items == null) return entries;

        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = items.optJSONObject(key);
            if (item == null) continue;
            int separator = key.indexOf(':');
            if (separator < 0) continue;
            String kind = key.substring(0, separator);
            int id;
            try {
                id = Integer.parseInt(key.substring(separator + 1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (id <= 0 || !(kind.equals("movie") || kind.equals("series"))) continue;

            PlatformEntry entry = new PlatformEntry();
            entry.key = key;
            entry.kind = kind;
            entry.id = id;
            entry.state = item.optInt("state", 0);
            entry.tmdbId = item.optInt("tmdb", 0);
            entry.region = item.optString("region", "");
            entry.checked = item.optLong("checked", System.currentTimeMillis());
            entry.platforms = stringArray(item.optJSONArray("platforms"));
            entry.originals = stringArray(item.optJSONArray("originals"));
            entry.cast = stringArray(item.optJSONArray("cast"));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Only non-empty string values are kept, and a HashMap gives no key order.
     */
    static Map<String, String> parseLogos(JSONObject data) {
        Map<String, String> logos = new HashMap<>();
        JSONObject object = data == null ? null : data.optJSONObject("logos");
        if (object == null) return logos;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            String url = object.optString(name, "");
            if (!url.isEmpty()) logos.put(name, url);
        }
        return logos;
    }

    /**
     * Keeps every position, unlike stringList, which drops empty strings.
     */
    private static String[] stringArray(JSONArray array) {
        if (array == null) return new String[0];
        String[] values = new String[array.length()];
        for (int index = 0; index < values.length; index++) {
            values[index] = array.optString(index, "");
        }
        return values;
    }

    /**
     * cacheKey becomes a file name by replacing characters other than letters, digits, '.', '_'
     * and '-'. For example, "platforms/summary" gives platforms_summary.json.
     */
    private static JSONObject getJson(Context context, String path,
            String cacheKey, long maxBytes, int readTimeout) {
        // The last good answer is kept on disk and served whenever the panel can't give a new one.
        File cache = new File(new File(context.getFilesDir(), "remote_platforms"),
                cacheKey.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
        String origin = panelOrigin();
        HttpURLConnection connection = null;
        if (origin != null) try {
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", Api.USER_AGENT);
            // A declared length over the cap is refused up front. An unknown length is -1 and
            // passes, so the loop enforces the cap while reading.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getContentLength() <= maxBytes) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // This throw lands in the outer catch, so an oversized body falls back to
                        // the saved copy.
                        if (out.size() + read > maxBytes) throw new IOException("Respuesta demasiado grande");
                        out.write(buffer, 0, read);
                    }
                }
                // Parsing before saving means a body that is not a JSON object never replaces the
                // saved copy.
                JSONObject data = new JSONObject(out.toString("UTF-8"));
                cache.getParentFile().mkdirs();
                // The write goes to a temporary file that is then renamed over the saved copy, so
                // an interrupted write leaves the old copy intact. The fresh data is returned even
                // if the rename fails.
                File tmp = new File(cache.getPath() + ".tmp");
                try (FileOutputStream file = new FileOutputStream(tmp)) {
                    file.write(out.toByteArray());
                }
                if (!tmp.renameTo(cache)) tmp.delete();
                return data;
            }
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        try {
            // The saved copy is read under the same cap. A null read or a parse failure ends in
            // null.
            byte[] saved = RpAssets.readFile(cache, (int) Math.min(maxBytes, Integer.MAX_VALUE));
            if (saved != null) return new JSONObject(new String(saved, "UTF-8"));
        } catch (Throwable ignored) {
        }
        return null;
    }
}
