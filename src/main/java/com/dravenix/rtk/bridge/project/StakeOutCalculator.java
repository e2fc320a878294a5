/*
 * Computes stake-out guidance from the current position to a target given in UTM coordinates:
 * east, north and height offsets, horizontal distance and grid bearing. fromWgs84 turns the
 * target's zone label into an EPSG code and passes the current longitude and latitude through
 * EpsgTransform for that code. It then hands both positions to fromProjected.
 * relativeDirectionDegrees turns a bearing and a device heading into a signed turn angle. Bad
 * input gives null or NaN rather than an exception.
 */
package com.dravenix.rtk.bridge.project;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StakeOutCalculator {
    /**
     * Accepts zone 1 to 60 plus a hemisphere letter N or S in either case, with optional spaces
     * around and between: "33N" and " 7 s " match, while "0N", "61S" and "33X" do not.
     */
    private static final Pattern UTM_ZONE_PATTERN =
            Pattern.compile("^\\s*([1-9]|[1-5][0-9]|60)\\s*([NS])\\s*$", Pattern.CASE_INSENSITIVE);

    private StakeOutCalculator() {
    }

    /**
     * Immutable holder. Each delta is target minus current, so a positive deltaEasting means the
     * target lies east of the current position.
     */
    public static final class Result {
        private final double deltaEasting;
        private final double deltaNorthing;
        private final double deltaHeight;
        private final double horizontalDistance;
        private final double bearingDegrees;

        Result(double deltaEasting,
               double deltaNorthing,
               double deltaHeight,
               double horizontalDistance,
               double bearingDegrees) {
            this.deltaEasting = deltaEasting;
            this.deltaNorthing = deltaNorthing;
            this.deltaHeight = deltaHeight;
            this.horizontalDistance = horizontalDistance;
            this.bearingDegrees = bearingDegrees;
        }

        public double getDeltaEasting() {
            return deltaEasting;
        }

        public double getDeltaNorthing() {
            return deltaNorthing;
        }

        public double getDeltaHeight() {
            return deltaHeight;
        }

        public double getHorizontalDistance() {
            return horizontalDistance;
        }

        public double getBearingDegrees() {
            return bearingDegrees;
        }
    }

    public static Result fromWgs84(String targetZone,
                                   double targetEasting,
                                   double targetNorthing,
                                   double targetHeight,
                                   double currentLon,
                                   double currentLat,
                                   double currentHeight) {
        String targetCrs = targetCrsFromZoneLabel(targetZone);
        // Heights are not checked here; a non-finite one only makes deltaHeight NaN in
        // fromProjected.
        if (targetCrs == null || !isFinite(targetEasting) || !isFinite(targetNorthing)
                || !isFinite(currentLon) || !isFinite(currentLat)) {
            return null;
        }
        // The pair goes in as longitude, latitude and is read back as easting, northing. A false
        // return or a non-finite result gives null.
        double[] currentProjected = new double[]{currentLon, currentLat};
        if (!EpsgTransform.tryWgs84ToCrs(targetCrs, currentProjected, 1)
                || !isFinite(currentProjected[0]) || !isFinite(currentProjected[1])) {
            return null;
        }
        return fromProjected(
                targetEasting,
                targetNorthing,
                targetHeight,
                currentProjected[0],
                currentProjected[1],
                currentHeight);
    }

    public static Result fromProjected(double targetEasting,
                                       double targetNorthing,
                                       double targetHeight,
                                       double currentEasting,
                                       double currentNorthing,
                                       double currentHeight) {
        double deltaEasting = targetEasting - currentEasting;
        double deltaNorthing = targetNorthing - currentNorthing;
        double horizontalDistance = Math.hypot(deltaEasting, deltaNorthing);
        // atan2 with easting first measures clockwise from grid north: dE = 3, dN = -3 gives 135
        // degrees. Below a micrometre of separation the bearing is set to NaN.
        double bearingDegrees = horizontalDistance > 1.0e-6d
                ? normalizeDegrees(Math.toDegrees(Math.atan2(deltaEasting, deltaNorthing)))
                : Double.NaN;
        double deltaHeight = isFinite(targetHeight) && isFinite(currentHeight)
                ? targetHeight - currentHeight
                : Double.NaN;
        return new Result(
                deltaEasting,
                deltaNorthing,
                deltaHeight,
                horizontalDistance,
                bearingDegrees);
    }

    public static String targetCrsFromZoneLabel(String zoneLabel) {
        if (zoneLabel == null) {
            return null;
        }
        Matcher matcher = UTM_ZONE_PATTERN.matcher(zoneLabel);
        if (!matcher.matches()) {
            return null;
        }
        // The zone number is added to the WGS 84 / UTM base codes: "33N" gives EPSG:32633, "33S"
        // gives EPSG:32733.
        int zone = Integer.parseInt(matcher.group(1));
        // Uppercasing with Locale.US keeps the comparison independent of the device's default
        // locale.
        boolean north = "N".equals(matcher.group(2).toUpperCase(Locale.US));
        return "EPSG:" + ((north ? 32600 : 32700) + zone);
    }

    /**
     * Returns the turn from heading to bearing in (-180, 180], positive clockwise. Bearing 10 with
     * heading 350 gives -340, which normalises to 20. Bearing 350 with heading 10 gives 340,
     * returned as -20. The result is NaN if the bearing is not finite or the heading is NaN.
     */
    public static float relativeDirectionDegrees(double bearingDegrees, float headingDegrees) {
        if (!isFinite(bearingDegrees) || Float.isNaN(headingDegrees)) {
            return Float.NaN;
        }
        double relative = normalizeDegrees(bearingDegrees - headingDegrees);
        return (float) (relative > 180.0d ? relative - 360.0d : relative);
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static double normalizeDegrees(double degrees) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90 and needs +360 to become
        // 270; results lie in [0, 360).
        double value = degrees % 360.0d;
        return value < 0.0d ? value + 360.0d : value;
    }
}
