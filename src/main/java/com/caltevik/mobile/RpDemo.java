/*
 * Runs a time-limited demo account tied to the device MAC from RpMac. activate asks the remote
 * endpoint through call for credentials, records the username with learn, then calls verify to
 * work out an expiry time stored as "demoUntil" in RpMac prefs. verify is then polled to refresh
 * that expiry or, through out, log the user out and store a notice. RpMac.lastVerify is updated on
 * each successful reply. Whether the demo is offered comes from the separate "demo" JSON
 * preference read by enabled.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

final class RpDemo {

    private RpDemo() {}

    /**
     * How long past demoUntil a verify that fails or cannot reach the server is tolerated before
     * the demo is ended locally.
     */
    static final long GRACE_MS = 2L * 60L * 1000L;

    static final String BLOCKED =
        "Demo bloqueado. Contacta a tu proveedor.";
    static final String EXPIRED =
        "Ya usaste tu demo gratuito. Contacta a tu proveedor para obtener acceso completo.";
    static final String ENDED =
        "Tu demo terminó. Contacta a tu proveedor para obtener acceso completo.";
    static final String GONE =
        "Tu demo ya no está activo.";
    static final String UNAVAILABLE =
        "El demo no está disponible en este momento.";

    /**
     * Volatile so a replacement endpoint set at runtime is seen by the threads that make requests.
     */
    static volatile String url = "https://service.example/api/autodemo.php";

    static boolean enabled(Context ctx) {
        try {
            String json = RpPanel.prefs(ctx).getString("demo", "{}");
            return new JSONObject(json).optBoolean("enabled", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the largest unit that divides the value exactly: 2880 gives "2 días", 120 gives "2
     * horas", 90 gives "90 minutos", and 0 gives "0 minutos".
     */
    static String duration(int minutes) {
        if (minutes >= 1440 && minutes % 1440 == 0) {
            int days = minutes / 1440;
            return days == 1 ? "1 día" : days + " días";
        }
        if (minutes >= 60 && minutes % 60 == 0) {
            int hours = minutes / 60;
            return hours == 1 ? "1 hora" : hours + " horas";
        }
        return minutes == 1 ? "1 minuto" : minutes + " minutos";
    }

    /**
     * The saved names are a newline-separated list, and only exact matches count.
     */
    static boolean isDemoUser(Context ctx, String user) {
        try {
            if (user == null || user.length() == 0) return false;
            String saved = RpMac.prefs(ctx).getString("demoNames", "");
            String[] names = saved.split("\n");
            for (int i = 0; i < names.length; i++) {
                if (user.equals(names[i])) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Moves user to the front and keeps at most four other distinct, non-empty earlier names. For
     * example, old "a\nb\nc\nd\ne" with user "c" becomes "c\na\nb\nd\ne". Names containing a
     * newline are refused because newline is the separator.
     */
    static void learn(Context ctx, String user) {
        try {
            if (user == null || user.length() == 0 || user.indexOf('\n') >= 0) return;
            SharedPreferences prefs = RpMac.prefs(ctx);
            String[] old = prefs.getString("demoNames", "").split("\n");
            StringBuilder out = new StringBuilder(user);
            int kept = 1;
            for (int i = 0; i < old.length && kept < 5; i++) {
                if (old[i].length() > 0 && !old[i].equals(user)) {
                    out.append('\n').append(old[i]);
                    kept++;
                }
            }
            prefs.edit().putString("demoNames", out.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * 0 means no expiry has been recorded.
     */
    static long until(Context ctx) {
        try {
            return RpMac.prefs(ctx).getLong("demoUntil", 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    static boolean passed(Context ctx, long now) {
        long until = until(ctx);
        return until > 0L && now >= until;
    }

    /**
     * Sends a GET with the action and the URL-encoded MAC. It returns the parsed reply only for
     * HTTP 200 with a body holding a "success" field, and null on any other outcome.
     */
    static JSONObject call(Context ctx, String action, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            String requestUrl = url + "?action=" + action
                + "&mac=" + URLEncoder.encode(RpMac.mac(ctx), "UTF-8");
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
            if (conn.getResponseCode() != 200) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Oversized replies are rejected
                if (out.size() + read > 200000) return null;
                out.write(buffer, 0, read);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return json.has("success") ? json : null;
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Runs on every path, including the early returns, so the stream and connection are
            // always released.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * A refused or failed request returns creds unchanged, which may be null, so callers can pass
     * a non-null refusal to refusal.
     */
    static JSONObject activate(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            JSONObject creds = call(app, "activate", 8000, 20000);
            if (!granted(creds)) return creds;

            learn(app, creds.optString("username"));
            JSONObject verify = call(app, "verify", 5000, 8000);
            long ms = -1L;
            if (verify != null && verify.optBoolean("success")
                    && verify.optBoolean("has_demo") && verify.optBoolean("valid")
                    && verify.has("time_remaining")) {
                // time_remaining is in seconds; a negative value leaves ms below zero, so the
                // fallback below is used.
                ms = verify.optLong("time_remaining", -1L) * 1000L;
            }
            if (ms < 0L) {
                if (creds.has("minutes")) {
                    ms = creds.optLong("minutes", 0L) * 60000L;
                } else {
                    // One minute is added to the remaining time: hours_left 1 and mins_left 29
                    // give (60+29+1)*60000 = 5,400,000 ms.
                    ms = (creds.optLong("hours_left", 0L) * 60L
                        + creds.optLong("mins_left", 0L) + 1L) * 60000L;
                }
            }
            long now = System.currentTimeMillis();
            RpMac.lastVerify = now;
            SharedPreferences prefs = RpMac.prefs(app);
            // A negative duration is clamped, so the demo is recorded as ending now rather than in
            // the past.
            prefs.edit().putLong("demoUntil", now + Math.max(0L, ms)).apply();
            return creds;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Success alone is not enough; both a username and a password must be non-empty.
     */
    static boolean granted(JSONObject json) {
        return json != null && json.optBoolean("success", false)
            && json.optString("username", "").length() > 0
            && json.optString("password", "").length() > 0;
    }

    /**
     * Order of precedence is server message, then blocked, then expired, then the generic text;
     * json must be non-null.
     */
    static String refusal(JSONObject json) {
        String message = json.optString("message", "").trim();
        if (message.length() > 0) return message;
        if (json.optBoolean("blocked", false)) return BLOCKED;
        if (json.optBoolean("expired", false)) return EXPIRED;
        return UNAVAILABLE;
    }

    /**
     * Returns 1 only after the user has been logged out through out, and 0 otherwise, including on
     * exceptions.
     */
    static int verify(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            long start = System.currentTimeMillis();
            JSONObject json = call(app, "verify", 5000, 8000);
            if (json == null || !json.optBoolean("success", false)) {
                long until = until(app);
                // For example, with demoUntil T and this check starting at T plus 3 minutes, the
                // 2-minute grace has passed and the demo ends; at T plus 1 minute it is kept.
                if (until > 0L && start > until + GRACE_MS) {
                    out(app, ENDED, "");
                    return 1;
                }
                return 0;
            }
            // Only a successful reply counts as a verification.
            RpMac.lastVerify = start;
            if (!json.optBoolean("has_demo", false)) {
                out(app, GONE, "");
                return 1;
            }
            if (json.optBoolean("valid", false) && !json.optBoolean("expired", false)) {
                if (json.has("time_remaining")) {
                    // A negative remaining time is clamped to 0, so the stored expiry becomes the
                    // start of this check.
                    long seconds = Math.max(0L, json.optLong("time_remaining", 0L));
                    RpMac.prefs(app).edit()
                        .putLong("demoUntil", start + seconds * 1000L)
                        .apply();
                }
                return 0;
            }
            String message = json.optString("message", "").trim();
            if (message.length() == 0) {
                message = json.optBoolean("blocked", false) ? BLOCKED : ENDED;
            }
            out(app, message, json.optString("contact_whatsapp", ""));
            return 1;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Logs the session out, then clears the expiry and stores the notice text with a cleaned
     * contact number.
     */
    static void out(Context ctx, String notice, String contactWa) {
        new Api(ctx).logout();
        RpMac.prefs(ctx).edit()
            .remove("demoUntil")
            .putString("notice", notice)
            .putString("noticeWa", phone(contactWa))
            .apply();
    }

    /**
     * Keeps only the digits. A ten-digit number starting "09" has its leading 0 replaced by "593",
     * so "099 123 4567" becomes "593991234567". Results outside 8 to 15 digits become "".
     */
    static String phone(String value) {
        if (value == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '0' && ch <= '9') digits.append(ch);
        }
        String out = digits.toString();
        if (out.length() == 10 && out.startsWith("09")) out = "593" + out.substring(1);
        return out.length() >= 8 && out.length() <= 15 ? out : "";
    }

    /**
     * The label is fixed and does not depend on ctx.
     */
    static String label(Context ctx) {
        return "Probar gratis · Demo";
    }
}
