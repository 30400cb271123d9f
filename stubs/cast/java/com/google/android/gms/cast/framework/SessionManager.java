/*
 * Stand-in for the Google Cast sender SDK (not served here): only the members CastBridge calls.
 * Sessions are made with the one stand-in receiver; like the SDK, state changes and callbacks
 * happen on the main thread after the call returns.
 */
package com.google.android.gms.cast.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import com.google.android.gms.cast.standin.StandInReceiver;

public class SessionManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessions;

    SessionManager() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (listener != null && type == CastSession.class && !listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Connects to the stand-in receiver (the one TV on the network). */
    public void startSession(Intent intent) {
        main.post(() -> {
            if (current != null) return;
            StandInReceiver receiver = StandInReceiver.get();
            CastSession session = new CastSession(receiver);
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarting(session);
            receiver.connect();
            session.connected = true;
            current = session;
            String id = "sesion-" + (++sessions);
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(session, id);
        });
    }

    /** stopCasting also stops playback on the receiver; otherwise it keeps playing on its own. */
    public void endCurrentSession(boolean stopCasting) {
        main.post(() -> {
            CastSession session = current;
            if (session == null) return;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(session);
            StandInReceiver.get().disconnect(stopCasting);
            session.connected = false;
            current = null;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(session, 0);
        });
    }
}
