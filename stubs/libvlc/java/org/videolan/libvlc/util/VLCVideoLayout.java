/*
 * Stand-in for libvlc's native engine (org.videolan.libvlc): the view the video is drawn into.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
