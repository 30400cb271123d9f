package com.caltevik.mobile;

import android.app.Activity;
import android.view.View;

/** Envío del video a un televisor con Google Cast. */
final class CastBridge {
    CastBridge(Activity activity, Runnable onConnected) {
    }

    View button(int style) {
        return null;
    }

    void media(String url, String title, boolean live, long resumeMs) {
    }

    boolean connected() {
        return false;
    }

    void close() {
    }
}
