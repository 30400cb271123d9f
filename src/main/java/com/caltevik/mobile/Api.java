/*
 * Keeps the login user and password in the "sesion" preferences and builds player_api.php
 * addresses from a base address plus those credentials, so credentials() must run before any list,
 * info or stream call, or empty values get encoded. config() fetches the remote configuration and
 * passes it to RpPanel.sync, and bases() turns it into checked base addresses that the fetch
 * methods and authenticate() take. Every fetch uses the same timeouts and user agent and writes
 * one NetworkLog line with the outcome and elapsed time, on success or failure.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acceso a la API Xtream Codes (player_api.php), configuración remota del panel y autenticación contra servidores.
 */
final class Api {
    /**
     * Sent on every request here and also reused by AppUpdater for the APK download.
     */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0";

    private final Context appContext;
    /**
     * Holds the user, the password and, under "cuenta_" plus the user name, that account's JSON.
     */
    private final SharedPreferences prefs;

    Api(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("sesion", Context.MODE_PRIVATE);
    }

    /**
     * Returns the empty string when nobody is logged in.
     */
    String user() {
        return prefs.getString("usuario", "");
    }

    String password() {
        return prefs.getString("clave", "");
    }

    /**
     * A missing key parses "{}" into an empty object, and unparseable text is also turned into an
     * empty object, so callers never get null.
     */
    JSONObject accountInfo() {
        try {
            return new JSONObject(prefs.getString("cuenta_" + user(), "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    void credentials(String usuario, String clave) {
        prefs.edit().putString("usuario", usuario).putString("clave", clave).apply();
    }

    /**
     * Only the credentials are removed; the "cuenta_" account JSON for that user stays in the
     * store.
     */
    void logout() {
        prefs.edit().remove("usuario").remove("clave").apply();
    }

    // --- Conexión ---

    private String request(String address) throws Exception {
        long inicio = System.currentTimeMillis();
        // Only this derived form goes into the log lines, never the raw address, which carries the
        // credentials in its query.
        String segura = com.caltevik.mobile.NetworkLog.safeAddress(address);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            int status = connection.getResponseCode();
            // Measured when the response headers arrive, so the logged time leaves out reading the
            // body.
            long ms = System.currentTimeMillis() - inicio;
            if (status != HttpURLConnection.HTTP_OK) {
                // For example, a 404 becomes "Respuesta 404", which the catch below logs before
                // rethrowing.
                throw new Exception("Respuesta " + status);
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                String body = out.toString("UTF-8");
                com.caltevik.mobile.NetworkLog.record(appContext, segura + " -> 200, " + body.length() + " bytes (" + ms + " ms)");
                return body;
            }
        } catch (Exception e) {
            long ms = System.currentTimeMillis() - inicio;
            // Logs the message, or the exception class when there is none, then rethrows the
            // original exception; finally disconnects on every path.
            com.caltevik.mobile.NetworkLog.record(appContext, segura + " -> " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + " (" + ms + " ms)");
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /** Config remota del panel. Se guarda en RpPanel en el mismo paso. */
    JSONObject config() throws Exception {
        // A body that is not a JSON object throws here, before RpPanel.sync runs.
        JSONObject configuracion = new JSONObject(request("https://panel.example/api/movil/config.php"));
        com.caltevik.mobile.RpPanel.sync(appContext, configuracion);
        return configuracion;
    }

    ArrayList<String> bases(JSONObject configuracion) {
        ArrayList<String> lista = new ArrayList<>();
        // With no "apiBases" array, the result is an empty list.
        JSONArray arreglo = configuracion.optJSONArray("apiBases");
        if (arreglo == null) {
            return lista;
        }
        // The cap of 64 counts accepted entries only, so rejected items do not use it up.
        for (int i = 0; i < arreglo.length() && lista.size() < 64; i++) {
            String base = arreglo.optString(i, "").trim().replaceAll("/+$", "");
            if (base.matches("https?://[A-Za-z0-9.-]+(:[0-9]{2,5})?")) {
                lista.add(base);
            }
        }
        return lista;
    }

    private String endpoint(String base, String action) throws Exception {
        // Both credentials are URL-encoded, but action is appended as given. An empty action
        // leaves the address with only username and password.
        return base + "/player_api.php?username=" + URLEncoder.encode(user(), "UTF-8")
                + "&password=" + URLEncoder.encode(password(), "UTF-8")
                + (action.isEmpty() ? "" : "&action=" + action);
    }

    JSONArray list(String base, String action) throws Exception {
        return new JSONArray(request(endpoint(base, action)));
    }

    /**
     * Descarga y parsea la lista en streaming, conservando solo las claves indicadas cuyo valor sea texto o número.
     * Los elementos que no son objetos se descartan.
     */
    JSONArray listTrimmed(String base, String action, Set<String> conservar) throws Exception {
        // Same connection setup as request(), but the body is parsed as it streams and is never
        // held as one string.
        String address = endpoint(base, action);
        long inicio = System.currentTimeMillis();
        String segura = com.caltevik.mobile.NetworkLog.safeAddress(address);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("Respuesta " + status);
            }
            JSONArray resultado = new JSONArray();
            try (JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // The top level must be an array; an object response makes beginArray throw, which
                // is logged and rethrown.
                reader.beginArray();
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    JSONObject objeto = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String clave = reader.nextName();
                        JsonToken tipo = reader.peek();
                        if (conservar.contains(clave) && (tipo == JsonToken.STRING || tipo == JsonToken.NUMBER)) {
                            // nextString keeps numbers in their text form, so 123 is stored as
                            // "123". Listed keys whose values are objects, arrays, booleans or
                            // null are skipped.
                            objeto.put(clave, reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Added even when no key was kept, giving an empty object for that element.
                    resultado.put(objeto);
                }
                reader.endArray();
            }
            long ms = System.currentTimeMillis() - inicio;
            // Logs the element count rather than a size, and the time here includes the whole
            // parse.
            com.caltevik.mobile.NetworkLog.record(appContext, segura + " -> 200, " + resultado.length() + " elementos (" + ms + " ms)");
            return resultado;
        } catch (Exception e) {
            long ms = System.currentTimeMillis() - inicio;
            com.caltevik.mobile.NetworkLog.record(appContext, segura + " -> " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + " (" + ms + " ms)");
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    JSONObject seriesInfo(String base, int seriesId) throws Exception {
        // The id is appended after the action as an extra query parameter.
        return new JSONObject(request(endpoint(base, "get_series_info") + "&series_id=" + seriesId));
    }

    JSONObject movieInfo(String base, int vodId) throws Exception {
        return new JSONObject(request(endpoint(base, "get_vod_info") + "&vod_id=" + vodId));
    }

    String stream(String base, String kind, int streamId, String container) throws Exception {
        return base + "/" + kind + "/" + URLEncoder.encode(user(), "UTF-8") + "/"
                + URLEncoder.encode(password(), "UTF-8") + "/" + streamId + "." + container;
    }

    String authenticate(ArrayList<String> bases) throws Exception {
        // Hands this instance to RpServers together with the candidate bases.
        return com.caltevik.mobile.RpServers.authenticate(appContext, this, bases);
    }
}
