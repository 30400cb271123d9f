/*
 * Adds a MAC-activation block under the login column that holds the native Enter button, and runs
 * panel queries whose answers can fill the login fields and press that button. attach builds the
 * views and stores weak references to them in static fields, which status, whatsapp and refresh
 * later use to find the views. check and demo set the shared busy flag and start a daemon thread
 * running Ask. Ask posts Done or DemoDone back to the main looper, and that result clears busy. A
 * granted account goes to Enter, which waits for RpPanel.synced before clicking, and then After
 * watches the button to detect a failed login.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Bloque de activación por MAC montado sobre el login nativo: muestra la MAC (copiable
 * con un toque), permite comprobar si ya se activó y, si el panel lo habilita, entrar
 * en modo demo. Cuando el panel devuelve una cuenta, rellena los campos y pulsa el
 * botón Entrar nativo.
 *
 * Todos los fallos son silenciosos.
 */
final class RpMacUi {

    /**
     * Set on the main thread by check or demo, and cleared when Done or DemoDone runs or when the
     * thread fails to start; while it is true, further taps and automatic checks are ignored.
     */
    static volatile boolean busy;
    // En ms: momento de la última comprobación automática.
    static volatile long lastAuto;
    // Cuánto tiempo sigue visible un mensaje restaurado.
    static final long NOTICE_MS = 10 * 60 * 1000L;

    // Refs a las vistas vivas de la instancia actual (las que toca una comprobación en curso).
    static WeakReference<Activity> activityRef;
    /**
     * These references are weak so an old login screen can be collected, which means every reader
     * must handle get() returning null; each attach replaces all of them with the newest screen's
     * views.
     */
    static WeakReference<EditText> userRef;
    static WeakReference<EditText> passRef;
    static WeakReference<Button> buttonRef;
    static WeakReference<TextView> statusRef;
    static WeakReference<TextView> demoRef;
    static WeakReference<TextView> waRef;
    // Número de WhatsApp normalizado que abre el botón de contacto.
    static volatile String waNumber = "";

    private RpMacUi() {}

    /**
     * Appends its views after the existing children of the button's parent, so enter must already
     * sit in a ViewGroup; if the parent is null, nothing is added and no references change.
     */
    static void attach(Activity act, final EditText user, final EditText pass, final Button enter) {
        try {
            // El primer hijo de la columna (el logo) se centra con un poco de margen.
            try {
                // This sits in its own try so that a failure while styling the logo never stops
                // the activation block from being built.
                android.view.ViewGroup col = (android.view.ViewGroup) enter.getParent();
                if (col != null) {
                    android.view.View first = col.getChildAt(0);
                    if (first instanceof ImageView) {
                        ImageView logo = (ImageView) first;
                        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        logo.setPadding(0, dp(act, 3), 0, dp(act, 3));
                    }
                }
            } catch (Throwable ignored) {}
            // Without a parent the method returns early, so status and whatsapp keep pointing at
            // the previous screen's views, if any.
            final android.view.ViewGroup col = (android.view.ViewGroup) enter.getParent();
            if (col == null) return;
            final Activity activity = act;
            // The MAC is read once here and captured both by the copy listener and by the
            // accessibility description.
            final String mac = RpMac.mac(act);

            // --- bloque de la MAC, copiable con un toque --------------------
            TextView hint = label(act, "o activa este teléfono con su MAC", 12, 0xFFAEB7C7, false);
            android.widget.LinearLayout.LayoutParams hintLp =
                    new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintLp.topMargin = dp(act, 22);
            col.addView(hint, hintLp);

            TextView macView = label(act, mac, 20, 0xFFFFFFFF, true);
            macView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            macView.setLetterSpacing(0.06f);
            macView.setPadding(0, dp(act, 6), 0, dp(act, 2));
            macView.setContentDescription("MAC de este teléfono: " + mac);
            macView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("MAC RPlay", mac));
                        Toast.makeText(activity, "MAC copiada", Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }
            });
            col.addView(macView, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            col.addView(label(act,
                    "Dásela a tu proveedor (toca la MAC para copiarla). Cuando la active, la app entra sola.",
                    12, 0xFFAEB7C7, false),
                    new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // --- comprobar por si ya se activó ------------------------------
            TextView check = outline(act, "Ya está activada · Comprobar", RpTheme.accent);
            check.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A manual check clears any restored notice, shows "Comprobando…", and later
                    // also reports a failed query or a MAC that is not yet activated.
                    check(activity, true);
                }
            });
            android.widget.LinearLayout.LayoutParams checkLp =
                    new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 46));
            checkLp.topMargin = dp(act, 12);
            col.addView(check, checkLp);

            TextView demo = outline(act, RpDemo.label(act), 0xFFFFFFFF);
            // Visibility is fixed when the view is built; refresh() reapplies the label and the
            // enabled state later without rebuilding anything.
            demo.setVisibility(RpDemo.enabled(act) ? View.VISIBLE : View.GONE);
            demo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    demo(activity);
                }
            });
            android.widget.LinearLayout.LayoutParams demoLp =
                    new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 46));
            demoLp.topMargin = dp(act, 10);
            col.addView(demo, demoLp);

            // Starts out empty, and is then filled only through status(), either by a restored
            // notice or by a query result.
            TextView status = label(act, "", 12, 0xFFFFD27A, false);
            status.setPadding(0, dp(act, 8), 0, 0);
            col.addView(status, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView wa = outline(act, "Contactar por WhatsApp", 0xFF25D366);
            // Stays hidden until whatsapp() receives a value that RpDemo.phone turns into a
            // non-empty number.
            wa.setVisibility(View.GONE);
            wa.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openWhatsApp(activity); }
            });
            android.widget.LinearLayout.LayoutParams waLp =
                    new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 46));
            waLp.topMargin = dp(act, 10);
            col.addView(wa, waLp);

            // Guarda las refs antes de restaurar el mensaje: status() y whatsapp() las usan.
            activityRef = new java.lang.ref.WeakReference<Activity>(act);
            userRef = new java.lang.ref.WeakReference<EditText>(user);
            passRef = new java.lang.ref.WeakReference<EditText>(pass);
            buttonRef = new java.lang.ref.WeakReference<Button>(enter);
            statusRef = new java.lang.ref.WeakReference<TextView>(status);
            demoRef = new java.lang.ref.WeakReference<TextView>(demo);
            waRef = new java.lang.ref.WeakReference<TextView>(wa);

            // Un aviso guardado en preferencias pasa a la sesión actual.
            final long released = System.currentTimeMillis();
            SharedPreferences store = RpMac.prefs(act);
            String storedNotice = store.getString("notice", "");
            // A stored notice becomes the in-memory notice with shownAt set to now, so it gets a
            // full NOTICE_MS from this attach.
            if (storedNotice.length() > 0) {
                RpMac.shown = storedNotice;
                RpMac.shownWa = store.getString("noticeWa", "");
                RpMac.shownAt = released;
            }
            // Borra de las preferencias el aviso y el usuario guardados.
            if (storedNotice.length() > 0 || store.contains("noticeWa")
                    || store.getString("user", "").length() > 0) {
                // Runs whenever any of the three keys holds something, including a saved user with
                // no notice; apply() writes asynchronously.
                store.edit().remove("notice").remove("noticeWa").remove("user").apply();
            }
            // Un aviso reciente se vuelve a mostrar; uno vencido se descarta.
            String shown = RpMac.shown;
            // With NOTICE_MS = 600000, a notice from 540000 ms ago is shown again together with
            // its WhatsApp contact, while one from 600000 ms ago is dropped.
            if (shown != null && shown.length() > 0
                    && released - RpMac.shownAt < NOTICE_MS) {
                status.setText(shown);
                whatsapp(RpMac.shownWa);
            } else {
                RpMac.shown = null;
                RpMac.shownWa = null;
                // Si todavía no se vio sesión, comprueba sola en segundo plano, como mucho
                // una vez cada 15 s.
                if (!RpMac.sessionSeen && released - lastAuto > 15000L) {
                    lastAuto = released;
                    check(act, false);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * setTextSize treats the given number as sp; the text is always centered, and only the bold
     * case changes the typeface.
     */
    static TextView label(Context c, String text, int sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /**
     * Builds a bold 14 sp label on a transparent rounded background with a ripple; the 0x33FFFFFF
     * ripple has no mask layer.
     */
    static TextView outline(Context c, String text, int color) {
        TextView v = label(c, text, 14, color, true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x00000000);
        bg.setCornerRadius(dp(c, 10));
        // Keeps the RGB of color and forces its alpha to 0x88, so 0xFF25D366 gives a 0x8825D366
        // stroke; the stroke is at least 1 px wide.
        bg.setStroke(Math.max(1, dp(c, 1)), (color & 0x00FFFFFF) | 0x88000000);
        v.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x33FFFFFF), bg, null));
        v.setClickable(true);
        return v;
    }

    /**
     * At density 2.75, dp(46) = round(126.5) = 127 px.
     */
    static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Does nothing before the first attach or after the status view is collected; the callers in
     * this file run it on the main thread, as TextView updates require.
     */
    static void status(String msg) {
        try {
            TextView s = statusRef == null ? null : statusRef.get();
            if (s != null) s.setText(msg);
        } catch (Throwable ignored) {}
    }

    /**
     * Always overwrites waNumber, even when the button view is gone; an empty raw value hides the
     * button, and clearNotice uses exactly that.
     */
    static void whatsapp(String raw) {
        try {
            waNumber = RpDemo.phone(raw);
            TextView wa = waRef == null ? null : waRef.get();
            if (wa != null) wa.setVisibility(waNumber.length() > 0 ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}
    }

    static void openWhatsApp(Activity act) {
        try {
            String number = waNumber;
            if (number.length() == 0) return;
            act.startActivity(new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number)));
        } catch (Throwable t) {
            try { Toast.makeText(act, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show(); }
            catch (Throwable ignored) {}
        }
    }

    // Actualiza el texto y la visibilidad del botón de demo.
    static void refresh() {
        try {
            TextView demo = demoRef == null ? null : demoRef.get();
            // Skips a demo view that is detached from its window, so a stale screen is left
            // untouched.
            if (demo == null || !demo.isAttachedToWindow()) return;
            demo.setText(RpDemo.label(demo.getContext()));
            demo.setVisibility(RpDemo.enabled(demo.getContext()) ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}
    }

    /**
     * Drops the in-memory notice so a later attach will not restore it, and hides the WhatsApp
     * button; the status text itself is left as it is.
     */
    static void clearNotice() {
        RpMac.shown = null;
        RpMac.shownWa = null;
        whatsapp("");
    }

    /**
     * busy is tested and set on the calling thread before the worker starts; Ask gets the
     * application context so the thread does not hold the Activity.
     */
    static void check(final Activity activity, boolean manual) {
        try {
            if (busy) return;
            busy = true;
            if (manual) {
                clearNotice();
                status("Comprobando…");
            }
            // manual is passed through to Done, where it decides whether failures and the
            // not-activated state are reported.
            Thread check = new Thread(new Ask(activity.getApplicationContext(), manual, false), "rp-mac");
            check.setDaemon(true);
            check.start();
        } catch (Throwable ignored) {
            // Only a failure to create or start the thread resets busy here; otherwise busy stays
            // set until the result runs.
            busy = false;
        }
    }

    /**
     * Unlike check, this refuses to start while the native Enter button is disabled, and it always
     * behaves as a manual request.
     */
    static void demo(final Activity activity) {
        try {
            if (busy) return;
            Button enter = buttonRef == null ? null : buttonRef.get();
            // No arranca el demo si Entrar está deshabilitado.
            if (enter != null && !enter.isEnabled()) return;
            busy = true;
            clearNotice();
            status("Activando demo…");
            Thread demo = new Thread(new Ask(activity.getApplicationContext(), true, true), "rp-demo");
            demo.setDaemon(true);
            demo.start();
        } catch (Throwable ignored) {
            busy = false;
        }
    }

    static final class DemoDone implements Runnable {
        final JSONObject answer;

        DemoDone(JSONObject answer) {
            this.answer = answer;
        }

        @Override public void run() {
            // busy is cleared before any early return, so a result that arrives after the screen
            // is gone still lets the next tap through.
            busy = false;
            try {
                Button enter = buttonRef == null ? null : buttonRef.get();
                // A detached or removed button means the screen was left, so the result is dropped
                // without any message.
                if (enter == null || enter.getParent() == null
                        || !enter.isAttachedToWindow()) return;
                if (answer == null) {
                    status("No se pudo consultar el panel. Revisa tu internet e inténtalo de nuevo.");
                    return;
                }
                if (RpDemo.granted(answer)) {
                    // A granted demo still needs an enabled button; the credentials then go to
                    // Enter with mac null, which selects the demo path.
                    if (!enter.isEnabled()) return;
                    String message = answer.optString("message", "").trim();
                    if (message.length() <= 0) message = "Demo activado.";
                    status(message + " Entrando…");
                    new Enter(enter,
                            null,
                            answer.optString("username"),
                            answer.optString("password"),
                            0).run();
                } else {
                    // The refusal text comes from RpDemo, and contact_whatsapp, when present,
                    // reveals the contact button.
                    status(RpDemo.refusal(answer));
                    whatsapp(answer.optString("contact_whatsapp", ""));
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Resultado de la consulta por MAC en el hilo principal: si el panel devuelve una
     * cuenta, rellena los campos y entra; si no, explica el estado.
     */
    static final class Done implements Runnable {
        final Context app;
        final JSONObject answer;
        final boolean manual;

        Done(Context app, JSONObject answer, boolean manual) {
            this.app = app;
            this.answer = answer;
            this.manual = manual;
        }

        @Override public void run() {
            // Cleared first for the same reason as in DemoDone, so a dropped result never leaves
            // the flag stuck.
            busy = false;
            try {
                Button enter = buttonRef == null ? null : buttonRef.get();
                EditText user = userRef == null ? null : userRef.get();
                EditText pass = passRef == null ? null : passRef.get();
                if (enter == null || user == null || pass == null || enter.getParent() == null
                        || !enter.isAttachedToWindow()) return;
                // A null answer means Ask failed; automatic checks stay silent about it, and only
                // a manual check tells the user.
                if (answer == null) {
                    if (manual) {
                        status("No se pudo consultar el panel. Revisa tu internet e inténtalo de nuevo.");
                    }
                    return;
                }
                // Recorded for any answer that arrived, whether or not it contains an account.
                RpMac.lastVerify = System.currentTimeMillis();
                String estado = answer.optString("estado", "");
                JSONObject account = RpMac.account(answer);
                if (account != null) {
                    if (!enter.isEnabled()) return;
                    // The account is saved through the app context, the visible fields are filled,
                    // and Enter receives "usuario\nclave" as its mac string with demoUser null.
                    RpMac.remember(app, account);
                    user.setText(account.optString("usuario"));
                    pass.setText(account.optString("clave"));
                    status("MAC activada. Entrando…");
                    new Enter(enter,
                            account.optString("usuario") + "\n" + account.optString("clave"),
                            null,
                            null,
                            0).run();
                } else if ("vencido".equals(estado)) {
                    String message = answer.optString("mensaje", "");
                    status(message.length() <= 0
                            ? "El plan de esta MAC está vencido. Contacta a tu proveedor." : message);
                } else if (manual) {
                    String message = answer.optString("mensaje", "");
                    status(message.length() <= 0 ? "Esta MAC todavía no está activada." : message);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** Una consulta al panel para esta MAC; el resultado vuelve al hilo de la app. */
    static final class Ask implements Runnable {
        final Context app;
        final boolean manual;
        final boolean demo;

        Ask(Context context, boolean manual, boolean demo) {
            this.app = context;
            this.manual = manual;
            this.demo = demo;
        }

        @Override public void run() {
            JSONObject answer = null;
            try {
                // Any throwable becomes a null answer, so a result is always posted and busy is
                // always cleared.
                answer = demo ? RpDemo.activate(app) : RpMac.ask(app);
            } catch (Throwable ignored) {
                answer = null;
            }
            Runnable result = demo ? new DemoDone(answer) : new Done(app, answer, manual);
            // Posting to the main looper makes Done and DemoDone run on the UI thread, where the
            // views may be touched.
            new Handler(Looper.getMainLooper()).post(result);
        }
    }

    /**
     * Vigila el botón tras pulsarlo: si vuelve a habilitarse sin salir de la pantalla,
     * la entrada falló y se avisa. Mientras siga deshabilitado se vuelve a mirar cada
     * 1,5 s, hasta 60 veces.
     */
    static final class After implements Runnable {
        /**
         * The first watch runs 1.5 s after the click, and up to 60 reposts follow, so watching
         * stops about 91.5 s after the click with no message.
         */
        static final int MAX_WAITS = 60;

        final Button original;
        final boolean demo;
        final int tries;

        After(Button enter, boolean demo, int tries) {
            this.original = enter;
            this.demo = demo;
            this.tries = tries;
        }

        @Override public void run() {
            try {
                // A detached button means the login screen was left, so the login is taken as
                // successful and watching stops.
                if (original.getParent() == null || !original.isAttachedToWindow()) return;
                if (!original.isEnabled()) {
                    if (tries >= MAX_WAITS) return;
                    original.postDelayed(new After(original, demo, tries + 1), 1500L);
                    return;
                }
                // El botón volvió a habilitarse: la entrada no se completó.
                RpMac.macLogin = null;
                // Solo se avisa si este sigue siendo el botón de la pantalla actual.
                if ((buttonRef == null ? null : buttonRef.get()) == original) {
                    // demo picks the wording, so a failed MAC login points the user back to the
                    // «Comprobar» button.
                    status(demo
                            ? "No se pudo entrar al demo. Inténtalo de nuevo en un momento."
                            : "No se pudo entrar con la cuenta de esta MAC. Toca "
                                    + "«Comprobar» para intentarlo de nuevo.");
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Pulsa el botón Entrar nativo en cuanto el panel sincronizó.
     *
     * Espera hasta MAX_TRIES veces 500 ms a RpPanel.synced; si la sincronización es de
     * hace menos de FRESH_MS, espera a que cumpla SETTLE_MS. Con demoUser rellena los
     * campos, pulsa y los vacía; si no, deja la cuenta en RpMac.macLogin y pulsa.
     */
    static final class Enter implements Runnable {
        // 20 intentos × 500 ms ≈ 10 s de espera a la sincronización.
        static final int MAX_TRIES = 20;
        /**
         * For example, a sync 200 ms old is fresh, so the click is delayed by 750 − 200 = 550 ms,
         * which puts it about 750 ms after the sync; a negative age counts as not fresh and does
         * not delay the click.
         */
        static final long FRESH_MS = 700;
        static final long SETTLE_MS = 750;

        final Button enter;
        /**
         * Holds "usuario\nclave" for a MAC login and null for the demo; demoUser being null is
         * what selects MAC mode in run().
         */
        final String mac;
        final String demoUser;
        final String demoPass;
        final int tries;

        Enter(Button enter, String mac, String demoUser, String demoPass, int tries) {
            this.enter = enter;
            this.mac = mac;
            this.demoUser = demoUser;
            this.demoPass = demoPass;
            this.tries = tries;
        }

        @Override public void run() {
            try {
                if (enter.getParent() == null || !enter.isAttachedToWindow()) return;
                // A disabled button aborts the attempt entirely, with no click, no watcher and no
                // message.
                if (!enter.isEnabled()) {
                    return;
                }
                // Once tries reaches MAX_TRIES, the sync wait is skipped and the click happens
                // whether or not RpPanel.synced is set.
                if (tries < MAX_TRIES) {
                    if (!RpPanel.synced) {
                        enter.postDelayed(
                                new Enter(enter, mac, demoUser, demoPass, tries + 1), 500L);
                        return;
                    }
                    long age = System.currentTimeMillis() - RpPanel.syncedAt;
                    if (age >= 0 && age < FRESH_MS) {
                        // Con MAX_TRIES, tras esta espera ya no se vuelve a comprobar.
                        enter.postDelayed(
                                new Enter(enter, mac, demoUser, demoPass, MAX_TRIES),
                                SETTLE_MS - age);
                        return;
                    }
                }

                if (demoUser == null) {
                    RpMac.macLogin = mac;
                    enter.performClick();
                } else {
                    EditText user = userRef == null ? null : userRef.get();
                    EditText pass = passRef == null ? null : passRef.get();
                    // If either field has been collected, there is no click and no watcher either.
                    if (user == null || pass == null) return;
                    RpMac.macLogin = null;
                    user.setText(demoUser);
                    pass.setText(demoPass);
                    // performClick runs the listener synchronously, so the native handler reads
                    // the demo credentials before finally empties both fields, and the fields are
                    // emptied even when the handler throws.
                    try {
                        enter.performClick();
                    } finally {
                        user.setText("");
                        pass.setText("");
                    }
                }
                // Se vigila el botón 1,5 s después para detectar si la entrada falló.
                enter.postDelayed(
                        new After(enter, demoUser != null, 0),
                        1500L);
            } catch (Throwable ignored) {}
        }
    }
}
