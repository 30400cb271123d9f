/*
 * Exercises the Cuenta tab, downloads and app updates end to end under Robolectric, with the
 * sample account signed in to the StandIn hosts. Each test starts from signIn, which clears the
 * process-wide state a previous test could leave behind and puts the device on Wi-Fi. Most tests
 * then open MainActivity or DetailActivity, click through views found by text or content
 * description, and use waitFor to let background work finish. Helpers keep the controllers they
 * build in fields, and close tears those down after every test.
 */
package com.caltevik.mobile;

import static com.caltevik.mobile.PlayerHarness.described;
import static com.caltevik.mobile.Robo.idle;
import static com.caltevik.mobile.Robo.text;
import static com.caltevik.mobile.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Cuenta tab, the downloads and the updates, signed in with the sample account against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One Robolectric application is shared by every helper here; DownloadManager.get and the
     * shadows are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ActivityController<DetailActivity> detail;

    /**
     * Starts the StandIn hosts and resets their state, so request logs and hosts marked down do
     * not carry over between tests.
     */
    @Before public void signIn() throws Exception {
        standin.StandIn.start();
        standin.StandIn.reset();
        // The manager is a process singleton: each test's app starts with its own.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        // Categories stay unlocked for the app run, and an earlier test class may have run in this JVM.
        ReflectionHelpers.<java.util.Set<?>>getStaticField(MainActivity.class, "unlockedCategories").clear();
        // Signs in for real: it stores the credentials, then authenticates against the bases that
        // the config response lists.
        Api api = new Api(app);
        api.credentials("prueba", "1234");
        api.authenticate(api.bases(api.config()));
        // Registers the gxdl download folder with 2^20 blocks, half of them free and available, so
        // the file system reports room there.
        ShadowStatFs.registerStats(app.getExternalFilesDir("gxdl"), 1 << 20, 1 << 19, 1 << 19);
        // Each test starts on Wi-Fi; the Wi-Fi-only test switches to mobile data itself.
        network(true);
    }

    @After public void close() {
        // The detail screen is torn down before main, and idle then runs whatever the teardown
        // posted.
        if (detail != null) detail.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        idle();
    }

    /** The active network: Wi-Fi (unmetered) or mobile data (metered). */
    private void network(boolean wifi) {
        // Replaces the capabilities of the active network. Only Wi-Fi gets NOT_METERED, which is
        // what separates the two cases for the app.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private View account() {
        // Opens the Cuenta tab only after catalogReady, since the tab bar is built once the
        // catalog has loaded.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        waitFor(() -> main.get().catalogReady);
        click(described(root, "Cuenta"));
        return root;
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** The row of a sheet or list that holds this text. */
    private static View row(View root, String text) {
        // Climbs from the matched label to the nearest ancestor that has a click listener. The
        // result is null when the text is missing or no ancestor is clickable.
        View v = text(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private static View dialog() {
        // Always the most recent dialog, so a helper that opens a second dialog changes what later
        // calls see.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static boolean dialogShows(String text) {
        // Checks both that a latest dialog exists and that it is showing, so a dismissed dialog
        // with the text does not count.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && text(dialog(), text) != null;
    }

    private DetailActivity movie(int id) throws Exception {
        // A minimal movie item: just an id, a name and an mp4 extension, enough for DetailActivity
        // to offer Descargar.
        JSONObject item = new JSONObject().put("stream_id", id).put("name", "Película " + id).put("container_extension", "mp4");
        detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("item", item.toString()).putExtra("kind", "movie").putExtra("base", "http://tv.example:8080")).setup();
        return detail.get();
    }

    private static DownloadItem item(String key) {
        return DownloadManager.get(RuntimeEnvironment.getApplication()).find(key);
    }

    private Intent started(String what) {
        // Drains the queue of started activities and matches the component class name, or the
        // action when the intent has none. Intents that do not match are consumed, so a second
        // call will not see them.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
            if (what.equals(name)) return i;
        }
        throw new AssertionError("No se abrió " + what);
    }

    /** SHA-256 of what a URL serves, in hex. */
    private static String sha(String url) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
        }
        // BigInteger drops leading zeros from the hex. That is fine here because only two results
        // from this method are compared.
        return new java.math.BigInteger(1, md.digest()).toString(16);
    }

    @Test public void movieDownloadCompletesInSegmentsAndPlaysOffline() throws Exception {
        // The service is created first, so its foreground notification exists and its tap target
        // can be checked to open MainActivity.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        click(text(movie(1001).getWindow().getDecorView(), "↓  Descargar"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        waitFor(() -> item("movie:1001").state == DownloadItem.DONE);
        // The service stops itself once nothing is left to download.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        DownloadItem done = item("movie:1001");
        byte[] head = new byte[7];
        try (FileInputStream in = new FileInputStream(done.file)) { in.read(head); }
        // The bytes are read as ISO-8859-1, so each byte maps to one char. The stored file must
        // not begin with the RPMEDIA marker.
        assertFalse(new String(head, "ISO-8859-1").equals("RPMEDIA"));
        String log = standin.StandIn.requests("tv.example");
        // The request log is JSON with escaped slashes, hence the \/movie in the pattern. N
        // matches split the log into N+1 pieces, so two GETs for a /movie path give 3 pieces,
        // minus one, which is 2.
        assertEquals(log, 2, log.split("\"GET\",\"host\":\"tv.example\",\"path\":\"\\\\/movie").length - 1);

        // A fresh MainActivity opens the Descargas list from the header, away from the detail
        // screen that started the download.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        click(described(main.get().getWindow().getDecorView(), "Descargas"));
        assertNotNull(text(dialog(), "✓ Descargada"));
        click(described(dialog(), "Película 1001"));
        ActivityController<PlayerActivity> player = PlayerHarness.open(started(PlayerActivity.class.getName()));
        try {
            assertTrue(player.get().getIntent().getStringExtra("url").startsWith("http://127.0.0.1:"));
            waitFor(() -> PlayerHarness.player(player.get()).isPlaying());
            assertEquals(6420000, PlayerHarness.player(player.get()).getLength());
        } finally {
            PlayerHarness.close(player);
        }
    }

    @Test public void aSegmentAnsweredWithTheWholeFileFailsInsteadOfWritingIt() throws Exception {
        // The body is sized to SegmentedDownloader's threshold for segmenting, so the download
        // takes the segmented path.
        byte[] body = new byte[(int) SegmentedDownloader.MIN_TOTAL_FOR_SEGMENTS];
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Advertises ranges, then ignores the Range header of every GET.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            boolean head = ex.getRequestMethod().equals("HEAD");
            // For HEAD, a length of -1 tells HttpServer there is no body. Every GET gets 200 and
            // the whole file, whatever Range it asked for.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        File out = File.createTempFile("tramos", ".part");
        out.deleteOnExit();
        SegmentedDownloader.Listener quiet = new SegmentedDownloader.Listener() {
            @Override public void onProgress(long done, long total, String segments) {}
            @Override public boolean stopRequested() { return false; }
        };
        try {
            assertThrows(java.io.IOException.class, () -> SegmentedDownloader.download("http://127.0.0.1:" + server.getAddress().getPort() + "/f",
                    out, new byte[32], new byte[16], "", quiet));
        } finally {
            server.stop(0);
        }
    }

    @Test public void theOfflineServerAnswersAgainAfterAStop() throws Exception {
        // The lookup returns null for every token, so /v/x can only answer 404. A 404 after stop
        // and start shows the server accepts connections again.
        LocalMediaServer local = new LocalMediaServer(token -> null);
        local.start();
        local.stop();
        // The URL is built from the port returned by the second start, since that port may differ
        // from the first.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:" + local.start() + "/v/x").openConnection();
        c.setReadTimeout(5000);
        try {
            assertEquals(404, c.getResponseCode());
        } finally {
            local.stop();
        }
    }

    @Test public void pausedDownloadResumesAndDeleteRemovesItsFile() throws Exception {
        View button = text(movie(1003).getWindow().getDecorView(), "↓  Descargar");
        // Two clicks in a row start the download and then pause it. The pause must leave partial
        // progress with segments recorded.
        button.performClick();
        button.performClick();
        waitFor(() -> item("movie:1003").state == DownloadItem.PAUSED);
        DownloadItem d = item("movie:1003");
        assertTrue(d.done < d.total && !d.segments.isEmpty());

        main = Robolectric.buildActivity(MainActivity.class).setup();
        click(described(main.get().getWindow().getDecorView(), "Descargas"));
        View list = dialog();
        assertNotNull(text(list, "En pausa"));
        click(described(list, "Película 1003"));
        waitFor(() -> d.state == DownloadItem.DONE && text(list, "✓ Descargada") != null);
        // The file served by the local server must hash the same as the source on tv.example, so
        // the resumed segments join up correctly.
        assertEquals(sha("http://tv.example:8080/movie/prueba/1234/1003.mp4"), sha(DownloadManager.get(app).localUrl(d.id)));

        // A long press opens the row's menu, and Eliminar must remove both the file and the
        // manager's entry.
        described(list, "Película 1003").performLongClick();
        click(text(dialog(), "Eliminar"));
        assertFalse(new File(d.file).exists());
        assertNull(item("movie:1003"));
        assertNotNull(text(list, "Aún no tienes descargas"));
    }

    @Test public void wifiOnlyHoldsTheDownloadOnMobileDataUntilTurnedOff() throws Exception {
        // On metered mobile data, a new download waits in WAITING and the dialog explains that it
        // will start on its own.
        network(false);
        click(text(movie(1004).getWindow().getDecorView(), "↓  Descargar"));
        assertEquals(DownloadItem.WAITING, item("movie:1004").state);
        assertNotNull(text(dialog(), "La descarga empezará sola"));
        click(text(dialog(), "Esperar Wi-Fi"));
        View root = account();
        // Turning Wi-Fi-only off releases the held download without any change of network.
        click(described(root, "Descargar solo con Wi-Fi"));
        assertFalse(DownloadManager.wifiOnly(app));
        assertNotNull(text(root, "También se descarga con datos móviles"));
        waitFor(() -> item("movie:1004").state == DownloadItem.DONE);
    }

    @Test public void decodePipAndMiniPlayerPersistAndThePlayersFollow() throws Exception {
        // The PiP feature is declared so the Ventana flotante row and its switch appear on Cuenta.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // A per-title entry is recorded first. After Hardware is chosen, software() must report
        // false even for that key.
        DecodeCompat.remember(app, "movie:1001");
        View root = account();
        click(described(root, "Decodificación de video"));
        click(row(dialog(), "Hardware"));
        assertEquals(DecodeCompat.HARDWARE, DecodeCompat.mode(app));
        assertFalse(DecodeCompat.software(app, "movie:1001"));
        click(described(root, "Ventana flotante (PiP)"));
        click(described(root, "Mini reproductor"));
        assertFalse(AppPrefs.pip(app));
        assertFalse(PlaybackSettings.miniEnabled(app));
        click(described(root, "Canales"));
        // With the mini player turned off, the test expects Canales to leave liveBox null.
        assertNull(main.get().liveBox);
        click(described(root, "Cuenta"));
        java.util.List<ToggleSwitch> switches = Robo.all(root, ToggleSwitch.class);
        // Checks the persisted state as it reappears: in view order, the first two ToggleSwitches
        // are off and the third is still on.
        assertTrue(!switches.get(0).isChecked() && !switches.get(1).isChecked() && switches.get(2).isChecked());
        assertNotNull(text(root, "Hardware · usa el chip de video"));

        ActivityController<PlayerActivity> player = PlayerHarness.open(PlayerHarness.movie(1001, 0));
        try {
            waitFor(() -> PlayerHarness.player(player.get()).isPlaying());
            // The player reads the Hardware choice, so softwareDecode stays false for the
            // remembered title.
            assertFalse(ReflectionHelpers.<Boolean>getField(player.get(), "softwareDecode"));
        } finally {
            PlayerHarness.close(player);
        }
    }

    @Test public void pinSetHereLocksTheAdultCategoryAndChangingItAsksTheOldOne() throws Exception {
        View root = account();
        click(described(root, "Control parental"));
        // A new PIN has to be typed twice; both fields must match for it to be saved.
        pin("PIN nuevo (4 dígitos)", "2468", "Repite el PIN nuevo", "2468");
        assertNotNull(text(root, "PIN activo"));
        click(described(root, "Canales"));
        // Once a PIN is set, category 3 reads as locked on Canales.
        assertTrue(main.get().categoryLocked("3"));

        click(described(root, "Cuenta"));
        click(described(root, "Control parental"));
        click(row(dialog(), "Quitar PIN"));
        // A wrong current PIN shows a toast and leaves the old PIN in place; a second attempt with
        // the right one removes it.
        pin("PIN actual", "1111");
        assertEquals("El PIN actual no es correcto.", ShadowToast.getTextOfLatestToast());
        assertTrue(new ViewingState(app, "").verifyPin("2468"));
        click(described(root, "Control parental"));
        click(row(dialog(), "Quitar PIN"));
        pin("PIN actual", "2468");
        assertFalse(new ViewingState(app, "").hasPin());
    }

    /** Fills the PIN dialog's fields (hint, value pairs) and confirms. */
    private static void pin(String... pairs) {
        // Each hint in pairs names an EditText by content description, and the value after it is
        // typed in. Then the positive button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < pairs.length; i += 2) ((EditText) described(dialog.getWindow().getDecorView(), pairs[i])).setText(pairs[i + 1]);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test public void updateDownloadsTheApkAsksLeaveToInstallAndReportsAFailure() throws Exception {
        // Without leave to install, the update flow first sends the user to the unknown-sources
        // settings screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        View root = account();
        click(described(root, "Actualizaciones"));
        waitFor(() -> dialogShows("Actualización disponible"));
        click(text(dialog(), "Actualizar"));
        waitFor(() -> AppUpdater.apkFile(app).isFile());
        idle();
        Intent settings = started(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Grants the permission, then hands the settings result back, after which the installer
        // opens with the provider's content URI.
        shadowOf(main.get()).receiveResult(settings, 0, null);
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals("content://com.caltevik.mobile.apk/update.apk", install.getData().toString());

        // With the download host marked down, the second attempt must surface the server's 503 in
        // a dialog.
        standin.StandIn.down("descargas.example", true);
        click(described(root, "Actualizaciones"));
        waitFor(() -> dialogShows("Actualización disponible"));
        click(text(dialog(), "Actualizar"));
        waitFor(() -> dialogShows("El servidor respondió 503"));
    }

    @Test public void accountRowsShowTheStandInAccountAndLogOutReturnsToTheLogin() {
        View root = account();
        assertNotNull(text(root, "Cuenta oficial"));
        assertNotNull(text(root, "quedan 44 días"));
        assertNotNull(text(root, "2 permitidas · 0 en uso"));
        // The PiP row is skipped because this test does not declare the PiP feature.
        for (String title : RpControls.ACCOUNT_TITLES) if (!title.contains("PiP")) assertNotNull(title, described(root, title));
        click(described(root, "Cerrar sesión"));
        // The confirm dialog is searched for a clickable TextView reading Cerrar sesión, so the
        // tab's own row of the same name is not clicked again.
        click(PlayerHarness.find(dialog(), v -> v.hasOnClickListeners() && v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().equals("Cerrar sesión")));
        // Logging out clears the stored user to an empty string, and the screen returns to Entrar.
        assertEquals("", new Api(app).user());
        assertNotNull(text(root, "Entrar"));
    }
}
