/*
 * Mirrors the panel configuration into the private "rp_panel" preferences and lets live screens
 * and background downloads follow it. sync() writes each known section as JSON text and reloads
 * RpTheme. It then passes the configuration to RpBrand, marks the panel as synced and posts a
 * refresh to the main thread. Last, it queues fetch() on a single daemon thread, which downloads
 * the named images and the intro video and then refreshes again. The readers parse the stored text
 * back and fall back to empty values when it is missing or unreadable. The volatile flags and the
 * PENDING counter are the only state shared between the caller's thread and the fetch thread.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

// Ajustes del panel (config.php): guarda cada sección, descarga sus imágenes y el vídeo de
// introducción y avisa a las pantallas vivas.
final class RpPanel {
    private RpPanel() {}

    /**
     * RpTheme and TmdbKeys read their sections from this same preferences file through prefs().
     */
    static final String PREFS = "rp_panel";
    /**
     * A name is stored only when the configuration holds a JSON object or array under it; a string
     * or number counts as absent and removes the key.
     */
    static final String[] SECTIONS = {"demo", "player", "background", "theme", "apps", "nav", "tmdb"};
    /**
     * 40 * 1024 * 1024 = 41,943,040 bytes, handed to RpAssets.download together with the intro
     * URL.
     */
    static final int INTRO_MAX = 40 * 1024 * 1024;

    /**
     * These flags are volatile so that threads other than the one running sync() see the latest
     * writes.
     */
    static volatile boolean synced;
    static volatile long syncedAt;
    static volatile boolean fetching;
    /**
     * Counts syncs whose fetch task has not finished yet; fetching is derived from it.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * A single worker runs the queued fetches one at a time and in order, and a daemon thread does
     * not keep the process alive.
     */
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread worker = new Thread(task, "rp-panel");
            worker.setDaemon(true);
            return worker;
        }
    });

    /**
     * The application context gives the same file whichever activity calls.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static File introFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "rp_intro.mp4");
    }

    /**
     * An index past the end gives "", and so does stored text that does not parse as an array.
     */
    static String navUrl(Context context, int index) {
        try {
            return new JSONArray(prefs(context).getString("nav", "[]")).optString(index, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Parses a new array on each call, so changes to the result are never written back.
     */
    static JSONArray apps(Context context) {
        try {
            return new JSONArray(prefs(context).getString("apps", "[]"));
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    static boolean accountHidden(Context context) {
        return prefs(context).getBoolean("hideAccount", false);
    }

    /**
     * Null arguments return before anything is written. A failure inside the first block skips the
     * rest of that block, but the flags and refreshes below still run.
     */
    static void sync(Context context, JSONObject config) {
        if (context == null || config == null) return;
        final Context app = context.getApplicationContext();
        try {
            SharedPreferences.Editor editor = prefs(app).edit();
            // A section the panel leaves out is removed, so a switched-off feature goes away.
            for (String name : SECTIONS) {
                Object value = config.opt(name);
                if (value instanceof JSONObject || value instanceof JSONArray) editor.putString(name, value.toString());
                else editor.remove(name);
            }
            editor.putBoolean("hideAccount", config.optBoolean("hideAccount", false));
            editor.putString("intro", config.optString("intro", "").trim());
            // commit writes synchronously, so the new values are stored before RpTheme.load and
            // the queued fetch read them.
            editor.commit();
            RpTheme.load(app);
        } catch (Throwable ignored) {
        }
        try {
            // Has its own try block, so a failure in RpBrand cannot stop the flags or the refresh.
            RpBrand.sync(app, config);
        } catch (Throwable ignored) {
        }
        // syncedAt is written before the volatile synced, so a reader that sees synced as true
        // also sees the new time.
        syncedAt = System.currentTimeMillis();
        synced = true;
        // This first refresh shows the stored settings at once, before any download finishes.
        refresh();
        // Images and the intro video are fetched off the caller's thread, one sync after another.
        fetching = PENDING.incrementAndGet() > 0;
        FETCHER.execute(new Runnable() {
            public void run() {
                try {
                    fetch(app);
                } catch (Throwable ignored) {
                } finally {
                    // The decrement sits in finally, so a fetch that throws still lowers the
                    // count.
                    fetching = PENDING.decrementAndGet() > 0;
                }
                // This second refresh lets screens pick up the files downloaded by this run.
                refresh();
            }
        });
    }

    // Descarga las imágenes nombradas y el vídeo; borra las que el panel ya no nombra.
    static void fetch(Context app) {
        // The set collapses duplicates, so an image named in several sections is fetched once per
        // run.
        HashSet<String> urls = new HashSet<String>();
        SharedPreferences p = prefs(app);
        try {
            JSONObject player = new JSONObject(p.getString("player", "{}"));
            // Every value of the player object is collected, whatever its key.
            for (Iterator<String> keys = player.keys(); keys.hasNext(); ) urls.add(player.optString(keys.next(), ""));
            urls.add(new JSONObject(p.getString("background", "{}")).optString("image", ""));
            JSONArray nav = new JSONArray(p.getString("nav", "[]"));
            for (int i = 0; i < nav.length(); i++) urls.add(nav.optString(i, ""));
            JSONArray apps = apps(app);
            // Items that are not objects, or that have no icon, add nothing usable.
            for (int i = 0; i < apps.length(); i++) {
                JSONObject item = apps.optJSONObject(i);
                if (item != null) urls.add(item.optString("icon", ""));
            }
        } catch (Throwable ignored) {
        }
        // keep ends up holding only the entries that pass RpAssets.isUrl, and that set is what
        // RpAssets.cleanup receives.
        HashSet<String> keep = new HashSet<String>();
        for (String url : urls) {
            if (!RpAssets.isUrl(url)) continue;
            keep.add(url);
            RpAssets.fetch(app, url, RpAssets.IMAGE_MAX, true);
        }
        RpAssets.cleanup(app, keep);
        String intro = p.getString("intro", "");
        File video = introFile(app);
        // With no intro URL, the video file is deleted and introDone is cleared, so a later intro
        // is downloaded again.
        if (!RpAssets.isUrl(intro)) {
            video.delete();
            p.edit().remove("introDone").apply();
        } else if (!video.isFile() || !intro.equals(p.getString("introDone", ""))) {
            // The download runs only when the file is missing or the URL differs from introDone.
            // introDone is written only after a successful download, so a failed download is tried
            // again on the next sync.
            if (RpAssets.download(intro, video, INTRO_MAX, false)) p.edit().putString("introDone", intro).apply();
        }
    }

    // Las pantallas vivas recogen el cambio en el hilo principal.
    static void refresh() {
        // sync() and fetch() run off the main thread, so the screen updates are posted to the main
        // looper. Each call has its own try block, so one failing screen does not stop the others.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try { RpNav.refreshAll(); } catch (Throwable ignored) {}
                try { RpControls.reload(); } catch (Throwable ignored) {}
                try { RpApps.refresh(); } catch (Throwable ignored) {}
                try { RpBackground.refresh(); } catch (Throwable ignored) {}
                try { RpMacUi.refresh(); } catch (Throwable ignored) {}
            }
        });
    }
}
