/*
 * Keeps one branding bitmap in memory and on disk, and paints it into every ImageView registered
 * through apply. sync reads a logo address and an optional version from a JSON payload and decides
 * whether a download is needed. If so, it starts a daemon Fetch thread, which downloads through
 * fetch, decodes with decode and trim, and stores the bytes with writeFile. Fetch then records
 * url, version and the final redirect target in shared preferences and posts Swap to the main
 * looper. The static flags loaded, busy and lastCheck are shared between caller threads and the
 * worker, and views is guarded by its own lock.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/*
 * Sunucudan gelen marka logosunu indirir, dosyada saklar ve kayitli
 * ImageView'lara uygular.
 */
final class RpBrand {
    /**
     * Shared-preferences file holding the url, version and target keys that describe the logo
     * currently stored on disk.
     */
    static final String PREFS = "rp_brand";
    /**
     * Without a version, a stored logo from the same address is downloaded again at most once per
     * this interval of one minute.
     */
    static final long RECHECK_MS = 60 * 1000L;
    /**
     * Upper bound on bytes read from the network or from the stored file; readAll returns null
     * past it, so a body of 3 MiB plus one byte is rejected.
     */
    static final int MAX_BYTES = 3 * 1024 * 1024;
    /**
     * decode doubles the sample size until neither side exceeds this; a 3000x1500 image gets
     * sample 4 and decodes to about 750x375.
     */
    static final int MAX_SIDE = 1024;

    /**
     * Weak references let registered views be collected; dead entries are pruned whenever apply or
     * Swap hold the lock.
     */
    static final ArrayList<WeakReference<ImageView>> views = new ArrayList<WeakReference<ImageView>>();
    /**
     * Last decoded logo, read by apply, replaced by Fetch and cleared by sync.
     */
    static volatile Bitmap cache;
    /**
     * Once true, apply no longer reads the disk copy; sync and Fetch also set it when they have
     * already settled what the cache should hold.
     */
    static volatile boolean loaded;
    /**
     * sync does not start another download while this is true; Fetch clears it in finally.
     */
    static volatile boolean busy;
    /**
     * Start time of the last download, used only by the unversioned recheck throttle; zero means
     * none has started in this process.
     */
    static volatile long lastCheck;

    private RpBrand() {}

    /**
     * Both the disk read in apply and the write in Fetch use this path; writeFile stages the data
     * through a sibling .tmp file.
     */
    static File file(Context ctx) { return new File(ctx.getFilesDir(), "rp_logo.img"); }

    /**
     * The first call may read and decode the stored file on the calling thread; later calls only
     * register the view and reuse cache.
     */
    static void apply(ImageView iv) {
        if (iv == null) {
            return;
        }
        try {
            // loaded is set before reading, so a failing read or decode is not retried on later
            // calls.
            if (!loaded) {
                loaded = true;
                File f = file(iv.getContext().getApplicationContext());
                if (f.isFile()) {
                    cache = decode(readFile(f));
                }
            }
            // Dead references are removed before adding, so the list does not grow with collected
            // views.
            synchronized (views) {
                for (int i = views.size() - 1; i >= 0; i--) {
                    if (views.get(i).get() == null) {
                        views.remove(i);
                    }
                }
                views.add(new WeakReference<ImageView>(iv));
            }
            // The volatile is read once so a concurrent clear by sync cannot null it between the
            // check and the use.
            Bitmap b = cache;
            if (b != null) {
                iv.setImageBitmap(b);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * An empty logo address removes the stored file and its preferences and drops the cache; no
     * Swap is posted on this path.
     */
    static void sync(Context ctx, JSONObject payload) {
        if (ctx == null || payload == null) {
            return;
        }
        try {
            final Context app = ctx.getApplicationContext();
            String url = payload.optString("logo", "").trim();
            String version = payload.optString("logoVersion", "").trim();
            if (url.length() == 0) {
                File f = file(app);
                if (f.isFile()) {
                    f.delete();
                    app.getSharedPreferences(PREFS, 0).edit().clear().apply();
                }
                // Marking loaded keeps a later apply from looking for the file on disk.
                loaded = true;
                if (cache != null) {
                    cache = null;
                }
                return;
            }
            // Addresses without an http or https scheme are ignored and the stored logo is left as
            // is.
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                return;
            }
            if (busy) {
                return;
            }
            /* Dosya yoksa, adres ya da surum degistiyse indirilir; surum
               verilmediyse en fazla RECHECK_MS'te bir yeniden denenir. */
            SharedPreferences probe = app.getSharedPreferences(PREFS, 0);
            // have is true only when a stored file exists and was fetched from this same address.
            boolean have = file(app).isFile() && url.equals(probe.getString("url", ""));
            long now = System.currentTimeMillis();
            // With a version, the download is skipped only if the stored version matches. Without
            // one, it is skipped only if the last check was under 60 s ago: 30 s ago returns, 90 s
            // ago downloads again. A lastCheck of zero always downloads, even when the logo is
            // already stored.
            if (have && (version.length() > 0 ? version.equals(probe.getString("version", "")) : lastCheck != 0L && now - lastCheck < RECHECK_MS)) {
                return;
            }
            // busy and lastCheck are set before the thread starts; the catch clears busy if
            // creating or starting the thread throws.
            busy = true;
            lastCheck = now;
            Thread worker = new Thread(new Fetch(app, url, version), "rp-logo");
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable ignored) {
            busy = false;
        }
    }

    /**
     * Runs on the worker thread; every exit, including the early returns, clears busy in finally.
     */
    static final class Fetch implements Runnable {
        final Context app;
        final String url;
        final String version;

        Fetch(Context app, String url, String version) {
            this.app = app;
            this.url = url;
            this.version = version;
        }

        @Override
        public void run() {
            try {
                String request = url;
                if (version.length() > 0) {
                    request = url + (url.indexOf('?') >= 0 ? "&" : "?") + "v="
                        + version.replaceAll("[^A-Za-z0-9._-]", "");
                }
                SharedPreferences sp = app.getSharedPreferences(PREFS, 0);
                File target = file(app);
                // known is the redirect target of the previous download, passed on only when the
                // stored file matches this url and version, so a redirect to that target can skip
                // the body.
                String known = (target.isFile()
                    && url.equals(sp.getString("url", ""))
                    && version.equals(sp.getString("version", ""))) ? sp.getString("target", "") : "";
                Got got = fetch(request, known);
                if (got == null) {
                    return;
                }
                // A redirect reached the known target: nothing is written, preferences and views
                // stay unchanged.
                if (got.same) {
                    return;
                }
                // Decoding comes before writing, so undecodable bytes never replace the stored
                // file.
                Bitmap bmp = decode(got.data);
                if (bmp == null) {
                    return;
                }
                byte[] current = target.isFile() ? readFile(target) : null;
                // Identical bytes skip the disk write but still refresh the stored preferences.
                boolean changed = current == null || !Arrays.equals(current, got.data);
                if (changed && !writeFile(target, got.data)) {
                    return;
                }
                // target is stored as empty when the response came without any redirect, which
                // later makes known empty too.
                sp.edit()
                    .putString("url", url)
                    .putString("version", version)
                    .putString("target", got.target)
                    .apply();
                // Views are repainted only when the bytes changed or nothing was held in memory.
                if (changed || cache == null) {
                    cache = bmp;
                    loaded = true;
                    // Swap touches views, so it is posted to the main looper rather than run here.
                    new Handler(Looper.getMainLooper()).post(new Swap(bmp));
                }
            } catch (Throwable ignored) {
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Applies one bitmap to every registered view that is still alive; must run on the main
     * thread.
     */
    static final class Swap implements Runnable {
        final Bitmap bitmap;

        Swap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            try {
                /* Canli gorunumler kilit icinde kopyalanir, bitmap kilit disinda atanir. */
                ArrayList<ImageView> live = new ArrayList<ImageView>();
                synchronized (views) {
                    for (int i = views.size() - 1; i >= 0; i--) {
                        ImageView v = views.get(i).get();
                        if (v == null) {
                            views.remove(i);
                        } else {
                            live.add(v);
                        }
                    }
                }
                for (int i = 0; i < live.size(); i++) {
                    live.get(i).setImageBitmap(bitmap);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * data holds the body of a 200 response, same marks a redirect to the previously known target,
     * and target is the last redirect URL or empty when none occurred.
     */
    static final class Got {
        byte[] data;
        boolean same;
        String target = "";
    }

    /**
     * Returns null on any error, a non-200 final status, a fifth redirect, a non-http(s) hop
     * or a body over MAX_BYTES.
     */
    static Got fetch(String requested, String have) {
        HttpURLConnection http = null;
        try {
            URL u = new URL(requested);
            Got result = new Got();
            for (int depth = 0; depth < 5; depth++) {
                http = (HttpURLConnection) u.openConnection();
                http.setConnectTimeout(7000);
                http.setReadTimeout(15000);
                http.setUseCaches(false);
                // Yonlendirmeler elle izlenir (en cok 5); yalniz http/https kabul edilir.
                http.setInstanceFollowRedirects(false);
                http.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
                int code = http.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = http.getHeaderField("Location");
                    // The connection is closed before the next hop and http is nulled so finally
                    // does not disconnect it again.
                    http.disconnect();
                    http = null;
                    if (loc == null || loc.length() == 0) {
                        return null;
                    }
                    // Location is resolved against the current URL, so a relative value such as
                    // /img/a.png is accepted.
                    u = new URL(u, loc);
                    String scheme = u.getProtocol();
                    if (!"http".equals(scheme) && !"https".equals(scheme)) {
                        return null;
                    }
                    result.target = u.toString();
                    // This check runs on every hop, so a match anywhere in the chain ends the
                    // request with data left null.
                    if (have != null && have.length() > 0 && have.equals(result.target)) {
                        // Yonlendirme hedefi daha once indirilen gorselle ayni.
                        result.same = true;
                        return result;
                    }
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // readAll closes the stream; the connection itself is closed in finally.
                result.data = readAll(http.getInputStream(), MAX_BYTES);
                return result.data == null ? null : result;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        } finally {
            try {
                if (http != null) {
                    http.disconnect();
                }
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Returns null if the file cannot be opened or is larger than MAX_BYTES.
     */
    static byte[] readFile(File file) {
        try {
            return readAll(new FileInputStream(file), MAX_BYTES);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads in 8 KiB chunks and closes the stream on every path. With max at 3 MiB, exactly 3 MiB
     * is returned and one more byte gives null. Read errors propagate to the caller.
     */
    static byte[] readAll(InputStream in, int max) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    return out.toByteArray();
                }
                if (out.size() + read > max) {
                    return null;
                }
                out.write(buffer, 0, read);
            }
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes to target.tmp and renames it over target, so a partial write never lands at the
     * target path; on failure the temp file is deleted and false returned.
     */
    static boolean writeFile(File target, byte[] bytes) {
        File tmp = new File(target.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (tmp.renameTo(target)) {
                return true;
            }
            tmp.delete();
        } catch (Throwable ignored) {
            tmp.delete();
        }
        return false;
    }

    static Bitmap decode(byte[] data) {
        try {
            // Inputs under 32 bytes are rejected before BitmapFactory is called.
            if (data == null || data.length < 32) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only dimensions; a non-positive size means the bytes did not
            // decode as an image.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int sample = 1;
            while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
                sample *= 2;
            }
            opts.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            return bitmap == null ? null : trim(bitmap);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /* Alfa kanalli gorselde neredeyse saydam (alfa <= 8) kenarlari kirpar. */
    static Bitmap trim(Bitmap src) {
        try {
            if (!src.hasAlpha()) {
                return src;
            }
            int w = src.getWidth();
            int h = src.getHeight();
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);
            // l and t start past the far edge and r and b at -1, so any visible pixel shrinks or
            // grows the box.
            int l = w, t = h, r = -1, b = -1;
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    // The top byte of the ARGB int is alpha; values of 8 or less count as empty.
                    if ((px[row + x] >>> 24) > 8) {
                        if (x < l) l = x;
                        if (x > r) r = x;
                        if (y < t) t = y;
                        if (y > b) b = y;
                    }
                }
            }
            // r still -1 means every pixel was nearly transparent, and the image is returned
            // unchanged.
            if (r < 0) {
                return src;
            }
            int cw = r - l + 1;
            int ch = b - t + 1;
            if (cw == w && ch == h) {
                return src;
            }
            /* 8 pikselden kucuk kalacak kirpma yapilmaz. */
            if (cw < 8 || ch < 8) {
                return src;
            }
            // A 100x100 image with visible pixels at x 10..89 and y 20..79 is cropped at (10, 20)
            // to 80x60.
            return Bitmap.createBitmap(src, l, t, cw, ch);
        } catch (Throwable ignored) {
            return src;
        }
    }

}
