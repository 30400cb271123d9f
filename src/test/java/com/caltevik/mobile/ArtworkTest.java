/*
 * Loads one poster through Artwork the way the screens do, and checks the bitmap on the view, its
 * reduced height and the copy kept in cacheDir/artwork. It then clears the memory cache and loads
 * again, and expects the image to come from disk with no new request to img.example.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** A poster as the screens load it: on the view, reduced, and kept in cacheDir/artwork. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    @Test public void aServedPosterReachesTheViewAndIsCachedOnDisk() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        String url = "https://img.example/movie/1001.png";
        ImageView poster = new ImageView(app), other = new ImageView(app);
        Artwork.load(app, poster, url, 100);
        // An empty URL leaves its view without a drawable and writes nothing to the cache.
        Artwork.load(app, other, "", 100);
        RpPanelTest.until("póster", () -> poster.getDrawable() instanceof BitmapDrawable);
        // A request for size 100 yields a bitmap 150 pixels high.
        assertEquals(150, ((BitmapDrawable) poster.getDrawable()).getBitmap().getHeight());
        assertNull(other.getDrawable());
        File[] cached = new File(app.getCacheDir(), "artwork").listFiles();
        assertEquals(1, cached.length);
        // The cache file is named by RpAssets.hash of the URL, so the same URL finds it again.
        assertEquals(RpAssets.hash(url), cached[0].getName());

        // The request count is taken before the memory cache is evicted. An unchanged count
        // afterwards proves the second load read the disk file.
        int served = new JSONArray(StandIn.requests("img.example")).length();
        Artwork.memory.evictAll();
        ImageView again = new ImageView(app);
        Artwork.load(app, again, url, 100);
        RpPanelTest.until("póster desde el disco", () -> again.getDrawable() instanceof BitmapDrawable);
        assertEquals(served, new JSONArray(StandIn.requests("img.example")).length());
        assertTrue(cached[0].length() > 0);
    }
}
