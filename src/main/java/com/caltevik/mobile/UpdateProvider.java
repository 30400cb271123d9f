/*
 * Serves one read-only file to other apps through a content URI: the APK whose location
 * AppUpdater.apkFile gives, at the exact path /update.apk. file() is the shared gate. Through it,
 * openFile throws FileNotFoundException for a wrong path or a missing file, and query returns a
 * null cursor instead. getType looks only at the path, and insert, update and delete always throw.
 */
package com.caltevik.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sirve al instalador el APK descargado (AppUpdater.apkFile) en
 * content://com.caltevik.mobile.apk/update.apk: solo lectura, no exportado, con permiso por URI.
 */
public class UpdateProvider extends ContentProvider {
    /**
     * Compared with Uri.getPath after a leading slash is added, and also reported as the display
     * name by query.
     */
    static final String NAME = "update.apk";
    static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() {
        return true;
    }

    File file(Uri uri) throws FileNotFoundException {
        // Only the exact path /update.apk passes. Any other path fails before the disk is touched.
        if (!("/" + NAME).equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        File apk = AppUpdater.apkFile(getContext());
        // isFile is false both for an absent path and for a directory, so either one reads as not
        // found.
        if (!apk.isFile()) throw new FileNotFoundException(uri.toString());
        return apk;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "rw" or "w", is refused before the file is looked
        // up.
        if (!"r".equals(mode)) throw new SecurityException("Solo lectura");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // Decided from the path alone, so the APK type is reported even while no file exists.
        return ("/" + NAME).equals(uri.getPath()) ? TYPE : null;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File apk;
        try {
            apk = file(uri);
        } catch (FileNotFoundException missing) {
            // A missing file gives callers a null cursor rather than an exception.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // One row holding the fixed name and the byte length as it is at query time.
        cursor.addRow(new Object[]{NAME, apk.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Solo lectura");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Solo lectura");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Solo lectura");
    }
}
