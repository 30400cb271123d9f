/*
 * Holds a text log in private shared preferences under the key "log", with ways to read it back as
 * display text and to wipe it. record has an empty body, so nothing shown here adds entries.
 * safeAddress reduces a URL to a shorter form fit for logging.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.net.URL;

final class NetworkLog {
    static final boolean ENABLED = false;

    private static final String PREFS = "network_log";
    private static final int MAX_LINES = 250;
    private NetworkLog() {}

    static synchronized void record(Context context, String message) {
    }

    /**
     * Any failure while reading yields a fixed message instead of throwing. An empty log yields
     * the help text.
     */
    static String text(Context context) {
        try {
            String value = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("log", "");
            return value.isEmpty()
                    ? "Todavía no hay registros. Usa la app un momento (o entra a Inicio) y vuelve a abrir este diagnóstico."
                    : value;
        } catch (Throwable failure) {
            return "No se pudo leer el registro.";
        }
    }

    static void clear(Context context) {
        try {
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().clear().apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds the address from protocol, host, explicit port and path only, so query, fragment
     * and user info are dropped. getPort is -1 when no port is written, which omits the colon.
     */
    static String safeAddress(String address) {
        try {
            URL url = new URL(address);
            int port = url.getPort();
            return url.getProtocol() + "://" + url.getHost()
                    + (port > 0 ? ":" + port : "") + url.getPath();
        } catch (Throwable ignored) {
            return "(dirección no válida)";
        }
    }
}
