/*
 * Holds app-wide state for the RTK receiver: on creation it loads the default shared preferences,
 * configures log4j under a root folder taken from the "save_log_path" preference, and unpacks
 * runtime files from the APK assets into internal storage. Connection flag, connection type, fix
 * quality, coordinates and the latest epoch state are LiveData that any thread can post to and
 * observers can read. A preference listener re-runs the log4j setup when the log path or the
 * file-logging switch changes. The static instance and prefs exist only after onCreate runs, so
 * getInstance and the preference getters depend on that order.
 */
package com.dravenix.rtk.bridge;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dravenix.rtk.bridge.model.GnssEpochState;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.log4j.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Android Application class for the RTK receiver
 * 管理log4j配置和文件路径，处理连接状态
 */
public class RtkApplication extends Application {
    private static final String TAG = "RtkApplication";
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static RtkApplication instance;
    /**
     * Zip asset that holds the antenna file; it is unpacked separately and kept out of the plain
     * asset copy.
     */
    private static final String ATX_ZIP_ASSET = "igs20.zip";
    /**
     * Endings of asset names copied unchanged into internal storage; they are compared against the
     * lower-cased name.
     */
    private static final String[] DIRECT_COPY_ASSET_SUFFIXES = {
            ".conf", ".ini", ".tbl", ".def", ".blq"
    };
        
    private SharedPreferences prefs;

    /**
     * The setters use postValue, so they may be called from worker threads; several quick posts
     * can reach observers as only the last value.
     */
    private final MutableLiveData<Boolean> isConnected = new MutableLiveData<>(false);
    private final MutableLiveData<String> connectionType = new MutableLiveData<>("None");
    private final MutableLiveData<Integer> quality = new MutableLiveData<>(0);
    private final MutableLiveData<Double> currentLat = new MutableLiveData<>(0.0);
    private final MutableLiveData<Double> currentLon = new MutableLiveData<>(0.0);
    private final MutableLiveData<GnssEpochState> epochState = new MutableLiveData<>();

    public void setConnected(boolean connected) {
        isConnected.postValue(connected);
    }

    public void setConnectionType(String type) {
        connectionType.postValue(type);
    }

    /**
     * The three values are posted independently, so an observer of one LiveData is not guaranteed
     * to see the others already updated.
     */
    public void updateLocation(double lat, double lon, int q) {
        currentLat.postValue(lat);
        currentLon.postValue(lon);
        quality.postValue(q);
    }

    public void setEpochState(GnssEpochState state) {
        epochState.postValue(state);
    }

    public LiveData<Boolean> getIsConnected() {
        return isConnected;
    }

    public LiveData<String> getConnectionType() {
        return connectionType;
    }

    public LiveData<Integer> getQuality() {
        return quality;
    }

    public LiveData<GnssEpochState> getEpochState() {
        return epochState;
    }

    /**
     * Reads the current value directly; a value posted by setConnected but not yet dispatched to
     * the main thread is not seen here.
     */
    public boolean isConnectedValue() {
        return Boolean.TRUE.equals(isConnected.getValue());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // prefs must be set before configureLog4j and initializeApp, which both read it, and the
        // listener is registered before the first configuration.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

        configureLog4j();

        // Blocks onCreate while the ATX extraction runs, for up to 10 seconds.
        initializeApp();
    }

    @Override
    public void onTerminate() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        }
        super.onTerminate();
    }

    /**
     * Falls back in order: first usable external media dir, then the app's external files dir,
     * then internal files dir.
     */
    private String getDefaultSavePath() {
        File mediaRoot = getPreferredMediaRootDir();
        if (mediaRoot != null) {
            return mediaRoot.getAbsolutePath();
        }

        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir != null) {
            return externalFilesDir.getAbsolutePath();
        }

        return getFilesDir().getAbsolutePath();
    }

    /**
     * getExternalMediaDirs can hold null entries for unavailable volumes; the first non-null one
     * is returned, or null if none.
     */
    private File getPreferredMediaRootDir() {
        File[] mediaDirs = getExternalMediaDirs();
        if (mediaDirs == null) {
            return null;
        }
        for (File mediaDir : mediaDirs) {
            if (mediaDir != null) {
                return mediaDir;
            }
        }
        return null;
    }

    /**
     * A missing or blank preference gives the default path; otherwise the value is normalized so
     * that pointing at a data subfolder still yields its root.
     */
    private String resolveLogRootPath() {
        String savedPath = prefs != null ? prefs.getString("save_log_path", null) : null;
        if (savedPath == null || savedPath.trim().isEmpty()) {
            return getDefaultSavePath();
        }
        return normalizeStorageRootPath(savedPath);
    }

    /**
     * Strips one trailing folder named RTKData, raw, log or trace, ignoring case:
     * "/sdcard/Foo/RTKData" becomes "/sdcard/Foo", while "/sdcard/Foo" is kept; a bare name
     * without a parent is returned as its absolute path.
     */
    private String normalizeStorageRootPath(String path) {
        File target = new File(path.trim());
        String name = target.getName();
        if ("RTKData".equalsIgnoreCase(name) || "raw".equalsIgnoreCase(name)
                || "log".equalsIgnoreCase(name) || "trace".equalsIgnoreCase(name)) {
            File parent = target.getParentFile();
            if (parent != null) {
                return parent.getAbsolutePath();
            }
        }
        return target.getAbsolutePath();
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
            (sharedPreferences, key) -> {
                if ("save_log_path".equals(key) || "log4j_file_enabled".equals(key)) {
                    configureLog4j();
                }
            };

    private void configureLog4j() {
        try {
            String rootPath = resolveLogRootPath();
            // File logging defaults to on when prefs is null or the key is absent.
            boolean enableFile = prefs == null || prefs.getBoolean("log4j_file_enabled", true);
            LogUtil.configLog(rootPath, enableFile);

            Logger rootLogger = Logger.getRootLogger();
            // Set after configLog, so it replaces any root level configLog chose.
            rootLogger.setLevel(Level.DEBUG);

            AppLogger.i(TAG, "Log4j initialized successfully, root=" + rootPath
                    + ", fileEnabled=" + enableFile);
        } catch (Exception e) {
            // Errors are only logged, so onCreate carries on to initializeApp.
            AppLogger.e(TAG, "Error configuring Log4j: " + e.getMessage(), e);
        }
    }

    private void initializeApp() {
        // Reads prefs without a null check; it is assigned in onCreate before this call.
        AppLogger.i(TAG, "PPP Mode: " + prefs.getInt("ppp_pmode", Constants.DEFAULT_PPP_PMODE) +
                ", Enabled: " + prefs.getBoolean("ppp_enabled", false));
        prepareRuntimeAssets();
    }

    private void prepareRuntimeAssets() {
        // The ATX file is handled first, then the remaining runtime assets are copied.
        extractATXFileToFilesDir(ATX_ZIP_ASSET);
        copyRtkRuntimeAssetsToFilesDir();
    }

    /**
     * Extracts ATX file from zip archive in assets to internal storage.
     */
    private void extractATXFileToFilesDir(String zipAssetName) {
        // A non-empty existing file is kept as is, so the zip is only unpacked when the file is
        // missing or empty.
        File atxFile = new File(getFilesDir(), "igs20.atx");

        // Check if file already exists
        if (atxFile.exists() && atxFile.length() > 0) {
            AppLogger.i(TAG, "ATX file already exists: " + atxFile.getAbsolutePath());
            return;
        }

        AppLogger.i(TAG, "Extracting " + zipAssetName + " to igs20.atx");

        // The work runs on its own thread, but the caller joins it below, so onCreate waits for it
        // up to the timeout.
        Thread thread = new Thread(() -> {
            InputStream zipIn = null;
            // Data is written to a .tmp file and renamed afterwards, so a partial write never
            // appears under the final name.
            File tempFile = new File(getFilesDir(), "igs20.atx" + ".tmp");

            try {
                zipIn = getAssets().open(zipAssetName);
                try (ZipInputStream zis = new ZipInputStream(zipIn)) {
                    ZipEntry entry;
                    boolean found = false;

                    while ((entry = zis.getNextEntry()) != null) {
                        String entryName = entry.getName();
                        AppLogger.d(TAG, "Found file in zip: " + entryName);

                        // Check if this entry is the .atx file we want
                        if (entryName.toLowerCase().endsWith(".atx")) {
                            // Extract to temporary file first
                            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = zis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                }
                                fos.flush();
                            }
                            found = true;
                            break;
                        }
                        zis.closeEntry();
                    }

                    if (!found) {
                        throw new IOException("No .atx file found in zip archive");
                    }
                }

                // Verify the extracted file
                if (tempFile.exists() && tempFile.length() > 0) {
                    // Rename temp file to final file
                    if (atxFile.exists()) {
                        // The old file is deleted before renameTo, which on some platforms does
                        // not replace an existing target.
                        atxFile.delete();
                    }
                    if (tempFile.renameTo(atxFile)) {
                        AppLogger.i(TAG, "Successfully extracted ATX file to: " + atxFile.getAbsolutePath()
                                + " (size: " + atxFile.length() + " bytes)");
                    } else {
                        throw new IOException("Failed to rename temp file to target file");
                    }
                } else {
                    throw new IOException("Failed to extract ATX file or file is empty");
                }
            } catch (IOException e) {
                // On failure the temp file is removed and the final file is left missing or empty,
                // so the next start tries again.
                AppLogger.e(TAG, "Error extracting ATX file: " + e.getMessage(), e);
                // Clean up temp file on error
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }, "ATXExtractThread");

        thread.start();

        // Wait a bit for the file to be extracted (with timeout)
        try {
            // If extraction takes longer than 10 seconds, startup continues while the thread keeps
            // writing, and getAntfile may name a file that is not there yet.
            thread.join(10000); // 10 second timeout
        } catch (InterruptedException e) {
            AppLogger.w(TAG, "ATX extraction interrupted");
            // Restores the interrupt flag so code further up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void copyRtkRuntimeAssetsToFilesDir() {
        try {
            // Lists only the asset root; subfolders are not searched.
            String[] assetNames = getAssets().list("");
            if (assetNames == null || assetNames.length == 0) {
                AppLogger.w(TAG, "No assets found when preparing rtkeng runtime files");
                return;
            }

            List<String> preparedAssets = new ArrayList<>();
            // Names are collected first and copied afterwards, so the logged count is the number
            // matched, including assets skipped as existing or failed.
            for (String assetName : assetNames) {
                if (isRtkRuntimeAsset(assetName)) {
                    preparedAssets.add(assetName);
                }
            }

            for (String assetName : preparedAssets) {
                copyAssetToFilesDir(assetName);
            }

            AppLogger.i(TAG, "Prepared rtkeng runtime assets: " + preparedAssets.size());
        } catch (IOException e) {
            AppLogger.e(TAG, "Error listing assets for rtkeng runtime files", e);
        }
    }

    /**
     * "IGU12345.ERP" matches by the igu prefix and erp ending, "rtk.CONF" matches by suffix, and
     * "igs20.zip" is excluded outright.
     */
    private boolean isRtkRuntimeAsset(String assetName) {
        if (assetName == null || assetName.equals(ATX_ZIP_ASSET)) {
            return false;
        }

        String lower = assetName.toLowerCase(Locale.ROOT);
        if (lower.startsWith("igu") && lower.endsWith(".erp")) {
            return true;
        }

        for (String suffix : DIRECT_COPY_ASSET_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }

        return false;
    }

    private void copyAssetToFilesDir(String assetName) {
        File targetFile = new File(getFilesDir(), assetName);
        // An existing target is never overwritten, even if the bundled asset has changed.
        if (targetFile.exists()) {
            AppLogger.d(TAG, "Runtime asset already exists, skipping: " + assetName);
            return;
        }

        File tempFile = new File(getFilesDir(), assetName + ".tmp");
        byte[] buffer = new byte[8192];
        try (InputStream in = getAssets().open(assetName);
             java.io.FileOutputStream out = new java.io.FileOutputStream(tempFile)) {
            int readLen;
            while ((readLen = in.read(buffer)) > 0) {
                out.write(buffer, 0, readLen);
            }
            out.flush();
        } catch (IOException e) {
            AppLogger.e(TAG, "Error copying asset: " + assetName, e);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return;
        }

        // If the rename fails, no target file exists, so the next startup retries the copy.
        if (!tempFile.renameTo(targetFile)) {
            AppLogger.e(TAG, "Failed to finalize runtime asset: " + assetName);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return;
        }

        AppLogger.d(TAG, "Prepared runtime asset: " + targetFile.getName()
                + " (" + targetFile.length() + " bytes)");
    }

    /**
     * Gets the application instance.
     */
    public static RtkApplication getInstance() {
        return instance;
    }

    /**
     * Gets the shared preferences.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Checks if PPP is enabled.
     */
    public boolean getPPPEnabled() {
        return prefs.getBoolean("ppp_enabled", false);
    }

    /**
     * Gets the PPP processing mode.
     */
    public int getPPPMode() {
        return prefs.getInt("ppp_pmode", Constants.DEFAULT_PPP_PMODE);
    }

    // ----- 路径/文件备选 -----
    public String getInternalFilesDir() {
        return getFilesDir().getAbsolutePath();
    }

    /**
     * Same location and name that extractATXFileToFilesDir writes to.
     */
    public String getAntfile() {
        return getFilesDir().getAbsolutePath() + "/igs20.atx";
    }

    public String getExternalFilesDir() {
        return getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * For "rtk" this gives "<files dir>/rtk.sock".
     */
    public String getUnixSocketPath(String socketName) {
        return getInternalFilesDir() + "/" + socketName + ".sock";
    }

    /**
     * The trace folder is the media root's "trace", else "trace" beside the default save path's
     * folder, else "trace" under internal files.
     */
    public String getLogfilepath() {
        File mediaRoot = getPreferredMediaRootDir();
        File logDir;

        if (mediaRoot != null) {
            logDir = new File(mediaRoot, "trace");
        } else {
            File storageRoot = new File(getDefaultSavePath()).getParentFile();
            if (storageRoot != null) {
                logDir = new File(storageRoot, "trace");
            } else {
                logDir = new File(getFilesDir(), "trace");
            }
        }

        // A failed mkdirs only logs a warning; the path is still returned.
        if (!logDir.exists() && !logDir.mkdirs()) {
            AppLogger.w(TAG, "Failed to create trace log directory: " + logDir.getAbsolutePath());
        }

        // Minute resolution, so calls within the same minute return the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmm", Locale.US)
                .format(new Date());
        File logFile = new File(logDir, "rtk_" + timeStamp + ".log");
        return logFile.getAbsolutePath();
    }

    public String getNavfilepath() {
        return getFilesDir().getAbsolutePath() + "/rtkrcv.nav";
    }

}
