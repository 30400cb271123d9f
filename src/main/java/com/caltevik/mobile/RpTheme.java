package com.caltevik.mobile;

import android.content.Context;

import org.json.JSONObject;

// Color de acento del panel: tiñe la familia cian de la app con el tono del acento.
final class RpTheme {
    private RpTheme() {}

    static final int DEFAULT = 0xFF19BFD2;

    static volatile int accent = DEFAULT;
    // False while the panel gives no accent: c() and colorFor() then return colours unchanged.
    static volatile boolean themed;
    static volatile float hue = hsl(DEFAULT)[0];

    // Lee la sección "theme" {accent "#RRGGBB"} que RpPanel guardó.
    static void load(Context context) {
        int color = DEFAULT;
        boolean set = false;
        try {
            String value = new JSONObject(RpPanel.prefs(context).getString("theme", "{}"))
                    .optString("accent", "").trim();
            if (value.matches("#?[0-9A-Fa-f]{6}")) {
                color = 0xFF000000 | Integer.parseInt(value.replace("#", ""), 16);
                set = color != DEFAULT;
            }
        } catch (Throwable ignored) {
        }
        hue = hsl(color)[0];
        accent = color;
        themed = set;
    }

    static int c(int color) {
        return colorFor(color);
    }

    // Only the cyan family (hue 170..215 with some saturation) takes the accent's hue; alpha,
    // saturation and lightness stay. Greys, whites and other colours pass through.
    static int colorFor(int color) {
        if (!themed) return color;
        float[] f = hsl(color);
        if (f[0] < 170f || f[0] > 215f || f[1] < 0.15f) return color;
        return (color & 0xFF000000) | rgb(hue, f[1], f[2]);
    }

    // Text colour on the accent: the given dark one, or white where the accent is dark.
    static int on(int dark) {
        int a = accent;
        int luma = (299 * ((a >> 16) & 255) + 587 * ((a >> 8) & 255) + 114 * (a & 255)) / 1000;
        return luma < 140 ? 0xFFFFFFFF : dark;
    }

    static float[] hsl(int color) {
        float r = ((color >> 16) & 255) / 255f, g = ((color >> 8) & 255) / 255f, b = (color & 255) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        float l = (max + min) / 2f, h = 0f, s = 0f;
        if (d > 0f) {
            s = d / (1f - Math.abs(2f * l - 1f));
            if (max == r) h = 60f * (((g - b) / d) % 6f);
            else if (max == g) h = 60f * ((b - r) / d + 2f);
            else h = 60f * ((r - g) / d + 4f);
            if (h < 0f) h += 360f;
        }
        return new float[]{h, Math.min(1f, s), l};
    }

    static int rgb(float h, float s, float l) {
        float c = (1f - Math.abs(2f * l - 1f)) * s, x = c * (1f - Math.abs((h / 60f) % 2f - 1f)), m = l - c / 2f;
        float r, g, b;
        if (h < 60f) { r = c; g = x; b = 0f; }
        else if (h < 120f) { r = x; g = c; b = 0f; }
        else if (h < 180f) { r = 0f; g = c; b = x; }
        else if (h < 240f) { r = 0f; g = x; b = c; }
        else if (h < 300f) { r = x; g = 0f; b = c; }
        else { r = c; g = 0f; b = x; }
        return (Math.round((r + m) * 255f) << 16) | (Math.round((g + m) * 255f) << 8) | Math.round((b + m) * 255f);
    }
}
