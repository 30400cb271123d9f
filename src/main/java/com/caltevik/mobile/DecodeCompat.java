/*
 * Stores the player's decode mode, and a set of keys remembered as needing software decoding, in
 * one private preferences file. mode validates the stored value and falls back to the default,
 * setMode writes it, and modeName and modeSummary turn a mode into display text. software,
 * remember, forget and clearMemory read and edit the remembered key set. Every preference access
 * swallows errors, so reads return the default or false and failed writes are skipped silently.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Modo de descodificación del reproductor, con tres opciones:
 *
 *   Automática — hardware con reintento por software.
 *   Hardware   — usa el chip de video.
 *   Software   — decodificador por software; el más compatible.
 *
 * En la variante TV el modo por defecto es Automática; en la variante
 * Móvil es Software.
 */
final class DecodeCompat {
    private static final String PREFS = "player_compat";
    private static final String MODE = "mode";
    /**
     * This is the preference key of the remembered string set, kept separate from the mode
     * integer.
     */
    private static final String KEY = "software";

    static final int AUTO = 0, HARDWARE = 1, SOFTWARE = 2;

    private DecodeCompat() { }

    private static int defaultMode() {
        // The two literals never match, so this always returns SOFTWARE.
        return "tv".equals("mobile") ? AUTO : SOFTWARE;
    }

    static int mode(Context context) {
        try {
            int value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(MODE, defaultMode());
            // Any stored integer outside 0..2 is treated as if no mode were stored.
            return (value == HARDWARE || value == AUTO || value == SOFTWARE) ? value : defaultMode();
        } catch (Throwable ignored) {
            return defaultMode();
        }
    }

    /**
     * The value is stored unchecked, and mode() discards it later if it is out of range.
     */
    static void setMode(Context context, int mode) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(MODE, mode).apply();
        } catch (Throwable ignored) { }
    }

    static String modeName(int mode) {
        if (mode == HARDWARE) return "Hardware";
        if (mode == SOFTWARE) return "Software";
        // Any value other than HARDWARE or SOFTWARE, including out-of-range ones, reads as
        // automatic.
        return "Automática";
    }

    /** Línea corta para la entrada de ajustes. */
    static String modeSummary(int mode) {
        if (mode == HARDWARE) return "Hardware · usa el chip de video";
        if (mode == SOFTWARE) return "Software · predeterminada, la más compatible";
        return "Automática · hardware con reintento por software";
    }

    /** Olvida las claves memorizadas como forzadas a software. */
    static void clearMemory(Context context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
        } catch (Throwable ignored) { }
    }

    static boolean software(Context context, String key) {
        try {
            // Checks exact string membership, so an unknown key and a read error both mean
            // hardware decoding is allowed.
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, new HashSet<String>()).contains(key);
        } catch (Throwable ignored) { return false; }
    }

    static void remember(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The set is copied because the one returned by getStringSet must not be modified in
            // place.
            Set<String> values = new HashSet<>(sp.getStringSet(KEY, new HashSet<String>()));
            // Once the set holds more than 400 keys it is emptied entirely before the new key is
            // added, so it grows back from a single entry.
            if (values.size() > 400) values.clear();
            values.add(key);
            sp.edit().putStringSet(KEY, values).apply();
        } catch (Throwable ignored) { }
    }

    static void forget(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> values = new HashSet<>(sp.getStringSet(KEY, new HashSet<String>()));
            // Writes the set back only when the key was present.
            if (values.remove(key)) sp.edit().putStringSet(KEY, values).apply();
        } catch (Throwable ignored) { }
    }
}
