/*
 * Finds a single map position for a project feature, where its camera focus and the grid's
 * fallback reference are placed. The latitude and longitude are the midpoint of the vertices'
 * bounding box, not the mean of the vertices.
 */
package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public final class QgisFeatureGeometryUtils {

    private QgisFeatureGeometryUtils() {
    }

    /**
     * The centre of the feature's bounding box, with the mean vertex altitude. Null for a missing
     * or empty geometry.
     */
    public static GeoPoint computeFeatureCenter(QgisFeatureRecord record) {
        List<GeoPoint> geometry = record != null ? record.getGeometry() : null;
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        double minLat = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the lowest double, since Double.MIN_VALUE is the smallest positive
        // value.
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double altitudeSum = 0d;
        for (GeoPoint point : geometry) {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
            altitudeSum += point.getAltitude();
        }
        // For example, vertices (10, 20), (12, 26) and (11, 21) give a latitude range of 10..12
        // and a longitude range of 20..26, so the centre is (11, 23). Its altitude is the plain
        // average of the three altitudes.
        return new GeoPoint((minLat + maxLat) / 2d, (minLon + maxLon) / 2d,
                altitudeSum / geometry.size());
    }
}
