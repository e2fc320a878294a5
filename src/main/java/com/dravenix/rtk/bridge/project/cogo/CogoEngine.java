/*
 * Runs six coordinate-geometry constructions on WGS84 GeoPoints. For each request, every input is
 * projected into the single UTM-zone CRS that EpsgTransform picks for a reference point, the
 * geometry is done in CogoPlanarMath on those planar coordinates, and each result is projected
 * back to WGS84. Each public method checks its numbers, builds a Projection, checks the projection
 * and the point separation, then wraps its answers in an immutable Result. A Result carries the
 * points to keep, the points to preview and polylines for drawing, or only an error message.
 * Altitudes travel through as the planar z value, with NaN where a point has none.
 */
package com.dravenix.rtk.bridge.project.cogo;

import com.dravenix.rtk.bridge.project.EpsgTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Converts WGS84 COGO requests into one fixed local plane and returns WGS84 previews.
 */
public final class CogoEngine {
    /**
     * Tags which construction produced a Result; error Results carry no operation at all.
     */
    public enum Operation {
        EQUAL_DIVISION,
        BEARING_DISTANCE,
        CIRCLE_INTERSECTION,
        PARALLEL_OFFSET,
        PERPENDICULAR_FOOT,
        LINE_EXTENSION
    }

    /**
     * Shared tolerance, used here both as a minimum distance in projected units and, in
     * perpendicularFoot, against a squared length.
     */
    private static final double EPSILON = CogoPlanarMath.EPSILON;

    /** A side-effect-free calculation snapshot. */
    public static final class Result {
        private final Operation operation;
        /**
         * outputPoints are the chosen answer, previewPoints may hold more candidates
         * (circleIntersection previews both intersections but outputs one), and previewLines are
         * polylines linking inputs to results.
         */
        private final List<GeoPoint> outputPoints;
        private final List<GeoPoint> previewPoints;
        private final List<List<GeoPoint>> previewLines;
        /**
         * Null on success; a non-null message marks a failed request.
         */
        private final String error;

        private Result(Operation operation,
                       List<GeoPoint> outputPoints,
                       List<GeoPoint> previewPoints,
                       List<List<GeoPoint>> previewLines,
                       String error) {
            this.operation = operation;
            // Copies are taken, so later changes to the caller's lists do not reach the snapshot.
            this.outputPoints = immutablePoints(outputPoints);
            this.previewPoints = immutablePoints(previewPoints);
            this.previewLines = immutableLines(previewLines);
            this.error = error;
        }

        private static Result success(Operation operation,
                                      List<GeoPoint> outputPoints,
                                      List<GeoPoint> previewPoints,
                                      List<List<GeoPoint>> previewLines) {
            return new Result(operation, outputPoints, previewPoints, previewLines, null);
        }

        /**
         * Failure results have a null operation and empty lists, so isValid is false for them.
         */
        private static Result error(String error) {
            return new Result(null, Collections.<GeoPoint>emptyList(),
                    Collections.<GeoPoint>emptyList(), Collections.<List<GeoPoint>>emptyList(), error);
        }

        /**
         * A success with no output points would also be invalid, but every public method here
         * returns at least one output when it succeeds.
         */
        public boolean isValid() {
            return error == null && operation != null && !outputPoints.isEmpty();
        }

        public Operation getOperation() {
            return operation;
        }

        public List<GeoPoint> getOutputPoints() {
            return outputPoints;
        }

        public List<GeoPoint> getPreviewPoints() {
            return previewPoints;
        }

        public List<List<GeoPoint>> getPreviewLines() {
            return previewLines;
        }

        public String getError() {
            return error;
        }

        private static List<GeoPoint> immutablePoints(List<GeoPoint> source) {
            return Collections.unmodifiableList(new ArrayList<GeoPoint>(source));
        }

        /**
         * Each inner line is copied as well, so both the outer and the inner lists are
         * unmodifiable.
         */
        private static List<List<GeoPoint>> immutableLines(List<List<GeoPoint>> source) {
            List<List<GeoPoint>> lines = new ArrayList<List<GeoPoint>>(source.size());
            for (List<GeoPoint> line : source) {
                lines.add(immutablePoints(line));
            }
            return Collections.unmodifiableList(lines);
        }
    }

    private CogoEngine() {
    }

    /**
     * Returns the count-1 interior points that split start-end into count equal parts, with the
     * endpoints excluded; for example, count 4 yields 3 points, previewed over the start-end line.
     */
    public static Result equalDivision(GeoPoint start, GeoPoint end, int count) {
        if (count < 2) return Result.error("Segments must be at least 2");
        // start is passed twice: once as the zone reference and once as projected index 0, with
        // end at index 1.
        Projection projection = Projection.from(start, start, end);
        if (!projection.valid || projection.distance(0, 1) < EPSILON) {
            return Result.error("Start and end points must be different");
        }
        List<GeoPoint> outputs = projection.toWgs84(CogoPlanarMath.equalDivision(
                projection.point(0, start), projection.point(1, end), count));
        return Result.success(Operation.EQUAL_DIVISION, outputs, outputs,
                Collections.<List<GeoPoint>>singletonList(points(start, end)));
    }

    /**
     * Bearing is in degrees clockwise from the grid north of the origin's zone, and distance is in
     * projected units; the target keeps the origin's altitude.
     */
    public static Result bearingDistance(GeoPoint origin, double bearing, double distance) {
        if (!Double.isFinite(bearing) || !Double.isFinite(distance) || distance <= 0.0) {
            return Result.error("Bearing must be finite and distance must be greater than 0");
        }
        Projection projection = Projection.from(origin, origin);
        if (!projection.valid) return Result.error("Unable to project the origin point");
        GeoPoint target = projection.toWgs84(CogoPlanarMath.bearingDistance(
                projection.point(0, origin), bearing, distance));
        return Result.success(Operation.BEARING_DISTANCE,
                Collections.singletonList(target), Collections.singletonList(target),
                Collections.<List<GeoPoint>>singletonList(points(origin, target)));
    }

    /**
     * selectedIndex chooses which intersection becomes the output and is clamped into range rather
     * than rejected, so -1 gives 0 and 5 gives the last one.
     */
    public static Result circleIntersection(GeoPoint firstCentre, double firstRadius,
                                            GeoPoint secondCentre, double secondRadius,
                                            int selectedIndex) {
        if (!Double.isFinite(firstRadius) || !Double.isFinite(secondRadius)
                || firstRadius <= 0.0 || secondRadius <= 0.0) {
            return Result.error("Circle radii must be greater than 0");
        }
        Projection projection = Projection.from(firstCentre, firstCentre, secondCentre);
        if (!projection.valid) return Result.error("Unable to project circle centers");
        // Identical centres are rejected here with their own message, before the math is tried.
        if (projection.distance(0, 1) < EPSILON) {
            return Result.error("Circle centers must be different");
        }

        List<GeoPoint> outputs = projection.toWgs84(CogoPlanarMath.circleIntersections(
                projection.point(0, firstCentre), firstRadius,
                projection.point(1, secondCentre), secondRadius));
        // An empty result means the centres are too far apart, or one circle lies inside the
        // other.
        if (outputs.isEmpty()) return Result.error("The circles do not intersect");

        int index = Math.min(Math.max(selectedIndex, 0), outputs.size() - 1);
        // Two spokes are drawn per intersection, one from each centre, so two intersections give
        // four preview lines.
        List<List<GeoPoint>> lines = new ArrayList<List<GeoPoint>>(outputs.size() * 2);
        for (GeoPoint point : outputs) {
            lines.add(points(firstCentre, point));
            lines.add(points(secondCentre, point));
        }
        // Only the selected point is output, but every intersection is previewed so the
        // alternative stays visible.
        return Result.success(Operation.CIRCLE_INTERSECTION,
                Collections.singletonList(outputs.get(index)), outputs, lines);
    }

    /** A positive offset is on the left side of the start-to-end direction. */
    public static Result parallelOffset(GeoPoint start, GeoPoint end, double offset) {
        if (!Double.isFinite(offset) || Math.abs(offset) < EPSILON) {
            return Result.error("Offset must be non-zero");
        }
        Projection projection = Projection.from(start, start, end);
        // The length is read before the validity check; the combined test below rejects both a
        // failed projection and coincident points.
        double length = projection.distance(0, 1);
        if (!projection.valid || length < EPSILON) {
            return Result.error("Line points must be different");
        }
        List<GeoPoint> outputs = projection.toWgs84(CogoPlanarMath.parallelOffset(
                projection.point(0, start), projection.point(1, end), offset));
        // The preview lines are the base line, the offset line, and the connectors from each base
        // endpoint to its offset point; outputs always holds exactly two points here.
        return Result.success(Operation.PARALLEL_OFFSET, outputs, outputs,
                points(points(start, end), outputs, points(start, outputs.get(0)),
                        points(end, outputs.get(1))));
    }

    public static Result perpendicularFoot(GeoPoint point, GeoPoint lineStart, GeoPoint lineEnd) {
        // The projected indices are 0 for point, 1 for lineStart and 2 for lineEnd, and the zone
        // comes from point.
        Projection projection = Projection.from(point, point, lineStart, lineEnd);
        if (!projection.valid) return Result.error("Unable to project the input points");
        double dx = projection.x(2) - projection.x(1);
        double dy = projection.y(2) - projection.y(1);
        // Squared length is compared with EPSILON, so the line must be longer than about 3.2e-5
        // projected units.
        if (dx * dx + dy * dy < EPSILON) return Result.error("Line points must be different");

        // The foot lies on the infinite line through lineStart and lineEnd, not clamped to the
        // segment, and keeps the altitude of point.
        GeoPoint foot = projection.toWgs84(CogoPlanarMath.perpendicularFoot(
                projection.point(0, point), projection.point(1, lineStart),
                projection.point(2, lineEnd)));
        return Result.success(Operation.PERPENDICULAR_FOOT,
                Collections.singletonList(foot), Collections.singletonList(foot),
                points(points(lineStart, lineEnd), points(point, foot)));
    }

    /**
     * Extends past end, away from start; the preview is a single polyline through start, end and
     * the output.
     */
    public static Result lineExtension(GeoPoint start, GeoPoint end, double distance) {
        if (!Double.isFinite(distance) || distance <= 0.0) {
            return Result.error("Extension distance must be greater than 0");
        }
        Projection projection = Projection.from(start, start, end);
        if (!projection.valid || projection.distance(0, 1) < EPSILON) {
            return Result.error("Line points must be different");
        }
        GeoPoint output = projection.toWgs84(CogoPlanarMath.extendLine(
                projection.point(0, start), projection.point(1, end), distance));
        return Result.success(Operation.LINE_EXTENSION,
                Collections.singletonList(output), Collections.singletonList(output),
                Collections.<List<GeoPoint>>singletonList(points(start, end, output)));
    }

    /** One explicit EPSG CRS for the whole operation. */
    private static final class Projection {
        /**
         * EPSG code for the UTM zone of the reference point; every forward and inverse transform
         * for this request uses it, so all points share one plane.
         */
        private final String crs;
        /**
         * Interleaved projected coordinates, with x at 2i and y at 2i+1, in the same order as the
         * points passed to from.
         */
        private final double[] xy;
        /**
         * False when the forward transform reports failure; callers check it before trusting the
         * coordinates.
         */
        private final boolean valid;

        private Projection(String crs, double[] xy, boolean valid) {
            this.crs = crs;
            this.xy = xy;
            this.valid = valid;
        }

        /**
         * Fills the array in longitude, latitude order and hands it to tryWgs84ToCrs, then keeps
         * that same array as the projected x/y.
         */
        private static Projection from(GeoPoint reference, GeoPoint... points) {
            String crs = EpsgTransform.utmEpsgCode(reference.getLongitude(), reference.getLatitude());
            double[] coords = new double[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                int pos = i * 2;
                coords[pos] = points[i].getLongitude();
                coords[pos + 1] = points[i].getLatitude();
            }
            boolean valid = EpsgTransform.tryWgs84ToCrs(crs, coords, points.length);
            return new Projection(crs, coords, valid);
        }

        private double x(int index) {
            return xy[index * 2];
        }

        private double y(int index) {
            return xy[index * 2 + 1];
        }

        private double distance(int first, int second) {
            return Math.hypot(x(second) - x(first), y(second) - y(first));
        }

        /**
         * The index must match the source GeoPoint's position in from, because the altitude comes
         * from source while x/y come from that index.
         */
        private CogoPlanarMath.Point point(int index, GeoPoint source) {
            return new CogoPlanarMath.Point(x(index), y(index), altitudeOrNaN(source));
        }

        private GeoPoint toWgs84(CogoPlanarMath.Point projected) {
            return toWgs84(projected.x, projected.y, projected.z);
        }

        private List<GeoPoint> toWgs84(List<CogoPlanarMath.Point> local) {
            List<GeoPoint> outputs = new ArrayList<GeoPoint>(local.size());
            for (CogoPlanarMath.Point point : local) outputs.add(toWgs84(point));
            return outputs;
        }

        private GeoPoint toWgs84(double x, double y, double altitude) {
            double[] coords = new double[]{x, y};
            EpsgTransform.crsToWgs84(crs, coords, 1);
            // GeoPoint takes latitude first, so coords[1] and coords[0] are swapped back here.
            return new GeoPoint(coords[1], coords[0], altitude);
        }
    }

    /**
     * A null point or a non-finite altitude becomes NaN, which CogoPlanarMath treats as no
     * altitude.
     */
    private static double altitudeOrNaN(GeoPoint point) {
        return point != null && Double.isFinite(point.getAltitude())
                ? point.getAltitude() : Double.NaN;
    }

    @SafeVarargs
    private static <T> List<T> points(T... values) {
        List<T> list = new ArrayList<T>(values.length);
        Collections.addAll(list, values);
        return list;
    }
}
