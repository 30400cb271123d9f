/*
 * Answers only a few TMDb v3 routes: movie and TV details, and movie and TV search. The answers
 * come from the entries in tmdb.json, and the key is checked before the request is counted against
 * a per-second limit. Any other path gets a 404 body. Texts, ids and image paths are made up from
 * those entries rather than taken from TMDb's own data.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the TMDb API (api.themoviedb.org/3): /movie/ID and /tv/ID (with
 * append_to_response=watch/providers,credits), /search/movie and /search/tv, from tmdb.json.
 * The key (api_key or a Bearer header) must be the panel's: 401 otherwise. More than
 * {@link #limit} requests within one second answer 429 with Retry-After.
 */
final class Tmdb implements StandIn.Host {
    static final String IMAGES = "https://image.tmdb.org/t/p/";
    private final Data data;
    static volatile int limit = -1, retryAfter = -1;
    private static long second;
    private static int count;

    Tmdb(Data data) {
        this.data = data;
    }

    int limit() {
        return limit > 0 ? limit : data.tmdb.optInt("ratePerSecond", 40);
    }

    int retryAfter() {
        return retryAfter > 0 ? retryAfter : data.tmdb.optInt("retryAfter", 1);
    }

    /** Counts this request in the current second and returns the count. */
    private static synchronized int countNow() {
        long s = Data.now() / 1000L;
        if (s != second) {
            second = s;
            count = 0;
        }
        return ++count;
    }

    @Override public void handle(Req r) throws Exception {
        String key = r.q("api_key");
        String bearer = r.header("Authorization");
        // One key is compared for both the api_key and Bearer forms, whereas TMDb issues a
        // separate read access token for Bearer use. When an api_key parameter is present, the
        // header is ignored.
        if (key.isEmpty() && bearer.startsWith("Bearer ")) key = bearer.substring(7).trim();
        if (!key.equals(data.tmdb.optString("key"))) {
            r.json(401, new JSONObject().put("success", false).put("status_code", 7)
                    .put("status_message", "Invalid API key: You must be granted a valid key."));
            return;
        }
        int n = countNow();
        if (n > limit()) {
            r.ex.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter()));
            r.json(429, new JSONObject().put("success", false).put("status_code", 25)
                    .put("status_message", "Your request count (" + n + ") is over the allowed limit of (" + limit() + ")."));
            return;
        }
        String[] parts = r.path.split("/");
        if (parts.length == 4 && parts[1].equals("3") && (parts[2].equals("movie") || parts[2].equals("tv"))) {
            boolean tv = parts[2].equals("tv");
            JSONObject e = entry(tv, Xtream.num(parts[3]));
            if (e == null) {
                notFound(r);
                return;
            }
            r.json(200, detail(e, tv, r.q("append_to_response")));
            return;
        }
        if (parts.length == 4 && parts[1].equals("3") && parts[2].equals("search")
                && (parts[3].equals("movie") || parts[3].equals("tv"))) {
            boolean tv = parts[3].equals("tv");
            String year = r.q(tv ? "first_air_date_year" : "year");
            if (year.isEmpty() && !tv) year = r.q("primary_release_year");
            JSONArray results = search(tv, r.q("query"), year);
            // Every match comes back in a single page, however many there are, whereas TMDb splits
            // results into pages of 20.
            r.json(200, new JSONObject().put("page", 1).put("results", results)
                    .put("total_pages", 1).put("total_results", results.length()));
            return;
        }
        notFound(r);
    }

    private static void notFound(Req r) throws Exception {
        r.json(404, new JSONObject().put("success", false).put("status_code", 34)
                .put("status_message", "The resource you requested could not be found."));
    }

    JSONObject entry(boolean tv, int id) {
        return Data.find(data.tmdb.optJSONArray(tv ? "tv" : "movies"), "id", String.valueOf(id));
    }

    private JSONObject detail(JSONObject e, boolean tv, String append) throws Exception {
        int id = e.optInt("id");
        // The poster path and the overview text are synthetic. Genres, runtime and other detail
        // fields that TMDb returns are left out.
        JSONObject out = new JSONObject().put("id", id).put("adult", false)
                .put("poster_path", "/" + (tv ? "t" : "m") + id + ".png")
                .put("overview", "Ficha de prueba de " + e.optString(tv ? "name" : "title") + ".");
        JSONArray studios = new JSONArray();
        JSONArray names = e.optJSONArray(tv ? "networks" : "companies");
        for (int i = 0; names != null && i < names.length(); i++) {
            studios.put(new JSONObject().put("id", Math.abs(names.optString(i).hashCode() % 100000))
                    .put("name", names.optString(i)).put("logo_path", JSONObject.NULL).put("origin_country", "EC"));
        }
        if (tv) {
            out.put("name", e.optString("name")).put("original_name", e.optString("original_name"))
                    .put("first_air_date", e.optString("first_air_date")).put("networks", studios);
        } else {
            out.put("title", e.optString("title")).put("original_title", e.optString("original_title"))
                    .put("release_date", e.optString("release_date")).put("production_companies", studios);
        }
        List<String> parts = java.util.Arrays.asList(append.split(","));
        if (parts.contains("watch/providers")) out.put("watch/providers", new JSONObject().put("results", providers(e, tv)));
        if (parts.contains("credits")) {
            JSONArray cast = new JSONArray();
            JSONArray c = e.optJSONArray("cast");
            for (int i = 0; c != null && i < c.length(); i++) {
                // Cast ids come from a hash of the name, and characters are numbered placeholders.
                // Crew is always an empty list, unlike TMDb's.
                cast.put(new JSONObject().put("id", 500000 + Math.abs(c.optString(i).hashCode() % 100000))
                        .put("name", c.optString(i)).put("character", "Personaje " + (i + 1)).put("order", i));
            }
            out.put("credits", new JSONObject().put("cast", cast).put("crew", new JSONArray()));
        }
        return out;
    }

    /** results: {COUNTRY: {link, flatrate|free|ads|rent|buy: [{provider_id, provider_name, logo_path, display_priority}]}}. */
    private JSONObject providers(JSONObject e, boolean tv) throws Exception {
        JSONObject out = new JSONObject();
        JSONObject byCountry = e.optJSONObject("providers");
        if (byCountry == null) return out;
        for (Iterator<String> it = byCountry.keys(); it.hasNext(); ) {
            String country = it.next();
            JSONObject buckets = byCountry.getJSONObject(country);
            JSONObject c = new JSONObject().put("link", "https://www.themoviedb.org/" + (tv ? "tv/" : "movie/")
                    + e.optInt("id") + "/watch?locale=" + country);
            for (Iterator<String> b = buckets.keys(); b.hasNext(); ) {
                String bucket = b.next();
                JSONArray ids = buckets.getJSONArray(bucket);
                JSONArray list = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject p = data.tmdb.getJSONObject("providers").optJSONObject(ids.optString(i));
                    if (p == null) continue;
                    list.put(new JSONObject().put("provider_id", ids.getInt(i)).put("provider_name", p.optString("name"))
                            .put("logo_path", p.optString("logo")).put("display_priority", i));
                }
                c.put(bucket, list);
            }
            out.put(country, c);
        }
        return out;
    }

    private JSONArray search(boolean tv, String query, String year) throws Exception {
        JSONArray out = new JSONArray();
        String[] words = Data.fold(query).split("[^a-z0-9]+");
        JSONArray all = data.tmdb.optJSONArray(tv ? "tv" : "movies");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            String title = e.optString(tv ? "name" : "title"), original = e.optString(tv ? "original_name" : "original_title");
            String date = e.optString(tv ? "first_air_date" : "release_date");
            String hay = Data.fold(title + " " + original);
            boolean all3 = words.length > 0;
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) all3 = false;
            if (!all3 || (!year.isEmpty() && !date.startsWith(year))) continue;
            JSONObject o = new JSONObject().put("id", e.optInt("id")).put("adult", false)
                    .put("overview", "Ficha de prueba de " + title + ".")
                    .put("poster_path", "/" + (tv ? "t" : "m") + e.optInt("id") + ".png")
                    .put("genre_ids", new JSONArray()).put("popularity", 10.0 + i);
            if (tv) o.put("name", title).put("original_name", original).put("first_air_date", date);
            else o.put("title", title).put("original_title", original).put("release_date", date);
            out.put(o);
        }
        return out;
    }

    /** What the app's TMDb reading makes of an entry: region EC, else US, else "EC+US". */
    static final class Found {
        String region = "EC+US";
        final List<String> platforms = new ArrayList<>(), originals = new ArrayList<>();
        final Map<String, String> logos = new LinkedHashMap<>();
        final List<String> cast = new ArrayList<>();
    }

    Found found(JSONObject e, boolean tv) throws Exception {
        Found f = new Found();
        JSONObject byCountry = e.optJSONObject("providers");
        JSONObject country = null;
        for (String c : new String[]{"EC", "US"}) {
            JSONObject b = byCountry == null ? null : byCountry.optJSONObject(c);
            if (country == null && b != null && (b.has("flatrate") || b.has("free") || b.has("ads"))) {
                country = b;
                f.region = c;
            }
        }
        if (country == null) return f;
        JSONObject providers = data.tmdb.getJSONObject("providers");
        JSONArray studios = e.optJSONArray(tv ? "networks" : "companies");
        for (String bucket : new String[]{"flatrate", "free", "ads"}) {
            JSONArray ids = country.optJSONArray(bucket);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject p = providers.optJSONObject(ids.optString(i));
                if (p == null || f.platforms.contains(p.optString("canonical"))) continue;
                String name = p.optString("canonical");
                f.platforms.add(name);
                f.logos.put(name, IMAGES + "w92" + p.optString("logo"));
                JSONArray own = p.optJSONArray("studios");
                for (int s = 0; studios != null && s < studios.length(); s++) {
                    for (int o = 0; own != null && o < own.length(); o++) {
                        if (Data.fold(studios.optString(s)).contains(Data.fold(own.optString(o))) && !f.originals.contains(name)) {
                            f.originals.add(name);
                        }
                    }
                }
            }
        }
        JSONArray cast = e.optJSONArray("cast");
        for (int i = 0; cast != null && i < cast.length() && i < 15; i++) f.cast.add(cast.optString(i));
        return f;
    }

    /** The TMDb entry for a catalog item: its tmdb id, else a title (and year) match. */
    JSONObject match(JSONObject item, boolean tv) throws Exception {
        int id = item.optInt("tmdb");
        if (id > 0) return entry(tv, id);
        String name = item.optString("name");
        String year = item.optString("year");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((\\d{4})\\)").matcher(name);
        if (year.isEmpty() && m.find()) year = m.group(1);
        String title = name.replaceAll("\\(\\d{4}\\)", "").trim();
        JSONArray found = search(tv, title, year);
        return found.length() == 1 ? entry(tv, found.getJSONObject(0).optInt("id")) : null;
    }
}
