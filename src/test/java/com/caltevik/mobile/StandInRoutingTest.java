package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StandInRoutingTest {
    @Test
    public void theAppsOwnUrlsReachTheStandInsUnchanged() throws Exception {
        StandIn.start();
        StandIn.reset();
        Api api = new Api(RuntimeEnvironment.getApplication());
        JSONObject config = api.config();
        ArrayList<String> bases = api.bases(config);
        assertEquals("[http://caido.example:8080, http://tv.example:8080]", bases.toString());
        api.credentials("prueba", "1234");
        JSONArray live = api.list(bases.get(1), "get_live_categories");
        assertEquals("Noticias", live.getJSONObject(0).getString("category_name"));
        JSONArray log = new JSONArray(StandIn.requests("panel.example"));
        assertEquals("/api/movil/config.php", log.getJSONObject(0).getString("path"));
    }
}
