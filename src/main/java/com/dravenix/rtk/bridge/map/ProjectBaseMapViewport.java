package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;

/**
 * Camera and track operations that the map screen runs on whichever base map (OSM, Google, grid)
 * is active.
 */
public interface ProjectBaseMapViewport {
    void refreshTrack();
    void clearTrack();
    void focusOnFeature(QgisFeatureRecord record, double zoomLevel);
    void focusOnLocation(double latitude, double longitude, float zoomLevel, boolean animate);
    /** Returns false, leaving the view unchanged, when no zoom step was taken. */
    boolean zoomIn();
    boolean zoomOut();
    boolean canZoomIn();
    boolean canZoomOut();
}
