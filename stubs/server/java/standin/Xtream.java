/*
 * Imitates an Xtream-style panel. player_api.php answers account, category, list and info actions
 * from accounts.json and catalog.json. Stream paths check the account again, then either hand the
 * file to Media or, for a live m3u8, write a one-entry playlist. Dates are counted from the
 * current clock plus day offsets in the data, so each run sees fresh expiry and added times.
 */
package standin;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Xtream-style servers named in the panel's apiBases (tv.example:8080):
 * player_api.php (account and lists, checked against accounts.json, lists from catalog.json)
 * and the stream files /live|movie|series/USER/PASS/ID.EXT with HEAD and Range.
 */
final class Xtream implements StandIn.Host {
    static final String IMG = "https://img.example/";
    private final Data data;
    private final Media media;

    Xtream(Data data, Media media) {
        this.data = data;
        this.media = media;
    }

    @Override public void handle(Req r) throws Exception {
        if (r.path.equals("/player_api.php")) {
            api(r);
            return;
        }
        String[] parts = r.path.split("/");
        if (parts.length == 5 && (parts[1].equals("live") || parts[1].equals("movie") || parts[1].equals("series"))) {
            stream(r, parts[1], parts[2], parts[3], parts[4]);
            return;
        }
        r.text(404, "No encontrado");
    }

    private void api(Req r) throws Exception {
        JSONObject account = data.login(r.q("username"), r.q("password"));
        String action = r.q("action");
        if (action.isEmpty()) {
            if (account == null) {
                r.json(200, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            } else {
                r.json(200, new JSONObject().put("user_info", userInfo(account)).put("server_info", serverInfo(r)));
            }
            return;
        }
        if (!Data.active(account)) {
            r.json(401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            return;
        }
        String category = r.q("category_id");
        switch (action) {
            case "get_live_categories": r.json(200, categories("live_categories")); return;
            case "get_vod_categories": r.json(200, categories("vod_categories")); return;
            case "get_series_categories": r.json(200, categories("series_categories")); return;
            case "get_live_streams": r.json(200, liveStreams(category)); return;
            case "get_vod_streams": r.json(200, vodStreams(category)); return;
            case "get_series": r.json(200, seriesList(category)); return;
            case "get_vod_info": vodInfo(r); return;
            case "get_series_info": seriesInfo(r); return;
            default: r.json(400, new JSONObject().put("error", "Acción desconocida: " + action));
        }
    }

    static JSONObject userInfo(JSONObject a) throws Exception {
        // exp_date and created_at are the current time plus expDays and createdDays, not stored
        // instants. With expDays 30, for example, the expiry is now plus 2592000 seconds.
        long now = Data.now() / 1000L;
        return new JSONObject()
                .put("username", a.optString("username"))
                .put("password", a.optString("password"))
                .put("message", "Bienvenido al servidor de prueba")
                .put("auth", 1)
                .put("status", a.optString("status"))
                .put("exp_date", String.valueOf(now + a.optLong("expDays") * 86400L))
                .put("is_trial", String.valueOf(a.optInt("isTrial")))
                .put("active_cons", String.valueOf(a.optInt("activeCons")))
                .put("created_at", String.valueOf(now + a.optLong("createdDays") * 86400L))
                .put("max_connections", String.valueOf(a.optInt("maxConnections")))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
    }

    private JSONObject serverInfo(Req r) throws Exception {
        JSONObject s = Data.find(data.accounts.optJSONArray("servers"), "host", r.host);
        long now = Data.now();
        // https_port, rtmp_port and server_protocol are fixed values, not a server's settings.
        return new JSONObject()
                .put("url", r.host)
                .put("port", String.valueOf(r.port > 0 ? r.port : 80))
                .put("https_port", "443")
                .put("server_protocol", "http")
                .put("rtmp_port", "8880")
                .put("timezone", s == null ? "UTC" : s.optString("timezone", "UTC"))
                .put("timestamp_now", now / 1000L)
                .put("time_now", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(now)));
    }

    private JSONArray categories(String key) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = data.catalog.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            out.put(new JSONObject().put("category_id", c.optString("category_id"))
                    .put("category_name", c.optString("category_name")).put("parent_id", 0));
        }
        return out;
    }

    /** Adult by its category's name, as the app's own adult words tell. */
    boolean adult(String categoriesKey, String categoryId) {
        JSONObject c = Data.find(data.catalog.optJSONArray(categoriesKey), "category_id", categoryId);
        String n = Data.fold(c == null ? "" : c.optString("category_name"));
        return n.contains("adult") || n.contains("xxx") || n.contains("+18") || n.contains("porno");
    }

    static String added(JSONObject item) {
        return String.valueOf(Data.now() / 1000L + item.optLong("addedDays") * 86400L);
    }

    private JSONArray liveStreams(String category) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = data.catalog.optJSONArray("live");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (!category.isEmpty() && !category.equals(c.optString("category_id"))) continue;
            int id = c.optInt("stream_id");
            out.put(new JSONObject().put("num", out.length() + 1).put("name", c.optString("name"))
                    .put("stream_type", "live").put("stream_id", id)
                    .put("stream_icon", IMG + "live/" + id + ".png")
                    .put("epg_channel_id", c.optString("epg"))
                    .put("added", added(c))
                    .put("is_adult", adult("live_categories", c.optString("category_id")) ? "1" : "0")
                    .put("category_id", c.optString("category_id"))
                    .put("custom_sid", "").put("tv_archive", 0).put("direct_source", "")
                    .put("tv_archive_duration", 0));
        }
        return out;
    }

    private JSONArray vodStreams(String category) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = data.catalog.optJSONArray("movies");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            if (!category.isEmpty() && !category.equals(m.optString("category_id"))) continue;
            int id = m.optInt("stream_id");
            out.put(new JSONObject().put("num", out.length() + 1).put("name", m.optString("name"))
                    .put("stream_type", "movie").put("stream_id", id)
                    .put("stream_icon", IMG + "movie/" + id + ".png")
                    .put("rating", m.optString("rating"))
                    .put("rating_5based", Math.round(m.optDouble("rating", 0) * 5.0) / 10.0)
                    .put("added", added(m))
                    .put("is_adult", adult("vod_categories", m.optString("category_id")) ? "1" : "0")
                    .put("category_id", m.optString("category_id"))
                    .put("container_extension", m.optString("ext", "mp4"))
                    .put("tmdb", m.optInt("tmdb") > 0 ? String.valueOf(m.optInt("tmdb")) : "")
                    .put("year", m.optString("year"))
                    .put("custom_sid", "").put("direct_source", ""));
        }
        return out;
    }

    private JSONObject seriesItem(JSONObject s, int num) throws Exception {
        int id = s.optInt("series_id");
        // youtube_trailer is always empty and episode_run_time is always 45, whatever the series
        // data holds.
        return new JSONObject().put("num", num).put("name", s.optString("name")).put("series_id", id)
                .put("cover", IMG + "series/" + id + ".png")
                .put("plot", s.optString("plot"))
                .put("cast", String.join(", ", strings(s.optJSONArray("cast"))))
                .put("director", s.optString("director"))
                .put("genre", s.optString("genre"))
                .put("releaseDate", s.optString("releaseDate"))
                .put("last_modified", added(s))
                .put("rating", s.optString("rating"))
                .put("rating_5based", Math.round(s.optDouble("rating", 0) * 5.0) / 10.0)
                .put("backdrop_path", new JSONArray().put(IMG + "backdrop/series-" + id + ".png"))
                .put("youtube_trailer", "")
                .put("episode_run_time", "45")
                .put("category_id", s.optString("category_id"))
                .put("tmdb", s.optInt("tmdb") > 0 ? String.valueOf(s.optInt("tmdb")) : "")
                .put("year", s.optString("year"));
    }

    private JSONArray seriesList(String category) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = data.catalog.optJSONArray("series");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            if (!category.isEmpty() && !category.equals(s.optString("category_id"))) continue;
            out.put(seriesItem(s, out.length() + 1));
        }
        return out;
    }

    static String[] strings(JSONArray a) {
        String[] out = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out;
    }

    static String clock(int seconds) {
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private void vodInfo(Req r) throws Exception {
        JSONObject m = data.movie(num(r.q("vod_id")));
        if (m == null) {
            r.json(404, new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray()));
            return;
        }
        int id = m.optInt("stream_id");
        int secs = m.optInt("durationSecs");
        JSONObject info = new JSONObject()
                .put("name", m.optString("name"))
                .put("o_name", m.optString("name"))
                .put("cover_big", IMG + "movie/" + id + ".png")
                .put("movie_image", IMG + "movie/" + id + ".png")
                .put("backdrop_path", new JSONArray().put(IMG + "backdrop/movie-" + id + ".png"))
                .put("plot", m.optString("plot"))
                .put("description", m.optString("plot"))
                .put("cast", String.join(", ", strings(m.optJSONArray("cast"))))
                .put("actors", String.join(", ", strings(m.optJSONArray("cast"))))
                .put("director", m.optString("director"))
                .put("genre", m.optString("genre"))
                .put("releasedate", m.optString("releaseDate"))
                .put("releaseDate", m.optString("releaseDate"))
                .put("duration_secs", secs)
                .put("duration", clock(secs))
                .put("rating", m.optString("rating"))
                .put("tmdb_id", m.optInt("tmdb") > 0 ? String.valueOf(m.optInt("tmdb")) : "")
                .put("youtube_trailer", "")
                .put("audio", new JSONObject().put("tracks", m.optJSONArray("audio")))
                .put("subtitles", m.optJSONArray("spu"));
        JSONObject movieData = new JSONObject().put("stream_id", id).put("name", m.optString("name"))
                .put("added", added(m)).put("category_id", m.optString("category_id"))
                .put("container_extension", m.optString("ext", "mp4")).put("custom_sid", "").put("direct_source", "");
        r.json(200, new JSONObject().put("info", info).put("movie_data", movieData));
    }

    private void seriesInfo(Req r) throws Exception {
        JSONObject s = data.series(num(r.q("series_id")));
        if (s == null) {
            r.json(404, new JSONObject().put("seasons", new JSONArray()).put("info", new JSONArray()).put("episodes", new JSONArray()));
            return;
        }
        int sid = s.optInt("series_id");
        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONArray list = s.optJSONArray("seasons");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject season = list.getJSONObject(i);
            int n = season.optInt("season");
            JSONArray eps = season.optJSONArray("episodes");
            JSONArray out = new JSONArray();
            for (int j = 0; eps != null && j < eps.length(); j++) {
                JSONObject e = eps.getJSONObject(j);
                int id = e.optInt("id");
                int secs = e.optInt("durationSecs");
                String ext = e.optString("ext", "mp4");
                // The episode plot is built from the season, the episode's position and the
                // titles. releasedate and rating are the series' values, not per episode.
                JSONObject info = new JSONObject()
                        .put("movie_image", IMG + "episode/" + id + ".png")
                        .put("plot", "Temporada " + n + ", episodio " + (j + 1) + " de " + s.optString("name") + ": " + e.optString("title") + ".")
                        .put("duration_secs", secs)
                        .put("duration", clock(secs))
                        .put("releasedate", s.optString("releaseDate"))
                        .put("rating", s.optString("rating"))
                        .put("container_extension", ext);
                out.put(new JSONObject().put("id", String.valueOf(id)).put("episode_num", j + 1)
                        .put("title", s.optString("name") + " - T" + n + "E" + (j + 1) + " - " + e.optString("title"))
                        .put("container_extension", ext).put("info", info)
                        .put("custom_sid", "").put("added", added(s)).put("season", n).put("direct_source", ""));
            }
            episodes.put(String.valueOf(n), out);
            seasons.put(new JSONObject().put("season_number", n).put("name", "Temporada " + n)
                    .put("episode_count", String.valueOf(out.length()))
                    .put("cover", IMG + "series/" + sid + ".png").put("air_date", s.optString("releaseDate")));
        }
        JSONObject info = seriesItem(s, 1);
        info.remove("num");
        r.json(200, new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes));
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private void stream(Req r, String kind, String user, String pass, String file) throws Exception {
        if (!Data.active(data.login(user, pass))) {
            r.text(401, "Credenciales no válidas");
            return;
        }
        int dot = file.lastIndexOf('.');
        int id = num(dot < 0 ? file : file.substring(0, dot));
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        JSONObject item;
        String expected;
        if (kind.equals("live")) {
            item = data.live(id);
            expected = ext.equals("m3u8") ? "m3u8" : "ts";
            // A channel marked broken answers 404 for both its .ts and its .m3u8 paths.
            if (item != null && item.optBoolean("broken")) item = null;
        } else if (kind.equals("movie")) {
            item = data.movie(id);
            expected = item == null ? "" : item.optString("ext", "mp4");
        } else {
            item = data.episode(id);
            expected = item == null ? "" : item.optString("ext", "mp4");
        }
        if (item == null || !expected.equals(ext)) {
            r.text(404, "No encontrado");
            return;
        }
        if (ext.equals("m3u8")) {
            String ts = "http://" + r.host + (r.port > 0 ? ":" + r.port : "") + "/live/" + URLEncoder.encode(user, "UTF-8") + "/" + URLEncoder.encode(pass, "UTF-8") + "/" + id + ".ts";
            // The playlist holds a single 10-second entry pointing at the same channel's .ts file.
            // Its media sequence is the clock in 10-second steps, so now = 123456 ms gives 12.
            long seq = Data.now() / 10000L;
            r.send(200, "application/vnd.apple.mpegurl", StandIn.utf8("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-MEDIA-SEQUENCE:" + seq + "\n#EXTINF:10.0,\n" + ts + "\n"));
            return;
        }
        media.serve(r, media.file(kind, id, ext, item));
    }
}
