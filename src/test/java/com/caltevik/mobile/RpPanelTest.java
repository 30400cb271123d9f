/*
 * Runs Api.config() against the panel on the StandIn server. It then checks what RpPanel keeps:
 * demo flag, nav image URLs, apps, account visibility, downloaded images and intro file. Finally
 * it checks how RpTheme recolours cyan shades with the panel's accent while keeping alpha and
 * lightness.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** Api.config() against the panel stand-in: RpPanel keeps the sections and assets, RpTheme takes the accent. */
@RunWith(RobolectricTestRunner.class)
public class RpPanelTest {
    /**
     * idle() runs only tasks already due and does not advance the looper clock; the 60 s deadline
     * is real time, for background downloads.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) throw new AssertionError("sin " + what);
            Thread.sleep(20);
        }
    }

    @Test public void configFillsThePanelAndTheAccentRecoloursTheCyanFamily() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // config() has filled RpPanel by the time it returns, as the asserts just after it show.
        new Api(app).config();
        assertTrue(RpPanel.synced);
        assertTrue(RpDemo.enabled(app));
        assertEquals("https://panel.example/img/nav/series.png", RpPanel.navUrl(app, 3));
        // A nav slot with no image gives an empty string, not null.
        assertEquals("", RpPanel.navUrl(app, 5));
        assertEquals("RP Radio", RpPanel.apps(app).getJSONObject(1).getString("name"));
        assertFalse(RpPanel.accountHidden(app));
        // Waits until the first nav image decodes, the intro file is over 10000 bytes and
        // RpPanel.fetching is false.
        until("imágenes e intro", () -> RpAssets.bitmap(app, RpPanel.navUrl(app, 0), 96) != null
                && RpPanel.introFile(app).length() > 10000 && !RpPanel.fetching);
        assertTrue(RpAssets.bitmap(app, "https://panel.example/img/fondo.png", 96) != null);

        assertEquals(0xFF8E5CFF, RpTheme.accent);
        // A half-transparent cyan is recoloured to the accent's hue.
        int shade = RpTheme.c(0x8019BFD2);
        float[] got = RpTheme.hsl(shade), was = RpTheme.hsl(0x8019BFD2);
        // The hue lands within 2 degrees of the accent's, the lightness within 0.01 of the
        // original, and alpha stays 0x80.
        assertEquals(RpTheme.hsl(0xFF8E5CFF)[0], got[0], 2f);
        assertEquals(was[2], got[2], 0.01f);
        assertEquals(0x80, shade >>> 24);
        // A grey outside the cyan family is returned unchanged.
        assertEquals(0xFF303544, RpTheme.c(0xFF303544));
        // on() gives white as the colour for text over a very dark background.
        assertEquals(0xFFFFFFFF, RpTheme.on(0xFF06171B));
    }
}
