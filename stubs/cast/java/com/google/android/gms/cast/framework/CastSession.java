/*
 * Stand-in for the Google Cast sender SDK (not served here): only the members CastBridge calls.
 * A session with the one stand-in receiver.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.standin.StandInReceiver;

public class CastSession extends Session {
    private final StandInReceiver receiver;
    private final RemoteMediaClient client;

    CastSession(StandInReceiver receiver) {
        this.receiver = receiver;
        client = new RemoteMediaClient(receiver);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? client : null;
    }

    public CastDevice getCastDevice() {
        return receiver.device();
    }
}
