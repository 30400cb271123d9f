/*
 * Connects the indexer to storage: TTL lookups read only the shared in-memory map, each saved
 * batch goes to the SQLite store and then into that map, logo paths go to TmdbKeys, and change
 * notices run the supplied callback.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Puente del indexador → base SQLite (segundo plano) + caché en memoria + logos. */
final class PlatformSink implements PlatformIndexer.Sink {
    private final Context app;
    private final PlatformStore store;
    private final ConcurrentHashMap<String, PlatformEntry> memory;
    private final Runnable onChanged;

    PlatformSink(Context app, PlatformStore store, ConcurrentHashMap<String, PlatformEntry> memory, Runnable onChanged) {
        this.app = app; this.store = store; this.memory = memory; this.onChanged = onChanged;
    }

    @Override public PlatformEntry get(String key) { return memory.get(key); }
    @Override public void save(List<PlatformEntry> batch) {
        store.putAll(batch);
        // The map is updated after the store write, so later TTL checks see the new checked times.
        for (PlatformEntry entry : batch) memory.put(entry.key, entry);
    }
    @Override public void logo(String platform, String path) { TmdbKeys.saveLogo(app, platform, path); }
    @Override public void changed() { onChanged.run(); }
}
