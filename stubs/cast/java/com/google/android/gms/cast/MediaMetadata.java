/*
 * Stand-in for the Google Cast sender SDK (not served here): only the members CastBridge calls,
 * plus the getter the stand-in receiver reads.
 */
package com.google.android.gms.cast;

import java.util.HashMap;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final HashMap<String, String> strings = new HashMap<>();

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }
}
