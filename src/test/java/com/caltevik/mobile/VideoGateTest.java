/*
 * Plays StandIn server media through libvlc with a VideoGate that records its reveal and stall
 * callbacks. Playing and Vout events are forwarded as PlayerActivity does. play() waits for the
 * first decision, runs 8 more virtual seconds and asserts that exactly one call came. Media with
 * video reveals with image, audio-only media reveals as solo audio, and video without attached
 * views stalls.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/** VideoGate watching the libvlc stand-in's events, wired as PlayerActivity wires them, on the stand-in server's media. */
@RunWith(RobolectricTestRunner.class)
public class VideoGateTest {
    private final ArrayList<String> calls = new ArrayList<>();
    /**
     * Each callback records its kind and the gate's reason, so the tests can check which decision
     * was made and why.
     */
    private final VideoGate gate = new VideoGate((g, how) -> calls.add("reveal " + how), (g, how) -> calls.add("stall " + how));
    private MediaPlayer player;

    private void play(String path, boolean views) throws Exception {
        standin.StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        player = new MediaPlayer(VlcEngine.get(context));
        player.setEventListener(ev -> {
            if (ev.type == MediaPlayer.Event.Playing) gate.playing();
            // Only a Vout event reporting at least one output counts as video shown.
            if (ev.type == MediaPlayer.Event.Vout && ev.getVoutCount() > 0) gate.vout();
        });
        // Without attached views a video track gets no output, which is what the stall test relies
        // on.
        if (views) player.attachViews(new VLCVideoLayout(context), null, false, false);
        Media media = new Media(VlcEngine.get(context), Uri.parse("http://tv.example:8080" + path));
        player.setMedia(media);
        media.release();
        player.play();
        // The gate starts watching after play() has been called on the player.
        gate.begin(player, 0);
        long deadline = System.currentTimeMillis() + 30000;
        // Advances the looper clock 250 ms per pass until the gate calls back or 30 s of real time
        // pass.
        while (calls.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
        // A second decision never follows the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The list's text is the failure message, so a missing or duplicated decision shows what
        // came.
        assertEquals(calls.toString(), 1, calls.size());
    }

    @After public void release() {
        if (player != null) player.release();
    }

    @Test public void revealsOncePlayingAndVideoOutputCame() throws Exception {
        play("/movie/prueba/1234/1001.mp4", true);
        assertEquals("reveal imagen", calls.get(0));
    }

    @Test public void revealsSoloAudioWhenTheMediaHasNoVideoTrack() throws Exception {
        play("/live/prueba/1234/103.ts", true);
        assertTrue(calls.get(0), calls.get(0).startsWith("reveal solo audio"));
    }

    @Test public void stallsWhenAVideoTrackNeverGetsAnOutput() throws Exception {
        play("/movie/prueba/1234/1001.mp4", false);
        assertTrue(calls.get(0), calls.get(0).startsWith("stall"));
    }
}
