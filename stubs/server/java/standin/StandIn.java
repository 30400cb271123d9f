package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stands in for every remote host the app names: one HTTP server on a free loopback port, and the
 * routing that sends the JVM's requests to it while the app's URLs stay as written
 * (http.proxyHost/Port, plus an https URL handler that opens each https URL as the http URL with
 * the same host and file). Requests are dispatched by their Host header, one handler per host.
 *
 * <p>{@link #start()} is idempotent and safe from several Robolectric sandboxes in one JVM: the
 * server's port lives in the system property {@code standin.port}, and its state (heartbeats,
 * hosts switched off, TMDb rate) is read and changed over HTTP under {@code /_standin/}, so every
 * class loader sees the same server.</p>
 */
public final class StandIn {
    private StandIn() {}

    /** Every image, stream and file the stand-ins serve comes from these hosts. */
    static final String PANEL = "panel.example", TV = "tv.example", DEAD = "caido.example",
            API = "api.example", DEMO = "service.example", ESPN = "site.api.espn.com",
            ESPN_IMG = "a.espncdn.com", TMDB = "api.themoviedb.org", TMDB_IMG = "image.tmdb.org",
            IMG = "img.example", FILES = "descargas.example";

    interface Host {
        void handle(Req r) throws Exception;
    }

    private static HttpServer server;
    private static final Map<String, Host> HOSTS = new HashMap<>();
    /** Hosts, or host + path prefixes, that answer 503 as if down; changed through /_standin/down. */
    static final Set<String> DOWN = Collections.synchronizedSet(new HashSet<String>());
    /** The last requests served (method, host, path, query), newest last; read through /_standin/log. */
    static final ArrayDeque<JSONObject> LOG = new ArrayDeque<>();

    /**
     * Starts the stand-in once per JVM and routes the JVM to it; later calls (from any class
     * loader) only check that it answers and route again. Returns the port.
     */
    public static int start() {
        synchronized (System.getProperties()) {
            String known = System.getProperty("standin.port");
            if (known != null && answers(Integer.parseInt(known))) {
                route(Integer.parseInt(known));
                return Integer.parseInt(known);
            }
            try {
                Apk.prepare();
                Data data = Data.load();
                Media media = new Media(data);
                HOSTS.clear();
                Panel panel = new Panel(data, media);
                Xtream xtream = new Xtream(data, media);
                Sports sports = new Sports(data);
                Tmdb tmdb = new Tmdb(data);
                Host images = Images::serve;
                HOSTS.put(PANEL, panel);
                HOSTS.put(TV, xtream);
                HOSTS.put(DEAD, r -> r.text(503, "Servicio no disponible"));
                HOSTS.put(API, r -> {
                    if (r.path.equals("/api/movil/activar.php")) Refusals.activation(r);
                    else sports.handle(r);
                });
                HOSTS.put(DEMO, Refusals::demo);
                HOSTS.put(ESPN, sports);
                HOSTS.put(ESPN_IMG, images);
                HOSTS.put(TMDB, tmdb);
                HOSTS.put(TMDB_IMG, images);
                HOSTS.put(IMG, images);
                HOSTS.put(FILES, media::files);
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
                ExecutorService pool = Executors.newCachedThreadPool(task -> {
                    Thread t = new Thread(task, "standin");
                    t.setDaemon(true);
                    return t;
                });
                server.setExecutor(pool);
                server.createContext("/", StandIn::dispatch);
                server.start();
                int port = server.getAddress().getPort();
                System.setProperty("standin.port", String.valueOf(port));
                route(port);
                return port;
            } catch (Exception e) {
                throw new IllegalStateException("No se pudo iniciar el stand-in: " + e, e);
            }
        }
    }

    /** The server's own address, reached directly (loopback is never proxied). */
    public static String base() {
        return "http://127.0.0.1:" + start();
    }

    /**
     * GET on the control paths, e.g. {@code control("/_standin/heartbeats")}: works from any class
     * loader, because it goes over HTTP.
     */
    public static String control(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + pathAndQuery).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(3000);
            c.setReadTimeout(10000);
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON array of the heartbeats the panel received, oldest first. */
    public static String heartbeats() {
        return control("/_standin/heartbeats");
    }

    /** Makes a host (or "host/path-prefix") answer 503 until {@code down(target, false)} or reset(). */
    public static void down(String target, boolean down) {
        control("/_standin/down?target=" + target + "&on=" + (down ? 1 : 0));
    }

    /** JSON array of the requests a host received (method, host, path, query, at), oldest first. */
    public static String requests(String host) {
        return control("/_standin/log?host=" + host);
    }

    /** TMDb stand-in: requests allowed per second (and Retry-After seconds) until reset(). */
    public static void tmdbRate(int perSecond, int retryAfterSeconds) {
        control("/_standin/tmdb?rate=" + perSecond + "&retry=" + retryAfterSeconds);
    }

    /** Clears recorded heartbeats, the request log, hosts switched off and the TMDb rate settings. */
    public static void reset() {
        control("/_standin/reset");
    }

    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_standin/ping")
                    .openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Points the JVM's http traffic at the stand-in and turns https URLs into http ones. */
    static void route(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Https() : null);
        } catch (Error alreadySet) {
            // A factory is set once per JVM: an earlier sandbox already installed this one.
        }
    }

    /** Opens https://host/file as http://host/file, so it goes through the proxy with its Host. */
    static final class Https extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException {
            return plain(u).openConnection();
        }

        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return plain(u).openConnection(p);
        }

        @Override protected int getDefaultPort() {
            return 443;
        }

        private static URL plain(URL u) throws IOException {
            return new URL("http", u.getHost(), u.getPort(), u.getFile());
        }
    }

    private static void dispatch(HttpExchange ex) {
        Req r = new Req(ex);
        try {
            if (r.path.startsWith("/_standin/")) {
                Control.handle(r);
                return;
            }
            synchronized (LOG) {
                LOG.add(new JSONObject().put("method", r.method).put("host", r.host).put("path", r.path)
                        .put("query", new JSONObject(r.query)).put("at", Data.now()));
                if (LOG.size() > 1000) LOG.removeFirst();
            }
            Host host = HOSTS.get(r.host);
            if (host == null) {
                r.text(502, "Stand-in: host desconocido " + r.host);
            } else if (DOWN.contains(r.host) || downPath(r)) {
                r.text(503, "Servicio no disponible");
            } else {
                host.handle(r);
            }
        } catch (Throwable t) {
            try {
                r.text(500, "Stand-in: " + t);
            } catch (Throwable ignored) {
                // Headers were already sent; the client sees a cut answer.
            }
        } finally {
            ex.close();
        }
    }

    private static boolean downPath(Req r) {
        synchronized (DOWN) {
            for (String d : DOWN) {
                int slash = d.indexOf('/');
                if (slash > 0 && d.substring(0, slash).equals(r.host) && r.path.startsWith(d.substring(slash))) return true;
            }
        }
        return false;
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static File dataDir() {
        File dir = new File(System.getProperty("standin.data", "stubs/data")).getAbsoluteFile();
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); !dir.isDirectory() && d != null; d = d.getParentFile()) {
            dir = new File(d, "stubs/data");
        }
        return dir;
    }
}
