package com.caltevik.mobile;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lógica PURA de posters: limpieza de títulos, detección de año, orden por
 * recencia y emparejamiento por nombre y año. Sin Android y sin red: todo
 * recibe datos y devuelve decisiones.
 */
final class TmdbLogic {

    private TmdbLogic() {
    }

    /** Año entre paréntesis o corchetes: "Dune (2021)" / "Dune [2021]". */
    private static final Pattern YEAR_PARENS = Pattern.compile(
            "[\\(\\[]\\s*((?:19|20)\\d{2})\\s*[\\)\\]]");

    /** Etiquetas de calidad y coletillas frecuentes en nombres IPTV. */
    private static final Pattern TAGS = Pattern.compile(
            "(?i)\\b(4k|uhd|fhd|hdr|1080p|720p|latino|castellano|subtitulado)\\b");

    /** Marcas diacríticas sueltas (tras descomponer a NFD). */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /** Cualquier año sin paréntesis proveniente de las fuentes del ítem. */
    private static final Pattern YEAR_ANY = Pattern.compile("(?:19|20)\\d{2}");

    /**
     * Título limpio para buscar en TMDb. Quita el año entre paréntesis o
     * corchetes, cualquier texto entre corchetes, etiquetas de calidad y
     * prefijos de idioma tipo "EN - ".
     */
    static String cleanTitle(String raw) {
        if (raw == null) {
            raw = "";
        }
        // Step order matters. The year in brackets goes first, then any other bracket text, tags
        // and the language prefix. Example: "EN - Dune (2021) [4K]" becomes "Dune".
        String t = YEAR_PARENS.matcher(raw).replaceAll("");
        // [TAG] de IPTV problemáticos (también año entre corchetes).
        t = t.replaceAll("\\[[^\\]]*\\]", "");
        // TAGS has word boundaries, so only whole words go: "4K Dune" loses "4K", but a word that
        // only contains a tag stays.
        t = TAGS.matcher(t).replaceAll("");
        // Prefijo de idioma/país: 2-3 letras + separador al inicio.
        t = t.replaceAll("^\\s*[A-Za-z]{2,3}\\s*[-|:]\\s+", "");
        // Colapsa espacios múltiples + trim.
        t = t.replaceAll("\\s+", " ").trim();
        // The result can be empty, for example for a null input or a title made only of tags and a
        // year.
        return t;
    }

    /**
     * Año detectado en el título original (el último entre paréntesis o
     * corchetes) o, si no hay, el primero encontrado en los campos del ítem; o 0.
     */
    static int extractYear(String rawTitle, String... fields) {
        if (rawTitle != null) {
            // The last year in brackets wins: "Title (1982) (2017)" gives 2017. Only 1900 to 2099
            // is recognised.
            Matcher parens = YEAR_PARENS.matcher(rawTitle);
            int last = 0;
            while (parens.find()) {
                last = Integer.parseInt(parens.group(1));
            }
            if (last > 0) {
                return last;
            }
        }
        if (fields != null) {
            for (String field : fields) {
                if (field == null) {
                    continue;
                }
                // Fields are scanned in the order given, and the first one with a match wins.
                // YEAR_ANY has no word boundaries, so it also matches inside longer digit runs.
                Matcher any = YEAR_ANY.matcher(field);
                if (any.find()) {
                    return Integer.parseInt(any.group());
                }
            }
        }
        return 0;
    }

    /**
     * Marca de "novedad" de un ítem: para películas, {@code added} (o
     * {@code last_modified} si falta); para series, {@code last_modified} (o
     * {@code added} si falta).
     */
    static long recency(JSONObject item) {
        // Missing or non-numeric values parse to 0, and 0 means unknown, so the other field is
        // used instead.
        long added = num(item.optString("added", "0"));
        long modified = num(item.optString("last_modified", "0"));
        // Only the presence of the "series_id" key decides the type; its value is never read.
        boolean isSeries = item.has("series_id");
        return isSeries ? (modified > 0 ? modified : added) : (added > 0 ? added : modified);
    }

    /**
     * Any parse failure gives 0, including empty text, decimals or overflow.
     */
    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Minúsculas sin tildes (una sola pasada NFD), para comparar nombres. */
    static String fold(String s) {
        if (s == null) {
            return "";
        }
        // Rápido para ASCII puro (la mayoría de títulos): sin Normalizer.
        boolean ascii = true;
        // Pure ASCII has no combining marks, so NFD would change nothing. Locale.ROOT keeps
        // lowercasing independent of the device language.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            return s.toLowerCase(Locale.ROOT);
        }
        // NFD splits "é" into "e" plus a mark, and the mark is then removed. Letters with no
        // decomposition stay as they are.
        return MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /** Alfanumérico minúscula, sin tildes, para comparar tokens. */
    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String d = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        // Every run of characters outside a-z and 0-9 becomes one space. "Spider-Man: No Way"
        // becomes "spider man no way", and a title written only in non-Latin script becomes "".
        return d.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Similitud por tokens (Jaccard) entre dos nombres normalizados. */
    static double similarity(String a, String b) {
        Set<String> ta = new HashSet<>();
        Set<String> tb = new HashSet<>();
        for (String tok : normalize(a).split(" ")) {
            if (!tok.isEmpty()) {
                ta.add(tok);
            }
        }
        for (String tok : normalize(b).split(" ")) {
            if (!tok.isEmpty()) {
                tb.add(tok);
            }
        }
        // An empty token set on either side scores 0, which also avoids dividing by zero.
        if (ta.isEmpty() || tb.isEmpty()) {
            return 0d;
        }
        int inter = 0;
        for (String tok : ta) {
            if (tb.contains(tok)) {
                inter++;
            }
        }
        // Repeated tokens count once. "the dark knight" against "dark knight rises" shares 2
        // tokens out of a union of 4, giving 0.5.
        return (double) inter / (ta.size() + tb.size() - inter);
    }

    private static int yearOf(String date) {
        // Reads the first four characters of a date such as "2021-10-22". Short or malformed dates
        // give 0, which means unknown.
        if (date == null || date.length() < 4) {
            return 0;
        }
        try {
            return Integer.parseInt(date.substring(0, 4));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Elige el resultado correcto de los primeros cinco de {@code /search}, o 0.
     *
     * Puntaje: título normalizado idéntico con año ±1 (más uno si el año es
     * exacto); título idéntico con año fuera de rango; similitud ≥0.6 con año
     * conocido y ±1; similitud ≥0.5 si hay un solo resultado y el año encaja.
     * Gana el primer resultado con el puntaje más alto.
     */
    static int pickResult(JSONArray results, String rawTitle, int year, boolean isMovie) {
        if (results == null || results.length() == 0) {
            return 0;
        }
        String q = normalize(rawTitle);
        int best = 0;
        double bestScore = 0;
        // Only the first five results are looked at.
        for (int i = 0; i < Math.min(5, results.length()); i++) {
            JSONObject m = results.optJSONObject(i);
            // Results without a positive id are skipped, since 0 is the "no match" return value.
            if (m == null || m.optInt("id") <= 0) {
                continue;
            }
            String title = m.optString(isMovie ? "title" : "name", "");
            String orig = m.optString(isMovie ? "original_title" : "original_name", "");
            int y = yearOf(m.optString(isMovie ? "release_date" : "first_air_date", ""));

            boolean tNorm = normalize(title).equals(q);
            boolean oNorm = normalize(orig).equals(q);
            boolean cNorm = tNorm || oNorm;
            // An unknown year on either side counts as a match. For year 2021, release years 2020
            // to 2022 pass and 2019 does not.
            boolean yearOk = (year <= 0 || y <= 0) || Math.abs(y - year) <= 1;
            // Uses the better of the localised title and the original title.
            double sim = Math.max(similarity(title, rawTitle), similarity(orig, rawTitle));

            double score = 0;
            if (cNorm && yearOk) {
                // Same title with the exact year scores 4, and with a year one off scores 3.
                score = 3 + ((year > 0 && y == year) ? 1 : 0);
            } else if (cNorm) {
                score = 1.5;
            } else if (sim >= 0.60 && year > 0 && yearOk) {
                // Coincidencia parcial por tokens: exige año conocido.
                score = 2.0;
            } else if (sim >= 0.5 && results.length() == 1 && yearOk) {
                // Con un solo candidato basta algo menos de parecido.
                score = 1.0;
            }
            if (score <= 0) {
                continue;
            }

            // The strict comparison keeps the earliest result on a tie, so TMDb's ranking decides.
            if (score > bestScore) {
                bestScore = score;
                best = m.optInt("id");
            }
        }
        return best;
    }

    /** ¿Tiene algún proveedor por suscripción, gratis o con anuncios? */
    private static boolean hasAny(JSONObject countryObj) {
        if (countryObj == null) {
            return false;
        }
        // Only these three buckets count; rent and buy entries alone give false.
        String[] kinds = {"flatrate", "free", "ads"};
        for (String kind : kinds) {
            JSONArray arr = countryObj.optJSONArray(kind);
            if (arr != null && arr.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Resultado de destilar un /movie|/tv?append_to_response=watch/providers,credits. */
    static final class Parsed {
        /** IDs canónicos de plataformas, en el orden de TMDb (vacío = sin disponibilidad). */
        String[] platforms = new String[0];
        /** IDs canónicos ORIGINALES, en el mismo formato. */
        String[] originals = new String[0];
        /** País que ganó la región: "EC", "US" o "EC+US" (ninguno). */
        String region = "";
        /** id canónico → logo_path de TMDb (para dibujar los chips). */
        final LinkedHashMap<String, String> logos = new LinkedHashMap<>();
        /** Nombres del reparto principal (hasta 15). */
        String[] cast = new String[0];
    }

    /**
     * Destila la respuesta de TMDb (dos appends, una llamada) al formato interno:
     * IDs canónicos de plataformas, marcas de original, reparto y el país que
     * ganó la región (Ecuador, con respaldo EE. UU.). Sin región no se lee el
     * reparto.
     */
    static Parsed parse(JSONObject root, boolean isSeries) {
        Parsed out = new Parsed();
        if (root == null) {
            return out;
        }

        JSONObject provider = root.optJSONObject("watch/providers");
        JSONObject results = provider == null ? null : provider.optJSONObject("results");
        JSONObject country = null;
        if (results != null) {
            // EC wins whenever it has any provider, and US is used only when EC has none.
            if (hasAny(results.optJSONObject("EC"))) {
                country = results.optJSONObject("EC");
                out.region = "EC";
            } else if (hasAny(results.optJSONObject("US"))) {
                country = results.optJSONObject("US");
                out.region = "US";
            }
        }
        if (country == null) {
            // "EC+US" means neither country had providers. Platforms, originals and cast stay
            // empty.
            out.region = "EC+US";
            return out;
        } else {
            ArrayList<String> ids = new ArrayList<>();
            String[] buckets = {"flatrate", "free", "ads"};
            for (String bucket : buckets) {
                JSONArray arr = country.optJSONArray(bucket);
                if (arr == null) {
                    continue;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    if (p == null) {
                        continue;
                    }
                    String id = Platforms.canonical(
                            p.optInt("provider_id"), p.optString("provider_name", ""));
                    // A null id is dropped. Ids already seen are skipped, so order follows first
                    // appearance: flatrate, then free, then ads.
                    if (id == null || ids.contains(id)) {
                        continue;
                    }
                    ids.add(id);
                    String logo = p.optString("logo_path", "");
                    if (!logo.isEmpty() && !out.logos.containsKey(id)) {
                        out.logos.put(id, logo);
                    }
                }
            }
            out.platforms = ids.toArray(new String[0]);

            // Originales ENTRE las plataformas encontradas: la cadena o
            // productora debe corresponder a la plataforma.
            ArrayList<String> originals = new ArrayList<>();
            // Series are matched against "networks" and movies against "production_companies".
            JSONArray studios = root.optJSONArray(isSeries ? "networks" : "production_companies");
            // Originals are always a subset of platforms, kept in platform order.
            for (String id : ids) {
                boolean isOriginal = false;
                if (studios != null) {
                    for (int i = 0; i < studios.length() && !isOriginal; i++) {
                        JSONObject s = studios.optJSONObject(i);
                        if (s != null
                                && Platforms.isOriginalName(id, s.optString("name", ""), isSeries)) {
                            isOriginal = true;
                        }
                    }
                }
                if (isOriginal) {
                    originals.add(id);
                }
            }
            out.originals = originals.toArray(new String[0]);
        }

        JSONObject credits = root.optJSONObject("credits");
        JSONArray cast = credits == null ? null : credits.optJSONArray("cast");
        if (cast != null) {
            ArrayList<String> names = new ArrayList<>();
            // Takes up to 15 non-empty names in credit order; blank entries do not count toward
            // the limit.
            for (int i = 0; i < cast.length() && names.size() < 15; i++) {
                JSONObject a = cast.optJSONObject(i);
                String name = a == null ? "" : a.optString("name", "").trim();
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
            out.cast = names.toArray(new String[0]);
        }
        return out;
    }

    /**
     * ¿Esta película/serie tiene en su reparto a alguien que coincida con el
     * término de búsqueda? Coincidencia por CONTENCIÓN sobre nombre plegado (sin
     * tildes ni mayúsculas): "Cruise" aparece dentro de "Tom Cruise". El
     * término debe tener ≥3 caracteres sin contar espacios de los extremos.
     */
    static boolean castMatches(String[] cast, String query) {
        if (cast == null || cast.length == 0 || query == null) {
            return false;
        }
        if (query.trim().length() < 3) {
            return false;
        }
        // Both sides are folded, so "jose" matches "José".
        String q = fold(query.trim());
        for (String name : cast) {
            if (fold(name).contains(q)) {
                return true;
            }
        }
        return false;
    }
}
