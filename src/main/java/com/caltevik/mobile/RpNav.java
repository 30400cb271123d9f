package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Menú inferior con íconos del panel.
 *
 * Si el panel manda una imagen para la pestaña, se pinta encima del ícono original;
 * si no, queda el original. Las vistas vivas se guardan por referencia débil para
 * repintarlas con {@link #refreshAll()}.
 */
final class RpNav {

    static final int ACTIVE = 0xFF19BFD2;
    static final int IDLE = 0xFFB8C0CD;

    private RpNav() {}

    /**
     * Guarded by its own lock. Weak, so tabs that left the screen can be collected; they are
     * purged on the next wrap or refresh.
     */
    static final ArrayList<WeakReference<Holder>> holders = new ArrayList<>();

    /** La pestaña "Vivo" se muestra como "Canales". */
    static String label(String name) {
        return "Vivo".equals(name) ? "Canales" : name;
    }

    /**
     * Envuelve el ícono en un Holder y lo devuelve; si falla, suelta `original` de su
     * padre y lo devuelve tal cual.
     */
    static View wrap(View original, int index, boolean active) {
        // Adding original to the Holder fails if it still has a parent. The catch then detaches it
        // so the caller can place the returned view.
        try {
            Holder h = new Holder(original.getContext(), original, index, active);
            synchronized (holders) {
                // purgar referencias muertas
                for (int i = holders.size() - 1; i >= 0; i--) {
                    if (holders.get(i).get() == null) holders.remove(i);
                }
                holders.add(new WeakReference<Holder>(h));
            }
            // Painted before returning, so the tab shows the panel image from its first layout.
            h.update();
            return h;
        } catch (Throwable t) {
            // si falla, se suelta el original de su padre y se devuelve
            try {
                if (original.getParent() instanceof ViewGroup) {
                    ((ViewGroup) original.getParent()).removeView(original);
                }
            } catch (Throwable ignored) {}
            return original;
        }
    }

    /** Repinta todos los Holder vivos. */
    static void refreshAll() {
        // Live holders are copied under the lock and updated outside it, so loading bitmaps never
        // holds the lock. One failed update does not stop the others.
        ArrayList<Holder> live = new ArrayList<>();
        synchronized (holders) {
            for (int i = holders.size() - 1; i >= 0; i--) {
                Holder h = holders.get(i).get();
                if (h == null) holders.remove(i);
                else live.add(h);
            }
        }
        for (int i = 0; i < live.size(); i++) {
            try { live.get(i).update(); } catch (Throwable ignored) {}
        }
    }

    /**
     * FrameLayout con el ícono propio y el ícono original debajo: si el panel
     * no trae imagen, se ve el de siempre.
     */
    static final class Holder extends FrameLayout {
        final View original;
        final ImageView image;
        final int index;
        final boolean active;

        Holder(Context c, View original, int index, boolean active) {
            super(c);
            this.original = original;
            this.index = index;
            this.active = active;
            addView(original, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            image = new ImageView(c);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setVisibility(GONE);
            // Added after original so the panel image draws on top of it.
            addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /** Muestra la imagen del panel para esta pestaña, o el ícono original si no hay. */
        void update() {
            String url = RpPanel.navUrl(getContext(), index);
            Bitmap b = url.length() == 0
                    ? null
                    : RpAssets.bitmap(getContext(), url, 192);
            if (b == null) {
                image.setVisibility(GONE);
                original.setVisibility(VISIBLE);
                return;
            }
            image.setImageBitmap(b);
            if (RpAssets.isMono(url, b)) {
                // SRC_IN keeps only the image's alpha and paints it in one colour: accent when
                // active, IDLE otherwise. Colour images are dimmed to 55% instead.
                image.setColorFilter(active ? RpTheme.accent : IDLE, PorterDuff.Mode.SRC_IN);
                image.setAlpha(1f);
            } else {
                image.clearColorFilter();
                image.setAlpha(active ? 1f : 0.55f);
            }
            image.setVisibility(VISIBLE);
            // INVISIBLE rather than GONE, so the original still takes its place in the layout
            // behind the image.
            original.setVisibility(INVISIBLE);
        }
    }
}
