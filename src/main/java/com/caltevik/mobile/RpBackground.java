package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

// Applies a cached background image to a screen's root view as a full-bleed
// "cover" (scaled to fill, center-cropped, never distorted) behind the
// panel, plus a translucent scrim. Images are only read from the local
// cache — this file never touches the network.
final class RpBackground {
    private RpBackground() {}

    static final int BG = 0xFF191A23;
    // Downscale what we decode to a UI-sized bitmap (the cover is scaled to
    // the screen anyway) so holding a big source in memory stays cheap.
    static final int MAX_SIDE = 720;

    static Bitmap bitmap;
    static int scrim;
    static String loadedKey;
    // Root view the cover sits on, so refresh() can swap it in/out to match a
    // just-saved pref without rebuilding the whole view tree.
    static WeakReference<View> rootRef;

    // Reads (and decodes, the first time) the saved background pref. Memoized
    // in `bitmap` while the pref string is unchanged.
    static void load(Context context) {
        String saved = RpPanel.prefs(context).getString("background", "{}");
        if (saved.equals(loadedKey) && bitmap != null) {
            return;
        }
        String url = "";
        int dim = 60;
        Bitmap decoded = null;
        try {
            JSONObject obj = new JSONObject(saved);
            url = obj.optString("image", "");
            // The dim value is clamped to 0..90 percent, so the scrim never fully hides the image.
            dim = Math.max(0, Math.min(90, obj.optInt("dim", 60)));
            if (RpAssets.isUrl(url)) {
                decoded = RpAssets.bitmap(context, url, MAX_SIDE);
            }
        } catch (Throwable ignore) {
        }
        bitmap = decoded;
        // dim percent -> alpha over the screen's dark base color.
        scrim = ((dim * 255 / 100) << 24) | 0x191A23;
        // The key is remembered only after a successful decode, so a pref whose image is not
        // cached yet is decoded again on the next call.
        loadedKey = decoded != null ? saved : null;
    }

    // Paints `root` with the background cover when there is a usable bitmap,
    // and makes the panel column's base layer transparent so the cover shows
    // through. Without a bitmap nothing is changed.
    static void apply(View root) {
        if (root == null) {
            return;
        }
        try {
            boolean panelRoot = root instanceof LinearLayout;
            if (panelRoot) {
                // Only a LinearLayout root is remembered for refresh(). Any other root gets the
                // cover but is not tracked.
                rootRef = new WeakReference<View>(root);
            }
            Context context = root.getContext();
            load(context);
            // Nothing is undone here when there is no bitmap. refresh() is the path that removes a
            // stale cover.
            if (bitmap == null || bitmap.isRecycled()
                    || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return;
            }
            root.setBackground(new Cover(bitmap, scrim));
            if (!panelRoot) {
                return;
            }
            View panel = ((LinearLayout) root).getChildAt(0);
            if (!(panel instanceof LinearLayout)) {
                return;
            }
            // Only clear the panel's base when it still has the default BG
            // color.
            Drawable base = panel.getBackground();
            // A panel whose background was changed to something other than the default BG keeps
            // it.
            if (base instanceof ColorDrawable
                    && ((ColorDrawable) base).getColor() == BG) {
                panel.setBackgroundColor(0);
            }
        } catch (Throwable ignore) {
        }
    }

    // Picks up a changed background pref on the remembered root view without
    // rebuilding it.
    static void refresh() {
        try {
            View root = rootRef == null ? null : rootRef.get();
            // A detached or collected root is skipped. A later apply() on a new root takes over
            // the reference.
            if (root == null || !root.isAttachedToWindow()) {
                return;
            }
            String saved = RpPanel.prefs(root.getContext())
                    .getString("background", "{}");
            if (!saved.equals(loadedKey) || bitmap == null) {
                load(root.getContext());
                if (bitmap != null) {
                    apply(root);
                } else if (root.getBackground() instanceof Cover) {
                    // Background removed: restore a solid color over the
                    // now-stale cover drawable.
                    root.setBackgroundColor(BG);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    // Scale-to-fill, center-crop, never-distort draw of `image` — the same
    // math as ImageView/CENTER_CROP, without needing an ImageView involved.
    static final class Cover extends Drawable {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Matrix matrix = new Matrix();
        final Bitmap image;
        final int shade;

        Cover(Bitmap b, int scrimColor) {
            image = b;
            shade = scrimColor;
        }

        @Override
        public void draw(Canvas canvas) {
            try {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) {
                    return;
                }
                // save() is matched by a restore() on both the recycled path and the normal path.
                canvas.save();
                canvas.clipRect(bounds);
                if (image.isRecycled()) {
                    // Fall back to a solid fill instead of drawing a
                    // recycled bitmap.
                    canvas.drawColor(BG);
                    canvas.restore();
                    return;
                }
                int iw = image.getWidth();
                int ih = image.getHeight();
                // Uses the larger ratio so the image covers both sides, then centers it. The
                // overflow is cut off by clipRect. Example: 1080x1920 bounds with a 1500x1000
                // image give scale 1.92, a 2880x1920 image and dx -900.
                float scale = Math.max((float) w / (float) iw,
                        (float) h / (float) ih);
                float dx = bounds.left + (w - iw * scale) / 2f;
                float dy = bounds.top + (h - ih * scale) / 2f;
                matrix.setScale(scale, scale);
                matrix.postTranslate(dx, dy);
                canvas.drawBitmap(image, matrix, paint);
                // The scrim is skipped when its alpha is zero, which happens at dim 0.
                if (shade >>> 24 != 0) {
                    canvas.drawColor(shade);
                }
                canvas.restore();
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
