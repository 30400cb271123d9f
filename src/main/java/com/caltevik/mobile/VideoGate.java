package com.caltevik.mobile;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import org.videolan.libvlc.MediaPlayer;

/**
 * Compuerta de imagen del reproductor: revela el video cuando VLC lo muestra, o avisa si se atasca.
 * Each open is watched from begin() until one callback fires or cancel() is called: reveal once
 * both Playing and Vout came, or after STALL_MS of playing with no video output, reveal with a
 * "solo audio" reason when the media has no video track, and stall otherwise.
 */
final class VideoGate {
    interface Callback {
        void on(VideoGate gate, String how);
    }

    /** Playing time without a video output before the gate decides. */
    static final long STALL_MS = 5000;

    private final Callback reveal;
    private final Callback stall;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::check;
    private MediaPlayer player;
    private boolean open, playing, vout;

    VideoGate(Callback reveal, Callback stall) {
        this.reveal = reveal;
        this.stall = stall;
    }

    void begin(MediaPlayer player, int attempt) {
        cancel();
        this.player = player;
        open = true;
    }

    void playing() {
        if (!open) return;
        // The wait starts with the first Playing of the open; later ones do not restart it.
        if (!playing) handler.postDelayed(check, STALL_MS);
        playing = true;
        settle();
    }

    void vout() {
        if (!open) return;
        vout = true;
        settle();
    }

    void cancel() {
        open = false;
        playing = false;
        vout = false;
        player = null;
        handler.removeCallbacks(check);
    }

    private void settle() {
        if (open && playing && vout) finish(reveal, "imagen");
    }

    private void check() {
        if (!open) return;
        MediaPlayer p = player;
        // Time spent paused does not count: look again in a second.
        if (p != null && !p.isPlaying()) {
            handler.postDelayed(check, 1000);
            return;
        }
        int videoTracks = -1;
        try { if (p != null) videoTracks = p.getVideoTracksCount(); } catch (Throwable ignored) {}
        if (videoTracks == 0) finish(reveal, "solo audio: el contenido no tiene pista de video");
        else finish(stall, "sin imagen tras " + STALL_MS / 1000 + " s de reproducción");
    }

    /** Only one callback per open: the gate closes before calling it. */
    private void finish(Callback callback, String how) {
        cancel();
        if (callback != null) callback.on(this, how);
    }

    /** Calls the player's getter by name ("getAudioTrack" or "getSpuTrack"); -1 on any failure. */
    static int trackId(MediaPlayer player, String getter) {
        try {
            Object id = MediaPlayer.class.getMethod(getter).invoke(player);
            return id instanceof Integer ? (Integer) id : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static final String[][] LANGUAGES = {
            {"spanish", "Español"}, {"español", "Español"}, {"castellano", "Español"}, {"latino", "Español latino"},
            {"english", "Inglés"}, {"french", "Francés"}, {"portuguese", "Portugués"}, {"german", "Alemán"},
            {"italian", "Italiano"}, {"japanese", "Japonés"}, {"korean", "Coreano"}, {"chinese", "Chino"},
            {"russian", "Ruso"}, {"undetermined", "Sin idioma"}, {"unknown", "Sin idioma"}
    };

    /**
     * VLC's names made readable in Spanish: "Disable" (id -1) becomes "Desactivado", "Track 2 - [English]"
     * becomes "Pista 2 · Inglés". An empty name falls back on the position: index 0 gives "Pista 1".
     */
    static String trackLabel(String name, int id, int index) {
        String text = name == null ? "" : name.trim();
        if (id < 0 || text.equalsIgnoreCase("disable")) return "Desactivado";
        if (text.isEmpty()) return "Pista " + (index + 1);
        text = text.replaceFirst("(?i)^track\\b", "Pista");
        for (String[] language : LANGUAGES) {
            text = text.replaceAll("(?i)(?<![\\p{L}])" + java.util.regex.Pattern.quote(language[0]) + "(?![\\p{L}])", language[1]);
        }
        text = text.replace(" - [", " · ").replace("[", "").replace("]", "").trim();
        return text.isEmpty() ? "Pista " + (index + 1) : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }
}
