/*
 * Tests MainActivity's login screen and session handling against StandIn servers, mostly through
 * Robo helpers. The cases are: the login layout, a sign-in that loads the catalog, the saved
 * catalog shown while the server is down, messages for empty fields, a wrong password and an
 * expired account, logout at session end, a MAC check repeated on resume, and the activation and
 * demo refusals. served reads the catalog JSON the counts are compared against, and dialogText
 * gathers the latest dialog's text. A null content field marks the login screen throughout.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static JSONObject served() throws Exception {
        // The path is relative to the working directory the tests run in, and the bytes are
        // decoded as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/catalog.json").toPath()), "UTF-8"));
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog exists or it was dismissed, so the contains checks fail
        // instead of throwing.
        if (d == null || !d.isShowing()) return "";
        StringBuilder out = new StringBuilder();
        // Every TextView in the dialog's view tree is appended in tree order, each followed by a
        // newline.
        for (TextView t : Robo.all(d.getWindow().getDecorView(), TextView.class)) out.append(t.getText()).append('\n');
        return out.toString();
    }

    @Test
    public void startWithoutSessionShowsLoginWithLogoAndMacBlock() {
        MainActivity a = Robo.start();
        assertNull(a.content);
        Button enter = (Button) Robo.text(a, "Entrar");
        ViewGroup column = (ViewGroup) enter.getParent();
        // The logo is the first child of the column that holds the Entrar button.
        assertTrue(column.getChildAt(0) instanceof ImageView);
        assertNotNull(Robo.text(a, RpMac.mac(a)));
        assertNotNull(Robo.text(a, "Comprobar"));
        // The panel sync runs on every start; its demo switch shows the demo button.
        Robo.waitFor(() -> Robo.text(a, RpDemo.label(a)) != null);
    }

    @Test
    public void signInEndsOnMainScreenWithWelcomeTabsAndCatalog() throws Exception {
        MainActivity a = Robo.start();
        // The first two EditText views in tree order are taken as user and password.
        Robo.all(a.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("prueba");
        Robo.all(a.getWindow().getDecorView(), android.widget.EditText.class).get(1).setText("1234");
        Robo.text(a, "Entrar").performClick();
        Robo.waitFor(() -> a.content != null && a.catalogReady);
        assertTrue(dialogText().contains("Sesión iniciada"));
        assertTrue(dialogText().contains("Cuenta oficial"));
        assertTrue(dialogText().contains("2 permitidas"));
        // The working base is the second one: the first answers 503.
        assertEquals("http://tv.example:8080", a.base);
        JSONObject data = served();
        // Each catalog array must match the served file's length, then the first movie's name must
        // match too.
        assertEquals(data.getJSONArray("live").length(), a.live.length());
        assertEquals(data.getJSONArray("movies").length(), a.movies.length());
        assertEquals(data.getJSONArray("series").length(), a.series.length());
        assertEquals(data.getJSONArray("live_categories").length(), a.liveCategories.length());
        assertEquals(data.getJSONArray("vod_categories").length(), a.movieCategories.length());
        assertEquals(data.getJSONArray("series_categories").length(), a.seriesCategories.length());
        assertEquals(data.getJSONArray("movies").getJSONObject(0).getString("name"), a.movies.getJSONObject(0).getString("name"));
        for (String tab : new String[] {"Inicio", "Canales", "Películas", "Series", "Cuenta"}) assertNotNull(tab, Robo.text(a, tab));
        // Kept per account in the folder RpCache spares for the signed-in user.
        File dir = new File(a.getFilesDir(), RpCache.catalogDir("prueba"));
        // The catalog is saved per account on disk as a file named after its request.
        assertTrue(new File(dir, "get_vod_streams.json").isFile());
        Robo.tap(a, "Series");
        // Tapping "Series" sets the tab index to 3.
        assertEquals(3, a.tab);
    }

    @Test
    public void savedCatalogShowsAtOnceWhenTheServerIsDown() {
        MainActivity a = Robo.signIn(Robo.start());
        int movies = a.movies.length();
        // StandIn.down makes that host unreachable; a new launch must show content at once from
        // the saved catalog, with the same movie count and base.
        standin.StandIn.down("tv.example", true);
        MainActivity again = Robo.launch();
        assertNotNull(again.content);
        Robo.waitFor(() -> again.catalogReady);
        assertEquals(movies, again.movies.length());
        assertEquals("http://tv.example:8080", again.base);
        standin.StandIn.down("tv.example", false);
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirMessages() {
        MainActivity a = Robo.start();
        TextView enter = Robo.text(a, "Entrar");
        // With both fields empty the message appears without waiting for any request.
        enter.performClick();
        assertNotNull(Robo.text(a, "Escribe tu usuario y tu contraseña."));
        Robo.all(a.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("prueba");
        Robo.all(a.getWindow().getDecorView(), android.widget.EditText.class).get(1).setText("mala");
        enter.performClick();
        // The button is disabled while the sign-in request runs and enabled again once it fails.
        assertFalse(enter.isEnabled());
        Robo.waitFor(enter::isEnabled);
        assertNotNull(Robo.text(a, "Usuario o contraseña incorrectos."));
        assertNull(a.content);
        // An empty user from Api shows no session was stored.
        assertEquals("", new Api(a).user());
    }

    @Test
    public void expiredAccountShowsTheExpiredDialogAndKeepsNoSession() {
        MainActivity a = Robo.start();
        Robo.all(a.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText("caducado");
        Robo.all(a.getWindow().getDecorView(), android.widget.EditText.class).get(1).setText("1234");
        Robo.text(a, "Entrar").performClick();
        Robo.waitFor(() -> dialogText().contains("Tu cuenta ha vencido"));
        assertTrue(dialogText().contains("Renovar"));
        assertNull(a.content);
        assertEquals("", new Api(a).user());
    }

    @Test
    public void sessionEndLogsOutToTheLoginWithTheStoredNotice() {
        MainActivity a = Robo.signIn(Robo.start());
        // What a session check does when the activation server ends the session.
        new Api(a).logout();
        // The stored notice must appear on the login screen that RpApp.kick leads to.
        RpMac.prefs(a).edit().putString("notice", "Tu plan terminó.").apply();
        LoadingRing ring = org.robolectric.util.ReflectionHelpers.getField(a, "ring");
        // Making the ring visible starts its spin animator, which the later null check shows was
        // stopped.
        ring.setVisibility(android.view.View.VISIBLE);
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(ring, "spin"));
        RpApp.kick();
        Robo.waitFor(() -> a.content == null);
        // Taken off the screen while spinning, its animator stops.
        assertNull(org.robolectric.util.ReflectionHelpers.getField(ring, "spin"));
        assertNotNull(Robo.text(a, "Entrar"));
        assertNotNull(Robo.text(a, "Tu plan terminó."));
        // Logging out also empties the loaded channel list.
        assertEquals(0, a.live.length());
    }

    @Test
    public void aMacSessionBegunInThisRunIsCheckedAgainOnReturn() {
        MainActivity a = Robo.start();
        // Waits for the start's own verification to finish so it does not run alongside the one
        // forced below.
        Robo.waitFor(() -> !RpMac.verifyDue);
        Robo.signIn(a);
        // The MAC block's entry stores its owner; the activation stand-in refuses that MAC.
        RpMac.mark(a, "prueba");
        // Zeroing both timestamps makes the check due at once, so the pause and resume that follow
        // trigger it.
        RpMac.lastVerify = 0;
        RpMac.lastTry = 0;
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        Robo.waitFor(() -> a.content == null);
        assertNotNull(Robo.text(a, "no está registrada"));
        assertEquals("", new Api(a).user());
    }

    @Test
    public void activationCheckAndDemoShowTheStandInsRefusals() {
        MainActivity a = Robo.start();
        // Waits until the MAC UI is not busy so the tap on Comprobar starts a fresh check.
        Robo.waitFor(() -> !RpMacUi.busy);
        Robo.text(a, "Comprobar").performClick();
        Robo.waitFor(() -> Robo.text(a, "no está registrada") != null);
        Robo.waitFor(() -> Robo.text(a, RpDemo.label(a)) != null);
        Robo.text(a, RpDemo.label(a)).performClick();
        Robo.waitFor(() -> Robo.text(a, "no está disponible para este equipo") != null);
        assertNotNull(Robo.text(a, "Contactar por WhatsApp"));
        // Neither refusal opens a session, so the login screen stays.
        assertNull(a.content);
    }
}
