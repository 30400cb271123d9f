package com.caltevik.mobile;

import android.app.Activity;

/** Diálogos de confirmación y de elección con el estilo oscuro de la app. */
final class Sheet {
    interface Choice {
        void chosen(int index);
    }

    private Sheet() {
    }

    static void confirm(Activity activity, String title, String message, String ok, String cancel, Runnable onOk) {
    }

    static void choose(Activity activity, String title, String subtitle, String[] labels, String[] details,
                       int checked, Choice onChoose, String extra, Runnable onExtra) {
    }
}
