package com.caltevik.mobile;

import android.app.Activity;

/** Color de acento del panel aplicado a la familia cian de la app. */
final class RpTheme {
    static int accent = 0xFF19BFD2;

    private RpTheme() {
    }

    static void load(Activity activity) {
    }

    static int c(int color) {
        return color;
    }

    static int colorFor(int color) {
        return c(color);
    }

    static int on(int dark) {
        return dark;
    }
}
