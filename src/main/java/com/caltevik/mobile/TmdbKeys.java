package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Clave de TMDb (la del panel, sección "tmdb") y rutas de logo por plataforma. */
final class TmdbKeys {
    private TmdbKeys() {}

    static final String IMAGES = "https://image.tmdb.org/t/p/w154";

    private static SharedPreferences logos(Context context) { return context.getSharedPreferences("tmdb_logos", Context.MODE_PRIVATE); }

    /** La clave que dio el panel; "" cuando no hay. */
    static String key(Context context) {
        // RpPanel.sync guarda cada sección del panel como texto JSON: "tmdb" es {"key": "..."}.
        try { return new JSONObject(RpPanel.prefs(context).getString("tmdb", "{}")).optString("key", "").trim(); }
        catch (Throwable ignored) { return ""; }
    }

    /** Guarda el logo_path de TMDb (o la URL que da el panel) de una plataforma. */
    static void saveLogo(Context context, String platform, String path) {
        if (platform == null || path == null || path.isEmpty()) return;
        SharedPreferences prefs = logos(context);
        if (!path.equals(prefs.getString(platform, ""))) prefs.edit().putString(platform, path).apply();
    }

    /** URL de la imagen del logo; "" cuando no hay ninguno guardado. */
    static String logoUrl(Context context, String platform) {
        String path = logos(context).getString(platform, "");
        if (path.isEmpty() || path.startsWith("http")) return path;
        return IMAGES + (path.startsWith("/") ? "" : "/") + path;
    }
}
