/*
 * Covers the browsing screens of a signed-in MainActivity: Inicio's hero row, sports and apps, the
 * continue-watching and favourites shelves, category filters, and the search dialog by name, year
 * and actor. Most checks look up views by content description among shown views, then click and
 * read the started intents. Some tests change process-wide state such as the default time zone,
 * RpSports caches, hosts marked down or unlocked categories, and set it back before or after.
 */
package com.caltevik.mobile;

import static com.caltevik.mobile.PlayerHarness.find;
import static com.caltevik.mobile.Robo.text;
import static com.caltevik.mobile.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Inicio, Películas, Series and the search of MainActivity, signed in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private static final String BASE = "http://tv.example:8080";

    /** Signed in with the sample account against the stand-ins, the catalog loaded. */
    private static MainActivity open() {
        // Waits for the StandIn catalog to be fully loaded, five movies and two series, before any
        // screen is inspected.
        MainActivity a = Robo.signIn(Robo.start());
        Robo.waitFor(() -> a.movies.length() == 5 && a.series.length() == 2);
        return a;
    }

    private static View named(View root, String name) {
        // Only shown views count, so a poster on a hidden tab or a dismissed dialog does not
        // match.
        return find(root, v -> v.isShown() && name.contentEquals(String.valueOf(v.getContentDescription())));
    }

    private static JSONObject item(JSONArray list, String field, int id) {
        // Throws instead of returning null, so a missing id fails the test at the lookup.
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optInt(field) == id) return list.optJSONObject(i);
        throw new AssertionError(field + " " + id);
    }

    @Test public void homeShowsHeroCardsSportsAndApps() throws Exception {
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        FrameLayout first = (FrameLayout) named(root, "La Casa del Lago");
        ViewGroup row = (ViewGroup) first.getParent();
        // The hero row holds five cards, and the second card's description is checked to pin their
        // order.
        assertEquals(5, row.getChildCount());
        assertEquals("Los Herederos", row.getChildAt(1).getContentDescription());
        // RpHero added the scrim and the poster, and styled the title at index 1 of the text box.
        assertEquals(4, first.getChildCount());
        // The card's fourth child is the text box, and its second child is the title.
        TextView title = (TextView) ((ViewGroup) first.getChildAt(3)).getChildAt(1);
        assertEquals("La Casa del Lago", title.getText().toString());
        // 21sp at this density, compared in pixels with a tolerance of 0.01.
        assertEquals(21f * a.getResources().getDisplayMetrics().density, title.getTextSize(), 0.01f);
        waitFor(() -> text(root, "PREMIER LEAGUE") != null);
        assertNotNull(text(root, "Arsenal"));
        assertNotNull(text(root, "Mis Apps"));
        waitFor(() -> named(root, "RP Música") != null && named(root, "RP Radio") != null);
        // The first hero card opens stream 1003, not 1001, so hero order is not catalog order.
        first.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003, new JSONObject(detail.getStringExtra("item")).getInt("stream_id"));
    }

    @Test public void sportsFallBackToTheScoreboardWithKickoffTimes() throws Exception {
        // The scoreboard is asked for today's matches: a zone at midday keeps the upcoming ones on today.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Picks a UTC offset that puts local time at noon. At 09 UTC, (12 - 9 + 24) % 24 = 3, so
        // UTC+3. At 20 UTC it is 16, which is over 12, so 16 - 24 = -8, giving UTC-8.
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour(), offset = (12 - hour + 24) % 24;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
        try {
            MainActivity a = Robo.start();
            // With the sports guide down, RpSports has to fall back to the scoreboard. Clearing
            // cache and loading first stops an earlier test's result from being reused.
            standin.StandIn.down("api.example/api/sports_guide.php", true);
            org.robolectric.util.ReflectionHelpers.setStaticField(RpSports.class, "cache", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(RpSports.class, "loading", false);
            Robo.signIn(a);
            View root = a.getWindow().getDecorView();
            waitFor(() -> text(root, "PREMIER LEAGUE") != null);
            ViewGroup bar = (ViewGroup) text(root, "PREMIER LEAGUE").getParent();
            // In a scoreboard match bar, the last child shows the kickoff as HH:MM.
            assertTrue(((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString().matches("\\d\\d:\\d\\d"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test public void watchedAndFavouriteTitlesShowOnInicio() throws Exception {
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        assertNull(text(root, "Continuar viendo"));
        JSONObject movie = item(a.movies, "stream_id", 1001);
        ActivityController<PlayerActivity> player = PlayerHarness.open(PlayerHarness.intent(
                BASE + "/movie/prueba/1234/1001.mp4", movie.optString("name"), "movie", movie.toString()));
        waitFor(() -> PlayerHarness.player(player.get()) != null && PlayerHarness.player(player.get()).getTime() > 2000);
        PlayerHarness.close(player);
        JSONObject show = item(a.series, "series_id", 2001);
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(a, DetailActivity.class).putExtra("item", show.toString()).putExtra("kind", "series").putExtra("base", BASE)).setup();
        text(detail.get().getWindow().getDecorView(), "Añadir a favoritos").performClick();
        detail.pause().stop().destroy();
        // Back on Inicio: MainActivity pauses and resumes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertNotNull(text(root, "Continuar viendo"));
        assertNotNull(text(root, "Mis favoritos"));
        named((View) text(root, "Continuar viendo").getParent(), "El Último Guardián").performClick();
        Intent resume = shadowOf(a).getNextStartedActivity();
        assertEquals("movie", resume.getStringExtra("kind"));
        // An entry in Continuar viendo opens the player in resume mode rather than the detail
        // screen.
        assertTrue(resume.getBooleanExtra("resume", false));
        named((View) text(root, "Mis favoritos").getParent(), "Los Herederos").performClick();
        assertEquals(2001, new JSONObject(shadowOf(a).getNextStartedActivity().getStringExtra("item")).getInt("series_id"));
        // The star on the favourite takes it out of the row.
        named(root, "Quitar de favoritos").performClick();
        assertNull(text(root, "Mis favoritos"));
    }

    @Test public void shelvesHoldingOnlyLockedTitlesStayHidden() throws Exception {
        MainActivity a = open();
        ViewingState state = new ViewingState(a, "prueba");
        // With a PIN set, category 99 is locked. The only title on both shelves is then hidden,
        // and so are the shelves themselves.
        state.setPin("4321");
        JSONObject adult = new JSONObject().put("stream_id", 1099).put("name", "Noche XXX").put("category_id", "99");
        state.toggle(adult, "movie");
        state.record(adult, "movie", 0, "", 60000, 600000);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        View root = a.getWindow().getDecorView();
        assertNull(text(root, "Continuar viendo"));
        assertNull(text(root, "Mis favoritos"));
    }

    @Test public void categoryFiltersTheGridAndPosterOpensTheMovie() throws Exception {
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        named(root, "Películas").performClick();
        assertNotNull(named(root, "Ruta Sin Retorno"));
        text(root, "Drama").performClick();
        // The Drama filter hides a title from another category.
        assertNull(named(root, "Ruta Sin Retorno"));
        named(root, "Cartas al Mar").performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(1004, new JSONObject(detail.getStringExtra("item")).getInt("stream_id"));
        assertEquals("movie", detail.getStringExtra("kind"));
        assertEquals(BASE, detail.getStringExtra("base"));
        String suggestions = detail.getStringExtra("suggestions");
        // The suggestions passed to the detail screen leave out both the opened title and the
        // title outside the filter.
        assertTrue(suggestions.contains("La Casa del Lago") && !suggestions.contains("Cartas al Mar") && !suggestions.contains("Ruta Sin Retorno"));
        // The header's categories button chooses among the series categories on Series.
        named(root, "Series").performClick();
        named(root, "Categorías").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry of the series category list, which must show Vecinos de Barrio and
        // hide Los Herederos.
        shadowOf(dialog).clickOnItem(2);
        assertNotNull(named(root, "Vecinos de Barrio"));
        assertNull(named(root, "Los Herederos"));
    }

    private View search(MainActivity a, String tab, String query, String expect) throws Exception {
        // The search opens as a dialog, so the latest dialog is its screen. Each call switches
        // tab, types the query and waits for the expected text.
        View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(screen, tab).performClick();
        ((EditText) find(screen, v -> v instanceof EditText)).setText(query);
        waitFor(() -> text(screen, expect) != null);
        return screen;
    }

    @Test public void searchFindsByNameYearAndActor() throws Exception {
        MainActivity a = open();
        // With a PIN set and unlocked categories cleared, adult channels stay out of the results.
        new ViewingState(a, "prueba").setPin("4321");
        // Unlocks last for the app run, and an earlier test class may have run in this JVM.
        ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers.getStaticField(MainActivity.class, "unlockedCategories")).clear();
        named(a.getWindow().getDecorView(), "Buscar").performClick();
        View s = search(a, "Nombre", "canal", "Canales (2)");
        assertNotNull(named(s, "Canal Uno Noticias"));
        assertNull("adultos bloqueados", named(s, "Canal Adultos"));
        search(a, "Año", "2023", "1 resultado");
        assertNotNull(named(s, "Sombras de Invierno (2023)"));
        // A partial year such as 202 matches nothing, so years are not matched by prefix.
        search(a, "Año", "202", "Sin resultados");
        search(a, "Actor", "lucia andrade", "3 resultados");
        assertNotNull(named(s, "El Último Guardián"));
        assertNotNull(named(s, "La Casa del Lago"));
        assertNotNull(named(s, "Los Herederos"));
        // Fewer than three letters gives a hint instead of results and clears the earlier matches.
        search(a, "Actor", "Lu", "Escribe al menos 3 letras");
        assertNull(named(s, "Los Herederos"));
        search(a, "Nombre", "noticias", "Canales (2)");
        named(s, "Canal Uno Noticias").performClick();
        // Picking a channel closes the search, switches to tab 1 and tunes stream 101;
        // stopPlayback ends that playback before the test returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, a.tab);
        assertEquals(101, a.liveChannel.optInt("stream_id"));
        a.stopPlayback();
    }

    @Test public void actorSearchJoinsLocalCastAndTellsThePanelFailure() throws Exception {
        MainActivity a = open();
        // Waits until the platform entries have loaded, so the local cast of series 2002 can join
        // the actor results.
        waitFor(() -> a.platformEntries.containsKey("series:2002"));
        standin.StandIn.down("panel.example/api/search", true);
        named(a.getWindow().getDecorView(), "Buscar").performClick();
        // castMatches must accept the trailing space that a typed query can carry.
        assertTrue(TmdbLogic.castMatches(new String[] {"Valeria Ortega"}, "ortega "));
        View s = search(a, "Actor", "valeria ortega", "El panel respondió 503.");
        // The panel's failure and the local result count share one TextView, one line each.
        assertEquals("El panel respondió 503.\n2 resultados", text(s, "El panel respondió 503.").getText().toString());
        assertNotNull(named(s, "Ruta Sin Retorno"));
        assertNotNull(named(s, "Sombras de Invierno (2023)"));
    }
}
