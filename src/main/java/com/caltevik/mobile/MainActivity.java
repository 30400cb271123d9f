package com.caltevik.mobile;

import android.app.Activity;

import org.json.JSONObject;

/** Inicio de la app. */
public class MainActivity extends Activity {
    static final class Recommendation {
        final JSONObject item;
        final String kind;

        Recommendation(JSONObject item, String kind) {
            this.item = item;
            this.kind = kind;
        }
    }

    void rpLogout() {
    }

    void rpExoShown(int channelId) {
    }

    boolean rpExoMuted() {
        return false;
    }

    void rpExoFallback(int channelId) {
    }
}
