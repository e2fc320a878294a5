/*
 * Writes a project's surveyed features into a new, uniquely named export folder in whichever
 * formats the caller selected. exportSelected validates its input, then creates a timestamped
 * directory under the export root. GPKG copies the whole project directory and then writes
 * orthometric heights into the copied data file only. GeoJSON and KML share one read of the
 * original data file, grouped by layer with the default layers first. All three formats ask the
 * same GeoidModelManager for the selected grid and derive heights from the wgs84_* attributes
 * through EpsgTransform.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Exports a project's surveyed features to the user-selected formats, grouped by layer:
 *
 * <ul>
 *   <li><b>GPKG</b>      – copies the entire project directory into a {@code gpkg/}
 *       folder of the export directory, then stamps an {@code orthometric_height}
 *       field on every row when a geoid model is selected.</li>
 *   <li><b>GeoJSON</b>   – one {@code .geojson} FeatureCollection per layer.</li>
 *   <li><b>KML</b>       – a single {@code .kml} Document with {@code <Folder>} grouping.</li>
 * </ul>
 *
 * <p>When a geoid model is active, GeoJSON and KML export an {@code orthometric_height}
 * field / {@code <Data>} element computed from the WGS84 ellipsoidal height stored
 * in {@code wgs84_ellipsoidal_height}.</p>
 */
public class QgisDataExporter {

    /**
     * Each format is handled independently, and GEOJSON and KML reuse the same grouped feature
     * list, so asking for both costs only one read.
     */
    public enum Format {
        GPKG, GEOJSON, KML
    }

    /**
     * Returns the new export directory; any mix of formats can be requested, but an empty set or a
     * project without a data file path is rejected with IOException.
     */
    public File exportSelected(Context context, RtkProject project,
                               File exportRoot, EnumSet<Format> formats) throws IOException {
        // Both input checks run before any directory is touched, so a rejected call creates
        // nothing on disk.
        if (project.getDataFilePath() == null || project.getDataFilePath().trim().isEmpty()) {
            throw new IOException("Project has no data file");
        }
        if (formats.isEmpty()) {
            throw new IOException("No export format selected");
        }
        if (!exportRoot.exists() && !exportRoot.mkdirs()) {
            throw new IOException("Failed to create export root: " + exportRoot.getAbsolutePath());
        }

        String baseName = RtkProject.toSafeFileName(project.getName());
        // The pattern always yields 15 characters, and Locale.US keeps the digits ASCII whatever
        // the device locale is.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Two exports of the same project within one second would collide, so uniqueDir appends
        // _2, _3 and so on until the name is free.
        File targetDir = uniqueDir(exportRoot, baseName + "_" + timestamp);
        if (!targetDir.mkdirs()) {
            throw new IOException("Failed to create export directory: " + targetDir.getAbsolutePath());
        }

        // One manager serves all formats; the exporters below ask it for the selected grid path
        // again for each feature.
        GeoidModelManager geoidModelManager = new GeoidModelManager(context);

        if (formats.contains(Format.GPKG)) {
            exportGpkg(context, project, new File(targetDir, "gpkg"), geoidModelManager);
        }

        // Stays null when only GPKG is requested, which skips the feature read entirely; the null
        // checks below depend on that.
        Map<String, List<QgisFeatureRecord>> byLayer = null;
        if (formats.contains(Format.GEOJSON) || formats.contains(Format.KML)) {
            QgisFeatureReader reader = new QgisFeatureReader(context);
            // Features are read from the original data file, not the GPKG copy, so GeoJSON and KML
            // output does not depend on the stamping step.
            List<QgisFeatureRecord> features = reader.readProjectFeatures(
                    new File(project.getDataFilePath()), project.getCrs());
            byLayer = groupByLayer(features);
        }

        if (formats.contains(Format.GEOJSON) && byLayer != null) {
            exportGeoJson(byLayer, new File(targetDir, "geojson"), geoidModelManager);
        }
        if (formats.contains(Format.KML) && byLayer != null) {
            // Unlike GeoJSON, which gets a subfolder, the KML is one file placed directly in
            // targetDir and named after the project.
            exportKml(byLayer, new File(targetDir, baseName + ".kml"), geoidModelManager);
        }
        return targetDir;
    }

    // ------------------------------------------------------------------
    //  GPKG: clone the entire project directory and stamp orthometric height
    // ------------------------------------------------------------------

    private void exportGpkg(Context context, RtkProject project, File gpkgDir, GeoidModelManager geoidModelManager) throws IOException {
        // A project directory path is required here even though exportSelected only checked the
        // data file path, so a GPKG export can still fail at this point.
        String projectDirPath = project.getProjectDirPath();
        if (projectDirPath == null || projectDirPath.trim().isEmpty()) {
            throw new IOException("Project has no directory");
        }
        File sourceDir = new File(projectDirPath);
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            throw new IOException("Project directory missing: " + sourceDir.getAbsolutePath());
        }
        // Copying comes first so that stampOrthometricHeights opens and edits only the copy,
        // leaving the live project data untouched.
        copyRecursively(sourceDir, gpkgDir);
        stampOrthometricHeights(context, gpkgDir, project, geoidModelManager);
    }

    /**
     * Every early return is silent: with no geoid selected, no data path, no copied data file or a
     * store that fails to open, the GPKG export still succeeds, just without heights.
     */
    private void stampOrthometricHeights(Context context, File copiedProjectDir, RtkProject project, GeoidModelManager geoidModelManager) {
        String gridPath = geoidModelManager.getSelectedGridPath();
        if (gridPath == null) {
            return;
        }
        if (project.getDataFilePath() == null) {
            return;
        }
        // The data file is found in the copy by bare file name, so stamping only happens when that
        // file sits directly inside the project directory.
        String dataFileName = new File(project.getDataFilePath()).getName();
        File copiedData = new File(copiedProjectDir, dataFileName);
        if (!copiedData.exists()) {
            return;
        }
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        if (!store.open(copiedData, project.getCrs())) {
            return;
        }
        try {
            // Only the default layers are visited; rows in any other layer of the copy keep no
            // orthometric_height.
            for (RtkProjectLayer layerDef : RtkSurveyConstants.defaultLayers()) {
                List<Map<String, Object>> rows = store.queryFeatures(layerDef.getName());
                for (Map<String, Object> row : rows) {
                    Double orthHeight = computeOrthometricHeight(row, gridPath);
                    if (orthHeight == null) {
                        continue;
                    }
                    // Rows without a numeric id are skipped because updateFeatureAttributes needs
                    // a feature id to address the row.
                    Object idObj = row.get("id");
                    if (!(idObj instanceof Number)) {
                        continue;
                    }
                    long fid = ((Number) idObj).longValue();
                    store.updateFeatureAttributes(layerDef.getName(), fid,
                            Collections.singletonMap("orthometric_height", orthHeight));
                }
            }
        } finally {
            // Closing in finally releases the copied file even when a query or update throws
            // partway through a layer.
            store.close();
        }
    }

    /**
     * Returns null unless all three wgs84 attributes are Numbers; a missing value or one stored as
     * text skips the height for that feature.
     */
    private Double computeOrthometricHeight(Map<String, Object> row, String gridPath) {
        Object lonObj = row.get("wgs84_lon");
        Object latObj = row.get("wgs84_lat");
        Object ellObj = row.get("wgs84_ellipsoidal_height");
        if (!(lonObj instanceof Number) || !(latObj instanceof Number) || !(ellObj instanceof Number)) {
            return null;
        }
        double lon = ((Number) lonObj).doubleValue();
        double lat = ((Number) latObj).doubleValue();
        double ell = ((Number) ellObj).doubleValue();
        return EpsgTransform.ellipsoidalToOrthometric(gridPath, lon, lat, ell);
    }

    /**
     * Mirrors the tree: directories are created as needed and each file is overwritten (append is
     * false); a directory that cannot be listed is recreated empty.
     */
    private void copyRecursively(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Failed to create directory: " + target.getAbsolutePath());
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursively(child, new File(target, child.getName()));
                }
            }
        } else {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Failed to create parent directory: " + parent.getAbsolutePath());
            }
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(target, false)) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 only at end of stream, so a zero-byte read simply loops again
                // instead of ending the copy.
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
                out.flush();
            }
        }
    }

    // ------------------------------------------------------------------
    //  GeoJSON: one file per layer
    // ------------------------------------------------------------------

    private void exportGeoJson(Map<String, List<QgisFeatureRecord>> byLayer, File geojsonDir, GeoidModelManager geoidModelManager) throws IOException {
        // Because groupByLayer seeds every default layer, a default layer with no features still
        // produces a FeatureCollection file with an empty features array.
        if (!geojsonDir.exists() && !geojsonDir.mkdirs()) {
            throw new IOException("Failed to create directory: " + geojsonDir.getAbsolutePath());
        }
        for (Map.Entry<String, List<QgisFeatureRecord>> entry : byLayer.entrySet()) {
            try {
                JSONObject fc = new JSONObject();
                fc.put("type", "FeatureCollection");
                fc.put("name", entry.getKey());
                // CRS84 declares longitude-then-latitude order, which is the order coordArray
                // writes.
                JSONObject crs = new JSONObject()
                        .put("name", "urn:ogc:def:crs:OGC:1.3:CRS84");
                fc.put("crs", new JSONObject().put("type", "name").put("properties", crs));

                JSONArray features = new JSONArray();
                for (QgisFeatureRecord record : entry.getValue()) {
                    JSONObject feature = toGeoJsonFeature(record, geoidModelManager);
                    if (feature != null) {
                        features.put(feature);
                    }
                }
                fc.put("features", features);
                // The layer name is used as the file name as it stands, e.g. layer points becomes
                // points.geojson.
                File out = new File(geojsonDir, entry.getKey() + ".geojson");
                writeText(out, fc.toString(2));
            } catch (JSONException e) {
                // Wrapping keeps the method's contract to IOException and records which layer
                // failed.
                throw new IOException("Failed to build GeoJSON for layer " + entry.getKey(), e);
            }
        }
    }

    /**
     * Returns null for an empty geometry or an unhandled geometry type, and exportGeoJson then
     * drops the feature instead of writing an invalid one.
     */
    private JSONObject toGeoJsonFeature(QgisFeatureRecord record, GeoidModelManager geoidModelManager) throws JSONException {
        List<GeoPoint> points = record.getGeometry();
        if (points.isEmpty()) {
            return null;
        }
        JSONObject geometry = new JSONObject();
        switch (record.getGeometryType()) {
            case POINT:
                geometry.put("type", "Point");
                // Only the first vertex is used for a point; any further vertices are ignored.
                geometry.put("coordinates", coordArray(points.get(0)));
                break;
            case LINESTRING:
                geometry.put("type", "LineString");
                geometry.put("coordinates", coordArrayList(points));
                break;
            case POLYGON:
                JSONArray ring = new JSONArray();
                // A polygon is written as a single outer ring with no holes, closed first because
                // GeoJSON rings must end on their start point.
                ring.put(coordArrayList(closeRing(points)));
                geometry.put("type", "Polygon");
                geometry.put("coordinates", ring);
                break;
            default:
                return null;
        }

        JSONObject feature = new JSONObject();
        feature.put("type", "Feature");
        feature.put("id", record.getId());
        feature.put("geometry", geometry);
        JSONObject properties = new JSONObject();
        Map<String, Object> attrs = record.getAttributes();
        if (attrs != null) {
            for (Map.Entry<String, Object> attr : attrs.entrySet()) {
                Object value = attr.getValue();
                // org.json's put removes the key when given a Java null, so JSONObject.NULL is
                // used to keep the attribute visible as an explicit null.
                properties.put(attr.getKey(), value != null ? value : JSONObject.NULL);
            }
            // Written after the attributes are copied, so a computed height replaces any stored
            // attribute of the same name.
            String gridPath = geoidModelManager.getSelectedGridPath();
            if (gridPath != null) {
                Double orthHeight = computeOrthometricHeight(attrs, gridPath);
                if (orthHeight != null) {
                    properties.put("orthometric_height", orthHeight);
                }
            }
        }
        feature.put("properties", properties);
        return feature;
    }

    /**
     * Order is longitude, latitude, altitude; the third value is the GeoPoint altitude, not the
     * orthometric height.
     */
    private JSONArray coordArray(GeoPoint p) throws JSONException {
        JSONArray arr = new JSONArray();
        arr.put(p.getLongitude());
        arr.put(p.getLatitude());
        arr.put(p.getAltitude());
        return arr;
    }

    private JSONArray coordArrayList(List<GeoPoint> points) throws JSONException {
        JSONArray arr = new JSONArray();
        for (GeoPoint p : points) {
            arr.put(coordArray(p));
        }
        return arr;
    }

    // ------------------------------------------------------------------
    //  KML: single document with folders per layer
    // ------------------------------------------------------------------

    private void exportKml(Map<String, List<QgisFeatureRecord>> byLayer, File outFile, GeoidModelManager geoidModelManager) throws IOException {
        // The whole document is built in memory and written in one call, so nothing is written
        // until every layer is done.
        StringBuilder kml = new StringBuilder();
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        kml.append("<Document>\n");
        // The document name is the file name, for example Site.kml.
        kml.append("<name>").append(escapeXml(outFile.getName())).append("</name>\n");

        for (Map.Entry<String, List<QgisFeatureRecord>> entry : byLayer.entrySet()) {
            kml.append("<Folder>\n");
            // Each layer gets a folder, so empty default layers appear as empty folders.
            kml.append("<name>").append(escapeXml(entry.getKey())).append("</name>\n");
            for (QgisFeatureRecord record : entry.getValue()) {
                appendPlacemark(kml, record, geoidModelManager);
            }
            kml.append("</Folder>\n");
        }

        kml.append("</Document>\n</kml>\n");
        writeText(outFile, kml.toString());
    }

    /**
     * Features without vertices produce no Placemark at all, matching the GeoJSON behaviour.
     */
    private void appendPlacemark(StringBuilder kml, QgisFeatureRecord record, GeoidModelManager geoidModelManager) {
        List<GeoPoint> points = record.getGeometry();
        if (points.isEmpty()) {
            return;
        }

        kml.append("<Placemark>\n");
        String name = record.getName();
        // An empty name falls back to the feature id, e.g. id 17 gives the label #17; getName must
        // not return null here.
        kml.append("<name>").append(escapeXml(name.isEmpty() ? "#" + record.getId() : name)).append("</name>\n");

        Map<String, Object> attrs = record.getAttributes();
        // ExtendedData, and with it the orthometric height, is only written when there are
        // attributes, since the height is derived from those attributes.
        if (attrs != null && !attrs.isEmpty()) {
            kml.append("<ExtendedData>\n");
            for (Map.Entry<String, Object> attr : attrs.entrySet()) {
                Object val = attr.getValue();
                // Null attribute values are left out here, unlike GeoJSON, which keeps them as
                // explicit nulls.
                if (val != null) {
                    kml.append("<Data name=\"")
                            .append(escapeXml(attr.getKey()))
                            .append("\"><value>")
                            .append(escapeXml(String.valueOf(val)))
                            .append("</value></Data>\n");
                }
            }
            String gridPath = geoidModelManager.getSelectedGridPath();
            if (gridPath != null) {
                Double orthHeight = computeOrthometricHeight(attrs, gridPath);
                if (orthHeight != null) {
                    kml.append("<Data name=\"")
                            .append(escapeXml("orthometric_height"))
                            .append("\"><value>")
                            .append(String.format(Locale.US, "%.3f", orthHeight))
                            .append("</value></Data>\n");
                }
            }
            kml.append("</ExtendedData>\n");
        }

        // For an unhandled geometry type the Placemark keeps its name and data but gets no
        // geometry element.
        switch (record.getGeometryType()) {
            case POINT:
                kml.append("<Point><coordinates>").append(coordTuple(points.get(0)))
                        .append("</coordinates></Point>\n");
                break;
            case LINESTRING:
                kml.append("<LineString><coordinates>").append(coordString(points))
                        .append("</coordinates></LineString>\n");
                break;
            case POLYGON:
                kml.append("<Polygon><outerBoundaryIs><LinearRing><coordinates>")
                        .append(coordString(closeRing(points)))
                        .append("</coordinates></LinearRing></outerBoundaryIs></Polygon>\n");
                break;
            default:
                break;
        }
        kml.append("</Placemark>\n");
    }

    private String coordTuple(GeoPoint p) {
        // E.g. lon 8.5, lat 47.25, alt 412.0 gives 8.50000000,47.25000000,412.000; Locale.US keeps
        // commas only as tuple separators.
        return String.format(Locale.US, "%.8f,%.8f,%.3f",
                p.getLongitude(), p.getLatitude(), p.getAltitude());
    }

    /**
     * KML expects coordinate tuples separated by whitespace, so a single space goes between
     * consecutive tuples.
     */
    private String coordString(List<GeoPoint> points) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(coordTuple(points.get(i)));
        }
        return sb.toString();
    }

    /**
     * The ampersand must be replaced first, or the ampersands inside the later entities would be
     * escaped again; a<b&c becomes a&lt;b&amp;c.
     */
    private String escapeXml(String s) {
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private Map<String, List<QgisFeatureRecord>> groupByLayer(List<QgisFeatureRecord> features) {
        // Insertion order puts the default layers first in their defined order, followed by any
        // other layer names in first-seen order.
        Map<String, List<QgisFeatureRecord>> byLayer = new LinkedHashMap<>();
        for (RtkProjectLayer layerDef : RtkSurveyConstants.defaultLayers()) {
            byLayer.put(layerDef.getName(), new ArrayList<>());
        }
        for (QgisFeatureRecord record : features) {
            List<QgisFeatureRecord> list = byLayer.get(record.getLayerName());
            if (list == null) {
                list = new ArrayList<>();
                byLayer.put(record.getLayerName(), list);
            }
            list.add(record);
        }
        return byLayer;
    }

    /**
     * Closure is judged on latitude and longitude only, ignoring altitude; A,B,C becomes a new
     * list A,B,C,A, while an already closed list or one with under two points is returned as is.
     */
    private List<GeoPoint> closeRing(List<GeoPoint> points) {
        if (points.size() < 2) {
            return points;
        }
        GeoPoint first = points.get(0);
        GeoPoint last = points.get(points.size() - 1);
        if (Double.compare(first.getLatitude(), last.getLatitude()) == 0
                && Double.compare(first.getLongitude(), last.getLongitude()) == 0) {
            return points;
        }
        List<GeoPoint> closed = new ArrayList<>(points);
        closed.add(first);
        return closed;
    }

    /**
     * Creates missing parent folders, overwrites any existing file and encodes as UTF-8, matching
     * the encoding declared in the KML header.
     */
    private void writeText(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    /**
     * If base exists, the next names tried are base_2, then base_3, and so on; the returned
     * directory does not exist yet and the caller must create it.
     */
    private File uniqueDir(File root, String baseName) {
        File target = new File(root, baseName);
        int index = 2;
        while (target.exists()) {
            target = new File(root, baseName + "_" + index);
            index++;
        }
        return target;
    }
}
