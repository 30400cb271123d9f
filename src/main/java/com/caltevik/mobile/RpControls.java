/*
 * Replaces text glyphs with custom icon bitmaps whose image URLs come from the "player" JSON
 * preference. load fetches each URL through read and RpAssets and builds two caches: icons, keyed
 * by the glyph text that player buttons display, and named, keyed by icon name. draw, header and
 * the Glyph foreground installed by swap all render through paint, which reuses one shared Paint
 * and RectF and changes them on every call. reload drops both caches, so the next draw or other
 * call rebuilds them from the preference.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

final class RpControls {

    private RpControls() {}

    /**
     * Pairs a loaded bitmap with whether it is single-colour; mono icons get recoloured by paint,
     * all others keep their own colours.
     */
    static final class Icon {
        final Bitmap bitmap;
        final boolean mono;

        Icon(Bitmap bitmap, boolean mono) {
            this.bitmap = bitmap;
            this.mono = mono;
        }
    }

    /**
     * Index-aligned with KEYS: the icon stored under KEYS[i] in the preference is drawn on any
     * button whose text equals GLYPHS[i], so index 2 maps "rewind" to "↶10".
     */
    static final String[] GLYPHS = {
        "▶", "Ⅱ", "↶10", "10↷", "‹", "⛶", "⤡", "♫", "◖", "×",
        "CC", "▣", "▢", "⏭", "⏮", "cast", "list", "⚙", "↻", "✕", "⧉", "eye", "eye_off"
    };
    static final String[] KEYS = {
        "play", "pause", "rewind", "forward", "back", "fullscreen",
        "fullscreen_exit", "audio", "volume", "mute", "subtitles",
        "aspect", "aspect_zoom", "next", "previous", "cast", "list",
        "settings", "reload", "close", "pip", "eye", "eye_off"
    };
    /**
     * These names are both the preference keys and the lookup keys in the named cache.
     */
    static final String[] OTHER = {
        "search", "categories", "downloads", "fav_on", "fav_off",
        "acc_updates", "acc_downloads", "acc_video", "acc_pip",
        "acc_wifi", "acc_parental", "acc_logout"
    };
    /**
     * Index-aligned with ACCOUNT_KEYS, so tile turns the title at index i into the icon named
     * ACCOUNT_KEYS[i].
     */
    static final String[] ACCOUNT_TITLES = {
        "Actualizaciones", "Descargas", "Decodificación de video",
        "Ventana flotante (PiP)", "Descargar solo con Wi-Fi",
        "Control parental", "Cerrar sesión"
    };
    static final String[] ACCOUNT_KEYS = {
        "acc_updates", "acc_downloads", "acc_video", "acc_pip",
        "acc_wifi", "acc_parental", "acc_logout"
    };

    /**
     * Null means not loaded yet; load assigns whole new maps, so a reader sees either null or a
     * finished map.
     */
    static volatile HashMap<String, Icon> icons;
    static volatile HashMap<String, Icon> named;

    static void reload() {
        icons = null;
        named = null;
    }

    /**
     * Missing, non-URL or unloadable entries are skipped, and an exception stops the loop; the
     * maps are still published, so an empty map means nothing was found and stops repeated reloads
     * until reload is called.
     */
    static void load(Context ctx) {
        HashMap<String, Icon> glyphs = new HashMap<String, Icon>();
        HashMap<String, Icon> other = new HashMap<String, Icon>();
        try {
            String json = RpPanel.prefs(ctx).getString("player", "{}");
            JSONObject obj = new JSONObject(json);
            for (int i = 0; i < KEYS.length; i++) {
                Icon icon = read(ctx, obj.optString(KEYS[i], ""));
                if (icon != null) glyphs.put(GLYPHS[i], icon);
            }
            for (int i = 0; i < OTHER.length; i++) {
                Icon icon = read(ctx, obj.optString(OTHER[i], ""));
                if (icon != null) other.put(OTHER[i], icon);
            }
        } catch (Throwable ignored) {}
        named = other;
        icons = glyphs;
    }

    /**
     * Returns null for values that are not URLs or whose bitmap fails to load, so load simply
     * leaves that key out.
     */
    static Icon read(Context ctx, String url) {
        if (!RpAssets.isUrl(url)) return null;
        Bitmap bitmap = RpAssets.bitmap(ctx, url, 192);
        if (bitmap == null) return null;
        return new Icon(bitmap, RpAssets.isMono(url, bitmap));
    }

    static Icon other(Context ctx, String key) {
        HashMap<String, Icon> table = named;
        if (table == null) {
            load(ctx);
            table = named;
        }
        // Loading is lazy: the first lookup triggers load.
        return table == null || table.isEmpty() ? null : table.get(key);
    }

    static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    static final RectF box = new RectF();
    static final PorterDuffColorFilter WHITE =
        new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    static final HashMap<Integer, PorterDuffColorFilter> tints =
        new HashMap<Integer, PorterDuffColorFilter>();

    /**
     * Filters are cached per requested colour, and the alpha byte is forced to opaque. Once the
     * cache holds more than 16 entries it is emptied before the next insert, so it stays small.
     */
    static PorterDuffColorFilter tint(int color) {
        if (color == 0xFFFFFFFF) return WHITE;
        Integer key = Integer.valueOf(color);
        PorterDuffColorFilter filter = tints.get(key);
        if (filter == null) {
            if (tints.size() > 16) tints.clear();
            filter = new PorterDuffColorFilter(0xFF000000 | color, PorterDuff.Mode.SRC_IN);
            tints.put(key, filter);
        }
        return filter;
    }

    /**
     * Fits the bitmap, keeping its aspect ratio, into a square whose side is fraction of the
     * smaller view side, centred in the view. For example, w=100, h=60 and fraction 0.62 give a
     * target of 37.2; a 192x96 bitmap then scales by 0.19375 to 37.2x18.6 at left 31.4, top 20.7.
     * Returns false on empty sizes or a recycled bitmap.
     */
    static boolean paint(Canvas canvas, Icon icon, int x, int y, int w, int h,
                         float fraction, int color, int alpha) {
        int bw = icon.bitmap.getWidth();
        int bh = icon.bitmap.getHeight();
        if (w <= 0 || h <= 0 || bw <= 0 || bh <= 0 || icon.bitmap.isRecycled()) return false;

        float target = Math.min(w, h) * fraction;
        float scale = Math.min(target / bw, target / bh);
        float dw = bw * scale;
        float dh = bh * scale;
        box.set(x + (w - dw) / 2f, y + (h - dh) / 2f,
                x + w - (w - dw) / 2f, y + h - (h - dh) / 2f);
        // The shared paint keeps its last filter, so it is cleared here for non-mono icons.
        paint.setColorFilter(icon.mono ? tint(color) : null);
        paint.setAlpha(alpha);
        canvas.drawBitmap(icon.bitmap, null, box, paint);
        return true;
    }

    /**
     * The view's current text selects the icon, always drawn white; disabled views drop to alpha
     * 110. Returns false when no icon applies or anything throws.
     */
    static boolean draw(TextView view, Canvas canvas) {
        try {
            HashMap<String, Icon> table = icons;
            if (table == null) {
                load(view.getContext());
                table = icons;
            }
            if (table == null || table.isEmpty()) return false;
            String text = view.getText().toString();
            Icon icon = table.get(text);
            if (icon == null) return false;
            return paint(canvas, icon, 0, 0, view.getWidth(), view.getHeight(),
                         0.62f, 0xFFFFFFFF, view.isEnabled() ? 255 : 110);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean header(View view, int kind, int color, Canvas canvas) {
        try {
            String name;
            // Only kinds 5, 6 and 7 have header icons. Any other kind draws nothing.
            if (kind == 5) name = "search";
            else if (kind == 6) name = "categories";
            else if (kind == 7) name = "downloads";
            else return false;
            Icon icon = other(view.getContext(), name);
            if (icon == null) return false;
            // Header icons are drawn larger than button glyphs and in the caller's colour.
            return paint(canvas, icon, 0, 0, view.getWidth(), view.getHeight(),
                         0.70f, color, 255);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Text of exactly "★" selects fav_on; any other text, including null, selects fav_off.
     */
    static void star(TextView view) {
        try {
            CharSequence text = view.getText();
            boolean fav = text != null && "★".contentEquals(text);
            swap(view, fav ? "fav_on" : "fav_off", 0.80f);
        } catch (Throwable ignored) {}
    }

    /**
     * Needs an exact title match; unknown titles leave the view as it is.
     */
    static void tile(TextView icon, String title) {
        try {
            for (int i = 0; i < ACCOUNT_TITLES.length; i++) {
                if (ACCOUNT_TITLES[i].equals(title)) {
                    swap(icon, ACCOUNT_KEYS[i], 0.62f);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Shows the icon as a Glyph foreground and hides the text by making its colour 0. If no icon
     * exists, any earlier Glyph is removed and its saved colour is restored.
     */
    static void swap(TextView view, String name, float fraction) {
        Icon icon = other(view.getContext(), name);
        Drawable current = view.getForeground();
        if (icon == null) {
            if (current instanceof Glyph) {
                view.setForeground(null);
                view.setTextColor(((Glyph) current).color);
            }
            return;
        }
        // After an earlier swap the text colour is already 0, so the original colour is taken from
        // the existing Glyph; otherwise the tint would turn transparent.
        int color = current instanceof Glyph
            ? ((Glyph) current).color : view.getCurrentTextColor();
        view.setTextColor(0);
        view.setForeground(new Glyph(icon, color, fraction));
    }

    /**
     * Draws the icon inside its bounds in its stored colour, always at full alpha, because alpha
     * and colour-filter requests are ignored.
     */
    static final class Glyph extends Drawable {
        final Icon icon;
        final int color;
        final float fraction;

        Glyph(Icon icon, int color, float fraction) {
            this.icon = icon;
            this.color = color;
            this.fraction = fraction;
        }

        @Override public void draw(Canvas canvas) {
            try {
                Rect bounds = getBounds();
                paint(canvas, icon, bounds.left, bounds.top,
                      bounds.width(), bounds.height(), fraction, color, 255);
            } catch (Throwable ignored) {}
        }

        @Override public void setAlpha(int alpha) {}

        @Override public void setColorFilter(ColorFilter filter) {}

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
