package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Marca de agua de RPlay, pequeña, en la esquina inferior derecha de la ventana.
 *
 * Se decodifica de assets y se pega por encima del resto. Todo es silencioso: si algo
 * falla, no hay marca.
 */
final class RpMark {

    static final String TAG = "rp_mark";

    private RpMark() {}

    /** Decodificado una vez: es un webp fijo de assets, no cambia. */
    private static Bitmap bmp;

    private static Bitmap bitmap(Context ctx) {
        // Not synchronized. A failed decode leaves bmp null, so every later call tries again.
        // decodeStream returns null for data it cannot decode, which means no mark.
        if (bmp != null) return bmp;
        try (InputStream in = ctx.getAssets().open("rp/marca_agua_rplay.webp")) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) {}
        return bmp;
    }

    /**
     * Pega la marca sobre el FrameLayout dado, por encima de todo. Si ya está pegada a
     * él, solo la trae al frente.
     */
    static void attach(final FrameLayout root) {
        if (root == null) return;
        try {
            // Ya está y sigue pegada a ESTA ventana: acá se termina.
            View existing = root.findViewWithTag(TAG);
            // Only a direct child counts. A tagged view deeper in the tree is not reused, and a
            // new mark is added. bringToFront keeps the mark above views added since.
            if (existing != null && existing.getParent() == root) {
                existing.bringToFront();
                return;
            }
            final Bitmap mark = bitmap(root.getContext());
            if (mark == null) return;
            ImageView iv = new ImageView(root.getContext());
            iv.setTag(TAG);
            iv.setImageBitmap(mark);
            // FIT_CENTER en un cuadro que ya tiene la proporción: no recorta ni estira.
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAlpha(0.92f);
            root.addView(iv, params(root, mark));
            // Recalcula el tamaño cuando cambia el ancho.
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                     int ol, int ot, int or, int ob) {
                    // Only width changes resize the mark. The parent check stops resizing a mark
                    // that was removed. Every newly added mark registers another listener.
                    if (r - l != or - ol && iv.getParent() == root) {
                        iv.setLayoutParams(params(root, mark));
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Ancho de 68 dp, limitado al 30% del ancho y nunca menos de 40 dp; abajo a la derecha. */
    private static FrameLayout.LayoutParams params(FrameLayout root, Bitmap mark) {
        float d = root.getResources().getDisplayMetrics().density;
        int width = root.getWidth();
        int w = Math.round(68 * d);
        // Antes del primer layout el ancho es 0: vale el tope fijo de 68dp.
        if (width > 0) w = Math.max(Math.round(40 * d), Math.min(w, Math.round(width * 0.30f)));
        // Height keeps the bitmap's aspect ratio. At density 3 and 1080 px wide, w is 204 px (30%
        // would be 324), and a 400×200 bitmap gives 102 px.
        int h = Math.round((float) w * mark.getHeight() / mark.getWidth());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w, h, Gravity.BOTTOM | Gravity.END);
        lp.rightMargin = Math.round(16 * d);
        lp.bottomMargin = Math.round(3 * d);
        return lp;
    }
}
