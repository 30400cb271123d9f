package com.caltevik.mobile;

import static com.caltevik.mobile.PlayerHarness.find;
import static com.caltevik.mobile.PlayerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Inicio, Películas, Series and the search of MainActivity, signed in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private static final String BASE = "http://tv.example:8080";
    private ActivityController<MainActivity> main;

    @After public void close() {
        standin.StandIn.reset();
        if (main != null) main.pause().stop().destroy();
    }

    /** Signed in as the sample account, on the main screen once the stand-in's catalog is in. */
    private MainActivity open() throws Exception {
        standin.StandIn.start();
        new Api(RuntimeEnvironment.getApplication()).credentials("prueba", "1234");
        RuntimeEnvironment.getApplication().getSharedPreferences("sesion", 0).edit().putString("base_prueba", BASE).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        waitFor("catálogo", () -> a.catalogReady && a.movies.length() == 5 && a.series.length() == 2);
        return a;
    }

    private static View named(View root, String name) {
        return find(root, v -> v.isShown() && name.contentEquals(String.valueOf(v.getContentDescription())));
    }

    private static TextView text(View root, String part) {
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part));
    }

    private static JSONObject item(JSONArray list, String field, int id) {
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optInt(field) == id) return list.optJSONObject(i);
        throw new AssertionError(field + " " + id);
    }

    @Test public void homeShowsHeroCardsSportsAndApps() throws Exception {
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        FrameLayout first = (FrameLayout) named(root, "La Casa del Lago");
        ViewGroup row = (ViewGroup) first.getParent();
        assertEquals(5, row.getChildCount());
        assertEquals("Los Herederos", row.getChildAt(1).getContentDescription());
        // RpHero added the scrim and the poster, and styled the title at index 1 of the text box.
        assertEquals(4, first.getChildCount());
        TextView title = (TextView) ((ViewGroup) first.getChildAt(3)).getChildAt(1);
        assertEquals("La Casa del Lago", title.getText().toString());
        assertEquals(21f * a.getResources().getDisplayMetrics().density, title.getTextSize(), 0.01f);
        waitFor("partidos", () -> text(root, "PREMIER LEAGUE") != null);
        assertNotNull(text(root, "Arsenal"));
        assertNotNull(text(root, "Mis Apps"));
        waitFor("apps", () -> named(root, "RP Música") != null && named(root, "RP Radio") != null);
        first.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1003, new JSONObject(detail.getStringExtra("item")).getInt("stream_id"));
    }

    @Test public void watchedAndFavouriteTitlesShowOnInicio() throws Exception {
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        assertNull(text(root, "Continuar viendo"));
        JSONObject movie = item(a.movies, "stream_id", 1001);
        ActivityController<PlayerActivity> player = PlayerHarness.open(PlayerHarness.intent(
                BASE + "/movie/prueba/1234/1001.mp4", movie.optString("name"), "movie", movie.toString()));
        waitFor("reproducción", () -> PlayerHarness.player(player.get()) != null && PlayerHarness.player(player.get()).getTime() > 2000);
        PlayerHarness.close(player);
        JSONObject show = item(a.series, "series_id", 2001);
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(a, DetailActivity.class).putExtra("item", show.toString()).putExtra("kind", "series").putExtra("base", BASE)).setup();
        text(detail.get().getWindow().getDecorView(), "Añadir a favoritos").performClick();
        detail.pause().stop().destroy();
        main.pause().resume();
        assertNotNull(text(root, "Continuar viendo"));
        assertNotNull(text(root, "Mis favoritos"));
        named((View) text(root, "Continuar viendo").getParent(), "El Último Guardián").performClick();
        Intent resume = shadowOf(a).getNextStartedActivity();
        assertEquals("movie", resume.getStringExtra("kind"));
        assertTrue(resume.getBooleanExtra("resume", false));
        named((View) text(root, "Mis favoritos").getParent(), "Los Herederos").performClick();
        assertEquals(2001, new JSONObject(shadowOf(a).getNextStartedActivity().getStringExtra("item")).getInt("series_id"));
        // The star on the favourite takes it out of the row.
        named(root, "Quitar de favoritos").performClick();
        assertNull(text(root, "Mis favoritos"));
    }

    @Test public void categoryFiltersTheGridAndPosterOpensTheMovie() throws Exception {
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        named(root, "Películas").performClick();
        assertNotNull(named(root, "Ruta Sin Retorno"));
        text(root, "Drama").performClick();
        assertNull(named(root, "Ruta Sin Retorno"));
        named(root, "Cartas al Mar").performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(1004, new JSONObject(detail.getStringExtra("item")).getInt("stream_id"));
        assertEquals("movie", detail.getStringExtra("kind"));
        assertEquals(BASE, detail.getStringExtra("base"));
        String suggestions = detail.getStringExtra("suggestions");
        assertTrue(suggestions.contains("La Casa del Lago") && !suggestions.contains("Cartas al Mar") && !suggestions.contains("Ruta Sin Retorno"));
        // The header's categories button chooses among the series categories on Series.
        named(root, "Series").performClick();
        named(root, "Categorías").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        assertNotNull(named(root, "Vecinos de Barrio"));
        assertNull(named(root, "Los Herederos"));
    }

    private View search(MainActivity a, String tab, String query, String expect) throws Exception {
        View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(screen, tab).performClick();
        ((EditText) find(screen, v -> v instanceof EditText)).setText(query);
        waitFor("«" + expect + "»", () -> text(screen, expect) != null);
        return screen;
    }

    @Test public void searchFindsByNameYearAndActor() throws Exception {
        MainActivity a = open();
        new ViewingState(a, "prueba").setPin("4321");
        named(a.getWindow().getDecorView(), "Buscar").performClick();
        View s = search(a, "Nombre", "canal", "Canales (2)");
        assertNotNull(named(s, "Canal Uno Noticias"));
        assertNull("adultos bloqueados", named(s, "Canal Adultos"));
        search(a, "Año", "2023", "1 resultado");
        assertNotNull(named(s, "Sombras de Invierno (2023)"));
        search(a, "Año", "202", "Sin resultados");
        search(a, "Actor", "lucia andrade", "3 resultados");
        assertNotNull(named(s, "El Último Guardián"));
        assertNotNull(named(s, "La Casa del Lago"));
        assertNotNull(named(s, "Los Herederos"));
        search(a, "Actor", "Lu", "Escribe al menos 3 letras");
        assertNull(named(s, "Los Herederos"));
        named(s, "Volver").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void actorSearchJoinsLocalCastAndTellsThePanelFailure() throws Exception {
        MainActivity a = open();
        PlatformEntry local = new PlatformEntry();
        local.key = "movie:1004"; local.kind = "movie"; local.id = 1004; local.cast = new String[]{"Rosa Local"};
        PlatformStore store = new PlatformStore(a, "prueba");
        store.putAll(Collections.singletonList(local));
        store.close();
        standin.StandIn.down("panel.example/api/search", true);
        named(a.getWindow().getDecorView(), "Buscar").performClick();
        View s = search(a, "Actor", "rosa loc", "El panel respondió 503.");
        assertNotNull(named(s, "Cartas al Mar"));
        assertNotNull(text(s, "1 resultado"));
    }
}
