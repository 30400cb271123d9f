package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Ajusta el versionCode de "androidUpdate" del catálogo según el APK realmente
 * instalado, para no seguir ofreciendo una actualización que ya está instalada.
 */
final class RpUpdate {
    static final String PREFS = "rp_update";

    private RpUpdate(){}

    /** Compara el sha256 anunciado con el del APK instalado. Si coinciden, o si la
     *  misma oferta ya se vio instalada dos veces, rebaja el versionCode ofrecido a
     *  la versión instalada. */
    static void apply(Context ctx, JSONObject catalog) {
        if (ctx == null || catalog == null) return;
        try {
            JSONObject au = catalog.optJSONObject("androidUpdate");
            if (au == null) return;
            int offered = au.optInt("versionCode", 0);
            String sha = au.optString("sha256", "").trim().toLowerCase();
            // Only a positive versionCode and a sha256 of exactly 64 hex characters (after trim
            // and lowercasing) are acted on. Anything else leaves the catalog unchanged.
            if (offered <= 0 || !sha.matches("[0-9a-f]{64}")) return;

            ctx = ctx.getApplicationContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int local = pi.versionCode;
            if (local <= 0) return;

            String selfSha = selfSha(ctx);
            // A hash that cannot be computed leaves the catalog as it came.
            if (selfSha.length() == 0) return;

            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (selfSha.equals(sha)) {
                // Corre lo anunciado: se recuerda como conocido y se descarta la oferta pendiente.
                if (sp.getInt("known", 0) != offered || !selfSha.equals(sp.getString("knownSha", ""))
                        || sp.contains("offerSha")) {
                    // Writes only when the stored state differs, so there is no edit on every
                    // call.
                    sp.edit().putInt("known", offered).putString("knownSha", selfSha)
                      .remove("offerSha").remove("offerStamp").remove("offerInstalls").apply();
                }
                upToDate(au, offered, local);
                return;
            }

            // La oferta no supera lo instalado (o lo ya conocido para este mismo APK).
            int floor = selfSha.equals(sp.getString("knownSha", ""))
                    ? Math.max(local, sp.getInt("known", 0)) : local;
            if (offered <= floor) {
                upToDate(au, offered, local);
                return;
            }

            long stamp = pi.lastUpdateTime; // cambia con cada instalación
            if (sha.equals(sp.getString("offerSha", ""))) {
                // A missing offerStamp defaults to the current stamp, so it never counts as a new
                // install.
                if (sp.getLong("offerStamp", stamp) != stamp) {
                    // Counts distinct lastUpdateTime values after the first sighting. Example:
                    // stamp A is stored, B gives n=1, C gives n=2 and the offer is marked known.
                    int n = sp.getInt("offerInstalls", 0) + 1;
                    if (n >= 2) {
                        // Segunda instalación con la misma oferta pendiente: se da por conocida.
                        sp.edit().putInt("known", offered).putString("knownSha", selfSha)
                          .remove("offerSha").remove("offerStamp").remove("offerInstalls").apply();
                        upToDate(au, offered, local);
                    } else {
                        sp.edit().putLong("offerStamp", stamp).putInt("offerInstalls", n).apply();
                    }
                }
            } else {
                // Oferta nueva vista por primera vez en esta instalación.
                sp.edit().putString("offerSha", sha).putLong("offerStamp", stamp).remove("offerInstalls").apply();
            }
        } catch (Throwable ignored) {
            // Cualquier fallo deja el catálogo como vino.
        }
    }

    /** Si la versión ofrecida supera la instalada, la rebaja a la instalada. */
    private static void upToDate(JSONObject au, int offered, int installed) throws Exception {
        // Only ever lowers the offered versionCode, never raises it.
        if (offered > installed) au.put("versionCode", installed);
    }

    /** sha256 del APK instalado (sourceDir), cacheado en prefs por ruta, tamaño y
     *  fecha de modificación. Devuelve "" si no se puede calcular. */
    static String selfSha(Context ctx) {
        try {
            String fp = ctx.getApplicationInfo().sourceDir;
            if (fp == null || fp.length() == 0) return "";
            File f = new File(fp);
            if (!f.isFile()) return "";
            // Any change of path, size or modification time forces the hash to be recomputed.
            String key = fp + "|" + f.length() + "|" + f.lastModified();
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cached = sp.getString("selfSha", "");
            if (cached.length() == 64 && key.equals(sp.getString("selfKey", ""))) return cached;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fin = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = fin.read(buf)) != -1) md.update(buf, 0, n);
            }
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder(64);
            for (byte b : d) {
                // Masking avoids sign extension: byte -1 becomes 255 and prints as ff.
                int v = b & 0xff;
                sb.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
            }
            String sha = sb.toString();
            sp.edit().putString("selfKey", key).putString("selfSha", sha).apply();
            return sha;
        } catch (Throwable t) { return ""; }
    }
}
