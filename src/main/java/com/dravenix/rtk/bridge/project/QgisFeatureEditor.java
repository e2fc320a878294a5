/*
 * Performs read, update and delete operations on the current project's GeoPackage file, as chosen
 * by the session manager. Each method looks up the current data file and returns false or an empty
 * list when it is missing. Otherwise it opens a fresh RtkGeoPackageStore for that one operation
 * and closes it in a finally block, so no store stays open between calls. Records passed in are
 * located in the store only by their layer name and feature id.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Feature editing helpers for GeoPackage feature saves.
 */
public class QgisFeatureEditor {

    private final Context context;
    private final QgisProjectSessionManager sessionManager;
    private final QgisFeatureReader featureReader;

    public QgisFeatureEditor(@NonNull Context context) {
        // Holding the application context rather than the caller's avoids keeping a short-lived
        // context reachable through this helper and the objects it creates.
        this.context = context.getApplicationContext();
        this.sessionManager = new QgisProjectSessionManager(this.context);
        this.featureReader = new QgisFeatureReader(this.context);
    }

    /**
     * Reads every feature of the current data file, passing the project CRS to the reader, or
     * EPSG:4326 when no project is loaded; returns an empty list when there is no file.
     */
    @NonNull
    public List<QgisFeatureRecord> listCurrentProjectFeatures() {
        java.io.File geoPackageFile = sessionManager.getCurrentDataFile();
        if (geoPackageFile == null || !geoPackageFile.exists()) {
            return new ArrayList<>();
        }
        RtkProject project = sessionManager.getCurrentProject();
        String projectCrs = project != null ? project.getCrs() : "EPSG:4326";
        return featureReader.readProjectFeatures(geoPackageFile, projectCrs);
    }

    /**
     * Linear search over a fresh full read, so each call rereads the whole file; both the id and
     * the layer name must match.
     */
    @Nullable
    public QgisFeatureRecord findCurrentFeature(@NonNull String layerName, long featureId) {
        for (QgisFeatureRecord record : listCurrentProjectFeatures()) {
            if (featureId == record.getId() && layerName.equals(record.getLayerName())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Writes the edited attributes over the stored row, returning false when the file is missing,
     * cannot be opened, or the store reports failure.
     */
    public boolean updateCurrentFeatureAttributes(
            @NonNull QgisFeatureRecord featureRecord,
            @NonNull QgisFeatureAttributes attributes) {
        java.io.File geoPackageFile = sessionManager.getCurrentDataFile();
        if (geoPackageFile == null || !geoPackageFile.exists()) {
            return false;
        }
        RtkGeoPackageStore dataStore = new RtkGeoPackageStore(context);

        if (!dataStore.open(geoPackageFile)) {
            return false;
        }
        try {
            Map<String, Object> attributeMap = attributes.toAttributeMap();
            // The record's stored created_at overrides the timestamp from toAttributeMap, so
            // editing does not change the creation time; if the record has none, the attributes'
            // timestamp, possibly null, is written instead.
            Object createdAtValue = featureRecord.getAttributes().get("created_at");
            if (createdAtValue != null) {
                attributeMap.put("created_at", createdAtValue);
            }
            if (!dataStore.updateFeatureAttributes(
                    featureRecord.getLayerName(),
                    featureRecord.getId(),
                    attributeMap)) {
                return false;
            }
        } finally {
            dataStore.close();
        }
        return true;
    }

    /**
     * Writes a caller-built column map as given; an empty map returns false before the file is
     * opened.
     */
    public boolean updateCurrentFeatureComputedAttributes(
            @NonNull QgisFeatureRecord featureRecord,
            @NonNull Map<String, Object> attributes) {
        java.io.File geoPackageFile = sessionManager.getCurrentDataFile();
        if (geoPackageFile == null || !geoPackageFile.exists() || attributes.isEmpty()) {
            return false;
        }
        RtkGeoPackageStore dataStore = new RtkGeoPackageStore(context);
        if (!dataStore.open(geoPackageFile)) {
            return false;
        }
        try {
            return dataStore.updateFeatureAttributes(
                    featureRecord.getLayerName(),
                    featureRecord.getId(),
                    attributes
            );
        } finally {
            dataStore.close();
        }
    }

    public boolean deleteCurrentFeature(@NonNull QgisFeatureRecord featureRecord) {
        java.io.File geoPackageFile = sessionManager.getCurrentDataFile();
        if (geoPackageFile == null || !geoPackageFile.exists()) {
            return false;
        }
        RtkGeoPackageStore dataStore = new RtkGeoPackageStore(context);

        if (!dataStore.open(geoPackageFile)) {
            return false;
        }
        try {
            return dataStore.deleteFeature(featureRecord.getLayerName(), featureRecord.getId());
        } finally {
            dataStore.close();
        }
    }

    /**
     * Replaces the feature's geometry with the draft's coordinates and vertex captures, and the
     * draft must pass canFinish first. Unlike the other writers, the store is opened with the
     * project CRS, falling back to EPSG:4326. The geometry type comes from the stored record, not
     * from the draft.
     */
    public boolean updateCurrentFeatureGeometry(
            @NonNull QgisFeatureRecord featureRecord,
            @NonNull QgisGeometryDraft geometry) {
        java.io.File geoPackageFile = sessionManager.getCurrentDataFile();
        if (geoPackageFile == null || !geoPackageFile.exists() || !geometry.canFinish()) {
            return false;
        }
        RtkProject project = sessionManager.getCurrentProject();
        String projectCrs = project != null ? project.getCrs() : "EPSG:4326";
        RtkGeoPackageStore dataStore = new RtkGeoPackageStore(context);

        if (!dataStore.open(geoPackageFile, projectCrs)) {
            return false;
        }
        try {
            return dataStore.updateGeometryFromCoordinates(
                    featureRecord.getLayerName(),
                    featureRecord.getId(),
                    featureRecord.getGeometryType(),
                    geometry.toCoordinateList(),
                    geometry.getVertexCaptures()
            );
        } finally {
            dataStore.close();
        }
    }

    /**
     * Returns the stored per-vertex capture rows of a feature, each converted with toCapture; the
     * list is empty when the file is missing or cannot be opened.
     */
    @NonNull
    public List<QgisVertexCapture> listCurrentFeatureVertexCaptures(
            @NonNull QgisFeatureRecord featureRecord) {
        File geoPackageFile = sessionManager.getCurrentDataFile();
        if (geoPackageFile == null || !geoPackageFile.exists()) {
            return new ArrayList<>();
        }
        RtkGeoPackageStore dataStore = new RtkGeoPackageStore(context);
        if (!dataStore.open(geoPackageFile)) {
            return new ArrayList<>();
        }
        try {
            List<QgisVertexCapture> captures = new ArrayList<>();
            for (RtkCaptureVertexRecord record : dataStore.queryVertexCaptures(
                    featureRecord.getLayerName(),
                    featureRecord.getId())) {
                captures.add(record.toCapture());
            }
            return captures;
        } finally {
            dataStore.close();
        }
    }
}
