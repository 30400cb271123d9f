/*
 * Stand-in for libvlc's native engine (org.videolan.libvlc), which can't load on a JVM.
 * Only the members the app calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    final Context context;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
    }
}
