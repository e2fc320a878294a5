package com.dravenix.rtk.bridge.project;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of one feature layer of a project GeoPackage: table name, geometry type, title,
 * attribute fields and the default symbol colours (ARGB hex strings) and stroke width.
 */
public class RtkProjectLayer {

    private final String name;
    private final GeometryType geometryType;
    private final String title;
    private final List<RtkLayerField> fields = new ArrayList<>();
    private String fillColor;
    private String strokeColor;
    private float strokeWidth = 2f;

    public RtkProjectLayer(String name, GeometryType geometryType, String title) {
        this.name = name;
        this.geometryType = geometryType;
        this.title = title;
    }

    public String getName() { return name; }
    public GeometryType getGeometryType() { return geometryType; }
    public String getTitle() { return title; }
    /** The list is mutable; callers add the layer's fields to it. */
    public List<RtkLayerField> getFields() { return fields; }
    public String getFillColor() { return fillColor; }
    public void setFillColor(String fillColor) { this.fillColor = fillColor; }
    public String getStrokeColor() { return strokeColor; }
    public void setStrokeColor(String strokeColor) { this.strokeColor = strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; }

    public enum GeometryType {
        POINT,
        LINESTRING,
        POLYGON
    }

    public static class RtkLayerField {
        private final String name;
        private final FieldType type;

        public RtkLayerField(String name, FieldType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() { return name; }
        public FieldType getType() { return type; }

        public enum FieldType {
            INTEGER,
            REAL,
            TEXT,
            BOOLEAN,
            DATETIME
        }
    }
}
