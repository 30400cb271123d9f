package com.caltevik.mobile;

import static com.caltevik.mobile.PlayerHarness.find;
import static com.caltevik.mobile.PlayerHarness.text;
import static com.caltevik.mobile.PlayerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The Cuenta tab, the downloads and the updates, signed in with the sample account against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<DetailActivity> detail;

    @Before public void signIn() throws Exception {
        standin.StandIn.start();
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        Api api = new Api(app);
        api.credentials("prueba", "1234");
        api.authenticate(api.bases(api.config()));
        ShadowStatFs.registerStats(app.getExternalFilesDir("gxdl"), 1 << 20, 1 << 19, 1 << 19);
        network(true);
    }

    @After public void close() {
        if (detail != null) detail.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active network: Wi-Fi (unmetered) or mobile data (metered). */
    private void network(boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private View open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().getWindow().getDecorView();
    }

    private View tab(View root, String name) {
        PlayerHarness.described(root, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private DetailActivity movie(int id) throws Exception {
        JSONObject item = new JSONObject().put("stream_id", id).put("name", "Película " + id).put("container_extension", "mp4");
        detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("item", item.toString()).putExtra("kind", "movie").putExtra("base", "http://tv.example:8080")).setup();
        return detail.get();
    }

    private static DownloadItem item(String key) {
        return DownloadManager.get(RuntimeEnvironment.getApplication()).find(key);
    }

    private Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("STARTED " + i);
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("No se abrió " + type.getSimpleName());
    }

    @Test public void movieDownloadCompletesInSegmentsAndPlaysOffline() throws Exception {
        long t0 = System.currentTimeMillis();
        View page = movie(1001).getWindow().getDecorView();
        text(page, "↓  Descargar").performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        System.out.println("T click " + (System.currentTimeMillis() - t0));
        waitFor("descarga", () -> { DownloadItem d = item("movie:1001"); System.out.println("S " + (System.currentTimeMillis() - t0) + " " + d.state + " " + d.done + " " + d.error + " " + d.retries); return d.state == DownloadItem.DONE; });
        DownloadItem done = item("movie:1001");
        assertTrue(done.total > 8 << 20);
        byte[] head = new byte[7];
        try (FileInputStream in = new FileInputStream(done.file)) { in.read(head); }
        assertFalse(new String(head).startsWith("RPMEDIA"));
        String log = standin.StandIn.requests("tv.example");
        assertTrue(log, log.split("\"GET\"").length - 1 >= 2);

        System.out.println("T download " + (System.currentTimeMillis() - t0));
        View root = open();
        PlayerHarness.described(root, "Descargas").performClick();
        View list = dialog();
        assertNotNull(text(list, "✓ Descargada"));
        PlayerHarness.described(list, "Película 1001").performClick();
        Intent play = started(PlayerActivity.class);
        assertTrue(play.getStringExtra("url").startsWith("http://127.0.0.1:"));
        ActivityController<PlayerActivity> player = PlayerHarness.open(play);
        try {
            waitFor("reproducción", () -> PlayerHarness.player(player.get()).isPlaying());
            assertEquals(6420000, PlayerHarness.player(player.get()).getLength());
        } finally {
            PlayerHarness.close(player);
        }
    }
}
