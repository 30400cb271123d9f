/*
 * Drives PlayerActivity under Robolectric and checks what StandInReceiver reports after the cast
 * button is tapped: the URL, start position, title and live flag it loaded, and whether the
 * phone's libvlc player kept playing. Each test opens the activity through PlayerHarness, waits
 * for the player to play, then calls tapCast. The close method runs after each test and requires
 * the receiver to be disconnected once the activity is gone. The last test plays an encrypted file
 * served by a LocalMediaServer on loopback and expects no load to reach the receiver.
 */
package com.caltevik.mobile;

import static com.caltevik.mobile.PlayerHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.cast.standin.StandInReceiver;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

/** Casting from PlayerActivity to the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class CastBridgeTest {
    private final StandInReceiver tv = StandInReceiver.get();
    private ActivityController<PlayerActivity> controller;

    /**
     * In the download test the controller has already been closed and set to null by that test's
     * own finally block. The assertion means closing the activity must also end the cast
     * connection.
     */
    @After public void close() {
        PlayerHarness.close(controller);
        assertFalse(tv.connected());
    }

    /**
     * Finds the cast button by its content description, clicks it, then drains the main looper so
     * the posted connect, load and UI work runs before any assertion. Returns the decor view so
     * callers can look up the swapped button.
     */
    private View tapCast() {
        View root = controller.get().getWindow().getDecorView();
        described(root, "Transmitir a la TV").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    @Test public void tappingTheButtonCastsTheMovieFromItsResumePointAndPausesThePhone() throws Exception {
        controller = open(movie(1001, 90000));
        MediaPlayer player = player(controller.get());
        waitFor("reproducción", player::isPlaying);
        View root = tapCast();
        assertTrue(tv.connected());
        assertEquals(BASE + "/movie/prueba/1234/1001.mp4", tv.url());
        // The 90000 given to movie comes back as the receiver's start position, so casting resumes
        // where the phone was.
        assertEquals(90000, tv.startMs());
        assertEquals("Película 1001", tv.title());
        assertFalse(tv.live());
        // The phone player is paused and the button's description changes to its connected text.
        assertFalse(player.isPlaying());
        assertNotNull(described(root, "Transmitiendo a la TV"));
    }

    @Test public void theNextEpisodeGoesToTheTvWhileConnected() throws Exception {
        // Two season-1 episodes as a JSON array, passed as the "episodes" extra; the opened URL
        // ends in 3001, the first one.
        String episodes = "[{\"id\":3001,\"title\":\"El testamento\",\"season\":\"1\"},{\"id\":3002,\"title\":\"La primera cosecha\",\"season\":\"1\"}]";
        controller = open(intent(BASE + "/series/prueba/1234/3001.mp4", "Los Herederos", "series", "{\"series_id\":2001,\"name\":\"Los Herederos\"}")
                .putExtra("episodes", episodes));
        MediaPlayer player = player(controller.get());
        waitFor("reproducción", player::isPlaying);
        View root = tapCast();
        assertEquals(BASE + "/series/prueba/1234/3001.mp4", tv.url());
        // While connected, the next-episode button loads 3002 on the TV with its title from the
        // list and a start of 0, and the phone stays paused.
        described(root, "Siguiente capítulo").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "/series/prueba/1234/3002.mp4", tv.url());
        assertEquals("La primera cosecha", tv.title());
        assertEquals(0, tv.startMs());
        assertFalse(player.isPlaying());
    }

    @Test public void aDownloadedItemIsNotSentAndKeepsPlayingOnThePhone() throws Exception {
        byte[] key = new byte[32], iv = new byte[16];
        File file = File.createTempFile("descarga", ".mp4");
        file.deleteOnExit();
        // 256 KiB of plain bytes with a text header copied in at offset 0; the rest stays zero.
        byte[] clear = new byte[256 * 1024];
        byte[] head = "RPMEDIA duration=120000 video=1 audio=Spanish spu=\n".getBytes("US-ASCII");
        System.arraycopy(head, 0, clear, 0, head.length);
        Cipher cipher = CtrCrypto.cipherAt(key, iv, 0);
        // A cipher positioned at offset 0 encrypts the whole buffer in one update call, so the
        // file holds only ciphertext.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(cipher.update(clear)); }
        // The lookup ignores the token and returns the same entry for any path, so "/v/abc"
        // resolves to this file with its key, iv and MIME type.
        LocalMediaServer local = new LocalMediaServer(token -> new LocalMediaServer.Entry(file, key, iv, "video/mp4"));
        String url = "http://127.0.0.1:" + local.start() + "/v/abc";
        try {
            controller = open(intent(url, "Descargada", "movie", "{\"stream_id\":1004}"));
            MediaPlayer player = player(controller.get());
            waitFor("reproducción", player::isPlaying);
            // The load count is read before tapping, so the check is that the tap adds no load,
            // whatever earlier tests loaded.
            int loads = tv.loads();
            tapCast();
            assertTrue(tv.connected());
            assertEquals(loads, tv.loads());
            long at = player.getTime();
            // Playback must advance more than 2000 ms past the time read after the tap, showing
            // the phone kept playing.
            waitFor("avance", () -> player.getTime() > at + 2000);
        } finally {
            // The activity is closed before the server stops, and controller is set to null so the
            // @After method does not close it again.
            PlayerHarness.close(controller);
            controller = null;
            local.stop();
        }
    }
}
