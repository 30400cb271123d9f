package com.caltevik.mobile;

/**
 * Holds one title's per-region platform data. has and original test exact, case-sensitive
 * membership in the platforms and originals arrays.
 */
final class PlatformEntry {
    String key = "";
    int id;
    String kind = "";
    int tmdbId;
    String region = "";
    long checked;
    String[] platforms = new String[0];
    String[] originals = new String[0];
    int state;
    String[] cast = new String[0];

    /**
     * Linear scan that uses equals, so a null value returns false unless the array holds nulls.
     */
    boolean has(String value) {
        for (String candidate : platforms) if (candidate.equals(value)) return true;
        return false;
    }

    boolean original(String value) {
        for (String candidate : originals) if (candidate.equals(value)) return true;
        return false;
    }
}
