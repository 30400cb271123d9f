/*
 * Stores the download queue in SQLite, with one database file per owner whose name comes from a
 * hash of the owner. There is a single table: `all` reads every row oldest first, `put` inserts or
 * replaces a row by id, and `delete` removes one by id. All three are synchronized on the store
 * and swallow database errors, so a failure shows up as a short or empty list or as a write that
 * silently did not happen.
 */
package com.caltevik.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Локальная очередь загрузок в SQLite. Отдельный файл БД на каждого
 * владельца (хэш в имени файла), так что задачи разных владельцев не смешиваются.
 *
 * Таблица одна, `state` — код жизненного цикла задачи.
 */
final class DownloadStore extends SQLiteOpenHelper {

    DownloadStore(Context ctx, String owner) {
        // The helper keeps the application context rather than the caller's, and version 2 sends
        // older files through `onUpgrade`.
        super(ctx.getApplicationContext(), name(owner), null, 2);
    }

    /**
     * The same owner always gives the same file. Twelve bytes give 24 hex characters, e.g.
     * "descargas_" + 24 chars + ".db". If hashing fails, the name comes from String.hashCode
     * instead, so it differs from the SHA-based name for the same owner.
     */
    private static String name(String owner) {
        String hash;
        try {
            // первые 12 байт SHA-256 в hex
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("descargas|" + owner).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking with `0xff` stops negative bytes from sign-extending, so byte -1 becomes
            // "ff" and each byte always gives exactly two characters.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i] & 0xff));
            hash = sb.toString();
        } catch (Exception e) { hash = Integer.toHexString(owner.hashCode()); }
        return "descargas_" + hash + ".db";
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the full version-2 schema, including `segments`, so it never runs
        // `onUpgrade`.
        db.execSQL("CREATE TABLE downloads(" +
                "id TEXT PRIMARY KEY,dkey TEXT,kind TEXT,cid INTEGER,eid INTEGER,ext TEXT," +
                "title TEXT,subtitle TEXT,series_name TEXT,item TEXT,season INTEGER,episode INTEGER," +
                "state INTEGER,total INTEGER,done INTEGER,file TEXT,wrapped TEXT,iv TEXT," +
                "created INTEGER,updated INTEGER,error TEXT,segments TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // версия 2 добавила колонку `segments`
        if (oldV < 2) try { db.execSQL("ALTER TABLE downloads ADD COLUMN segments TEXT"); }
            catch (Throwable ignored) {}
    }

    private static DownloadItem read(android.database.Cursor c) {
        DownloadItem d = new DownloadItem();
        // колонки `segments` может не быть — тогда пустая строка
        d.segments = (c.getColumnIndex("segments") >= 0) ? c.getString(c.getColumnIndex("segments")) : null;
        if (d.segments == null) d.segments = "";
        // The fixed indices 0–20 assume the column order of the SELECT in `all`, so reordering
        // that query would put values in the wrong fields.
        d.id = c.getString(0); d.key = c.getString(1); d.kind = c.getString(2);
        d.cid = c.getInt(3); d.eid = c.getInt(4); d.ext = c.getString(5);
        d.title = c.getString(6); d.subtitle = c.getString(7); d.seriesName = c.getString(8);
        d.itemJson = c.getString(9); d.season = c.getInt(10); d.episode = c.getInt(11);
        d.state = c.getInt(12); d.total = c.getLong(13); d.done = c.getLong(14);
        d.file = c.getString(15); d.wrapped = c.getString(16); d.iv = c.getString(17);
        d.created = c.getLong(18); d.updated = c.getLong(19);
        // A null error becomes an empty string, so callers never see a null here.
        d.error = c.getString(20) != null ? c.getString(20) : "";
        return d;
    }

    synchronized List<DownloadItem> all() {
        List<DownloadItem> out = new ArrayList<>();
        // If the query fails partway, rows already read are still returned and the error is not
        // reported.
        try (android.database.Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,dkey,kind,cid,eid,ext,title,subtitle,series_name,item,season,episode,"
                + "state,total,done,file,wrapped,iv,created,updated,error,segments FROM downloads ORDER BY created", null)) {
            while (c.moveToNext()) out.add(read(c));
        } catch (Throwable ignored) {}
        return out;
    }

    synchronized void put(DownloadItem d) {
        try {
            ContentValues v = new ContentValues();
            v.put("id", d.id); v.put("dkey", d.key); v.put("kind", d.kind);
            v.put("cid", d.cid); v.put("eid", d.eid); v.put("ext", d.ext);
            v.put("title", d.title); v.put("subtitle", d.subtitle);
            v.put("series_name", d.seriesName); v.put("item", d.itemJson);
            v.put("season", d.season); v.put("episode", d.episode);
            v.put("state", d.state); v.put("total", d.total); v.put("done", d.done);
            v.put("file", d.file); v.put("wrapped", d.wrapped); v.put("iv", d.iv);
            v.put("created", d.created); v.put("updated", d.updated); v.put("error", d.error);
            v.put("segments", d.segments);
            // `CONFLICT_REPLACE` overwrites the whole row that has the same id, so the item must
            // carry every field, not just the changed ones.
            getWritableDatabase().insertWithOnConflict("downloads", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable ignored) {}
    }

    synchronized void delete(String id) {
        // An unknown id deletes nothing and raises no error.
        try { getWritableDatabase().delete("downloads", "id=?", new String[]{id}); }
        catch (Throwable ignored) {}
    }
}
