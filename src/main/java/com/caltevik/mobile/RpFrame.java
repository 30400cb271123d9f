/*
 * Draws rounded frames on views as a foreground of two stroked rings, an outer one and an inner
 * one, with sizes given in dp and converted by screen density. gray and the r12 to r18 helpers use
 * a light inner line with a faint outer one, and poster adds a dark rounded fill and a blue frame.
 */
package com.caltevik.mobile;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

final class RpFrame {

    static void frame(View v, float radiusDp,
                      int innerColor, float innerDp,
                      int outerColor, float outerDp) {
        if (v == null) {
            return;
        }
        try {
            // A view that already has a foreground keeps it, so calling frame twice does not stack
            // rings.
            if (v.getForeground() != null) {
                return;
            }
            float density = v.getResources().getDisplayMetrics().density;
            float radius = radiusDp * density;

            GradientDrawable outer = new GradientDrawable();
            outer.setColor(Color.TRANSPARENT);
            outer.setCornerRadius(radius);
            outer.setStroke(Math.round(outerDp * density), outerColor);

            GradientDrawable inner = new GradientDrawable();
            inner.setColor(Color.TRANSPARENT);
            inner.setCornerRadius(radius);
            // The inner line is at least one pixel: 0.3 dp at density 1 rounds to 0 and is raised
            // to 1, while the outer line may round to zero.
            inner.setStroke(Math.max(Math.round(innerDp * density), 1), innerColor);

            // Layer order draws the outer ring first and the inner one over it.
            Drawable[] layers = {outer, inner};
            v.setForeground(new LayerDrawable(layers));
        } catch (Throwable ignored) {
        }
    }

    static void gray(View v, float radiusDp) {
        frame(v, radiusDp, 0xFFE0E0E0, 0.3f, 0x1AFFFFFF, 0.8f);
    }

    static void poster(View v) {
        if (v == null) {
            return;
        }
        try {
            float density = v.getResources().getDisplayMetrics().density;
            float radius = 6f * density;
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(0xFF262B38);
            fill.setCornerRadius(radius);
            v.setBackground(fill);
            // Clips the image content to the rounded background outline.
            v.setClipToOutline(true);
        } catch (Throwable ignored) {
        }
        frame(v, 6f, 0xFF100AF0, 1.2f, 0x80100AF0, 2.5f);
    }

    static void r12(View v) {
        gray(v, 12f);
    }

    static void r14(View v) {
        gray(v, 14f);
    }

    static void r16(View v) {
        gray(v, 16f);
    }

    static void r18(View v) {
        gray(v, 18f);
    }
}
