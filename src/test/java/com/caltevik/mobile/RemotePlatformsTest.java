/*
 * Checks that RemotePlatforms.fetch returns the panel's platform dictionary while the panel
 * answers, and the same content from its last good copy once the panel is down. fetchSummary
 * returns null in that state.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The panel's platform dictionary, and the last good copy while the panel is down. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlatformsTest {
    @Test public void fetchReturnsThePanelDictionaryAndTheCachedCopyWhenThePanelIsDown() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        JSONObject live = RemotePlatforms.fetch(app);
        assertTrue(RemotePlatforms.hasContent(live));
        assertTrue(RemotePlatforms.parseEntries(live).size() > 0);
        // Takes the whole panel host down; the finally block brings it back for later tests.
        StandIn.down("panel.example", true);
        try {
            JSONObject cached = RemotePlatforms.fetch(app);
            // The cached copy matches the live reply text exactly.
            assertEquals(live.toString(), cached.toString());
            // Unlike fetch, the summary has no cached fallback.
            assertEquals(null, RemotePlatforms.fetchSummary(app));
        } finally {
            StandIn.down("panel.example", false);
        }
    }
}
