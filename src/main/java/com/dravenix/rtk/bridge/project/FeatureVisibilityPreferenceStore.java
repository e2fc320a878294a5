/*
 * Keeps, per project, a SharedPreferences string set of hidden features keyed as layerName#fid; a
 * feature whose key is absent counts as visible. setVisible reads the set, adds or removes one key
 * and writes the whole set back. Reads go through hiddenFeatureKeys. When the current entry is
 * empty, it converts an older per-project set of bare track fids into rtk_track keys, stores them
 * under the current key and removes the old entry, so the conversion isn't repeated.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

/** Persists per-feature visibility overrides for each QGIS project. */
public class FeatureVisibilityPreferenceStore {

    private final SharedPreferences prefs;

    public FeatureVisibilityPreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * A blank project name reads as an empty set, so every feature counts as visible for it.
     */
    public boolean isVisible(String projectName, String layerName, long fid) {
        return !hiddenFeatureKeys(projectName).contains(featureKey(layerName, fid));
    }

    public void setVisible(String projectName, String layerName, long fid, boolean visible) {
        // Blank project names and negative fids are ignored. A null layerName is not rejected and
        // produces the key "null#fid".
        if (projectName == null || projectName.trim().isEmpty() || fid < 0) return;
        Set<String> hidden = hiddenFeatureKeys(projectName);
        String key = featureKey(layerName, fid);
        if (visible) {
            hidden.remove(key);
        } else {
            hidden.add(key);
        }
        // hidden is a fresh LinkedHashSet from hiddenFeatureKeysRaw or the migration, never the
        // instance getStringSet returned, which SharedPreferences says callers must not modify.
        prefs.edit().putStringSet(projectKey(projectName), hidden).apply();
    }

    public Set<String> hiddenFeatureKeys(String projectName) {
        Set<String> raw = hiddenFeatureKeysRaw(projectName);
        // An empty current set triggers the legacy check; with no legacy entry an empty set is
        // returned and nothing is written.
        if (!raw.isEmpty()) return raw;
        return migrateLegacyTrackKeys(projectName);
    }

    private Set<String> hiddenFeatureKeysRaw(String projectName) {
        if (projectName == null || projectName.trim().isEmpty()) return new LinkedHashSet<>();
        Set<String> raw = prefs.getStringSet(projectKey(projectName), null);
        return raw == null ? new LinkedHashSet<>() : new LinkedHashSet<>(raw);
    }

    /** Migrates legacy track visibility keys into the generic feature key format. */
    private Set<String> migrateLegacyTrackKeys(String projectName) {
        if (projectName == null || projectName.trim().isEmpty()) return new LinkedHashSet<>();
        Set<String> legacy = prefs.getStringSet(legacyTrackProjectKey(projectName), null);
        if (legacy == null || legacy.isEmpty()) return new LinkedHashSet<>();
        Set<String> migrated = new LinkedHashSet<>();
        for (String fid : legacy) {
            // Legacy entries hold bare fid strings, so "12" becomes "rtk_track#12".
            migrated.add(featureKey("rtk_track", fid));
        }
        // The new key and the removal of the legacy key go into one edit, so they are applied
        // together.
        prefs.edit()
                .putStringSet(projectKey(projectName), migrated)
                .remove(legacyTrackProjectKey(projectName))
                .apply();
        return migrated;
    }

    private String projectKey(String projectName) {
        return "qgis_hidden_features_" + projectName;
    }

    private String legacyTrackProjectKey(String projectName) {
        return "qgis_track_hidden_features_" + projectName;
    }

    public static String featureKey(String layerName, long fid) {
        return featureKey(layerName, String.valueOf(fid));
    }

    public static String featureKey(String layerName, String fid) {
        // Key format is layerName#fid, e.g. "rtk_track#12".
        return layerName + "#" + fid;
    }
}
