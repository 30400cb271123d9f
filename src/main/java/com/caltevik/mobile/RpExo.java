/*
 * Plays a live channel through ExoPlayer behind a placeholder VLC MediaPlayer, keeping all state
 * in static fields shared by every caller. open rewrites the channel URL to its .ts form, builds
 * or reuses one player and TextureView inside the host container, starts playback muted and arms a
 * first-frame timer. show then applies the owner's mute setting and notifies the owner, while a
 * timeout, unsupported tracks, end of stream or errors route through fallback, which tears
 * everything down and calls the owner back. A token counter, bumped by open and stop, lets delayed
 * callbacks detect that they belong to an older stream, and fit sizes the view to the video aspect
 * whenever the video or host size changes.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ts.TsExtractor;

import java.util.HashSet;

import org.videolan.libvlc.MediaPlayer;

/**
 * Live player on ExoPlayer. The stream starts muted and is only shown once
 * a first frame is rendered (or an audio-only stream is ready). On timeout,
 * unsupported tracks or errors, Exo is torn down and the owner is told to
 * play the channel with VLC instead.
 */
final class RpExo {

    /**
     * Sent as the HTTP User-Agent on every stream request made through dataSource().
     */
    static final String UA = "VLC/3.0.20 LibVLC/3.0.20";
    /**
     * How long open waits before timeout() judges the stream; a stream that has not rendered a
     * frame by then is shown only if it is audio-only and ready.
     */
    static final long FIRST_FRAME_TIMEOUT_MS = 8000L;

    /**
     * Keys of streams that already failed on Exo; being static, it lasts for the whole process,
     * and open returns null for these keys without trying again.
     */
    private static final HashSet<String> noExo = new HashSet<String>();
    /**
     * All delayed and posted work (timeout, retries, fit) runs on the main thread through this
     * handler.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private static ExoPlayer player;
    private static TextureView view;
    private static FrameLayout host;
    private static Listener listener;
    /**
     * Placeholder returned by open to the caller; it is kept when the same player is reused and
     * dropped by stop, so the next open after a stop creates a new one.
     */
    private static MediaPlayer dummy;
    /**
     * Generation counter: open and stop increment it, and each delayed task captures the value
     * when it is scheduled and does nothing if the value has changed since.
     */
    private static int token;
    /**
     * True once the first frame was rendered or an audio-only stream was accepted; it gates volume
     * changes and the retry path in onPlayerError.
     */
    private static boolean shown;
    /**
     * Set when an HTTP 401, 403, 404 or 405 arrives before anything was shown; after that every
     * open returns null, and nothing here clears it.
     */
    private static boolean off;
    /**
     * Retries made after errors on a shown stream; open resets it, and onPlayerError caps it at
     * two.
     */
    private static int retries;
    /**
     * The .ts URL without its extension; fallback adds it to noExo.
     */
    private static String key;
    private static MainActivity owner;
    private static int id;
    /**
     * Zoom mode set by aspect(); neither open nor stop resets it, so it carries over to the next
     * stream.
     */
    private static boolean zoom;
    /**
     * Decoded video size, zero until onVideoSizeChanged reports it; while it is zero, fit just
     * fills the host.
     */
    private static int videoWidth, videoHeight;
    private static float videoPixelRatio = 1;

    private RpExo() {
    }

    static boolean active() {
        return player != null;
    }

    /** Build (or reuse) the Exo view and start the stream. Returns a placeholder
     *  MediaPlayer, or null when Exo is not used for this stream. */
    static MediaPlayer open(MainActivity activity, FrameLayout container,
                            String mediaURL, int channelId, boolean started) {
        try {
            // A missing argument, the not-started case or the global off flag tears down any
            // previous Exo session before returning null, so the caller plays with VLC.
            if (off || activity == null || container == null || mediaURL == null || !started) {
                stop();
                return null;
            }
            String url = toTs(mediaURL);
            if (url == null) {
                stop();
                return null;
            }
            // Example: a URL ending in /live/a/b/7.m3u8 becomes .../7.ts, and the key drops the
            // last three characters, leaving .../7, so a .ts URL and an .m3u8 URL for the same
            // stream share one key.
            String mapKey = url.substring(0, url.length() - 3);
            if (noExo.contains(mapKey)) {
                stop();
                return null;
            }
            // With the same activity and container, the player and view are kept and only the
            // previous item is stopped and cleared; otherwise everything is released and rebuilt
            // for the new host.
            if (player != null && owner == activity && host == container) {
                player.stop();
                player.clearMediaItems();
            } else {
                stop();
                build(activity, container);
            }
            if (dummy == null) {
                dummy = new MediaPlayer(VlcEngine.get(activity.getApplicationContext()));
            }
            owner = activity;
            key = mapKey;
            id = channelId;
            // Invalidates any pending timeout or retry from the previous stream before the new
            // state is set.
            token++;
            shown = false;
            retries = 0;
            videoWidth = 0;
            videoHeight = 0;
            view.setVisibility(View.VISIBLE);
            // Starts muted; show() applies the owner's mute setting once there is something to
            // see, and volume() is ignored until then.
            player.setVolume(0f);
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(dataSource(), extractors())
                    .createMediaSource(MediaItem.fromUri(url));
            player.setMediaSource(source);
            player.setPlayWhenReady(true);
            player.prepare();
            final int tk = token;
            // Captures only this stream's token, so reopening or stopping within the timeout turns
            // this task into a no-op.
            uiHandler.postDelayed(() -> timeout(tk), FIRST_FRAME_TIMEOUT_MS);
            return dummy;
        } catch (Throwable ignored) {
            stop();
            return null;
        }
    }

    /**
     * Creates the player with only two renderers, so text and metadata tracks are never rendered,
     * and attaches a full-size TextureView plus the relayout listener to the container; stop()
     * undoes each attachment.
     */
    private static void build(MainActivity activity, FrameLayout container) {
        final Context app = activity.getApplicationContext();
        // Only a MediaCodec video renderer and a MediaCodec audio renderer.
        RenderersFactory renderers = (eventHandler, videoListener, audioListener, textOutput, metadataOutput) ->
                new Renderer[] {
                        new MediaCodecVideoRenderer.Builder(app)
                                .setMediaCodecSelector(MediaCodecSelector.DEFAULT)
                                .setEnableDecoderFallback(true)
                                .setAllowedJoiningTimeMs(0)
                                .setEventHandler(eventHandler)
                                .setEventListener(videoListener)
                                .setMaxDroppedFramesToNotify(50)
                                .build(),
                        new MediaCodecAudioRenderer(app, MediaCodecSelector.DEFAULT,
                                true, eventHandler, audioListener,
                                new DefaultAudioSink.Builder(app).build())
                };
        // Buffers between 15 and 30 seconds, starts playback once 1 second is buffered and resumes
        // after a rebuffer at 2 seconds.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 30000, 1000, 2000)
                .build();
        player = new ExoPlayer.Builder(app, renderers)
                .setLoadControl(loadControl)
                .build();
        listener = new Listener();
        player.addListener(listener);
        host = container;
        view = new TextureView(activity);
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        container.addOnLayoutChangeListener(relayout);
        player.setVideoTextureView(view);
    }

    /**
     * Connect timeout is 8 s and read timeout 12 s; redirects between http and https are followed.
     */
    private static DefaultHttpDataSource.Factory dataSource() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(12000)
                .setAllowCrossProtocolRedirects(true);
    }

    /**
     * Offers only a transport stream extractor, so the progressive source can parse nothing but
     * MPEG-TS, matching the .ts URLs that open builds.
     */
    private static ExtractorsFactory extractors() {
        return () -> new Extractor[] {
                new TsExtractor(9)
        };
    }

    /** Maps a /live/ .m3u8 URL to its .ts form; null for anything else. */
    static String toTs(String url) {
        // Both null results make open stop and return null, leaving the stream to VLC.
        if (!url.contains("/live/")) {
            return null;
        }
        if (url.endsWith(".ts")) {
            return url;
        }
        if (url.endsWith(".m3u8")) {
            return url.substring(0, url.length() - 5) + ".ts";
        }
        return null;
    }

    /**
     * Each step checks for null, so calling it with nothing open only bumps the token, which also
     * cancels pending timeout and retry tasks; key, id, retries, zoom and off are left as they
     * are.
     */
    static void stop() {
        token++;
        dummy = null;
        if (player != null) {
            try {
                // Detaches the listener before release; errors from either call are ignored so the
                // rest of the teardown still runs.
                player.removeListener(listener);
                player.release();
            } catch (Throwable ignored) {
            }
            player = null;
        }
        if (host != null) {
            try {
                host.removeOnLayoutChangeListener(relayout);
            } catch (Throwable ignored) {
            }
        }
        if (view != null && view.getParent() instanceof ViewGroup) {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
            } catch (Throwable ignored) {
            }
        }
        view = null;
        host = null;
        owner = null;
        shown = false;
    }

    /**
     * True while playback is wanted and the player is preparing, buffering or ready, that is,
     * neither idle nor ended.
     */
    static boolean isPlaying() {
        return player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;
    }

    static void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    static void play() {
        if (player != null) {
            // An idle player, for example after an error, must be prepared again before
            // playWhenReady has any effect.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            }
            player.setPlayWhenReady(true);
        }
    }

    /** Pauses if playback was wanted; returns whether it paused. */
    static boolean pauseForStop() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            return true;
        }
        return false;
    }

    static void volume(boolean mute) {
        // Before show() the stream stays muted whatever is requested; show() later applies the
        // owner's current mute state itself.
        if (player != null && shown) {
            player.setVolume(mute ? 0f : 1f);
        }
    }

    /**
     * Returns false when no Exo player exists; otherwise it records the mode and re-fits at once.
     */
    static boolean aspect(boolean zoomed) {
        if (player == null) {
            return false;
        }
        zoom = zoomed;
        fit();
        return true;
    }

    static boolean tracks(MainActivity activity) {
        if (player == null) {
            return false;
        }
        try {
            // Shows a long toast, then abandons Exo for this stream; the key goes into noExo, so
            // the reopened channel plays through the owner's VLC path.
            Toast.makeText(activity, "Cambiando a modo compatible… vuelve a abrir el menú en un momento",
                    Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
        fallback();
        return true;
    }

    private static void timeout(int tk) {
        // Stale timer (a newer open or a stop), player gone, or already shown: there is nothing to
        // judge.
        if (tk != token || player == null || shown) {
            return;
        }
        Tracks current = player.getCurrentTracks();
        // No frame yet: only an audio-only stream that is ready may be shown.
        boolean playable = !current.containsType(C.TRACK_TYPE_VIDEO)
                && current.isTypeSupported(C.TRACK_TYPE_AUDIO)
                && player.getPlaybackState() == Player.STATE_READY;
        // Example: a stream with a video track that never rendered, or with audio still buffering,
        // falls back; a ready stream with only supported audio is shown.
        if (!playable) {
            fallback();
            return;
        }
        show();
    }

    /**
     * Runs once per open, because the shown flag turns later first-frame callbacks into no-ops.
     */
    private static void show() {
        if (player == null || shown) {
            return;
        }
        shown = true;
        // Locals keep the owner and channel fixed while calling into the activity, which may
        // itself change the static fields.
        MainActivity activity = owner;
        int channelId = id;
        if (activity != null) {
            try {
                activity.rpExoShown(channelId);
            } catch (Throwable ignored) {
            }
        }
        try {
            // Unmutes only if the owner does not report muted; with no owner the volume goes to
            // full.
            player.setVolume(activity != null && activity.rpExoMuted() ? 0f : 1f);
        } catch (Throwable ignored) {
        }
    }

    /** Hands the channel back to the owner's VLC path. The stream key is
     *  not tried with Exo again during the session. */
    private static void fallback() {
        // Owner and channel are read before stop(), which clears owner.
        MainActivity activity = owner;
        int channelId = id;
        if (key != null) {
            noExo.add(key);
        }
        stop();
        if (activity != null) {
            try {
                activity.rpExoFallback(channelId);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reacts only to size changes, not to moves, and posts fit so it runs after the current layout
     * pass instead of inside it.
     */
    private static final View.OnLayoutChangeListener relayout = (v, left, top, right, bottom,
                                                                 oldLeft, oldTop, oldRight, oldBottom) -> {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            uiHandler.post(RpExo::fit);
        }
    };

    /**
     * Sizes the TextureView in pixels, centered in the host, to the video's display aspect (width
     * times pixel ratio over height). Normal mode fits inside the host; zoom swaps the bound axis
     * so the view covers the host and exceeds it on the other axis. Example: a 640x480 video
     * (1.333) in a 1920x1080 host (1.778) is not width-bound, so normal mode gives 1440x1080 and
     * zoom gives 1920x1440.
     */
    private static void fit() {
        try {
            if (view == null || host == null) {
                return;
            }
            int hostWidth = host.getWidth();
            int hostHeight = host.getHeight();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            int width, height;
            // Until both the host and video sizes are known, the view just fills the host.
            if (hostWidth <= 0 || hostHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                float video = (float) videoWidth * videoPixelRatio / (float) videoHeight;
                float frame = (float) hostWidth / (float) hostHeight;
                boolean widthBound = video > frame;
                if (zoom ? !widthBound : widthBound) {
                    width = hostWidth;
                    height = Math.round(hostWidth / video);
                } else {
                    height = hostHeight;
                    width = Math.round(hostHeight * video);
                }
            }
            // Params are replaced only when the size differs, since setLayoutParams requests a new
            // layout.
            if (params == null || params.width != width || params.height != height) {
                view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Player events drive show, fit and fallback; each handler reads the same static state as the
     * outer class.
     */
    private static final class Listener implements Player.Listener {
        @Override
        public void onRenderedFirstFrame() {
            show();
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            videoWidth = size.width;
            videoHeight = size.height;
            // A missing or non-positive pixel ratio counts as square pixels.
            videoPixelRatio = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
            fit();
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            if (player == null) {
                return;
            }
            // A track type that is present but has no supported track sends the whole stream to
            // VLC; a type that is simply absent, as video is in audio-only streams, is fine.
            boolean lostVideo = tracks.containsType(C.TRACK_TYPE_VIDEO)
                    && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO);
            boolean lostAudio = tracks.containsType(C.TRACK_TYPE_AUDIO)
                    && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO);
            if (lostVideo || lostAudio) {
                fallback();
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // The end of a live stream is treated like an error with no exception: a shown stream
            // is retried, otherwise it falls back.
            if (state == Player.STATE_ENDED && player != null) {
                onPlayerError(null);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (player == null) {
                return;
            }
            // Only HTTP rejections before the first frame disable Exo for all later streams; once
            // the stream is shown, such codes just follow the retry path.
            if (!shown && error != null) {
                Throwable cause = error.getCause();
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    if (code == 401 || code == 403 || code == 404 || code == 405) {
                        off = true;
                    }
                }
            }
            // A shown stream gets up to two re-prepares, each 600 ms later and skipped if the
            // stream changed meanwhile; the third failure, or any failure before showing, falls
            // back.
            if (shown && retries < 2) {
                retries++;
                final int tk = token;
                uiHandler.postDelayed(() -> {
                    if (tk != token || player == null) {
                        return;
                    }
                    player.prepare();
                    player.setPlayWhenReady(true);
                }, 600L);
                return;
            }
            fallback();
        }
    }
}
