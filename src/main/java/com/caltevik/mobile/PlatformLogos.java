/*
 * Loads platform logos as Bitmaps through three levels: an in-memory map shared across threads, an
 * image file in the app's files directory, and a download from the URL TmdbKeys gives for the key.
 * Downloaded bytes are written to disk only if they decode, and any loaded bitmap goes into
 * memory, so later calls for the same key return without I/O.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/** Caché de logos de plataforma: mapa en memoria + archivo en filesDir. */
final class PlatformLogos {
    private PlatformLogos() {}

    private static final ConcurrentHashMap<String, Bitmap> CACHE = new ConcurrentHashMap<>();

    static Bitmap cached(String key) { return CACHE.get(key); }

    static File file(Context app, String key) {
        // Every character outside A–Z, a–z and 0–9 becomes an underscore, e.g. "Disney+" maps to
        // logo_Disney_.img.
        String safe = key.replaceAll("[^A-Za-z0-9]", "_");
        return new File(app.getFilesDir(), "logo_" + safe + ".img");
    }

    /** Carga síncrona (idempotente, cachea en memoria y disco). Para hilos de trabajo. */
    static Bitmap ensure(Context app, String key) {
        Bitmap hit = CACHE.get(key);
        if (hit != null) return hit;
        Bitmap loaded = null;
        File file = file(app, key);
        try {
            if (file.isFile()) loaded = BitmapFactory.decodeFile(file.getPath());
            if (loaded == null) {
                String url = TmdbKeys.logoUrl(app, key);
                // An empty URL means no download, and the method returns null.
                if (!url.isEmpty()) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000); connection.setReadTimeout(7000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
                    try {
                        if (connection.getResponseCode() == 200) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            try (InputStream in = connection.getInputStream()) {
                                // Reading stops once the buffer reaches 600000 bytes, so the last
                                // chunk can push it up to 4095 bytes over; a cut-off image that
                                // fails to decode is neither cached nor written.
                                byte[] bytes = new byte[4096]; int n;
                                while ((n = in.read(bytes)) != -1 && buffer.size() < 600000) buffer.write(bytes, 0, n);
                            }
                            byte[] data = buffer.toByteArray();
                            loaded = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (loaded != null) try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
                        }
                    } finally { connection.disconnect(); }
                }
            }
        } catch (Throwable ignored) {}
        // Any error is swallowed and leaves loaded null, which is not cached, so the next call
        // tries disk and network again.
        if (loaded != null) CACHE.put(key, loaded);
        return loaded;
    }
}
