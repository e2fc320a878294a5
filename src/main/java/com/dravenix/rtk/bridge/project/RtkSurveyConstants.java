/*
 * Names and defaults for survey project storage: the spatial reference, the geometry column, the
 * attribute field names and the four survey layer names, plus factories that build the standard
 * layer schema. defaultFields builds the shared attribute list. defaultLayers calls it once per
 * layer, so every layer gets its own new field objects, and then applies per-layer styling.
 * isSurveyLayer recognises only those four layer names. The class holds no state and cannot be
 * instantiated.
 */
package com.dravenix.rtk.bridge.project;

import java.util.Arrays;
import java.util.List;

public final class RtkSurveyConstants {
    /**
     * Both this SRID and DEFAULT_CRS give EPSG code 4326 (WGS 84 geographic coordinates), so if
     * one changes the other must change with it.
     */
    public static final int DEFAULT_SRID = 4326;
    public static final String DEFAULT_CRS = "EPSG:4326";
    public static final String GEOMETRY_COLUMN = "geom";

    /**
     * Declared here but not part of defaultFields, so the field lists built below never include
     * fid.
     */
    public static final String FIELD_FID = "fid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_RTK_QUALITY = "rtk_quality";
    public static final String FIELD_HDOP = "hdop";
    public static final String FIELD_H_ACCURACY = "h_accuracy";
    public static final String FIELD_SAMPLE_COUNT = "sample_count";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_SURVEYOR = "surveyor";
    public static final String FIELD_PHOTO_PATH = "photo_path";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_WGS84_LON = "wgs84_lon";
    public static final String FIELD_WGS84_LAT = "wgs84_lat";
    public static final String FIELD_WGS84_ELLIPSOIDAL_HEIGHT = "wgs84_ellipsoidal_height";
    public static final String FIELD_BASE_LAT = "base_lat";
    public static final String FIELD_BASE_LON = "base_lon";
    public static final String FIELD_BASE_H = "base_h";
    public static final String FIELD_UTM_ZONE = "utm_zone";
    public static final String FIELD_UTM_EASTING = "utm_easting";
    public static final String FIELD_UTM_NORTHING = "utm_northing";
    public static final String FIELD_ORTHOMETRIC_HEIGHT = "orthometric_height";
    /**
     * Only the polygon layer gets this field, appended after the shared list in defaultLayers.
     */
    public static final String FIELD_AREA_SQUARE_METERS = "area_m2";

    public static final String LAYER_POINTS = "rtk_points";
    public static final String LAYER_LINES = "rtk_lines";
    public static final String LAYER_POLYGONS = "rtk_polygons";
    public static final String LAYER_TRACK = "rtk_track";

    /**
     * Private constructor: the class is used only through its static members.
     */
    private RtkSurveyConstants() {
    }

    /**
     * Exact, case-sensitive string comparison, so "RTK_POINTS", any other name and null all return
     * false. Null causes no exception because equals is called on the constants.
     */
    public static boolean isSurveyLayer(String layerName) {
        return LAYER_POINTS.equals(layerName)
                || LAYER_LINES.equals(layerName)
                || LAYER_POLYGONS.equals(layerName)
                || LAYER_TRACK.equals(layerName);
    }

    /**
     * Builds 21 new field objects on every call, so layers that receive them never share
     * instances. The order here is the column order each layer gets. The list comes from
     * Arrays.asList and is fixed-size: add or remove on it throws UnsupportedOperationException,
     * so callers copy it with addAll as defaultLayers does.
     */
    public static List<RtkProjectLayer.RtkLayerField> defaultFields() {
        return Arrays.asList(new RtkProjectLayer.RtkLayerField(FIELD_NAME, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_DESCRIPTION, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_CATEGORY, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_RTK_QUALITY, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_HDOP, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_H_ACCURACY, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_SAMPLE_COUNT, RtkProjectLayer.RtkLayerField.FieldType.INTEGER),
                new RtkProjectLayer.RtkLayerField(FIELD_CREATED_AT, RtkProjectLayer.RtkLayerField.FieldType.DATETIME),
                new RtkProjectLayer.RtkLayerField(FIELD_SURVEYOR, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_PHOTO_PATH, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_COLOR, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_WGS84_LON, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_WGS84_LAT, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_WGS84_ELLIPSOIDAL_HEIGHT, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_BASE_LAT, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_BASE_LON, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_BASE_H, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_UTM_ZONE, RtkProjectLayer.RtkLayerField.FieldType.TEXT),
                new RtkProjectLayer.RtkLayerField(FIELD_UTM_EASTING, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_UTM_NORTHING, RtkProjectLayer.RtkLayerField.FieldType.REAL),
                new RtkProjectLayer.RtkLayerField(FIELD_ORTHOMETRIC_HEIGHT, RtkProjectLayer.RtkLayerField.FieldType.REAL));
    }

    /**
     * Creates four layers in a fixed order: points, lines, polygons, track. Each gets its own copy
     * of the 21 default fields. The polygon layer ends with 22 because area_m2 is appended last.
     * The returned outer list is fixed-size from Arrays.asList, while each layer inside it can
     * still be changed.
     */
    public static List<RtkProjectLayer> defaultLayers() {
        RtkProjectLayer points = new RtkProjectLayer(LAYER_POINTS, RtkProjectLayer.GeometryType.POINT, "RTK Points");
        points.getFields().addAll(defaultFields());
        points.setFillColor("#FF008000");
        points.setStrokeColor("#FF006400");
        points.setStrokeWidth(2f);

        // The lines and track layers set only stroke colour and width, with no fill colour.
        RtkProjectLayer lines = new RtkProjectLayer(LAYER_LINES, RtkProjectLayer.GeometryType.LINESTRING, "RTK Lines");
        lines.getFields().addAll(defaultFields());
        lines.setStrokeColor("#FFFFA500");
        lines.setStrokeWidth(2.5f);

        RtkProjectLayer polygons = new RtkProjectLayer(LAYER_POLYGONS, RtkProjectLayer.GeometryType.POLYGON, "RTK Polygons");
        polygons.getFields().addAll(defaultFields());
        polygons.getFields().add(new RtkProjectLayer.RtkLayerField(FIELD_AREA_SQUARE_METERS, RtkProjectLayer.RtkLayerField.FieldType.REAL));
        polygons.setFillColor("550000FF");
        polygons.setStrokeColor("#FF0000FF");
        polygons.setStrokeWidth(2f);

        // The track has the same LINESTRING geometry and fields as the lines layer; only its name,
        // label and stroke settings tell the two apart.
        RtkProjectLayer track = new RtkProjectLayer(LAYER_TRACK, RtkProjectLayer.GeometryType.LINESTRING, "RTK Track");
        track.getFields().addAll(defaultFields());
        track.setStrokeColor("#FFC0C0C0");
        track.setStrokeWidth(1.5f);

        return Arrays.asList(points, lines, polygons, track);
    }
}
