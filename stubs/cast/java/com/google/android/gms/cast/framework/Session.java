/*
 * Stand-in for the Google Cast sender SDK (not served here): only the members CastBridge calls.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
