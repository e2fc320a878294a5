/*
 * Holds the planar geometry behind CogoEngine. Each function takes points already in one projected
 * plane, with x east and y north, and returns new Points without changing its inputs. Altitude z
 * follows a fixed rule per function, and NaN stands for no altitude. Callers must reject
 * coincident points first, since parallelOffset, perpendicularFoot and extendLine divide by the
 * line length.
 */
package com.dravenix.rtk.bridge.project.cogo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure ENU calculations. Every altitude is preserved unless its defining point has no altitude.
 */
final class CogoPlanarMath {
    /**
     * Tolerance in plane units for coincident centres, for tangency and for the circle reach
     * tests.
     */
    static final double EPSILON = 1.0e-9;

    /** Immutable planar vertex. */
    static final class Point {
        final double x;
        final double y;
        final double z;

        Point(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private CogoPlanarMath() {
    }

    static List<Point> equalDivision(Point start, Point end, int count) {
        // Produces interior points only: count 4 from x 0 to x 8 gives fractions 1/4, 2/4 and 3/4,
        // so x is 2, 4 and 6.
        List<Point> outputs = new ArrayList<Point>(Math.max(0, count - 1));
        for (int i = 1; i < count; i++) {
            double fraction = (double) i / count;
            outputs.add(new Point(lerp(start.x, end.x, fraction),
                    lerp(start.y, end.y, fraction),
                    lerpFinite(start.z, end.z, fraction)));
        }
        return outputs;
    }

    /**
     * Bearing is degrees clockwise from local north.
     * x = E + d sin(bearing), y = N + d cos(bearing)
     */
    static Point bearingDistance(Point origin, double bearingDegrees, double distance) {
        // Normalizing first maps -90 to 270, so sin gives -1 and the target lies due west.
        double bearing = Math.toRadians(normalizeBearing(bearingDegrees));
        double dx = distance * Math.sin(bearing);
        double dy = distance * Math.cos(bearing);
        return new Point(origin.x + dx, origin.y + dy, origin.z);
    }

    static List<Point> circleIntersections(Point firstCentre, double firstRadius,
                                           Point secondCentre, double secondRadius) {
        double sourceDx = secondCentre.x - firstCentre.x;
        double sourceDy = secondCentre.y - firstCentre.y;
        double distance = Math.hypot(sourceDx, sourceDy);
        // The EPSILON margins accept circles that just touch, externally or internally, despite
        // rounding.
        if (distance < EPSILON || distance > firstRadius + secondRadius + EPSILON
                || distance < Math.abs(firstRadius - secondRadius) - EPSILON) {
            return Collections.emptyList();
        }

        // a is the distance from the first centre along the centre line to the common chord, and h
        // is half the chord; centres (0,0) and (10,0) with radii 6 and 8 give a 3.6, h 4.8, and
        // points (3.6, 4.8) then (3.6, -4.8).
        double a = (firstRadius * firstRadius - secondRadius * secondRadius + distance * distance)
                / (2.0 * distance);
        // The max guards against a tiny negative value under the square root at tangency.
        double h = Math.sqrt(Math.max(0.0, firstRadius * firstRadius - a * a));
        double baseX = firstCentre.x + a * sourceDx / distance;
        double baseY = firstCentre.y + a * sourceDy / distance;
        double offsetX = -sourceDy * h / distance;
        double offsetY = sourceDx * h / distance;
        double z = averageFinite(firstCentre.z, secondCentre.z);

        // The first point lies left of the first-to-second direction and the second lies right;
        // both take the averaged altitude.
        Point first = new Point(baseX + offsetX, baseY + offsetY, z);
        // Tangent circles give one point.
        if (h < EPSILON) return Collections.singletonList(first);

        Point second = new Point(baseX - offsetX, baseY - offsetY, z);
        List<Point> outputs = new ArrayList<Point>(2);
        outputs.add(first);
        outputs.add(second);
        return outputs;
    }

    /**
     * Positive offsets use this ENU left normal: (-dy / length, dx / length).
     */
    static List<Point> parallelOffset(Point start, Point end, double offset) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        // Start (0,0), end (10,0) and offset 2 give (0,2) and (10,2); each offset point keeps its
        // own endpoint's altitude.
        double normalX = offset * (-dy / length);
        double normalY = offset * (dx / length);
        List<Point> outputs = new ArrayList<Point>(2);
        outputs.add(new Point(start.x + normalX, start.y + normalY, start.z));
        outputs.add(new Point(end.x + normalX, end.y + normalY, end.z));
        return outputs;
    }

    static Point perpendicularFoot(Point point, Point lineStart, Point lineEnd) {
        double dx = lineEnd.x - lineStart.x;
        double dy = lineEnd.y - lineStart.y;
        // ratio is the projection parameter along the line and is not clamped: line (0,0)-(10,0)
        // and point (15,3) give 1.5 and foot (15,0).
        double ratio = ((point.x - lineStart.x) * dx
                + (point.y - lineStart.y) * dy) / (dx * dx + dy * dy);
        return new Point(lineStart.x + ratio * dx, lineStart.y + ratio * dy, point.z);
    }

    static Point extendLine(Point start, Point end, double distance) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double length = Math.hypot(dx, dy);
        // Moves distance past end along the unit start-to-end direction: (0,0)-(3,4) with distance
        // 5 gives (6,8), at end's altitude.
        return new Point(end.x + distance * (dx / length),
                end.y + distance * (dy / length), end.z);
    }

    private static double lerpFinite(double start, double end, double fraction) {
        // If either endpoint lacks an altitude, every division point gets a NaN altitude.
        if (!Double.isFinite(start) || !Double.isFinite(end)) return Double.NaN;
        return lerp(start, end, fraction);
    }

    private static double averageFinite(double first, double second) {
        if (Double.isFinite(first) && Double.isFinite(second)) return (first + second) / 2.0;
        // With one finite value that one is used; with neither, the second value is returned.
        return Double.isFinite(first) ? first : second;
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }

    private static double normalizeBearing(double bearing) {
        // Java % keeps the sign of the dividend, so negative results need the +360 shift; 450
        // becomes 90 and -90 becomes 270.
        double value = bearing % 360.0;
        return value < 0.0 ? value + 360.0 : value;
    }
}
