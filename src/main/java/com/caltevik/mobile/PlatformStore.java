/*
 * Persists PlatformEntry rows in one SQLite table keyed by the kind:id string, in a database file
 * named from a hash of the profile key. Array fields are stored as '|'-joined text and split back
 * on read. Instance reads and the batched upsert are synchronized on the helper, and peek opens a
 * short-lived store for a single lookup.
 */
package com.caltevik.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Caché local de datos de plataformas; un archivo de base de datos por clave de perfil. */
final class PlatformStore extends SQLiteOpenHelper {
    private static String name(String profileKey) {
        // SHA-256 of "plataformas|" plus the key, with the first 12 bytes written as 24 lowercase
        // hex characters; if hashing throws, the hex of the key's hashCode is used instead.
        String seed = "plataformas|" + profileKey;
        String hexValue;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(seed.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 12; i++) hex.append(String.format("%02x", bytes[i] & 0xff));
            hexValue = hex.toString();
        } catch (Exception e) { hexValue = Integer.toHexString(profileKey.hashCode()); }
        return "plataformas_" + hexValue + ".db";
    }

    /**
     * Schema version 2 added the cast column; the application context is taken from whatever
     * context is passed in.
     */
    PlatformStore(Context app, String profileKey) { super(app.getApplicationContext(), name(profileKey), null, 2); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE content(k TEXT PRIMARY KEY,kind TEXT,cid INTEGER,tmdb INTEGER,platforms TEXT,originals TEXT,region TEXT,checked INTEGER,state INTEGER,cast TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 databases get the cast column added; if the ALTER throws, onCreate is run
        // instead.
        if (oldVersion < 2) { try { db.execSQL("ALTER TABLE content ADD COLUMN cast TEXT"); } catch (Throwable retry) { onCreate(db); } }
    }

    /**
     * Example: ["A","B"] becomes "A|B", and an empty array becomes ""; an item that itself
     * contains '|' comes back as two items.
     */
    private static String join(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) { if (i > 0) builder.append('|'); builder.append(values[i]); }
        return builder.toString();
    }
    /**
     * Null or empty text gives an empty array, so an empty list round-trips as zero items rather
     * than one empty string.
     */
    private static String[] split(String joined) { return joined == null || joined.isEmpty() ? new String[0] : joined.split("\\|"); }

    private static PlatformEntry read(Cursor cursor) {
        PlatformEntry entry = new PlatformEntry();
        // Column positions follow the order of the SELECT lists in loadAll and get.
        entry.key = cursor.getString(0); entry.kind = cursor.getString(1); entry.id = cursor.getInt(2);
        entry.tmdbId = cursor.getInt(3); entry.platforms = split(cursor.getString(4));
        entry.originals = split(cursor.getString(5)); entry.region = cursor.getString(6);
        entry.checked = cursor.getLong(7); entry.state = cursor.getInt(8);
        // cast is looked up by name and yields an empty array if the column is absent.
        int castIndex = cursor.getColumnIndex("cast");
        entry.cast = castIndex >= 0 ? split(cursor.getString(castIndex)) : new String[0];
        return entry;
    }

    synchronized Map<String, PlatformEntry> loadAll() {
        HashMap<String, PlatformEntry> map = new HashMap<>();
        // cast is quoted because CAST is an SQL keyword; an error partway through returns the rows
        // read so far.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT k,kind,cid,tmdb,platforms,originals,region,checked,state,\"cast\" FROM content", null)) {
            while (cursor.moveToNext()) { PlatformEntry entry = read(cursor); map.put(entry.key, entry); }
        } catch (Throwable ignored) {}
        return map;
    }

    synchronized PlatformEntry get(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT k,kind,cid,tmdb,platforms,originals,region,checked,state,\"cast\" FROM content WHERE k=?", new String[]{key})) {
            return cursor.moveToFirst() ? read(cursor) : null;
        } catch (Throwable e) { return null; }
    }

    /**
     * One transaction per batch; CONFLICT_REPLACE overwrites any row with the same k, and an
     * exception before setTransactionSuccessful rolls back the whole batch and is swallowed.
     */
    synchronized void putAll(List<PlatformEntry> entries) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (PlatformEntry entry : entries) {
                    ContentValues values = new ContentValues();
                    values.put("k", entry.key); values.put("kind", entry.kind); values.put("cid", entry.id);
                    values.put("tmdb", entry.tmdbId); values.put("platforms", join(entry.platforms));
                    values.put("originals", join(entry.originals)); values.put("region", entry.region);
                    values.put("checked", entry.checked); values.put("state", entry.state); values.put("cast", join(entry.cast));
                    db.insertWithOnConflict("content", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        } catch (Throwable ignored) {}
    }

    static PlatformEntry peek(Context app, String profileKey, String kind, int id) {
        // Opens the profile's store for one key and closes it in all cases; returns null when the
        // row is absent or the read fails.
        PlatformStore store = new PlatformStore(app, profileKey);
        try { return store.get(kind + ":" + id); } finally { store.close(); }
    }
}
