/*
 * Exercises the project workflow on Robolectric: RtkProjectRepository creates a project file and
 * its data.gpkg, QgisFeatureWriter writes into whichever project QgisProjectSessionManager holds
 * as current, and QgisFeatureReader reads features back as WGS84 GeoPoints. The import test feeds
 * the repository's import methods one faulty input at a time and expects a specific
 * QgisProjectImporter error for each. The track test drives TrackRecordingManager with samples
 * built the way the service builds them and checks that stop turns the kept samples into a
 * feature. Each test creates its own project through the repository made in setUp.
 */
package com.dravenix.rtk.bridge.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.documentfile.provider.DocumentFile;

import com.dravenix.rtk.bridge.SerialService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.sf.CircularString;
import mil.nga.sf.Point;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Projects as the project screens create and import them, features as the map screen writes and
 * reads them, and a track as the service feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectStoreTest {

    /**
     * The import test replaces this exact string in a generated project file to make an
     * unsupported CRS, so it must appear literally in what createProject writes.
     */
    private static final String UTM_32N = "EPSG:32632";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private RtkProjectRepository repository;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        repository = new RtkProjectRepository(context);
    }

    @Test
    public void createdProjectStoresPointLineAndPolygon() throws Exception {
        RtkProject project = repository.createProject("Survey", "", "Ann", false, UTM_32N);
        assertNotNull(project);
        RtkGeoPackageStore store = repository.open(project);
        assertTrue(store.listLayerNames().containsAll(List.of(RtkSurveyConstants.LAYER_POINTS,
                RtkSurveyConstants.LAYER_LINES, RtkSurveyConstants.LAYER_POLYGONS,
                RtkSurveyConstants.LAYER_TRACK)));
        store.close();
        // Layers are referenced through data.gpkg|layername= sources, so the polygon layer's
        // source must name the GeoPackage beside the project file.
        assertTrue(read(project.getFilePath()).contains("data.gpkg|layername=" + RtkSurveyConstants.LAYER_POLYGONS));

        // The writer has no project argument and uses the session's current project, so this must
        // be set before writeCurrentProjectFeature.
        new QgisProjectSessionManager(context).setCurrentProject(project);
        QgisFeatureWriter writer = new QgisFeatureWriter(context);
        // Pairs are latitude then longitude, matching GeoPoint's argument order; every geometry
        // type gets the same three vertices.
        double[][] vertices = {{48.10, 11.50}, {48.11, 11.50}, {48.11, 11.52}};
        for (RtkProjectLayer.GeometryType type : RtkProjectLayer.GeometryType.values()) {
            QgisGeometryDraft draft = new QgisGeometryDraft(type);
            for (double[] v : vertices) {
                draft.addVertex(new GeoPoint(v[0], v[1], 500.0));
            }
            QgisFeatureAttributes attributes = new QgisFeatureAttributes();
            attributes.setName(type.name());
            // Point and line types pick their own layers, and every other type goes to the polygon
            // layer.
            String layer = type == RtkProjectLayer.GeometryType.POINT ? RtkSurveyConstants.LAYER_POINTS
                    : type == RtkProjectLayer.GeometryType.LINESTRING ? RtkSurveyConstants.LAYER_LINES
                    : RtkSurveyConstants.LAYER_POLYGONS;
            assertTrue(writer.writeCurrentProjectFeature(layer, type, draft, attributes) > 0);
        }

        List<QgisFeatureRecord> records = new QgisFeatureReader(context)
                .readProjectFeatures(new File(project.getDataFilePath()), project.getCrs());
        assertEquals(3, records.size());
        for (QgisFeatureRecord record : records) {
            assertEquals(record.getGeometryType().name(), record.getName());
            // A point keeps only its first vertex, so one vertex is compared for points and three
            // for the others, to 1e-7 degrees after the write and read through the project CRS.
            int expected = record.getGeometryType() == RtkProjectLayer.GeometryType.POINT ? 1 : 3;
            // The check is at least, not equal, so the reader may return more vertices than were
            // written.
            assertTrue(record.getGeometry().size() >= expected);
            for (int i = 0; i < expected; i++) {
                assertEquals(vertices[i][0], record.getGeometry().get(i).getLatitude(), 1e-7);
                assertEquals(vertices[i][1], record.getGeometry().get(i).getLongitude(), 1e-7);
            }
        }
    }

    @Test
    public void closedCircularArcIsReadAsFullCircle() throws Exception {
        // With EPSG:4326 the stored coordinates are degrees, so the arc's geometry can be compared
        // directly with what the reader returns.
        RtkProject project = repository.createProject("Circle", "", "", false, "EPSG:4326");
        // CIRCULARSTRING(A, B, A) with B opposite A: a circle of radius 0.001 around (11.001, 48).
        CircularString circle = new CircularString(List.of(
                new Point(11.0, 48.0), new Point(11.002, 48.0), new Point(11.0, 48.0)));
        // Only geom is set and the row goes straight into the lines table, without the feature
        // writer.
        ContentValues values = new ContentValues();
        values.put("geom", GeoPackageGeometryData.create(4326, circle).toBytes());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(project.getDataFilePath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        assertTrue(db.insert(RtkSurveyConstants.LAYER_LINES, null, values) > 0);
        db.close();

        List<QgisFeatureRecord> records = new QgisFeatureReader(context)
                .readProjectFeatures(new File(project.getDataFilePath()), project.getCrs());
        assertEquals(1, records.size());
        List<GeoPoint> ring = records.get(0).getGeometry();
        // The arc is returned as a run of more than 10 vertices, and the message shows the count
        // on failure.
        assertTrue("vertices: " + ring.size(), ring.size() > 10);
        for (GeoPoint point : ring) {
            // Every vertex must lie on the circle of radius 0.001 in degree space, to within 1e-9.
            assertEquals(0.001, Math.hypot(point.getLongitude() - 11.001, point.getLatitude() - 48.0), 1e-9);
        }
        // Equal first and last vertices show the ring comes back closed.
        assertEquals(ring.get(0).getLongitude(), ring.get(ring.size() - 1).getLongitude(), 1e-12);
        assertEquals(ring.get(0).getLatitude(), ring.get(ring.size() - 1).getLatitude(), 1e-12);
    }

    @Test
    public void importRefusesEachFaultyInput() throws Exception {
        // The valid project file and GeoPackage bytes from this project are reused by every case
        // below, each of which breaks one thing.
        RtkProject source = repository.createProject("Source", "", "", false, UTM_32N);
        byte[] qgs = bytes(source.getFilePath());
        byte[] gpkg = bytes(source.getDataFilePath());
        byte[] foreignCrs = new String(qgs, StandardCharsets.UTF_8)
                .replace(UTM_32N, "EPSG:999999").getBytes(StandardCharsets.UTF_8);
        // Text under a .gpkg name is not a database at all, while plain.gpkg is SQLite without
        // GeoPackage tables, so they fail with different errors.
        File text = tmp.newFile("notes.gpkg");
        Files.write(text.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        File sqlite = new File(tmp.getRoot(), "plain.gpkg");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlite, null);
        db.execSQL("CREATE TABLE t (id INTEGER)");
        db.close();

        // refused picks archive import for .zip names and GeoPackage import for anything else.
        refused(QgisProjectImporter.Error.SOURCE_UNAVAILABLE, new File(tmp.getRoot(), "missing.gpkg"));
        refused(QgisProjectImporter.Error.INVALID_SOURCE_FILE, text);
        refused(QgisProjectImporter.Error.INCOMPATIBLE_GEOPACKAGE, sqlite);
        // The archives in turn lack a project file, hold two, hold one that does not parse, lack
        // data.gpkg, hold two data.gpkg in different folders, or name an unsupported CRS.
        refused(QgisProjectImporter.Error.PROJECT_NOT_FOUND, zip("a.zip", "data.gpkg", gpkg));
        refused(QgisProjectImporter.Error.MULTIPLE_PROJECTS,
                zip("b.zip", "a.qgs", qgs, "b.qgs", qgs, "data.gpkg", gpkg));
        refused(QgisProjectImporter.Error.INVALID_PROJECT,
                zip("c.zip", "p.qgs", "<html/>".getBytes(StandardCharsets.UTF_8), "data.gpkg", gpkg));
        refused(QgisProjectImporter.Error.GEOPACKAGE_NOT_FOUND,
                zip("d.zip", "p.qgs", qgs, "other.gpkg", gpkg));
        refused(QgisProjectImporter.Error.AMBIGUOUS_GEOPACKAGE,
                zip("e.zip", "p.qgs", qgs, "a/data.gpkg", gpkg, "b/data.gpkg", gpkg));
        refused(QgisProjectImporter.Error.UNSUPPORTED_CRS,
                zip("f.zip", "p.qgs", foreignCrs, "data.gpkg", gpkg));
        // A .qgz is itself a zip built by the same helper, and its bytes become one entry of the
        // outer archive; the inner one holds no project file here and two below.
        refused(QgisProjectImporter.Error.EMBEDDED_PROJECT_NOT_FOUND,
                zip("g.zip", "p.qgz", bytes(zip("g.qgz", "readme.txt", qgs).getPath()), "data.gpkg", gpkg));
        refused(QgisProjectImporter.Error.MULTIPLE_EMBEDDED_PROJECTS,
                zip("h.zip", "p.qgz", bytes(zip("h.qgz", "a.qgs", qgs, "b.qgs", qgs).getPath()),
                        "data.gpkg", gpkg));
        // The projects folder turned into a file: the project directory cannot be made.
        File projectsDir = repository.getProjectsDir();
        // A plain file takes the projects folder's place so the import cannot create its project
        // directory, and the rename at the end puts the real folder back.
        File moved = new File(projectsDir.getParentFile(), "Projects.moved");
        assertTrue(projectsDir.renameTo(moved) && projectsDir.createNewFile());
        refused(QgisProjectImporter.Error.COPY_FAILED, zip("i.zip", "p.qgs", qgs, "data.gpkg", gpkg));
        assertTrue(projectsDir.delete() && moved.renameTo(projectsDir));
    }

    @Test
    public void trackKeepsSamplesPastDistanceAndQualityAndStopsIntoFeature() throws Exception {
        RtkProject project = repository.createProject("Track", "", "", false, "EPSG:4326");
        TrackRecordingManager manager = new TrackRecordingManager(context);
        // Five metres apart at least, RTK fixed (rank 4) only.
        assertTrue(manager.start(project, "T1", "", 0xFFFF0000, 5.0, 1, 4));
        // About 111195 m per degree of latitude, from the mean Earth radius of 6371 km, so this is
        // 10 m north in degrees.
        double north10m = 10.0 / 111195.0;
        manager.onTrackPointSample(sample(48.0, 11.0, 4));
        manager.onTrackPointSample(sample(48.0 + north10m / 10, 11.0, 4)); // 1 m: too close
        // Quality 5 is rejected although it is numerically above 4, so the filter compares a rank
        // derived from the quality code, not the raw number.
        manager.onTrackPointSample(sample(48.0 + north10m, 11.0, 5)); // RTK float: too poor
        manager.onTrackPointSample(sample(48.0 + north10m, 11.0, 0)); // no fix
        manager.onTrackPointSample(sample(48.0 + north10m, 11.0, 4));
        // Only the first sample and the last one, 10 m away with fixed quality, pass both filters.
        assertEquals(2, manager.getStatus().pointCount);
        // stop ends the recording and writes the kept samples as one feature in the track layer.
        manager.stop();

        assertFalse(manager.isRecording());
        List<QgisFeatureRecord> records = new QgisFeatureReader(context)
                .readProjectFeatures(new File(project.getDataFilePath()), project.getCrs());
        assertEquals(1, records.size());
        QgisFeatureRecord track = records.get(0);
        assertEquals(RtkSurveyConstants.LAYER_TRACK, track.getLayerName());
        assertEquals("T1", track.getName());
        assertEquals(2, track.getGeometry().size());
        // The second stored vertex is the 10 m sample, so the rejected samples at the same spot
        // did not take its place.
        assertEquals(48.0 + north10m, track.getGeometry().get(1).getLatitude(), 1e-9);
    }

    /**
     * The import must throw ImportException carrying the expected error; returning normally fails
     * the test, and the file name labels any mismatch.
     */
    private void refused(QgisProjectImporter.Error expected, File input) {
        try {
            if (input.getName().endsWith(".zip")) {
                repository.importProjectArchive(DocumentFile.fromFile(input), null);
            } else {
                repository.importGeoPackage(DocumentFile.fromFile(input));
            }
            fail("imported " + input.getName() + ", expected " + expected);
        } catch (QgisProjectImporter.ImportException e) {
            assertEquals(input.getName(), expected, e.getError());
        }
    }

    /** Entries alternate name and content. */
    private File zip(String name, Object... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are read two at a time as a name and then its bytes, so an odd count would
            // overrun at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
        return file;
    }

    private static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static String read(String path) throws IOException {
        return new String(bytes(path), StandardCharsets.UTF_8);
    }

    /** The service makes these from its fixes; its constructor is the service's own. */
    private static SerialService.TrackPointSample sample(double lat, double lon, int quality)
            throws Exception {
        // The constructor is not public, so it is looked up by its parameter list (latitude,
        // longitude, height, time, quality) and opened with setAccessible.
        Constructor<SerialService.TrackPointSample> constructor = SerialService.TrackPointSample.class
                .getDeclaredConstructor(double.class, double.class, double.class, long.class, int.class);
        constructor.setAccessible(true);
        // Height is fixed at 500 and the time is the current clock, so only position and quality
        // vary between samples.
        return constructor.newInstance(lat, lon, 500.0, System.currentTimeMillis(), quality);
    }
}
