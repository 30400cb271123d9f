/*
 * Stand-in for the Google Cast sender SDK (not served here): only the members CastBridge calls.
 * Load requests go to the stand-in receiver of the session.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.standin.StandInReceiver;

public class RemoteMediaClient {
    private final StandInReceiver receiver;

    public RemoteMediaClient(StandInReceiver receiver) {
        this.receiver = receiver;
    }

    public void load(MediaLoadRequestData request) {
        receiver.load(request);
    }
}
