/*
 * Holds one map feature built from a GeoPackage row: its id, layer name, geometry type, ordered
 * GeoPoints, attributes, colour and stroke width, and a mutable visibility flag that starts as
 * true. The geometry list starts empty and is filled by the caller through getGeometry(). getName
 * and getDescription derive display text from the attributes.
 */
package com.dravenix.rtk.bridge.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class QgisFeatureRecord {
    private final long id;
    private final String layerName;
    private final RtkProjectLayer.GeometryType geometryType;
    private final List<GeoPoint> geometry;
    private final Map<String, Object> attributes;
    private final int color;
    private final float strokeWidth;
    private boolean visibleOnMap = true;

    public QgisFeatureRecord(long id,
                             String layerName,
                             RtkProjectLayer.GeometryType geometryType,
                             Map<String, Object> attributes,
                             int color,
                             float strokeWidth) {
        this.geometry = new ArrayList<>();
        this.id = id;
        this.layerName = layerName;
        this.geometryType = geometryType;
        // The map is stored as given. QgisFeatureReader passes the same map to every part record
        // of one row.
        this.attributes = attributes;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    public long getId() {
        return id;
    }

    public String getLayerName() {
        return layerName;
    }

    public RtkProjectLayer.GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * Returns the internal list itself, so callers add and change points through it.
     */
    public List<GeoPoint> getGeometry() {
        return geometry;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isVisibleOnMap() {
        return visibleOnMap;
    }

    public void setVisibleOnMap(boolean visibleOnMap) {
        this.visibleOnMap = visibleOnMap;
    }

    /**
     * Returns the first non-blank value among name, text, label, title and handle. Without one,
     * survey layers give an empty string and other layers give text such as "roads #7002".
     */
    public String getName() {
        if (attributes != null) {
            String[] preferredKeys = new String[]{"name", "text", "label", "title", "handle"};
            for (String key : preferredKeys) {
                Object value = attributes.get(key);
                if (value != null && !String.valueOf(value).trim().isEmpty()) {
                    return String.valueOf(value);
                }
            }
        }
        return isEditableSurveyFeature() ? "" : layerName + " #" + id;
    }

    public String getDescription() {
        Object value = attributes != null ? attributes.get("description") : null;
        return value != null ? String.valueOf(value) : "";
    }

    public boolean isEditableSurveyFeature() {
        return RtkSurveyConstants.isSurveyLayer(layerName);
    }
}
