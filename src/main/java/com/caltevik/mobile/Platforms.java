/*
 * Keeps the provider catalog, its user-chosen display order and per-provider colors, and maps
 * provider ids or free-form names onto one catalog name. order reads what saveOrder wrote to
 * shared preferences and falls back to MAIN then OTHER. canonical and isOriginalName compare
 * lowercased, trimmed text and share hasWord for whole-word tests. The names canonical returns are
 * the exact strings that color and the arrays use.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// Catálogo ordenable de proveedores y normalizador centralizado hacia un nombre canónico estable.
final class Platforms {
    static final String[] MAIN = new String[]{
            "Netflix", "HBO Max", "Prime Video", "Disney+", "Apple TV+", "Paramount+"
    };
    /**
     * Each string here and in MAIN is a name that canonical can return and color recognizes.
     */
    static final String[] OTHER = new String[]{
            "ViX", "Universal+", "Star+", "Crunchyroll", "Hulu", "Peacock", "Apple TV"
    };

    private Platforms() {
    }

    /**
     * Returns a new mutable list on each call, ready to reorder and pass to saveOrder.
     */
    static ArrayList<String> order(Context context) {
        ArrayList<String> saved = new ArrayList<>();
        String raw = context.getSharedPreferences("platform_order", Context.MODE_PRIVATE)
                .getString("names", "");
        // split already drops the empty token after saveOrder's trailing ';'. An empty saved
        // string still gives one, which is skipped here.
        for (String item : raw.split(";")) {
            if (!item.isEmpty()) saved.add(item);
        }
        // Defaults apply only when nothing non-empty was stored.
        if (!saved.isEmpty()) return saved;
        saved.addAll(Arrays.asList(MAIN));
        saved.addAll(Arrays.asList(OTHER));
        return saved;
    }

    /**
     * Writes each name followed by ';', so [A, B] is stored as "A;B;". A name containing ';' would
     * come back from order as two entries.
     */
    static void saveOrder(Context context, List<String> names) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) builder.append(name).append(';');
        context.getSharedPreferences("platform_order", Context.MODE_PRIVATE)
                .edit()
                .putString("names", builder.toString())
                .apply();
    }

    /**
     * Matches exact names only: other casing, unknown names and the empty string get the default,
     * and a null name throws, as any String switch does.
     */
    static int color(String name) {
        switch (name) {
            case "Netflix": return 0xFFB20710;
            case "HBO Max": return 0xFF5B2EA6;
            case "Prime Video": return 0xFF0A7FB5;
            case "Disney+": return 0xFF1739B8;
            case "Apple TV+": return 0xFF2B2B30;
            case "Paramount+": return 0xFF0A52D6;
            case "ViX": return 0xFFE8590C;
            case "Universal+": return 0xFF0B2A6F;
            case "Star+": return 0xFFD9427C;
            case "Crunchyroll": return 0xFFD9660F;
            case "Hulu": return 0xFF1AA86C;
            case "Peacock": return 0xFF28282D;
            case "Apple TV": return 0xFF3A3A40;
            default: return 0xFF34495E;
        }
    }

    /**
     * Returns a catalog name or null. A known id wins even when raw is null. Otherwise the text
     * tests run in order and the first hit wins, so a name holding two providers' keywords
     * resolves to the earlier test.
     */
    static String canonical(int providerId, String raw) {
        // Usa el id del proveedor primero; si no es conocido, se interpreta el nombre.
        switch (providerId) {
            case 2: return "Apple TV";
            case 8: return "Netflix";
            case 9: case 119: return "Prime Video";
            case 15: return "Hulu";
            case 283: return "Crunchyroll";
            case 337: return "Disney+";
            case 350: return "Apple TV+";
            case 384:
            case 1899:
                return "HBO Max";
            case 386: case 387: return "Peacock";
            case 531: return "Paramount+";
            case 619: return "Star+";
        }
        // Locale.ROOT keeps lowercasing independent of the device language, and null and blank
        // input both end as null.
        String normalized = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
        if (normalized.isEmpty()) return null;
        if (normalized.contains("netflix")) return "Netflix";
        // The short bare name counts only as the whole text or its first word, since a substring
        // test would catch unrelated words.
        if (normalized.contains("hbo") || normalized.equals("max") || normalized.startsWith("max ")) return "HBO Max";
        if (normalized.contains("prime video")) return "Prime Video";
        if (normalized.contains("disney")) return "Disney+";
        if (normalized.contains("apple tv+") || normalized.contains("apple tv plus")) return "Apple TV+";
        if (normalized.equals("apple tv")) return "Apple TV";
        if (normalized.contains("paramount")) return "Paramount+";
        if (normalized.contains("star+") || normalized.contains("star plus")) return "Star+";
        if (normalized.contains("crunchyroll")) return "Crunchyroll";
        if (normalized.contains("hulu")) return "Hulu";
        if (normalized.contains("peacock")) return "Peacock";
        if (hasWord(normalized, "vix")) return "ViX";
        if (normalized.contains("universal+") || normalized.contains("universal plus")) return "Universal+";
        return null;
    }

    /**
     * Accepts the first occurrence with no letter or digit on either side. Example: needle "ab" in
     * "cab ab" is found at 1 but follows 'c', so the search resumes at 2, finds it at 4 between a
     * space and the end, and returns true.
     */
    private static boolean hasWord(String haystack, String needle) {
        int index = 0;
        while ((index = haystack.indexOf(needle, index)) >= 0) {
            boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(haystack.charAt(index - 1));
            int end = index + needle.length();
            boolean rightBoundary = end >= haystack.length() || !Character.isLetterOrDigit(haystack.charAt(end));
            if (leftBoundary && rightBoundary) return true;
            index++;
        }
        return false;
    }

    /**
     * The rules differ per provider, and the catalog flag changes just two of them: one accepts
     * other name forms for movies than for series, and one can only match in the movie catalog.
     * canonical must be non-null. A null or blank rawName, or an unknown canonical, gives false.
     */
    static boolean isOriginalName(String canonical, String rawName, boolean movieCatalog) {
        String value = rawName == null ? "" : rawName.toLowerCase(Locale.ROOT).trim();
        if (value.isEmpty()) return false;
        switch (canonical) {
            case "Netflix": return value.contains("netflix");
            case "HBO Max":
                return movieCatalog
                        ? value.equals("hbo") || value.contains("hbo max") || value.equals("max")
                        : value.contains("hbo max") || value.contains("hbo films");
            case "Prime Video": return movieCatalog && (value.contains("prime video") || value.contains("amazon prime"));
            case "Disney+": return value.contains("disney+") || value.contains("disney plus");
            case "Apple TV+": return value.contains("apple tv+") || value.contains("apple tv plus")
                    || value.contains("apple original films") || value.contains("apple studios");
            case "Paramount+": return value.contains("paramount+") || value.contains("paramount plus");
            case "Star+": return value.contains("star+");
            case "Crunchyroll": return value.contains("crunchyroll");
            case "Hulu": return value.contains("hulu");
            case "Peacock": return value.contains("peacock");
            case "ViX": return hasWord(value, "vix");
            case "Universal+": return value.contains("universal+") || value.contains("universal plus");
            default: return false;
        }
    }

}
