/*
 * Keeps one GeoPackage SQLite database open for a survey project and writes features that QGIS can
 * read. createProject, open or ensureSurveyLayers must run first, because they set the shared
 * database, file and crs fields that every later call reads; most public methods return an empty
 * or failure value while nothing is open. Coordinates arrive as WGS84 [lon, lat, height]:
 * buildGeometry projects them into the stored CRS, encodeGeometry turns them into a GeoPackage
 * blob plus envelope, and insertGeometry or updateGeometryRecord write the row and its RTree
 * entry. Per-vertex capture metadata goes to rtk_capture_vertices, keyed by layer, feature and
 * vertex index. The PPK methods later replace captured positions with the nearest post-processed
 * RTK solution and generate track lines split by solution quality, all through the same write
 * helpers.
 */
package com.dravenix.rtk.bridge.project;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryEnvelope;
import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import mil.nga.sf.Polygon;

import org.rennetor.ModernProj;

/**
 * GeoPackage 数据读写（用于与 QGIS 互操作的项目数据格式）。
 *
 * 核心依赖：
 * - GeoPackage 提供核心表 + RTree：建表、插入/更新几何、元数据与 rtree 索引。
 * - EpsgTransform / ModernProj 提供 EPSG SRS 与 WKT：将 CRS 转换为 gpkg_spatial_ref_sys 可用定义。
 */
public class RtkGeoPackageStore {

    private static final String TAG = "RtkGeoPackageStore";

    private static final String TABLE_CONTENTS = "gpkg_contents";
    private static final String TABLE_GEOMETRY_COLUMNS = "gpkg_geometry_columns";
    private static final String TABLE_SRS = "gpkg_spatial_ref_sys";
    private static final String TABLE_EXTENSIONS = "gpkg_extensions";
    /**
     * Public so other code can name the per-vertex capture table. It is created together with the
     * GeoPackage core tables and again on every open, so older files gain it.
     */
    public static final String TABLE_CAPTURE_VERTICES = "rtk_capture_vertices";
    private static final String EXTENSION_R_TREE = "gpkg_rtree_index";
    /**
     * GLOB pattern matched against the name column of rtk_track. Together with the generated
     * description it identifies tracks made by insertPpkResultTracks, whose names come from
     * ppkTrackName and therefore start with ppk_track_.
     */
    private static final String PPK_TRACK_NAME_GLOB = "ppk_track_*";
    /**
     * A same-quality track segment longer than target plus tolerance (140 points) is cut into
     * chunks of the target size (120 points); a segment of up to 140 points stays one line. See
     * ppkTrackSegmentEnd.
     */
    private static final int PPK_TRACK_TARGET_POINTS = 120;
    private static final int PPK_TRACK_TOLERANCE_POINTS = 20;

    private final Context context;
    /**
     * Null until createProject, ensureSurveyLayers or open succeeds, and reset to null by close;
     * isOpen checks it before reads and writes.
     */
    private SQLiteDatabase database;
    private File file;
    /**
     * Storage CRS of the open file as an EPSG string. buildGeometry projects WGS84 input into it
     * and encodeGeometry stamps its SRID into every geometry blob, so it has to match the CRS the
     * feature tables were registered with.
     */
    private String crs = "EPSG:4326";

    public RtkGeoPackageStore(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived store does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public boolean createProject(File gpkgFile, RtkProject project) {
        // An existing file is never overwritten: this returns false before any field or file is
        // changed.
        if (gpkgFile.exists()) {
            AppLogger.e(TAG, "GeoPackage already exists: " + gpkgFile.getAbsolutePath());
            return false;
        }

        File parentDir = gpkgFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            AppLogger.e(TAG, "Failed to create parent directory: " + parentDir.getAbsolutePath());
            return false;
        }

        this.file = gpkgFile;
        // A null or blank project CRS falls back to WGS84. The chosen value feeds the SRS row, the
        // feature table registration and all later geometry encoding.
        this.crs = project.getCrs() != null && !project.getCrs().trim().isEmpty()
                ? project.getCrs() : "EPSG:4326";
        // 未设置时让 RtkProject 的 dataFilePath 指向新 GPKG
        if (project.getDataFilePath() == null) {
            project.setDataFilePath(gpkgFile.getAbsolutePath());
        }

        // openOrCreateDatabase creates an empty SQLite file here, which the failure paths below
        // delete so that a half-built GeoPackage is not left on disk.
        database = SQLiteDatabase.openOrCreateDatabase(gpkgFile, null);
        List<RtkProjectLayer> layers = RtkSurveyConstants.defaultLayers();

        // Core tables, the SRS row and every default layer table are created in one transaction,
        // so an unsupported CRS (insertSrs throws) rolls all of them back.
        try {
            database.beginTransaction();
            createCoreTables();
            insertSrs(this.crs);
            for (RtkProjectLayer layer : layers) {
                createFeatureTable(layer, this.crs);
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLogger.e(TAG, "Failed to create GeoPackage", ex);
            // The transaction has to be ended before close(); once close sets database to null,
            // the call in the finally block does nothing.
            endTransactionIfNeeded();
            close();
            if (gpkgFile.exists() && !gpkgFile.delete()) {
                AppLogger.w(TAG, "Failed to delete incomplete GeoPackage");
            }
            return false;
        } finally {
            endTransactionIfNeeded();
        }

        try {
            // RTree 索引在表创建事务结束后单独执行（通过 gpkg_rtree_index 扩展）
            for (RtkProjectLayer layer : layers) {
                try {
                    createRTreeIndex(layer.getName());
                } catch (Exception ex) {
                    // rtree 不可用时数据写入仍可工作，只是没有空间索引
                    AppLogger.w(TAG, "RTree unavailable for " + layer.getName()
                            + ", continue without spatial index", ex);
                }
            }
            AppLogger.d(TAG, "Created GeoPackage project: " + gpkgFile.getName());
            return true;
        } catch (Exception ex) {
            AppLogger.e(TAG, "Failed to create GeoPackage", ex);
            close();
            if (gpkgFile.exists() && !gpkgFile.delete()) {
                AppLogger.w(TAG, "Failed to delete incomplete GeoPackage");
            }
            return false;
        }
    }

    /**
     * Upgrades an imported GeoPackage in place: missing core tables, the SRS row and missing
     * default layers are created, while existing default layers only gain missing columns. Returns
     * false if the file is absent or the schema step throws, in which case nothing from that step
     * is kept.
     */
    public boolean ensureSurveyLayers(File gpkgFile, String crs) {
        if (gpkgFile == null || !gpkgFile.exists()) {
            return false;
        }

        this.file = gpkgFile;
        this.crs = crs == null || crs.trim().isEmpty() ? "EPSG:4326" : crs;
        try {
            database = SQLiteDatabase.openDatabase(gpkgFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            database.beginTransaction();
            createCoreTables();
            // insertSrs is skipped when a row with this SRID already exists, so an imported file's
            // own definition stays. The lookup uses resolveSrid, which falls back to DEFAULT_SRID
            // for an unparseable code.
            if (!srsExists(resolveSrid(this.crs))) {
                insertSrs(this.crs);
            }
            for (RtkProjectLayer layer : RtkSurveyConstants.defaultLayers()) {
                if (!tableExists(layer.getName())) {
                    createFeatureTable(layer, this.crs);
                } else {
                    ensureLayerColumns(layer);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLogger.e(TAG, "Failed to add survey layers to imported GeoPackage", ex);
            return false;
        } finally {
            endTransactionIfNeeded();
        }

        // Unlike createProject, one try wraps all layers, so the first RTree failure leaves the
        // remaining layers without an index. The method still returns true because features can be
        // written without them.
        try {
            for (RtkProjectLayer layer : RtkSurveyConstants.defaultLayers()) {
                createRTreeIndex(layer.getName());
            }
        } catch (Exception ex) {
            AppLogger.w(TAG, "Imported survey layers are usable without RTree indexes", ex);
        }
        return true;
    }

    public boolean open(File gpkgFile) {
        // The default assumes a WGS84 file: geometry written through this store is then encoded as
        // EPSG:4326 whatever SRS the file declares.
        return open(gpkgFile, "EPSG:4326");
    }

    /**
     * Records crs as the storage CRS without comparing it to the SRS stored in the file, so
     * callers must pass the CRS the file actually uses.
     */
    public boolean open(File gpkgFile, String crs) {
        if (!gpkgFile.exists()) {
            AppLogger.e(TAG, "GeoPackage not found: " + gpkgFile.getAbsolutePath());
            return false;
        }
        this.file = gpkgFile;
        this.crs = crs == null || crs.trim().isEmpty() ? "EPSG:4326" : crs;
        database = SQLiteDatabase.openDatabase(gpkgFile.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        if (database != null && database.isOpen()) {
            // Brings older files up to the current schema on every open: the capture-vertex table
            // is created if absent and default layers receive missing columns. This runs outside a
            // transaction.
            ensureDefaultLayerSchema();
        }
        return database != null && database.isOpen();
    }

    public void close() {
        // Can be called when nothing is open; afterwards database is always null, so isOpen
        // reports false.
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public File getFile() {
        return file;
    }

    /**
     * 列出所有矢量层表名。
     *
     * 底层：gpkg_contents 表（GeoPackage 元数据表），按 data_type=features 过滤。
     */
    public List<String> listLayerNames() {
        // Returns an empty list when closed. Only tables registered in gpkg_contents with
        // data_type features are listed, sorted by name, so a table without a contents row is not
        // found.
        List<String> names = new ArrayList<String>();
        if (!isOpen()) {
            return names;
        }
        try (Cursor cursor = database.query(TABLE_CONTENTS, new String[]{"table_name"},
                "data_type = ?", new String[]{"features"}, null, null, "table_name")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * 读取图层所有要素的全部列，按 id 排序。
     *
     * 底层：通过 SELECT * 读取所有列（geom 字段以 byte[] 返回）。
     */
    public List<Map<String, Object>> queryFeatures(String layerName) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (!isOpen()) {
            return rows;
        }
        // layerName is placed into the SQL text as is, so it must be an existing table name. Each
        // row becomes a map keyed by column name in table order, with values typed by
        // readCursorValue.
        try (Cursor cursor = database.rawQuery(
                "SELECT * FROM " + layerName + " ORDER BY id", null)) {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], readCursorValue(cursor, i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 编辑已有要素的属性（仅更新属性，不更新 geom）。
     *
     * 底层：通过 SQLiteDatabase.update + ContentValues 写入。
     */
    public boolean updateFeatureAttributes(String layerName, long featureId,
            Map<String, Object> attributes) {
        // Returns false when closed, for a null or empty map, and when every key is id or geom.
        // Those two keys are skipped case-insensitively, so this method cannot change the key or
        // the geometry.
        if (!isOpen() || attributes == null || attributes.isEmpty()) {
            return false;
        }
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String key = entry.getKey();
            if ("id".equalsIgnoreCase(key) || "geom".equalsIgnoreCase(key)) {
                continue;
            }
            putValue(values, key, entry.getValue());
        }
        if (values.size() == 0) {
            return false;
        }
        // The update returns the number of changed rows; 0 means no feature has this id and is
        // reported as false.
        int rows = database.update(layerName, values, "id = ?",
                new String[]{String.valueOf(featureId)});
        return rows > 0;
    }

    /**
     * 按坐标列表替换要素几何（坐标顺序为 [lon, lat]，高程可选）。
     */
    public boolean updateGeometryFromCoordinates(String layerName, long featureId,
            RtkProjectLayer.GeometryType type, List<double[]> coordinates) {
        return updateGeometryFromCoordinates(layerName, featureId, type, coordinates, null);
    }

    public boolean updateGeometryFromCoordinates(String layerName, long featureId,
            RtkProjectLayer.GeometryType type, List<double[]> coordinates,
            List<QgisVertexCapture> vertexCaptures) {
        // Rebuilds the geometry from WGS84 coordinates and refreshes derived attributes from them.
        // With vertexCaptures given, its size must equal the coordinate count, or
        // replaceVertexCaptures throws and the whole update rolls back.
        Geometry geometry = buildGeometry(type, coordinates);
        // Null means an unknown type, a POINT with no coordinate, or a failed projection into the
        // storage CRS.
        if (geometry == null) {
            return false;
        }
        Map<String, Object> attrs = computeDualCrsAttributes(coordinates);
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            putPolygonArea(attrs, coordinates);
        }
        return updateGeometry(layerName, featureId, geometry, attrs,
                coordinates, vertexCaptures);
    }

    /** 计算 WGS84 经纬度 + UTM 投影的双 CRS 属性 map；空坐标返回空 map。 */
    private Map<String, Object> computeDualCrsAttributes(List<double[]> coordinates) {
        // Only the first coordinate is used, so for a line or polygon these attributes describe
        // its first vertex. The height key is written only when that coordinate has a third value.
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        if (coordinates.isEmpty()) {
            return attrs;
        }
        double lon = coordinates.get(0)[0];
        double lat = coordinates.get(0)[1];
        attrs.put("wgs84_lon", lon);
        attrs.put("wgs84_lat", lat);
        if (coordinates.get(0).length >= 3) {
            attrs.put("wgs84_ellipsoidal_height", coordinates.get(0)[2]);
        }
        // The UTM zone is chosen from the point itself, so features in different zones get
        // eastings and northings in different projections. The two-element array is projected in
        // place as a single point.
        String utmEpsg = EpsgTransform.utmEpsgCode(lon, lat);
        double[] utm = { lon, lat };
        EpsgTransform.wgs84ToCrs(utmEpsg, utm, 1);
        attrs.put("utm_zone", EpsgTransform.utmZoneLabel(lon, lat));
        attrs.put("utm_easting", utm[0]);
        attrs.put("utm_northing", utm[1]);
        return attrs;
    }

    /**
     * POINT uses only the first coordinate, and LINESTRING takes the list as is with no minimum
     * length. Unknown types, and coordinates that cannot be projected to the storage CRS, give
     * null.
     */
    private Geometry buildGeometry(RtkProjectLayer.GeometryType type, List<double[]> coordinates) {
        // Projection runs before the type checks, so a failed projection gives null for every
        // type.
        List<double[]> storage = transformToStorageCrs(coordinates);
        if (storage == null) {
            return null;
        }
        if (type == RtkProjectLayer.GeometryType.POINT) {
            if (storage.isEmpty()) {
                return null;
            }
            return createPoint(storage.get(0));
        }
        // POLYGON reuses this line as its outer ring. An empty coordinate list yields an empty
        // LineString or Polygon, not null.
        LineString line = new LineString();
        for (double[] coordinate : storage) {
            line.addPoint(createPoint(coordinate));
        }
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return line;
        }
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            if (!storage.isEmpty()) {
                double[] first = storage.get(0);
                double[] last = storage.get(storage.size() - 1);
                // The ring is closed by appending the first point only when x or y differ; heights
                // are not compared. Example: a square given as 4 corners becomes a 5-point ring,
                // while a list whose last point already equals the first keeps its length.
                if (first[0] != last[0] || first[1] != last[1]) {
                    line.addPoint(createPoint(first));
                }
            }
            return new Polygon(line);
        }
        return null;
    }

    /**
     * WGS84 (EPSG:4326) -> GeoPackage 当前 CRS 的批量坐标转换。
     *
     * 底层：EpsgTransform.tryWgs84ToCrs。
     * 高程维度透传（仅替换前两列 lon/lat）。
     */
    private List<double[]> transformToStorageCrs(List<double[]> coordinates) {
        // Returns the caller's own list, not a copy, when no projection is needed, and null when
        // the projection fails.
        if (coordinates.isEmpty() || "EPSG:4326".equalsIgnoreCase(crs)) {
            return coordinates;
        }
        // Coordinates are packed as lon, lat pairs for one batch call: two points give flat =
        // [lon0, lat0, lon1, lat1], and the projected x, y values are read back from the same
        // array.
        double[] flat = new double[coordinates.size() * 2];
        for (int i = 0; i < coordinates.size(); i++) {
            double[] coord = coordinates.get(i);
            flat[i * 2] = coord[0];
            flat[i * 2 + 1] = coord[1];
        }
        if (!EpsgTransform.tryWgs84ToCrs(crs, flat, coordinates.size())) {
            return null;
        }
        // New arrays are built, so the caller's list stays in WGS84. The insert and update paths
        // pass that unprojected list on to replaceVertexCaptures for the original_* columns.
        List<double[]> out = new ArrayList<double[]>(coordinates.size());
        for (int i = 0; i < coordinates.size(); i++) {
            double[] coord = coordinates.get(i);
            double[] projected;
            if (coord.length >= 3) {
                projected = new double[]{flat[i * 2], flat[i * 2 + 1], coord[2]};
            } else {
                projected = new double[]{flat[i * 2], flat[i * 2 + 1]};
            }
            out.add(projected);
        }
        return out;
    }

    /**
     * Updates geometry and attributes without touching capture metadata.
     */
    private boolean updateGeometry(String layerName, long featureId, Geometry geometry,
            Map<String, Object> attributes) {
        return updateGeometry(layerName, featureId, geometry, attributes, null, null);
    }

    private boolean updateGeometry(String layerName, long featureId, Geometry geometry,
            Map<String, Object> attributes, List<double[]> coordinates,
            List<QgisVertexCapture> vertexCaptures) {
        // The row update, the RTree entry and the capture rows share one transaction. A false from
        // updateGeometryRecord returns before setTransactionSuccessful, so endTransactionIfNeeded
        // rolls back; an exception from replaceVertexCaptures rolls back and propagates.
        if (!isOpen()) {
            return false;
        }
        try {
            database.beginTransaction();
            if (!updateGeometryRecord(layerName, featureId, geometry, attributes)) {
                return false;
            }
            // Capture rows are replaced only when both lists are given; otherwise the existing
            // capture rows stay as they were, even if the vertex count changed.
            if (coordinates != null && vertexCaptures != null) {
                replaceVertexCaptures(layerName, featureId, coordinates, vertexCaptures);
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            endTransactionIfNeeded();
        }
    }

    private boolean updateGeometryRecord(String layerName, long featureId, Geometry geometry,
            Map<String, Object> attributes) {
        // Does no transaction handling itself: callers wrap it, and the PPK passes call it inside
        // their own transaction. Encoding failure or an id with no row returns false.
        EncodedGeometry encodedGeometry;
        encodedGeometry = encodeGeometry(geometry);
        if (encodedGeometry == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("geom", encodedGeometry.bytes);
        // geom is written first, and id or geom keys in attributes are ignored, so neither the key
        // nor the new blob can be overridden.
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (!"id".equalsIgnoreCase(entry.getKey())
                        && !"geom".equalsIgnoreCase(entry.getKey())) {
                    putValue(values, entry.getKey(), entry.getValue());
                }
            }
        }
        int rows = database.update(layerName, values, "id = ?",
                new String[]{String.valueOf(featureId)});
        if (rows <= 0) {
            return false;
        }
        // The RTree entry is replaced with the new envelope only after the update changed a row.
        upsertRTreeEntry(layerName, featureId, encodedGeometry.envelope);
        return true;
    }

    /**
     * 删除指定要素，并清理其对应的 RTree 索引条目与顶点采集记录。
     *
     * 底层：先 DELETE 业务表行，再调用 {@link #deleteRTreeEntry} 清理 rtree_* 虚表。
     */
    public boolean deleteFeature(String layerName, long featureId) {
        if (!isOpen()) {
            return false;
        }
        // When the id is absent, the delete count is checked before the RTree and capture tables
        // are touched, and the early return skips setTransactionSuccessful, so nothing changes.
        try {
            database.beginTransaction();
            int rows = database.delete(layerName, "id = ?",
                    new String[]{String.valueOf(featureId)});
            if (rows <= 0) {
                return false;
            }
            deleteRTreeEntry(layerName, featureId);
            database.delete(TABLE_CAPTURE_VERTICES, "layer_name = ? AND feature_id = ?",
                    new String[]{layerName, String.valueOf(featureId)});
            database.setTransactionSuccessful();
            return true;
        } finally {
            endTransactionIfNeeded();
        }
    }

    /**
     * 插入点。底层：构造 Point geom blob -> insert gpkg 表行 -> upsert RTree 索引。
     */
    public long insertPoint(String layerName, double longitude, double latitude,
            Double height, Map<String, Object> attributes) {
        // Without a height the point is 2D. The height, when given, also becomes
        // wgs84_ellipsoidal_height through mergeDualCrsAttributes. Returns the new row id, or -1.
        List<double[]> coordinates = Collections.singletonList(height != null
                ? new double[]{longitude, latitude, height}
                : new double[]{longitude, latitude});
        Geometry geometry = buildGeometry(RtkProjectLayer.GeometryType.POINT, coordinates);
        return geometry == null ? -1
                : insertGeometry(layerName, geometry,
                        mergeDualCrsAttributes(attributes, coordinates));
    }

    public long insertLineString(String layerName, List<double[]> coordinates,
            Map<String, Object> attributes) {
        return insertLineString(layerName, coordinates, attributes, null);
    }

    public long insertLineString(String layerName, List<double[]> coordinates,
            Map<String, Object> attributes, List<QgisVertexCapture> vertexCaptures) {
        // -1 when the projection fails or the insert fails; an empty list still produces an empty
        // LineString.
        Geometry geometry = buildGeometry(RtkProjectLayer.GeometryType.LINESTRING, coordinates);
        return geometry == null ? -1
                : insertGeometry(layerName, geometry,
                        mergeDualCrsAttributes(attributes, coordinates),
                        coordinates, vertexCaptures);
    }

    public long insertPolygon(String layerName, List<double[]> coordinates,
            Map<String, Object> attributes) {
        return insertPolygon(layerName, coordinates, attributes, null);
    }

    public long insertPolygon(String layerName, List<double[]> coordinates,
            Map<String, Object> attributes, List<QgisVertexCapture> vertexCaptures) {
        Geometry geometry = buildGeometry(RtkProjectLayer.GeometryType.POLYGON, coordinates);
        if (geometry == null) {
            return -1;
        }
        // area_m2 is computed from the WGS84 input coordinates, not from the projected or closed
        // ring.
        Map<String, Object> mergedAttrs = mergeDualCrsAttributes(attributes, coordinates);
        putPolygonArea(mergedAttrs, coordinates);
        return insertGeometry(layerName, geometry, mergedAttrs, coordinates, vertexCaptures);
    }

    /**
     * 把 WGS84/UTM 双 CRS 属性合并到调用方传入的 attributes map 中。
     *
     * 同名键（如 wgs84_lon）以本方法计算值为准。
     */
    private Map<String, Object> mergeDualCrsAttributes(Map<String, Object> attributes,
            List<double[]> coordinates) {
        // With empty coordinates the caller's map itself, possibly null, is returned. Otherwise a
        // copy is made, so the caller's map is not modified. Example: attributes {name=A,
        // wgs84_lon=0} with coordinates [[10, 20]] keep name=A and get wgs84_lon=10.
        Map<String, Object> dualCrs = computeDualCrsAttributes(coordinates);
        if (dualCrs.isEmpty()) {
            return attributes;
        }
        Map<String, Object> merged = attributes != null
                ? new LinkedHashMap<String, Object>(attributes)
                : new LinkedHashMap<String, Object>();
        merged.putAll(dualCrs);
        return merged;
    }

    private void putPolygonArea(Map<String, Object> attrs, List<double[]> coordinates) {
        // The key is always put, so a null measurement stores area_m2 as SQL NULL rather than
        // leaving an older value in place.
        QgisGeometryMeasurement.PolygonMeasurement measurement =
                QgisGeometryMeasurement.computePolygonMeasurementFromCoordinates(coordinates);
        attrs.put("area_m2", measurement != null
                ? measurement.getAreaSquareMeters() : null);
    }

    private void createCoreTables() {
        // All four tables follow the GeoPackage core schema and use IF NOT EXISTS, so this runs on
        // new and imported files alike. They are created in the order of their foreign keys: SRS,
        // then contents, then geometry columns.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SRS + " ("
                + "srs_name TEXT NOT NULL,"
                + "srs_id INTEGER NOT NULL PRIMARY KEY,"
                + "organization TEXT NOT NULL,"
                + "organization_coordsys_id INTEGER NOT NULL,"
                + "definition TEXT NOT NULL,"
                + "description TEXT,"
                + "definition_12_063 TEXT NOT NULL);");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONTENTS + " ("
                + "table_name TEXT NOT NULL PRIMARY KEY,"
                + "data_type TEXT NOT NULL,"
                + "identifier TEXT UNIQUE,"
                + "description TEXT DEFAULT '',"
                + "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')),"
                + "min_x DOUBLE,"
                + "min_y DOUBLE,"
                + "max_x DOUBLE,"
                + "max_y DOUBLE,"
                + "srs_id INTEGER,"
                + "CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES "
                + TABLE_SRS + "(srs_id));");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GEOMETRY_COLUMNS + " ("
                + "table_name TEXT NOT NULL PRIMARY KEY,"
                + "column_name TEXT NOT NULL,"
                + "geometry_type_name TEXT NOT NULL,"
                + "srs_id INTEGER NOT NULL,"
                + "z TINYINT NOT NULL,"
                + "m TINYINT NOT NULL,"
                + "CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES "
                + TABLE_CONTENTS + "(table_name));");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EXTENSIONS + " ("
                + "table_name TEXT,"
                + "column_name TEXT,"
                + "extension_name TEXT NOT NULL,"
                + "definition TEXT NOT NULL,"
                + "scope TEXT NOT NULL,"
                + "UNIQUE (table_name, column_name, extension_name));");
        // The capture table is created with the core tables, so it joins the same transaction in
        // createProject and ensureSurveyLayers.
        createCaptureVerticesTable();
    }

    private void createCaptureVerticesTable() {
        // One row per vertex: the primary key (layer_name, feature_id, vertex_index) lets a vertex
        // be stored once, which is why replaceVertexCaptures deletes a feature's rows before
        // inserting. original_* hold the captured WGS84 position; ppk_* stay NULL until a PPK run
        // finds a solution.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CAPTURE_VERTICES + " ("
                + "layer_name TEXT NOT NULL,"
                + "feature_id INTEGER NOT NULL,"
                + "vertex_index INTEGER NOT NULL,"
                + "capture_utc_ms INTEGER,"
                + "source TEXT NOT NULL,"
                + "rover_file TEXT,"
                + "original_lon REAL NOT NULL,"
                + "original_lat REAL NOT NULL,"
                + "original_height REAL,"
                + "ppk_lon REAL,"
                + "ppk_lat REAL,"
                + "ppk_height REAL,"
                + "ppk_quality INTEGER,"
                + "ppk_result_file TEXT,"
                + "corrected_at INTEGER,"
                + "PRIMARY KEY (layer_name, feature_id, vertex_index));");
        // Indexes rover file plus capture time; applyPpkVertexUpdates selects vertices by
        // rover_file.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_rtk_capture_vertices_rover_time "
                + "ON " + TABLE_CAPTURE_VERTICES + " (rover_file, capture_utc_ms);");
    }

    /**
     * 把 EPSG 代码对应的 CRS WKT 写入 gpkg_spatial_ref_sys 表（GeoPackage 标准表）。
     *
     * 底层：
     * - EpsgTransform.getCrsInfo(EPSG) 提供 SRS 名称。
     * - EpsgTransform.lookupWkt1 提供 definition 字段（缺失时回退到 WKT2）。
     * - EpsgTransform.lookupWkt2 提供 definition_12_063 字段。
     */
    private void insertSrs(String epsg) {
        // A missing EPSG code, CRS info or WKT2, or a CRS not marked as supported for survey,
        // throws IllegalArgumentException. In createProject that rolls back and deletes the file;
        // in ensureSurveyLayers it makes the method return false.
        Integer code = EpsgTransform.parseEpsgCode(epsg);
        ModernProj.CrsInfo info = EpsgTransform.getCrsInfo(epsg);
        String wkt1 = EpsgTransform.lookupWkt1(epsg);
        String wkt2 = EpsgTransform.lookupWkt2(epsg);
        if (code == null || info == null || !info.isSupportedForSurvey() || wkt2 == null) {
            throw new IllegalArgumentException("Unsupported CRS: " + epsg);
        }
        // definition takes WKT1 when available and WKT2 otherwise, while definition_12_063 always
        // holds WKT2. That column is the one the gpkg_crs_wkt extension row below registers.
        String definition = wkt1 != null ? wkt1 : wkt2;
        ContentValues srs = new ContentValues();
        srs.put("srs_name", info.getName());
        srs.put("srs_id", code);
        srs.put("organization", "EPSG");
        srs.put("organization_coordsys_id", code);
        srs.put("definition", definition);
        srs.put("definition_12_063", wkt2);
        srs.put("description", info.getName());
        // CONFLICT_IGNORE leaves an existing row with the same srs_id untouched.
        database.insertWithOnConflict(TABLE_SRS, null, srs, SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues ext = new ContentValues();
        ext.put("table_name", TABLE_SRS);
        ext.put("column_name", "definition_12_063");
        ext.put("extension_name", "gpkg_crs_wkt");
        ext.put("definition", "http://www.geopackage.org/spec/#extension_crs_wkt");
        ext.put("scope", "read-write");
        database.insertWithOnConflict(TABLE_EXTENSIONS, null, ext, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void createFeatureTable(RtkProjectLayer layer, String epsg) {
        String table = layer.getName();
        // toGeoPackageGeometryType throws for an unknown type before any SQL runs.
        String geometryType = toGeoPackageGeometryType(layer.getGeometryType());
        int srid = resolveSrid(epsg);

        StringBuilder sql = new StringBuilder();
        // Field names are wrapped in double quotes, so names that are SQL keywords still work; the
        // table name is not quoted.
        sql.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                .append("id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("geom BLOB,");
        for (RtkProjectLayer.RtkLayerField field : layer.getFields()) {
            sql.append('"').append(field.getName()).append("\" ")
                    .append(toSqlType(field)).append(',');
        }
        // Drops the trailing comma after the last column; with no fields it removes the one after
        // geom BLOB.
        sql.setLength(sql.length() - 1);
        sql.append(");");
        database.execSQL(sql.toString());

        // gpkg_contents
        ContentValues contents = new ContentValues();
        contents.put("table_name", table);
        contents.put("data_type", "features");
        contents.put("identifier", layer.getTitle());
        contents.put("description", layer.getTitle());
        contents.put("last_change", isoNow());
        contents.put("srs_id", srid);
        // Android's insert returns -1 instead of throwing when a row conflicts, so an existing
        // contents or geometry-columns row for this table does not abort the transaction.
        database.insert(TABLE_CONTENTS, null, contents);

        // gpkg_geometry_columns
        ContentValues geoColumn = new ContentValues();
        geoColumn.put("table_name", table);
        geoColumn.put("column_name", "geom");
        geoColumn.put("geometry_type_name", geometryType);
        geoColumn.put("srs_id", srid);
        geoColumn.put("z", (byte) 1);
        geoColumn.put("m", (byte) 0);
        database.insert(TABLE_GEOMETRY_COLUMNS, null, geoColumn);
    }

    private int resolveSrid(String epsg) {
        Integer code = EpsgTransform.parseEpsgCode(epsg);
        // Falls back to DEFAULT_SRID when the code cannot be parsed; the same value is used for
        // SRS checks, table registration and geometry blobs.
        return code != null ? code : RtkSurveyConstants.DEFAULT_SRID;
    }

    private void ensureDefaultLayerSchema() {
        createCaptureVerticesTable();
        for (RtkProjectLayer layer : RtkSurveyConstants.defaultLayers()) {
            ensureLayerColumns(layer);
        }
    }

    private void ensureLayerColumns(RtkProjectLayer layer) {
        if (!tableExists(layer.getName())) {
            return;
        }
        List<String> existingColumns = listTableColumns(layer.getName());
        for (RtkProjectLayer.RtkLayerField field : layer.getFields()) {
            if (existingColumns.contains(field.getName())) {
                continue;
            }
            String sql = "ALTER TABLE " + layer.getName() + " ADD COLUMN \""
                    + field.getName() + "\" " + toSqlType(field);
            database.execSQL(sql);
        }
    }

    /**
     * 创建 GeoPackage 扩展 RTree 索引（gpkg_rtree_index）。
     *
     * 底层：往 gpkg_extensions 插入扩展声明行（DB 级别注册符合 GeoPackage 规范），
     * 实际索引由 SQLite rtree 虚表存入 rtree_{table}_geom；插入要素时由 upsertRTreeEntry 维护。
     */
    private void createRTreeIndex(String table) {
        ContentValues extension = new ContentValues();
        extension.put("table_name", table);
        extension.put("column_name", "geom");
        extension.put("extension_name", EXTENSION_R_TREE);
        extension.put("definition", "http://www.geopackage.org/spec/#extension_rtree");
        extension.put("scope", "write-only");
        // CONFLICT_IGNORE makes a repeated call leave the existing extension row in place.
        database.insertWithOnConflict("gpkg_extensions", null, extension,
                SQLiteDatabase.CONFLICT_IGNORE);
        // Creating the rtree virtual table throws when SQLite lacks the rtree module, which
        // callers catch. Rows already in the table are not loaded into the new index; entries
        // appear only as features are inserted or updated later.
        database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + rtreeTableName(table)
                + " USING rtree(id, minx, maxx, miny, maxy)");
    }

    /**
     * 通用要素插入核心方法。
     *
     * 底层步骤：
     * 1. encodeGeometry(...) => GeoPackageGeometryData.createAndBuildEnvelope => 写入 geom blob + envelope。
     * 2. database.insert(table, geom blob + 属性) 写入业务表。
     * 3. upsertRTreeEntry(table, rowId, envelope) 更新 rtree 索引（不可用时跳过）。
     */
    private long insertGeometry(String table, Geometry geometry, Map<String, Object> attributes) {
        return insertGeometry(table, geometry, attributes, null, null);
    }

    private long insertGeometry(String table, Geometry geometry, Map<String, Object> attributes,
            List<double[]> coordinates, List<QgisVertexCapture> vertexCaptures) {
        if (!isOpen()) {
            return -1;
        }
        EncodedGeometry encodedGeometry;
        // Encoding happens before the transaction starts; closed state or an encoding failure
        // returns -1 with nothing written.
        encodedGeometry = encodeGeometry(geometry);
        if (encodedGeometry == null) {
            return -1;
        }

        long rowId;
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("geom", encodedGeometry.bytes);
            if (attributes != null) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    // id is skipped so AUTOINCREMENT assigns it. Any other key must name an
                    // existing column, or the insert fails and returns -1.
                    if ("id".equalsIgnoreCase(entry.getKey())) {
                        continue;
                    }
                    putValue(values, entry.getKey(), entry.getValue());
                }
            }
            rowId = database.insert(table, null, values);
            // Returning here skips setTransactionSuccessful, so the finally block rolls the insert
            // back.
            if (rowId < 0) {
                AppLogger.e(TAG, "Failed to insert into " + table);
                return -1;
            }
            // Row, RTree entry and capture rows commit together; an exception from
            // replaceVertexCaptures propagates to the caller after rollback.
            upsertRTreeEntry(table, rowId, encodedGeometry.envelope);
            if (coordinates != null && vertexCaptures != null) {
                replaceVertexCaptures(table, rowId, coordinates, vertexCaptures);
            }
            database.setTransactionSuccessful();
            return rowId;
        } finally {
            endTransactionIfNeeded();
        }
    }

    private void replaceVertexCaptures(String layerName, long featureId,
            List<double[]> coordinates, List<QgisVertexCapture> vertexCaptures) {
        // Each coordinate needs one capture entry in the same order, and vertex_index is the list
        // position. For a polygon this is the unclosed input list, so the closing point added by
        // buildGeometry gets no capture row.
        if (coordinates.size() != vertexCaptures.size()) {
            throw new IllegalArgumentException("Vertex capture count does not match geometry");
        }
        database.delete(TABLE_CAPTURE_VERTICES, "layer_name = ? AND feature_id = ?",
                new String[]{layerName, String.valueOf(featureId)});
        for (int index = 0; index < coordinates.size(); index++) {
            double[] coordinate = coordinates.get(index);
            QgisVertexCapture capture = vertexCaptures.get(index);
            ContentValues values = new ContentValues();
            values.put("layer_name", layerName);
            values.put("feature_id", featureId);
            values.put("vertex_index", index);
            if (capture.getCaptureUtcMillis() != null) {
                values.put("capture_utc_ms", capture.getCaptureUtcMillis());
            } else {
                values.putNull("capture_utc_ms");
            }
            values.put("source", capture.getSource());
            if (capture.getRoverFile() != null) {
                values.put("rover_file", capture.getRoverFile());
            } else {
                values.putNull("rover_file");
            }
            // original_lon and original_lat receive the coordinates exactly as the caller passed
            // them; the insert and update paths pass them in WGS84 before projection.
            values.put("original_lon", coordinate[0]);
            values.put("original_lat", coordinate[1]);
            // A missing, NaN or infinite height is stored as NULL, the same rule putOptionalDouble
            // applies to the ppk_* values.
            if (coordinate.length >= 3 && Double.isFinite(coordinate[2])) {
                values.put("original_height", coordinate[2]);
            } else {
                values.putNull("original_height");
            }
            putOptionalDouble(values, "ppk_lon", capture.getPpkLongitude());
            putOptionalDouble(values, "ppk_lat", capture.getPpkLatitude());
            putOptionalDouble(values, "ppk_height", capture.getPpkHeight());
            if (capture.getPpkQuality() != null) {
                values.put("ppk_quality", capture.getPpkQuality());
            } else {
                values.putNull("ppk_quality");
            }
            if (capture.getPpkResultFile() != null) {
                values.put("ppk_result_file", capture.getPpkResultFile());
            } else {
                values.putNull("ppk_result_file");
            }
            if (capture.getCorrectedAtMillis() != null) {
                values.put("corrected_at", capture.getCorrectedAtMillis());
            } else {
                values.putNull("corrected_at");
            }
            // insertOrThrow throws on a constraint failure such as a duplicate key, which rolls
            // back the surrounding transaction.
            if (database.insertOrThrow(TABLE_CAPTURE_VERTICES, null, values) < 0) {
                throw new IllegalStateException("Failed to save vertex capture metadata");
            }
        }
    }

    private void putOptionalDouble(ContentValues values, String key, Double value) {
        if (value != null && Double.isFinite(value)) {
            values.put(key, value);
        } else {
            values.putNull(key);
        }
    }

    public List<RtkCaptureVertexRecord> queryVertexCaptures(String layerName, long featureId) {
        List<RtkCaptureVertexRecord> records = new ArrayList<RtkCaptureVertexRecord>();
        if (!isOpen()) {
            return records;
        }
        // Only capture and original columns are read; ppk_* values are not part of the record.
        // Rows come back in vertex_index order, and the list is empty when closed or when the
        // feature has no capture rows.
        try (Cursor cursor = database.query(TABLE_CAPTURE_VERTICES,
                new String[]{"vertex_index", "capture_utc_ms", "source", "rover_file",
                        "original_lon", "original_lat", "original_height"},
                "layer_name = ? AND feature_id = ?",
                new String[]{layerName, String.valueOf(featureId)},
                null, null, "vertex_index")) {
            while (cursor.moveToNext()) {
                RtkCaptureVertexRecord record = new RtkCaptureVertexRecord(
                        cursor.getInt(0),
                        cursor.isNull(1) ? null : cursor.getLong(1),
                        cursor.getString(2),
                        cursor.isNull(3) ? null : cursor.getString(3),
                        cursor.getDouble(4),
                        cursor.getDouble(5),
                        cursor.isNull(6) ? null : cursor.getDouble(6));
                records.add(record);
            }
        }
        return records;
    }

    public PpkFeatureUpdateResult applyPpkFeatureUpdates(String roverFile,
            String ppkResultFile,
            PpkPositionFile.Data ppkData) {
        // Unlike the other writers, this throws when closed or when roverFile is null or blank.
        if (!isOpen()) {
            throw new IllegalStateException("GeoPackage is not open");
        }
        if (roverFile == null || roverFile.trim().isEmpty()) {
            throw new IllegalArgumentException("Rover file name is missing");
        }

        int pointCount = 0;
        int lineCount = 0;
        int polygonCount = 0;
        int ppkVertexCount = 0;
        int updatedFeatureCount = 0;
        int baseOnlyPointCount = 0;
        int nonPpkVertexCount = 0;
        // One timestamp is shared by every vertex corrected in this run.
        long correctedAt = System.currentTimeMillis();
        try {
            database.beginTransaction();
            // Counter slots: 0 corrected points, 1 and 2 lines and polygons with at least one
            // corrected vertex, 3 corrected vertices, 4 features rewritten, 5 points that only
            // received base attributes, 6 matching vertices without a solution. The point pass and
            // both vertex passes share this array and one transaction, so any exception undoes all
            // three.
            int[] counters = new int[7];
            applyPpkPointUpdates(ppkData, counters);
            applyPpkVertexUpdates("rtk_lines", RtkProjectLayer.GeometryType.LINESTRING,
                    roverFile, ppkResultFile, ppkData, correctedAt, counters);
            applyPpkVertexUpdates("rtk_polygons", RtkProjectLayer.GeometryType.POLYGON,
                    roverFile, ppkResultFile, ppkData, correctedAt, counters);
            // The counts are copied out only after every pass finished; the result's last argument
            // is always 0 here.
            pointCount = counters[0];
            lineCount = counters[1];
            polygonCount = counters[2];
            ppkVertexCount = counters[3];
            updatedFeatureCount = counters[4];
            baseOnlyPointCount = counters[5];
            nonPpkVertexCount = counters[6];
            database.setTransactionSuccessful();
        } finally {
            endTransactionIfNeeded();
        }

        return new PpkFeatureUpdateResult(pointCount, lineCount, polygonCount,
                ppkVertexCount, updatedFeatureCount, baseOnlyPointCount, nonPpkVertexCount, 0);
    }

    public int insertPpkResultTracks(String roverFile, String ppkResultFile,
            PpkPositionFile.Data ppkData) {
        if (!isOpen()) {
            throw new IllegalStateException("GeoPackage is not open");
        }
        // Deletes this result file's previously generated tracks first, so running again replaces
        // them instead of duplicating them. This runs before the count check, so a result with
        // fewer than two RTK solutions still removes old tracks and returns 0.
        deleteGeneratedPpkResultTracks(ppkResultFile);

        // No transaction wraps this method; each delete and each track insert commits on its own.
        List<PpkPositionFile.Solution> validSolutions = ppkData.getRtkSolutions();
        if (validSolutions.size() < 2) {
            return 0;
        }

        int trackCount = 0;
        List<PpkPositionFile.Solution> currentSegment =
                new ArrayList<PpkPositionFile.Solution>();
        currentSegment.add(validSolutions.get(0));
        int currentQuality = ppkTrackQualityCategory(validSolutions.get(0));
        // Consecutive solutions with the same quality category form a segment, and a change of
        // category closes the current one. Example: categories 2, 2, 2, 1, 1, 2 give segments of
        // 3, 2 and 1 solutions; the last is too short for a line, so at most 2 tracks are
        // inserted.
        for (int index = 1; index < validSolutions.size(); index++) {
            PpkPositionFile.Solution solution = validSolutions.get(index);
            int quality = ppkTrackQualityCategory(solution);
            if (quality != currentQuality) {
                trackCount += insertPpkResultTrackChunks(roverFile, ppkResultFile,
                        ppkData.basePosition, currentSegment, currentQuality);
                currentSegment = new ArrayList<PpkPositionFile.Solution>();
                currentQuality = quality;
            }
            currentSegment.add(solution);
        }
        trackCount += insertPpkResultTrackChunks(roverFile, ppkResultFile,
                ppkData.basePosition, currentSegment, currentQuality);
        return trackCount;
    }

    private int insertPpkResultTrackChunks(String roverFile, String ppkResultFile,
            PpkPositionFile.BasePosition basePosition,
            List<PpkPositionFile.Solution> segment,
            int qualityCategory) {
        if (segment.size() < 2) {
            return 0;
        }
        int insertedTracks = 0;
        int sourceIndex = 0;
        // Example with 300 points: ppkTrackSegmentEnd cuts at 120 and 240, then the last 60 fit in
        // one chunk, giving lines of 120, 120 and 60 points. Chunks do not share an end point, so
        // consecutive lines are not joined. After a cut at least 21 points remain.
        while (sourceIndex < segment.size()) {
            int chunkEnd = ppkTrackSegmentEnd(sourceIndex, segment.size());
            if (chunkEnd - sourceIndex < 2) {
                break;
            }
            if (insertPpkResultTrack(roverFile, ppkResultFile, basePosition,
                    segment.subList(sourceIndex, chunkEnd), qualityCategory) > 0) {
                // Only inserts with a positive row id are counted; a failed insert is skipped, not
                // retried.
                insertedTracks++;
            }
            sourceIndex = chunkEnd;
        }
        return insertedTracks;
    }

    private void deleteGeneratedPpkResultTracks(String ppkResultFile) {
        deleteGeneratedPpkResultFeatures("rtk_track", PPK_TRACK_NAME_GLOB, ppkResultFile);
    }

    private void deleteGeneratedPpkResultFeatures(String table, String namePattern,
            String ppkResultFile) {
        // Ids are collected first and the cursor closed before deleting. Each deleteFeature runs
        // in its own transaction and also drops the RTree entry and capture rows.
        List<Long> featureIds = new ArrayList<Long>();
        String description = generatedPpkResultDescription(ppkResultFile);
        // Both the name pattern and the exact description written by insertPpkResultTrack must
        // match, so other features and tracks from other result files stay.
        try (Cursor cursor = database.query(table, new String[]{"id"},
                "name GLOB ? AND description = ?",
                new String[]{namePattern, description}, null, null, null)) {
            while (cursor.moveToNext()) {
                featureIds.add(cursor.getLong(0));
            }
        }
        for (Long featureId : featureIds) {
            deleteFeature(table, featureId.longValue());
        }
    }

    private long insertPpkResultTrack(String roverFile, String ppkResultFile,
            PpkPositionFile.BasePosition basePosition,
            List<PpkPositionFile.Solution> solutions,
            int qualityCategory) {
        List<double[]> coordinates = new ArrayList<double[]>();
        List<QgisVertexCapture> captures = new ArrayList<QgisVertexCapture>();
        long correctedAt = System.currentTimeMillis();
        // Every vertex is recorded as a PPK-result capture with the solution's time, position and
        // quality, so each track vertex keeps them in the capture table.
        for (PpkPositionFile.Solution solution : solutions) {
            coordinates.add(new double[]{solution.longitude, solution.latitude,
                    solution.ellipsoidalHeight});
            captures.add(QgisVertexCapture.ppkResult(Long.valueOf(solution.utcMillis),
                    roverFile, solution.longitude, solution.latitude,
                    solution.ellipsoidalHeight, solution.quality, ppkResultFile,
                    correctedAt));
        }
        PpkPositionFile.Solution first = solutions.get(0);
        // Attributes start from the base position, then name, description, quality label, color,
        // sample count and created_at are added; insertLineString later adds the dual-CRS values
        // of the first vertex.
        Map<String, Object> attributes = basePositionAttributes(basePosition);
        attributes.put("name", ppkTrackName(first.utcMillis));
        attributes.put("description", generatedPpkResultDescription(ppkResultFile));
        attributes.put("rtk_quality", ppkTrackQuality(qualityCategory));
        attributes.put("color", ppkTrackColor(qualityCategory));
        attributes.put("sample_count", solutions.size());
        attributes.put("created_at", first.utcMillis);
        // The line goes through the normal insert path with projection, RTree and capture rows; a
        // -1 there leaves the chunk uncounted.
        return insertLineString("rtk_track", coordinates, attributes, captures);
    }

    private int ppkTrackQualityCategory(PpkPositionFile.Solution solution) {
        // Maps quality code 1 to category 2 and code 2 to category 1, anything else to 0.
        // Categories rank Fixed over Float over Single as 2 > 1 > 0, which applyPpkVertexUpdates
        // relies on when it takes Math.max.
        if (solution.quality == 1) {
            return 2;
        }
        if (solution.quality == 2) {
            return 1;
        }
        return 0;
    }

    private String ppkTrackQuality(int qualityCategory) {
        // Turns a category into the rtk_quality label used for tracks, corrected points and
        // corrected features; 0 and any other value become Single.
        if (qualityCategory == 2) {
            return "RTK Fixed";
        }
        if (qualityCategory == 1) {
            return "RTK Float";
        }
        return "Single";
    }

    private String ppkTrackColor(int qualityCategory) {
        // Colors follow the same category order as ppkTrackQuality, with 0 and any other value
        // sharing the last color.
        if (qualityCategory == 2) {
            return "#008000";
        }
        if (qualityCategory == 1) {
            return "#FFAA00";
        }
        return "#FF0000";
    }

    private String generatedPpkResultDescription(String ppkResultFile) {
        // This exact string marks generated tracks: deletion and isGeneratedPpkResultTrack compare
        // description against it, so a changed format would stop matching tracks written earlier.
        return "PPK result: " + ppkResultFile;
    }

    private String ppkTrackName(long utcMillis) {
        // The quoted literal prefix makes every name match PPK_TRACK_NAME_GLOB; the suffix is the
        // first solution's UTC time to the second as yyMMddHHmmss.
        SimpleDateFormat formatter = new SimpleDateFormat("'ppk_track_'yyMMddHHmmss",
                Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(utcMillis));
    }

    private void applyPpkPointUpdates(PpkPositionFile.Data ppkData, int[] counters) {
        String[] columns = new String[]{"id", "created_at", "rtk_quality"};
        // Walks every rtk_points row in id order and updates rows while the cursor is open.
        // counters[4] counts every eligible point, whether or not a solution is found.
        try (Cursor cursor = database.query("rtk_points", columns, null, null, null, null,
                "id")) {
            while (cursor.moveToNext()) {
                long featureId = cursor.getLong(0);
                // created_at may be stored as an integer or as text, so the raw typed value goes
                // to parseCreatedAt.
                Long utcMillis = QgisFeatureAttributes.parseCreatedAt(readCursorValue(cursor, 1));
                String originalQuality = cursor.isNull(2) ? null : cursor.getString(2);
                // Points are skipped when their time is missing or outside the solution range, or
                // when their rtk_quality is empty or Map; skipped points keep their position and
                // attributes.
                if (utcMillis == null || !ppkData.isWithinSolutionRange(utcMillis.longValue())
                        || !isCapturedGnssPoint(originalQuality)) {
                    continue;
                }
                Map<String, Object> attributes = basePositionAttributes(ppkData.basePosition);
                counters[4]++;
                PpkPositionFile.Solution solution = ppkData.findNearestRtk(utcMillis);
                // Without a nearby RTK solution only base_lat, base_lon and base_h are written and
                // geometry and quality stay; a missing row throws and rolls back the whole run.
                if (solution == null) {
                    int updated = database.update("rtk_points", toContentValues(attributes),
                            "id = ?", new String[]{String.valueOf(featureId)});
                    if (updated <= 0) {
                        throw new IllegalStateException("Unable to update Point base attributes");
                    }
                    counters[5]++;
                    continue;
                }

                List<double[]> coordinates = Collections.singletonList(new double[]{
                        solution.longitude, solution.latitude, solution.ellipsoidalHeight});
                // Dual-CRS attributes and rtk_quality come from the solution; updateGeometryRecord
                // then rewrites geom and the RTree entry in the storage CRS.
                Map<String, Object> updatedAttributes = mergeDualCrsAttributes(
                        attributes, coordinates);
                updatedAttributes.put("rtk_quality",
                        ppkTrackQuality(ppkTrackQualityCategory(solution)));
                Geometry geometry = buildGeometry(RtkProjectLayer.GeometryType.POINT, coordinates);
                if (geometry == null || !updateGeometryRecord("rtk_points", featureId,
                        geometry, updatedAttributes)) {
                    throw new IllegalStateException("Unable to update Point geometry");
                }
                counters[0]++;
            }
        }
    }

    private void applyPpkVertexUpdates(String table, RtkProjectLayer.GeometryType geometryType,
            String roverFile, String ppkResultFile, PpkPositionFile.Data ppkData,
            long correctedAt, int[] counters) {
        // Step one collects distinct feature ids that have at least one GNSS vertex from this
        // rover file; the LinkedHashSet keeps query order and drops repeats.
        Set<Long> featureIds = new LinkedHashSet<Long>();
        try (Cursor cursor = database.query(true, TABLE_CAPTURE_VERTICES,
                new String[]{"feature_id"},
                "layer_name = ? AND source = ? AND rover_file = ?",
                new String[]{table, "GNSS", roverFile}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                featureIds.add(cursor.getLong(0));
            }
        }

        for (Long featureIdRef : featureIds) {
            long featureId = featureIdRef.longValue();
            // Tracks generated from this same result file are skipped; the check can only match
            // when table is rtk_track.
            if (isGeneratedPpkResultTrack(table, featureId, ppkResultFile)) {
                continue;
            }
            List<double[]> coordinates = new ArrayList<double[]>();
            int updatedVertexCount = 0;
            int nonPpkVertexCount = 0;
            int bestQualityCategory = -1;
            // Step two rebuilds every vertex of the feature in vertex_index order, including
            // vertices from other sources, so the geometry keeps its full vertex count.
            try (Cursor cursor = database.query(TABLE_CAPTURE_VERTICES,
                    new String[]{"vertex_index", "capture_utc_ms", "source", "rover_file",
                            "original_lon", "original_lat", "original_height", "ppk_lon",
                            "ppk_lat", "ppk_height"},
                    "layer_name = ? AND feature_id = ?",
                    new String[]{table, String.valueOf(featureId)}, null, null,
                    "vertex_index")) {
                while (cursor.moveToNext()) {
                    int vertexIndex = cursor.getInt(0);
                    Long utcMillis = cursor.isNull(1) ? null : Long.valueOf(cursor.getLong(1));
                    String source = cursor.getString(2);
                    String roverName = cursor.isNull(3) ? null : cursor.getString(3);
                    double lon = cursor.getDouble(4);
                    double lat = cursor.getDouble(5);
                    Double height = cursor.isNull(6) ? null : Double.valueOf(cursor.getDouble(6));
                    // Starts from the stored correction when both ppk_lon and ppk_lat are set,
                    // otherwise from the original; this is the position kept for vertices not
                    // matched below.
                    if (!cursor.isNull(7) && !cursor.isNull(8)) {
                        lon = cursor.getDouble(7);
                        lat = cursor.getDouble(8);
                        height = cursor.isNull(9) ? null : Double.valueOf(cursor.getDouble(9));
                    }

                    // Matching vertices are corrected again from this PPK data. A found solution
                    // replaces the position and its ppk_* columns; no solution, or no capture
                    // time, restores the original position and clears ppk_*, dropping an earlier
                    // correction.
                    if ("GNSS".equals(source) && roverFile.equals(roverName)) {
                        PpkPositionFile.Solution solution = utcMillis == null
                                ? null : ppkData.findNearestRtk(utcMillis);
                        ContentValues values = new ContentValues();
                        if (solution != null) {
                            lon = solution.longitude;
                            lat = solution.latitude;
                            height = Double.valueOf(solution.ellipsoidalHeight);
                            // Example: vertices corrected with categories 1 and 2 give
                            // bestQualityCategory 2, so the feature is labeled RTK Fixed.
                            bestQualityCategory = Math.max(bestQualityCategory,
                                    ppkTrackQualityCategory(solution));
                            values.put("ppk_lon", lon);
                            values.put("ppk_lat", lat);
                            values.put("ppk_height", height);
                            values.put("ppk_quality", solution.quality);
                            values.put("ppk_result_file", ppkResultFile);
                            values.put("corrected_at", correctedAt);
                            updatedVertexCount++;
                        } else {
                            lon = cursor.getDouble(4);
                            lat = cursor.getDouble(5);
                            height = cursor.isNull(6) ? null : Double.valueOf(cursor.getDouble(6));
                            values.putNull("ppk_lon");
                            values.putNull("ppk_lat");
                            values.putNull("ppk_height");
                            values.putNull("ppk_quality");
                            values.putNull("ppk_result_file");
                            values.putNull("corrected_at");
                            nonPpkVertexCount++;
                        }
                        int metadataUpdated = database.update(TABLE_CAPTURE_VERTICES, values,
                                "layer_name = ? AND feature_id = ? AND vertex_index = ?",
                                new String[]{table, String.valueOf(featureId),
                                        String.valueOf(vertexIndex)});
                        // Zero changed rows throws, which rolls back every pass of
                        // applyPpkFeatureUpdates.
                        if (metadataUpdated <= 0) {
                            throw new IllegalStateException("Unable to update PPK vertex metadata");
                        }
                    }

                    double[] coordinate;
                    if (height != null) {
                        coordinate = new double[]{lon, lat, height.doubleValue()};
                    } else {
                        coordinate = new double[]{lon, lat};
                    }
                    coordinates.add(coordinate);
                }
            }

            // A feature whose capture rows vanished between the two queries is left unchanged and
            // uncounted.
            if (coordinates.isEmpty()) {
                continue;
            }

            // Attributes are rebuilt from the base position and the first rebuilt vertex.
            // rtk_quality changes only when at least one vertex was corrected; otherwise the
            // stored value stays.
            Map<String, Object> attributes = mergeDualCrsAttributes(
                    basePositionAttributes(ppkData.basePosition), coordinates);
            if (geometryType == RtkProjectLayer.GeometryType.POLYGON) {
                putPolygonArea(attributes, coordinates);
            }
            if (updatedVertexCount > 0 && bestQualityCategory >= 0) {
                attributes.put("rtk_quality", ppkTrackQuality(bestQualityCategory));
            }
            Geometry geometry = buildGeometry(geometryType, coordinates);
            if (geometry == null || !updateGeometryRecord(table, featureId, geometry, attributes)) {
                throw new IllegalStateException("Unable to update " + table + " geometry");
            }
            // Every rewritten feature counts in slot 4, but lines and polygons count in slots 1
            // and 2 only with a corrected vertex; slots 3 and 6 add this feature's vertex tallies.
            counters[4]++;
            counters[3] += updatedVertexCount;
            counters[6] += nonPpkVertexCount;
            if (updatedVertexCount > 0) {
                if (geometryType == RtkProjectLayer.GeometryType.LINESTRING) {
                    counters[1]++;
                } else {
                    counters[2]++;
                }
            }
        }
    }

    private boolean isGeneratedPpkResultTrack(String table, long featureId,
            String ppkResultFile) {
        // Any table other than rtk_track returns false without a query; for rtk_track the row must
        // have this id, the generated name pattern and this result file's description.
        if (!"rtk_track".equals(table)) {
            return false;
        }
        String description = generatedPpkResultDescription(ppkResultFile);
        try (Cursor cursor = database.query("rtk_track", new String[]{"id"},
                "id = ? AND name GLOB ? AND description = ?",
                new String[]{String.valueOf(featureId), PPK_TRACK_NAME_GLOB, description},
                null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    private boolean isCapturedGnssPoint(String rtkQuality) {
        // Null, blank, and Map in any letter case after trimming are treated as not captured.
        return rtkQuality != null && !rtkQuality.trim().isEmpty()
                && !"Map".equalsIgnoreCase(rtkQuality.trim());
    }

    private Map<String, Object> basePositionAttributes(PpkPositionFile.BasePosition basePosition) {
        // A fresh map each call, so callers can add keys to it; base_lat, base_lon and base_h take
        // the PPK base position.
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        attributes.put("base_lat", basePosition.latitude);
        attributes.put("base_lon", basePosition.longitude);
        attributes.put("base_h", basePosition.ellipsoidalHeight);
        return attributes;
    }

    private ContentValues toContentValues(Map<String, Object> attributes) {
        // Unlike the write helpers, no id or geom keys are filtered out; here it only receives
        // base-position keys.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            putValue(values, entry.getKey(), entry.getValue());
        }
        return values;
    }

    private int ppkTrackSegmentEnd(int start, int size) {
        // Returns size when the rest fits within target plus tolerance, otherwise start + 120.
        // Example: start 0, size 140 gives 140, one chunk; size 141 gives 120, leaving 21 points
        // for the next chunk.
        if (size - start <= PPK_TRACK_TARGET_POINTS + PPK_TRACK_TOLERANCE_POINTS) {
            return size;
        }
        return start + PPK_TRACK_TARGET_POINTS;
    }

    private EncodedGeometry encodeGeometry(Geometry geometry) {
        try {
            // The blob carries the SRID of the current crs field, and the envelope is built from
            // the storage-CRS coordinates, so RTree bounds are in the same units as geom.
            GeoPackageGeometryData data = GeoPackageGeometryData.createAndBuildEnvelope(
                    resolveSrid(crs), geometry);
            GeometryEnvelope envelope = data.getOrBuildEnvelope();
            return new EncodedGeometry(data.toBytes(), envelope);
        } catch (IOException ex) {
            AppLogger.e(TAG, "Geometry encoding failed", ex);
            return null;
        }
    }

    /**
     * 维护 GeoPackage RTree 索引：rtree_{layer}_geom 虚表存放要素包络，加速空间查询。
     *
     * 底层：INSERT INTO rtree_{layer}_geom (id, minx, maxx, miny, maxy) VALUES (...)。
     * 写入前先用 deleteRTreeEntry 清理旧条目。
     */
    private void upsertRTreeEntry(String layerName, long featureId, GeometryEnvelope envelope) {
        // Returns without writing when there is no envelope or the layer has no rtree table, so
        // layers without an index still accept writes.
        if (envelope == null || !hasRTreeTable(layerName)) {
            return;
        }
        String rtreeTable = rtreeTableName(layerName);
        // The rtree id identifies the entry, so the old one is removed before inserting the new
        // bounds.
        deleteRTreeEntry(layerName, featureId);
        database.execSQL("INSERT INTO " + rtreeTable
                        + " (id, minx, maxx, miny, maxy) VALUES (?, ?, ?, ?, ?)",
                new Object[]{featureId, envelope.getMinX(), envelope.getMaxX(),
                        envelope.getMinY(), envelope.getMaxY()});
    }

    private void deleteRTreeEntry(String layerName, long featureId) {
        if (!hasRTreeTable(layerName)) {
            return;
        }
        database.delete(rtreeTableName(layerName), "id = ?", new String[]{String.valueOf(featureId)});
    }

    private String rtreeTableName(String layerName) {
        return "rtree_" + layerName + "_geom";
    }

    private boolean hasRTreeTable(String layerName) {
        // SQLite lists rtree virtual tables in sqlite_master with type 'table', so this finds them
        // by their generated name.
        try (Cursor cursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{rtreeTableName(layerName)})) {
            return cursor.moveToFirst();
        }
    }

    private boolean tableExists(String layerName) {
        try (Cursor cursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{layerName})) {
            return cursor.moveToFirst();
        }
    }

    private boolean srsExists(int srid) {
        // Used by ensureSurveyLayers to decide whether insertSrs must run.
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM " + TABLE_SRS + " WHERE srs_id = ?",
                new String[]{String.valueOf(srid)})) {
            return cursor.moveToFirst();
        }
    }

    private List<String> listTableColumns(String layerName) {
        List<String> columns = new ArrayList<String>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + layerName + ")", null)) {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        }
        return columns;
    }

    private Point createPoint(double[] coordinate) {
        // A third value becomes Z; a two-value array gives a 2D point.
        if (coordinate.length >= 3) {
            return new Point(coordinate[0], coordinate[1], Double.valueOf(coordinate[2]));
        }
        return new Point(coordinate[0], coordinate[1]);
    }

    private Object readCursorValue(Cursor cursor, int index) {
        // Maps SQLite storage classes to Long, Double, String, byte[] or null, so the geom column
        // comes back as byte[].
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(index);
        }
    }

    private void putValue(ContentValues values, String key, Object value) {
        // null becomes SQL NULL, Boolean becomes 1 or 0 to match INTEGER boolean columns, and any
        // unlisted type is stored as its toString text.
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, value.toString());
        }
    }

    private String toGeoPackageGeometryType(RtkProjectLayer.GeometryType type) {
        switch (type) {
            case POINT:
                return "POINT";
            case LINESTRING:
                return "LINESTRING";
            case POLYGON:
                return "POLYGON";
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    private String toSqlType(RtkProjectLayer.RtkLayerField field) {
        // BOOLEAN fields share the INTEGER SQL type, matching putValue's 1/0 encoding; any type
        // other than INTEGER, BOOLEAN and REAL is stored as TEXT.
        switch (field.getType()) {
            case INTEGER:
            case BOOLEAN:
                return "INTEGER";
            case REAL:
                return "REAL";
            default:
                return "TEXT";
        }
    }

    private void endTransactionIfNeeded() {
        // Ending without setTransactionSuccessful rolls back; the inTransaction check makes a
        // second call after a catch block do nothing.
        if (database != null && database.inTransaction()) {
            database.endTransaction();
        }
    }

    private String isoNow() {
        // Milliseconds in UTC with a literal Z, the same shape as the last_change default in
        // gpkg_contents.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Pairs one encoding's blob with its envelope, so the geom column and the RTree entry come
     * from the same encode call.
     */
    private static class EncodedGeometry {
        private final byte[] bytes;
        private final GeometryEnvelope envelope;

        private EncodedGeometry(byte[] bytes, GeometryEnvelope envelope) {
            this.bytes = bytes;
            this.envelope = envelope;
        }
    }
}
