package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configuración del panel: secciones guardadas como texto JSON. */
final class RpPanel {
    static volatile boolean synced;
    static volatile long syncedAt;

    private RpPanel() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("panel", Context.MODE_PRIVATE);
    }

    static void sync(Context context, JSONObject config) {
    }

    static String navUrl(Context context, int index) {
        return "";
    }

    static File introFile(Context context) {
        return new File(context.getFilesDir(), "intro.mp4");
    }

    static JSONArray apps(Context context) {
        return new JSONArray();
    }

    static boolean accountHidden(Context context) {
        return false;
    }
}
