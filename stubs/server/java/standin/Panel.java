package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the panel (panel.example): /api/movil/config.php (panel.json with the sha256 of
 * the update APK computed), /api/platforms?v=2 and /api/platforms/summary (the platform
 * dictionary computed from catalog.json and tmdb.json), /api/search/actor (cast names in the
 * data), POST /api/devices/heartbeat (recorded; read through /_standin/heartbeats), the images
 * under /img/ and the intro video under /media/.
 */
final class Panel implements StandIn.Host {
    static final List<JSONObject> HEARTBEATS = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Data data;
    private final Media media;
    private final Tmdb tmdb;
    private long actorSecond;
    private int actorCount;

    Panel(Data data, Media media) {
        this.data = data;
        this.media = media;
        this.tmdb = new Tmdb(data);
    }

    @Override public void handle(Req r) throws Exception {
        switch (r.path) {
            case "/api/movil/config.php": config(r); return;
            case "/api/platforms": platforms(r, false); return;
            case "/api/platforms/summary": platforms(r, true); return;
            case "/api/search/actor": actor(r); return;
            case "/api/devices/heartbeat": heartbeat(r); return;
            case "/media/intro.mp4": media.serve(r, media.intro()); return;
            case "/renovar":
                r.send(200, "text/html; charset=utf-8", StandIn.utf8("<html><body><h1>Renovar</h1>"
                        + "<p>Página de renovación de prueba.</p></body></html>"));
                return;
            default:
                if (r.path.startsWith("/img/")) Images.serve(r);
                else r.text(404, "No encontrado");
        }
    }

    private void config(Req r) throws Exception {
        JSONObject config = new JSONObject(data.panel.toString());
        config.remove("_about");
        JSONObject update = config.optJSONObject("androidUpdate");
        if (update != null) {
            byte[] apk = media.apk(update.optString("apk"));
            if (apk != null) update.put("sha256", Media.sha256(apk)).put("size", apk.length);
        }
        r.json(200, config);
    }

    /** Items keyed "movie:ID" / "series:ID" (the Xtream ids) with what TMDb tells of each, and the logos. */
    private void platforms(Req r, boolean summary) throws Exception {
        JSONObject items = new JSONObject();
        JSONObject logos = new JSONObject();
        long checked = Data.now() - 3_600_000L;
        for (String kind : new String[]{"movie", "series"}) {
            boolean tv = kind.equals("series");
            JSONArray list = data.catalog.optJSONArray(tv ? "series" : "movies");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                JSONObject e = tmdb.match(item, tv);
                JSONObject out = new JSONObject().put("checked", checked);
                if (e == null) {
                    out.put("state", 0).put("region", "EC+US");
                } else {
                    Tmdb.Found f = tmdb.found(e, tv);
                    out.put("state", 1).put("tmdb", e.optInt("id")).put("region", f.region)
                            .put("platforms", new JSONArray(f.platforms)).put("originals", new JSONArray(f.originals));
                    if (!summary) out.put("cast", new JSONArray(f.cast));
                    for (Map.Entry<String, String> l : f.logos.entrySet()) logos.put(l.getKey(), l.getValue());
                }
                items.put(kind + ":" + item.optInt(tv ? "series_id" : "stream_id"), out);
            }
        }
        r.json(200, new JSONObject().put("version", 2).put("updated", Data.now()).put("count", items.length())
                .put("items", items).put("logos", logos));
    }

    private synchronized boolean actorAllowed() {
        long s = Data.now() / 1000L;
        if (s != actorSecond) {
            actorSecond = s;
            actorCount = 0;
        }
        return ++actorCount <= 8;
    }

    /** {"keys": ["movie:ID", "series:ID"...]} of the items whose cast contains the name (no accents, any case). */
    private void actor(Req r) throws Exception {
        if (!actorAllowed()) {
            r.ex.getResponseHeaders().set("Retry-After", "1");
            r.json(429, new JSONObject().put("error", "Demasiadas búsquedas"));
            return;
        }
        String q = Data.fold(r.q("q"));
        String kind = StandIn.lower(r.q("kind"));
        JSONArray keys = new JSONArray();
        if (q.length() >= 3) {
            for (String k : new String[]{"movie", "series"}) {
                boolean wanted = kind.isEmpty() || kind.equals("all") || kind.startsWith(k)
                        || (k.equals("movie") && (kind.equals("movies") || kind.equals("vod")))
                        || (k.equals("series") && kind.equals("tv"));
                if (!wanted) continue;
                boolean tv = k.equals("series");
                JSONArray list = data.catalog.optJSONArray(tv ? "series" : "movies");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    List<String> cast = new ArrayList<>();
                    JSONArray c = item.optJSONArray("cast");
                    for (int j = 0; c != null && j < c.length(); j++) cast.add(c.optString(j));
                    JSONObject e = tmdb.match(item, tv);
                    if (e != null) cast.addAll(tmdb.found(e, tv).cast);
                    for (String name : cast) {
                        if (Data.fold(name).contains(q)) {
                            keys.put(k + ":" + item.optInt(tv ? "series_id" : "stream_id"));
                            break;
                        }
                    }
                }
            }
        }
        r.json(200, new JSONObject().put("keys", keys).put("q", r.q("q")));
    }

    private void heartbeat(Req r) throws Exception {
        if (!r.method.equals("POST")) {
            r.json(405, new JSONObject().put("error", "Solo POST"));
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(r.body(), "UTF-8"));
        } catch (Exception bad) {
            r.json(400, new JSONObject().put("error", "JSON no válido"));
            return;
        }
        if (body.optString("id").isEmpty()) {
            r.json(400, new JSONObject().put("error", "Falta el id"));
            return;
        }
        int seen = 0;
        synchronized (HEARTBEATS) {
            for (JSONObject h : HEARTBEATS) if (h.optString("id").equals(body.optString("id"))) seen++;
            JSONObject rec = new JSONObject(body.toString()).put("receivedAt", Data.now())
                    .put("userAgent", r.header("User-Agent"));
            HEARTBEATS.add(rec);
        }
        r.json(200, new JSONObject().put("ok", true).put("id", body.optString("id")).put("seen", seen + 1));
    }
}
