package com.caltevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared test steps: start the app against the stand-ins, sign in, wait and find views. */
final class Robo {
    private Robo() {}

    /**
     * Starts the stand-in server (state reset) and MainActivity (created, started, resumed,
     * visible). App statics outlive a test in Robolectric's sandbox: the MAC block's request flag
     * is cleared, since a result posted to the previous test's looper never ran.
     */
    static MainActivity start() {
        standin.StandIn.start();
        standin.StandIn.reset();
        RpMacUi.busy = false;
        return launch();
    }

    /** Another MainActivity in the same test (the app started again). */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper (advancing its clock with real time) until the condition holds; fails after 60 s (the machine may be busy). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Signs in with the active sample account, waits for the catalog and closes the welcome dialog. */
    static MainActivity signIn(MainActivity a) {
        return signIn(a, "prueba", "1234");
    }

    static MainActivity signIn(MainActivity a, String user, String password) {
        Dialog before = ShadowDialog.getLatestDialog();
        EditText[] fields = all(a.getWindow().getDecorView(), EditText.class).toArray(new EditText[0]);
        fields[0].setText(user);
        fields[1].setText(password);
        tap(a, "Entrar");
        waitFor(() -> a.content != null && a.catalogReady);
        Dialog welcome = ShadowDialog.getLatestDialog();
        if (welcome != null && welcome != before && welcome.isShowing()) welcome.dismiss();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of the given class under root, in layout order. */
    static <T extends View> ArrayList<T> all(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    /** The first shown TextView (or Button) under root whose text equals the given text, else the first that contains it, or null. */
    static TextView text(View root, String text) {
        ArrayList<TextView> shown = new ArrayList<>();
        for (TextView t : all(root, TextView.class)) if (t.isShown()) shown.add(t);
        for (TextView t : shown) if (t.getText().toString().equals(text)) return t;
        for (TextView t : shown) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    /** Clicks the shown text, or its nearest ancestor with a click listener; fails when none is shown. */
    static void tap(android.app.Activity a, String text) {
        TextView t = text(a.getWindow().getDecorView(), text);
        if (t == null) throw new AssertionError("not shown: " + text);
        View v = t;
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static TextView text(android.app.Activity a, String text) {
        return text(a.getWindow().getDecorView(), text);
    }
}
