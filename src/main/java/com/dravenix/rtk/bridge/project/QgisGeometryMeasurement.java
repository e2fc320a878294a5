/*
 * Measures WGS84 geometry by projecting the vertices into a UTM CRS and doing planar math on the
 * interleaved x0, y0, x1, y1 array that projection fills. The CRS comes either from the caller,
 * usually via resolveMeasurementUtmCrs (the feature's utm_zone attribute, else the first vertex's
 * zone), or from the first vertex inside computePolygonMeasurementFromCoordinates. Empty input, a
 * null CRS or a failed transform yields null rather than a zero measurement. AreaUnit converts
 * square-metre results for display.
 */
package com.dravenix.rtk.bridge.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public final class QgisGeometryMeasurement {

    private QgisGeometryMeasurement() {
    }

    /**
     * Returns the summed segment length of an open polyline in metres, or null for an empty list,
     * null CRS or failed transform; a single vertex gives 0.
     */
    @Nullable
    public static Double computeLengthMeters(
            @NonNull List<GeoPoint> wgsCoordinates,
            @Nullable String utmCrsCode) {
        double[] coords = projectToUtm(wgsCoordinates, utmCrsCode);
        if (coords == null) {
            return null;
        }
        return computeProjectedLengthMeters(coords);
    }

    /**
     * Treats the vertices as a ring: the perimeter adds a closing edge unless the last vertex
     * already equals the first, and the area comes from the shoelace sum.
     */
    @Nullable
    public static PolygonMeasurement computePolygonMeasurement(
            @NonNull List<GeoPoint> wgsCoordinates,
            @Nullable String utmCrsCode) {
        double[] coords = projectToUtm(wgsCoordinates, utmCrsCode);
        if (coords == null) {
            return null;
        }
        return new PolygonMeasurement(
                computeProjectedPerimeterMeters(coords),
                computeProjectedAreaSquareMeters(coords));
    }

    /**
     * Each entry is read as longitude then latitude, the same argument order
     * chooseFirstVertexUtmCrs uses for GeoPoint. Any entry with fewer than two values aborts the
     * whole measurement with null instead of being skipped.
     */
    @Nullable
    public static PolygonMeasurement computePolygonMeasurementFromCoordinates(
            @NonNull List<double[]> wgsVertices) {
        if (wgsVertices.isEmpty()) {
            return null;
        }
        double[] first = wgsVertices.get(0);
        if (first.length < 2) {
            return null;
        }
        String utmCrsCode = EpsgTransform.utmEpsgCode(first[0], first[1]);
        double[] coords = new double[wgsVertices.size() * 2];
        for (int i = 0; i < wgsVertices.size(); i++) {
            double[] vertex = wgsVertices.get(i);
            if (vertex.length < 2) {
                return null;
            }
            coords[i * 2] = vertex[0];
            coords[i * 2 + 1] = vertex[1];
        }
        // The array is passed to the transform and afterwards used as projected x/y, so the call
        // is relied on to rewrite it in place.
        if (!EpsgTransform.tryWgs84ToCrs(utmCrsCode, coords, wgsVertices.size())) {
            return null;
        }
        return new PolygonMeasurement(
                computeProjectedPerimeterMeters(coords),
                computeProjectedAreaSquareMeters(coords));
    }

    @Nullable
    public static String resolveMeasurementUtmCrs(@NonNull QgisFeatureRecord feature) {
        Map<String, Object> attributes = feature.getAttributes();
        // The attribute may be any object and is stringified, so a bare 33 with no hemisphere
        // letter fails to parse and the first-vertex zone is used instead.
        Object zoneValue = attributes != null ? attributes.get("utm_zone") : null;
        String zoneLabel = zoneValue != null ? String.valueOf(zoneValue) : null;
        String utmCrsCode = utmZoneLabelToCrs(zoneLabel);
        if (utmCrsCode != null) {
            return utmCrsCode;
        }
        return chooseFirstVertexUtmCrs(feature.getGeometry());
    }

    @Nullable
    public static String chooseFirstVertexUtmCrs(@NonNull List<GeoPoint> wgsPoints) {
        if (wgsPoints.isEmpty()) {
            return null;
        }
        GeoPoint first = wgsPoints.get(0);
        return EpsgTransform.utmEpsgCode(first.getLongitude(), first.getLatitude());
    }

    @Nullable
    static String utmZoneLabelToCrs(@Nullable String zoneLabel) {
        if (zoneLabel == null) {
            return null;
        }
        // Example: " 33n " becomes "33N", zone 33 north, giving 32600 + 33 = EPSG:32633; "19S"
        // gives 32700 + 19 = EPSG:32719.
        String normalized = zoneLabel.trim().toUpperCase(Locale.US);
        if (normalized.length() < 2) {
            return null;
        }
        char hemisphere = normalized.charAt(normalized.length() - 1);
        if (hemisphere != 'N' && hemisphere != 'S') {
            return null;
        }
        try {
            int zone = Integer.parseInt(normalized.substring(0, normalized.length() - 1));
            if (zone < 1 || zone > 60) {
                return null;
            }
            int epsg = (hemisphere == 'N' ? 32600 : 32700) + zone;
            return "EPSG:" + epsg;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    static double computeProjectedLengthMeters(@NonNull double[] projectedXy) {
        double distance = 0;
        // Adds the straight distance from each vertex to the one before it, starting at the second
        // vertex; a trailing odd value is ignored. Example: (0,0),(3,4),(3,10) gives 5 + 6 = 11.
        for (int i = 2; i + 1 < projectedXy.length; i += 2) {
            double dx = projectedXy[i] - projectedXy[i - 2];
            double dy = projectedXy[i + 1] - projectedXy[i - 1];
            distance += Math.hypot(dx, dy);
        }
        return distance;
    }

    static double computeProjectedAreaSquareMeters(@NonNull double[] projectedXy) {
        int vertexCount = projectedXy.length / 2;
        if (vertexCount < 3) {
            return 0;
        }
        double doubledArea = 0;
        // Shifting to the first vertex keeps cross products small when UTM values run into
        // hundreds of thousands, limiting rounding loss without changing the area.
        double originX = projectedXy[0];
        double originY = projectedXy[1];
        for (int i = 0; i < vertexCount; i++) {
            int next = (i + 1) % vertexCount;
            double ax = projectedXy[i * 2] - originX;
            double ay = projectedXy[i * 2 + 1] - originY;
            double bx = projectedXy[next * 2] - originX;
            double by = projectedXy[next * 2 + 1] - originY;
            // The modulo wraps the last vertex to the first, so a ring that repeats its first
            // vertex only adds a zero term. Example: square (0,0),(10,0),(10,10),(0,10) sums 0 +
            // 100 + 100 + 0 = 200, halved to 100; abs removes the winding sign.
            doubledArea += ax * by - bx * ay;
        }
        return Math.abs(doubledArea) * 0.5;
    }

    static double computeProjectedPerimeterMeters(@NonNull double[] projectedXy) {
        int vertexCount = projectedXy.length / 2;
        if (vertexCount < 2) {
            return 0;
        }
        double perimeter = computeProjectedLengthMeters(projectedXy);
        double closeDx = projectedXy[0] - projectedXy[(vertexCount - 1) * 2];
        double closeDy = projectedXy[1] - projectedXy[(vertexCount - 1) * 2 + 1];
        // Skipping a zero-length closing edge gives closed and open rings the same perimeter;
        // (0,0),(3,0),(3,4) gives 3 + 4 + closing 5 = 12.
        if (closeDx != 0 || closeDy != 0) {
            perimeter += Math.hypot(closeDx, closeDy);
        }
        return perimeter;
    }

    @Nullable
    private static double[] projectToUtm(
            @NonNull List<GeoPoint> wgsCoordinates,
            @Nullable String utmCrsCode) {
        if (wgsCoordinates.isEmpty() || utmCrsCode == null) {
            return null;
        }
        double[] coords = new double[wgsCoordinates.size() * 2];
        for (int i = 0; i < wgsCoordinates.size(); i++) {
            GeoPoint coord = wgsCoordinates.get(i);
            coords[i * 2] = coord.getLongitude();
            coords[i * 2 + 1] = coord.getLatitude();
        }
        if (!EpsgTransform.tryWgs84ToCrs(utmCrsCode, coords, wgsCoordinates.size())) {
            return null;
        }
        return coords;
    }

    public static final class PolygonMeasurement {
        private final double perimeterMeters;
        private final double areaSquareMeters;

        PolygonMeasurement(double perimeterMeters, double areaSquareMeters) {
            this.perimeterMeters = perimeterMeters;
            this.areaSquareMeters = areaSquareMeters;
        }

        public double getPerimeterMeters() {
            return perimeterMeters;
        }

        public double getAreaSquareMeters() {
            return areaSquareMeters;
        }
    }

    /**
     * Each constant is square metres per unit, so fromSquareMeters divides: 20000 m² is 2.0
     * hectares.
     */
    public enum AreaUnit {
        SQUARE_METERS(1.0),
        HECTARES(10000.0),
        SQUARE_KILOMETERS(1_000_000.0),
        SQUARE_FEET(0.09290304),
        ACRES(4046.8564224);

        private final double squareMetersPerUnit;

        AreaUnit(double squareMetersPerUnit) {
            this.squareMetersPerUnit = squareMetersPerUnit;
        }

        public double fromSquareMeters(double squareMeters) {
            return squareMeters / squareMetersPerUnit;
        }
    }
}
