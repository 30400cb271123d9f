/*
 * Records an app crash to private preferences and shows it on the next launch. install wraps the
 * default uncaught-exception handler with Recorder, which writes a short trace of the error and
 * its causes and then hands the error to the previous handler. showIfPresent reads the stored
 * text, deletes it, and shows a dialog that can copy it to the clipboard.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

final class CrashReport {
    private static final String PREFS = "gx_diagnostics";
    private static final String KEY = "last_crash";

    static void install(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Returns early so that repeated calls never wrap one recorder inside another.
        if (previous instanceof Recorder) return;
        // Keeps the application context, so the handler holds no reference to an activity.
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(context.getApplicationContext(), previous));
    }

    static void showIfPresent(Activity activity) {
        String report = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        // An empty or absent report means the last run ended without a recorded crash.
        if (report.isEmpty()) return;
        // The report is removed before it is shown, so each crash is offered only once, even if
        // the dialog is dismissed.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
        activity.runOnUiThread(() -> RpFont.showBuilder(new AlertDialog.Builder(activity)
                .setTitle("Informe del cierre anterior")
                .setMessage("La app registró un error. Copia este diagnóstico para que podamos corregirlo:\n\n" + report)
                .setPositiveButton("Copiar", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("RPlay diagnóstico", report));
                }).setNegativeButton("Cerrar", null)));
    }

    private CrashReport() { }

    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        final Context context;
        final Thread.UncaughtExceptionHandler previous;
        Recorder(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context; this.previous = previous;
        }
        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                StringBuilder report = new StringBuilder();
                Throwable current = error;
                // Walks at most five levels of the cause chain, keeping 5 stack frames for the top
                // error and 9 for each cause.
                for (int level = 0; current != null && level < 5; level++, current = current.getCause()) {
                    if (level > 0) report.append("\nCausado por: ");
                    report.append(current.getClass().getName()).append(": ").append(current.getMessage());
                    StackTraceElement[] stack = current.getStackTrace();
                    for (int index = 0; index < Math.min(stack.length, level == 0 ? 5 : 9); index++)
                        report.append("\n").append(stack[index].getClassName()).append(".")
                                .append(stack[index].getMethodName()).append(":").append(stack[index].getLineNumber());
                }
                // commit writes synchronously, which matters because the process is about to end;
                // apply might not finish in time.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, report.toString()).commit();
            } catch (Throwable ignored) { }
            // Passing the error on keeps the platform's normal crash behaviour; with no previous
            // handler, nothing else happens here.
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }
}
