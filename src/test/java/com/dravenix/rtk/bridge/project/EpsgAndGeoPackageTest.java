/*
 * Checks EPSG code parsing and canonicalisation, UTM zone choice and a WGS84 round trip through
 * EpsgTransform, then builds a project GeoPackage with RtkGeoPackageStore and reads it back. The
 * store test follows a fixed order: createProject makes the file and records its path on the
 * project, close, a second createProject on the same file is refused, then open with the project
 * CRS before any insert or query. Inputs go in as WGS84 longitude/latitude and come back as UTM
 * geometry in the stored blobs, so the same Berlin constants check both directions.
 */
package com.dravenix.rtk.bridge.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import mil.nga.sf.Polygon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EPSG parsing and WGS84 -> UTM through libproj, and the project GeoPackage store.
 * Expected UTM values were computed separately with the Krüger series (Karney 2011) on WGS84.
 */
@RunWith(RobolectricTestRunner.class)
public class EpsgAndGeoPackageTest {
    // Berlin, 52.52 N 13.405 E -> 33N 391779.259 E 5820072.159 N.
    private static final double LON = 13.405;
    private static final double LAT = 52.52;
    private static final double UTM_E = 391779.2593;
    private static final double UTM_N = 5820072.1592;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void epsgCodesParseAndTransformToUtm() {
        // A lowercase prefix, spaces around it and a bare number all parse, while a PROJ string
        // yields null rather than a code.
        assertEquals(Integer.valueOf(32633), EpsgTransform.parseEpsgCode(" epsg: 32633 "));
        assertEquals(Integer.valueOf(4326), EpsgTransform.parseEpsgCode("4326"));
        assertNull(EpsgTransform.parseEpsgCode("+proj=longlat +datum=WGS84"));
        // canonicalize always answers in the "EPSG:<number>" form, whichever input form was
        // accepted.
        assertEquals("EPSG:32633", EpsgTransform.canonicalize("epsg:32633"));
        assertEquals("EPSG:4326", EpsgTransform.canonicalize("4326"));
        // Known to PROJ but not a 2D survey CRS: vertical (EGM96 height) and geocentric.
        assertNull(EpsgTransform.canonicalize("EPSG:5773"));
        assertNull(EpsgTransform.canonicalize("EPSG:4978"));
        // A code that does not resolve is rejected the same way, with null.
        assertNull(EpsgTransform.canonicalize("EPSG:999999"));

        // The zone comes from longitude and the hemisphere from latitude: 13.405 E falls in zone
        // 33 and north gives 326xx, while 180 E, 10 S stays in zone 60 rather than running on to
        // 61 and takes the southern series 327xx.
        assertEquals("EPSG:32633", EpsgTransform.utmEpsgCode(LON, LAT));
        assertEquals("EPSG:32760", EpsgTransform.utmEpsgCode(180.0, -10.0));
        // A latitude of exactly 0 counts as north.
        assertEquals("33N", EpsgTransform.utmZoneLabel(15.0, 0.0));

        double[] xy = {LON, LAT};
        // The array is transformed in place in x = longitude, y = latitude order for one point,
        // and the boolean reports success.
        assertTrue(EpsgTransform.tryWgs84ToCrs("EPSG:32633", xy, 1));
        assertEquals(UTM_E, xy[0], 1e-3);
        assertEquals(UTM_N, xy[1], 1e-3);
        // The inverse restores the input to within 1e-9 degrees.
        assertTrue(EpsgTransform.tryCrsToWgs84("EPSG:32633", xy, 1));
        assertEquals(LON, xy[0], 1e-9);
        assertEquals(LAT, xy[1], 1e-9);

        double[] untouched = {LON, LAT};
        // On failure the call returns false and leaves the array as it was, checked here with zero
        // tolerance.
        assertFalse(EpsgTransform.tryWgs84ToCrs("EPSG:5773", untouched, 1));
        assertArrayEquals(new double[]{LON, LAT}, untouched, 0.0);
    }

    @Test
    public void projectGeoPackageStoresFeaturesInItsCrs() throws Exception {
        // The Survey folder does not exist yet under the temporary root, and createProject still
        // succeeds on this path.
        File gpkg = new File(tmp.getRoot(), "Survey/data.gpkg");
        RtkProject project = new RtkProject("Survey");
        project.setCrs("EPSG:32633");
        RtkGeoPackageStore store = new RtkGeoPackageStore(RuntimeEnvironment.getApplication());
        assertTrue(store.createProject(gpkg, project));
        assertEquals(gpkg.getAbsolutePath(), project.getDataFilePath());
        // The four layers come back sorted by name.
        assertEquals(Arrays.asList("rtk_lines", "rtk_points", "rtk_polygons", "rtk_track"),
                store.listLayerNames());
        store.close();
        assertFalse(store.createProject(gpkg, project));

        assertTrue(store.open(gpkg, project.getCrs()));
        // Arguments run longitude, latitude, height, then an attribute map, and the returned id
        // must match the row's id column.
        long pointId = store.insertPoint("rtk_points", LON, LAT, 40.0,
                Collections.<String, Object>singletonMap("name", "P-001"));
        List<double[]> square = new ArrayList<double[]>();
        for (double[] corner : new double[][]{{0, 0}, {100, 0}, {100, 100}, {0, 100}}) {
            // Corners of a 100 m square on the UTM grid, turned into WGS84 because the store
            // expects WGS84 input; 100 × 100 gives the 10000 m² area checked below.
            double[] c = {391700 + corner[0], 5820000 + corner[1]};
            assertTrue(EpsgTransform.tryCrsToWgs84("EPSG:32633", c, 1));
            square.add(c);
        }
        assertTrue(store.insertPolygon("rtk_polygons", square, null) > 0);

        // utm_zone, utm_easting and wgs84_lat are not passed in, so the store derives them from
        // the inserted point.
        Map<String, Object> row = store.queryFeatures("rtk_points").get(0);
        assertEquals(pointId, row.get("id"));
        assertEquals("P-001", row.get("name"));
        assertEquals("33N", row.get("utm_zone"));
        assertEquals(UTM_E, (Double) row.get("utm_easting"), 1e-3);
        assertEquals(LAT, (Double) row.get("wgs84_lat"), 1e-12);
        GeoPackageGeometryData geometry = GeoPackageGeometryData.create((byte[]) row.get("geom"));
        assertEquals(32633, geometry.getSrsId());
        Point point = (Point) geometry.getGeometry();
        assertEquals(UTM_E, point.getX(), 1e-3);
        assertEquals(UTM_N, point.getY(), 1e-3);
        assertEquals(40.0, point.getZ(), 1e-9);

        Map<String, Object> polygonRow = store.queryFeatures("rtk_polygons").get(0);
        assertEquals(10000.0, (Double) polygonRow.get("area_m2"), 1e-3);
        LineString ring = ((Polygon) GeoPackageGeometryData.create(
                (byte[]) polygonRow.get("geom")).getGeometry()).getRing(0);
        // Four corners plus a closing point; index 2 is the (100, 100) corner, so its easting is
        // 391700 + 100 = 391800.
        assertEquals(5, ring.numPoints());
        assertEquals(391800.0, ring.getPoint(2).getX(), 1e-4);
        assertEquals(ring.getPoint(0).getY(), ring.getPoint(4).getY(), 0.0);
        store.close();

        // The layer's geometry column and its SRS row name the project CRS, as QGIS reads them.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gpkg.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The join links the layer's geometry column row to its spatial reference row through
        // srs_id.
        try (Cursor c = db.rawQuery("SELECT s.organization, s.organization_coordsys_id, "
                + "g.geometry_type_name FROM gpkg_geometry_columns g JOIN gpkg_spatial_ref_sys s "
                + "ON s.srs_id = g.srs_id WHERE g.table_name = ?", new String[]{"rtk_points"})) {
            assertTrue(c.moveToFirst());
            assertEquals("EPSG", c.getString(0));
            assertEquals(32633, c.getInt(1));
            assertEquals("POINT", c.getString(2));
        } finally {
            db.close();
        }
    }
}
