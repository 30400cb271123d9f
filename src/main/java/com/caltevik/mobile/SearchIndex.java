package com.caltevik.mobile;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Search index over a catalog array: builds the folded name, category, year and
 *  id of every item once, and filters by returning only indices (no item copies). */
final class SearchIndex {

    /** Lets each caller veto an item by its index and category. */
    interface Blocker {
        boolean blocked(int idx, String catId);
    }

    final JSONArray source;
    final int size;
    final String[] folded;     // normalized name
    final String[] cats;
    final int[] years;         // year from name/date fields (0 = none)
    final int[] ids;           // stream_id or series_id (0 = none)
    final boolean[] adultName; // name looks like adult content

    private SearchIndex(JSONArray source, String idField) {
        this.source = source;
        this.size = source == null ? 0 : source.length();
        folded = new String[size];
        cats = new String[size];
        years = new int[size];
        ids = new int[size];
        adultName = new boolean[size];
        for (int i = 0; i < size; i++) {
            JSONObject o = source.optJSONObject(i);
            // Non-object entries keep folded null and are skipped by find.
            if (o == null) continue;
            String name = o.optString("name", "");
            folded[i] = TmdbLogic.fold(name);
            cats[i] = o.optString("category_id", "");
            // optInt gives 0 when the field is missing or not numeric, which counts as no id.
            ids[i] = o.optInt(idField);
            years[i] = TmdbLogic.extractYear(name, o.optString("year", ""), o.optString("releaseDate", ""), o.optString("releasedate", ""), o.optString("release_date", ""));
            adultName[i] = adultLabel(name);
        }
    }

    /** kind "series" indexes series_id; any other kind indexes stream_id. */
    static SearchIndex build(JSONArray source, String kind) {
        // kind must not be null.
        return new SearchIndex(source, kind.equals("series") ? "series_id" : "stream_id");
    }

    /** Simple name-based adult-content signal. */
    static boolean adultLabel(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.contains("adult") || lower.contains("adultos") || lower.contains("xxx")
                || lower.contains("porno") || lower.contains("erotic") || lower.contains("+18")
                || lower.contains("18+") || lower.contains("18 a\u00f1os");
    }

    /** Source indices matching the query: live or tab "name" → folded name contains;
     *  tab "year" → exact year (needs a full 19xx/20xx); otherwise → "kind:id" present
     *  in allInfoKeys (actor tab needs at least 3 characters). In loose mode the
     *  category is ignored and at most looseCap results are returned; otherwise
     *  the category must match unless it is empty or "todos". Blocked items are skipped. */
    int[] find(String kind, String tab, String query, String category,
                    boolean loose, int looseCap, Blocker blocker, Set<String> allInfoKeys) {
        String q = query == null ? "" : query.trim();
        // Live items are always searched by name, whatever the tab.
        boolean byName = kind.equals("live") || tab.equals("name");
        boolean byYear = !byName && tab.equals("year");
        boolean byActor = !byName && tab.equals("actor");
        int year = 0;
        if (byYear) {
            if (!q.matches("(19|20)\\d{2}")) return new int[0]; // incomplete year: nothing
            year = Integer.parseInt(q);
        }
        if (byActor && q.length() < 3) return new int[0];      // incomplete actor: nothing
        // The query goes through the same fold as the indexed names, so both sides share one
        // normalization.
        String needle = TmdbLogic.fold(q);
        boolean anyCategory = category == null || category.isEmpty() || category.equals("todos");
        int[] out = new int[256];
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (folded[i] == null) continue;
            // The cap is checked before the category, so loose mode returns at most looseCap
            // indices. A cap of 0 or less returns none.
            if (loose && count >= looseCap) break;
            if (!loose && !anyCategory && !category.equals(cats[i])) continue;
            // An empty query matches every item on the name tab and on tabs other than year and
            // actor. Those two have already returned nothing for it.
            boolean textMatch = q.isEmpty() || (byName ? folded[i].contains(needle)
                    : (byYear ? years[i] == year
                            : allInfoKeys != null && ids[i] > 0 && allInfoKeys.contains(kind + ":" + ids[i])));
            if (textMatch && (blocker == null || !blocker.blocked(i, cats[i]))) {
                if (count == out.length) out = java.util.Arrays.copyOf(out, count * 2);
                out[count++] = i;
            }
        }
        return java.util.Arrays.copyOf(out, count);
    }
}
