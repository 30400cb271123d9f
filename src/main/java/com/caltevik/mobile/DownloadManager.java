/*
 * Keeps a per-account list of downloads, persists it through a store, and drives the downloads
 * with a two-thread worker pool. The enqueue methods create QUEUED items. pump() then moves items
 * between QUEUED and WAITING according to network policy and starts up to two of them as
 * DOWNLOADING. run() streams each one through SegmentedDownloader, sets it DONE, PAUSED, FAILED or
 * back to QUEUED, and pumps again. The items list and the running and stopRequested sets are
 * shared across threads and guarded by this object's monitor. Listeners are notified on the main
 * thread, and localUrl() serves finished files through a loopback server keyed by random tokens.
 */
package com.caltevik.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DownloadManager {
    /**
     * structural is true for list or state changes and false for the throttled progress ticks sent
     * by fireProgress().
     */
    interface Listener { void onChanged(boolean structural); }

    /**
     * Caps both the worker pool size and how many items pump() marks DOWNLOADING at once, so every
     * started item has a thread.
     */
    private static final int PARALLEL = 2;
    /**
     * 100 MiB (104,857,600 bytes) reserve. run() refuses to start below it and stops once the
     * bytes still to fetch would eat into it.
     */
    private static final long MIN_FREE = 100L * 1024 * 1024;
    private static DownloadManager instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(PARALLEL);
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<DownloadItem> items = new ArrayList<>();
    /**
     * Ids currently handed to a worker. An id stays here until run() finishes, even if its item
     * was removed meanwhile.
     */
    private final Set<String> running = new HashSet<>();
    /**
     * Ids whose worker should stop at its next stopRequested() poll. run() consumes the entry when
     * it ends.
     */
    private final Set<String> stopRequested = new HashSet<>();
    /**
     * Maps random playback tokens to decrypting file entries for the local server. It is
     * concurrent because the server reads it through tokens::get.
     */
    private final ConcurrentHashMap<String, LocalMediaServer.Entry> tokens = new ConcurrentHashMap<>();
    private LocalMediaServer server;
    private DownloadStore store;
    private String account = "";
    private long lastProgressEvent;
    private boolean networkWatching;

    /**
     * Lazily builds the singleton on the application context. Every call re-checks the signed-in
     * account, so a user switch reloads the list.
     */
    static synchronized DownloadManager get(Context context) {
        if (instance == null) instance = new DownloadManager(context.getApplicationContext());
        instance.ensureAccount();
        return instance;
    }

    private DownloadManager(Context context) { app = context; }

    private SharedPreferences prefs() { return app.getSharedPreferences("downloads", 0); }

    /**
     * Defaults to true, so a fresh install only downloads on unmetered networks.
     */
    static boolean wifiOnly(Context context) {
        return context.getSharedPreferences("downloads", 0).getBoolean("wifi_only", true);
    }

    static void setWifiOnly(Context context, boolean on) {
        context.getSharedPreferences("downloads", 0).edit().putBoolean("wifi_only", on).apply();
    }

    private String savedBase() { return prefs().getString("base", ""); }

    /**
     * Returns early while the same user's store is open. Otherwise it asks running workers to
     * stop, drops tokens and items, closes the old store, and opens one for the new user, or none
     * when the user is empty. Reloaded items are normalised: DOWNLOADING becomes QUEUED because no
     * worker owns them, DONE items whose file is gone become FAILED, and retry counts reset.
     */
    private synchronized void ensureAccount() {
        String user = new Api(app).user();
        if (store != null && user.equals(account)) return;
        // A copy of running is iterated. Old-account workers that finish later find their item
        // missing from items and skip persisting it.
        for (String id : new ArrayList<>(running)) stopRequested.add(id);
        tokens.clear();
        items.clear();
        account = user;
        if (store != null) store.close();
        store = user.isEmpty() ? null : new DownloadStore(app, user);
        if (store != null) {
            items.addAll(store.all());
            for (DownloadItem item : items) {
                if (item.state == DownloadItem.DOWNLOADING) item.state = DownloadItem.QUEUED;
                if (item.state == DownloadItem.DONE && !new File(item.file).isFile()) {
                    item.state = DownloadItem.FAILED;
                    item.error = "No se encontró el archivo descargado";
                }
                item.retries = 0;
            }
        }
        watchNetwork();
    }

    private void watchNetwork() {
        // Guard so the network callback is registered only once per process.
        if (networkWatching) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any new or changed default network re-runs pump(), which promotes WAITING items or
            // parks QUEUED ones.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { pump(); }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { pump(); }
            });
            networkWatching = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Shows the prompt only when Wi-Fi-only is on and the current network is refused. Confirming
     * turns the setting off persistently and pumps immediately.
     */
    static void warnIfWaitingForWifi(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        DownloadManager manager = get(activity);
        if (!wifiOnly(activity) || manager.networkAllowed()) return;
        Sheet.confirm(activity, "Esperando Wi-Fi",
                "La descarga empezará sola cuando te conectes a una red Wi-Fi. ¿Quieres descargar ahora con datos móviles? Puede consumir bastantes datos.",
                "Usar datos móviles", "Esperar Wi-Fi", () -> {
                    setWifiOnly(activity, false);
                    manager.pump();
                    Toast.makeText(activity,
                            "Descargando con datos móviles. Puedes volver a activar \"Solo Wi-Fi\" en Cuenta.",
                            Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Requires an active network with internet capability. With Wi-Fi-only on it also needs
     * NOT_METERED, so a metered Wi-Fi network is refused too. If the connectivity queries throw,
     * it answers true and lets downloads proceed.
     */
    boolean networkAllowed() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
            return !wifiOnly(app) || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Throwable ignored) { return true; }
    }

    /**
     * Returns a copy sorted newest first by created. The copy holds the same item objects, so
     * their fields can still change under the caller.
     */
    synchronized List<DownloadItem> list() {
        ArrayList<DownloadItem> copy = new ArrayList<>(items);
        Collections.sort(copy, (a, b) -> Long.compare(b.created, a.created));
        return copy;
    }

    synchronized DownloadItem find(String key) {
        for (DownloadItem item : items) if (item.key.equals(key)) return item;
        return null;
    }

    synchronized DownloadItem findById(String id) {
        for (DownloadItem item : items) if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * Adds the on-disk size of each item's file that exists, whatever its state, so partially
     * downloaded files are included.
     */
    synchronized long usedBytes() {
        long total = 0;
        for (DownloadItem item : items) {
            File file = new File(item.file);
            if (file.isFile()) total += file.length();
        }
        return total;
    }

    /**
     * Prefers app-specific external storage under gxdl and falls back to the internal files
     * directory when external storage is unavailable.
     */
    File directory() {
        File dir = app.getExternalFilesDir("gxdl");
        if (dir == null) dir = new File(app.getFilesDir(), "gxdl");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /**
     * A StatFs failure reports Long.MAX_VALUE, so the free-space checks in run() then never
     * trigger.
     */
    long freeBytes() {
        try { return new StatFs(directory().getPath()).getAvailableBytes(); }
        catch (Throwable ignored) { return Long.MAX_VALUE; }
    }

    /**
     * Unlike DownloadItem.active(), WAITING items are not counted here.
     */
    synchronized int activeCount() {
        int count = 0;
        for (DownloadItem item : items) if (item.state == DownloadItem.DOWNLOADING || item.state == DownloadItem.QUEUED) count++;
        return count;
    }

    /**
     * The percentage covers only DOWNLOADING items' bytes. For example, downloads at 30 of 100 and
     * 50 of 300 give 80*100/400 = 20, so the text reads "2 descargando · 20%", with a queued count
     * added when any exist.
     */
    synchronized String summary() {
        int downloading = 0;
        int queued = 0;
        long done = 0;
        long total = 0;
        for (DownloadItem item : items) {
            if (item.state == DownloadItem.DOWNLOADING) {
                downloading++;
                done += item.done;
                total += item.total;
            } else if (item.state == DownloadItem.QUEUED) queued++;
        }
        int percent = total > 0 ? (int) ((done * 100) / total) : 0;
        return downloading + " descargando" + (queued > 0 ? ", " + queued + " en cola" : "")
                + (total > 0 ? " · " + percent + "%" : "");
    }

    synchronized int overallPercent() {
        long done = 0;
        long total = 0;
        for (DownloadItem item : items) {
            if (item.state == DownloadItem.DOWNLOADING) {
                done += item.done;
                total += item.total;
            }
        }
        return total > 0 ? (int) ((done * 100) / total) : 0;
    }

    /**
     * Sixteen hex characters from 8 random bytes. It is used as the item id and as the file name
     * stem.
     */
    private static String random() {
        StringBuilder builder = new StringBuilder();
        for (byte value : Vault.random(8)) builder.append(String.format("%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Deduplicates by key: an existing item is returned as is, except that FAILED or PAUSED ones
     * are requeued with error and retries cleared. New items get a freshly wrapped 32-byte key and
     * a 16-byte IV. If generating or wrapping them throws, nothing is added and null is returned.
     * Without a store (no signed-in account) it also returns null.
     */
    private synchronized DownloadItem create(String key, String kind, int cid, int eid,
                                             String extension, String title, String subtitle,
                                             String seriesName, JSONObject json, int season,
                                             int episode, String base) {
        if (store == null) return null;
        DownloadItem existing = find(key);
        if (existing != null) {
            if (existing.state == DownloadItem.FAILED || existing.state == DownloadItem.PAUSED) {
                existing.state = DownloadItem.QUEUED;
                existing.error = "";
                existing.retries = 0;
                store.put(existing);
            }
            return existing;
        }
        DownloadItem item = new DownloadItem();
        try {
            byte[] raw = Vault.random(32);
            byte[] iv = Vault.random(16);
            item.wrapped = Vault.wrap(raw);
            item.iv = Base64.encodeToString(iv, Base64.NO_WRAP);
        } catch (Throwable error) { return null; }
        item.id = random();
        item.key = key;
        item.kind = kind;
        item.cid = cid;
        item.eid = eid;
        // The extension must be 2 to 5 ASCII letters or digits, so "mkv" passes while "" falls
        // back to mp4. It later goes into the stream URL and selects the MIME type.
        item.ext = extension.matches("[A-Za-z0-9]{2,5}") ? extension : "mp4";
        item.title = title;
        item.subtitle = subtitle;
        item.seriesName = seriesName;
        item.itemJson = json == null ? "" : json.toString();
        item.season = season;
        item.episode = episode;
        item.state = DownloadItem.QUEUED;
        item.created = System.currentTimeMillis();
        item.updated = item.created;
        // Encrypted output lives at <id>.gxd in the download directory.
        item.file = new File(directory(), item.id + ".gxd").getPath();
        items.add(item);
        store.put(item);
        // Remembers the latest server base. run() reads it later and fails permanently if it was
        // never saved.
        if (base != null && !base.isEmpty()) prefs().edit().putString("base", base).apply();
        // Series use cover and other kinds use stream_icon, each falling back to cover. Only
        // values starting with http start a background fetch.
        String poster = json == null ? "" : json.optString(kind.equals("series") ? "cover" : "stream_icon", json.optString("cover", ""));
        if (poster.startsWith("http")) {
            // Daemon thread, so a slow poster fetch does not keep the process alive. It captures
            // only the id, not the item.
            Thread thread = new Thread(() -> savePoster(item.id, poster), "portada-descarga");
            thread.setDaemon(true);
            thread.start();
        }
        return item;
    }

    File posterFile(String id) {
        return new File(new File(directory(), "portadas"), id + ".jpg");
    }

    /**
     * Only a 200 response is written. Bodies over 3,000,000 bytes are abandoned and the partial
     * file deleted, and any error is swallowed. A successful save fires a structural change so
     * lists can show the poster.
     */
    private void savePoster(String id, String url) {
        HttpURLConnection connection = null;
        try {
            File target = posterFile(id);
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(9000);
            if (connection.getResponseCode() != 200) return;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    total += count;
                    if (total > 3_000_000L) { target.delete(); return; }
                    out.write(buffer, 0, count);
                }
            }
            afterChange(true);
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs at most once per install on API 33+. The asked flag is written before requesting, so a
     * denial is not re-prompted. 4107 is the request code passed back to the activity's permission
     * result.
     */
    static void askNotifications(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT < 33) return;
            SharedPreferences prefs = activity.getSharedPreferences("downloads", 0);
            if (prefs.getBoolean("asked_notifications", false)) return;
            prefs.edit().putBoolean("asked_notifications", true).apply();
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4107);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Items are keyed movie:<stream_id>, so enqueueing the same movie twice returns the existing
     * item. The change event and pump run even when create returns null.
     */
    DownloadItem enqueueMovie(JSONObject movie, String base) {
        int id = movie.optInt("stream_id");
        if (id <= 0) return null;
        DownloadItem item = create("movie:" + id, "movie", id, 0,
                movie.optString("container_extension", "mp4"),
                movie.optString("name", "Película"), "Película", "", movie, 0, 0, base);
        afterChange(true);
        pump();
        return item;
    }

    /**
     * The key is series:<series_id>:<episode id>, and the series JSON is stored rather than the
     * episode's. Subtitle examples: season 2 episode 5 gives "T2 · E5", season 0 episode 5 gives
     * "E5", and neither number gives "Serie".
     */
    DownloadItem enqueueEpisode(JSONObject series, JSONObject episode, String base) {
        int sid = series.optInt("series_id");
        int eid = episode.optInt("id");
        if (sid <= 0 || eid <= 0) return null;
        JSONObject info = episode.optJSONObject("info");
        String extension = info == null ? "mp4" : info.optString("container_extension", "mp4");
        int season = parse(episode.optString("season", "0"));
        int number = parse(episode.optString("episode_num", "0"));
        String subtitle = (season > 0 ? "T" + season : "") + (season > 0 && number > 0 ? " · " : "")
                + (number > 0 ? "E" + number : "");
        DownloadItem item = create("series:" + sid + ":" + eid, "series", sid, eid, extension,
                episode.optString("title", "Episodio"), subtitle.isEmpty() ? "Serie" : subtitle,
                series.optString("name", "Serie"), series, season, number, base);
        afterChange(true);
        pump();
        return item;
    }

    /**
     * Non-numeric or blank text yields 0, which the subtitle logic treats as absent.
     */
    private static int parse(String value) {
        try { return Integer.parseInt(value.trim()); } catch (Exception ignored) { return 0; }
    }

    /**
     * A running item is only flagged, and its worker marks it PAUSED when it stops. Idle items
     * become PAUSED directly. DONE items are left alone.
     */
    void pause(String id) {
        synchronized (this) {
            DownloadItem item = findByIdLocked(id);
            if (item == null || item.state == DownloadItem.DONE) return;
            if (running.contains(id)) stopRequested.add(id);
            else { item.state = DownloadItem.PAUSED; persist(item); }
        }
        afterChange(true);
    }

    /**
     * Clears any pending stop and requeues the item with retries reset. pump() will not start a
     * second worker while the id is still in running.
     */
    void resume(String id) {
        synchronized (this) {
            DownloadItem item = findByIdLocked(id);
            if (item == null || item.state == DownloadItem.DONE) return;
            stopRequested.remove(id);
            item.state = DownloadItem.QUEUED;
            item.error = "";
            item.retries = 0;
            persist(item);
        }
        afterChange(true);
        pump();
    }

    /**
     * Under the lock it drops the item, its playback tokens and its store row, and asks a running
     * worker to stop. It then deletes the file outside the lock.
     */
    void remove(String id) {
        DownloadItem item;
        synchronized (this) {
            item = findByIdLocked(id);
            if (item == null) return;
            items.remove(item);
            if (running.contains(id)) stopRequested.add(id);
            tokens.values().removeIf(entry -> entry.file.getPath().equals(item.file));
            if (store != null) store.delete(id);
        }
        new File(item.file).delete();
        afterChange(true);
    }

    /**
     * Downloading items are only flagged to stop. Queued and waiting ones are paused at once.
     */
    void pauseAllActive() {
        synchronized (this) {
            for (DownloadItem item : items) {
                if (item.state == DownloadItem.DOWNLOADING) stopRequested.add(item.id);
                else if (item.state == DownloadItem.QUEUED || item.state == DownloadItem.WAITING) {
                    item.state = DownloadItem.PAUSED;
                    persist(item);
                }
            }
        }
        afterChange(true);
    }

    /**
     * The caller must hold this object's monitor. It performs the same search as findById without
     * taking the lock again.
     */
    private DownloadItem findByIdLocked(String id) {
        for (DownloadItem item : items) if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * Stamps updated and writes the item through. With no store, the change stays in memory only.
     */
    private void persist(DownloadItem item) {
        item.updated = System.currentTimeMillis();
        if (store != null) store.put(item);
    }

    /**
     * The network is checked before taking the lock. It then fills free slots up to PARALLEL in
     * list order. Items are added to running and marked DOWNLOADING before being submitted, so a
     * concurrent pump cannot start the same item twice.
     */
    void pump() {
        ArrayList<DownloadItem> started = new ArrayList<>();
        boolean networkOk = networkAllowed();
        synchronized (this) {
            for (DownloadItem item : items) {
                // This promotion is not persisted here. An item that is then started is saved as
                // DOWNLOADING.
                if (item.state == DownloadItem.WAITING && networkOk) item.state = DownloadItem.QUEUED;
                if (item.state == DownloadItem.QUEUED && !networkOk) {
                    item.state = DownloadItem.WAITING;
                    persist(item);
                }
            }
            if (networkOk) {
                for (DownloadItem item : items) {
                    // Items started in this pass are already in running.
                    if (running.size() >= PARALLEL) break;
                    if (item.state == DownloadItem.QUEUED && !running.contains(item.id)) {
                        running.add(item.id);
                        item.state = DownloadItem.DOWNLOADING;
                        persist(item);
                        started.add(item);
                    }
                }
            }
        }
        if (!started.isEmpty()) {
            // The foreground service is started whenever this pass started at least one item.
            DownloadService.start(app);
            for (DownloadItem item : started) workers.execute(() -> run(item));
        }
        afterChange(true);
    }

    /**
     * Worker body. It resolves the stream URL, unwraps the key, checks free space, then lets
     * SegmentedDownloader resume from the saved segment state. The result decides the final state:
     * incomplete after low space is FAILED, complete is DONE, and any other incomplete result is
     * PAUSED.
     */
    private void run(DownloadItem item) {
        boolean requeue = false;
        try {
            String base = savedBase();
            if (base.isEmpty()) throw new IllegalStateException("Abre la app conectada a internet una vez para descargar");
            String type = item.kind.equals("series") ? "series" : "movie";
            // Series download by episode id, movies by stream id.
            int id = item.kind.equals("series") ? item.eid : item.cid;
            String url = new Api(app).stream(base, type, id, item.ext);
            byte[] raw = Vault.unwrap(item.wrapped);
            byte[] iv = Base64.decode(item.iv, Base64.NO_WRAP);
            // For example, with 80 MiB free the download fails at once without retry, because
            // IllegalStateException is treated as permanent below.
            if (freeBytes() < MIN_FREE) throw new IllegalStateException("No hay espacio suficiente en el teléfono");
            // One-element arrays let the anonymous listener update values shared with this method.
            final boolean[] lowSpace = new boolean[1];
            final long[] lastDbUpdate = new long[1];
            SegmentedDownloader.Result result = SegmentedDownloader.download(url, new File(item.file),
                    raw, iv, item.segments, new SegmentedDownloader.Listener() {
                        @Override
                        public void onProgress(long done, long total, String segments) {
                            synchronized (DownloadManager.this) {
                                item.done = done;
                                item.total = total;
                                item.retries = 0;
                                if (segments != null) item.segments = segments;
                            }
                            // Flags low space when the bytes still to fetch exceed free space
                            // minus the reserve. For example, with 500 MB left to fetch and 550 MB
                            // free, only 450 MB is usable, so the next stopRequested() poll stops
                            // the download.
                            if (total > 0 && (total - done) > freeBytes() - MIN_FREE) lowSpace[0] = true;
                            long now = System.currentTimeMillis();
                            // Store writes are throttled to one every 2 seconds, while the
                            // in-memory fields update on every callback.
                            if (now - lastDbUpdate[0] > 2000) {
                                lastDbUpdate[0] = now;
                                // An item of an account switched away from is not saved into the new store.
                                synchronized (DownloadManager.this) { if (items.contains(item)) persist(item); }
                            }
                            fireProgress();
                        }

                        // Polled by the downloader. Low space stops the download the same way a
                        // pause or removal does.
                        @Override
                        public boolean stopRequested() {
                            synchronized (DownloadManager.this) {
                                return stopRequested.contains(item.id) || lowSpace[0];
                            }
                        }
                    });
            synchronized (this) {
                item.done = result.done;
                item.total = result.total;
                item.segments = result.segmentsState == null ? "" : result.segmentsState;
                if (lowSpace[0] && !result.complete) {
                    item.state = DownloadItem.FAILED;
                    item.error = "No hay espacio suficiente en el teléfono";
                } else if (result.complete) {
                    item.state = DownloadItem.DONE;
                    item.error = "";
                } else item.state = DownloadItem.PAUSED;
            }
        } catch (Throwable problem) {
            // Falls back to the exception's simple class name when there is no message.
            String message = problem.getMessage() == null ? problem.getClass().getSimpleName() : problem.getMessage();
            // Client errors (4xx) and setup problems are not retried
            boolean permanent = message.startsWith("El servidor respondió 4") || problem instanceof IllegalStateException;
            synchronized (this) {
                // Retries reset on every progress callback, so the limit of 3 counts consecutive
                // failures without progress.
                if (!permanent && item.retries < 3) {
                    item.retries++;
                    item.state = DownloadItem.QUEUED;
                    requeue = true;
                } else {
                    item.state = DownloadItem.FAILED;
                    item.error = message;
                }
            }
        }
        boolean visible;
        synchronized (this) {
            // Releasing the slot first lets the pump() at the end start the next item.
            running.remove(item.id);
            visible = items.contains(item);
            // A stop consumed here turns an item still DOWNLOADING into PAUSED. Items already set
            // to DONE, FAILED or QUEUED keep that state.
            if (stopRequested.remove(item.id) && visible && item.state == DownloadItem.DOWNLOADING) item.state = DownloadItem.PAUSED;
        }
        // Removed items and items from a previous account are not written to the store.
        if (visible) persist(item);
        afterChange(true);
        // The delay grows with each attempt: 5 s, then 10 s, then 15 s after the third retry.
        if (requeue) main.postDelayed(this::pump, 5000L * Math.max(1, item.retries));
        else pump();
    }

    /**
     * Duplicates are ignored. The copy-on-write list lets notification loops run while listeners
     * are added or removed.
     */
    void addListener(Listener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Always posts to the main thread, so listeners run there whichever thread reported the
     * change.
     */
    private void afterChange(boolean structural) {
        main.post(() -> { for (Listener listener : listeners) listener.onChanged(structural); });
    }

    /**
     * Progress events are throttled to at most one per 600 ms across all downloads. Structural
     * events bypass this throttle.
     */
    private void fireProgress() {
        long now = System.currentTimeMillis();
        if (now - lastProgressEvent < 600) return;
        lastProgressEvent = now;
        afterChange(false);
    }

    /**
     * Unknown extensions map to application/octet-stream.
     */
    private static String mime(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "ts": return "video/mp2t";
            case "avi": return "video/x-msvideo";
            case "webm": return "video/webm";
            default: return "application/octet-stream";
        }
    }

    /**
     * Only DONE items whose file still exists get a URL. The server is created lazily and looks
     * tokens up in the shared map. Each call mints a new 32-hex-character token, and earlier URLs
     * stay valid until remove() clears that file's tokens or an account switch clears them all.
     * Any failure returns null.
     */
    synchronized String localUrl(String id) {
        DownloadItem item = findByIdLocked(id);
        if (item == null || item.state != DownloadItem.DONE) return null;
        File file = new File(item.file);
        if (!file.isFile()) return null;
        try {
            if (server == null) server = new LocalMediaServer(tokens::get);
            int port = server.start();
            byte[] key = Vault.unwrap(item.wrapped);
            byte[] iv = Base64.decode(item.iv, Base64.NO_WRAP);
            StringBuilder token = new StringBuilder();
            for (byte value : Vault.random(16)) token.append(String.format("%02x", value & 0xff));
            tokens.put(token.toString(), new LocalMediaServer.Entry(file, key, iv, mime(item.ext)));
            return "http://127.0.0.1:" + port + "/v/" + token;
        } catch (Throwable ignored) { return null; }
    }
}
