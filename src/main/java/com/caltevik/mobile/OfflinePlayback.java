/*
 * Builds the Intent that opens PlayerActivity on a finished download's local URL. It returns null
 * when the DownloadManager has none. For a series it attaches every completed episode of the same
 * show, sorted by season and episode, plus the position of the chosen one. A saved viewing
 * position from history is added when it belongs to this item and is not near the end.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflinePlayback {
    private OfflinePlayback() {}

    static Intent intent(Context context, DownloadItem item) {
        DownloadManager manager = DownloadManager.get(context);
        String url = manager.localUrl(item.id);
        if (url == null) return null;
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("url", url)
                .putExtra("title", item.title)
                .putExtra("kind", item.kind)
                .putExtra("base", "");
        if (!item.itemJson.isEmpty()) intent.putExtra("item", item.itemJson);
        JSONObject resume = null;
        try {
            if (!item.itemJson.isEmpty()) {
                // Any parse or lookup failure is swallowed, leaving resume null so playback starts
                // from the beginning.
                resume = new ViewingState(context, "").findHistory(new JSONObject(item.itemJson), item.kind);
            }
        } catch (Exception ignored) {
        }
        if (item.kind.equals("series")) {
            ArrayList<DownloadItem> episodes = new ArrayList<>();
            for (DownloadItem candidate : manager.list()) {
                // Finished downloads only.
                if (candidate.kind.equals("series") && candidate.cid == item.cid &&
                        candidate.state == DownloadItem.DONE) episodes.add(candidate);
            }
            // Sorts by season, then by episode within a season. For example, S1E10, S2E1 and S1E2
            // become S1E2, S1E10, S2E1.
            Collections.sort(episodes, (left, right) -> left.season == right.season
                    ? Integer.compare(left.episode, right.episode)
                    : Integer.compare(left.season, right.season));
            JSONArray list = new JSONArray();
            int index = 0;
            for (int number = 0; number < episodes.size(); number++) {
                DownloadItem episode = episodes.get(number);
                // If the chosen item is not a finished download, no match is found and index stays
                // 0, the first episode.
                if (episode.id.equals(item.id)) index = number;
                try {
                    JSONObject object = new JSONObject();
                    // season is stored as a string, while id is the episode's eid and download is
                    // the download id.
                    object.put("id", episode.eid).put("title", episode.title)
                            .put("extension", episode.ext)
                            .put("season", String.valueOf(episode.season))
                            .put("download", episode.id);
                    list.put(object);
                } catch (Exception ignored) {
                }
            }
            intent.putExtra("episodes", list.toString()).putExtra("episodeIndex", index);
        }
        if (resume != null && (item.kind.equals("movie") ||
                resume.optInt("episode_id") == item.eid)) {
            long position = resume.optLong("position", 0);
            long duration = resume.optLong("duration", 0);
            // Resume is skipped near the end. With duration 3600000, position 3565000 resumes, but
            // 3570000 starts from the beginning. An unknown or zero duration always resumes.
            if (duration <= 0 || position < duration - 30000) {
                intent.putExtra("resumePosition", position);
            }
        }
        return intent;
    }
}
