package standin;

import java.io.File;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-ins' data, read from stubs/data/*.json (see StandIn). */
final class Data {
    final JSONObject accounts, catalog, panel, tmdb, sports;

    private Data(File dir) throws Exception {
        accounts = read(dir, "accounts.json");
        catalog = read(dir, "catalog.json");
        panel = read(dir, "panel.json");
        tmdb = read(dir, "tmdb.json");
        sports = read(dir, "sports.json");
    }

    static Data load() throws Exception {
        return new Data(StandIn.dataDir());
    }

    private static JSONObject read(File dir, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
    }

    /** The account with this user name, or null. */
    JSONObject account(String user) {
        JSONArray list = accounts.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            if (a != null && a.optString("username").equals(user)) return a;
        }
        return null;
    }

    /** The account when the password matches, or null. */
    JSONObject login(String user, String password) {
        JSONObject a = account(user);
        return a != null && a.optString("password").equals(password) ? a : null;
    }

    static boolean active(JSONObject account) {
        return account != null && "Active".equalsIgnoreCase(account.optString("status"))
                && account.optInt("expDays", 1) > 0;
    }

    /** Element of an array whose field equals the value (compared as text), or null. */
    static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString(field).equals(value)) return o;
        }
        return null;
    }

    JSONObject movie(int id) {
        return find(catalog.optJSONArray("movies"), "stream_id", String.valueOf(id));
    }

    JSONObject live(int id) {
        return find(catalog.optJSONArray("live"), "stream_id", String.valueOf(id));
    }

    JSONObject series(int id) {
        return find(catalog.optJSONArray("series"), "series_id", String.valueOf(id));
    }

    /** The episode with this id, with "season" set and "_series" naming its series, or null. */
    JSONObject episode(int id) throws Exception {
        JSONArray all = catalog.optJSONArray("series");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            JSONArray seasons = s.optJSONArray("seasons");
            for (int j = 0; seasons != null && j < seasons.length(); j++) {
                JSONObject season = seasons.getJSONObject(j);
                JSONObject e = find(season.optJSONArray("episodes"), "id", String.valueOf(id));
                if (e != null) {
                    return new JSONObject(e.toString()).put("season", season.optInt("season"))
                            .put("_series", s.optInt("series_id"));
                }
            }
        }
        return null;
    }

    /** Lower case without accents: "José" gives "jose". */
    static String fold(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
