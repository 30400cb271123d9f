/*
 * Fills a local platform cache from TMDb in the background: start builds a task list from the
 * movie and series arrays, skipping items whose cached entry is still within its TTL, then runs
 * WORKERS threads that pull tasks through one shared cursor. Each task tries a detail lookup by
 * its stored TMDb id, falls back to a title search, and turns the outcome into a PlatformEntry
 * that is either found (state 1) or unknown (state 0). Entries are buffered and handed to the Sink
 * in batches, with a final flush by whichever thread ends last. Counters shared by all threads cap
 * the number of calls, count finished tasks, and halt work after an auth error or repeated network
 * failures.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Indexador de plataformas. Varios hilos pueblan en segundo plano los datos TMDb del
 * caché local, con filtro suave (salta IDs no válidos y títulos de 1 carácter) y pausa
 * entre llamadas. Resultados y desconocidos (0) se persisten vía el {@link Sink}.
 */
final class PlatformIndexer {
    /**
     * Worker threads share one cursor via getAndIncrement, so each task index is taken by exactly
     * one worker.
     */
    static final int WORKERS = 3;
    /**
     * Consecutive network failures, counted across all workers and reset to zero by any successful
     * task, after which every worker stops.
     */
    static final int OFFLINE_AFTER = 6;
    /**
     * Cap on HTTP requests per run; it is checked only before a worker takes a new task, so calls
     * made inside a task can go slightly past it.
     */
    static final int MAX_CALLS = 2500;
    static final long PACE_MS = 110L;
    /**
     * TTL for found entries: 7 × 86,400,000 ms, which is seven days.
     */
    static final long FRESH_MS = 7L*86400000L;
    /**
     * TTL for unknown (state 0) entries is thirty days, so unmatched titles are retried less often
     * than found ones are refreshed.
     */
    static final long MISS_MS = 30L*86400000L;

    /**
     * get feeds the TTL check in collect, save receives each batch, changed follows every saved
     * batch, and logo receives every parsed platform logo path.
     */
    interface Sink {
        PlatformEntry get(String key);
        void save(List<PlatformEntry> entries);
        void changed();
        void logo(String platform, String path);
    }

    private static final class Task { String kind; int id; String title; int tmdb; int year; long added; }

    private final TmdbClient client;
    private final Sink sink;
    private final long pace;
    /**
     * Live thread count (bootstrap plus workers); the thread that brings it to zero does the final
     * flush and sets finishedAt.
     */
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicInteger done = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger calls = new AtomicInteger();
    private volatile boolean stopped;
    private volatile boolean authFailed;
    private volatile long finishedAt;
    private volatile int total;
    /**
     * Entries waiting to be saved, guarded by their own monitor because workers add to them
     * concurrently.
     */
    private final List<PlatformEntry> pending = new ArrayList<>();

    PlatformIndexer(TmdbClient client, Sink sink) { this(client, sink, PACE_MS); }
    PlatformIndexer(TmdbClient client, Sink sink, long paceMs) { this.client = client; this.sink = sink; this.pace = paceMs; }

    boolean running() { return active.get() > 0; }
    long finishedAt() { return finishedAt; }
    boolean authFailed() { return authFailed; }
    int done() { return done.get(); }
    int total() { return total; }

    void stop() { stopped = true; }

    void start(JSONArray movies, JSONArray series) {
        // Incrementing before the bootstrap starts, and before each worker starts, keeps the count
        // above zero until every thread is done, so running() is true at once and the final flush
        // happens exactly once.
        active.incrementAndGet();
        Thread bootstrap = new Thread(() -> {
            try {
                List<Task> tasks = build(movies, series);
                total = tasks.size();
                // With no tasks, a stop request or no client, no workers start and the bootstrap's
                // finally block flushes and stamps finishedAt.
                if (tasks.isEmpty() || stopped || client == null) return;
                AtomicInteger cursor = new AtomicInteger();
                for (int i = 0; i < WORKERS; i++) {
                    active.incrementAndGet();
                    Thread worker = new Thread(() -> {
                        try { work(tasks, cursor); }
                        finally {
                            if (active.decrementAndGet() == 0) { flush(); finishedAt = System.currentTimeMillis(); }
                        }
                    }, "plataformas-" + i);
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (Throwable ignored) {
            } finally {
                if (active.decrementAndGet() == 0) { flush(); finishedAt = System.currentTimeMillis(); }
            }
        }, "plataformas-inicio");
        bootstrap.setDaemon(true);
        bootstrap.start();
    }

    /** Crea las tareas: filtro suave + TTL. Orden: primero lo recién agregado. */
    private List<Task> build(JSONArray movies, JSONArray series) {
        ArrayList<Task> tasks = new ArrayList<>();
        long now = System.currentTimeMillis();
        collect(tasks, movies, "movie", "stream_id", now);
        collect(tasks, series, "series", "series_id", now);
        // Newest first by added; items whose added value does not parse get 0 and go last.
        Collections.sort(tasks, (a, b) -> Long.compare(b.added, a.added));
        return tasks;
    }

    private void collect(List<Task> tasks, JSONArray arr, String kind, String idKey, long now) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            int id = item.optInt(idKey);
            if (id <= 0) continue; // sin ID válido
            // Key format kind:id, e.g. "movie:42", matches entry.key built in process, so a saved
            // result suppresses its own re-query.
            PlatformEntry old = sink.get(kind + ":" + id);
            if (old != null) {
                // Example: a found entry checked 8 days ago exceeds 7 days and is queued again; an
                // unknown entry checked 8 days ago is skipped until 30 days pass.
                long ttl = old.state == 1 ? FRESH_MS : MISS_MS;
                if (now - old.checked < ttl) continue;
            }
            Task task = new Task();
            task.kind = kind;
            task.id = id;
            task.title = item.optString("name", "");
            // Missing, non-numeric or non-positive ids become 0, which makes process go straight
            // to a title search.
            task.tmdb = numeric(item.optString("tmdb", item.optString("tmdb_id", "")));
            task.year = TmdbLogic.extractYear(task.title, item.optString("year", ""),
                    item.optString("releaseDate", ""), item.optString("releasedate", ""),
                    item.optString("release_date", ""));
            task.added = numericLong(item.optString("added", item.optString("last_modified", "0")));
            tasks.add(task);
        }
    }

    /**
     * Examples: " 123 " gives 123, "-5" gives 0, "abc" gives 0.
     */
    private static int numeric(String value) { try { int n = Integer.parseInt(value.trim()); return n > 0 ? n : 0; } catch (Exception e) { return 0; } }
    private static long numericLong(String value) { try { return Long.parseLong(value.trim()); } catch (Exception e) { return 0L; } }

    private void work(List<Task> tasks, AtomicInteger cursor) {
        while (!stopped) {
            int index = cursor.getAndIncrement();
            if (index >= tasks.size() || calls.get() >= MAX_CALLS) break;
            Task task = tasks.get(index);
            PlatformEntry entry = null;
            // At most two attempts, and only a rate limit leads to a second one, after sleeping
            // the seconds the client reports; an auth error stops every worker, a network error
            // counts toward OFFLINE_AFTER and drops the task, any other exception drops it too.
            for (int attempt = 0; attempt < 2 && entry == null && !stopped; attempt++) {
                try {
                    entry = process(task);
                    failures.set(0);
                } catch (TmdbClient.RateLimited rate) {
                    sleep(rate.seconds * 1000L);
                } catch (TmdbClient.AuthError auth) {
                    authFailed = true; stopped = true;
                } catch (TmdbClient.NetworkError net) {
                    if (failures.incrementAndGet() >= OFFLINE_AFTER) stopped = true;
                    break;
                } catch (Exception other) {
                    break;
                }
            }
            // Counted for every task taken, even when no entry came out; such tasks get no new
            // checked time.
            done.incrementAndGet();
            if (entry != null) add(entry);
            // Pause after every task whatever the outcome, spacing each worker's requests.
            sleep(pace);
        }
    }

    private PlatformEntry process(Task task) throws Exception {
        boolean tv = task.kind.equals("series");
        int id = task.tmdb;
        JSONObject detail = null;
        // A detail call is made only when a positive TMDb id is known; a null response also leads
        // to the title search.
        if (id > 0) detail = detail(tv, id);
        if (detail == null) {
            int found = search(tv, task.title, task.year);
            if (found > 0) { id = found; detail = detail(tv, id); }
        }
        PlatformEntry entry = new PlatformEntry();
        entry.key = task.kind + ":" + task.id;
        entry.kind = task.kind;
        entry.id = task.id;
        entry.checked = System.currentTimeMillis();
        // No match still produces an entry, so the MISS_MS TTL keeps the title out of the next 30
        // days of runs.
        if (detail == null) { entry.state = 0; entry.region = "EC+US"; return entry; }
        TmdbLogic.Parsed parsed = TmdbLogic.parse(detail, tv);
        entry.state = 1;
        entry.tmdbId = id;
        entry.platforms = parsed.platforms;
        entry.originals = parsed.originals;
        entry.region = parsed.region;
        entry.cast = parsed.cast;
        // Logos reach the sink as soon as they are parsed, before the entry itself is batched and
        // saved.
        for (Map.Entry<String, String> logo : parsed.logos.entrySet()) {
            sink.logo(logo.getKey(), logo.getValue());
        }
        return entry;
    }

    private JSONObject detail(boolean tv, int id) throws Exception {
        // Counted before the request, so failed calls also count toward MAX_CALLS.
        calls.incrementAndGet();
        return client.get((tv ? "/tv/" : "/movie/") + id,
                "append_to_response", "watch/providers,credits", "language", "es-ES");
    }

    private int search(boolean tv, String title, int year) throws Exception {
        String query = TmdbLogic.cleanTitle(title);
        // A cleaned title shorter than two characters returns 0 without any request.
        if (query.length() < 2) return 0; // anti falso positivo: títulos de 1 carácter
        String endpoint = tv ? "/search/tv" : "/search/movie";
        calls.incrementAndGet();
        JSONObject response = year > 0
                ? client.get(endpoint, "query", query, "language", "es-ES",
                "include_adult", "false", tv ? "first_air_date_year" : "year", String.valueOf(year))
                : client.get(endpoint, "query", query, "language", "es-ES", "include_adult", "false");
        int pick = response == null ? 0 : TmdbLogic.pickResult(response.optJSONArray("results"), query, year, !tv);
        // When the year-filtered search picks nothing, one unfiltered search follows, so a search
        // can cost two calls.
        if (pick == 0 && year > 0) {
            calls.incrementAndGet();
            response = client.get(endpoint, "query", query, "language", "es-ES", "include_adult", "false");
            if (response != null) pick = TmdbLogic.pickResult(response.optJSONArray("results"), query, year, !tv);
        }
        return pick;
    }

    private void add(PlatformEntry entry) {
        List<PlatformEntry> batch = null;
        // At 20 entries the list is copied and cleared under the lock, and saving happens outside
        // it so other workers are not blocked during the database write.
        synchronized (pending) {
            pending.add(entry);
            if (pending.size() >= 20) { batch = new ArrayList<>(pending); pending.clear(); }
        }
        if (batch != null) { sink.save(batch); sink.changed(); }
    }

    private void flush() {
        List<PlatformEntry> batch;
        // Saves the remainder below the batch size of 20; an empty remainder triggers no save or
        // change notice.
        synchronized (pending) { batch = new ArrayList<>(pending); pending.clear(); }
        if (!batch.isEmpty()) { sink.save(batch); sink.changed(); }
    }

    /**
     * Restores the interrupt flag instead of losing it; the caller's loop keeps going.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
