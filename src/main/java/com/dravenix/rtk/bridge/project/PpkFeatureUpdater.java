/*
 * Applies a post-processed position file to a project's GeoPackage. Each public method first
 * checks that the project's data file exists, then parses the position file and opens an
 * RtkGeoPackageStore in the project's CRS. It then runs the store work and closes the store on
 * every path. update corrects stored features and then writes result tracks, while
 * generateResultTracks writes only the tracks. Runtime failures from the store are rethrown as
 * IOException, so callers handle a single checked type.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public final class PpkFeatureUpdater {
    private final Context context;

    public PpkFeatureUpdater(@NonNull Context context) {
        // Keeps the application context, so the updater does not hold on to a shorter-lived caller
        // context.
        this.context = context.getApplicationContext();
    }

    @NonNull
    public PpkFeatureUpdateResult update(
            @NonNull RtkProject project,
            @NonNull File rtcm3File,
            @NonNull File posFile
    ) throws IOException {
        String dataFilePath = project.getDataFilePath();
        if (dataFilePath == null || dataFilePath.trim().isEmpty()) {
            throw new IOException("Project GeoPackage path is missing");
        }
        File geoPackageFile = new File(dataFilePath);
        if (!geoPackageFile.isFile()) {
            throw new IOException("Project GeoPackage does not exist");
        }
        // The position file is parsed before the store is opened, so a malformed file fails
        // without opening the GeoPackage.
        PpkPositionFile.Data positions = PpkPositionFile.read(posFile);
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(geoPackageFile, project.getCrs())) {
            throw new IOException("Unable to open project GeoPackage");
        }
        try {
            PpkFeatureUpdateResult updateResult =
                    store.applyPpkFeatureUpdates(rtcm3File.getName(), posFile.getName(), positions);
            // Track insertion runs on the same open store after the feature updates. Its batch
            // count takes the place of the last value of the update result.
            int resultTrackBatches = store.insertPpkResultTracks(
                    rtcm3File.getName(), posFile.getName(), positions);
            // Rebuilds the result so it carries the feature counts from the update step together
            // with the track batch count from the step above.
            return new PpkFeatureUpdateResult(
                    updateResult.correctedPointFeatures,
                    updateResult.correctedLineFeatures,
                    updateResult.correctedPolygonFeatures,
                    updateResult.correctedVertices,
                    updateResult.baseUpdatedFeatures,
                    updateResult.unmatchedPointFeatures,
                    updateResult.unmatchedVertices,
                    resultTrackBatches);
        } catch (RuntimeException error) {
            throw new IOException(error.getMessage() != null
                    ? error.getMessage() : "Unable to update features", error);
        } finally {
            // Closing in finally releases the store on success, on a wrapped runtime error and on
            // any IOException thrown by the store calls.
            store.close();
        }
    }

    public int generateResultTracks(
            @NonNull RtkProject project,
            @NonNull File rtcm3File,
            @NonNull File posFile
    ) throws IOException {
        String dataFilePath = project.getDataFilePath();
        if (dataFilePath == null || dataFilePath.trim().isEmpty()) {
            throw new IOException("Project GeoPackage path is missing");
        }
        File geoPackageFile = new File(dataFilePath);
        if (!geoPackageFile.isFile()) {
            throw new IOException("Project GeoPackage does not exist");
        }
        PpkPositionFile.Data positions = PpkPositionFile.read(posFile);
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(geoPackageFile, project.getCrs())) {
            throw new IOException("Unable to open project GeoPackage");
        }
        try {
            return store.insertPpkResultTracks(
                    rtcm3File.getName(), posFile.getName(), positions);
        } catch (RuntimeException error) {
            throw new IOException(error.getMessage() != null
                    ? error.getMessage() : "Unable to generate PPK tracks", error);
        } finally {
            store.close();
        }
    }
}
