/*
 * Stores the mini player switch in a private shared-preferences file. It reads as enabled until
 * setMiniEnabled writes a value, and apply() makes the new value visible to the next read at once.
 */
package com.caltevik.mobile;

import android.content.Context;

// Preferencias de reproducción que sobreviven al cierre de la APK.
final class PlaybackSettings {
    private static final String PREFS = "gx_playback_settings";
    private static final String MINI = "mini_player_enabled";

    static boolean miniEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(MINI, true);
    }

    static void setMiniEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(MINI, enabled).apply();
    }

    private PlaybackSettings() {
    }
}
