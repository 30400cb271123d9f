/*
 * Builds a match panel of horizontally scrolling cards inside a host LinearLayout. The data comes
 * from a JSON match guide fetched on a background thread; when the guide fails or lists no
 * matches, per-league scoreboard requests to ESPN run in parallel as a fallback. show() is the
 * entry point: it appends a box, draws cached data or a loading skeleton, and posts the fetched
 * result back through a main-looper Handler. That Handler updates the shared static cache, its
 * timestamp, the loading flag and the weak references to the box waiting for data. fill() lays out
 * one card per match through card(), which uses side(), photo() and logo(), and starts an
 * auto-scrolling carousel when there is room to scroll.
 */
package com.caltevik.mobile;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RP Sports — carrusel de partidos con logos de ESPN y carátulas por equipo.
 * Usa la guía de partidos propia y, si no trae partidos, site.api.espn.com
 * (ligas, selecciones y Eliminatorias) como respaldo.
 *
 * <p>La carátula de cada partido es POR EQUIPO (FOTOS + id de equipo + ".png"),
 * no por código de evento.</p>
 */
final class RpSports {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private RpSports() {}

    static final int BLUE = 0xFF100AF0;
    static final int GOLD = 0xFFF5C542;
    static final int NAVY = 0xFF0C0F5A;
    static final int NAVY2 = 0xFF1B1F7A;

    /**
     * Scoreboard API base; espn() appends a LIGAS slug plus "/scoreboard?dates=" and the day as
     * yyyyMMdd.
     */
    static final String ESPN = "https://site.api.espn.com/apis/site/v2/sports/soccer/";
    /**
     * Base for per-team artwork; photo() appends a numeric team id, or a name slug, plus ".png".
     */
    static final String FOTOS = "https://api.example/api/ima_jgdrs/";
    /**
     * Guide endpoint read by download(); its body is accepted only if it parses to a JSON object
     * holding a matches array.
     */
    static final String URL_GUIA = "https://api.example/api/sports_guide.php";
    /**
     * Cache lifetime: 180000 ms is three minutes, during which show() redraws from cache without
     * starting a download.
     */
    static final long CACHE_MS = 180000L;
    /**
     * Last non-null result from either source, with the wall-clock time it was stored; a failed
     * refresh leaves both unchanged.
     */
    private static JSONObject cache;
    private static long cacheAt;
    /**
     * True while a background fetch is in flight, so a second show() call registers its box
     * instead of starting another thread.
     */
    private static boolean loading;
    /**
     * Newest box and activity waiting for data; each show() overwrites both, so only the most
     * recent box receives a pending result, and the weak references let a destroyed activity be
     * collected.
     */
    private static WeakReference<LinearLayout> pending;
    private static WeakReference<android.app.Activity> pendingAct;
    /**
     * Main-looper handler used both to deliver fetch results and to drive the carousel ticker.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Upper bound on cards in the carousel row, counted across both passes of fill().
     */
    static final int MAX_CARDS = 24;
    /**
     * Delay between carousel steps, 3.5 s.
     */
    static final long STEP_MS = 3500L;
    /**
     * The single active carousel runnable and the time before which it must not scroll; being
     * static, a new carousel replaces the previous one.
     */
    private static Runnable ticker;
    private static long pausedUntil;

    /**
     * Each row is slug, display label and comma-separated channel names, which may be empty. Row
     * order is also the last tie-break in the espn() sort, earlier rows first.
     */
    static final String[][] LIGAS = {
        {"ecu.1", "LigaPro", "Zapping,Teleamazonas,Ecuavisa,GolTV,DSports"},
        {"fifa.friendly", "Amistoso FIFA", ""},
        {"uefa.nations", "Nations League", "ESPN,DSports"},
        {"concacaf.nations.league", "Nations League", "ESPN,DSports"},
        {"mex.1", "Liga MX", "ViX"},
        {"esp.1", "LaLiga", "DSports,DGO"},
        {"ita.1", "Serie A", "ESPN,DSports"},
        {"eng.1", "Premier League", "ESPN,DSports,DGO"},
        {"fra.1", "Ligue 1", "ESPN,DSports"},
        {"ger.1", "Bundesliga", "ESPN,DSports"},
        {"por.1", "Primeira Liga", "ESPN,DSports"},
        {"usa.1", "MLS", "Apple TV"},
        {"col.1", "Primera A", "DSports,Win"},
        {"bra.1", "Brasileirão", "DSports,Fanatiz"},
        {"arg.1", "Liga Profesional", "ESPN,DSports,TNT"},
        {"ksa.1", "Saudi Pro League", ""},
        {"uefa.champions", "Champions League", "ESPN,DSports,DGO"},
        {"uefa.europa", "Europa League", "ESPN,DSports,DGO"},
        {"uefa.europa.conf", "Conference League", "ESPN,DSports"},
        {"conmebol.libertadores", "Libertadores", "ESPN,DSports,DGO"},
        {"conmebol.sudamericana", "Sudamericana", "ESPN,DSports,DGO"},
        {"conmebol.america", "Copa América", "DSports,Teleamazonas,DGO"},
        {"uefa.euro", "Eurocopa", "ESPN,DSports"},
        {"fifa.world", "Mundial", "Teleamazonas,Ecuavisa,DSports"},
        {"fifa.cwc", "Mundial de Clubes", "DSports,DGO,Disney+ Premium"},
        {"fifa.worldq.conmebol", "Eliminatorias CONMEBOL", "ECDF,Zapping,Teleamazonas"},
        {"fifa.worldq.uefa", "Eliminatorias UEFA", "ESPN,DSports"},
        {"fifa.worldq.concacaf", "Eliminatorias Concacaf", "ESPN,DSports"}
    };

    /**
     * National-team competitions; their scoreboard requests add language and region parameters.
     */
    static final HashSet<String> SELECCIONES = new HashSet<String>(Arrays.asList(
        "fifa.friendly", "uefa.nations", "concacaf.nations.league", "conmebol.america",
        "uefa.euro", "fifa.world",
        "fifa.worldq.conmebol", "fifa.worldq.uefa", "fifa.worldq.concacaf"));

    // Amistosos FIFA: solo se muestran si alguno de los equipos es de esta lista
    // (LATAM, Centroamérica y el Caribe, Norteamérica y Europa).
    static final HashSet<String> REGION = new HashSet<String>(Arrays.asList((
        "ARG BOL BRA CHI COL ECU PAR PER URU VEN "
      + "BLZ CRC SLV GUA HON NCA PAN "
      + "CAN MEX USA "
      + "AIA ATG ARU ABW BAH BHS BRB BER BMU BOE VGB BVI CAY CYM CUB CUW CUR DMA DOM "
      + "GUF GRN GLP GDL GUY HAI HTI JAM MTQ MSR PUR PRI SKN KNA LCA SMN VIN SXM SMA SUR TRI TTO TCA VIR USVI "
      + "ALB AND ARM AUT AZE BLR BEL BIH BUL CRO CYP CZE DEN ENG EST FRO FIN FRA "
      + "GEO GER GIB GRE HUN ISL ISR ITA KAZ KVX KOS LVA LAT LIE LTU LUX MLT MDA "
      + "MNE NED MKD NIR NOR POL POR IRL ROU RUS SMR SCO SRB SVK SVN ESP SWE SUI "
      + "TUR UKR WAL ALE GAL ROM UCR").split(" ")));

    // ───────── API pública ─────────

    static void show(android.app.Activity act, LinearLayout host) {
        // Without an activity or host nothing is drawn.
        if (act == null || host == null) return;
        try {
            // A new box is appended to host on every call; boxes from earlier calls stay in place.
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.setMargins(0, 0, 0, dp(act, 14));
            host.addView(box, bp);
            long now = System.currentTimeMillis();
            // Fresh cache, for example stored 100000 ms ago (under CACHE_MS), is drawn and no
            // fetch starts.
            if (cache != null && now - cacheAt < CACHE_MS) {
                fill(act, box, cache);
                return;
            }
            // Stale data is shown at once while a refresh runs; with no cache at all, two
            // placeholder cards are drawn instead.
            if (cache != null) fill(act, box, cache);
            else skeleton(act, box);
            pending = new WeakReference<LinearLayout>(box);
            pendingAct = new WeakReference<android.app.Activity>(act);
            // A fetch already running will deliver to the references just set, so this call only
            // needed to register its box.
            if (loading) return;
            loading = true;
            Thread t = new Thread(() -> {
                // Runs on the worker thread: the guide first, and the scoreboard fallback only
                // when the guide gave null or an empty matches array.
                JSONObject data = download();
                if (data == null || data.optJSONArray("matches") == null
                        || data.optJSONArray("matches").length() == 0) {
                    // If the fallback also yields nothing, data keeps the guide's value, which may
                    // be null or an object with an empty array that fill() shows as no matches.
                    JSONObject espn = espn();
                    if (espn != null) data = espn;       // respaldo: ESPN directo
                }
                final JSONObject result = data;
                // Back on the main thread, the shared statics are updated and the waiting box is
                // redrawn.
                ui.post(() -> {
                    loading = false;
                    // A null result keeps the older cache and timestamp, so a later show() still
                    // sees stale data and tries again.
                    if (result != null) {
                        cache = result;
                        cacheAt = System.currentTimeMillis();
                    }
                    LinearLayout target = pending == null ? null : pending.get();
                    android.app.Activity a = pendingAct == null ? null : pendingAct.get();
                    // The result is not drawn if the box was collected or detached or the activity
                    // is finishing; the cache is already updated for the next call.
                    if (target == null || a == null || a.isFinishing() || target.getParent() == null) return;
                    // With no cache at all the skeleton is replaced by an error message.
                    if (cache != null) fill(a, target, cache);
                    else empty(a, target, "No se pudo cargar la guía deportiva");
                });
            }, "rp-deportes");
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {}
    }

    // ───────── carrusel ─────────

    /** Desplaza solo el carrusel de DEPORTES, lento, en bucle, sin tocar la pantalla. */
    private static void carousel(HorizontalScrollView hs, int step) {
        // Only one carousel runs at a time; the previous ticker is removed before the new one is
        // posted.
        if (ticker != null) ui.removeCallbacks(ticker);
        // Every touch moves pausedUntil to six seconds after that touch.
        hs.setOnTouchListener((v, e) -> {
            pausedUntil = System.currentTimeMillis() + 6000L;   // respeta al toque
            return false;                                       // no consume el evento
        });
        // The runnable holds the view weakly, so a queued post does not keep a removed panel
        // alive.
        final WeakReference<HorizontalScrollView> ref = new WeakReference<HorizontalScrollView>(hs);
        ticker = new Runnable() {
            public void run() {
                HorizontalScrollView h = ref.get();
                if (h == null || !h.isAttachedToWindow()) {
                    // The static is cleared only if it still points at this runnable, so a newer
                    // carousel is left running.
                    if (ticker == this) ticker = null;
                    return;                                      // sale del panel → se cae solo
                }
                if (System.currentTimeMillis() >= pausedUntil && h.isShown()
                        && h.getChildCount() > 0) {
                    // max is how far the row can scroll: a 2000 px row in a 1080 px view gives
                    // 920, and 0 or less means nothing to scroll.
                    int max = h.getChildAt(0).getWidth() - h.getWidth();
                    int now = h.getScrollX();
                    // The next target is one card past the nearest card edge: with step 519 and
                    // scrollX 600, (600 + 259) / 519 is 1, so the target is 2 * 519 = 1038, capped
                    // at max.
                    if (max > 0) {
                        // Being within 4 px of max counts as having reached the end.
                        if (now >= max - 4) h.smoothScrollTo(0, 0);          // vuelve al inicio
                        else h.smoothScrollTo(Math.min(((now + step / 2) / step + 1) * step, max), 0);
                    }
                }
                // Re-posts itself every STEP_MS even while paused or hidden; it stops only once
                // the view is gone or detached.
                ui.postDelayed(this, STEP_MS);
            }
        };
        ui.postDelayed(ticker, STEP_MS);
    }

    // ───────── descarga propia ─────────

    private static JSONObject download() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(URL_GUIA).openConnection();
            // Waits of 8 s to connect and 10 s per read bound how long the worker thread can hang
            // on this request.
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
            // Error responses are read from the error stream too; if that body is not a guide with
            // a matches array, the parse or the final check returns null.
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            // No stream to read yields null, which sends show() to the fallback.
            if (in == null) return null;
            // Reads until end of stream or until at least 600000 bytes are buffered; a body cut at
            // that point normally fails to parse and ends in null.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < 600000) bo.write(buf, 0, n);
            in.close();
            String s = bo.toString("UTF-8").trim();
            // Anything before the first '{' is skipped, so leading text does not break the parse;
            // no brace at all gives null.
            int i = s.indexOf('{');
            if (i < 0) return null;
            JSONObject o = new JSONObject(s.substring(i));
            // Only an object with a matches array is accepted, though that array may be empty.
            return o.optJSONArray("matches") != null ? o : null;
        } catch (Throwable t) {
            return null;
        } finally {
            // Disconnect runs on every path, including the early returns.
            if (c != null) c.disconnect();
        }
    }

    // ───────── UI ─────────

    private static void fill(android.app.Activity act, LinearLayout box, JSONObject data) {
        try {
            // Clears the skeleton or an earlier render, so fill() can be applied again to the same
            // box.
            box.removeAllViews();
            JSONArray arr = data.optJSONArray("matches");
            if (arr == null || arr.length() == 0) {
                empty(act, box, "Hoy no hay partidos programados");
                return;
            }
            // dateLabel comes from the guide, or from espn(), which formats the device's current
            // date.
            header(act, box, data.optString("dateLabel", ""));
            HorizontalScrollView hs = new HorizontalScrollView(act);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(act);
            hs.addView(row);
            box.addView(hs, new LinearLayout.LayoutParams(-1, -2));
            int screenW = act.getResources().getDisplayMetrics().widthPixels;
            int gap = dp(act, 10);
            // Two cards per screen after 24 dp of side room and one gap: at 1080 px and density 3,
            // (1080 - 72 - 30) / 2 = 489 px per card.
            int cardW = (screenW - dp(act, 24) - gap) / 2;   // dos tarjetas por pantalla
            int n = 0;
            // En vivo/programados primero; los finalizados, al final.
            for (int pass = 0; pass < 2 && n < MAX_CARDS; pass++) {
                for (int i = 0; i < arr.length() && n < MAX_CARDS; i++) {
                    JSONObject m = arr.optJSONObject(i);
                    // Pass 0 keeps each non-final match and pass 1 only the finals; the comparison
                    // is true, so the entry is skipped, exactly when pass 0 meets a final or pass
                    // 1 meets anything else. Null or non-object entries are skipped in both
                    // passes.
                    if (m == null || (pass == 0) == "final".equals(m.optString("state"))) continue;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, -2);
                    lp.setMargins(0, 0, gap, 0);
                    row.addView(card(act, m), lp);
                    n++;
                }
            }
            // The box is made visible whether it ends up with cards or with the message.
            box.setVisibility(View.VISIBLE);
            // n stays 0 only when no entry is a JSON object. With three or more cards the carousel
            // advances by one card plus its gap, 519 px in the example above.
            if (n == 0) empty(act, box, "Hoy no hay partidos programados");
            else if (n > 2) carousel(hs, cardW + gap);       // solo con qué deslizar
        } catch (Throwable ignored) {
            // Any exception while building cards replaces the partial panel with an error message.
            empty(act, box, "No se pudo cargar la guía deportiva");
        }
    }

    private static void header(android.app.Activity act, LinearLayout box, String date) {
        LinearLayout h = new LinearLayout(act);
        h.setGravity(Gravity.CENTER_VERTICAL);
        // The title takes weight 1, so the date, when given, is pushed to the right end of the
        // row.
        h.addView(text(act, "Guía deportiva", 19, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (date != null && date.length() > 0)
            h.addView(text(act, date, 12, 0xFFB9C2D6, false));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(dp(act, 2), 0, dp(act, 2), dp(act, 8));
        box.addView(h, p);
    }

    /**
     * Placeholder cards use the same width formula as fill(), so they line up with the cards that
     * replace them.
     */
    private static void skeleton(android.app.Activity act, LinearLayout box) {
        box.removeAllViews();
        box.setVisibility(View.VISIBLE);
        header(act, box, "");
        LinearLayout row = new LinearLayout(act);
        int screenW = act.getResources().getDisplayMetrics().widthPixels;
        int gap = dp(act, 10);
        int cardW = (screenW - dp(act, 24) - gap) / 2;
        for (int i = 0; i < 2; i++) {
            TextView ph = text(act, "Cargando…", 11, 0xFF8E98B3, false);
            ph.setGravity(Gravity.CENTER);
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF131C52, 0xFF0B1238});
            g.setCornerRadius(dp(act, 12));
            // Math.max keeps the border at least 1 px should 1 dp round down to 0.
            g.setStroke(Math.max(1, dp(act, 1)), 0x66100AF0);
            ph.setBackground(g);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, dp(act, 150));
            lp.setMargins(0, 0, gap, 0);
            row.addView(ph, lp);
        }
        box.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Replaces the box content with the header and a 72 dp message card; used for no matches, no
     * data and render failures.
     */
    private static void empty(android.app.Activity act, LinearLayout box, String msg) {
        box.removeAllViews();
        box.setVisibility(View.VISIBLE);
        header(act, box, "");
        TextView t = text(act, msg, 13, 0xFFB9C2D6, false);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF131C52, 0xFF0B1238});
        g.setCornerRadius(dp(act, 12));
        g.setStroke(Math.max(1, dp(act, 1)), 0x66100AF0);
        t.setBackground(g);
        box.addView(t, new LinearLayout.LayoutParams(-1, dp(act, 72)));
    }

    // ───────── ESPN directo ─────────

    private static JSONObject espn() {
        try {
            // Today on the device clock as yyyyMMdd, sent as the dates parameter.
            String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            final ArrayList<JSONObject> all = new ArrayList<JSONObject>();
            final HashMap<String, Integer> ligaIdx = new HashMap<String, Integer>();
            // Up to six league requests run at once; each worker appends its parsed matches to the
            // shared list under a lock.
            ExecutorService pool = Executors.newFixedThreadPool(6);
            for (int i = 0; i < LIGAS.length; i++) {
                final String[] l = LIGAS[i];
                // Remembers each slug's row index for the sort's last tie-break.
                ligaIdx.put(l[0], i);
                pool.execute(() -> {
                    try {
                        // National-team competitions also request Spanish and a region.
                        String url = ESPN + l[0] + "/scoreboard?dates=" + date
                                + (SELECCIONES.contains(l[0]) ? "&lang=es&region=us" : "");
                        String raw = get(url, 6000);
                        // A failed or non-200 request leaves that league out without affecting the
                        // others.
                        if (raw == null) return;
                        ArrayList<JSONObject> part = parseEspn(new JSONObject(raw), l);
                        synchronized (all) { all.addAll(part); }
                    } catch (Throwable ignored) {}
                });
            }
            // Waits at most 14 s for all leagues; shutdownNow then interrupts stragglers, whose
            // matches are absent from the result.
            pool.shutdown();
            pool.awaitTermination(14, TimeUnit.SECONDS);
            pool.shutdownNow();
            // No match from any league gives null, so show() keeps the guide's value or the older
            // cache.
            if (all.isEmpty()) return null;
            // Order: live, then upcoming, then final; within a state by kickoff time; then by
            // LIGAS row, unknown slugs counting as 99. Two upcoming matches at the same time in
            // ita.1 (row 6) and eng.1 (row 7) put the ita.1 match first.
            Collections.sort(all, (a, b) -> {
                int sa = rank(a.optString("state")), sb = rank(b.optString("state"));
                if (sa != sb) return sa - sb;
                long ta = a.optLong("_ts"), tb = b.optLong("_ts");
                if (ta != tb) return ta < tb ? -1 : 1;
                Integer ia = ligaIdx.get(a.optString("_slug"));
                Integer ib = ligaIdx.get(b.optString("_slug"));
                return (ia == null ? 99 : ia) - (ib == null ? 99 : ib);
            });
            JSONArray arr = new JSONArray();
            for (JSONObject m : all) arr.put(m);
            JSONObject out = new JSONObject();
            // Same shape as the guide, with dateLabel and matches, plus a source marker; the
            // Spanish day label comes from the device clock.
            out.put("dateLabel", new SimpleDateFormat("EEE dd MMM", new Locale("es", "EC")).format(new Date()));
            out.put("source", "espn-app");
            out.put("matches", arr);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sort key for states: live 0, final 2, and anything else, upcoming or unknown, 1.
     */
    private static int rank(String s) {
        return "live".equals(s) ? 0 : "final".equals(s) ? 2 : 1;
    }

    private static ArrayList<JSONObject> parseEspn(JSONObject root, String[] l) throws Exception {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        // A response without events yields an empty list rather than an error.
        JSONArray events = root.optJSONArray("events");
        if (events == null) return list;
        // League logo is the first logo of the first league, or empty, which logo() later turns
        // into no image.
        String lgLogo = "";
        JSONArray lgs = root.optJSONArray("leagues");
        if (lgs != null && lgs.length() > 0) {
            JSONArray lo = lgs.getJSONObject(0).optJSONArray("logos");
            if (lo != null && lo.length() > 0) lgLogo = lo.getJSONObject(0).optString("href", "");
        }
        // Kickoff is parsed as UTC at minute precision and shown as HH:mm in the device's time
        // zone.
        SimpleDateFormat srcFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        srcFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        for (int i = 0; i < events.length(); i++) {
            JSONObject ev = events.getJSONObject(i);
            JSONArray comps = ev.optJSONArray("competitions");
            if (comps == null || comps.length() == 0) continue;
            // Only the first competition of each event is used.
            JSONObject c = comps.getJSONObject(0);
            JSONArray cp = c.optJSONArray("competitors");
            JSONObject home = null, away = null;
            for (int k = 0; cp != null && k < cp.length(); k++) {
                JSONObject t = cp.getJSONObject(k);
                if ("home".equals(t.optString("homeAway"))) home = t;
                else if ("away".equals(t.optString("homeAway"))) away = t;
            }
            // Events missing a home or away competitor, or its team object, are dropped.
            if (home == null || away == null) continue;
            JSONObject h = home.optJSONObject("team"), a = away.optJSONObject("team");
            if (h == null || a == null) continue;
            // Friendlies are kept only when at least one of the two teams passes inRegion().
            if ("fifa.friendly".equals(l[0]) && !(inRegion(h) || inRegion(a))) continue;
            // Event date, falling back to the competition date, then to empty.
            String raw = ev.optString("date", c.optString("date", ""));
            long ts = 0;
            String hora = "";
            try {
                // Seconds are stripped to fit the pattern, so a time ending 19:30:00Z becomes
                // 19:30Z, and one without seconds is left as is. On a parse failure ts stays 0 and
                // hora stays empty.
                Date d = srcFmt.parse(raw.replaceAll("(:\\d\\d):\\d\\dZ$", "$1Z"));
                if (d != null) { ts = d.getTime(); hora = timeFmt.format(d); }
            } catch (Throwable ignored) {}
            JSONObject st = c.optJSONObject("status");
            JSONObject ty = st != null ? st.optJSONObject("type") : null;
            String espnState = ty != null ? ty.optString("state", "pre") : "pre";
            boolean completed = ty != null && ty.optBoolean("completed", false);
            // API states map as in → live and post → final, and anything else, including pre, →
            // upcoming.
            String state = "in".equals(espnState) ? "live" : "post".equals(espnState) ? "final" : "upcoming";
            // Corrections apply only with a known time: kickoff more than 60 s ahead forces
            // upcoming, and a final not marked completed within 100 minutes (6,000,000 ms) of
            // kickoff is shown as live.
            if (ts > 0) {
                if (ts > now + 60000) state = "upcoming";
                else if ("final".equals(state) && !completed && now - ts < 100 * 60 * 1000) state = "live";
            }
            String score = "";
            // A score is built only for live or final matches where both sides carry one, giving
            // for example "2 - 1".
            if (!"upcoming".equals(state) && home.has("score") && away.has("score"))
                score = home.optString("score") + " - " + away.optString("score");
            JSONObject m = new JSONObject();
            m.put("league", l[1]);
            m.put("leagueLogo", lgLogo);
            // Short display name preferred, full name as fallback, empty if neither.
            m.put("home", h.optString("shortDisplayName", h.optString("displayName", "")));
            m.put("homeLogo", h.optString("logo", ""));
            m.put("homeId", h.optString("id", ""));
            m.put("away", a.optString("shortDisplayName", a.optString("displayName", "")));
            m.put("awayLogo", a.optString("logo", ""));
            m.put("awayId", a.optString("id", ""));
            m.put("time", hora);
            m.put("state", state);
            m.put("score", score);
            // Channels come from the LIGAS row rather than the response; each comma-separated name
            // becomes {n: name, l: ""}, and the empty l means card() draws no channel logo. An
            // empty third column gives an empty array.
            JSONArray ch = new JSONArray();
            if (l[2].length() > 0)
                for (String x : l[2].split(",")) ch.put(new JSONObject().put("n", x).put("l", ""));
            m.put("channels", ch);
            // _ts and _slug serve as sort keys in espn(); card() does not read them.
            m.put("_ts", ts);
            m.put("_slug", l[0]);
            list.add(m);
        }
        return list;
    }

    private static boolean inRegion(JSONObject team) {
        // Abbreviation match first, case-insensitive, for example "ecu" → ECU.
        String ab = team.optString("abbreviation", "").toUpperCase(Locale.ROOT);
        if (REGION.contains(ab)) return true;
        // Otherwise a country code from the logo path, for example /countries/500/ecu.png gives
        // ECU; no match means false.
        Matcher mm = Pattern
                .compile("/countries/\\d+/([a-z]+)\\.png", Pattern.CASE_INSENSITIVE)
                .matcher(team.optString("logo", ""));
        return mm.find() && REGION.contains(mm.group(1).toUpperCase(Locale.ROOT));
    }

    private static String get(String url, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) "
                    + "AppleWebKit/537.36 Chrome/124.0 Mobile Safari/537.36");
            // Any status other than 200 gives null.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            // Reads until end of stream or at least 2000000 bytes; a truncated body fails later in
            // the JSONObject constructor and that league is skipped.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && bo.size() < 2000000) bo.write(buf, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ───────── partido: carátula por equipo ─────────

    private static View card(android.app.Activity act, JSONObject m) {
        // The card is built top to bottom: a league bar with a status badge, a green field with
        // both teams, then a channel footer.
        String st = m.optString("state");
        boolean live = "live".equals(st), fin = "final".equals(st);
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(NAVY);
        bg.setCornerRadius(dp(act, 12));
        card.setBackground(bg);
        // Clipping to the rounded background keeps the field's square corners inside the card.
        card.setClipToOutline(true);

        // cabecera: logo de la liga + liga + estado
        LinearLayout topBar = new LinearLayout(act);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(act, 9), dp(act, 7), dp(act, 8), dp(act, 7));
        // Null when the league logo URL is empty or not http(s), and the bar then starts with the
        // name.
        ImageView llogo = logo(act, m.optString("leagueLogo"), 18);
        if (llogo != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(act, 18), dp(act, 18));
            lp.setMargins(0, 0, dp(act, 6), 0);
            topBar.addView(llogo, lp);
        }
        TextView lname = text(act, m.optString("league", "").toUpperCase(), 10, GOLD, true);
        lname.setSingleLine(true);
        lname.setEllipsize(TextUtils.TruncateAt.END);
        topBar.addView(lname, new LinearLayout.LayoutParams(0, -2, 1));
        // The badge is the live label on red, FIN for finals, or otherwise the kickoff time, which
        // may be empty.
        TextView badge = text(act, live ? "● EN VIVO" : fin ? "FIN" : m.optString("time", ""),
                10, 0xFFFFFFFF, true);
        badge.setPadding(dp(act, 7), dp(act, 2), dp(act, 7), dp(act, 2));
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(live ? 0xFFE53935 : NAVY2);
        bd.setCornerRadius(dp(act, 6));
        badge.setBackground(bd);
        topBar.addView(badge);
        card.addView(topBar, new LinearLayout.LayoutParams(-1, -2));

        // enfrentamiento sobre el campo
        FrameLayout stage = new FrameLayout(act);
        stage.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2FB24C, 0xFF1E8C38}));
        int stageH = dp(act, 84);

        String hn = m.optString("home"), an = m.optString("away");    // los usa side()
        LinearLayout vs = new LinearLayout(act);
        vs.setGravity(Gravity.CENTER_VERTICAL);
        vs.setPadding(dp(act, 2), dp(act, 4), dp(act, 2), dp(act, 4));
        vs.addView(side(act, hn, m.optString("homeLogo"), m.optString("homeId"), true),
                   new LinearLayout.LayoutParams(0, -1, 1));
        String score = m.optString("score", "").trim();
        // A score shows only on live or final cards; "2 - 1" is drawn as "2-1" in a rounded pill,
        // and otherwise a 26 dp oval reads VS.
        boolean hasScore = score.length() > 0 && (live || fin);
        TextView mid = text(act, hasScore ? score.replace(" ", "") : "VS",
                hasScore ? 12 : 10, 0xFFFFFFFF, true);
        mid.setGravity(Gravity.CENTER);
        GradientDrawable md = new GradientDrawable();
        LinearLayout.LayoutParams mp;
        if (hasScore) {
            md.setColor(0xE60C0F3A);
            md.setCornerRadius(dp(act, 10));
            mid.setPadding(dp(act, 6), dp(act, 2), dp(act, 6), dp(act, 2));
            mp = new LinearLayout.LayoutParams(-2, -2);
        } else {
            md.setShape(GradientDrawable.OVAL);
            md.setColor(0xFF1A6E2E);
            mp = new LinearLayout.LayoutParams(dp(act, 26), dp(act, 26));
        }
        mid.setBackground(md);
        // The 12 dp bottom margin raises the middle marker above the vertical centre of the row.
        mp.setMargins(dp(act, 2), 0, dp(act, 2), dp(act, 12));
        vs.addView(mid, mp);
        vs.addView(side(act, an, m.optString("awayLogo"), m.optString("awayId"), false),
                   new LinearLayout.LayoutParams(0, -1, 1));
        stage.addView(vs, new FrameLayout.LayoutParams(-1, stageH));

        // Finals also get a gold FINAL tag in the field's top-right corner.
        if (fin) {
            TextView fb = text(act, "FINAL", 8, 0xFF101010, true);
            fb.setPadding(dp(act, 5), dp(act, 1), dp(act, 5), dp(act, 1));
            GradientDrawable fd = new GradientDrawable();
            fd.setColor(GOLD);
            fd.setCornerRadius(dp(act, 3));
            fb.setBackground(fd);
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
            fp.setMargins(0, dp(act, 3), dp(act, 3), 0);
            stage.addView(fb, fp);
        }
        card.addView(stage, new LinearLayout.LayoutParams(-1, stageH));

        // pie: canales
        LinearLayout bot = new LinearLayout(act);
        bot.setGravity(Gravity.CENTER_VERTICAL);
        bot.setPadding(dp(act, 10), dp(act, 7), dp(act, 8), dp(act, 8));
        JSONArray ch = m.optJSONArray("channels");
        int shown = 0;
        // Shows at most three channel names; entries may be objects with n and l or plain strings,
        // and blank names are skipped without being counted.
        for (int i = 0; ch != null && i < ch.length() && shown < 3; i++) {
            JSONObject c = ch.optJSONObject(i);
            String name = c != null ? c.optString("n", "") : ch.optString(i, "");
            if (name.length() == 0) continue;
            ImageView cl = logo(act, c != null ? c.optString("l", "") : "", 14);
            if (cl != null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(act, 30), dp(act, 14));
                lp.setMargins(0, 0, dp(act, 4), 0);
                bot.addView(cl, lp);
            }
            // The first channel is upper-case, white and bold, and the rest are plain and dimmer.
            TextView cn = text(act, shown == 0 ? name.toUpperCase() : name, 10,
                    shown == 0 ? 0xFFFFFFFF : 0xFF9BA3C7, shown == 0);
            cn.setSingleLine(true);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
            lp2.setMargins(0, 0, dp(act, 10), 0);
            bot.addView(cn, lp2);
            shown++;
        }
        // Placeholder text when no channel name was shown.
        if (shown == 0) bot.addView(text(act, "Canal por confirmar", 11, 0xFF9BA3C7, false));
        card.addView(bot, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /** Carátula del equipo, resuelta por id de equipo con nombre como respaldo. */
    private static ImageView photo(android.app.Activity act, String name, String logoUrl, String teamId) {
        // PRIORIDAD: id numérico del equipo. Solo si no hay, el id que viene en la URL del logo.
        String id = teamId != null && teamId.matches("\\d+") ? teamId : null;
        // Otherwise the digits before an image extension in the logo URL are used, so a URL ending
        // in /500/86.png gives 86.
        if (id == null && logoUrl != null) {
            Matcher mm = Pattern
                    .compile("/(\\d+)\\.(?:png|jpe?g|gif|svg|webp)", Pattern.CASE_INSENSITIVE)
                    .matcher(logoUrl);
            if (mm.find()) id = mm.group(1);
        }
        // slug() never returns null, so a name with no letters or digits ends as an empty id and
        // no photo.
        if (id == null) id = slug(name);                // último recurso: nombre con guiones
        if (id == null || id.length() == 0) return null;

        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.FIT_END);   // ancla la imagen al pie
        iv.setAlpha(0.95f);
        try {
            // Artwork.load receives the artwork URL and 96; any exception it throws leaves an
            // empty view in place.
            Artwork.load(act, iv, FOTOS + id + ".png", 96);
        } catch (Throwable ignored) {}
        return iv;
    }

    /** "Real Madrid" → "real-madrid" */
    static String slug(String name) {
        if (name == null) return "";
        // Lower-cases, splits accents off and drops them, then joins letter and digit runs with
        // single dashes: "  Équipe Ünï 2 " becomes "equipe-uni-2"; null gives "".
        String n = Normalizer.normalize(name.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{Mn}+", "");
        return n.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    private static View side(android.app.Activity act, String team, String url, String teamId, boolean home) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ImageView ph = photo(act, team, url, teamId);   // carátula: adentro
        ImageView lg = logo(act, url, 28);              // escudo real: afuera
        if (lg == null) lg = new ImageView(act);        // mantiene el reparto 50/50
        LinearLayout.LayoutParams photoLp = new LinearLayout.LayoutParams(dp(act, 30), dp(act, 58));
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(act, 28), dp(act, 28));
        // The 2 dp margin always falls between crest and photo: the crest's left side for home,
        // its right side for away.
        logoLp.setMargins(home ? dp(act, 2) : 0, 0, home ? 0 : dp(act, 2), dp(act, 4));
        // Home puts the photo before the crest and away after it, so the two sides mirror each
        // other.
        if (home) {
            if (ph != null) row.addView(ph, photoLp);
            row.addView(lg, logoLp);
        } else {
            row.addView(lg, logoLp);
            if (ph != null) row.addView(ph, photoLp);
        }
        // The picture row takes all the height left above the name line.
        col.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
        // The name sits on one ellipsized line with a dark shadow over the green field.
        TextView tn = text(act, team, 9, 0xFFFFFFFF, true);
        tn.setGravity(Gravity.CENTER);
        tn.setSingleLine(true);
        tn.setEllipsize(TextUtils.TruncateAt.END);
        tn.setShadowLayer(3f, 0f, 1f, 0xCC000000);
        tn.setPadding(dp(act, 1), dp(act, 1), dp(act, 1), 0);
        col.addView(tn, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    private static ImageView logo(android.app.Activity act, String url, int dp) {
        // Only absolute http or https URLs produce a view; other values give null, which callers
        // skip or replace.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Passes twice the dp figure to Artwork.load, so 28 becomes 56.
        int s = dp * 2;
        try { Artwork.load(act, iv, url, s); } catch (Throwable ignored) {}
        return iv;
    }

    private static TextView text(android.app.Activity act, String s, int sp, int color, boolean bold) {
        TextView tv = new TextView(act);
        tv.setText(s);
        tv.setTextColor(color);
        // Sizes are in sp, so they follow the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private static int dp(android.app.Activity act, int dp) {
        // Converts dp to pixels with rounding: 14 dp at density 2.75 is 38.5, which rounds to 39.
        return Math.round(dp * act.getResources().getDisplayMetrics().density);
    }
}
