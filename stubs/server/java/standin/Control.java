package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's own control paths (/_standin/..., on any host or on 127.0.0.1:PORT), so tests in
 * any Robolectric sandbox read and change the one server's state: ping, heartbeats, log (the
 * requests it served, ?host= to filter), down?target=HOST[/PATH]&on=1|0, tmdb?rate=N&retry=S,
 * reset.
 */
final class Control {
    private Control() {}

    static void handle(Req r) throws Exception {
        switch (r.path) {
            case "/_standin/ping":
                r.text(200, "ok");
                return;
            case "/_standin/heartbeats":
                synchronized (Panel.HEARTBEATS) {
                    r.json(200, new JSONArray(Panel.HEARTBEATS));
                }
                return;
            case "/_standin/log": {
                JSONArray out = new JSONArray();
                synchronized (StandIn.LOG) {
                    for (JSONObject e : StandIn.LOG) {
                        if (r.q("host").isEmpty() || r.q("host").equals(e.optString("host"))) out.put(e);
                    }
                }
                r.json(200, out);
                return;
            }
            case "/_standin/down":
                if (r.q("target").isEmpty()) {
                    r.text(400, "Falta target");
                    return;
                }
                if (r.q("on").equals("0")) StandIn.DOWN.remove(StandIn.lower(r.q("target")));
                else StandIn.DOWN.add(StandIn.lower(r.q("target")));
                r.json(200, new JSONObject().put("down", new JSONArray(StandIn.DOWN)));
                return;
            case "/_standin/tmdb":
                if (!r.q("rate").isEmpty()) Tmdb.limit = Xtream.num(r.q("rate"));
                if (!r.q("retry").isEmpty()) Tmdb.retryAfter = Xtream.num(r.q("retry"));
                r.json(200, new JSONObject().put("rate", Tmdb.limit).put("retry", Tmdb.retryAfter));
                return;
            case "/_standin/reset":
                Panel.HEARTBEATS.clear();
                StandIn.DOWN.clear();
                synchronized (StandIn.LOG) {
                    StandIn.LOG.clear();
                }
                Tmdb.limit = -1;
                Tmdb.retryAfter = -1;
                r.text(200, "ok");
                return;
            default:
                r.text(404, "No encontrado");
        }
    }
}
