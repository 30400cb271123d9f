/*
 * Checks that DeviceHeartbeat.send, called twice in a row, produces exactly one entry for this
 * device in StandIn's record of heartbeats. count parses StandIn.heartbeats() as a JSON array and
 * counts the objects whose "id" equals the given one.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The start's heartbeat reaches the panel, once per interval. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHeartbeatTest {
    private static int count(String id) throws Exception {
        JSONArray all = new JSONArray(StandIn.heartbeats());
        int n = 0;
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(id)) n++;
        return n;
    }

    @Test public void sendReachesThePanelOncePerInterval() throws Exception {
        StandIn.start();
        // lastSent is static, hence the null target; resetting it to 0 keeps a send from an
        // earlier test from suppressing the first send here.
        Field last = DeviceHeartbeat.class.getDeclaredField("lastSent");
        last.setAccessible(true);
        last.setLong(null, 0L);
        Context app = RuntimeEnvironment.getApplication();
        DeviceHeartbeat.send(app);
        DeviceHeartbeat.send(app);
        // The catch returns false, so a missing id or unparsable record just means another poll.
        RpPanelTest.until("latido", () -> {
            try {
                return count(app.getSharedPreferences("device", 0).getString("id", "-")) > 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The extra 500 ms gives a second heartbeat time to arrive, so the exact count of 1 shows
        // the second send was suppressed.
        Thread.sleep(500);
        String id = app.getSharedPreferences("device", 0).getString("id", "");
        assertEquals(1, count(id));
    }
}
