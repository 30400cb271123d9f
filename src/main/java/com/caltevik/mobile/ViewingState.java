/*
 * Keeps per-user favorites, a resume-playback history and a hashed PIN in a private
 * SharedPreferences file whose name comes from a SHA-256 hex digest of a fixed prefix plus the
 * user value from Api. Favorites and history are JSON arrays stored as strings under "favoritos"
 * and "continuar". Each element wraps the item with a "key" built from kind and id, and every
 * lookup and removal matches on that key. Each write reads the whole array, rebuilds it and stores
 * it with apply().
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewingState {
    private final SharedPreferences prefs;

    ViewingState(Context context, String username) {
        String base = "GX MAX|" + new Api(context).user();
        String profile;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Masking with 255 stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff", giving 64 hex characters.
            for (byte value : digest) builder.append(String.format("%02x", value & 255));
            profile = builder.toString();
        } catch (Exception e) { profile = Integer.toHexString(base.hashCode()); }
        prefs = context.getSharedPreferences("biblioteca_" + profile, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", and unparsable stored text gives an empty array, so callers
     * never get null.
     */
    private JSONArray read(String key) {
        try { return new JSONArray(prefs.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Series match on series_id and other kinds on stream_id; an item without its id gets a key
     * like "movie:", which every such item shares.
     */
    private String id(JSONObject item, String kind) {
        return kind + ":" + item.optString(kind.equals("series") ? "series_id" : "stream_id", "");
    }

    boolean isFavorite(JSONObject item, String kind) {
        String key = id(item, kind);
        JSONArray favorites = read("favoritos");
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject favorite = favorites.optJSONObject(i);
            if (favorite != null && key.equals(favorite.optString("key"))) return true;
        }
        return false;
    }

    /**
     * Removes every entry with this key, or appends a new one if none matched; null elements are
     * dropped from the rewritten array.
     */
    void toggle(JSONObject item, String kind) {
        String key = id(item, kind);
        JSONArray current = read("favoritos");
        JSONArray updated = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < current.length(); i++) {
            JSONObject favorite = current.optJSONObject(i);
            if (favorite == null) continue;
            if (key.equals(favorite.optString("key"))) removed = true;
            else updated.put(favorite);
        }
        if (!removed) updated.put(entry(item, kind, key));
        prefs.edit().putString("favoritos", updated.toString()).apply();
    }

    JSONArray favorites() { return read("favoritos"); }

    JSONArray history() { return read("continuar"); }

    /**
     * Only the hash decides whether a PIN exists; the salt is not checked.
     */
    boolean hasPin() { return !prefs.getString("pin_hash", "").isEmpty(); }

    /**
     * A missing or undecodable salt or hash makes the check return false instead of throwing.
     */
    boolean verifyPin(String pin) {
        if (!hasPin()) return false;
        try {
            byte[] salt = Base64.decode(prefs.getString("pin_salt", ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString("pin_hash", ""), Base64.NO_WRAP);
            return MessageDigest.isEqual(pinHash(pin, salt), expected);
        } catch (Exception error) { return false; }
    }

    /**
     * A fresh 16-byte salt on each call means the same PIN stores a different hash each time; if
     * hashing fails, the old PIN stays.
     */
    void setPin(String pin) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] hash = pinHash(pin, salt);
            prefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {}
    }

    void clearPin() { prefs.edit().remove("pin_salt").remove("pin_hash").apply(); }

    /**
     * PBKDF2 with 50000 iterations yields 32 bytes; clearPassword wipes the spec's copy of the PIN
     * even when derivation throws.
     */
    private byte[] pinHash(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 50000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } finally { spec.clearPassword(); }
    }

    private JSONObject entry(JSONObject item, String kind, String key) {
        JSONObject value = new JSONObject();
        try { value.put("key", key); value.put("kind", kind); value.put("item", item); } catch (Exception ignored) {}
        return value;
    }

    /**
     * Returns the first entry with the item's key, or null.
     */
    JSONObject findHistory(JSONObject item, String kind) {
        String key = id(item, kind);
        JSONArray values = history();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && key.equals(value.optString("key"))) return value;
        }
        return null;
    }

    void record(JSONObject item, String kind, int episodeId, String episodeName, long position, long duration) {
        if (item == null || !(kind.equals("movie") || kind.equals("series"))) return;
        String key = id(item, kind);
        JSONArray previous = history();
        JSONArray updated = new JSONArray();
        // A movie watched to within 10 seconds of its end leaves the history.
        if (duration > 0 && position >= duration - 10000 && kind.equals("movie")) {
            // With duration 5400000 and position 5391000, the threshold is 5390000, so the entry
            // is dropped; series never take this branch.
            for (int i = 0; i < previous.length(); i++) {
                JSONObject value = previous.optJSONObject(i);
                if (value != null && !key.equals(value.optString("key"))) updated.put(value);
            }
            prefs.edit().putString("continuar", updated.toString()).apply();
            return;
        }
        JSONObject value = entry(item, kind, key);
        try {
            value.put("episode_id", episodeId);
            value.put("episode_name", episodeName);
            // Negative positions and durations are stored as 0.
            value.put("position", Math.max(0, position));
            value.put("duration", Math.max(0, duration));
        } catch (Exception ignored) {}
        // The newest entry goes first, and older ones follow in order without the same key.
        updated.put(value);
        // The loop stops at 30 entries, so the oldest are dropped.
        for (int i = 0; i < previous.length() && updated.length() < 30; i++) {
            JSONObject old = previous.optJSONObject(i);
            if (old != null && !key.equals(old.optString("key"))) updated.put(old);
        }
        prefs.edit().putString("continuar", updated.toString()).apply();
    }
}
