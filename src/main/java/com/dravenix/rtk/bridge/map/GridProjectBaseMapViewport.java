/*
 * Shows features and locations on a flat east/north grid view by projecting latitude, longitude
 * and altitude into local metres. Projection uses the track origin from the coordinate context
 * when one exists. Otherwise it uses a reference point held in the shared projection state, which
 * the focus methods set to the target itself. Feature focus projects every vertex, takes their
 * bounding box and asks the grid view to fit it, while location focus centers on one projected
 * point. Track refresh, clearing and zoom steps pass straight to the grid view.
 */
package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.utils.GeodesyUtils;
import com.dravenix.rtk.bridge.view.TrackGridView;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class GridProjectBaseMapViewport implements ProjectBaseMapViewport {
    private static final String TAG = "GridProjectBaseMapViewport";
    /**
     * Passed as the last argument to fitToWorldBounds on every feature fit, in metres.
     */
    private static final float DEFAULT_FEATURE_SPAN_METERS = 3.0f;

    private final TrackGridView trackGridView;
    private final GridCoordinateContext coordinateContext;
    private final GridProjectionState projectionState;

    public GridProjectBaseMapViewport(TrackGridView trackGridView,
                                      GridCoordinateContext coordinateContext,
                                      GridProjectionState projectionState) {
        this.trackGridView = trackGridView;
        this.coordinateContext = coordinateContext;
        this.projectionState = projectionState;
    }

    @Override
    public void refreshTrack() {
        trackGridView.postInvalidateOnAnimation();
    }

    @Override
    public void clearTrack() {
        trackGridView.clear();
    }

    @Override
    public void focusOnFeature(QgisFeatureRecord record, double zoomLevel) {
        List<GeoPoint> geometry = record.getGeometry();
        // Features with no vertices are logged and skipped before any reference is changed.
        if (geometry == null || geometry.isEmpty()) {
            AppLogger.d(TAG, "focusOnFeature:abort empty geometry feature="
                    + record.getLayerName() + "#" + record.getId());
            return;
        }

        GeoPoint anchor = QgisFeatureGeometryUtils.computeFeatureCenter(record);
        if (anchor == null) {
            AppLogger.d(TAG, "focusOnFeature:abort null anchor");
            return;
        }
        boolean hadTrackOrigin = coordinateContext.hasTrackOrigin();
        // With no track origin, the feature's center becomes the projection reference before
        // projecting, so the feature lands around (0,0). Without this step toWorldPoint could find
        // no reference and the fit would abort. An existing track origin is left as it is.
        if (!hadTrackOrigin) {
            projectionState.setReference(anchor.getLatitude(), anchor.getLongitude(), anchor.getAltitude());
        }
        // A single-vertex feature gives equal minimum and maximum on both axes, and the grid view
        // receives that zero-size box.
        Bounds bounds = computeBounds(geometry);
        if (bounds == null) {
            AppLogger.d(TAG, "focusOnFeature:abort null bounds hadTrackOrigin=" + hadTrackOrigin);
            return;
        }
        trackGridView.fitToWorldBounds(
                bounds.minEast,
                bounds.maxEast,
                bounds.minNorth,
                bounds.maxNorth,
                DEFAULT_FEATURE_SPAN_METERS
        );
        AppLogger.d(TAG, "focusOnFeature:done hadTrackOrigin=" + hadTrackOrigin
                + " bounds=[" + bounds.minEast + "," + bounds.maxEast + "," + bounds.minNorth + "," + bounds.maxNorth + "]"
                + " viewportCenter=(" + trackGridView.getViewportCenterEast() + "," + trackGridView.getViewportCenterNorth() + ")"
                + " metersPerPixel=" + trackGridView.getMetersPerPixel());
    }

    @Override
    public void focusOnLocation(double latitude, double longitude, float zoomLevel, boolean animate) {
        // The same rule as feature focus applies: without a track origin the target becomes the
        // reference at altitude 0, so it projects to the grid origin.
        if (!coordinateContext.hasTrackOrigin()) {
            projectionState.setReference(latitude, longitude, 0d);
        }
        GridProjectBaseMapViewport.WorldPoint worldPoint = toWorldPoint(latitude, longitude, 0d);
        // Null only when neither source provides a reference; the view is then not moved.
        if (worldPoint == null) {
            return;
        }
        trackGridView.focusOnWorldPoint(worldPoint.east, worldPoint.north);
    }

    @Override
    public boolean zoomIn() {
        return trackGridView.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        return trackGridView.zoomOut();
    }

    @Override
    public boolean canZoomIn() {
        return trackGridView.canZoomIn();
    }

    @Override
    public boolean canZoomOut() {
        return trackGridView.canZoomOut();
    }

    /**
     * Boxed Floats stand for "no point yet", so points skipped for lack of a reference do not
     * count. Example: points at east/north (2,5) and (-1,7) give east -1..2 and north 5..7.
     * Returns null only when no point could be projected.
     */
    private Bounds computeBounds(List<GeoPoint> geometry) {
        Float minEast = null;
        Float maxEast = null;
        Float minNorth = null;
        Float maxNorth = null;
        for (GeoPoint point : geometry) {
            WorldPoint worldPoint = toWorldPoint(
                    point.getLatitude(),
                    point.getLongitude(),
                    point.getAltitude()
            );
            if (worldPoint == null) {
                continue;
            }
            if (minEast == null || worldPoint.east < minEast) {
                minEast = worldPoint.east;
            }
            if (maxEast == null || worldPoint.east > maxEast) {
                maxEast = worldPoint.east;
            }
            if (minNorth == null || worldPoint.north < minNorth) {
                minNorth = worldPoint.north;
            }
            if (maxNorth == null || worldPoint.north > maxNorth) {
                maxNorth = worldPoint.north;
            }
        }
        if (minEast == null || maxEast == null || minNorth == null || maxNorth == null) {
            return null;
        }
        return new Bounds(minEast, maxEast, minNorth, maxNorth);
    }

    private WorldPoint toWorldPoint(double latitude, double longitude, double altitude) {
        // The track origin takes precedence over the stored reference. Both its geodetic position
        // and its ECEF form are read because the ENU conversion needs both.
        double[] referencePos = coordinateContext.hasTrackOrigin()
                ? coordinateContext.getTrackOriginPos()
                : projectionState.getReferencePos();
        double[] referenceEcef = coordinateContext.hasTrackOrigin()
                ? coordinateContext.getTrackOriginEcef()
                : projectionState.getReferenceEcef();
        if (referencePos == null || referenceEcef == null) {
            return null;
        }
        double[] targetEcef = GeodesyUtils.posToEcef(latitude, longitude, altitude);
        double[] enu = GeodesyUtils.ecefToEnu(referencePos, referenceEcef, targetEcef);
        // Index 0 is east and index 1 is north, and the up component is dropped. Casting to float
        // keeps about a millimetre of resolution at 10 km from the reference.
        return new WorldPoint((float) enu[0], (float) enu[1]);
    }

    /**
     * Planar position in metres east and north of the reference.
     */
    private static final class WorldPoint {
        private final float east;
        private final float north;

        private WorldPoint(float east, float north) {
            this.east = east;
            this.north = north;
        }
    }

    /**
     * Axis-aligned box around the projected vertices, in metres.
     */
    private static final class Bounds {
        private final float minEast;
        private final float maxEast;
        private final float minNorth;
        private final float maxNorth;

        private Bounds(float minEast, float maxEast, float minNorth, float maxNorth) {
            this.minEast = minEast;
            this.maxEast = maxEast;
            this.minNorth = minNorth;
            this.maxNorth = maxNorth;
        }
    }
}
