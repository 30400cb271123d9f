package com.caltevik.mobile;

import org.videolan.libvlc.MediaPlayer;

/** Compuerta de imagen del reproductor: revela el video cuando VLC lo muestra, o avisa si se atasca. */
final class VideoGate {
    interface Callback {
        void on(VideoGate gate, String how);
    }

    private final Callback reveal;
    private final Callback stall;

    VideoGate(Callback reveal, Callback stall) {
        this.reveal = reveal;
        this.stall = stall;
    }

    void begin(MediaPlayer player, int attempt) {
    }

    void playing() {
    }

    void vout() {
    }

    void cancel() {
    }

    static int trackId(MediaPlayer player, String getter) {
        return -1;
    }

    static String trackLabel(String name, int id, int index) {
        return name;
    }
}
