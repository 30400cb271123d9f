/*
 * Stand-in for libvlc's native engine (org.videolan.libvlc): a media is the address to open.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hardware = true;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardware = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }
}
