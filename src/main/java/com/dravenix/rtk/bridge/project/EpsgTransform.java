package com.dravenix.rtk.bridge.project;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rennetor.ModernProj;

/**
 * Coordinate reprojection backed by Modern Proj.
 *
 * All transforms use Modern Proj's static `transform(from, to, ...)` API on
 * canonical "EPSG:xxxx" codes.
 */
public final class EpsgTransform {
    private static final String TAG = "EpsgTransform";

    public static final String WGS84_CRS = "EPSG:4326";

    /**
     * Keyed by canonical "EPSG:n". Only non-null results are stored, so a failed lookup is queried
     * again on the next call.
     */
    private static final Map<String, ModernProj.CrsInfo> CRS_CACHE = new ConcurrentHashMap<>();

    private EpsgTransform() {}

    // ---------- UTM helpers ----------

    public static String utmEpsgCode(double lon, double lat) {
        // Zone is floor((lon + 180) / 6) + 1, clamped to 1..60. Example: lon 13.4 gives
        // floor(193.4 / 6) + 1 = 33, and lon 180 gives 61, clamped to 60.
        int zone = Math.max(1, Math.min(60, (int) Math.floor((lon + 180.0) / 6.0) + 1));
        // North zones map to 326zz and south zones to 327zz; latitude 0 counts as north. Example:
        // (13.4, 52.5) gives EPSG:32633.
        int base = lat >= 0 ? 32600 : 32700;
        return "EPSG:" + (base + zone);
    }

    public static String utmZoneLabel(double lon, double lat) {
        // Same zone formula as utmEpsgCode; keep the two in step.
        int zone = Math.max(1, Math.min(60, (int) Math.floor((lon + 180.0) / 6.0) + 1));
        return zone + (lat >= 0 ? "N" : "S");
    }

    // ---------- Modern Proj lookups ----------

    public static boolean isGeographicCrs(String crsDefinition) {
        ModernProj.CrsInfo info = getCrsInfo(crsDefinition);
        return info != null && info.isGeographic2d();
    }

    public static boolean isSupportedCrs(String crsDefinition) {
        ModernProj.CrsInfo info = getCrsInfo(crsDefinition);
        return info != null && info.isSupportedForSurvey();
    }

    public static ModernProj.CrsInfo getCrsInfo(String crsDefinition) {
        Integer epsgCode = parseEpsgCode(crsDefinition);
        // Zero and negative codes never reach the native lookup.
        if (epsgCode == null || epsgCode <= 0) return null;
        String key = "EPSG:" + epsgCode;
        ModernProj.CrsInfo cached = CRS_CACHE.get(key);
        if (cached != null) return cached;
        try {
            ModernProj.CrsInfo info = ModernProj.describe(key);
            if (info != null) CRS_CACHE.put(key, info);
            return info;
        } catch (RuntimeException | LinkageError e) {
            AppLogger.e(TAG, "Unable to query CRS " + key, e);
            return null;
        }
    }

    public static String lookupDefinition(String crsDefinition) {
        ModernProj.CrsInfo info = getCrsInfo(crsDefinition);
        return info != null ? emptyToNull(info.getProjString()) : null;
    }

    public static String lookupWkt1(String crsDefinition) {
        ModernProj.CrsInfo info = getCrsInfo(crsDefinition);
        return info != null ? emptyToNull(info.getWkt1()) : null;
    }

    public static String lookupWkt2(String crsDefinition) {
        ModernProj.CrsInfo info = getCrsInfo(crsDefinition);
        return info != null ? emptyToNull(info.getWkt2()) : null;
    }

    /**
     * Reduces a definition string to canonical "EPSG:xxxx" form when possible.
     * Returns null if the input can't be mapped to a supported EPSG code.
     */
    public static String canonicalize(String crsDefinition) {
        Integer epsgCode = parseEpsgCode(crsDefinition);
        if (epsgCode == null) return null;
        String canonical = "EPSG:" + epsgCode;
        // Stricter than getCrsInfo: the CRS must also be supported for survey, not merely known.
        return isSupportedCrs(canonical) ? canonical : null;
    }

    public static Integer parseEpsgCode(String crsDefinition) {
        if (crsDefinition == null) return null;
        String text = crsDefinition.trim();
        String upper = text.toUpperCase(Locale.US);
        // The prefix test is case-insensitive, but the digits come from the untrimmed-case text.
        // "epsg: 32633" gives 32633, bare "4326" gives 4326, and anything else, such as WKT or
        // PROJ strings, gives null.
        String code = upper.startsWith("EPSG:") ? text.substring(5).trim() : text;
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // ---------- Transforms ----------

    /**
     * When the transform fails, the values become NaN, so they are never taken for converted
     * ones.
     */
    public static void wgs84ToCrs(String crsDefinition, double[] latLon, int numPoints) {
        if (!transform(WGS84_CRS, crsDefinition, latLon, numPoints)) Arrays.fill(latLon, Double.NaN);
    }

    public static boolean tryWgs84ToCrs(String crsDefinition, double[] latLon, int numPoints) {
        // Same transform as wgs84ToCrs; this variant reports failure by its result instead.
        return transform(WGS84_CRS, crsDefinition, latLon, numPoints);
    }

    /** Like wgs84ToCrs, a failed transform leaves NaN values. */
    public static void crsToWgs84(String crsDefinition, double[] xy, int numPoints) {
        if (!transform(crsDefinition, WGS84_CRS, xy, numPoints)) Arrays.fill(xy, Double.NaN);
    }

    public static boolean tryCrsToWgs84(String crsDefinition, double[] xy, int numPoints) {
        return transform(crsDefinition, WGS84_CRS, xy, numPoints);
    }

    // ---------- Geoid conversion ----------

    /**
     * Converts an ellipsoidal height into an orthometric height using a
     * vertical PROJ grid.
     *
     * @param crsDefinition Definition passed to the vertical grid shift.
     * @param longitude Longitude in degrees.
     * @param latitude Latitude in degrees.
     * @param ellipsoidalHeight Height above the ellipsoid in meters.
     * @return Orthometric height, or null when unavailable.
     */
    public static Double ellipsoidalToOrthometric(String crsDefinition, double longitude, double latitude,
                                                  double ellipsoidalHeight) {
        return applyVerticalGrid(crsDefinition, longitude, latitude, ellipsoidalHeight, false);
    }

    /**
     * Converts an orthometric height into the corresponding ellipsoidal height
     * using a vertical PROJ grid.
     *
     * @param crsDefinition Definition passed to the vertical grid shift.
     * @param longitude Longitude in degrees.
     * @param latitude Latitude in degrees.
     * @param orthometricHeight Orthometric height in meters.
     * @return Height above the ellipsoid, or null when unavailable.
     */
    public static Double orthometricToEllipsoidal(String crsDefinition, double longitude, double latitude,
                                                  double orthometricHeight) {
        return applyVerticalGrid(crsDefinition, longitude, latitude, orthometricHeight, true);
    }

    private static Double applyVerticalGrid(String crsDefinition, double longitude, double latitude,
                                            double height, boolean inverse) {
        try {
            double result = ModernProj.verticalGridShift(
                    crsDefinition, longitude, latitude, height, inverse);
            // NaN or infinite results are reported as unavailable (null) rather than returned.
            return Double.isFinite(result) ? result : null;
        } catch (RuntimeException | LinkageError e) {
            AppLogger.e(TAG, "Vertical grid transform failed for " + crsDefinition, e);
            return null;
        }
    }

    // ---------- Internal ----------

    private static boolean transform(String from, String to, double[] values, int numPoints) {
        // Values are interleaved coordinate pairs (stride 2, offset 0), transformed in place. The
        // array must hold at least 2 × numPoints entries.
        if (numPoints <= 0 || values.length < numPoints * 2) return false;
        String fromCode = canonicalize(from);
        String toCode = canonicalize(to);
        if (fromCode == null || toCode == null) {
            AppLogger.w(TAG, "Skipping transform " + from + " -> " + to
                    + " (unresolvable or unsupported CRS)");
            return false;
        }
        // When both sides resolve to the same code, values are left untouched and success is
        // reported.
        if (fromCode.equals(toCode)) return true;

        try {
            boolean ok = ModernProj.transform(fromCode, toCode, values, 0, numPoints, 2);
            if (!ok) AppLogger.e(TAG, "PROJ transform failed " + fromCode + " -> " + toCode);
            return ok;
        } catch (RuntimeException | LinkageError e) {
            AppLogger.e(TAG, "PROJ transform failed " + fromCode + " -> " + toCode, e);
            return false;
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
