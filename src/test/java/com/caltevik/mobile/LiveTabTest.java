/*
 * Exercises MainActivity's channels tab against StandIn's catalog: playing a channel in the mini
 * player, the fullscreen panel with its category filter, opening PlayerActivity when the mini
 * player is off, and a PIN-locked adult category. liveTab writes the session preferences, runs a
 * caller's setup, builds the activity, waits for the catalog and selects tab 1. The helpers find
 * views by Integer tag or exact visible text through PlayerHarness.find, click and then drain the
 * main looper. waitFor polls a condition while advancing Robolectric's clock. controller is static
 * so lifecycle calls in a test reach the activity liveTab built.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveTabTest {
    private static ActivityController<MainActivity> controller;

    @Test
    public void channelTapPlaysInMiniPlayerThroughVlcFallbackAndBrokenChannelShowsFailure() {
        MainActivity a = liveTab(() -> { });
        // Rows are found by their tag, the channel id as an Integer.
        row(a, 101).performClick();
        // Exo is tried first; under Robolectric it finds no decoder and hands the channel to VLC.
        assertTrue(RpExo.active());
        waitFor(() -> a.liveVlc != null && a.liveVlc.isPlaying() && a.liveShown);
        assertFalse(RpExo.active());
        assertEquals(101, a.playingId());
        assertTrue(text(a.content, "● EN VIVO") != null && text(a.content, "Canal Uno Noticias") != null);
        // Mute and aspect act on the engine that plays.
        click(PlayerHarness.find(a.liveBox, v -> "Silenciar".equals(v.getContentDescription())));
        // Muting sets VLC's volume to 0.
        assertEquals(0, a.liveVlc.getVolume());
        click(PlayerHarness.find(a.liveBox, v -> "Cambiar aspecto".equals(v.getContentDescription())));
        assertEquals(org.videolan.libvlc.MediaPlayer.ScaleType.SURFACE_FILL, a.liveVlc.getVideoScale());
        // Leaving the app pauses the channel; coming back resumes it.
        controller.pause().stop();
        // Pause and stop must halt VLC; after start and resume, waitFor is used because playback
        // may not restart at once.
        assertFalse(a.liveVlc.isPlaying());
        controller.start().resume();
        waitFor(() -> a.liveVlc.isPlaying());

        // Channel 999 fails: liveFailed is set, the VLC player is released to null, and the box
        // shows the tap-to-retry message.
        click(row(a, 999));
        waitFor(() -> a.liveFailed);
        assertNull(a.liveVlc);
        assertNotNull(text(a.liveBox, "No se pudo reproducir este canal.\nToca para reintentar."));
    }

    @Test
    public void channelPanelFiltersByCategoryAndSwitchesChannelInPlace() {
        MainActivity a = liveTab(() -> { });
        click(row(a, 201));
        waitFor(() -> a.liveVlc != null && a.liveVlc.isPlaying());
        click(PlayerHarness.find(a.liveBox, v -> "Pantalla completa".equals(v.getContentDescription())));
        assertTrue(a.livePanel.isOpen());
        // Fullscreen opens the panel and moves liveBox under android.R.id.content.
        assertEquals(a.findViewById(android.R.id.content), a.liveBox.getParent());
        // The panel opens on the playing channel's category.
        assertNotNull(text(a.liveBox, "Fútbol Total"));
        assertNull(text(a.liveBox, "Noticias 24 Horas"));
        click(text(a.liveBox, "Noticias"));
        assertNull(text(a.liveBox, "Fútbol Total"));
        // Clicks the row that holds the channel's name; the channel changes to 102 while the panel
        // stays open.
        click(text(a.liveBox, "Noticias 24 Horas").getParent());
        assertEquals(102, a.playingId());
        assertTrue(a.livePanel.isOpen());
        waitFor(() -> a.liveVlc != null && a.liveVlc.isPlaying() && a.liveShown);
        // Back closes only the panel: livePanel becomes null, the tab stays 1 and playback goes
        // on.
        a.onBackPressed();
        assertNull(a.livePanel);
        assertEquals(1, a.tab);
        assertTrue(a.liveVlc.isPlaying());
        // Leaving the tab stops the mini player.
        a.selectTab(0);
        assertNull(a.liveVlc);
    }

    @Test
    public void withMiniPlayerOffTapOpensPlayerActivityWithLiveUrl() {
        // The mini player is turned off before the activity is built, so no liveBox exists and a
        // tap starts PlayerActivity instead. The URL is base, "live", user, password and channel
        // id with ".ts": here 202.
        MainActivity a = liveTab(() -> PlaybackSettings.setMiniEnabled(RuntimeEnvironment.getApplication(), false));
        assertNull(a.liveBox);
        click(row(a, 202));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://tv.example:8080/live/prueba/1234/202.ts", started.getStringExtra("url"));
        assertEquals("Fútbol Total", started.getStringExtra("title"));
        assertEquals("live", started.getStringExtra("kind"));
    }

    @Test
    public void pinLocksAdultCategoryUntilTheRightPin() {
        // PIN 4321 is stored for user "prueba" before the activity starts; category "3" is locked
        // and "1" is not.
        MainActivity a = liveTab(() -> new ViewingState(RuntimeEnvironment.getApplication(), "prueba").setPin("4321"));
        assertTrue(a.categoryLocked("3"));
        assertFalse(a.categoryLocked("1"));
        assertNull(text(a.content, "Noche XXX"));
        click(text(a.content, "🔒 Adultos +18"));
        // A wrong PIN shows a toast and leaves the category locked with its channels hidden.
        enterPin("0000");
        assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
        assertTrue(a.categoryLocked("3"));
        assertNull(text(a.content, "Noche XXX"));
        click(text(a.content, "🔒 Adultos +18"));
        enterPin("4321");
        assertFalse(a.categoryLocked("3"));
        assertNotNull(text(a.content, "Noche XXX"));
        assertNotNull(text(a.content, "Canal Adultos"));
        // After unlocking, only the adult category's channels are listed, so a sports channel is
        // no longer shown.
        assertNull(text(a.content, "Deportes HD"));
    }

    private static MainActivity liveTab(Runnable signedIn) {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity built below already reads a signed-in
        // user with password and base.
        app.getSharedPreferences("sesion", Context.MODE_PRIVATE).edit().putString("usuario", "prueba")
                .putString("clave", "1234").putString("base_prueba", "http://tv.example:8080").commit();
        // Runs after the session is written and before the activity is built, so settings it
        // changes apply from the first screen.
        signedIn.run();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        waitFor(() -> a.catalogReady && a.live.length() > 0);
        a.selectTab(1);
        idle();
        return a;
    }

    private static void enterPin(String pin) {
        // Takes the most recent dialog, types into the first EditText in its view tree and presses
        // the positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) PlayerHarness.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View row(MainActivity a, int id) {
        // Only an Integer tag equal to the id matches; tags of other types never do.
        return PlayerHarness.find(a.content, v -> Integer.valueOf(id).equals(v.getTag()));
    }

    private static View text(View root, String s) {
        // Matches the exact text and only views currently shown, so hidden rows and labels are
        // skipped.
        return PlayerHarness.find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s) && v.isShown());
    }

    /**
     * Takes Object so it also accepts the ViewParent from getParent(); a null view fails the
     * assertion before the cast.
     */
    private static void click(Object view) {
        assertNotNull(view);
        ((View) view).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 20-second limit is wall-clock time; each round also sleeps 20 ms of real time so
        // background players can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Moves the clock too: Exo's playback loop and its first-frame timeout run on it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
