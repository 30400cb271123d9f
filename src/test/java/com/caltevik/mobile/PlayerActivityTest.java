/*
 * Drives PlayerActivity through PlayerHarness on media served by the StandIn server. The tests
 * check resuming and progress, the keep-screen-on flag following pause, and the audio and subtitle
 * sheets setting libvlc tracks. They also check an episode queue with a null entry, playing to the
 * end, and the failure message for missing media. Each test stores its controller so close() tears
 * the activity down.
 */
package com.caltevik.mobile;

import static com.caltevik.mobile.PlayerHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** PlayerActivity playing through the libvlc stand-in, which reads the stand-in server's media. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private ActivityController<PlayerActivity> controller;

    @After public void close() {
        PlayerHarness.close(controller);
    }

    @Test public void movieResumesPlaysAndListsItsTracks() throws Exception {
        controller = open(movie(1001, 600000));
        PlayerActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        MediaPlayer player = player(activity);
        // Playing alone is not enough; the "Cargando" overlay must also be gone.
        waitFor("imagen", () -> player.isPlaying() && text(root, "Cargando") == null);
        // Length of the media served for movie 1001: 6420000 ms, 1 h 47 min.
        assertEquals(6420000, player.getLength());
        long at = player.getTime();
        // The resumePosition extra of 600000 ms (10 min) is honoured.
        assertTrue("reanuda en " + at, at >= 600000);
        // At least 3 s of playback past the resume point, measured on the looper's advancing
        // clock.
        waitFor("avance", () -> player.getTime() >= at + 3000);
        // text matches by prefix, so any time label from "10:00" to "10:09" passes.
        assertNotNull(text(root, "10:0"));
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The screen is kept on while playing; the check after pause shows the flag is cleared.
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        described(root, "Pausar").performClick();
        assertFalse(player.isPlaying());
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        // A second click on the control with the same description resumes playback before the
        // track sheets open.
        described(root, "Pausar").performClick();

        described(root, "Elegir pista de audio").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View list = sheet.getWindow().getDecorView();
        assertNotNull(text(list, "Desactivado"));
        assertNotNull(text(list, "Español"));
        ((View) text(list, "Inglés").getParent().getParent()).performClick();
        assertEquals(2, player.getAudioTrack());

        described(root, "Elegir subtítulos").performClick();
        View subs = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) text(subs, "Español").getParent().getParent()).performClick();
        // Picking "Español" in the subtitle sheet selects spu track 1.
        assertEquals(1, player.getSpuTrack());
    }

    @Test public void anEntryLeftOutOfTheEpisodeQueueMovesNoOtherEpisode() throws Exception {
        // The list starts with a null entry, and episodeIndex 2 points at episode 3002.
        String episodes = "[null,{\"id\":3001,\"title\":\"El testamento\",\"season\":\"1\"},{\"id\":3002,\"title\":\"La primera cosecha\",\"season\":\"1\"}]";
        controller = open(intent(BASE + "/series/prueba/1234/3002.mp4", "Los Herederos", "series", "{\"series_id\":2001,\"name\":\"Los Herederos\"}")
                .putExtra("episodes", episodes).putExtra("episodeIndex", 2));
        waitFor("reproducción", player(controller.get())::isPlaying);
        // The URL stays on 3002, so the null entry did not move the queue onto another episode.
        assertEquals(BASE + "/series/prueba/1234/3002.mp4", ReflectionHelpers.getField(controller.get(), "currentUrl"));
        assertEquals("La primera cosecha", ((TextView) ReflectionHelpers.getField(controller.get(), "titleView")).getText().toString());
    }

    @Test public void movieNearItsEndPlaysToTheEnd() throws Exception {
        // Resumes 12000 ms before the end of movie 1003, which is 6960000 ms long.
        controller = open(movie(1003, 6960000 - 12000));
        View root = controller.get().getWindow().getDecorView();
        waitFor("fin", () -> text(root, "Terminó la reproducción") != null);
        // Playback reached within 1000 ms of the end before the end message appeared.
        assertTrue(player(controller.get()).getTime() >= 6960000 - 1000);
    }

    @Test public void missingMovieShowsTheFailure() throws Exception {
        // The server has no media for id 1999.
        controller = open(movie(1999, 0));
        View root = controller.get().getWindow().getDecorView();
        waitFor("error", () -> text(root, "No se pudo reproducir") != null);
        assertTrue(!player(controller.get()).isPlaying());
    }
}
