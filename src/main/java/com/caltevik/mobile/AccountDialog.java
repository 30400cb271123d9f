/*
 * Builds and shows two account dialogs: a welcome card after sign-in and a card for an expired or
 * disabled account. Each static entry point either runs the caller's callback at once, when no
 * dialog can be shown, or creates one instance that builds a vertical card from small view helpers
 * and passes it to show. The instance holds the activity, the callback and the live Dialog. The
 * callback is tied to the dialog's dismiss listener, so it runs however the dialog is closed.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class AccountDialog {
    private final Activity activity;
    /**
     * Run by the dismiss listener set in show, or directly by the entry points when no dialog is
     * built; may be null.
     */
    private final Runnable closed;
    /**
     * Set only in show; the button click handlers read it when clicked, so they must not fire
     * before show has run.
     */
    private Dialog dialog;

    private static final int CARD = 0xFF171B26;
    private static final int ROW = 0xFF202533;
    private static final int MUTED = 0xFF9DA7B8;
    private static final int CYAN = 0xFF19BFD2;
    private static final int AMBER = 0xFFF5B942;
    private static final int RED = 0xFFFF6B7A;

    private AccountDialog(Activity strongActivity, Runnable callback) {
        activity = strongActivity;
        closed = callback;
    }

    /**
     * With no usable activity, or when RpAccount.hidden is true, no dialog is built and closed
     * runs right away, so the caller's next step still happens.
     */
    static void showWelcome(Activity activity, String user, AccountStatus status, long now, Runnable closed) {
        if (RpAccount.hidden(activity) || activity == null || activity.isFinishing()) {
            if (closed != null) closed.run();
            return;
        }
        new AccountDialog(activity, closed).buildWelcome(user, status, now);
    }

    /**
     * Same early exit as showWelcome, without the hidden check; later stands in for the dismiss
     * callback.
     */
    static void showExpired(Activity activity, AccountStatus status, String renewUrl, Runnable later) {
        if (activity == null || activity.isFinishing()) {
            if (later != null) later.run();
            return;
        }
        new AccountDialog(activity, later).buildExpired(status, renewUrl);
    }

    /**
     * Rounds density-scaled pixels, e.g. 14dp at density 2.75 is 38.5, which rounds to 39px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Primary buttons get a top-left to bottom-right gradient from start to end; others get a
     * translucent white pill, and then start and end are unused.
     */
    private TextView button(String value, boolean primary, int start, int end) {
        TextView button = text(value, 15, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        GradientDrawable background;
        if (primary) {
            background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { start, end });
            background.setCornerRadius(dp(24));
        } else {
            background = shape(0x22FFFFFF, 24);
        }
        // The null mask lets the ripple use the background's rounded bounds.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), background, null));
        return button;
    }

    /**
     * Label-over-value tile; valueColor lets callers flag a value in amber.
     */
    private LinearLayout row(String label, String value, int valueColor) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(10), dp(14), dp(11));
        row.setBackground(shape(ROW, 16));
        row.addView(text(label, 12, MUTED, false));
        TextView value_view = text(value, 16, valueColor, true);
        value_view.setPadding(0, dp(3), 0, 0);
        row.addView(value_view);
        return row;
    }

    private LinearLayout head(String mark, int start, int end, String title, String subtitle) {
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);

        TextView badge = text(mark, 22, RpTheme.on(0xFF06171B), true);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { start, end });
        circle.setShape(GradientDrawable.OVAL);
        badge.setBackground(circle);
        // Fixed 44dp square, so the oval background draws as a circle.
        head.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the title column all the width left beside the badge.
        LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        text_params.leftMargin = dp(14);
        head.addView(text, text_params);

        text.addView(text(title, 19, 0xFFFFFFFF, true));
        // An empty or null subtitle adds no view, so the title sits alone.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = text(subtitle, 13, MUTED, false);
            detail.setPadding(0, dp(2), 0, 0);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(detail);
        }
        return head;
    }

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(22), dp(22), dp(18));
        GradientDrawable shape = shape(CARD, 26);
        // Math.max keeps the border at least one pixel wide even where dp(1) rounds to zero.
        shape.setStroke(Math.max(1, dp(1)), 0x22FFFFFF);
        card.setBackground(shape);
        return card;
    }

    private void show(LinearLayout card, boolean cancelable) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.65f);
        // Leaves a 16dp margin on each side but caps width at 400dp; e.g. a 1080px screen at
        // density 2.75 gives min(1080-88, 1100) = 992px.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(400));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Back and outside touches close the dialog only when cancelable, and either path still
        // reaches the dismiss listener.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // Every way of closing, including the buttons' dismiss calls, ends here, so the callback
        // runs once per dismissal.
        dialog.setOnDismissListener(d -> {
            if (closed != null) closed.run();
        });
        RpFont.showDialog(dialog);
    }

    private void addGap(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private void buildWelcome(String user, AccountStatus status, long now) {
        LinearLayout card = card();
        int shine = RpTheme.c(0xFF0E86A6);
        card.addView(head("✓", RpTheme.c(0xFF35DCEE), shine, "Sesión iniciada", user));

        // Trial accounts show their kind in amber, and the expiry value turns amber when
        // endingSoon is true.
        addGap(card, row("Tipo de cuenta", status.kind(), status.trial ? AMBER : 0xFFFFFFFF), 18);
        addGap(card, row("Vigencia", status.expiryText(now), status.endingSoon(now) ? AMBER : 0xFFFFFFFF), 8);
        addGap(card, row("Conexiones permitidas", status.connectionsText(), 0xFFFFFFFF), 8);

        // A trial note takes priority, so a trial that is ending soon shows only the trial
        // warning.
        if (status.trial) {
            TextView note = text("Es una cuenta de prueba: cuando termine el tiempo dejará de funcionar.", 13, MUTED, false);
            note.setLineSpacing(dp(2), 1f);
            note.setPadding(dp(2), dp(12), dp(2), 0);
            card.addView(note);
        } else if (status.endingSoon(now)) {
            TextView note = text("Tu cuenta vence pronto. Renuévala a tiempo para no quedarte sin servicio.", 13, AMBER, false);
            note.setLineSpacing(dp(2), 1f);
            note.setPadding(dp(2), dp(12), dp(2), 0);
            card.addView(note);
        }

        TextView enter = button("Continuar", true, RpTheme.c(0xFF35DCEE), RpTheme.c(0xFF0E86A6));
        LinearLayout.LayoutParams enter_params = new LinearLayout.LayoutParams(-1, dp(48));
        enter_params.topMargin = dp(20);
        card.addView(enter, enter_params);

        show(card, true);
        // Set after show because show is where the dialog field is assigned.
        enter.setOnClickListener(v -> dialog.dismiss());
    }

    private void buildExpired(AccountStatus status, String renewUrl) {
        // Only https links allow the renew button; any other value, or null, leaves a single
        // acknowledge button.
        boolean can_open = renewUrl != null && renewUrl.startsWith("https://");

        LinearLayout card = card();
        // A disabled account that has also expired is shown as expired.
        String title = status.disabled && !status.expired ? "Cuenta desactivada" : "Tu cuenta ha vencido";
        card.addView(head("!", 0xFFFF8F9C, 0xFFD6455A, title, status.kind()));

        String date = status.expiredOn();
        // With no known expiry date the text drops the date; both expiry variants then add the
        // same renewal sentence.
        String message = status.disabled && !status.expired
                ? "Tu cuenta está desactivada y no puede reproducir contenido."
                : (date.isEmpty() ? "Tu servicio ya no está activo."
                        : "Tu servicio venció el " + date + ".") + " Renuévalo para volver a ver canales, películas y series.";
        if (!can_open) message += "\n\nComunícate con tu proveedor para renovarla.";
        TextView detail = text(message, 15, 0xFFC9D3DC, false);
        detail.setLineSpacing(dp(3), 1f);
        detail.setPadding(dp(2), dp(16), dp(2), 0);
        card.addView(detail);

        LinearLayout actions = new LinearLayout(activity);
        LinearLayout.LayoutParams actions_params = new LinearLayout.LayoutParams(-1, dp(48));
        actions_params.topMargin = dp(22);
        card.addView(actions, actions_params);

        int start = RpTheme.c(0xFF35DCEE);
        int end = RpTheme.c(0xFF0E86A6);
        // Without a renew link this sole button takes the primary gradient; with one it is the
        // secondary, left button.
        TextView later = button(can_open ? "Más tarde" : "Entendido", !can_open, start, end);
        LinearLayout.LayoutParams later_params = new LinearLayout.LayoutParams(0, -1, 1f);
        if (can_open) later_params.rightMargin = dp(6);
        actions.addView(later, later_params);

        TextView renew = null;
        if (can_open) {
            renew = button("Renovar", true, start, end);
            LinearLayout.LayoutParams renew_params = new LinearLayout.LayoutParams(0, -1, 1f);
            renew_params.leftMargin = dp(6);
            actions.addView(renew, renew_params);
        }

        show(card, true);
        later.setOnClickListener(v -> dialog.dismiss());
        if (renew != null) {
            renew.setOnClickListener(v -> {
                try {
                    // NEW_TASK is added so the browser opens as its own task.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(renewUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable ignored) {
                    // Any failure to start the link, for example no app handling the URL, shows a
                    // toast instead of crashing.
                    Toast.makeText(activity, "No se pudo abrir el enlace de renovación.", Toast.LENGTH_LONG).show();
                }
                // Dismisses whether or not the link opened, which also runs the callback.
                dialog.dismiss();
            });
        }
    }
}
