/*
 * Reads every layer listed in a GeoPackage's gpkg_geometry_columns table, with the database opened
 * read-only, and turns each row into one or more map features made of WGS84 GeoPoints, with a
 * colour and a stroke width. readProjectFeatures finds the layers and hands each to readLayer.
 * readLayer decodes each row's geometry blob and copies the other columns as attributes.
 * toFeatureRecords splits the geometry into points, lines and polygon outer rings, turning curves
 * into straight segments, and transformLayerToWgs84 then reprojects the layer's coordinates in
 * place. Read and decode failures are logged and give fewer features instead of throwing.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.sf.CircularString;
import mil.nga.sf.CompoundCurve;
import mil.nga.sf.Curve;
import mil.nga.sf.CurvePolygon;
import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryCollection;
import mil.nga.sf.LineString;
import mil.nga.sf.MultiCurve;
import mil.nga.sf.MultiLineString;
import mil.nga.sf.MultiPoint;
import mil.nga.sf.MultiPolygon;
import mil.nga.sf.MultiSurface;
import mil.nga.sf.Point;
import mil.nga.sf.Polygon;
import mil.nga.sf.PolyhedralSurface;
import mil.nga.sf.Surface;

import org.osmdroid.util.GeoPoint;

public class QgisFeatureReader {
    private static final String TAG = "QgisFeatureReader";
    /**
     * Longest angle covered by one straight segment when an arc is densified; a 180° arc becomes
     * 36 segments.
     */
    private static final double ARC_STEP_RADIANS = Math.toRadians(5);
    /**
     * Coordinates are reprojected in chunks of this many, so the xy buffer holds at most 20,000
     * doubles.
     */
    private static final int TRANSFORM_BATCH_SIZE = 10_000;

    /**
     * Default layer definitions keyed by layer name, in insertion order; readers use them for the
     * colours and stroke widths of known survey tables.
     */
    private final Map<String, RtkProjectLayer> defaultLayerDefinitions;

    public QgisFeatureReader(Context context) {
        defaultLayerDefinitions = new LinkedHashMap<>();
        // If two default layers share a name, the later one replaces the earlier in the map.
        for (RtkProjectLayer layer : RtkSurveyConstants.defaultLayers()) {
            defaultLayerDefinitions.put(layer.getName(), layer);
        }
    }

    /**
     * Uses EPSG:4326 as the fallback CRS for layers whose srs_id cannot be canonicalized.
     */
    public List<QgisFeatureRecord> readProjectFeatures(File databaseFile) {
        return readProjectFeatures(databaseFile, "EPSG:4326");
    }

    /**
     * Returns an empty list for a null or missing file. Features are added one layer at a time, so
     * if a later layer throws, the features from earlier layers are still returned. The database
     * is closed in every case.
     */
    public List<QgisFeatureRecord> readProjectFeatures(File databaseFile, String fallbackCrs) {
        List<QgisFeatureRecord> features = new ArrayList<>();
        if (databaseFile == null || !databaseFile.exists()) {
            return features;
        }
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            for (LayerInfo layer : discoverLayers(database, fallbackCrs)) {
                features.addAll(readLayer(database, layer));
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Failed to read GeoPackage layers: " + databaseFile.getAbsolutePath(), e);
        } finally {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return features;
    }

    /**
     * Returns one LayerInfo per geometry column, sorted by table name. Each srs_id becomes a code
     * such as "EPSG:3857" for srs_id 3857 before it is canonicalized, and the fallback CRS is used
     * when canonicalize returns null.
     */
    private List<LayerInfo> discoverLayers(SQLiteDatabase database, String fallbackCrs) {
        List<LayerInfo> layers = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(
                "SELECT table_name, column_name, geometry_type_name, srs_id FROM gpkg_geometry_columns ORDER BY table_name",
                null)) {
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(0);
                String geometryColumn = cursor.getString(1);
                String geometryType = cursor.getString(2);
                int srsId = cursor.getInt(3);
                String crs = EpsgTransform.canonicalize("EPSG:" + srsId);
                if (crs == null) crs = fallbackCrs;
                String idColumn = resolveIdColumn(database, tableName);
                layers.add(new LayerInfo(tableName, geometryColumn, geometryType, idColumn, crs));
            }
        }
        return layers;
    }

    private String resolveIdColumn(SQLiteDatabase database, String tableName) {
        String fallback = null;
        String sql = "PRAGMA table_info(" + quoteIdentifier(tableName) + ")";
        try (Cursor cursor = database.rawQuery(sql, null)) {
            int nameIndex = cursor.getColumnIndex("name");
            int primaryKeyIndex = cursor.getColumnIndex("pk");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                if (cursor.getInt(primaryKeyIndex) > 0) return name;
                if ("id".equalsIgnoreCase(name) || "fid".equalsIgnoreCase(name)) {
                    fallback = name;
                }
            }
        }
        return fallback == null ? "rowid" : fallback;
    }

    /**
     * Reads every row ordered by the id column. Rows whose geometry is null or cannot be decoded
     * are skipped. If the cursor fails partway, the features built so far are kept and still
     * reprojected.
     */
    private List<QgisFeatureRecord> readLayer(SQLiteDatabase database, LayerInfo layer) {
        List<QgisFeatureRecord> features = new ArrayList<>();
        String sql = "SELECT * FROM " + quoteIdentifier(layer.tableName) + " ORDER BY " + quoteIdentifier(layer.idColumn);
        try (Cursor cursor = database.rawQuery(sql, null)) {
            String[] columns = cursor.getColumnNames();
            int geometryIndex = cursor.getColumnIndex(layer.geometryColumn);
            int idIndex = cursor.getColumnIndex(layer.idColumn);
            while (cursor.moveToNext()) {
                // A negative index means the geometry column is not in the result set, so every
                // row of the layer is skipped.
                if (geometryIndex < 0 || cursor.isNull(geometryIndex)) continue;
                byte[] geometryBytes = cursor.getBlob(geometryIndex);
                Geometry geometry;
                try {
                    GeoPackageGeometryData geometryData = GeoPackageGeometryData.create(geometryBytes);
                    geometry = geometryData.getOrReadGeometry();
                } catch (IOException | RuntimeException e) {
                    AppLogger.w(TAG, "Unable to decode " + layer.tableName + " geometry", e);
                    continue;
                }
                if (geometry == null) continue;
                // SELECT * does not return "rowid", so when that is the id column the id is the
                // 1-based cursor position: the third row gets 3.
                long featureId = idIndex >= 0 ? cursor.getLong(idIndex) : cursor.getPosition() + 1L;
                Map<String, Object> attributes = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    // The geometry blob is left out of the attributes. The same map instance is
                    // shared by every part record built from this row.
                    if (i == geometryIndex) continue;
                    attributes.put(columns[i], readCursorValue(cursor, i));
                }
                features.addAll(toFeatureRecords(layer, featureId, attributes, geometry));
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "Unable to read imported layer " + layer.tableName, e);
        }
        // This runs after the try block, so a partly read layer is still converted to WGS84.
        transformLayerToWgs84(layer, features);
        return features;
    }

    /**
     * Each non-empty atomic piece becomes one record. The first kept piece keeps the row id and
     * later pieces get stablePartId ids. Empty pieces are skipped before partIndex advances, so
     * they use no part number.
     */
    private List<QgisFeatureRecord> toFeatureRecords(LayerInfo layer,
                                                     long featureId,
                                                     Map<String, Object> attributes,
                                                     Geometry geometry) {
        List<AtomicGeometry> pieces = new ArrayList<>();
        collectAtomicGeometries(geometry, pieces);
        List<QgisFeatureRecord> records = new ArrayList<>();
        int partIndex = 0;
        for (AtomicGeometry piece : pieces) {
            if (piece.coordinates.isEmpty()) continue;
            // Copied so that replacing the coordinates with the attribute position leaves the
            // piece untouched.
            List<double[]> trackedCoordinates = new ArrayList<>(piece.coordinates);
            if (piece.type == RtkProjectLayer.GeometryType.POINT && "rtk_points".equals(layer.tableName)) {
                // Survey points carry their WGS84 position in attributes; prefer it over the stored geometry.
                GeoPoint wgs84Point = pointFromWgs84Attributes(attributes);
                if (wgs84Point != null) {
                    trackedCoordinates.clear();
                    // Stored as [lon, lat, alt] to match the x, y, z order of the geometry
                    // coordinates.
                    trackedCoordinates.add(new double[]{
                            wgs84Point.getLongitude(),
                            wgs84Point.getLatitude(),
                            wgs84Point.getAltitude()
                    });
                }
            }
            int color = resolveColor(layer.tableName, piece.type, attributes);
            QgisFeatureRecord record = new QgisFeatureRecord(partIndex == 0 ? featureId : stablePartId(featureId, partIndex), layer.tableName, piece.type, attributes, color, defaultStrokeWidth(layer.tableName));
            for (double[] coordinate : trackedCoordinates) {
                // GeoPoint takes latitude first, so y (index 1) comes before x (index 0).
                record.getGeometry().add(new GeoPoint(coordinate[1], coordinate[0], coordinate[2]));
            }
            if (!record.getGeometry().isEmpty()) {
                records.add(record);
            }
            partIndex++;
        }
        return records;
    }

    /**
     * Does nothing when the CRS is null or EPSG:4326 (in any case). It gathers the GeoPoint
     * objects themselves, packs their lon/lat into xy, transforms each batch and writes the
     * results back into the same points. Altitude is not changed. For 25,000 points the batches
     * hold 10,000, 10,000 and 5,000 points. It stops at the first batch that tryCrsToWgs84
     * rejects, so that batch and all later ones stay in the layer's CRS.
     */
    private void transformLayerToWgs84(LayerInfo layer, List<QgisFeatureRecord> features) {
        if (layer.crs == null || "EPSG:4326".equalsIgnoreCase(layer.crs)) return;
        List<GeoPoint> coordinates = new ArrayList<>();
        for (QgisFeatureRecord feature : features) {
            // These survey points already took their position from the WGS84 attributes in
            // toFeatureRecords, so transforming them again would move them.
            if ("rtk_points".equals(layer.tableName)
                    && pointFromWgs84Attributes(feature.getAttributes()) != null) {
                continue;
            }
            coordinates.addAll(feature.getGeometry());
        }
        for (int offset = 0; offset < coordinates.size(); offset += TRANSFORM_BATCH_SIZE) {
            int count = Math.min(TRANSFORM_BATCH_SIZE, coordinates.size() - offset);
            double[] xy = new double[count * 2];
            for (int i = 0; i < count; i++) {
                GeoPoint point = coordinates.get(offset + i);
                xy[i * 2] = point.getLongitude();
                xy[i * 2 + 1] = point.getLatitude();
            }
            if (!EpsgTransform.tryCrsToWgs84(layer.crs, xy, count)) return;
            for (int i = 0; i < count; i++) {
                GeoPoint point = coordinates.get(offset + i);
                point.setCoords(xy[i * 2 + 1], xy[i * 2]);
            }
        }
    }

    /**
     * Feature 7 part 2 gives 7002. Every part from 999 on gets the same id, for example 7999. Part
     * 0 keeps the plain id 7, not 7000.
     */
    private long stablePartId(long featureId, int partIndex) {
        return featureId * 1000L + Math.min(partIndex, 999);
    }

    /**
     * Recursively flattens a geometry into single drawable pieces. Points become POINT. Line
     * strings and compound curves become LINESTRING. Curve polygons become POLYGON from the
     * exterior ring only, so holes are dropped. A geometry type not matched by any branch adds
     * nothing.
     */
    private void collectAtomicGeometries(Geometry geometry, List<AtomicGeometry> output) {
        if (geometry instanceof Point) {
            List<double[]> coordinates = new ArrayList<>();
            coordinates.add(toCoord((Point) geometry));
            output.add(new AtomicGeometry(RtkProjectLayer.GeometryType.POINT, coordinates));
            return;
        }
        if (geometry instanceof MultiPoint) {
            for (Point point : ((MultiPoint) geometry).getPoints()) {
                collectAtomicGeometries(point, output);
            }
            return;
        }
        if (geometry instanceof CompoundCurve) {
            List<double[]> coordinates = new ArrayList<>();
            appendCurve(coordinates, (CompoundCurve) geometry);
            output.add(new AtomicGeometry(RtkProjectLayer.GeometryType.LINESTRING, coordinates));
            return;
        }
        // CircularString is a LineString subtype, so circular strings also land here and
        // appendLineString densifies them.
        if (geometry instanceof LineString) {
            List<double[]> coordinates = new ArrayList<>();
            appendLineString(coordinates, (LineString) geometry);
            output.add(new AtomicGeometry(RtkProjectLayer.GeometryType.LINESTRING, coordinates));
            return;
        }
        if (geometry instanceof MultiLineString) {
            for (LineString lineString : ((MultiLineString) geometry).getLineStrings()) {
                collectAtomicGeometries(lineString, output);
            }
            return;
        }
        // In the mil.nga.sf model Polygon extends CurvePolygon, so plain polygons from
        // MultiPolygon and PolyhedralSurface are handled here too.
        if (geometry instanceof CurvePolygon) {
            Curve ring = ((CurvePolygon) geometry).getExteriorRing();
            List<double[]> coordinates = new ArrayList<>();
            // A null ring leaves the coordinates empty, and toFeatureRecords then drops the piece.
            if (ring != null) appendCurve(coordinates, ring);
            output.add(new AtomicGeometry(RtkProjectLayer.GeometryType.POLYGON, coordinates));
            return;
        }
        if (geometry instanceof MultiPolygon) {
            for (Polygon polygon : ((MultiPolygon) geometry).getPolygons()) {
                collectAtomicGeometries(polygon, output);
            }
            return;
        }
        if (geometry instanceof PolyhedralSurface) {
            for (Polygon polygon : ((PolyhedralSurface) geometry).getPolygons()) {
                collectAtomicGeometries(polygon, output);
            }
            return;
        }
        if (geometry instanceof MultiCurve) {
            for (Curve curve : ((MultiCurve<?>) geometry).getCurves()) {
                collectAtomicGeometries(curve, output);
            }
            return;
        }
        if (geometry instanceof MultiSurface) {
            for (Surface surface : ((MultiSurface<?>) geometry).getSurfaces()) {
                collectAtomicGeometries(surface, output);
            }
            return;
        }
        // Collections not matched above recurse into each child. Any other geometry type falls
        // through and contributes nothing.
        if (geometry instanceof GeometryCollection) {
            for (Geometry child : ((GeometryCollection<?>) geometry).getGeometries()) {
                collectAtomicGeometries(child, output);
            }
        }
    }

    /**
     * Only compound curves and line strings add coordinates. Because of appendUnique, a joint
     * shared by consecutive segments appears once.
     */
    private void appendCurve(List<double[]> coordinates, Curve curve) {
        if (curve instanceof CompoundCurve) {
            for (LineString lineString : ((CompoundCurve) curve).getLineStrings()) {
                appendLineString(coordinates, lineString);
            }
        } else if (curve instanceof LineString) {
            appendLineString(coordinates, (LineString) curve);
        }
    }

    private void appendLineString(List<double[]> coordinates, LineString lineString) {
        if (lineString instanceof CircularString) {
            appendCircularString(coordinates, (CircularString) lineString);
            return;
        }
        for (Point point : lineString.getPoints()) {
            appendUnique(coordinates, toCoord(point));
        }
    }

    /**
     * With fewer than three points the points are copied as straight vertices. Otherwise arcs are
     * taken over the triples (0,1,2), (2,3,4) and so on, each starting where the previous one
     * ended. With an even count the last point belongs to no triple and is not appended.
     */
    private void appendCircularString(List<double[]> coordinates, CircularString circularString) {
        List<Point> points = circularString.getPoints();
        if (points.size() < 3) {
            for (Point point : points) {
                appendUnique(coordinates, toCoord(point));
            }
            return;
        }
        // The first point is added here because appendArc never emits its own start.
        appendUnique(coordinates, toCoord(points.get(0)));
        for (int index = 0; index + 2 < points.size(); index += 2) {
            appendArc(coordinates, points.get(index), points.get(index + 1), points.get(index + 2));
        }
    }

    /**
     * Fits the circle through start, middle and end and samples it from start toward end; start
     * itself is never appended because the caller or the previous arc already added it. When start
     * equals end and middle differs, the arc is a full circle with start and middle opposite.
     */
    private void appendArc(List<double[]> coordinates, Point start, Point middle, Point end) {
        double x1 = start.getX();
        double y1 = start.getY();
        double x2 = middle.getX();
        double y2 = middle.getY();
        double x3 = end.getX();
        double y3 = end.getY();
        boolean fullCircle = x1 == x3 && y1 == y3 && (x1 != x2 || y1 != y2);
        // This is twice the cross product of the three points, so near zero means they are
        // collinear and the span is emitted as two straight segments instead of an arc, unless
        // start equals end, which makes a full circle.
        double denominator = 2D * (x1 * (y2 - y3) + x2 * (y3 - y1)
                + x3 * (y1 - y2));
        if (!fullCircle && Math.abs(denominator) < 1e-12) {
            appendUnique(coordinates, toCoord(middle));
            appendUnique(coordinates, toCoord(end));
            return;
        }

        double squaredStart = x1 * x1 + y1 * y1;
        double squaredMiddle = x2 * x2 + y2 * y2;
        double squaredEnd = x3 * x3 + y3 * y3;
        // For (1,0), (0,1), (-1,0) the denominator is 4 and every squared term is 1, so centerX =
        // (1 + 0 − 1) / 4 = 0 and centerY = (−1 + 2 − 1) / 4 = 0. For a full circle the centre is
        // the midpoint of start and middle.
        double centerX = fullCircle ? (x1 + x2) / 2D : (squaredStart * (y2 - y3)
                + squaredMiddle * (y3 - y1)
                + squaredEnd * (y1 - y2)) / denominator;
        double centerY = fullCircle ? (y1 + y2) / 2D : (squaredStart * (x3 - x2)
                + squaredMiddle * (x1 - x3)
                + squaredEnd * (x2 - x1)) / denominator;

        double startAngle = Math.atan2(y1 - centerY, x1 - centerX);
        double middleAngle = Math.atan2(y2 - centerY, x2 - centerX);
        double endAngle = Math.atan2(y3 - centerY, x3 - centerX);
        double counterClockwise = positiveAngle(endAngle - startAngle);
        double forwardMiddle = positiveAngle(middleAngle - startAngle);
        // Picks the direction whose sweep passes the middle point. With start at 0°, middle at 90°
        // and end at 180°, the sweep is +180°. With the middle at 270°, it is −180°.
        // A full circle turns 360° counter-clockwise.
        double signedSweep = fullCircle ? 2D * Math.PI : forwardMiddle <= counterClockwise + 1e-10
                ? counterClockwise
                : -positiveAngle(startAngle - endAngle);
        // The number of segments is ceil(|sweep| / 5°) and never less than 2: 180° gives 36, a
        // full circle gives 72, and 3° gives 2.
        int segments = Math.max(2, (int) Math.ceil(Math.abs(signedSweep) / ARC_STEP_RADIANS));
        double radius = Math.hypot(x1 - centerX, y1 - centerY);
        // Z is interpolated linearly from start to end and the middle Z is ignored. A missing end
        // Z reuses the start Z, and a missing start Z counts as 0.
        double z1 = start.getZ() != null ? start.getZ() : 0D;
        double z3 = end.getZ() != null ? end.getZ() : z1;

        // Sampling starts at index 1, so the start point is never emitted. The final sample falls
        // at the end angle up to rounding.
        for (int index = 1; index <= segments; index++) {
            double ratio = (double) index / segments;
            double angle = startAngle + signedSweep * ratio;
            appendUnique(coordinates, new double[]{
                    centerX + Math.cos(angle) * radius,
                    centerY + Math.sin(angle) * radius,
                    z1 + (z3 - z1) * ratio
            });
        }
    }

    /**
     * Drops a coordinate only when it matches the last appended one, within 1e-12 in x and y and
     * 1e-9 in z. Equal points that are not next to each other, such as a ring's closing point, are
     * kept.
     */
    private void appendUnique(List<double[]> coordinates, double[] coordinate) {
        if (!coordinates.isEmpty()) {
            double[] last = coordinates.get(coordinates.size() - 1);
            if (Math.abs(last[0] - coordinate[0]) < 1e-12
                    && Math.abs(last[1] - coordinate[1]) < 1e-12
                    && Math.abs(last[2] - coordinate[2]) < 1e-9) {
                return;
            }
        }
        coordinates.add(coordinate);
    }

    /**
     * A missing Z becomes 0 so that every coordinate has three values.
     */
    private double[] toCoord(Point point) {
        return new double[]{point.getX(), point.getY(), point.getZ() != null ? point.getZ() : 0D};
    }

    /**
     * Both wgs84_lon and wgs84_lat must be numeric; readCursorValue yields Long or Double for
     * SQLite integers and reals, and text values return null. A missing or non-numeric height
     * becomes 0.
     */
    private GeoPoint pointFromWgs84Attributes(Map<String, Object> attributes) {
        Object longitude = attributes.get("wgs84_lon");
        Object latitude = attributes.get("wgs84_lat");
        if (!(longitude instanceof Number) || !(latitude instanceof Number)) return null;
        Object height = attributes.get("wgs84_ellipsoidal_height");
        double altitude = height instanceof Number ? ((Number) height).doubleValue() : 0D;
        return new GeoPoint(((Number) latitude).doubleValue(), ((Number) longitude).doubleValue(), altitude);
    }

    /**
     * Checks colour sources in order: a non-blank "color" attribute that parses, RTK track rules,
     * then the default layer's fill colour for polygons or its stroke colour otherwise, and
     * finally a hue derived from the table name.
     */
    private int resolveColor(String tableName, RtkProjectLayer.GeometryType type,
                             Map<String, Object> attributes) {
        Object explicitColor = attributes.get("color");
        if (explicitColor instanceof String && !((String) explicitColor).trim().isEmpty()) {
            try {
                return Color.parseColor(normalizeColor((String) explicitColor));
            } catch (IllegalArgumentException ignored) {
            }
        }
        Integer trackColor = resolveTrackColor(tableName, attributes);
        if (trackColor != null) return trackColor;
        Integer generatedPpkTrackColor = resolveGeneratedPpkTrackColor(tableName, attributes);
        if (generatedPpkTrackColor != null) return generatedPpkTrackColor;
        RtkProjectLayer defaultLayer = defaultLayerDefinitions.get(tableName);
        if (defaultLayer != null) {
            String color = type == RtkProjectLayer.GeometryType.POLYGON
                    ? defaultLayer.getFillColor()
                    : defaultLayer.getStrokeColor();
            try {
                return Color.parseColor(normalizeColor(color));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // floorMod keeps the hue in 0–359 even when hashCode is negative. Polygons get alpha 96 so
        // that features underneath stay visible.
        float hue = Math.floorMod(tableName.hashCode(), 360);
        int alpha = type == RtkProjectLayer.GeometryType.POLYGON ? 96 : 255;
        return Color.HSVToColor(alpha, new float[]{hue, 0.72f, 0.82f});
    }

    /**
     * Every rtk_track feature gets a colour: its PPK quality colour when it is a generated PPK
     * track with a recognized quality, and otherwise the fixed light grey.
     */
    private Integer resolveTrackColor(String tableName, Map<String, Object> attributes) {
        if (!"rtk_track".equals(tableName)) return null;
        Integer generatedColor = resolveGeneratedPpkTrackColor(tableName, attributes);
        if (generatedColor != null) return generatedColor;
        return 0xFFD6D6D6;
    }

    /**
     * Quality is matched by lower-case substring in the order single, float, fix. For example "RTK
     * Float" gives FLOAT_ARGB, and a value containing both "single" and "float" gives SINGLE_ARGB.
     */
    private Integer resolveGeneratedPpkTrackColor(String tableName, Map<String, Object> attributes) {
        if (!"rtk_track".equals(tableName) || !isGeneratedPpkTrack(attributes)) {
            return null;
        }
        Object qualityValue = attributes.get("rtk_quality");
        if (qualityValue == null) return null;
        String quality = String.valueOf(qualityValue).toLowerCase(Locale.US);
        if (quality.contains("single")) return GnssQualityColors.SINGLE_ARGB;
        if (quality.contains("float")) return GnssQualityColors.FLOAT_ARGB;
        if (quality.contains("fixed") || quality.contains("fix")) return GnssQualityColors.FIXED_ARGB;
        return null;
    }

    /**
     * A track counts as a generated PPK track when its name starts with "ppk_track_" or its
     * description starts with "PPK result:".
     */
    private boolean isGeneratedPpkTrack(Map<String, Object> attributes) {
        Object name = attributes.get("name");
        if (name != null && String.valueOf(name).startsWith("ppk_track_")) return true;
        Object description = attributes.get("description");
        return description != null && String.valueOf(description).startsWith("PPK result:");
    }

    /**
     * Uses the default layer's stroke width for known tables and 2 for all others.
     */
    private float defaultStrokeWidth(String tableName) {
        RtkProjectLayer layer = defaultLayerDefinitions.get(tableName);
        return layer != null ? layer.getStrokeWidth() : 2f;
    }

    /**
     * Strips one leading '#' and upper-cases the rest, so "a1b2c3" becomes "#A1B2C3". Any length
     * other than 6 or 8 gives the fixed default string, which keeps Color.parseColor on RRGGBB or
     * AARRGGBB input.
     */
    private String normalizeColor(String color) {
        if (color == null) return "#FF0000FF";
        if (color.startsWith("#")) color = color.substring(1);
        if (color.length() != 6 && color.length() != 8) return "#FF0000FF";
        return "#" + color.toUpperCase(Locale.US);
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so my"tbl becomes "my""tbl".
     */
    private String quoteIdentifier(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * Maps SQLite storage types to Java values: null, Long, Double, byte[], and String for text.
     */
    private Object readCursorValue(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return cursor.getString(index);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted into [0, 2π); for
     * example −π/2 becomes 3π/2.
     */
    private double positiveAngle(double radians) {
        double result = radians % (2D * Math.PI);
        return result < 0D ? result + 2D * Math.PI : result;
    }

    /**
     * Holds one gpkg_geometry_columns row together with its resolved id column and CRS.
     */
    private static class LayerInfo {
        final String tableName;
        final String geometryColumn;
        final String declaredGeometryType;
        final String idColumn;
        final String crs;

        LayerInfo(String tableName, String geometryColumn, String declaredGeometryType,
                  String idColumn, String crs) {
            this.tableName = tableName;
            this.geometryColumn = geometryColumn;
            this.declaredGeometryType = declaredGeometryType;
            this.idColumn = idColumn;
            this.crs = crs;
        }
    }

    /**
     * Holds one single-part geometry with its [x, y, z] coordinates in the layer's CRS.
     */
    private static class AtomicGeometry {
        final RtkProjectLayer.GeometryType type;
        final List<double[]> coordinates;

        AtomicGeometry(RtkProjectLayer.GeometryType type, List<double[]> coordinates) {
            this.type = type;
            this.coordinates = coordinates;
        }
    }
}
