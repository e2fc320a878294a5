/*
 * Writes one line feature to disk in any mix of GPX, GeoJSON and KML. exportSelected checks the
 * request and builds a base name from the project, the track and the current local time. It
 * creates a directory under the export root that does not exist yet, then writes one file per
 * chosen format into it. Each format is built as a complete string by its own method and written
 * as UTF-8. Coordinates carry nine decimals, and a height is written only when finite.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class TrackFeatureExporter {

    public enum Format {
        GPX,
        GEOJSON,
        KML
    }

    public File exportSelected(RtkProject project,
                               QgisFeatureRecord trackFeature,
                               File exportRoot,
                               EnumSet<Format> formats) throws IOException {
        // Checked before anything touches the file system, so an empty selection creates no
        // directories.
        if (formats.isEmpty()) {
            throw new IOException("No export format selected");
        }
        // Only a line with at least two vertices is exported; any other geometry type, or a
        // shorter line, is rejected.
        if (trackFeature.getGeometryType() != RtkProjectLayer.GeometryType.LINESTRING
                || trackFeature.getGeometry().size() < 2) {
            throw new IOException("Track geometry unavailable");
        }
        // Missing parent folders are created; an existing root is reused as it is.
        if (!exportRoot.exists() && !exportRoot.mkdirs()) {
            throw new IOException("Failed to create export root: " + exportRoot.getAbsolutePath());
        }

        String projectName = RtkProject.toSafeFileName(project.getName());
        String trackName = RtkProject.toSafeFileName(
                trackFeature.getName().isEmpty() ? "track_" + trackFeature.getId() : trackFeature.getName());
        // Local-time stamp to the second. Two exports of one track within the same second produce
        // the same base name, and uniqueDir separates them.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String baseName = projectName + "_" + trackName + "_" + stamp;

        File bundleDir = uniqueDir(exportRoot, baseName);
        if (!bundleDir.mkdirs()) {
            throw new IOException("Failed to create export directory: " + bundleDir.getAbsolutePath());
        }

        // Files keep the base name even when the directory got a numeric suffix, e.g. dir base_2
        // holding base.gpx.
        if (formats.contains(Format.GPX)) {
            writeText(new File(bundleDir, baseName + ".gpx"), toGpx(trackFeature));
        }
        if (formats.contains(Format.GEOJSON)) {
            writeText(new File(bundleDir, baseName + ".geojson"), toGeoJson(trackFeature));
        }
        if (formats.contains(Format.KML)) {
            writeText(new File(bundleDir, baseName + ".kml"), toKml(trackFeature));
        }
        return bundleDir;
    }

    /**
     * Tries root/base, then base_2, base_3 and so on, and returns the first name that does not
     * exist; it does not create it.
     */
    private File uniqueDir(File root, String baseName) {
        File candidate = new File(root, baseName);
        int index = 2;
        while (candidate.exists()) {
            candidate = new File(root, baseName + "_" + index);
            index++;
        }
        return candidate;
    }

    private String toGpx(QgisFeatureRecord trackFeature) {
        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        gpx.append("<gpx version=\"1.1\" creator=\"RTK Bridge\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        gpx.append("  <trk>\n");
        gpx.append("    <name>").append(escapeXml(trackFeature.getName())).append("</name>\n");
        if (!trackFeature.getDescription().isEmpty()) {
            gpx.append("    <desc>").append(escapeXml(trackFeature.getDescription())).append("</desc>\n");
        }
        gpx.append("    <trkseg>\n");
        // Vertices are written in stored order as a single track segment.
        for (GeoPoint point : trackFeature.getGeometry()) {
            gpx.append("      <trkpt lat=\"")
                    .append(formatCoord(point.getLatitude()))
                    .append("\" lon=\"")
                    .append(formatCoord(point.getLongitude()))
                    .append("\">");
            // Height is left out for NaN or infinite altitude, so such points still get a trkpt
            // element with only lat and lon.
            if (Double.isFinite(point.getAltitude())) {
                gpx.append("<ele>").append(formatCoord(point.getAltitude())).append("</ele>");
            }
            gpx.append("</trkpt>\n");
        }
        gpx.append("    </trkseg>\n");
        gpx.append("  </trk>\n");
        gpx.append("</gpx>\n");
        return gpx.toString();
    }

    /**
     * org.json's checked JSONException is wrapped so callers only handle IOException.
     */
    private String toGeoJson(QgisFeatureRecord trackFeature) throws IOException {
        try {
            JSONObject root = new JSONObject();
            root.put("type", "FeatureCollection");
            JSONArray features = new JSONArray();

            JSONObject feature = new JSONObject();
            feature.put("type", "Feature");
            JSONObject properties = new JSONObject();
            properties.put("id", trackFeature.getId());
            properties.put("name", trackFeature.getName());
            properties.put("description", trackFeature.getDescription());
            feature.put("properties", properties);

            JSONObject geometry = new JSONObject();
            geometry.put("type", "LineString");
            JSONArray coordinates = new JSONArray();
            for (GeoPoint point : trackFeature.getGeometry()) {
                JSONArray coordinate = new JSONArray();
                // GeoJSON positions are longitude first, then latitude, then an optional height.
                coordinate.put(point.getLongitude());
                coordinate.put(point.getLatitude());
                if (Double.isFinite(point.getAltitude())) {
                    coordinate.put(point.getAltitude());
                }
                coordinates.put(coordinate);
            }
            geometry.put("coordinates", coordinates);
            feature.put("geometry", geometry);
            features.put(feature);
            root.put("features", features);
            // toString(2) pretty-prints with a two-space indent.
            return root.toString(2);
        } catch (JSONException e) {
            throw new IOException("Failed to encode GeoJSON", e);
        }
    }

    private String toKml(QgisFeatureRecord trackFeature) {
        StringBuilder kml = new StringBuilder();
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        kml.append("  <Document>\n");
        kml.append("    <Placemark>\n");
        kml.append("      <name>").append(escapeXml(trackFeature.getName())).append("</name>\n");
        if (!trackFeature.getDescription().isEmpty()) {
            kml.append("      <description>").append(escapeXml(trackFeature.getDescription())).append("</description>\n");
        }
        kml.append("      <LineString>\n");
        kml.append("        <tessellate>1</tessellate>\n");
        kml.append("        <coordinates>\n");
        // KML tuples are lon,lat[,alt] with no spaces inside a tuple; one tuple is written per
        // line.
        for (GeoPoint point : trackFeature.getGeometry()) {
            kml.append("          ")
                    .append(formatCoord(point.getLongitude()))
                    .append(",")
                    .append(formatCoord(point.getLatitude()));
            if (Double.isFinite(point.getAltitude())) {
                kml.append(",").append(formatCoord(point.getAltitude()));
            }
            kml.append("\n");
        }
        kml.append("        </coordinates>\n");
        kml.append("      </LineString>\n");
        kml.append("    </Placemark>\n");
        kml.append("  </Document>\n");
        kml.append("</kml>\n");
        return kml.toString();
    }

    private void writeText(File file, String content) throws IOException {
        // Append is false, so an existing file of the same name is truncated and overwritten.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            writer.write(content);
            writer.flush();
        }
    }

    private String escapeXml(String value) {
        // The ampersand must be replaced first. Otherwise the & inside the entities added later
        // would be escaped again, turning &lt; into &amp;lt;.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private String formatCoord(double value) {
        // Locale.US forces a dot as the decimal separator whatever the device locale; 12.5 becomes
        // 12.500000000.
        return String.format(Locale.US, "%.9f", value);
    }
}
