/*
 * Stand-in for libvlc's native engine (org.videolan.libvlc): the media player.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FILL
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x11a;

        public final int type;

        public Event(int type) {
            this.type = type;
        }

        public float getBuffering() {
            return 0f;
        }

        public int getVoutCount() {
            return 0;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setMedia(Media media) {
    }

    public void setEventListener(EventListener listener) {
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setUseOrientationFromBounds(boolean use) {
    }

    public void setVideoScale(ScaleType type) {
    }

    public void play() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void release() {
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isSeekable() {
        return false;
    }

    public long getTime() {
        return 0;
    }

    public long setTime(long time) {
        return time;
    }

    public long getLength() {
        return 0;
    }

    public int setVolume(int volume) {
        return 0;
    }

    public boolean setRate(float rate) {
        return true;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setAudioTrack(int id) {
        return false;
    }

    public boolean setSpuTrack(int id) {
        return false;
    }
}
