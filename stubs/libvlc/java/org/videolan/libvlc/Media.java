/*
 * Stand-in for libvlc's native engine (org.videolan.libvlc): a media is the address to open plus
 * its ":name=value" options. The player copies what it needs when the media is set, so releasing
 * the media right after is safe.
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

    /** Value of ":name=value" among the options (the last one wins), or null. */
    String option(String name) {
        String value = null;
        for (String option : options) if (option != null && option.startsWith(":" + name + "=")) value = option.substring(name.length() + 2);
        return value;
    }
}
