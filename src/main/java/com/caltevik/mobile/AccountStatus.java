/*
 * Turns a provider's account JSON into a fixed snapshot and formats it as Spanish text for the
 * account dialogs. from derives every flag once against a given clock; the text methods take the
 * current time again where the wording depends on the time left.
 */
package com.caltevik.mobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class AccountStatus {
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    final boolean trial;
    final boolean unlimited;
    final boolean expiryKnown;
    final boolean expired;
    final boolean disabled;
    /**
     * Milliseconds; stays 0 when exp_date is missing, non-numeric or not positive.
     */
    final long expiresAt;
    /**
     * -1 when the provider sends no value.
     */
    final int maxConnections;
    final int activeConnections;

    private AccountStatus(boolean trial, boolean unlimited, boolean expiryKnown, boolean expired, boolean disabled, long expiresAt, int maxConnections, int activeConnections) {
        this.trial = trial;
        this.unlimited = unlimited;
        this.expiryKnown = expiryKnown;
        this.expired = expired;
        this.disabled = disabled;
        this.expiresAt = expiresAt;
        this.maxConnections = maxConnections;
        this.activeConnections = activeConnections;
    }

    static AccountStatus from(JSONObject info, long nowMs) {
        // A null object yields defaults: not trial, not unlimited, no known expiry, not expired,
        // and both counts at -1.
        if (info == null) info = new JSONObject();
        String status = info.optString("status", "");
        boolean disabled = status.equalsIgnoreCase("disabled") || status.equalsIgnoreCase("banned");
        boolean trial = info.optInt("is_trial", 0) == 1;
        // An exp_date that is present but JSON null is treated as no expiry, the same as
        // unlimited.
        boolean endless = info.optInt("unlimited", 0) == 1 || (info.has("exp_date") && info.isNull("exp_date"));
        long expiresAt = 0L;
        try {
            // exp_date is read as Unix seconds, e.g. "90" becomes 90000 ms; parse errors leave
            // expiresAt at 0.
            long seconds = Long.parseLong(info.optString("exp_date", "").trim());
            if (seconds > 0L) expiresAt = seconds * 1000L;
        } catch (Exception ignored) {}
        boolean expiryKnown = !endless && expiresAt > 0L;
        // An "expired" status counts even without a date, but unlimited always wins over both
        // tests.
        boolean expired = !endless && (status.equalsIgnoreCase("expired") || (expiryKnown && expiresAt <= nowMs));
        return new AccountStatus(trial, endless, expiryKnown, expired, disabled, expiresAt,
                info.optInt("max_connections", -1), info.optInt("active_cons", -1));
    }

    String kind() {
        return trial ? "Cuenta de prueba" : "Cuenta oficial";
    }

    boolean endingSoon(long nowMs) {
        // Inclusive of seven days: exactly seven days left is still ending soon.
        return expiryKnown && !expired && expiresAt - nowMs <= 7L * 86400000L;
    }

    static String date(long millis) {
        // A new formatter per call, using the device's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("es", "EC")).format(new Date(millis));
    }

    private static String time(long millis) {
        return new SimpleDateFormat("HH:mm", new Locale("es", "EC")).format(new Date(millis));
    }

    String expiredOn() {
        return expiresAt > 0L ? date(expiresAt) : "";
    }

    String expiryText(long nowMs) {
        if (unlimited) return "Sin vencimiento";
        if (!expiryKnown) return expired ? "Vencida" : "No informada por el proveedor";
        if (expired) return "Venció el " + date(expiresAt);
        // Chooses the largest whole unit, e.g. 2.5 days left shows 2 días and 90 minutes shows 1
        // hora.
        long left = expiresAt - nowMs;
        if (left >= 86400000L) {
            long days = left / 86400000L;
            return date(expiresAt) + " · quedan " + days + (days == 1L ? " día" : " días");
        }
        if (left >= 3600000L) {
            long hours = left / 3600000L;
            return "Hoy a las " + time(expiresAt) + " · quedan " + hours + (hours == 1L ? " hora" : " horas");
        }
        // Under a minute still shows 1 minuto rather than 0.
        long minutes = Math.max(1L, left / 60000L);
        return "Hoy a las " + time(expiresAt) + " · quedan " + minutes + (minutes == 1L ? " minuto" : " minutos");
    }

    String connectionsText() {
        if (maxConnections <= 0) return "No informadas por el proveedor";
        String text = maxConnections + (maxConnections == 1 ? " permitida" : " permitidas");
        // e.g. max 3 and active 1 gives "3 permitidas · 1 en uso"; a negative active count omits
        // the usage part.
        return activeConnections >= 0 ? text + " · " + activeConnections + " en uso" : text;
    }
}
