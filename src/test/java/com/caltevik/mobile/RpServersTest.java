/*
 * Tests sign-in over the server bases the panel lists. The first base answers 503, so
 * Api.authenticate has to move on to the next. A base that accepts the account is returned and
 * remembered per user. A wrong password raises an exception with a message and leaves the account
 * info empty.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** Sign-in through Api.authenticate over the panel's bases (the first answers 503). */
@RunWith(RobolectricTestRunner.class)
public class RpServersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Starts the server, then takes the base list from the config reply.
     */
    private ArrayList<String> bases(Api api) throws Exception {
        StandIn.start();
        return api.bases(api.config());
    }

    @Test public void theBaseThatAcceptsTheAccountWinsAndIsRemembered() throws Exception {
        Api api = new Api(app);
        ArrayList<String> bases = bases(api);
        // The failing base is listed first, so authenticate has to skip it.
        assertEquals("http://caido.example:8080", bases.get(0));
        api.credentials("prueba", "1234");
        assertEquals("http://tv.example:8080", api.authenticate(bases));
        assertEquals(1, api.accountInfo().getInt("auth"));
        assertEquals("prueba", api.accountInfo().getString("username"));
        // Stored in the "sesion" preferences under "base_" plus the user name.
        assertEquals("http://tv.example:8080", app.getSharedPreferences("sesion", 0).getString("base_prueba", ""));
    }

    @Test public void aWrongPasswordIsRefusedWithAMessage() throws Exception {
        Api api = new Api(app);
        ArrayList<String> bases = bases(api);
        api.credentials("prueba", "9999");
        try {
            api.authenticate(bases);
            fail();
        } catch (Exception refused) {
            // The message is meant to be shown to the user as it is.
            assertEquals("Usuario o contraseña incorrectos.", refused.getMessage());
        }
        // A refused sign-in leaves no account data behind.
        assertEquals("{}", api.accountInfo().toString());
    }
}
