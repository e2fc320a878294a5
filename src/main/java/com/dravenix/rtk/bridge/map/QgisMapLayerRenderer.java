package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A base map that draws the project features, the selection, the capture draft and the COGO
 * preview that QgisLayerController pushes to it.
 */
public interface QgisMapLayerRenderer {
    void drawQgisFeatures(List<QgisFeatureRecord> features);
    void clearQgisFeatures();
    /** A null feature clears the selection. */
    void setSelectedQgisFeature(QgisFeatureRecord feature);
    void clearSelectedQgisFeature();
    /** A null type or an empty point list removes the draft. */
    void updateActiveDraft(RtkProjectLayer.GeometryType geometryType, List<GeoPoint> points);
    /** A null or invalid result removes the preview. */
    void updateCogoPreview(CogoEngine.Result result);
}
