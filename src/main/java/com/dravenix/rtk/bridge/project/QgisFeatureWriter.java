/*
 * Writes captured features into the GeoPackage data file of the project currently held by a
 * QgisProjectSessionManager. Each public method looks up the current data file and project, opens
 * a new RtkGeoPackageStore on it with the project CRS, performs its inserts, and closes the store
 * in a finally block. If the file is missing or the store will not open, single-feature calls
 * return -1 and the batch call returns 0. Base-station recording runs under a class-wide lock and
 * returns the newest numbered base-station point instead of inserting when its coordinates are
 * unchanged.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * High-level writer service for the current QGIS project workflow.
 */
public class QgisFeatureWriter {
    /**
     * Name of the first base-station point; later ones append " 2", " 3" and so on, which
     * parseBaseStationSequence reads back.
     */
    private static final String BASE_STATION_POINT_NAME = "Base station";
    /**
     * Static, so every writer instance in the process shares it, and the query-then-insert in
     * recordCurrentProjectBaseStationLocked cannot interleave between instances.
     */
    private static final Object BASE_STATION_POINT_LOCK = new Object();
    private final Context context;
    private final QgisProjectSessionManager sessionManager;

    public QgisFeatureWriter(Context context) {
        // The application context is kept so the writer does not hold an activity; the session
        // manager gets the same context.
        this.context = context.getApplicationContext();
        this.sessionManager = new QgisProjectSessionManager(this.context);
    }

    /**
     * Returns the store's id for the new feature, or -1 when the draft cannot finish, the layer
     * name is blank, the data file is missing or the store will not open. With no project loaded
     * it falls back to EPSG:4326, while the other two methods require a project.
     */
    public long writeCurrentProjectFeature(
            String layerName,
            RtkProjectLayer.GeometryType geometryType,
            QgisGeometryDraft geometryDraft,
            QgisFeatureAttributes attributes) {
        if (geometryDraft == null || !geometryDraft.canFinish() || layerName == null || layerName.trim().isEmpty()) {
            return -1;
        }

        File dataFile = sessionManager.getCurrentDataFile();
        if (dataFile == null || !dataFile.exists()) {
            return -1;
        }

        RtkProject project = sessionManager.getCurrentProject();
        String crs = project != null ? project.getCrs() : "EPSG:4326";
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(dataFile, crs)) {
            return -1;
        }

        try {
            // Each entry is longitude, latitude, altitude; a point uses only the first vertex, and
            // attributes must be non-null.
            List<double[]> coordinates = geometryDraft.toCoordinateList();
            switch (geometryType) {
                case POINT: {
                    double[] coordinate = coordinates.get(0);
                    return store.insertPoint(layerName, coordinate[0], coordinate[1], coordinate[2], attributes.toAttributeMap());
                }
                case LINESTRING:
                    return store.insertLineString(
                            layerName,
                            coordinates,
                            attributes.toAttributeMap(),
                            geometryDraft.getVertexCaptures());
                case POLYGON:
                    return store.insertPolygon(
                            layerName,
                            coordinates,
                            attributes.toAttributeMap(),
                            geometryDraft.getVertexCaptures());
                default:
                    return -1;
            }
        } finally {
            // Runs on every path, including the returns inside the switch.
            store.close();
        }
    }

    /**
     * Inserts each point as its own feature named with the prefix and a three-digit 1-based
     * counter, e.g. prefix "P" gives "P-001", "P-002". Writing stops at the first insert that
     * returns an id of zero or less, so the returned count also tells how far it got.
     */
    public int writeCurrentProjectPoints(
            String layerName,
            List<GeoPoint> points,
            String namePrefix,
            QgisFeatureAttributes baseAttributes) {
        if (layerName == null || points == null || points.isEmpty()) {
            return 0;
        }
        File dataFile = sessionManager.getCurrentDataFile();
        RtkProject project = sessionManager.getCurrentProject();
        if (dataFile == null || !dataFile.exists() || project == null) {
            return 0;
        }
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(dataFile, project.getCrs())) {
            return 0;
        }

        int written = 0;
        try {
            for (int i = 0; i < points.size(); i++) {
                GeoPoint point = points.get(i);
                // A fresh copy per point keeps the name set below out of baseAttributes and out of
                // the next point.
                QgisFeatureAttributes attributes = copyAttributes(baseAttributes);
                attributes.setName(String.format(Locale.US, "%s-%03d", namePrefix, i + 1));
                // A NaN or infinite altitude is stored as null rather than as a number.
                Double altitude = Double.isFinite(point.getAltitude()) ? point.getAltitude() : null;
                long id = store.insertPoint(
                        layerName,
                        point.getLongitude(),
                        point.getLatitude(),
                        altitude,
                        attributes.toAttributeMap());
                if (id <= 0) {
                    break;
                }
                written++;
            }
        } finally {
            store.close();
        }

        return written;
    }

    /**
     * Returns the id of the base-station point in "rtk_points", either reused or newly inserted,
     * or -1 without a loaded project, an existing data file or an opened store.
     */
    public long recordCurrentProjectBaseStation(double latitude, double longitude, double ellipsoidalHeight, long timestamp) {
        synchronized (BASE_STATION_POINT_LOCK) {
            return recordCurrentProjectBaseStationLocked(latitude, longitude, ellipsoidalHeight, timestamp);
        }
    }

    private long recordCurrentProjectBaseStationLocked(double latitude, double longitude, double ellipsoidalHeight, long timestamp) {
        File dataFile = sessionManager.getCurrentDataFile();
        RtkProject project = sessionManager.getCurrentProject();
        if (dataFile == null || !dataFile.exists() || project == null) {
            return -1;
        }
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(dataFile, project.getCrs())) {
            return -1;
        }

        try {
            Map<String, Object> latestExisting = null;
            int latestSequence = 0;
            // Scans every point for the highest base-station sequence; features with other names
            // score 0 and are skipped.
            for (Map<String, Object> existing : store.queryFeatures("rtk_points")) {
                int sequence = parseBaseStationSequence(existing.get("name"));
                if (sequence > latestSequence) {
                    latestSequence = sequence;
                    latestExisting = existing;
                }
            }
            // The newest base station is reused when it matches within 1e-10 degrees in latitude
            // and longitude and 1e-4 in height; a missing or non-numeric field counts as a
            // mismatch, so a new point is inserted.
            if (latestExisting != null
                    && sameCoordinate(latestExisting.get("wgs84_lat"), latitude, 1e-10)
                    && sameCoordinate(latestExisting.get("wgs84_lon"), longitude, 1e-10)
                    && sameCoordinate(latestExisting.get("wgs84_ellipsoidal_height"), ellipsoidalHeight, 1e-4)) {
                Object existingId = latestExisting.get("id");
                return existingId instanceof Number ? ((Number) existingId).longValue() : -1;
            }

            QgisFeatureAttributes attributes = new QgisFeatureAttributes();
            // The first station gets the plain name; e.g. a latest sequence of 2 yields "Base
            // station 3".
            int nextSequence = latestSequence + 1;
            attributes.setName(nextSequence == 1
                    ? BASE_STATION_POINT_NAME
                    : BASE_STATION_POINT_NAME + " " + nextSequence);
            attributes.setTimestamp(timestamp);
            attributes.setBasePosition(latitude, longitude, ellipsoidalHeight);
            // Longitude comes before latitude, the same order as the other insertPoint calls.
            return store.insertPoint("rtk_points", longitude, latitude, ellipsoidalHeight, attributes.toAttributeMap());
        } finally {
            store.close();
        }
    }

    /**
     * Maps "Base station" to 1 and "Base station N" to N for N of 2 or more, after trimming;
     * anything else, including "Base station 1" or a non-numeric suffix, returns 0.
     */
    private int parseBaseStationSequence(Object value) {
        if (!(value instanceof String)) {
            return 0;
        }
        String name = ((String) value).trim();
        if (BASE_STATION_POINT_NAME.equals(name)) {
            return 1;
        }
        String prefix = BASE_STATION_POINT_NAME + " ";
        if (!name.startsWith(prefix)) {
            return 0;
        }
        try {
            int sequence = Integer.parseInt(name.substring(prefix.length()));
            return sequence >= 2 ? sequence : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Null or non-numeric values never match.
     */
    private boolean sameCoordinate(Object value, double target, double tolerance) {
        if (!(value instanceof Number)) {
            return false;
        }
        return Math.abs(((Number) value).doubleValue() - target) <= tolerance;
    }

    /**
     * Field-by-field copy into a new object; a null source yields empty attributes. The name is
     * copied as well, but writeCurrentProjectPoints overwrites it.
     */
    private QgisFeatureAttributes copyAttributes(QgisFeatureAttributes source) {
        QgisFeatureAttributes target = new QgisFeatureAttributes();
        if (source == null) {
            return target;
        }
        target.setUserFields(source.getName(), source.getDescription(), source.getSurveyor(), source.getCategory());
        target.setRtkQuality(source.getRtkQuality());
        target.setHdop(source.getHdop());
        target.setHorizontalAccuracy(source.getHorizontalAccuracy());
        target.setSampleCount(source.getSampleCount());
        target.setTimestamp(source.getTimestamp());
        target.setPhotoPath(source.getPhotoPath());
        target.setBasePosition(
                source.getBaseLatitude(),
                source.getBaseLongitude(),
                source.getBaseEllipsoidalHeight());
        return target;
    }
}
