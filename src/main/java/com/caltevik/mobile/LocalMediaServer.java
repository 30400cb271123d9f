/*
 * Serves files over HTTP on the loopback interface, passing each byte through a cipher built from
 * the entry's key and iv before sending it. start binds an ephemeral port and runs an accept
 * thread that hands every connection to a thread pool. stop closes the socket, which ends that
 * loop, and shuts the pool down. Each connection carries one GET or HEAD for /v/<token>, which the
 * Resolver maps to an Entry. It supports a single byte range and then closes.
 */
package com.caltevik.mobile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;

final class LocalMediaServer {
    /**
     * Receives the path after "/v/" with any query string removed. A null result is answered with
     * 404.
     */
    interface Resolver {
        Entry resolve(String token);
    }

    /**
     * The mime value is written verbatim into the Content-Type header.
     */
    static final class Entry {
        final File file;
        final byte[] key;
        final byte[] iv;
        final String mime;

        Entry(File file, byte[] key, byte[] iv, String mime) {
            this.file = file;
            this.key = key;
            this.iv = iv;
            this.mime = mime;
        }
    }

    private final Resolver resolver;
    /**
     * Daemon threads, so neither the pool nor the accept thread keeps the process alive.
     */
    private final ThreadFactory daemons = r -> {
        Thread t = new Thread(r, "medios-locales");
        t.setDaemon(true);
        return t;
    };
    /**
     * Volatile because the accept thread reads it without the lock while start may replace it.
     */
    private volatile ExecutorService pool = Executors.newCachedThreadPool(daemons);
    private ServerSocket socket;

    LocalMediaServer(Resolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Returns the bound port. Calling it again while the socket is open returns the same port and
     * starts no second accept thread.
     */
    synchronized int start() throws IOException {
        if (socket != null && !socket.isClosed()) return socket.getLocalPort();
        // stop shuts the pool down, so a start after it takes a new one.
        if (pool.isShutdown()) pool = Executors.newCachedThreadPool(daemons);
        ServerSocket source = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        socket = source;
        Thread accept = new Thread(() -> {
            // Once stop closes the socket, accept throws and the loop breaks.
            while (!source.isClosed()) {
                try {
                    Socket client = source.accept();
                    pool.execute(() -> handle(client));
                } catch (IOException ignored) {
                    break;
                }
            }
        }, "medios-locales-aceptar");
        accept.setDaemon(true);
        accept.start();
        return source.getLocalPort();
    }

    /**
     * Safe to call when never started. The socket field is cleared so a later start binds again.
     */
    synchronized void stop() {
        try {
            ServerSocket source = socket;
            if (source != null) source.close();
        } catch (IOException ignored) {
        }
        socket = null;
        pool.shutdownNow();
    }

    /**
     * Reads one byte at a time up to LF and drops every CR, turning each byte into a char. It
     * returns null only at end of stream with nothing read, so a final line without LF is still
     * returned. Over 8192 chars it throws, which ends the connection.
     */
    private static String line(InputStream input) throws IOException {
        StringBuilder builder = new StringBuilder();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (value != '\r') builder.append((char) value);
            if (builder.length() > 8192) throw new IOException("línea demasiado larga");
        }
        if (value == -1 && builder.length() == 0) return null;
        return builder.toString();
    }

    private void handle(Socket client) {
        try (Socket source = client) {
            // A client that stalls for 15 seconds makes a read throw; the catch below swallows it
            // and the socket closes.
            source.setSoTimeout(15000);
            InputStream input = new BufferedInputStream(source.getInputStream());
            OutputStream output = source.getOutputStream();
            String request = line(input);
            if (request == null) return;
            String range = null;
            // Reads at most 64 header lines and stops at the blank line. If several Range headers
            // arrive, the last one wins.
            for (int i = 0; i < 64; i++) {
                String header = line(input);
                if (header == null || header.isEmpty()) break;
                if (header.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    range = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            // The request line is split on single spaces: the method is parts[0] and the target is
            // parts[1].
            String[] parts = request.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                reply(output, 405, "Method Not Allowed");
                return;
            }
            String target = parts[1];
            int question = target.indexOf('?');
            if (question >= 0) target = target.substring(0, question);
            if (!target.startsWith("/v/")) {
                reply(output, 404, "Not Found");
                return;
            }
            Entry entry = resolver.resolve(target.substring(3));
            if (entry == null || !entry.file.isFile()) {
                reply(output, 404, "Not Found");
                return;
            }
            // end is inclusive. For an empty file it is -1, so a plain request gets 200 with
            // Content-Length 0.
            long length = entry.file.length();
            long begin = 0;
            long end = length - 1;
            boolean partial = false;
            // Only the first range of a comma list is used. For a 1000-byte file, "bytes=100-"
            // gives 100..999 (Content-Length 900), "bytes=-200" gives 800..999, and "bytes=0-5000"
            // is clipped to 0..999.
            if (range != null && range.toLowerCase(Locale.ROOT).startsWith("bytes=")) {
                String requested = range.substring(6).trim();
                int comma = requested.indexOf(',');
                if (comma >= 0) requested = requested.substring(0, comma);
                int dash = requested.indexOf('-');
                try {
                    if (dash == 0) {
                        // A suffix longer than the file starts at 0, so "bytes=-5000" on 1000
                        // bytes serves all of it as 206.
                        begin = Math.max(0, length - Long.parseLong(requested.substring(1)));
                    } else {
                        begin = Long.parseLong(requested.substring(0, dash));
                        if (dash < requested.length() - 1) {
                            end = Math.min(end, Long.parseLong(requested.substring(dash + 1)));
                        }
                    }
                    partial = true;
                } catch (Exception ignored) {
                    // A malformed range falls back to the whole file.
                    begin = 0;
                    partial = false;
                }
                // For example, "bytes=1000-" on a 1000-byte file, or "bytes=50-10", is answered
                // with 416 and the full length.
                if (partial && (begin >= length || begin > end)) {
                    output.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length +
                            "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    output.flush();
                    return;
                }
            }
            long bytes = end - begin + 1;
            StringBuilder headers = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            headers.append("Content-Type: ").append(entry.mime).append("\r\n")
                    .append("Accept-Ranges: bytes\r\n")
                    .append("Content-Length: ").append(bytes).append("\r\n");
            if (partial) {
                headers.append("Content-Range: bytes ").append(begin).append('-').append(end).append('/').append(length).append("\r\n");
            }
            // Every response closes the connection, so each range request needs a new socket.
            headers.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
            output.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
            // HEAD gets the same headers, including Content-Length, but no body.
            if (parts[0].equals("HEAD")) {
                output.flush();
                return;
            }
            // The cipher is built for the start offset begin, and file bytes from begin onward are
            // fed to it in order.
            Cipher cipher = CtrCrypto.cipherAt(entry.key, entry.iv, begin);
            try (RandomAccessFile random = new RandomAccessFile(entry.file, "r")) {
                random.seek(begin);
                byte[] buffer = new byte[65536];
                while (bytes > 0) {
                    // The cast is safe because the count never exceeds the 65536-byte buffer.
                    int read = random.read(buffer, 0, (int) Math.min(buffer.length, bytes));
                    // If the file ends before the declared length, the loop stops and the response
                    // is shorter than Content-Length.
                    if (read <= 0) break;
                    // update may return null when it has no output yet, so only non-null results
                    // are written.
                    byte[] clear = cipher.update(buffer, 0, read);
                    if (clear != null) output.write(clear);
                    bytes -= read;
                }
            }
            output.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a status line with an empty body and closes the exchange. Any response already started
     * is not involved, since callers reply before writing headers.
     */
    private static void reply(OutputStream output, int code, String message) throws IOException {
        output.write(("HTTP/1.1 " + code + " " + message +
                "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }
}
