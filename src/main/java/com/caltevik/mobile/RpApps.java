/*
 * Builds a horizontal row of app tiles from a catalog JSON array and handles taps on them, either
 * launching an installed app by package or downloading an APK and handing it to the system
 * installer. fill stores weak references to the activity and section so refresh can rebuild that
 * same section later. build clears all but the section's first child and adds one tile per named
 * entry, up to 24. A tap goes to open, which may call install; install checks the install
 * permission, shows a progress dialog and starts a Download on a daemon thread, which posts Step
 * runnables back to the main thread.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carril «Mis Apps»: strip horizontal de tiles tomados de las primeras 24 entradas del catálogo,
 * cada uno una app vinculada por applicationId (intent de lanzamiento). Si la app NO está
 * instalada, un tap ofrece DESCARGAR el APK SIN salir de la app (descarga interna + instalador
 * del sistema vía AppUpdater) si hay campo «apk»; si solo hay «url», abre esa página.
 */
final class RpApps {

    /** APK máximo que se acepta descargar (bytes). */
    static final int MAX_APK = 400 * 1024 * 1024;

    /** Última sección pedida (weak: el activity nunca queda fugado). */
    static WeakReference<Activity> lastActivity;
    /**
     * Paired with lastActivity: fill sets both together and refresh reads both.
     */
    static WeakReference<LinearLayout> lastSection;
    static String lastBuilt = "";

    private RpApps() { }

    /**
     * Saves weak references to both arguments before building, so refresh can rebuild this section
     * later. If building throws, the section is hidden instead. The return value is true in every
     * case.
     */
    static boolean fill(Activity activity, LinearLayout section) {
        try {
            lastSection = new WeakReference<LinearLayout>(section);
            lastActivity = new WeakReference<Activity>(activity);
            build(activity, section);
        } catch (Throwable ignored) {
            try { section.setVisibility(View.GONE); } catch (Throwable ignore) { }
        }
        return true;
    }

    /**
     * Reconstruye el carril con el catálogo vigente sobre la última sección pedida, si esta
     * sigue colgada de la vista y el activity sigue vivo. Nunca lanza.
     */
    static void refresh() {
        try {
            LinearLayout section = lastSection == null ? null : lastSection.get();
            Activity activity = lastActivity == null ? null : lastActivity.get();
            if (section == null || activity == null || activity.isFinishing()) return;
            if (section.getParent() == null) return; // la sección ya no está en pantalla
            build(activity, section);
        } catch (Throwable ignored) { }
    }

    /** dp → px. */
    static int dp(Context context, int value) {
        // Rounds to the nearest pixel; for example, 92 dp at density 2.75 gives 253 px, and 12 dp
        // at density 1.5 gives 18 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** (Re)construye la fila de tiles a partir del catálogo vigente. */
    static void build(Activity activity, LinearLayout section) {
        while (section.getChildCount() > 1) section.removeViewAt(section.getChildCount() - 1); // conserva el primer hijo
        JSONArray array = RpPanel.apps(activity);
        // Each call rebuilds every tile from scratch; the new scroll view is attached only when at
        // least one tile was made.
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(dp(activity, 3), dp(activity, 8), dp(activity, 3), dp(activity, 8));
        int count = 0;
        // Only the first 24 array positions are examined, so skipped entries (non-objects or blank
        // names) still count toward that limit. Each kept tile is 92 dp square with a 12 dp gap on
        // its right.
        for (int i = 0; i < array.length() && i < 24; i++) {
            JSONObject app = array.optJSONObject(i);
            if (app == null || app.optString("name", "").trim().length() == 0) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, 92), dp(activity, 92));
            lp.setMargins(0, 0, dp(activity, 12), 0);
            row.addView(tile(activity, app), lp);
            count++;
        }
        // With no usable entry the whole section, including its kept first child, is hidden;
        // otherwise it is shown again, undoing an earlier hide.
        if (count == 0) {
            section.setVisibility(View.GONE);
        } else {
            scroll.addView(row);
            section.addView(scroll);
            section.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is added first, so a loaded icon covers it and the name shows only when
     * RpAssets.bitmap returns null. Clipping to the outline keeps the icon inside the rounded
     * gradient corners. The content description carries the name in both cases.
     */
    static View tile(final Activity activity, final JSONObject app) {
        final String name = app.optString("name", "").trim();
        FrameLayout tile = new FrameLayout(activity);
        GradientDrawable fallback = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF2A3345, 0xFF1D2433});
        fallback.setCornerRadius(dp(activity, 22));
        fallback.setStroke(Math.max(1, dp(activity, 1)), 0x33FFFFFF);
        tile.setBackground(fallback);
        tile.setClipToOutline(true);
        tile.setContentDescription(name);
        TextView label = new TextView(activity);
        label.setText(name);
        label.setTextSize(13f);
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(activity, 6), 0, dp(activity, 6), 0);
        tile.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        Bitmap icon = RpAssets.bitmap(activity, app.optString("icon", ""), 384);
        if (icon != null) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(icon);
            tile.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        tile.setClickable(true);
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open(activity, app); }
        });
        return tile;
    }

    /**
     * Resolves a tap in a fixed order: a normal launch intent for the package, then a leanback
     * one, then the install dialog when apk is a URL, then the url page, and finally a toast. A
     * missing name key uses the default, but a blank name stays empty. Any exception, such as no
     * activity handling the page intent, ends in the generic toast.
     */
    static void open(Activity activity, JSONObject app) {
        try {
            String name = app.optString("name", "la app").trim();
            String pkg = app.optString("package", "").trim();
            String apk = app.optString("apk", "").trim();
            String url = app.optString("url", "").trim();
            if (pkg.length() > 0) {
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch == null) launch = activity.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
                if (launch != null) {
                    activity.startActivity(launch); // funciona también en TV/BOX (intent leanback)
                    return;
                }
            }
            // No instalada: ofrecer instalarla aquí mismo (el instalador se abre del lado del SO).
            if (RpAssets.isUrl(apk)) {
                // The download starts only from the positive button; Cancelar just closes the
                // dialog.
                RpFont.showBuilder(new AlertDialog.Builder(activity).setTitle(name)
                        .setMessage(name + " no está instalada en este teléfono. ¿Quieres descargarla e instalarla ahora?")
                        .setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { install(activity, name, apk); }
                        })
                        .setNegativeButton("Cancelar", null));
            } else if (RpAssets.isUrl(url)) { // sin APK directo, solo abrir la página de descarga
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                toast(activity, name + " no está instalada en este teléfono.");
            }
        } catch (Throwable ignored) {
            toast(activity, "No se pudo abrir la app.");
        }
    }

    /**
     * Swallows every failure, so calling it from a catch block cannot raise again.
     */
    static void toast(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) { }
    }

    /**
     * Instalación in-app: revisa el permiso del sistema (si falta, lleva a Ajustes con un aviso
     * claro), y si procede descarga el APK en un hilo con barra de progreso y abre el
     * instalador de Android. Cancelar aborta.
     */
    static void install(final Activity activity, final String name, final String apkUrl) {
        try {
            // Without the permission nothing is downloaded. The user is sent to the settings
            // screen and must tap the tile again on return, because this call does not resume by
            // itself.
            if (!AppUpdater.canInstall(activity)) {
                toast(activity, "Activa «Permitir desde esta fuente», vuelve atrás y toca " + name + " otra vez.");
                activity.startActivity(AppUpdater.permissionSettings(activity));
                return;
            }
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setTitle(name);
            progress.setMessage("Descargando…");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Stays indeterminate until the first percentage Step arrives, which happens only when
            // the server reports a content length.
            progress.setIndeterminate(true);
            progress.setMax(100);
            // Back cancels the dialog and reaches the job's onCancel, while touches outside are
            // ignored so a stray tap does not abort the download.
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);

            final Download job = new Download(activity, apkUrl, progress);
            progress.setOnCancelListener(job);
            progress.show();

            Thread worker = new Thread(job, "rp-apk");
            // As a daemon thread it does not keep the process alive. Nothing joins it; results
            // come back only through the main-thread Handler.
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable e) {
            toast(activity, "No se pudo iniciar la descarga.");
        }
    }

    /** Descarga de la app desde {@link RpApps#install}: progreso por step, instalador al terminar. */
    static final class Download implements Runnable, DialogInterface.OnCancelListener {
        /**
         * Bound to the main looper so every Step runs on the UI thread, where the dialog and
         * activity can be touched.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        final Activity activity;
        final String address;
        final ProgressDialog progress;
        /**
         * Written by onCancel on the UI thread and read by the worker, hence volatile. The loop
         * checks it before each read, so a cancel takes effect once the current read returns.
         */
        volatile boolean cancelled;

        Download(Activity activity, String address, ProgressDialog progress) {
            this.activity = activity;
            this.address = address;
            this.progress = progress;
        }

        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }

        public void run() {
            String error = null;
            // Bytes go to a sibling .part file, and target changes only after the size and header
            // checks pass.
            File target = AppUpdater.apkFile(activity); // sobreescribe el APK previo
            File part = new File(target.getPath() + ".part");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(address).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "El servidor respondió " + code + ".";
                } else {
                    // This is -1 when the server sends no length, which turns off the percentage
                    // updates below.
                    long length = conn.getContentLength();
                    long done = 0L;
                    InputStream in = conn.getInputStream();
                    try {
                        FileOutputStream out = new FileOutputStream(part);
                        try {
                            byte[] buf = new byte[32768];
                            int read;
                            int lastPct = -1;
                            while (!cancelled && (read = in.read(buf)) != -1) {
                                done += read;
                                // The limit is checked before writing, so the .part file never
                                // holds more than MAX_APK bytes. Exceeding the limit sets the
                                // error and leaves the loop.
                                if (done > MAX_APK) { error = "El archivo es demasiado grande."; break; }
                                out.write(buf, 0, read);
                                if (length > 0) {
                                    // Example: with length 8,000,000 and done 2,000,000 the result
                                    // is 25. A Step is posted only when this value changes, not
                                    // once per chunk.
                                    int pct = (int) (done * 100L / length);
                                    if (pct != lastPct) {
                                        lastPct = pct;
                                        main.post(new Step(this, pct, null));
                                    }
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        try { in.close(); } catch (Throwable ignored) { }
                    }
                    if (error == null && !cancelled) {
                        // Rejects files under 100,000 bytes or those failing isApk, such as an
                        // HTML page served with status 200.
                        if (done < 100000L || !isApk(part)) {
                            error = "Lo que se descargó no es una app válida.";
                        } else {
                            // The old target is deleted first. If the rename then fails, target is
                            // gone and the finally block also removes part.
                            if (target.isFile()) target.delete();
                            if (!part.renameTo(target)) error = "No se pudo guardar la descarga.";
                        }
                    }
                }
            } catch (Throwable e) {
                error = "No se pudo descargar. Revisa tu conexión.";
            } finally {
                // After a successful rename part no longer exists, so this clears only leftovers
                // from errors or a cancel.
                if (part.isFile()) part.delete();
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) { }
            }
            // Paso final (percent -1): "ok" = instalar, "" = cancelado (silencio), otro = mensaje.
            main.post(new Step(this, -1, cancelled ? "" : (error == null ? "ok" : error)));
        }

        /** Un APK válido es ZIP (magic "PK"). */
        static boolean isApk(File file) {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    // Reads only the first two bytes; an empty file gives -1 and so false, as does
                    // any I/O error.
                    return in.read() == 0x50 && in.read() == 0x4B;
                } finally {
                    in.close();
                }
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /** Tarea en el hilo principal: actualiza la barra o, al terminar, cierra y lanza el instalador. */
    static final class Step implements Runnable {
        final Download task;
        final int percent;
        final String result;

        Step(Download task, int percent, String result) {
            this.task = task;
            this.percent = percent;
            this.result = result;
        }

        /**
         * A null result marks a progress update; any non-null result is the single final step
         * posted by Download.run.
         */
        public void run() {
            try {
                if (result == null) {
                    // Updates are dropped once the dialog is gone, such as after a cancel, so late
                    // steps do nothing.
                    if (task.progress.isShowing()) {
                        task.progress.setIndeterminate(false);
                        task.progress.setProgress(percent);
                    }
                    return;
                }
                try {
                    if (task.progress.isShowing()) task.progress.dismiss();
                } catch (Throwable ignored) { }
                // The dialog is closed first in every final case. After that, an empty result
                // (cancel) or a finishing activity stops before anything is launched or shown.
                if (task.activity.isFinishing() || result.length() == 0) return;
                if ("ok".equals(result)) {
                    // Starts whatever intent AppUpdater.installIntent builds; if starting it
                    // throws, the installer toast below is shown.
                    task.activity.startActivity(AppUpdater.installIntent(task.activity));
                } else {
                    toast(task.activity, result);
                }
            } catch (Throwable e) {
                toast(task.activity, "No se pudo abrir el instalador.");
            }
        }
    }
}
