/*
 * Remembers in the default SharedPreferences which project is current and which was last used,
 * stored by file path, plus a selected layer name and a destination tag per project, stored under
 * keys that end with a project token. Reads resolve a stored path only if the file exists and the
 * path matches a project from RtkProjectRepository.listProjects(); otherwise the stale reference
 * is removed and null is returned. Most reads first call pruneOrphanProjectState, which at most
 * once every five seconds deletes per-project keys whose token matches no listed project. All
 * writes use apply(), so they reach disk asynchronously.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QgisProjectSessionManager {
    private static final String PROJECT_DESTINATION_GNSS_MAP = "gnss_map";
    /**
     * A stored value equal to this is read back as PROJECT_DESTINATION_GNSS_MAP.
     */
    private static final String PROJECT_DESTINATION_GNSS_MAP_LEGACY = "terminal";
    /**
     * Minimum gap between prunes, because each prune lists every project and scans every
     * preference.
     */
    private static final long PRUNE_MIN_INTERVAL_MS = 5000L;

    private final SharedPreferences prefs;
    private final RtkProjectRepository repository;
    /**
     * Per-instance state starting at 0, so the first read on a new manager always prunes.
     */
    private long lastPruneAtMillis = 0L;

    /**
     * The application context is kept so the manager holds no Activity.
     */
    public QgisProjectSessionManager(Context context) {
        Context appContext = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        this.repository = new RtkProjectRepository(appContext);
    }

    public boolean hasCurrentProject() {
        pruneOrphanProjectState();
        return getCurrentProject() != null;
    }

    public RtkProject getCurrentProject() {
        pruneOrphanProjectState();
        return findProjectByPreferenceKey("qgis_current_project_path");
    }

    /**
     * The stored name is returned only when the path preference is missing or blank, because a
     * stale path clears both keys before this fallback is reached.
     */
    public String getCurrentProjectName() {
        pruneOrphanProjectState();
        RtkProject project = getCurrentProject();
        return project != null ? project.getName() : prefs.getString("qgis_current_project_name", null);
    }

    public String getLastProjectPath() {
        pruneOrphanProjectState();
        RtkProject project = findProjectByPreferenceKey("qgis_last_project_path");
        return project != null ? project.getFilePath() : null;
    }

    public RtkProject getLastProject() {
        pruneOrphanProjectState();
        return findProjectByPreferenceKey("qgis_last_project_path");
    }

    public boolean hasLastProject() {
        return getLastProjectPath() != null;
    }

    /**
     * Returns a file only when the project resolves, has a data path, and that file currently
     * exists.
     */
    public File getCurrentDataFile() {
        pruneOrphanProjectState();
        RtkProject project = getCurrentProject();
        if (project != null && project.getDataFilePath() != null) {
            File f = new File(project.getDataFilePath());
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Passing null clears both current-project keys instead of storing nulls.
     */
    public void setCurrentProject(RtkProject project) {
        if (project == null) {
            clearCurrentProject();
            return;
        }
        prefs.edit()
                .putString("qgis_current_project_name", project.getName())
                .putString("qgis_current_project_path", project.getFilePath())
                .apply();
    }

    /**
     * A null project or a blank file path clears the reference, so only usable paths are stored.
     */
    public void setLastProject(RtkProject project) {
        if (project == null || project.getFilePath() == null || project.getFilePath().trim().isEmpty()) {
            clearLastProject();
            return;
        }
        prefs.edit()
                .putString("qgis_last_project_path", project.getFilePath())
                .apply();
    }

    /**
     * Re-points whichever of the two references still hold previousPath after a project is saved
     * under a new path; persistedProject must be non-null if either matches. Nothing is written
     * when neither matches.
     */
    public void syncProjectReferences(String previousPath, RtkProject persistedProject) {
        if (previousPath == null || previousPath.trim().isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        if (previousPath.equals(prefs.getString("qgis_last_project_path", null))) {
            editor.putString("qgis_last_project_path", persistedProject.getFilePath());
            changed = true;
        }
        if (previousPath.equals(prefs.getString("qgis_current_project_path", null))) {
            editor.putString("qgis_current_project_path", persistedProject.getFilePath());
            editor.putString("qgis_current_project_name", persistedProject.getName());
            changed = true;
        }
        if (changed) editor.apply();
    }

    public void clearCurrentProject() {
        prefs.edit()
                .remove("qgis_current_project_name")
                .remove("qgis_current_project_path")
                .apply();
    }

    public void clearLastProject() {
        prefs.edit()
                .remove("qgis_last_project_path")
                .apply();
    }

    public String getSelectedLayerName(RtkProject project) {
        pruneOrphanProjectState();
        if (project == null) return null;
        return prefs.getString(buildProjectLayerKey(project), null);
    }

    /**
     * Legacy values are rewritten in storage on read, e.g. a stored "terminal" returns "gnss_map"
     * and saves "gnss_map" over it.
     */
    public String getProjectDestinationTag(RtkProject project) {
        pruneOrphanProjectState();
        if (project == null) return null;
        String key = buildProjectDestinationKey(project);
        String storedValue = prefs.getString(key, null);
        String normalizedValue = normalizeProjectDestinationTag(storedValue);
        if (normalizedValue == null) {
            return null;
        }
        if (!normalizedValue.equals(storedValue)) {
            prefs.edit().putString(key, normalizedValue).apply();
        }
        return normalizedValue;
    }

    public void setSelectedLayerName(RtkProject project, String layerName) {
        if (project == null) return;
        String key = buildProjectLayerKey(project);
        SharedPreferences.Editor editor = prefs.edit();
        if (layerName == null || layerName.trim().isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, layerName);
        }
        editor.apply();
    }

    /**
     * The tag is normalized before storage, so "terminal" is saved as "gnss_map". A null or blank
     * tag removes the key.
     */
    public void setProjectDestinationTag(RtkProject project, String destinationTag) {
        if (project == null) return;
        String key = buildProjectDestinationKey(project);
        SharedPreferences.Editor editor = prefs.edit();
        String normalizedTag = normalizeProjectDestinationTag(destinationTag);
        if (normalizedTag == null || normalizedTag.trim().isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, normalizedTag);
        }
        editor.apply();
    }

    public void clearProjectState(RtkProject project) {
        if (project == null) return;
        prefs.edit()
                .remove(buildProjectLayerKey(project))
                .remove(buildProjectDestinationKey(project))
                .apply();
    }

    /**
     * A path whose file is gone clears the preference it came from, so the next read does not
     * check it again.
     */
    private String getValidatedProjectPath(String key) {
        String path = prefs.getString(key, null);
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        if (new File(path).exists()) {
            return path;
        }
        if ("qgis_current_project_path".equals(key)) {
            clearCurrentProject();
        } else if ("qgis_last_project_path".equals(key)) {
            clearLastProject();
        }
        return null;
    }

    /**
     * Even an existing file must match a listed project's path exactly; otherwise the reference is
     * cleared. The lookup scans the full project list on every call.
     */
    private RtkProject findProjectByPreferenceKey(String key) {
        String path = getValidatedProjectPath(key);
        if (path == null) {
            return null;
        }
        for (RtkProject project : repository.listProjects()) {
            if (path.equals(project.getFilePath())) {
                return project;
            }
        }
        if ("qgis_current_project_path".equals(key)) {
            clearCurrentProject();
        } else if ("qgis_last_project_path".equals(key)) {
            clearLastProject();
        }
        return null;
    }

    private String buildProjectLayerKey(RtkProject project) {
        return "qgis_project_layer_" + buildProjectPreferenceToken(project);
    }

    private String buildProjectDestinationKey(RtkProject project) {
        return "qgis_project_destination_" + buildProjectPreferenceToken(project);
    }

    /**
     * The token is the id, then the file path, then the name, taking the first that is not blank.
     * If all three are null the token is the string "null", which pruning never recognizes, so
     * such keys are removed on the next prune.
     */
    private String buildProjectPreferenceToken(RtkProject project) {
        String token = project.getId();
        if (token == null || token.trim().isEmpty()) {
            token = project.getFilePath();
        }
        if (token == null || token.trim().isEmpty()) {
            token = project.getName();
        }
        return String.valueOf(token);
    }

    private String normalizeProjectDestinationTag(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        if (PROJECT_DESTINATION_GNSS_MAP_LEGACY.equals(value)) {
            return PROJECT_DESTINATION_GNSS_MAP;
        }
        return value;
    }

    /**
     * Known tokens include each project's id, path and name, so a key built from any of the three
     * survives while its project is listed. The editor is created lazily, so nothing is written
     * when no key is orphaned.
     */
    private void pruneOrphanProjectState() {
        long now = System.currentTimeMillis();
        if (now - lastPruneAtMillis < PRUNE_MIN_INTERVAL_MS) return;
        lastPruneAtMillis = now;

        Map<String, ?> all = prefs.getAll();
        if (all.isEmpty()) return;

        Set<String> knownTokens = new HashSet<>();
        for (RtkProject project : repository.listProjects()) {
            if (project.getId() != null && !project.getId().trim().isEmpty()) {
                knownTokens.add(project.getId());
            }
            if (project.getFilePath() != null && !project.getFilePath().trim().isEmpty()) {
                knownTokens.add(project.getFilePath());
            }
            if (project.getName() != null && !project.getName().trim().isEmpty()) {
                knownTokens.add(project.getName());
            }
        }

        SharedPreferences.Editor editor = null;
        for (String key : all.keySet()) {
            if (key.startsWith("qgis_project_layer_")) {
                String token = key.substring("qgis_project_layer_".length());
                if (!knownTokens.contains(token)) {
                    if (editor == null) editor = prefs.edit();
                    editor.remove(key);
                }
            } else if (key.startsWith("qgis_project_destination_")) {
                String token = key.substring("qgis_project_destination_".length());
                if (!knownTokens.contains(token)) {
                    if (editor == null) editor = prefs.edit();
                    editor.remove(key);
                }
            }
        }
        if (editor != null) editor.apply();
    }
}
