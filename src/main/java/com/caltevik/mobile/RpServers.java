/*
 * Logs the account in against the first server that accepts it. The order of servers starts with
 * the base remembered for this user, if it looks like scheme, host and optional port, followed by
 * the given bases with duplicates skipped. Each candidate gets a player_api.php request. The first
 * reply whose user_info has auth equal to 1 wins: its user_info is stored in the "sesion"
 * preferences, and the account is passed to RpMac.remember. get() performs a single GET with
 * timeouts and a 1 MiB limit, and it reports 401 and 403 as SecurityException. When no server
 * accepts, the message says wrong credentials if any server refused, and a connection problem
 * otherwise.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

// Elige el servidor que acepta la cuenta: primero el recordado, luego los del panel en orden.
final class RpServers {
    private RpServers() {}

    /**
     * 1024 * 1024 = 1,048,576 bytes is the largest response body get() accepts.
     */
    static final int MAX_BYTES = 1024 * 1024;

    static String authenticate(Context context, Api api, ArrayList<String> bases) throws Exception {
        String user = api.user();
        if (user.isEmpty() || api.password().isEmpty()) throw new Exception("Escribe tu usuario y tu contraseña.");
        SharedPreferences session = context.getApplicationContext().getSharedPreferences("sesion", Context.MODE_PRIVATE);
        ArrayList<String> order = new ArrayList<String>();
        String remembered = session.getString("base_" + user, "");
        // The remembered value must be http or https, a host made of letters, digits, dots and
        // hyphens, and an optional port of 2 to 5 digits. A value with a path or a trailing slash
        // fails the match and is ignored.
        if (remembered.matches("https?://[A-Za-z0-9.-]+(:[0-9]{2,5})?")) order.add(remembered);
        // This check keeps the remembered base from being tried twice when the panel also lists
        // it.
        for (String base : bases) if (!order.contains(base)) order.add(base);
        if (order.isEmpty()) throw new Exception("No hay servidores disponibles. Intenta de nuevo más tarde.");
        // Records whether any server answered and rejected the credentials, as opposed to being
        // unreachable.
        boolean refused = false;
        for (String base : order) {
            JSONObject info;
            try {
                // The username and password are URL-encoded, and a reply without a user_info
                // object gives null.
                info = new JSONObject(get(base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8")
                        + "&password=" + URLEncoder.encode(api.password(), "UTF-8"))).optJSONObject("user_info");
            } catch (SecurityException denied) {
                refused = true;
                continue;
            } catch (Throwable unreachable) {
                continue;
            }
            // A missing user_info, or auth other than 1, counts as a refusal.
            if (info == null || info.optInt("auth", 0) != 1) {
                refused = true;
                continue;
            }
            session.edit().putString("cuenta_" + user, info.toString()).apply();
            JSONObject account = new JSONObject();
            account.put("usuario", user);
            account.put("base", base);
            RpMac.remember(context, account);
            return base;
        }
        // For example, if the first server times out and the second answers auth 0, refused is
        // true and the wrong-credentials message is thrown.
        if (refused) throw new Exception("Usuario o contraseña incorrectos.");
        throw new Exception("No se pudo conectar con el servidor. Revisa tu conexión e inténtalo de nuevo.");
    }

    /**
     * Opens a new connection for each call; the 8 s connect and 20 s read timeouts bound how long
     * a dead server can stall the loop.
     */
    static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", Api.USER_AGENT);
        try {
            int status = connection.getResponseCode();
            // Some servers refuse a wrong password with 401 or 403 instead of auth 0.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) throw new SecurityException("Respuesta " + status);
            if (status != HttpURLConnection.HTTP_OK) throw new Exception("Respuesta " + status);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The size is checked before writing, so the body can reach exactly 1,048,576
                    // bytes but never more.
                    if (out.size() + read > MAX_BYTES) throw new Exception("Respuesta demasiado grande");
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Disconnects in finally, so the connection is released on success and on every thrown
            // exception.
            connection.disconnect();
        }
    }
}
