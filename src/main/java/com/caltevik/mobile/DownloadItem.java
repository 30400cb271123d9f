/*
 * Plain mutable record for one download: its identity, metadata, encrypted-file details, byte
 * progress and a state code from the constants below. It also offers two derived views of that
 * state.
 */
package com.caltevik.mobile;

final class DownloadItem {
    static final int QUEUED = 0;
    static final int DOWNLOADING = 1;
    static final int PAUSED = 2;
    static final int DONE = 3;
    static final int FAILED = 4;
    static final int WAITING = 5;

    String id = "";
    String key = "";
    String kind = "";
    int cid;
    int eid;
    String ext = "mp4";
    String title = "";
    String subtitle = "";
    String seriesName = "";
    String itemJson = "";
    int season;
    int episode;
    String file = "";
    String wrapped = "";
    String iv = "";
    long total;
    long done;
    String segments = "";
    int state;
    int retries;
    String error = "";
    long created;
    long updated;

    boolean active() {
        return state == QUEUED || state == DOWNLOADING || state == WAITING;
    }

    /**
     * Integer percentage clamped to 100. For example, done 750 of total 1000 gives 75, and a total
     * of zero or less yields 0 instead of dividing.
     */
    int percent() {
        return total > 0 ? (int) Math.min(100, (done * 100) / total) : 0;
    }
}
