/*
 * Tests, under Robolectric, how streaming platforms reach the screens: the "Disponible en" rows on
 * Inicio and the badges on DetailActivity. When the panel's platforms endpoint answers, its
 * dictionary fills the rows and no PlatformIndexer is made. When the endpoint is down, the indexer
 * asks TMDB by tmdb id, or by title and year, and stores what it finds per account. The rows
 * helper reads the visible row titles, movies builds catalog JSON, and index runs one indexer
 * against a PlatformStore until finishedAt turns positive. Further tests cover a refused key, a
 * rate-limited first request and a saved platform order.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlatformsTest {
    /**
     * TMDB key for the rate-limit test; the StandIn server accepts it, since that test expects
     * authFailed to stay false, while the wrong-key test uses a different string.
     */
    private static final String KEY = "c0ffee00d15ea5e0123456789abcdef0";

    /** The "Disponible en" row titles shown on Inicio, top to bottom. */
    private static ArrayList<String> rows(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        for (TextView t : Robo.all(a.getWindow().getDecorView(), TextView.class)) {
            String s = t.getText().toString();
            // "Disponible en " is 14 characters, so "Disponible en Netflix" yields "Netflix";
            // isShown drops rows that exist in the tree but are hidden.
            if (s.startsWith("Disponible en ") && t.isShown()) out.add(s.substring(14));
        }
        return out;
    }

    private static JSONArray movies(String... ids) throws Exception {
        JSONArray out = new JSONArray();
        // Each argument is "streamId=tmdbId": "1001=910001" gives stream_id "1001", tmdb "910001"
        // and name "x1001=910001". An argument without "=" throws ArrayIndexOutOfBoundsException.
        for (String id : ids) out.put(new JSONObject().put("stream_id", id.split("=")[0]).put("tmdb", id.split("=")[1]).put("name", "x" + id));
        return out;
    }

    private static PlatformIndexer index(PlatformStore store, String key, JSONArray movies) {
        // The sink gets a fresh map and a no-op callback, so only the store shows what was
        // indexed.
        PlatformIndexer indexer = new PlatformIndexer(new TmdbClient(key),
                new PlatformSink(RuntimeEnvironment.getApplication(), store, new ConcurrentHashMap<>(), () -> {}), 0);
        // The second array is left empty, so only the given movies are indexed.
        indexer.start(movies, new JSONArray());
        // finishedAt stays 0 until the run ends; Robo.waitFor fails after 60 s if it never does.
        Robo.waitFor(() -> indexer.finishedAt() > 0);
        return indexer;
    }

    @Test
    public void panelDictionaryFillsRowsAndDetailBadges() throws Exception {
        MainActivity a = Robo.signIn(Robo.start());
        Robo.waitFor(() -> rows(a).contains("Netflix"));
        // With the panel dictionary the rows keep the default order: Netflix first and Apple TV+
        // last.
        assertEquals(java.util.Arrays.asList("Netflix", "HBO Max", "Prime Video", "Disney+", "Apple TV+"), rows(a));
        // No indexer is created while the panel supplies the dictionary.
        assertNull(a.platformIndexer);
        // The row's logo comes from the URL the panel gives for the platform.
        assertTrue(TmdbKeys.logoUrl(a, "Netflix").endsWith("/pNetflix.png"));
        // The logo is the first child of the row that holds the title label.
        ImageView logo = (ImageView) ((ViewGroup) Robo.text(a, "Disponible en Netflix").getParent()).getChildAt(0);
        Robo.waitFor(() -> logo.getDrawable() != null);
        Robo.tap(a, "El Último Guardián");
        // Builds DetailActivity from the intent MainActivity just started, so the badges come from
        // the tapped title.
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        Robo.waitFor(() -> Robo.text(d, "Original de Netflix") != null);
        Robo.tap(a, "Ruta Sin Retorno");
        DetailActivity other = Robolectric.buildActivity(DetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        Robo.waitFor(() -> Robo.text(other, "Disponible en HBO Max") != null);
        assertNotNull(Robo.text(other, "Disponible en Prime Video"));
    }

    @Test
    public void withoutPanelDictionaryTmdbIndexesByTitleAndYear() throws Exception {
        MainActivity a = Robo.start();
        // Makes the panel's platforms path fail, so sign-in has to fall back to the TMDB indexer;
        // the finally block restores it even when an assertion fails.
        standin.StandIn.down("panel.example/api/platforms", true);
        try {
            Robo.signIn(a);
            Robo.waitFor(() -> a.platformIndexer != null && a.platformIndexer.finishedAt() > 0);
            Robo.waitFor(() -> rows(a).contains("Apple TV+"));
            // total counts every movie and every series item the catalog has.
            assertEquals(a.movies.length() + a.series.length(), a.platformIndexer.total());
            // "Sombras de Invierno (2023)" has no tmdb id: found by its title and year.
            PlatformEntry found = PlatformStore.peek(a, "prueba", "movie", 1005);
            assertEquals(910005, found.tmdbId);
            assertArrayEquals(new String[]{"Apple TV+"}, found.platforms);
            assertArrayEquals(new String[]{"Valeria Ortega", "Diego Almeida"}, found.cast);
            // The StandIn server's request log shows that the TMDB search carried year 2023.
            assertTrue(standin.StandIn.requests("api.themoviedb.org").contains("\"year\":\"2023\""));
            // A title without providers is stored as known, with none.
            assertEquals(0, PlatformStore.peek(a, "prueba", "movie", 1004).platforms.length);
            // Without the panel, logo URLs are built on TMDB's image base.
            assertTrue(TmdbKeys.logoUrl(a, "Apple TV+").startsWith("https://image.tmdb.org/t/p/"));
        } finally {
            standin.StandIn.down("panel.example/api/platforms", false);
        }
    }

    @Test
    public void wrongKeyEndsAsAuthFailedWithNothingStored() throws Exception {
        standin.StandIn.start();
        PlatformStore store = new PlatformStore(RuntimeEnvironment.getApplication(), "prueba");
        // All three movies go out with a key the server refuses.
        PlatformIndexer indexer = index(store, "clave-equivocada", movies("1001=910001", "1002=910002", "1003=910003"));
        assertTrue(indexer.authFailed());
        // A refused key leaves the store empty rather than saving entries with no platforms.
        assertTrue(store.loadAll().isEmpty());
        store.close();
    }

    @Test
    public void rateLimitWaitsRetryAfterThenSucceeds() throws Exception {
        standin.StandIn.start();
        standin.StandIn.reset();
        // Limits TMDB on the StandIn server to one request per second; the 2000 ms check below
        // relies on the wait the server asks for when it refuses.
        standin.StandIn.tmdbRate(1, 2);
        try {
            // Starts early in a second and spends its one request, so the indexer's first call is refused
            // (again in a later second if a request left over from an earlier test took it first).
            for (boolean spent = false; !spent; ) {
                while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(5);
                try {
                    // A non-null reply means this loop took the second's only request.
                    spent = new TmdbClient(KEY).get("/movie/910001") != null;
                } catch (TmdbClient.RateLimited taken) {
                    Thread.sleep(700);
                }
            }
            long start = System.currentTimeMillis();
            PlatformStore store = new PlatformStore(RuntimeEnvironment.getApplication(), "prueba");
            PlatformIndexer indexer = index(store, KEY, movies("1001=910001"));
            // The indexer finishes no sooner than 2000 ms after the start, so it waited before it
            // retried instead of failing.
            assertTrue(indexer.finishedAt() - start >= 2000);
            assertFalse(indexer.authFailed());
            // Store keys take the form "kind:streamId".
            assertArrayEquals(new String[]{"Netflix"}, store.get("movie:1001").platforms);
            store.close();
        } finally {
            standin.StandIn.reset();
        }
    }

    @Test
    public void savedOrderChangesTheRowsOrder() {
        MainActivity a = Robo.signIn(Robo.start());
        Robo.waitFor(() -> rows(a).contains("Apple TV+"));
        Robo.tap(a, "Cuenta");
        Robo.tap(a, "Plataformas");
        Dialog order = ShadowDialog.getLatestDialog();
        // Apple TV+ starts fifth, and each click moves it up one place, so four clicks bring it to
        // first.
        for (int i = 0; i < 4; i++) {
            ArrayList<View> up = new ArrayList<>();
            // The move-up buttons are found by content description, not by text.
            order.getWindow().getDecorView().findViewsWithText(up, "Subir Apple TV+", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            up.get(0).performClick();
        }
        order.dismiss();
        // The new order is saved as soon as the dialog is dismissed.
        assertEquals("Apple TV+", Platforms.order(a).get(0));
        Robo.tap(a, "Inicio");
        // Only Apple TV+ moves; the other platforms keep their order relative to one another.
        assertEquals(java.util.Arrays.asList("Apple TV+", "Netflix", "HBO Max", "Prime Video", "Disney+"), rows(a));
    }
}
