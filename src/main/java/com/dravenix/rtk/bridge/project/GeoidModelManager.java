package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * GeoidModelManager
 * Manages geoid grid files in app storage, extracting the bundled default grid
 * from the assets and importing user-selected files.
 */
public class GeoidModelManager {

    private static final String TAG = "GeoidModelManager";
    private static final String ASSET_DIR = "geoid";

    /** Default geoid grid, used when no other valid grid is selected. */
    public static final String DEFAULT_GRID_NAME = "egm96_15.gtx";

    private final Context context;
    private final SharedPreferences prefs;
    private final File geoidDir;

    /**
     * The constructor may copy the bundled grid from assets, so it performs file I/O on the
     * calling thread.
     */
    public GeoidModelManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.geoidDir = new File(this.context.getFilesDir(), ASSET_DIR);

        // Initialize directory and extract default file if necessary
        ensureDefaultGridExtracted();
    }

    private void ensureDefaultGridExtracted() {
        // If the directory cannot be created, nothing is extracted, and later listings and lookups
        // find no grid.
        if (!geoidDir.exists() && !geoidDir.mkdirs()) {
            AppLogger.e(TAG, "Failed to create geoid directory: " + geoidDir.getAbsolutePath());
            return;
        }

        File target = new File(geoidDir, DEFAULT_GRID_NAME);
        // A zero-length leftover is treated as missing and extracted again.
        if (target.exists() && target.length() > 0) {
            return;
        }

        try (InputStream is = context.getAssets().open(ASSET_DIR + "/" + DEFAULT_GRID_NAME);
             OutputStream os = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) >= 0) {
                os.write(buf, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to extract default geoid grid", e);
            // A partial file is removed so the next construction retries extraction instead of
            // keeping a truncated grid.
            if (!target.delete()) {
                AppLogger.w(TAG, "Failed to clean up partial geoid grid extraction");
            }
        }
    }

    /**
     * Lists the file names of all currently available local geoid models.
     */
    public List<String> listAvailableGrids() {
        List<String> grids = new ArrayList<>();
        File[] files = geoidDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    grids.add(file.getName());
                }
            }
        }
        // The default grid sorts first; all others sort case-insensitively by name.
        Collections.sort(grids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Put default grid at the top
                if (a.equals(DEFAULT_GRID_NAME)) return -1;
                if (b.equals(DEFAULT_GRID_NAME)) return 1;
                return a.compareToIgnoreCase(b);
            }
        });
        return grids;
    }

    /**
     * Imports a user-selected URI (grid file) into the internal geoid directory.
     *
     * @param uri source URI
     * @param displayName file display name
     * @return the stored file name or null if import fails
     */
    public String importGrid(Uri uri, String displayName) {
        // Every character outside [a-zA-Z0-9_.-] becomes "_", e.g. "my geoid/v2.gtx" becomes
        // "my_geoid_v2.gtx". An existing file with the same name is overwritten.
        String safeName = sanitizeFileName(displayName);
        if (safeName.isEmpty()) {
            return null;
        }

        File target = new File(geoidDir, safeName);
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return null;
            }
            try (OutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) >= 0) {
                    os.write(buf, 0, len);
                }
                os.flush();
                return safeName;
            }
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to import geoid grid: " + displayName, e);
            if (!target.delete()) {
                AppLogger.w(TAG, "Failed to clean up partial geoid grid import");
            }
            return null;
        }
    }

    private String sanitizeFileName(String name) {
        return name.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /**
     * Gets the name of the currently active geoid grid file.
     */
    public String getSelectedGridName() {
        // A stored name whose file no longer exists falls back to the default. The preference
        // itself is not rewritten.
        String selected = prefs.getString("geoid_selected_grid", DEFAULT_GRID_NAME);
        File file = new File(geoidDir, selected);
        if (!file.exists()) {
            selected = DEFAULT_GRID_NAME;
        }
        return selected;
    }

    /**
     * Sets the selected geoid grid file name.
     */
    public void setSelectedGridName(String gridName) {
        // The name is not checked here; getSelectedGridName falls back when the file is absent.
        prefs.edit().putString("geoid_selected_grid", gridName).apply();
    }

    /**
     * Returns the absolute path to the currently selected geoid model file, or null if none is found.
     */
    public String getSelectedGridPath() {
        String name = getSelectedGridName();
        File file = new File(geoidDir, name);
        // Null when even the default grid is absent, e.g. after a failed extraction.
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
