/*
 * Fetches the release list as JSON, picks the highest-numbered non-draft release above the
 * installed build that carries an APK asset under the download prefix, and hands it to the
 * callback on the UI thread. Failed lookups and empty results report nothing.
 */
package io.github.belvanex.wwe12;

import org.json.JSONArray;
import org.json.JSONObject;

class ReleaseLookup implements Runnable {
    final int current;
    final Updater.Found found;

    ReleaseLookup(int current, Updater.Found found) {
        this.current = current;
        this.found = found;
    }

    public void run() {
        // Final so the anonymous Runnable below can capture it; the try assigns it exactly once.
        final Updater.Release release;
        try {
            JSONArray releases = new JSONArray(new String(Updater.get(Updater.RELEASES), "UTF-8"));
            Updater.Release newest = null;
            for (int i = 0; i < releases.length(); i++) {
                JSONObject rel = releases.getJSONObject(i);
                if (rel.optBoolean("draft")) continue;
                int number = Updater.releaseNumber(rel.optString("tag_name"));
                // Skips unparsable tags (-1), builds not above the installed one, and builds not
                // above the best so far; with current 10, candidates 12 then 11 leave 12.
                if (number < 0 || number <= current || (newest != null && number <= newest.number)) continue;
                JSONArray assets = rel.optJSONArray("assets");
                if (assets == null) continue;
                for (int j = 0; j < assets.length(); j++) {
                    JSONObject asset = assets.getJSONObject(j);
                    String url = asset.optString("browser_download_url");
                    // Only the first matching asset of a release is taken.
                    if (asset.optString("name").endsWith(".apk") && url.startsWith(Updater.DOWNLOADS)) {
                        newest = new Updater.Release(rel.optString("tag_name"), rel.optString("name"),
                            url, asset.optLong("size"), number);
                        break;
                    }
                }
            }
            release = newest;
        } catch (Exception e) {
            return; /* failures stay silent */
        }
        if (release == null) return;
        Updater.ui.post(new Runnable() {
            public void run() { found.found(release); }
        });
    }
}
