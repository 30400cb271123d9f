package com.caltevik.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;

/**
 * Загрузчик файла с докачкой по Range: каждый прочитанный кусок
 * пропускается через AES-CTR и дописывается в файл.
 */
final class EncryptedDownloader {

    /** Прогресс считается по скачанным байтам: AES-CTR не меняет длину,
     *  поэтому файл на диске той же длины, что и скачанный. */
    interface Listener { void onProgress(long done, long total); boolean stopRequested(); }

    static final class Result {
        /** Байтов в файле, включая уже лежавшие на диске при докачке. */
        final long done;
        final long total;
        final boolean complete;
        Result(long done, long total, boolean complete) {
            this.done = done; this.total = total; this.complete = complete;
        }
    }

    private EncryptedDownloader() {}

    /** Читает {@code url} кусками, пропускает через AES-CTR и дописывает
     *  в {@code out}, не держа весь файл в памяти. */
    static Result download(String url, File out, byte[] keyRaw, byte[] iv,
                           Listener listener) throws Exception {
        // The file length on disk is the resume offset. CTR keeps lengths equal, so it also equals
        // the downloaded plaintext bytes.
        long sofar = out.isFile() ? out.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            if (sofar > 0) conn.setRequestProperty("Range", "bytes=" + sofar + "-");

            int code = conn.getResponseCode();
            if (code == 416) {
                // диапазон за концом файла: если на диске ровно весь файл — он готов
                long total = totalFromContentRange(conn.getHeaderField("Content-Range"));
                // An unknown total or a size mismatch drops the file, so the next attempt starts
                // from zero.
                if (total <= 0 || sofar != total) {
                    out.delete();
                    throw new IOException("El servidor rechaz\u00f3 reanudar; se reintentar\u00e1 desde el inicio");
                }
                return new Result(sofar, total, true);
            }
            if (code != 200 && code != 206) {
                throw new IOException("El servidor respondi\u00f3 " + code);
            }
            // 200 на запрос с Range — сервер отдаёт файл целиком, пишем с начала
            if (sofar > 0 && code == 200) sofar = 0;

            // For 206 the length is only the remainder. With 1000 bytes on disk and 4000 sent,
            // total is 5000. -1 means unknown.
            long total = conn.getContentLengthLong();
            if (total < 0) total = -1;
            else if (code == 206) total += sofar;

            // The keystream starts at byte offset sofar, so new bytes continue the file's
            // encryption. After a 200 reset sofar is 0, and the stream opens without append,
            // overwriting the file.
            Cipher cipher = CtrCrypto.cipherAt(keyRaw, iv, sofar);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out, sofar > 0)) {
                byte[] buf = new byte[65536];
                long lastTick = 0;
                while (true) {
                    int n = in.read(buf);
                    if (n == -1) break;
                    byte[] enc = cipher.update(buf, 0, n);
                    // update may return null when it has no output yet.
                    if (enc != null) fos.write(enc);
                    sofar += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most about every 400 ms. A stop is checked after every
                    // chunk of up to 64 KiB.
                    if (now - lastTick > 400) {
                        listener.onProgress(sofar, total);
                        lastTick = now;
                    }
                    if (listener.stopRequested()) {
                        fos.flush();
                        return new Result(sofar, total, false);
                    }
                }
                fos.flush();
            }
            listener.onProgress(sofar, total);
            // A short body with a known length throws and leaves the partial file for a later
            // resume.
            if (total >= 0 && sofar < total) {
                throw new IOException("La descarga se cort\u00f3 a mitad (" + sofar + " de "
                        + total + " bytes)");
            }
            // With an unknown length, the bytes written count as the total.
            return new Result(sofar, total < 0 ? sofar : total, true);
        } finally {
            conn.disconnect();
        }
    }

    /** Полный размер из заголовка {@code Content-Range} ("bytes a-b/N"), либо -1. */
    private static long totalFromContentRange(String header) {
        if (header == null) return -1;
        int slash = header.lastIndexOf('/');
        if (slash < 0) return -1;
        try { return Long.parseLong(header.substring(slash + 1).trim()); }
        catch (Exception e) { return -1; }
    }
}
