package com.caltevik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Locale;

/**
 * Envío del video a un televisor con Google Cast. The player reports every stream it opens through
 * media(); while a session is up that stream is loaded on the TV instead, and when a session starts
 * the last one is loaded there and onConnected pauses the local player. Loopback (downloaded)
 * addresses are never sent: the TV could not reach them.
 */
final class CastBridge implements SessionManagerListener<CastSession> {
    private final Activity activity;
    private final Runnable onConnected;
    private final SessionManager sessions;
    private ControlIcon button;
    private int style;
    private String url, title;
    private boolean live;
    private long resumeMs;
    private boolean closed;

    CastBridge(Activity activity, Runnable onConnected) {
        this.activity = activity;
        this.onConnected = onConnected;
        sessions = CastContext.getSharedInstance(activity).getSessionManager();
        sessions.addSessionManagerListener(this, CastSession.class);
    }

    /** The top-bar button in the given ControlIcon style; it turns to the accent while casting. */
    View button(int style) {
        this.style = style;
        button = new ControlIcon(activity, "cast", "Transmitir a la TV");
        button.setOnClickListener(v -> tap());
        paint();
        return button;
    }

    /**
     * Not casting: connects. Casting: offers to stop, which ends the TV's playback too.
     */
    private void tap() {
        if (closed) return;
        if (!connected()) {
            sessions.startSession(new Intent(Intent.ACTION_VIEW));
            return;
        }
        Sheet.confirm(activity, "Transmitiendo", "Se está reproduciendo en " + deviceName() + ".",
                "Dejar de transmitir", "Seguir", () -> sessions.endCurrentSession(true));
    }

    void media(String url, String title, boolean live, long resumeMs) {
        // A downloaded item plays from this phone only: nothing of it is kept to send.
        if (url == null || local(url)) {
            this.url = null;
            return;
        }
        this.url = url;
        this.title = title;
        this.live = live;
        this.resumeMs = resumeMs;
        if (connected()) load();
    }

    boolean connected() {
        CastSession session = closed ? null : sessions.getCurrentCastSession();
        return session != null && session.isConnected();
    }

    /** Leaves the session (the TV keeps playing on its own) and stops listening. */
    void close() {
        if (closed) return;
        closed = true;
        sessions.removeSessionManagerListener(this, CastSession.class);
        CastSession session = sessions.getCurrentCastSession();
        if (session != null && session.isConnected()) sessions.endCurrentSession(false);
        button = null;
    }

    private static boolean local(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://127.") || lower.startsWith("http://localhost") || lower.startsWith("file:") || lower.startsWith("/");
    }

    private void load() {
        CastSession session = sessions.getCurrentCastSession();
        RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
        if (client == null || url == null) return;
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title == null ? "" : title);
        MediaInfo info = new MediaInfo.Builder(url)
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType(url))
                .setMetadata(metadata)
                .build();
        // A live channel starts at the live edge; anything else at the player's resume point.
        client.load(new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true)
                .setCurrentTime(live ? 0 : Math.max(0, resumeMs)).build());
    }

    /** From the address's extension, e.g. ".../7.m3u8" gives "application/x-mpegURL". */
    private static String contentType(String url) {
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".mkv")) return "video/x-matroska";
        if (path.endsWith(".webm")) return "video/webm";
        return "video/mp4";
    }

    private String deviceName() {
        CastSession session = sessions.getCurrentCastSession();
        CastDevice device = session == null ? null : session.getCastDevice();
        String name = device == null ? null : device.getFriendlyName();
        return name == null || name.isEmpty() ? "la TV" : name;
    }

    private void paint() {
        if (button == null) return;
        boolean on = connected();
        button.style(on ? ControlIcon.ACCENT : style);
        button.setContentDescription(on ? "Transmitiendo a la TV" : "Transmitir a la TV");
    }

    /**
     * A session that starts, or one found again, takes the current stream. With nothing to send
     * (a downloaded item) the local player goes on.
     */
    private void connectedTo() {
        paint();
        if (closed || activity.isFinishing()) return;
        if (url == null) {
            Toast.makeText(activity, "Lo descargado se reproduce solo en este teléfono.", Toast.LENGTH_LONG).show();
            return;
        }
        if (onConnected != null) onConnected.run();
        load();
        Toast.makeText(activity, "Transmitiendo en " + deviceName(), Toast.LENGTH_SHORT).show();
    }

    @Override public void onSessionStarted(CastSession session, String sessionId) { connectedTo(); }

    @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { connectedTo(); }

    @Override public void onSessionEnded(CastSession session, int error) {
        paint();
        if (!closed && !activity.isFinishing()) Toast.makeText(activity, "Transmisión terminada", Toast.LENGTH_SHORT).show();
    }

    @Override public void onSessionStarting(CastSession session) { paint(); }

    @Override public void onSessionStartFailed(CastSession session, int error) {
        paint();
        if (!closed && !activity.isFinishing()) Toast.makeText(activity, "No se pudo conectar con la TV", Toast.LENGTH_SHORT).show();
    }

    @Override public void onSessionEnding(CastSession session) { paint(); }

    @Override public void onSessionResuming(CastSession session, String sessionId) { paint(); }

    @Override public void onSessionResumeFailed(CastSession session, int error) { paint(); }

    @Override public void onSessionSuspended(CastSession session, int reason) { paint(); }
}
