package com.caltevik.mobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;

/**
 * Descarga segmentada: reparte el archivo en 2 a 4 tramos pedidos con HTTP Range
 * que se bajan en paralelo. Cada tramo descifra con su propia instancia CTR
 * (cipherAt) y escribe en su posición con su propio RandomAccessFile.
 * Si el servidor no admite rangos o el archivo es chico, delega en EncryptedDownloader.
 */
final class SegmentedDownloader {

    interface Listener {
        void onProgress(long done, long total, String segmentsState);
        boolean stopRequested();
    }

    static final class Result {
        final long done;
        final long total;
        final boolean complete;
        /** Bytes bajados por tramo, separados por coma; vacío si la descarga
         *  terminó o no fue segmentada. */
        final String segmentsState;
        Result(long done, long total, boolean complete, String segmentsState) {
            this.done = done;
            this.total = total;
            this.complete = complete;
            this.segmentsState = segmentsState;
        }
    }

    /** Tamaño mínimo para segmentar; por debajo se baja con una sola conexión. */
    static final long MIN_TOTAL_FOR_SEGMENTS = 8 * 1024 * 1024;
    private static final int CONNECT_MS = 8000;
    private static final int READ_MS = 20000;

    /** HEAD → [total, soportaRangos]. Si HEAD responde 405/501, prueba con
     *  GET bytes=0-0: un 206 confirma Range y el total sale de Content-Range. */
    private static long[] probe(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
        try {
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestMethod("HEAD");
            int code = c.getResponseCode();
            if (code == 405 || code == 501) {
                c.disconnect();
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
                c.setConnectTimeout(CONNECT_MS);
                c.setReadTimeout(READ_MS);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("Range", "bytes=0-0");
                int rc = c.getResponseCode();
                boolean advertised = rc == 206;
                long total = advertised ? totalFromContentRange(c.getHeaderField("Content-Range"))
                        : c.getContentLengthLong();
                // Vacía el cuerpo de la respuesta antes de cerrar.
                try (InputStream in = c.getInputStream()) {
                    byte[] tmp = new byte[8192];
                    while (in.read(tmp) != -1) { }
                }
                if (rc != 200 && rc != 206) throw new IOException("El servidor respondió " + rc);
                // An unreadable Content-Range yields total -1, which makes download fall back to a
                // single connection.
                return new long[]{total, advertised ? 1 : 0};
            }
            if (code != 200) throw new IOException("El servidor respondió " + code);
            long total = c.getContentLengthLong();
            // Without an Accept-Ranges: bytes header, the file is treated as not rangeable.
            boolean ranges = "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"));
            return new long[]{total, ranges ? 1 : 0};
        } finally {
            c.disconnect();
        }
    }

    /** "bytes 0-0/24117248" → 24117248; -1 si no se puede leer el total. */
    private static long totalFromContentRange(String header) {
        if (header == null) return -1;
        int slash = header.lastIndexOf('/');
        if (slash < 0) return -1;
        try { return Long.parseLong(header.substring(slash + 1).trim()); }
        catch (Exception e) { return -1; }
    }

    /** Bytes ya bajados por tramo según segmentsState. Vacío, con otro número de
     *  tramos o ilegible = se empieza desde cero. */
    private static long[] parsePrior(String priorState, int count) {
        long[] prior = new long[count];
        if (priorState == null || priorState.isEmpty()) return prior;
        String[] parts = priorState.split(",");
        // The segment count depends only on total, so a different count means the state was saved
        // for another size.
        if (parts.length != count) return prior;
        try {
            for (int i = 0; i < count; i++) prior[i] = Math.max(0, Long.parseLong(parts[i].trim()));
        } catch (Exception e) {
            return new long[count];
        }
        return prior;
    }

    private static String serialize(long[] segs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(segs[i]);
        }
        return sb.toString();
    }

    /**
     * Baja url a partialFile descifrando con CTR. Con priorState retoma cada tramo
     * donde quedó. Si se pide parar, devuelve un Result incompleto con el estado de
     * los tramos; si un tramo falla, lanza el primer error.
     */
    static Result download(String url, File partialFile, final byte[] key, final byte[] baseIv,
                           final String priorState, final Listener listener) throws Exception {
        long[] probe = probe(url);
        long total = probe[0];
        boolean ranges = probe[1] == 1;
        // An unknown total, no Range support or a size under 8 MiB falls back to one connection.
        // In that case priorState is ignored and the returned state is empty.
        if (total <= 0 || !ranges || total < MIN_TOTAL_FOR_SEGMENTS) {
            EncryptedDownloader.Result r = EncryptedDownloader.download(url, partialFile, key, baseIv,
                    new EncryptedDownloader.Listener() {
                        @Override public void onProgress(long d, long t) { listener.onProgress(d, t, ""); }
                        @Override public boolean stopRequested() { return listener.stopRequested(); }
                    });
            return new Result(r.done, r.total, r.complete, "");
        }

        int n = segmentsFor(total);
        long[] segStart = new long[n];
        long[] segEnd = new long[n];    // inclusivo, como en Range
        long[] done = parsePrior(priorState, n);
        // Example: total 10,000,001 bytes gives 2 segments with chunk 5,000,000, covering
        // 0–4,999,999 and 5,000,000–10,000,000. The last segment takes the remainder.
        long chunk = total / n;
        for (int i = 0; i < n; i++) {
            segStart[i] = i * chunk;
            segEnd[i] = i == n - 1 ? total - 1 : (i + 1) * chunk - 1;
            // El estado previo nunca supera el largo del tramo.
            done[i] = Math.min(done[i], segEnd[i] - segStart[i] + 1);
        }

        // lock guards done, stop, firstError and lastProgressAt, and serializes listener calls.
        // The listener runs on worker threads but never concurrently.
        final Object lock = new Object();
        final boolean[] stop = {false};
        final Throwable[] firstError = {null};
        long[] lastProgressAt = {0};
        Thread[] workers = new Thread[n];
        for (int i = 0; i < n; i++) {
            final int idx = i;
            workers[i] = new Thread(() -> {
                long cursor = segStart[idx] + done[idx];
                // This holds only when done equals the segment length, the most the clamp above
                // allows.
                if (cursor > segEnd[idx]) return; // tramo ya completo
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
                    c.setConnectTimeout(CONNECT_MS);
                    c.setReadTimeout(READ_MS);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("Range", "bytes=" + cursor + "-" + segEnd[idx]);
                    int code = c.getResponseCode();
                    // A 200 means the Range was ignored and the body starts at byte 0, not at cursor.
                    if (code != 206) throw new IOException("El servidor respondió " + code);
                    // The cipher is positioned at byte offset cursor, so a segment resumed midway
                    // decrypts as if it had been read from its start.
                    Cipher cipher = CtrCrypto.cipherAt(key, baseIv, cursor);
                    try (InputStream in = c.getInputStream();
                         RandomAccessFile raf = new RandomAccessFile(partialFile, "rw")) {
                        raf.seek(cursor);
                        byte[] buf = new byte[128 * 1024];
                        int read;
                        while ((read = in.read(buf)) != -1) {
                            synchronized (lock) {
                                // A buffer read after a stop is neither decrypted, written nor
                                // counted, so done never includes it.
                                if (stop[0]) break;
                            }
                            byte[] plain = cipher.update(buf, 0, read);
                            if (plain != null) raf.write(plain);
                            synchronized (lock) {
                                done[idx] += read;
                                long now = System.currentTimeMillis();
                                // Progress is reported at most once per 400 ms across all
                                // segments, since the timestamp is shared.
                                if (now - lastProgressAt[0] > 400) {
                                    lastProgressAt[0] = now;
                                    long sum = 0;
                                    for (long d : done) sum += d;
                                    listener.onProgress(sum, total, serialize(done));
                                }
                                if (listener.stopRequested()) stop[0] = true;
                            }
                            if (stop[0]) break;
                        }
                    }
                } catch (Throwable t) {
                    synchronized (lock) {
                        stop[0] = true;
                        if (firstError[0] == null) firstError[0] = t;
                    }
                } finally {
                    if (c != null) c.disconnect();
                }
            }, "descarga-tramo-" + i);
            // Daemon threads do not keep the JVM from exiting.
            workers[i].setDaemon(true);
        }
        for (Thread w : workers) w.start();
        // Joining before reading done makes every worker's last update visible here.
        for (Thread w : workers) w.join();

        long finalDone = 0;
        for (long d : done) finalDone += d;
        String newState = serialize(done);
        // Final progress is reported before any error is thrown, so the caller always receives the
        // latest segment state.
        listener.onProgress(finalDone, total, newState);
        if (firstError[0] != null) {
            if (firstError[0] instanceof Exception) throw (Exception) firstError[0];
            // Non-Exception throwables are wrapped so the method only throws Exception.
            throw new IOException(firstError[0]);
        }
        boolean complete = true;
        for (int i = 0; i < n; i++) {
            if (done[i] < (segEnd[i] - segStart[i] + 1)) complete = false;
        }
        // If all workers ended without an error or a stop but a segment is short, the server
        // closed a response early.
        if (!complete && !stop[0]) {
            throw new IOException("La descarga se cortó a mitad (" + finalDone + " de " + total + " bytes)");
        }
        // Parcial: se devuelve el estado de los tramos para poder retomar.
        return new Result(finalDone, total, complete, complete ? "" : serialize(done));
    }

    /** Cantidad de tramos según el tamaño total. */
    private static int segmentsFor(long total) {
        // download enforces the 8 MiB minimum, so 2 is the smallest count used.
        if (total >= 64L * 1024 * 1024) return 4;   // 64 MiB en adelante
        if (total >= 24L * 1024 * 1024) return 3;   // 24–64 MiB
        return 2;                                   // 8–24 MiB
    }
}
