package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the media and file hosts: stream files of the Xtream-style server, the panel's
 * intro video and the APK host (descargas.example). Media files are made on first use in a temp
 * dir: one ASCII header line the libvlc stand-in reads
 * ({@code RPMEDIA duration=<ms> video=<0|1> audio=<A|B> spu=<A|B>}), then filler bytes.
 * Served with HEAD, Range (206, Content-Range, Accept-Ranges) and 416.
 */
final class Media {
    static final long MIB = 1024L * 1024L;
    private final Data data;
    private final File dir;
    private final Map<String, File> made = new HashMap<>();
    private final Map<String, byte[]> apks = new HashMap<>();

    Media(Data data) throws IOException {
        this.data = data;
        dir = Files.createTempDirectory("standin-media").toFile();
        dir.deleteOnExit();
    }

    /** The header line for this item: movie and episode data name their tracks; live has duration 0. */
    static String header(String kind, JSONObject item) {
        long ms = kind.equals("live") ? 0L : item.optLong("durationSecs", 60L) * 1000L;
        JSONArray audio = item.optJSONArray("audio");
        JSONArray spu = item.optJSONArray("spu");
        return "RPMEDIA duration=" + ms + " video=" + item.optInt("video", 1)
                + " audio=" + (audio == null ? "Spanish" : String.join("|", Xtream.strings(audio)))
                + " spu=" + (spu == null ? "" : String.join("|", Xtream.strings(spu))) + "\n";
    }

    /** Movies are over 8 MiB so that downloads split them; episodes and live files are small. */
    static long size(String kind, int id) {
        switch (kind) {
            case "movie": return 9 * MIB + (id % 5) * 256 * 1024L;
            case "series": return MIB + (id % 4) * 64 * 1024L;
            case "live": return 384 * 1024L;
            default: return 64 * 1024L;
        }
    }

    synchronized File file(String kind, int id, String ext, JSONObject item) throws IOException {
        String name = kind + "-" + id + "." + ext;
        File f = made.get(name);
        if (f != null) return f;
        f = new File(dir, name);
        write(f, header(kind, item), size(kind, id), id);
        made.put(name, f);
        return f;
    }

    private static void write(File f, String header, long size, long seed) throws IOException {
        byte[] head = StandIn.utf8(header);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(head);
            byte[] buf = new byte[65536];
            long x = 0x9E3779B97F4A7C15L ^ seed;
            for (long left = size - head.length; left > 0; ) {
                for (int i = 0; i < buf.length; i += 8) {
                    x ^= x << 13; x ^= x >>> 7; x ^= x << 17;
                    for (int k = 0; k < 8; k++) buf[i + k] = (byte) (x >>> (k * 8));
                }
                int n = (int) Math.min(buf.length, left);
                out.write(buf, 0, n);
                left -= n;
            }
        }
        f.deleteOnExit();
    }

    static String type(String name) {
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".mkv")) return "video/x-matroska";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "video/mp4";
    }

    /** GET or HEAD of a whole file or of one byte range. */
    void serve(Req r, File f) throws IOException {
        long length = f.length();
        long from = 0, to = length - 1;
        String range = r.header("Range").trim();
        boolean partial = false;
        if (range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    from = Math.max(0, length - suffix);
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) to = Math.min(length - 1, Long.parseLong(spec.substring(dash + 1)));
                }
                partial = true;
            } catch (NumberFormatException bad) {
                partial = false;
            }
            if (partial && (from >= length || from > to)) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                r.ex.sendResponseHeaders(416, -1);
                return;
            }
        }
        long count = to - from + 1;
        r.ex.getResponseHeaders().set("Content-Type", type(f.getName()));
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        int code = partial ? 206 : 200;
        if (r.method.equals("HEAD")) {
            r.ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            r.ex.sendResponseHeaders(code, -1);
            return;
        }
        r.ex.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = r.ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            for (long left = count; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException closedByClient) {
            // A player or a paused download may close the connection mid-body.
        }
    }

    /** The panel's intro video. */
    File intro() throws Exception {
        return file("intro", 1, "mp4", new JSONObject().put("durationSecs", 4).put("audio", new JSONArray()).put("spu", new JSONArray()));
    }

    /**
     * The APKs the panel names: androidUpdate.apk (this app's package, its versionCode) and each
     * app's apk (that app's package, version 1). Null for a path nobody names.
     */
    synchronized byte[] apk(String url) throws Exception {
        byte[] known = apks.get(url);
        if (known != null) return known;
        JSONObject update = data.panel.optJSONObject("androidUpdate");
        String pkg = null;
        int version = 1;
        String versionName = "1.0";
        if (update != null && url.equals(update.optString("apk"))) {
            pkg = "com.caltevik.mobile";
            version = update.optInt("versionCode");
            versionName = update.optString("versionName", String.valueOf(version));
        }
        JSONArray apps = data.panel.optJSONArray("apps");
        for (int i = 0; pkg == null && apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (url.equals(app.optString("apk"))) pkg = app.optString("package");
        }
        if (pkg == null) return null;
        byte[] bytes = Apk.build(pkg, version, versionName);
        apks.put(url, bytes);
        return bytes;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b & 255));
        return sb.toString();
    }

    /** The APK host: APKs by their URL, and the download pages the apps name. */
    void files(Req r) throws Exception {
        String url = "https://" + r.host + r.path;
        byte[] apk = apk(url);
        if (apk == null) apk = apk("http://" + r.host + r.path);
        if (apk != null) {
            File f = new File(dir, "apk-" + sha256(apk).substring(0, 16) + ".apk");
            synchronized (this) {
                if (!f.isFile()) {
                    Files.write(f.toPath(), apk);
                    f.deleteOnExit();
                }
            }
            serve(r, f);
            return;
        }
        JSONArray apps = data.panel.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.optString("url").endsWith(r.host + r.path)) {
                r.send(200, "text/html; charset=utf-8", StandIn.utf8("<html><body><h1>" + app.optString("name")
                        + "</h1><p>Página de descarga de prueba.</p></body></html>"));
                return;
            }
        }
        r.text(404, "No encontrado");
    }
}
