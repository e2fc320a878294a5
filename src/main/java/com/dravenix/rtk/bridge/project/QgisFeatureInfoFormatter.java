/*
 * Fills the four text views of the feature info panel from a QgisFeatureRecord. bind picks a title
 * and sets the quality badge for every geometry type. For point features it then shows the first
 * vertex in the project CRS plus a height-and-created line. For other geometries it shows the
 * vertex count and either a length or an area and perimeter, measured in a UTM CRS resolved from
 * the record. Numeric text goes through UnitSettings except the projected coordinates and the area
 * value.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravenix.rtk.bridge.MapHeightManager;
import com.dravenix.rtk.bridge.R;
import com.dravenix.rtk.bridge.UnitSettings;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * Formats QGIS feature summary lines for the info panel.
 */
public final class QgisFeatureInfoFormatter {

    private QgisFeatureInfoFormatter() {
    }

    /**
     * A blank or missing name is replaced with "#" and the feature id, so feature 42 is titled
     * "#42"; the CRS falls back to EPSG:4326 when there is no project or it has no CRS.
     */
    public static void bind(
            @NonNull TextView titleView,
            @NonNull TextView coordinatesView,
            @NonNull TextView qualityView,
            @NonNull TextView createdView,
            @NonNull QgisFeatureRecord record,
            @Nullable RtkProject project,
            @NonNull String projectLayerName,
            @Nullable String qualityLabel,
            @NonNull UnitSettings unitSettings,
            @NonNull MapHeightManager mapHeightManager,
            @NonNull Context context) {
        String featureName = record.getName();
        if (featureName == null || featureName.trim().isEmpty()) {
            featureName = "#" + record.getId();
        } else {
            featureName = featureName.trim();
        }
        String projectCrs = project != null && project.getCrs() != null
                ? project.getCrs()
                : "EPSG:4326";

        bindQualityBadge(qualityView, qualityLabel);
        // Point features return early with their own three lines; every other geometry type falls
        // through to the measurement branch.
        if (record.getGeometryType() == RtkProjectLayer.GeometryType.POINT) {
            titleView.setText(featureName + " \u00b7 " + projectLayerName);
            coordinatesView.setText(buildCoordinatesLine(record, projectCrs, unitSettings, context));
            createdView.setText(buildHeightAndCreatedLine(record, mapHeightManager, unitSettings, context));
            return;
        }

        int vertexCount = record.getGeometry().size();
        titleView.setText(context.getString(
                R.string.gis_feature_info_title_multi,
                featureName,
                projectLayerName,
                vertexCount
        ));
        String measurementCrs = QgisGeometryMeasurement.resolveMeasurementUtmCrs(record);

        // Anything that is not a line string, polygons included, is measured as an area and
        // perimeter.
        if (record.getGeometryType() == RtkProjectLayer.GeometryType.LINESTRING) {
            coordinatesView.setText(buildLengthLine(record, measurementCrs, unitSettings, context));
        } else {
            coordinatesView.setText(buildAreaPerimeterLine(record, measurementCrs, unitSettings, context));
        }
        createdView.setText(buildCreatedLine(record, context));
    }

    /**
     * A blank label hides the badge entirely. TRANSPARENT is passed as the lookup default and then
     * treated as "no colour known", so any label that maps to TRANSPARENT is shown as plain text
     * without a swatch.
     */
    private static void bindQualityBadge(@NonNull TextView qualityView, @Nullable String qualityLabel) {
        if (qualityLabel == null || qualityLabel.trim().isEmpty()) {
            qualityView.setVisibility(View.GONE);
            return;
        }
        qualityView.setVisibility(View.VISIBLE);
        int swatchColor = GnssQualityColors.forQualityLabelOrDefault(qualityLabel, Color.TRANSPARENT);
        if (swatchColor == Color.TRANSPARENT) {
            qualityView.setText(qualityLabel);
            return;
        }
        // The leading object replacement character is drawn as the quality swatch.
        String text = GnssQualitySwatchSpan.PLACEHOLDER + qualityLabel;
        SpannableString spannable = new SpannableString(text);
        // The span covers exactly the first character, the placeholder, and leaves the label text
        // unstyled.
        spannable.setSpan(
                new GnssQualitySwatchSpan(swatchColor),
                0,
                1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        qualityView.setText(spannable);
    }

    /**
     * Only the first vertex is shown. It is copied as longitude then latitude into a two-element
     * array, converted to the project CRS, and the converted values are read back from that same
     * array. Geographic CRSs are formatted as angles through UnitSettings, while projected ones
     * pass the raw easting and northing to the format string.
     */
    @NonNull
    private static String buildCoordinatesLine(
            @NonNull QgisFeatureRecord record,
            @NonNull String projectCrs,
            @NonNull UnitSettings unitSettings,
            @NonNull Context context) {
        List<GeoPoint> vertices = record.getGeometry();
        if (vertices.isEmpty()) {
            return context.getString(R.string.qgis_feature_measurement_unavailable);
        }
        GeoPoint first = vertices.get(0);
        double[] projectCoordinates = new double[] {first.getLongitude(), first.getLatitude()};
        EpsgTransform.wgs84ToCrs(projectCrs, projectCoordinates, 1);

        if (EpsgTransform.isGeographicCrs(projectCrs)) {
            return context.getString(
                    R.string.gis_feature_info_coordinates_geographic,
                    projectCrs,
                    unitSettings.formatLongitude(projectCoordinates[0]),
                    unitSettings.formatLatitude(projectCoordinates[1])
            );
        }
        return context.getString(
                R.string.gis_feature_info_coordinates_projected,
                projectCrs,
                projectCoordinates[0],
                projectCoordinates[1]
        );
    }

    /**
     * A height is shown only when the record carries WGS84 longitude, latitude and ellipsoidal
     * height, all as numbers. The height is converted to the type selected in MapHeightManager and
     * labelled to match; otherwise only the created line is returned.
     */
    @NonNull
    private static String buildHeightAndCreatedLine(
            @NonNull QgisFeatureRecord record,
            @NonNull MapHeightManager mapHeightManager,
            @NonNull UnitSettings unitSettings,
            @NonNull Context context) {
        Map<String, Object> attributes = record.getAttributes();
        Object lonValue = attributes != null ? attributes.get("wgs84_lon") : null;
        Object latValue = attributes != null ? attributes.get("wgs84_lat") : null;
        Object heightValue = attributes != null ? attributes.get("wgs84_ellipsoidal_height") : null;
        String heightLine = null;
        if (lonValue instanceof Number && latValue instanceof Number && heightValue instanceof Number) {
            double displayHeight = mapHeightManager.toSelectedHeightFromGroundEllipsoidal(
                    ((Number) lonValue).doubleValue(),
                    ((Number) latValue).doubleValue(),
                    ((Number) heightValue).doubleValue()
            );
            String heightTypeLabel = context.getString(
                    mapHeightManager.usesOrthometricHeight()
                            ? R.string.map_height_orthometric_short
                            : R.string.map_height_ellipsoidal_short
            );
            heightLine = context.getString(
                    R.string.qgis_feature_height_formatted,
                    heightTypeLabel,
                    unitSettings.formatElevation(displayHeight, 2)
            );
        }

        String createdLine = buildCreatedLine(record, context);
        if (heightLine == null) {
            return createdLine;
        }
        // The height and created lines are joined with a middle dot padded by two spaces on each
        // side.
        return heightLine + "  \u00b7  " + createdLine;
    }

    @NonNull
    private static String buildLengthLine(
            @NonNull QgisFeatureRecord record,
            @Nullable String measurementCrs,
            @NonNull UnitSettings unitSettings,
            @NonNull Context context) {
        // A null measurement CRS and a null length from the measurement code both show the
        // unavailable text.
        Double lengthMeters = measurementCrs != null
                ? QgisGeometryMeasurement.computeLengthMeters(record.getGeometry(), measurementCrs)
                : null;
        if (lengthMeters == null) {
            return context.getString(R.string.qgis_feature_measurement_unavailable);
        }
        return context.getString(
                R.string.qgis_feature_measurement_length_formatted,
                unitSettings.formatLength(lengthMeters, 3)
        );
    }

    @NonNull
    private static String buildAreaPerimeterLine(
            @NonNull QgisFeatureRecord record,
            @Nullable String measurementCrs,
            @NonNull UnitSettings unitSettings,
            @NonNull Context context) {
        QgisGeometryMeasurement.PolygonMeasurement measurement = measurementCrs != null
                ? QgisGeometryMeasurement.computePolygonMeasurement(record.getGeometry(), measurementCrs)
                : null;
        if (measurement == null) {
            return context.getString(R.string.qgis_feature_measurement_unavailable);
        }
        // The area is formatted in square metres with the first symbol of the unit array rather
        // than through UnitSettings, while the perimeter uses the user's length unit.
        String[] areaUnits = context.getResources().getStringArray(R.array.qgis_feature_measurement_area_unit_symbols);
        String areaLine = context.getString(
                R.string.qgis_feature_measurement_area,
                measurement.getAreaSquareMeters(),
                areaUnits[0]
        );
        String perimeterLine = context.getString(
                R.string.qgis_feature_measurement_perimeter_formatted,
                unitSettings.formatLength(measurement.getPerimeterMeters(), 3)
        );
        return areaLine + "  " + perimeterLine;
    }

    @NonNull
    private static String buildCreatedLine(@NonNull QgisFeatureRecord record, @NonNull Context context) {
        // parseCreatedAt accepts a number or a numeric string. DateFormat.format treats a Number
        // as milliseconds since the epoch in the default locale's date-time style, and a missing
        // or unparsable value shows "-".
        Object createdAtValue = record.getAttributes().get("created_at");
        Long createdAt = QgisFeatureAttributes.parseCreatedAt(createdAtValue);
        String createdAtText = createdAt != null
                ? DateFormat.getDateTimeInstance().format(createdAt)
                : "-";
        return context.getString(R.string.qgis_feature_properties_created, createdAtText);
    }
}
