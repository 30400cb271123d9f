/*
 * Caches remote images as files in the app's files directory, each named from a hex digest of its
 * URL, and serves decoded bitmaps from a shared in-memory map that sits in front of that disk
 * cache. fetch() skips URLs whose cache file already exists and otherwise calls download().
 * download() streams into a sibling .tmp file and renames it over the target only after the size
 * and optional decode checks pass. bitmap() reads only memory and disk, so a URL must be fetched
 * before it can be shown. The static maps memory and mono are touched only inside blocks
 * synchronized on the map itself, and the methods catch Throwable and return null or false instead
 * of throwing.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Bounded, verified image download+cache. Depends only on platform APIs.
final class RpAssets {
    private RpAssets() {}

    // Size cap for reading a cached image back from disk.
    static final int IMAGE_MAX = 2 * 1024 * 1024;

    // File name prefix of every cached image in getFilesDir().
    static final String PREFIX = "rp_a_";

    // Decoded bitmaps by URL; cleared once it grows past 40 entries.
    static final HashMap<String, Bitmap> memory = new HashMap<String, Bitmap>();

    // Memoized isMono() results by key.
    static final HashMap<String, Boolean> mono = new HashMap<String, Boolean>();

    static boolean isUrl(String url) {
        return url != null
                && (url.startsWith("https://") || url.startsWith("http://"));
    }

    /**
     * Hex-encodes the SHA-1 of the UTF-8 URL, padding bytes below 16 with a leading zero (0x0a
     * gives "0a"), so every name has 40 characters. If hashing fails, it falls back to the hex of
     * String.hashCode(), which is shorter.
     */
    static String hash(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(url.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 255;
                if (value < 16) {
                    out.append('0');
                }
                out.append(Integer.toHexString(value));
            }
            return out.toString();
        } catch (Throwable ignore) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /**
     * bitmap(), fetch() and cleanup() must all derive the same PREFIX + hash + ".img" name, or
     * cached files are missed or deleted.
     */
    static File file(Context context, String url) {
        return new File(context.getFilesDir(), PREFIX + hash(url) + ".img");
    }

    // Decoded (optionally downsampled) bitmap for `url`, or null. Memory hit,
    // then the on-disk cache. Never downloads — that stays in fetch().
    static Bitmap bitmap(Context context, String url, int maxSide) {
        try {
            if (!isUrl(url)) {
                return null;
            }
            synchronized (memory) {
                Bitmap cached = memory.get(url);
                if (cached != null) {
                    return cached;
                }
            }
            File file = file(context.getApplicationContext(), url);
            if (!file.isFile()) {
                return null;
            }
            // A cache file larger than IMAGE_MAX yields null here, even if fetch() stored it under
            // a larger maxBytes.
            byte[] data = readFile(file, IMAGE_MAX);
            if (data == null) {
                return null;
            }
            // The first pass decodes only the dimensions; a size of zero or less means the bytes
            // are not a decodable image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            // Doubles the sample size while both halved sides still reach maxSide. For 3000x2000
            // with maxSide 720, sample becomes 2, because 2000/4 = 500 is below 720, so the
            // decoded bitmap is about 1500x1000.
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= maxSide
                    && bounds.outHeight / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            decode.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
            if (bitmap == null) {
                return null;
            }
            // Clearing the whole map keeps it at 41 entries at most. Entries are keyed by URL
            // alone, so a later call with a different maxSide gets the first decoded size back.
            synchronized (memory) {
                if (memory.size() > 40) {
                    memory.clear();
                }
                memory.put(url, bitmap);
            }
            return bitmap;
        } catch (Throwable ignore) {
            return null;
        }
    }

    // True when the bitmap has alpha, a fair share of sampled pixels is
    // transparent and nearly all visible ones are gray. Memoized in mono;
    // samples a grid of about 64 steps per side.
    static boolean isMono(String key, Bitmap bitmap) {
        // Results are keyed by the caller's key, not by the bitmap, so the first answer for a key
        // (including false for a null bitmap) sticks.
        try {
            synchronized (mono) {
                Boolean cached = mono.get(key);
                if (cached != null) {
                    return cached;
                }
            }
            boolean result = false;
            if (bitmap != null && bitmap.hasAlpha()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // For a 1000x500 bitmap the step is 15, which samples 67 columns on 34 rows.
                int step = Math.max(1, Math.max(width, height) / 64);
                int transparent = 0;
                int opaque = 0;
                int gray = 0;
                int[] row = new int[width];
                for (int y = 0; y < height; y += step) {
                    // Each sampled row is read in full into the reused buffer, and then only every
                    // step-th entry is inspected.
                    bitmap.getPixels(row, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x += step) {
                        int pixel = row[x];
                        // The unsigned shift gives alpha from 0 to 255, and alpha below 40 counts
                        // as transparent.
                        int alpha = pixel >>> 24;
                        if (alpha < 40) {
                            transparent++;
                        } else {
                            opaque++;
                            int r = (pixel >> 16) & 255;
                            int g = (pixel >> 8) & 255;
                            int b = pixel & 255;
                            // A pixel is gray when its channel spread is at most 28: (120,130,140)
                            // spreads 20 and counts, while (100,140,100) spreads 40 and does not.
                            if (Math.max(r, Math.max(g, b))
                                    - Math.min(r, Math.min(g, b)) <= 28) {
                                gray++;
                            }
                        }
                    }
                }
                // At least a tenth as many transparent samples as visible
                // ones, and at least 96% of the visible ones gray.
                result = opaque > 0 && transparent * 10 >= opaque && gray * 100 >= opaque * 96;
            }
            synchronized (mono) {
                mono.put(key, result);
            }
            return result;
        } catch (Throwable ignore) {
            return false;
        }
    }

    // Downloads url to its cache file when it is not cached yet. Returns true
    // only if this call stored it; false when already cached, not a URL, or
    // the download failed or was rejected.
    static boolean fetch(Context context, String url, int maxBytes, boolean validate) {
        try {
            if (!isUrl(url)) {
                return false;
            }
            File file = file(context, url);
            // A zero-length file is treated as absent, so an empty leftover is downloaded again.
            if (file.isFile() && file.length() > 0L) {
                return false;
            }
            return download(url, file, maxBytes, validate);
        } catch (Throwable ignore) {
            return false;
        }
    }

    // Streams into a .tmp file, rejecting bodies over maxBytes or under 16
    // bytes and, when validate is set, anything that does not decode as an
    // image; only then replaces the target file.
    static boolean download(String url, File file, int maxBytes, boolean validate) {
        HttpURLConnection connection = null;
        // The temporary file lives beside the target, so the final rename stays within one
        // directory.
        File partial = new File(file.getPath() + ".tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
            // Any status other than 200 is rejected, including redirects that are not followed and
            // partial content.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long total = 0L;
            InputStream input = connection.getInputStream();
            try {
                FileOutputStream output = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        total += read;
                        // The limit is checked before each write, so an oversized body aborts
                        // mid-stream. With maxBytes 1000000, the read that brings the total to
                        // 1000001 returns false, and the finally block deletes the partial file.
                        if (total > maxBytes) {
                            return false;
                        }
                        output.write(buffer, 0, read);
                    }
                } finally {
                    output.close();
                }
            } finally {
                try {
                    input.close();
                } catch (Throwable ignore) {
                }
            }
            // Bodies under 16 bytes are rejected even when validate is off.
            if (total < 16L) {
                return false;
            }
            if (validate) {
                // Validation reads through readFile with IMAGE_MAX, so a body larger than 2 MiB
                // fails here whenever validate is set.
                byte[] data = readFile(partial, IMAGE_MAX);
                if (data == null) {
                    return false;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return false;
                }
            }
            // Removing the old target first means the rename never has to replace an existing
            // file.
            if (file.isFile()) {
                file.delete();
            }
            return partial.renameTo(file);
        } catch (Throwable ignore) {
            return false;
        } finally {
            // After a successful rename the .tmp no longer exists, so only failed paths leave a
            // file for this cleanup.
            if (partial.isFile()) {
                partial.delete();
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    // Deletes every cached rp_a_ file whose URL is not in `keep`.
    static void cleanup(Context context, Set<String> keep) {
        // Any rp_a_ file not in the live set is removed, including leftover .img.tmp files, which
        // never match a live name. An empty keep set removes every cached image.
        try {
            HashSet<String> live = new HashSet<String>();
            for (String url : keep) {
                live.add(PREFIX + hash(url) + ".img");
            }
            // listFiles() returns null when the directory cannot be read, in which case nothing is
            // deleted.
            File[] files = context.getFilesDir().listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.startsWith(PREFIX) && !live.contains(name)) {
                    files[i].delete();
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns null when the file is over maxBytes or on any read error. Otherwise the whole file
     * is read into a buffer presized to its length plus 16.
     */
    static byte[] readFile(File file, int maxBytes) {
        try {
            if (file.length() > maxBytes) {
                return null;
            }
            FileInputStream input = new FileInputStream(file);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream(
                        (int) file.length() + 16);
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            } finally {
                input.close();
            }
        } catch (Throwable ignore) {
            return null;
        }
    }
}
