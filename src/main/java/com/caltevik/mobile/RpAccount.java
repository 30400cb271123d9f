/*
 * Reports whether the account tab should be hidden and, when it is, empties a given layout, both
 * by asking RpPanel. Any exception counts as not hidden, leaving the views untouched.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.widget.LinearLayout;

// Punto central de compatibilidad para ocultar la pestaña Cuenta.
final class RpAccount {
    private RpAccount() {
    }

    static boolean hidden(Context context) {
        try {
            return context != null && RpPanel.accountHidden(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void clean(LinearLayout views) {
        try {
            if (views != null && RpPanel.accountHidden(views.getContext())) {
                views.removeAllViews();
            }
        } catch (Throwable ignored) {
        }
    }
}
