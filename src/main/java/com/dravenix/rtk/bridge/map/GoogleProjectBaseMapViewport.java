/*
 * Drives a GoogleMap camera through the base map viewport interface and leaves track drawing to
 * the overlay manager. Feature focus animates to the feature's computed center at the requested
 * zoom, and location focus either moves or animates the camera. Each zoom step changes the camera
 * by one zoom level and is refused once the camera is at the map's limit.
 */
package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.util.GeoPoint;

public class GoogleProjectBaseMapViewport implements ProjectBaseMapViewport {
    private static final float ZOOM_STEP = 1f;

    private final GoogleMap googleMap;
    private final GoogleMapOverlayManager overlayManager;

    public GoogleProjectBaseMapViewport(GoogleMap googleMap, GoogleMapOverlayManager overlayManager) {
        this.googleMap = googleMap;
        this.overlayManager = overlayManager;
    }

    @Override
    public void refreshTrack() {
        overlayManager.refreshTrack();
    }

    @Override
    public void clearTrack() {
        overlayManager.clearTrack();
    }

    @Override
    public void focusOnFeature(QgisFeatureRecord record, double zoomLevel) {
        // Converts the osmdroid point to a LatLng; when the feature has no computable center, the
        // camera stays where it is.
        GeoPoint center = QgisFeatureGeometryUtils.computeFeatureCenter(record);
        if (center == null) {
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(center.getLatitude(), center.getLongitude()), (float) zoomLevel));
    }

    @Override
    public void focusOnLocation(double latitude, double longitude, float zoomLevel, boolean animate) {
        if (animate) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        }
    }

    @Override
    public boolean zoomIn() {
        // Returns false without moving when already at maximum zoom; otherwise it starts a
        // one-level animation and returns true before the animation finishes.
        if (!canZoomIn()) {
            return false;
        }
        googleMap.animateCamera(CameraUpdateFactory.zoomBy(ZOOM_STEP));
        return true;
    }

    @Override
    public boolean zoomOut() {
        if (!canZoomOut()) {
            return false;
        }
        googleMap.animateCamera(CameraUpdateFactory.zoomBy(-ZOOM_STEP));
        return true;
    }

    @Override
    public boolean canZoomIn() {
        return googleMap.getCameraPosition().zoom < googleMap.getMaxZoomLevel();
    }

    @Override
    public boolean canZoomOut() {
        return googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel();
    }
}
