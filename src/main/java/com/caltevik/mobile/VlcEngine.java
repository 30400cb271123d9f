/*
 * Lazily builds one LibVLC instance, with the application context and no options, and returns it
 * to every caller.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

final class VlcEngine {
    private static LibVLC libVlc;

    private VlcEngine() {}

    static synchronized LibVLC get(Context context) {
        if (libVlc == null) libVlc = new LibVLC(context.getApplicationContext(), new ArrayList<>());
        return libVlc;
    }
}
