package com.caltevik.mobile;

import org.json.JSONObject;

/** Cliente de la API v3 de TMDb. */
final class TmdbClient {
    static final class RateLimited extends Exception {
        final int seconds;

        RateLimited(int seconds) {
            this.seconds = seconds;
        }
    }

    static final class AuthError extends Exception {
    }

    static final class NetworkError extends Exception {
    }

    JSONObject get(String path, String... pairs) throws RateLimited, AuthError, NetworkError {
        return null;
    }
}
