/*
 * Downloads an APK on a daemon thread into the cache "update" folder, writing to a ".part" file
 * and renaming it only after the length and check() pass. The worker reports progress, completion
 * or a Spanish user message through Listener, and a Handle lets the caller stop it. A cancelled
 * run deletes the partial file and makes no further callbacks. check() tests size, zip header,
 * package name, a minimum version code and a shared signing certificate, and accepts the file when
 * the test itself fails. canInstall, permissionSettings and installIntent let the caller get the
 * install permission and hand the file to the system installer.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Descarga e instalación del APK desde dentro de la app.
 */
final class AppUpdater {
    /**
     * All callbacks run on the "actualizacion" worker thread, not on the main thread.
     */
    interface Listener {
        /** total es -1 cuando el largo de la respuesta no es fiable o no se conoce. */
        void onProgress(long downloaded, long total);

        void onDone();

        void onError(String message);
    }

    /** Permite cancelar la descarga en curso. */
    static final class Handle {
        /**
         * volatile so the worker sees a cancel() made from another thread.
         */
        volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }
    }

    private AppUpdater() {
    }

    /** Ruta del APK descargado, dentro de cacheDir/update. */
    static File apkFile(Context context) {
        File dir = new File(context.getCacheDir(), "update");
        if (!dir.isDirectory()) {
            // The mkdirs result is ignored; if the folder is missing, opening the output later
            // throws and reaches onError.
            dir.mkdirs();
        }
        return new File(dir, "RPlay-update.apk");
    }

    static Handle download(Context context, String apkUrl, Listener listener) {
        // The application context keeps the thread from holding a caller's activity; the method
        // returns at once with the handle.
        Context appContext = context.getApplicationContext();
        Handle handle = new Handle();
        Thread worker = new Thread(() -> {
            File target = apkFile(appContext);
            File tmp = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                // Leftovers from an earlier run are removed first, so a failed download does not
                // leave an old file at the target path.
                target.delete();
                tmp.delete();
                connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", Api.USER_AGENT);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    listener.onError("El servidor respondió " + status + ". Intenta de nuevo en un momento.");
                    return;
                }
                // -1 when the server sends no length.
                long total = connection.getContentLengthLong();
                // Si hay gzip el Content-Length es el comprimido y no refleja los bytes reales.
                boolean comprimido = connection.getContentEncoding() != null;
                long reportedTotal = comprimido ? -1 : total;
                // Needs the length plus 20 MiB (20L << 20 = 20,971,520 bytes) of free space, so a
                // 30 MB APK needs about 50 MB free. This is skipped when the length is unknown.
                if (total > 0 && appContext.getCacheDir().getUsableSpace() < total + (20L << 20)) {
                    listener.onError("No hay espacio suficiente en el teléfono para descargar la actualización.");
                    return;
                }
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[65536];
                    long downloaded = 0;
                    long lastReport = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked only after a read returns, so a stalled read can delay
                        // cancelling by up to the 20 s read timeout. The explicit close lets the
                        // delete run on a closed file; the second close from try-with-resources
                        // has no effect on a FileOutputStream.
                        if (handle.cancelled) {
                            out.close();
                            tmp.delete();
                            return;
                        }
                        out.write(buffer, 0, read);
                        downloaded += read;
                        long now = System.currentTimeMillis();
                        // Progress is sent at most once every 150 ms, and the call after the loop
                        // always reports the final count.
                        if (now - lastReport > 150) {
                            listener.onProgress(downloaded, reportedTotal);
                            lastReport = now;
                        }
                    }
                    out.flush();
                    listener.onProgress(downloaded, reportedTotal);
                }
                // Also covers a cancel that arrives during the last read or the flush.
                if (handle.cancelled) {
                    tmp.delete();
                    return;
                }
                // Cortado a la mitad.
                if (total > 0 && !comprimido && tmp.length() != total) {
                    tmp.delete();
                    listener.onError("La descarga se cortó a la mitad. Intenta de nuevo.");
                    return;
                }
                // Validation runs before the rename, so the target path only receives a file that
                // passed check() or that check() could not judge.
                String invalid = check(appContext, tmp);
                if (invalid != null) {
                    tmp.delete();
                    listener.onError(invalid);
                    return;
                }
                if (!tmp.renameTo(target)) {
                    tmp.delete();
                    listener.onError("No se pudo guardar el archivo descargado.");
                    return;
                }
                listener.onDone();
            } catch (Throwable e) {
                tmp.delete();
                if (!handle.cancelled) {
                    listener.onError(friendly(e));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "actualizacion");
        worker.setDaemon(true);
        worker.start();
        return handle;
    }

    /**
     * Network lookup and connect failures map to a connectivity hint, timeouts to a
     * slow-connection hint, and anything else names the exception class.
     */
    private static String friendly(Throwable e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return "No se pudo conectar. Revisa tu conexión a internet.";
        }
        if (e instanceof SocketTimeoutException) {
            return "La conexión está muy lenta y se agotó el tiempo. Intenta de nuevo.";
        }
        return "No se pudo descargar la actualización (" + e.getClass().getSimpleName() + ").";
    }

    /** Valida el archivo descargado. null si es un APK bueno. */
    static String check(Context context, File apk) {
        try {
            // Anything under 200 KiB (204,800 bytes) is rejected, then the first two bytes must be
            // 'P' 'K', the zip signature that every APK starts with.
            if (apk.length() < 200 * 1024) {
                return "El archivo descargado no es un APK válido.";
            }
            byte[] head = new byte[2];
            try (FileInputStream in = new FileInputStream(apk)) {
                if (in.read(head) != 2 || head[0] != 'P' || head[1] != 'K') {
                    return "El archivo descargado no es un APK válido.";
                }
            }
            PackageManager pm = context.getPackageManager();
            // Signing certificates are only requested on API 28 and up; below that the signer
            // comparison is skipped.
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0;
            PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), flags);
            if (info == null) {
                return "El archivo descargado no es un APK válido.";
            }
            if (!context.getPackageName().equals(info.packageName)) {
                return "El archivo no corresponde a esta app.";
            }
            long entrante = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            // Only a lower code is rejected, so an incoming 84 passes and 83 does not.
            long actual = 84;
            if (entrante < actual) {
                return "El archivo descargado (compilación " + entrante + ") es más antiguo que el instalado ("
                        + actual + "). Avisa al administrador.";
            }
            if (Build.VERSION.SDK_INT >= 28 && !sameSigner(pm, context.getPackageName(), info)) {
                return "Esta versión está firmada con otra clave y Android no la instalará encima de la actual."
                        + " Desinstala la app una vez e instala la nueva (se pierden las descargas y favoritos de"
                        + " este teléfono).";
            }
            return null;
        } catch (Throwable ignored) {
            // Si no se pudo validar, decide el instalador.
            return null;
        }
    }

    /**
     * Returns false only when both sides have certificates and none is shared. Missing signing
     * info, empty lists or an exception all count as a match.
     */
    private static boolean sameSigner(PackageManager pm, String packageName, PackageInfo incoming) {
        try {
            PackageInfo actual = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (actual.signingInfo == null || incoming.signingInfo == null) {
                return true;
            }
            ArrayList<Signature> actuales = signers(actual);
            ArrayList<Signature> entrantes = signers(incoming);
            if (actuales.isEmpty() || entrantes.isEmpty()) {
                return true;
            }
            // One equal pair is enough, and each list holds both the current signers and the
            // signing history.
            for (Signature a : actuales) {
                for (Signature b : entrantes) {
                    if (a.equals(b)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static ArrayList<Signature> signers(PackageInfo info) {
        ArrayList<Signature> resultado = new ArrayList<>();
        // signingInfo is non-null here because sameSigner checks it before calling.
        Signature[] certs = info.signingInfo.getApkContentsSigners();
        Signature[] historia = info.signingInfo.getSigningCertificateHistory();
        if (certs != null) {
            resultado.addAll(Arrays.asList(certs));
        }
        if (historia != null) {
            resultado.addAll(Arrays.asList(historia));
        }
        return resultado;
    }

    static boolean canInstall(Context context) {
        // Android versions before 8 have no per-app install permission, so true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    static Intent permissionSettings(Context context) {
        // Opens this package's settings page for allowing installs from the app.
        return new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    static Intent installIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses a content URI under the authority of the package name plus ".apk" instead of a file
        // path.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".apk/update.apk");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // GRANT_READ_URI_PERMISSION permite que el instalador lea el archivo a través de nuestro proveedor.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
