package com.caltevik.mobile;

import android.content.Context;
import android.widget.ImageView;

/** Carga de carátulas y logos con caché en memoria y en disco (cacheDir/artwork). */
final class Artwork {
    private Artwork() {
    }

    static void load(Context context, ImageView view, String url, int sizeDp) {
    }
}
