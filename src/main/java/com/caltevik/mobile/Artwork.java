/*
 * Puts remote images into ImageViews at a requested size. load turns the dp size into pixels and
 * looks up a url@side key in the in-memory LRU cache. On a miss, a worker thread gets the file
 * from cacheDir/artwork through file, downloading it when absent, and shrinks it in decode. The
 * worker then caches the bitmap and posts it to the main thread. The wanted map keeps the last url
 * asked for each view, and a posted bitmap is applied only if it still matches.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Carátulas y logos: se bajan fuera del hilo principal, se reducen al tamaño pedido y se
// guardan en memoria y en cacheDir/artwork.
final class Artwork {
    private Artwork() {}

    /**
     * Size cap handed to RpAssets.download for each image, 4 MiB.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;

    // What each view wants now; a late image for a recycled view is dropped.
    static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
    /**
     * The budget is in bytes: the smaller of 32 MiB and an eighth of the heap limit, e.g. a 192
     * MiB heap gives 24 MiB.
     */
    static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8)) {
        // Counting each bitmap's bytes is what makes the limit above a byte budget rather than an
        // entry count.
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Three daemon threads do every download and decode, so at most three images are fetched at
     * once.
     */
    static final ExecutorService workers = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "rp-artwork");
        t.setDaemon(true);
        return t;
    });
    static final Handler main = new Handler(Looper.getMainLooper());

    static void load(Context context, ImageView view, String url, int sizeDp) {
        if (view == null || !RpAssets.isUrl(url)) return;
        final Context app = context.getApplicationContext();
        // Pixels, never under 16; e.g. 42 dp at density 3 gives 126, so the key becomes url@126.
        final int side = Math.max(16, Math.round(sizeDp * app.getResources().getDisplayMetrics().density));
        final String key = url + "@" + side;
        // The WeakHashMap is also read by the main-thread callback below, so every access holds
        // its lock.
        synchronized (wanted) {
            wanted.put(view, url);
        }
        Bitmap hit = memory.get(key);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        workers.execute(() -> {
            Bitmap bitmap = decode(file(app, url, true), side);
            if (bitmap == null) return;
            // Cached even when the view has moved on, so the next request for that url and size is
            // a hit.
            memory.put(key, bitmap);
            main.post(() -> {
                synchronized (wanted) {
                    // Compares the url, not the key: the same address asked at another size still
                    // counts as wanted.
                    if (!url.equals(wanted.get(view))) return;
                }
                view.setImageBitmap(bitmap);
            });
        });
    }

    static File dir(Context app) {
        File dir = new File(app.getCacheDir(), "artwork");
        dir.mkdirs();
        return dir;
    }

    // The cached file, downloaded through a .tmp file when missing; null when it can't be had.
    static File file(Context app, String url, boolean download) {
        File file = new File(dir(app), RpAssets.hash(url));
        // Fast path without the lock; an empty file counts as missing.
        if (file.isFile() && file.length() > 0) return file;
        // The interned string is one lock object per distinct url text, so a second worker asking
        // for the same url waits and then finds the file instead of downloading it again.
        synchronized (url.intern()) {
            if (file.isFile() && file.length() > 0) return file;
            if (!download || !RpAssets.download(url, file, MAX_BYTES, true)) return null;
        }
        return file;
    }

    static Bitmap decode(File file, int side) {
        try {
            if (file == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            // The sample doubles while both sides stay at least side after halving: a 1200x800
            // image for side 126 stops at 4 and decodes to about 300x200.
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= side && bounds.outHeight / (sample * 2) >= side) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Throwable ignored) {
            // Any failure, including running out of memory, gives null, which load treats as
            // nothing to show.
            return null;
        }
    }
}
