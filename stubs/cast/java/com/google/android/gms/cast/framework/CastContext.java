/*
 * Stand-in for the Google Cast sender SDK (not served here): only the members CastBridge calls.
 * One shared context per process, as in the SDK.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext shared;
    private final SessionManager sessions = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) shared = new CastContext();
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessions;
    }
}
