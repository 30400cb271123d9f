package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the sports guide (api.example/api/sports_guide.php), the ESPN scoreboard
 * (site.api.espn.com/apis/site/v2/sports/soccer/LEAGUE/scoreboard?dates=YYYYMMDD) and the team
 * photos (api.example/api/ima_jgdrs/ID.png), from sports.json: kick-offs are relative to the
 * request's time, so the state (upcoming, live, final) and the score follow the clock.
 */
final class Sports implements StandIn.Host {
    static final long MATCH_MS = 110L * 60_000L;
    private final Data data;

    Sports(Data data) {
        this.data = data;
    }

    @Override public void handle(Req r) throws Exception {
        if (r.host.equals(StandIn.ESPN)) {
            // Only the soccer scoreboard path is served here; every other ESPN site API path, such
            // as scoreboards for other sports or other endpoints, gets a 404 from this stub,
            // though the public API answers them.
            String[] p = r.path.split("/");
            // /apis/site/v2/sports/soccer/LEAGUE/scoreboard
            if (p.length == 8 && p[5].equals("soccer") && p[7].equals("scoreboard")) {
                r.json(200, scoreboard(p[6], r.q("dates")));
            } else {
                r.json(404, new JSONObject().put("code", 404).put("message", "Not found"));
            }
            return;
        }
        if (r.path.equals("/api/sports_guide.php")) {
            r.json(200, guide());
        } else if (r.path.startsWith("/api/ima_jgdrs/")) {
            String id = r.path.substring("/api/ima_jgdrs/".length()).replace(".png", "");
            if (data.sports.getJSONObject("teams").has(id)) Images.serve(r);
            else r.text(404, "No encontrado");
        } else {
            r.text(404, "No encontrado");
        }
    }

    private long kickoff(JSONObject m, long now) {
        // Whole minutes, so a match keeps its kick-off across requests of the same minute.
        return (now / 60_000L + m.optLong("kickoffMin")) * 60_000L;
    }

    static String state(long kickoff, long now) {
        if (now < kickoff) return "upcoming";
        return now < kickoff + MATCH_MS ? "live" : "final";
    }

    /** Goals scored by the minute the match is at now. */
    private static int[] score(JSONObject m, long kickoff, long now) {
        int minute = (int) ((now - kickoff) / 60_000L);
        int[] s = new int[2];
        JSONArray goals = m.optJSONArray("goals");
        for (int i = 0; goals != null && i < goals.length(); i++) {
            JSONArray g = goals.optJSONArray(i);
            if (g != null && g.optInt(1) <= minute) s["h".equals(g.optString(0)) ? 0 : 1]++;
        }
        return s;
    }

    static String logo(String teamId) {
        return "https://a.espncdn.com/i/teamlogos/soccer/500/" + teamId + ".png";
    }

    static String leagueLogo(String slug) {
        return "https://a.espncdn.com/i/leaguelogos/soccer/500/" + slug + ".png";
    }

    private JSONObject guide() throws Exception {
        long now = Data.now();
        JSONArray matches = new JSONArray();
        JSONObject teams = data.sports.getJSONObject("teams");
        JSONObject leagues = data.sports.getJSONObject("leagues");
        JSONArray all = data.sports.getJSONArray("matches");
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            long ko = kickoff(m, now);
            String state = state(ko, now);
            JSONObject home = teams.getJSONObject(m.getString("home")), away = teams.getJSONObject(m.getString("away"));
            JSONObject league = leagues.getJSONObject(m.getString("league"));
            int[] s = score(m, ko, now);
            JSONArray channels = new JSONArray();
            for (String c : league.optString("channels").split(",")) {
                if (!c.isEmpty()) channels.put(new JSONObject().put("n", c).put("l", "https://img.example/canales/" + Data.fold(c) + ".png"));
            }
            matches.put(new JSONObject().put("league", league.optString("name"))
                    .put("leagueLogo", leagueLogo(m.getString("league")))
                    .put("home", home.optString("short")).put("homeLogo", logo(m.getString("home"))).put("homeId", m.getString("home"))
                    .put("away", away.optString("short")).put("awayLogo", logo(m.getString("away"))).put("awayId", m.getString("away"))
                    .put("time", hhmm.format(new Date(ko))).put("state", state)
                    .put("score", state.equals("upcoming") ? "" : s[0] + " - " + s[1])
                    .put("channels", channels));
        }
        return new JSONObject().put("dateLabel", new SimpleDateFormat("EEE dd MMM", new Locale("es", "EC")).format(new Date(now)))
                .put("source", "guia").put("matches", matches);
    }

    private JSONObject scoreboard(String slug, String dates) throws Exception {
        long now = Data.now();
        JSONObject leagues = data.sports.getJSONObject("leagues");
        JSONObject teams = data.sports.getJSONObject("teams");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray events = new JSONArray();
        JSONArray all = data.sports.getJSONArray("matches");
        for (int i = 0; leagues.has(slug) && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            long ko = kickoff(m, now);
            if (!m.getString("league").equals(slug) || (!dates.isEmpty() && !dates.equals(day.format(new Date(ko))))) continue;
            String state = state(ko, now);
            int[] s = score(m, ko, now);
            JSONArray competitors = new JSONArray();
            for (int side = 0; side < 2; side++) {
                String id = m.getString(side == 0 ? "home" : "away");
                JSONObject t = teams.getJSONObject(id);
                JSONObject c = new JSONObject().put("homeAway", side == 0 ? "home" : "away")
                        .put("team", new JSONObject().put("id", id).put("displayName", t.optString("name"))
                                .put("shortDisplayName", t.optString("short")).put("abbreviation", t.optString("abbr"))
                                .put("logo", logo(id)));
                if (!state.equals("upcoming")) c.put("score", String.valueOf(s[side]));
                competitors.put(c);
            }
            String espnState = state.equals("upcoming") ? "pre" : state.equals("live") ? "in" : "post";
            JSONObject status = new JSONObject().put("type", new JSONObject().put("state", espnState)
                    .put("completed", state.equals("final")));
            // Each event carries only an id, a date, a name and one competition with its
            // competitors and a status of state and completed. The public ESPN scoreboard also
            // gives more fields, such as a short name, the season and a status clock, which this
            // stub leaves out.
            events.put(new JSONObject().put("id", String.valueOf(700000 + i)).put("date", iso.format(new Date(ko)))
                    .put("name", teams.getJSONObject(m.getString("away")).optString("name") + " at "
                            + teams.getJSONObject(m.getString("home")).optString("name"))
                    .put("competitions", new JSONArray().put(new JSONObject().put("date", iso.format(new Date(ko)))
                            .put("competitors", competitors).put("status", status))));
        }
        JSONArray leagueArr = new JSONArray();
        if (leagues.has(slug)) {
            leagueArr.put(new JSONObject().put("slug", slug).put("name", leagues.getJSONObject(slug).optString("name"))
                    .put("logos", new JSONArray().put(new JSONObject().put("href", leagueLogo(slug)))));
        }
        return new JSONObject().put("leagues", leagueArr).put("events", events);
    }
}
