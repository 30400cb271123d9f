/*
 * Not part of the Google Cast SDK: the one stand-in receiver (a TV is a device, not available to a
 * JVM host). It connects when a session starts and keeps what it was last asked to load: the
 * address, the title, live or not, and the start position.
 */
package com.google.android.gms.cast.standin;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;

public final class StandInReceiver {
    private static final StandInReceiver TV = new StandInReceiver();
    private final CastDevice device = new CastDevice("TV de la sala");
    private boolean connected;
    private String url, title, contentType;
    private boolean live;
    private long startMs;
    private int loads;

    private StandInReceiver() {
    }

    public static StandInReceiver get() {
        return TV;
    }

    public synchronized CastDevice device() {
        return device;
    }

    public synchronized void connect() {
        connected = true;
    }

    /** Leaving the session keeps the media playing on the TV unless stopCasting is asked for. */
    public synchronized void disconnect(boolean stopCasting) {
        connected = false;
        if (stopCasting) url = title = contentType = null;
    }

    /** Only a connected receiver takes a load; the request replaces what it was playing. */
    public synchronized void load(MediaLoadRequestData request) {
        MediaInfo info = request == null ? null : request.getMediaInfo();
        if (!connected || info == null || info.getContentId() == null) return;
        url = info.getContentId();
        MediaMetadata metadata = info.getMetadata();
        title = metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE);
        contentType = info.getContentType();
        live = info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
        startMs = request.getCurrentTime();
        loads++;
    }

    public synchronized boolean connected() {
        return connected;
    }

    public synchronized String url() {
        return url;
    }

    public synchronized String title() {
        return title;
    }

    public synchronized String contentType() {
        return contentType;
    }

    public synchronized boolean live() {
        return live;
    }

    public synchronized long startMs() {
        return startMs;
    }

    public synchronized int loads() {
        return loads;
    }
}
