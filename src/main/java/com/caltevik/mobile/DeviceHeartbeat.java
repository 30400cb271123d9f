/*
 * Sends a small JSON heartbeat with the installation id, version and variant to the panel's
 * heartbeat endpoint, at most once per interval in each process. send throttles with the static
 * timestamp and starts a daemon thread that runs post. post gets the persistent id from id(),
 * builds and POSTs the body, and logs the status code or the exception, with the elapsed time, to
 * NetworkLog. panelOrigin derives the server origin from the configuration URL.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Latido de dispositivo: envía al panel el id de instalación, la versión
 * y la variante (POST /api/devices/heartbeat). Los errores solo se anotan
 * en el registro de red.
 */
final class DeviceHeartbeat {
    private DeviceHeartbeat() { }

    /**
     * Holds the time the last heartbeat was started in this process; zero means none yet, and the
     * value starts again from zero when the process restarts.
     */
    private static long lastSent;
    private static String id(Context context) {
        SharedPreferences store = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String value = store.getString("id", "");
        // Generates a random UUID on first use and stores it, so every later heartbeat sends the
        // same id until the app data is cleared.
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            store.edit().putString("id", value).apply();
        }
        return value;
    }

    /** Deriva scheme://host(:puerto) de la URL de configuración del panel. */
    private static String panelOrigin() {
        try {
            Uri base = Uri.parse("https://panel.example/api/movil/config.php");
            String scheme = base.getScheme(), host = base.getHost();
            if (scheme == null || host == null) return null;
            // getPort returns -1 when the URL has no explicit port, and in that case no ":port"
            // suffix is added.
            int port = base.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Runs on the worker thread, and both context arguments receive the application context from
     * send.
     */
    private static void post(Context context, String origin, Context appContext) {
        long startedAt = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("id", id(context));
            body.put("appVersion", "0.84.0");
            body.put("device", "mobile");
            byte[] payload = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(origin + "/api/devices/heartbeat").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Declara la longitud exacta del cuerpo.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload);
            }
            // getResponseCode waits for the reply, and the code, or in the catch the exception, is
            // logged with the elapsed milliseconds.
            NetworkLog.record(appContext, "heartbeat -> " + connection.getResponseCode()
                    + " (" + (System.currentTimeMillis() - startedAt) + " ms)");
        } catch (Throwable error) {
            NetworkLog.record(appContext, "heartbeat -> " + error.getClass().getSimpleName() + " " + error.getMessage()
                    + " (" + (System.currentTimeMillis() - startedAt) + " ms)");
        } finally {
            // The connection is released whether or not the request succeeded.
            if (connection != null) connection.disconnect();
        }
    }

    /** Como mucho un latido por intervalo y proceso. */
    static final long INTERVAL_MS = 15L * 60L * 1000L;

    static void send(Context context) {
        // Avisa a la sesión de que la app está delante y manda el latido al panel en segundo plano.
        RpApp.foreground(context);
        try {
            final String origin = panelOrigin();
            long now = System.currentTimeMillis();
            // Skips the send when the origin can't be derived or when less than 15 minutes have
            // passed since the last one; a call 10 minutes after the first returns without
            // sending.
            if (context == null || origin == null || (lastSent != 0L && now - lastSent < INTERVAL_MS)) return;
            // The timestamp is set before the request, so a failed heartbeat still blocks retries
            // for the full interval.
            lastSent = now;
            final Context app = context.getApplicationContext();
            Thread worker = new Thread(() -> post(app, origin, app), "rp-heartbeat");
            // The thread is a daemon, so it never keeps the process alive.
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable ignored) {
        }
    }
}
