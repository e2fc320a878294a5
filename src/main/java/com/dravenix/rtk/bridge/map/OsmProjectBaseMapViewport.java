/*
 * Carries out the base-map viewport operations on an osmdroid MapView. The track itself is drawn
 * by the overlay manager, so clearing goes to the manager while refreshing only asks for a redraw.
 * Camera moves go through the map controller.
 */
package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * ProjectBaseMapViewport backed by an osmdroid MapView. The track overlay of the overlay manager
 * reads the track when it draws, so a refresh is a redraw.
 */
public class OsmProjectBaseMapViewport implements ProjectBaseMapViewport {

    private final MapView mapView;
    private final MapOverlayManager overlayManager;

    public OsmProjectBaseMapViewport(MapView mapView, MapOverlayManager overlayManager) {
        this.mapView = mapView;
        this.overlayManager = overlayManager;
    }

    @Override
    public void refreshTrack() {
        // postInvalidate only schedules a redraw and may be called off the UI thread.
        mapView.postInvalidate();
    }

    @Override
    public void clearTrack() {
        overlayManager.clearTrack();
    }

    @Override
    public void focusOnFeature(QgisFeatureRecord record, double zoomLevel) {
        GeoPoint center = QgisFeatureGeometryUtils.computeFeatureCenter(record);
        // A feature with no usable geometry leaves the camera where it is.
        if (center == null) {
            return;
        }
        mapView.getController().animateTo(center, zoomLevel, null);
    }

    @Override
    public void focusOnLocation(double latitude, double longitude, float zoomLevel, boolean animate) {
        GeoPoint target = new GeoPoint(latitude, longitude);
        if (animate) {
            mapView.getController().animateTo(target, (double) zoomLevel, null);
        } else {
            // Without animation, the zoom and centre are applied at once.
            mapView.getController().setZoom(zoomLevel);
            mapView.getController().setCenter(target);
        }
    }

    @Override
    public boolean zoomIn() {
        // The controller is asked only when the view can still zoom in, so at the limit this
        // returns false without any call.
        return canZoomIn() && mapView.getController().zoomIn();
    }

    @Override
    public boolean zoomOut() {
        return canZoomOut() && mapView.getController().zoomOut();
    }

    @Override
    public boolean canZoomIn() {
        return mapView.canZoomIn();
    }

    @Override
    public boolean canZoomOut() {
        return mapView.canZoomOut();
    }
}
