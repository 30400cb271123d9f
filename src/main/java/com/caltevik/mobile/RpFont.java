/*
 * Replaces the typeface of text views with a bundled serif family, choosing regular or bold to
 * match each view's current style. The fonts load once from assets. hook then attaches a global
 * layout listener to an activity's or dialog's root view so that views added later are restyled on
 * every layout pass, and apply walks the tree recursively.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import java.util.WeakHashMap;

final class RpFont {

    /**
     * Null means not loaded; load() tries again on each call until it succeeds.
     */
    private static Typeface regular;
    private static Typeface bold;
    private static Typeface mono;
    private static Typeface monoBold;
    /**
     * Roots that already have a layout listener, so hook adds at most one per root; weak keys let
     * the views of a discarded window be collected.
     */
    private static final WeakHashMap<View, Boolean> hooked = new WeakHashMap<View, Boolean>();

    private RpFont() {
    }

    private static boolean load(Context context) {
        if (regular != null) {
            return true;
        }
        try {
            AssetManager assets = context.getAssets();
            regular = Typeface.createFromAsset(assets, "fonts/LiberationSerif-Regular.ttf");
            bold = Typeface.createFromAsset(assets, "fonts/LiberationSerif-Bold.ttf");
            // The monospace pair is only a marker: apply leaves views already using either face
            // untouched.
            mono = Typeface.MONOSPACE;
            monoBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            return true;
        } catch (Throwable ignored) {
            regular = null;
            return false;
        }
    }

    static void install(Activity a) {
        try {
            if (a == null || !load(a)) {
                return;
            }
            Window w = a.getWindow();
            // peekDecorView returns null when the window has no decor yet, and hook then does
            // nothing.
            View decor = w == null ? null : w.peekDecorView();
            hook(decor);
        } catch (Throwable ignored) {
        }
    }

    static void showDialog(Dialog d) {
        // The dialog is shown first, and its own views get the fonts right after.
        d.show();
        try {
            if (load(d.getContext()) && d.getWindow() != null) {
                hook(d.getWindow().getDecorView());
            }
        } catch (Throwable ignored) {
        }
    }

    static AlertDialog showBuilder(AlertDialog.Builder b) {
        AlertDialog d = b.show();
        if (d != null) {
            try {
                if (load(d.getContext()) && d.getWindow() != null) {
                    hook(d.getWindow().getDecorView());
                }
            } catch (Throwable ignored) {
            }
        }
        return d;
    }

    private static void hook(final View root) {
        if (root == null) {
            return;
        }
        if (!hooked.containsKey(root)) {
            hooked.put(root, Boolean.TRUE);
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            apply(root);
                        }
                    });
        }
        // Also applied immediately, since the listener only fires on the next layout.
        apply(root);
    }

    static void apply(View v) {
        try {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Typeface tf = tv.getTypeface();
                // Views already using one of the four faces are skipped, which keeps the repeated
                // layout callbacks cheap and keeps monospace text monospace.
                if (tf == regular || tf == bold || tf == mono || tf == monoBold) {
                    return;
                }
                // Bold when the current face carries the bold style; a null face counts as
                // regular.
                boolean b = tf != null && (tf.getStyle() & Typeface.BOLD) != 0;
                tv.setTypeface(b ? bold : regular);
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0, n = g.getChildCount(); i < n; i++) {
                    apply(g.getChildAt(i));
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
