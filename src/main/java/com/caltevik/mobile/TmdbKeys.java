package com.caltevik.mobile;

import android.content.Context;

/** Clave de TMDb del panel y rutas de logos por plataforma. */
final class TmdbKeys {
    private TmdbKeys() {
    }

    static String logoUrl(Context context, String platform) {
        return "";
    }

    static void saveLogo(Context context, String platform, String path) {
    }
}
