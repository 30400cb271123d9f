/*
 * Stand-in for libvlc's native engine (org.videolan.libvlc.MediaPlayer), which cannot load on a JVM
 * host. Only the members the app calls. It really opens the media it is given, on a background
 * thread: http(s) through HttpURLConnection, the app's 127.0.0.1 server directly, file paths from
 * disk. A media starts with one line
 *     RPMEDIA duration=<ms> video=<0|1> audio=<Name1|Name2> spu=<Name1|Name2>
 * (duration 0 for live) that gives the length and the tracks; the bytes after it are the data.
 * Events reach the EventListener on the main thread: a failed open gives EncounteredError; data
 * gives Buffering up to 100, Playing, and Vout when there is a video track and views are attached;
 * time advances while playing, never past the data read so far; EndReached comes at the end of the
 * duration or of the data.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    /**
     * Only Buffering, Playing, Paused, Stopped, EndReached, EncounteredError and Vout exist and
     * are sent here. Unlike libvlc, no Opening, TimeChanged or PositionChanged events are ever
     * sent, so a listener learns the playback position only by polling getTime.
     */
    public static final class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;
        private final float value;

        Event(int type, float value) {
            this.type = type;
            this.value = value;
        }

        public float getBuffering() {
            return value;
        }

        public int getVoutCount() {
            return (int) value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Only two of libvlc's scale types are kept. libvlc also has SURFACE_FIT_SCREEN, SURFACE_16_9,
     * SURFACE_4_3 and SURFACE_ORIGINAL.
     */
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FILL }

    /** Byte rate assumed for live media and media of unknown size, to turn bytes into time. */
    private static final long NOMINAL_RATE = 32 * 1024;
    private static final long MIN_CACHE = 64 * 1024;
    private static final long TICK_MS = 250;

    /** One open of one media: what the reader thread learnt and how far it got. */
    private static final class Session {
        final Uri uri;
        final long cacheMs;
        boolean closed, headerRead, ready, eof, starving;
        long dataLength = -1, duration, bytes;
        int bufferStep = -1;
        HttpURLConnection http;
        InputStream in;

        Session(Uri uri, long cacheMs) {
            this.uri = uri;
            this.cacheMs = cacheMs;
        }
    }

    private final Object lock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private EventListener listener;
    private Uri uri;
    private long startMs, cacheMs = 1000;
    private Session session;
    private boolean wantPlay, playing, ended, released, video, voutSent;
    private long time, length, lastTick;
    private float rate = 1f;
    private int volume = 100;
    private int audioTrack = -1, spuTrack = -1;
    private TrackDescription[] audioTracks, spuTracks;
    private VLCVideoLayout views;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private String aspect;

    /**
     * The LibVLC argument is ignored here, whereas libvlc builds its native player from that
     * instance.
     */
    public MediaPlayer(LibVLC lib) {
    }

    public void setEventListener(EventListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * The flag has no effect in this stub, unlike libvlc, where it changes how the video is
     * oriented within its views.
     */
    public void setUseOrientationFromBounds(boolean useBounds) {
    }

    public void setMedia(Media media) {
        synchronized (lock) {
            close();
            uri = media == null ? null : media.uri;
            String start = media == null ? null : media.option("start-time");
            String cache = media == null ? null : media.option("network-caching");
            try { startMs = start == null ? 0 : Math.max(0, Math.round(Double.parseDouble(start) * 1000)); } catch (NumberFormatException e) { startMs = 0; }
            try { cacheMs = cache == null ? 1000 : Math.max(0, Long.parseLong(cache)); } catch (NumberFormatException e) { cacheMs = 1000; }
            time = 0;
            length = 0;
            video = false;
            audioTracks = spuTracks = null;
            audioTrack = spuTrack = -1;
        }
    }

    public void play() {
        synchronized (lock) {
            if (released || uri == null) return;
            wantPlay = true;
            if (session == null || ended) { open(); return; }
            if (session.ready && !playing) start();
        }
    }

    public void pause() {
        synchronized (lock) {
            wantPlay = false;
            if (!playing) return;
            advance();
            playing = false;
            main.removeCallbacks(tick);
            emit(Event.Paused, 0);
        }
    }

    public void stop() {
        synchronized (lock) {
            boolean active = session != null;
            close();
            wantPlay = false;
            time = 0;
            if (active) emit(Event.Stopped, 0);
        }
    }

    public void release() {
        synchronized (lock) {
            close();
            released = true;
            uri = null;
            listener = null;
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return playing;
        }
    }

    public boolean isSeekable() {
        synchronized (lock) {
            return session != null && session.headerRead && !ended && length > 0;
        }
    }

    public long getLength() {
        synchronized (lock) {
            return length;
        }
    }

    public long getTime() {
        synchronized (lock) {
            return time;
        }
    }

    public long setTime(long ms) {
        synchronized (lock) {
            if (session == null || ended || length <= 0) return -1;
            advance();
            time = Math.max(0, Math.min(length, ms));
            lock.notifyAll();
            return time;
        }
    }

    public boolean setRate(float rate) {
        synchronized (lock) {
            if (rate <= 0) return false;
            advance();
            this.rate = rate;
            return true;
        }
    }

    public int setVolume(int volume) {
        synchronized (lock) {
            this.volume = Math.max(0, Math.min(200, volume));
            return 0;
        }
    }

    public int getVolume() {
        synchronized (lock) {
            return volume;
        }
    }

    public void setVideoScale(ScaleType type) {
        synchronized (lock) {
            scale = type == null ? ScaleType.SURFACE_BEST_FIT : type;
            if (type != null) aspect = null;
        }
    }

    public ScaleType getVideoScale() {
        synchronized (lock) {
            return scale;
        }
    }

    /** "16:9" and the like, or null for the media's own shape. */
    public void setAspectRatio(String aspect) {
        synchronized (lock) {
            this.aspect = aspect;
        }
    }

    public String getAspectRatio() {
        synchronized (lock) {
            return aspect;
        }
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        synchronized (lock) {
            views = layout;
            if (playing && video && !voutSent) { voutSent = true; emit(Event.Vout, 1); }
        }
    }

    public void detachViews() {
        synchronized (lock) {
            views = null;
            if (voutSent) { voutSent = false; emit(Event.Vout, 0); }
        }
    }

    public int getVideoTracksCount() {
        synchronized (lock) {
            return video ? 1 : 0;
        }
    }

    public TrackDescription[] getAudioTracks() {
        synchronized (lock) {
            return audioTracks;
        }
    }

    public TrackDescription[] getSpuTracks() {
        synchronized (lock) {
            return spuTracks;
        }
    }

    public int getAudioTrack() {
        synchronized (lock) {
            return audioTrack;
        }
    }

    public int getSpuTrack() {
        synchronized (lock) {
            return spuTrack;
        }
    }

    public boolean setAudioTrack(int id) {
        synchronized (lock) {
            if (!has(audioTracks, id)) return false;
            audioTrack = id;
            return true;
        }
    }

    public boolean setSpuTrack(int id) {
        synchronized (lock) {
            if (!has(spuTracks, id)) return false;
            spuTrack = id;
            return true;
        }
    }

    private static boolean has(TrackDescription[] tracks, int id) {
        if (tracks != null) for (TrackDescription track : tracks) if (track.id == id) return true;
        return false;
    }

    /** Tracks as VLC lists them: "Disable" (-1) first, then one per name, numbered from 1. */
    private static TrackDescription[] tracks(String names) {
        if (names == null || names.isEmpty()) return null;
        String[] parts = names.split("\\|");
        ArrayList<TrackDescription> list = new ArrayList<>();
        list.add(new TrackDescription(-1, "Disable"));
        for (String part : parts) if (!part.trim().isEmpty()) list.add(new TrackDescription(list.size(), part.trim()));
        return list.size() > 1 ? list.toArray(new TrackDescription[0]) : null;
    }

    // ---- opening and reading (reader thread) ----

    private void open() {
        close();
        ended = false;
        playing = false;
        voutSent = false;
        time = startMs;
        Session s = new Session(uri, cacheMs);
        session = s;
        Thread reader = new Thread(() -> read(s), "libvlc-lectura");
        reader.setDaemon(true);
        reader.start();
    }

    private void close() {
        main.removeCallbacks(tick);
        Session s = session;
        session = null;
        playing = false;
        if (s == null) return;
        s.closed = true;
        lock.notifyAll();
        // Closing from here unblocks a read in progress on the reader thread.
        if (s.http != null) try { s.http.disconnect(); } catch (Throwable ignored) {}
        if (s.in != null) try { s.in.close(); } catch (Throwable ignored) {}
    }

    private void read(Session s) {
        try {
            InputStream in = connect(s);
            String line = header(in);
            String header = line.trim();
            if (!header.startsWith("RPMEDIA ")) throw new IOException("formato desconocido");
            String audio = null, spu = null;
            boolean hasVideo = false;
            long duration = 0;
            for (String field : header.substring(8).trim().split(" ")) {
                int eq = field.indexOf('=');
                if (eq < 0) continue;
                String key = field.substring(0, eq), value = field.substring(eq + 1);
                if (key.equals("duration")) duration = Math.max(0, Long.parseLong(value));
                else if (key.equals("video")) hasVideo = value.equals("1");
                else if (key.equals("audio")) audio = value;
                else if (key.equals("spu")) spu = value;
            }
            final String audioNames = audio, spuNames = spu;
            final boolean videoTrack = hasVideo;
            synchronized (lock) {
                if (s.closed) return;
                s.headerRead = true;
                s.duration = duration;
                if (s.dataLength > 0) s.dataLength = Math.max(1, s.dataLength - line.length() - 1);
                length = duration;
                video = videoTrack;
                audioTracks = tracks(audioNames);
                spuTracks = tracks(spuNames);
                audioTrack = audioTracks == null ? -1 : audioTracks[1].id;
                spuTrack = -1;
                if (time > length && length > 0) time = length;
                progress(s);
            }
            byte[] buffer = new byte[65536];
            while (true) {
                long want;
                synchronized (lock) {
                    while (!s.closed && s.bytes >= budget(s)) lock.wait(250);
                    if (s.closed) return;
                    want = budget(s) - s.bytes;
                }
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, want));
                synchronized (lock) {
                    if (s.closed) return;
                    if (n < 0) { s.eof = true; progress(s); return; }
                    s.bytes += n;
                    progress(s);
                }
            }
        } catch (Throwable error) {
            synchronized (lock) {
                if (s.closed) return;
                // A stream cut after the media was recognised ends like the end of the data;
                // anything before that is a failed open.
                if (s.headerRead) { s.eof = true; progress(s); }
                else post(() -> { synchronized (lock) { if (session != s) return; close(); wantPlay = false; emit(Event.EncounteredError, 0); } });
            }
        } finally {
            if (s.in != null) try { s.in.close(); } catch (Throwable ignored) {}
            if (s.http != null) try { s.http.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private InputStream connect(Session s) throws IOException {
        String scheme = s.uri.getScheme();
        InputStream in;
        long size;
        if (scheme == null || scheme.equals("file")) {
            File file = new File(s.uri.getPath());
            in = new FileInputStream(file);
            size = file.length();
        } else if (scheme.equals("http") || scheme.equals("https")) {
            HttpURLConnection http = (HttpURLConnection) new URL(s.uri.toString()).openConnection();
            synchronized (lock) {
                if (s.closed) throw new IOException("cerrado");
                s.http = http;
            }
            http.setConnectTimeout(8000);
            http.setReadTimeout(15000);
            http.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            in = http.getInputStream();
            size = http.getContentLengthLong();
        } else throw new IOException("esquema no soportado: " + scheme);
        synchronized (lock) {
            s.in = in;
            s.dataLength = size;
            if (s.closed) throw new IOException("cerrado");
        }
        return in;
    }

    /** The first line, read byte by byte so no data after it is consumed. */
    private static String header(InputStream in) throws IOException {
        byte[] line = new byte[512];
        int n = 0, value;
        while ((value = in.read()) != -1 && value != '\n') {
            if (n == line.length) throw new IOException("cabecera demasiado larga");
            line[n++] = (byte) value;
        }
        if (value == -1) throw new IOException("sin datos");
        return new String(line, 0, n, StandardCharsets.ISO_8859_1);
    }

    // ---- bytes and time (lock held) ----

    private static long timeAt(Session s, long bytes) {
        if (s.dataLength > 0 && s.duration > 0) return bytes * s.duration / s.dataLength;
        return bytes * 1000 / NOMINAL_RATE;
    }

    private static long bytesAt(Session s, long ms) {
        if (s.dataLength > 0 && s.duration > 0) return ms * s.dataLength / s.duration;
        return ms * NOMINAL_RATE / 1000;
    }

    private static long cacheBytes(Session s) {
        long bytes = Math.max(MIN_CACHE, bytesAt(s, s.cacheMs));
        return s.dataLength > 0 ? Math.min(bytes, s.dataLength) : bytes;
    }

    /** How far the reader may get: the current position plus the cache. */
    private long budget(Session s) {
        return bytesAt(s, time) + cacheBytes(s);
    }

    /** Time the data read so far reaches; the duration caps it. */
    private long available(Session s) {
        long reach = timeAt(s, s.bytes);
        if (s.eof && s.dataLength > 0 && s.bytes >= s.dataLength && s.duration > 0) reach = s.duration;
        return s.duration > 0 ? Math.min(reach, s.duration) : reach;
    }

    /** Reader side: Buffering steps while the cache fills, then the start once it is full. */
    private void progress(Session s) {
        if (s.ready) return;
        long target = budget(s);
        int percent = s.eof ? 100 : (int) Math.min(100, s.bytes * 100 / Math.max(1, target));
        int step = percent / 25;
        if (step == s.bufferStep) return;
        s.bufferStep = step;
        final float shown = step * 25f;
        post(() -> {
            synchronized (lock) {
                if (session != s || s.ready) return;
                emit(Event.Buffering, shown);
                if (shown < 100) return;
                s.ready = true;
                if (wantPlay) start();
            }
        });
    }

    // ---- playing (main thread, lock held) ----

    private void start() {
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        emit(Event.Playing, 0);
        if (video && views != null && !voutSent) { voutSent = true; emit(Event.Vout, 1); }
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK_MS);
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        Session s = session;
        if (playing && s != null) {
            long target = time + (long) ((now - lastTick) * rate);
            long reach = available(s);
            boolean starving = target > reach && !s.eof;
            if (target > time) time = Math.max(time, Math.min(target, reach));
            if (starving != s.starving) { s.starving = starving; emit(Event.Buffering, starving ? 0 : 100); }
        }
        lastTick = now;
    }

    private void tick() {
        synchronized (lock) {
            Session s = session;
            if (!playing || s == null) return;
            advance();
            lock.notifyAll();
            boolean atEnd = s.duration > 0 ? time >= s.duration : false;
            if (atEnd || s.eof && time >= available(s)) {
                playing = false;
                ended = true;
                wantPlay = false;
                close();
                emit(Event.EndReached, 0);
                return;
            }
            main.postDelayed(tick, TICK_MS);
        }
    }

    private void post(Runnable action) {
        main.post(action);
    }

    private void emit(int type, float value) {
        EventListener target = listener;
        if (target == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) { post(() -> emit(type, value)); return; }
        target.onEvent(new Event(type, value));
    }
}
