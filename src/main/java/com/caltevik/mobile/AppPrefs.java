package com.caltevik.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Preferencias generales de la app. Por ahora solo el Picture-in-Picture. */
final class AppPrefs {
    private static final String PREFS = "app_settings";

    private AppPrefs() {
    }

    static boolean pip(Context context) {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("pip", true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    static void setPip(Context context, boolean activo) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("pip", activo).apply();
        } catch (Throwable ignored) {
            // si no se puede guardar, se ignora
        }
    }

    /** PiP necesita Android 8 y que el aparato lo ofrezca. */
    static boolean pipSupported(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
