/*
 * Each update method stores its input, copying any list, and then calls push. push rebuilds the
 * whole grid overlay: it first makes sure a projection reference exists, then projects the
 * features, the valid COGO preview, the selected feature and the draft into metre pairs. All of it
 * is handed to the view in one setQgisOverlayState call. The coordinate context and the projection
 * state are injected, and whoever changes them affects where the next push places everything.
 */
package com.dravenix.rtk.bridge.map;

import android.graphics.Color;

import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;
import com.dravenix.rtk.bridge.utils.GeodesyUtils;
import com.dravenix.rtk.bridge.view.TrackGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * QgisMapLayerRenderer for the local grid map. Features are projected into east/north metres
 * around the track origin, or around the projection state's reference when there is no origin;
 * with neither, the first drawn feature's centre becomes the reference. Features are projected
 * again on every push, so a new origin moves them.
 */
public class TrackGridQgisRenderer implements QgisMapLayerRenderer {
    /**
     * ARGB colours: the cyan edit highlight and the grey lines and green points of the COGO
     * preview.
     */
    private static final int GIS_EDIT_COLOR = 0xFF00FFFF;
    private static final int COGO_LINE_COLOR = 0xFF7A7A7A;
    private static final int COGO_POINT_COLOR = 0xFF29A36A;

    private final TrackGridView trackGridView;
    private final GridCoordinateContext coordinateContext;
    private final GridProjectionState projectionState;
    /**
     * The screen density turns dp sizes into pixels; for example, 2f * density is 4 px at density
     * 2.
     */
    private final float density;

    /**
     * Never null: a null input is stored as an empty list, so push can always iterate it.
     */
    private List<QgisFeatureRecord> features = new ArrayList<>();
    private QgisFeatureRecord selectedFeature;
    private RtkProjectLayer.GeometryType draftType;
    private List<GeoPoint> draftPoints;
    private CogoEngine.Result cogoPreview;

    public TrackGridQgisRenderer(TrackGridView trackGridView,
                                 GridCoordinateContext coordinateContext,
                                 GridProjectionState projectionState) {
        this.trackGridView = trackGridView;
        this.coordinateContext = coordinateContext;
        this.projectionState = projectionState;
        this.density = trackGridView.getResources().getDisplayMetrics().density;
    }

    @Override
    public void drawQgisFeatures(List<QgisFeatureRecord> features) {
        // The copy keeps later changes to the caller's list from showing until the next push.
        this.features = features == null ? new ArrayList<>() : new ArrayList<>(features);
        push();
    }

    @Override
    public void clearQgisFeatures() {
        features = new ArrayList<>();
        // Clearing the features also drops the selection.
        selectedFeature = null;
        push();
    }

    @Override
    public void setSelectedQgisFeature(QgisFeatureRecord feature) {
        selectedFeature = feature;
        push();
    }

    @Override
    public void clearSelectedQgisFeature() {
        setSelectedQgisFeature(null);
    }

    @Override
    public void updateActiveDraft(RtkProjectLayer.GeometryType geometryType, List<GeoPoint> points) {
        draftType = geometryType;
        // The type is kept even without points. draftShape then gets null from project and draws
        // no draft.
        draftPoints = points == null ? null : new ArrayList<>(points);
        push();
    }

    @Override
    public void updateCogoPreview(CogoEngine.Result result) {
        cogoPreview = result;
        push();
    }

    private void push() {
        // ensureReference must run first; with no origin and no reference, project returns null
        // and every shape is skipped.
        ensureReference();
        List<TrackGridView.OverlayShape> shapes = new ArrayList<>();
        for (QgisFeatureRecord feature : features) {
            TrackGridView.OverlayShape shape = featureShape(feature, false);
            if (shape != null) {
                shapes.add(shape);
            }
        }
        // The preview stays stored while invalid and is checked again on each push.
        if (cogoPreview != null && cogoPreview.isValid()) {
            for (List<GeoPoint> line : cogoPreview.getPreviewLines()) {
                float[] points = project(line);
                // At least 4 floats means two projected vertices, the minimum for a line.
                if (points != null && points.length >= 4) {
                    shapes.add(new TrackGridView.OverlayShape(TrackGridView.OverlayType.LINESTRING,
                            points, COGO_LINE_COLOR, Color.TRANSPARENT, 2f * density, 0f, false,
                            Color.TRANSPARENT, 0f, null));
                }
            }
            for (GeoPoint point : cogoPreview.getPreviewPoints()) {
                float[] points = project(Collections.singletonList(point));
                if (points != null) {
                    shapes.add(new TrackGridView.OverlayShape(TrackGridView.OverlayType.POINT,
                            points, COGO_POINT_COLOR, COGO_POINT_COLOR, 2f * density, 6f * density,
                            false, Color.TRANSPARENT, 0f, null));
                }
            }
        }
        // The selection is projected again with edit styling and passed on its own. If it is also
        // among the features, its normal shape stays in the list.
        TrackGridView.OverlayShape selected = selectedFeature != null
                ? featureShape(selectedFeature, true) : null;
        trackGridView.setQgisOverlayState(shapes, selected, draftShape());
    }

    private TrackGridView.OverlayShape featureShape(QgisFeatureRecord feature, boolean selected) {
        TrackGridView.OverlayType type = overlayType(feature.getGeometryType());
        float[] points = project(feature.getGeometry());
        // A feature with no geometry type, or with an empty or missing geometry, gives no shape
        // and is skipped.
        if (type == null || points == null) {
            return null;
        }
        int color = feature.getColor();
        // The feature's stroke width is taken as dp and scaled to pixels.
        float strokeWidth = feature.getStrokeWidth() * density;
        if (type == TrackGridView.OverlayType.POINT) {
            // A selected point swaps its colour for the edit colour and gets a 2 dp highlight.
            // Only point shapes carry the feature name.
            return new TrackGridView.OverlayShape(type, points,
                    selected ? GIS_EDIT_COLOR : color, Color.TRANSPARENT, strokeWidth,
                    10f * density, false,
                    GIS_EDIT_COLOR, selected ? 2f * density : 0f, feature.getName());
        }
        boolean polygon = type == TrackGridView.OverlayType.POLYGON;
        // Polygons are filled only when not selected, so a selected polygon shows just its outline
        // and highlight.
        int fill = polygon && !selected ? color : Color.TRANSPARENT;
        // The polygon outline keeps the fill's colour with its alpha raised by 90 and held within
        // 140..255. Alpha 40 gives 130, raised to 140; alpha 200 gives 290, cut to 255.
        int stroke = polygon ? Color.argb(Math.min(255, Math.max(140, Color.alpha(color) + 90)),
                Color.red(color), Color.green(color), Color.blue(color)) : color;
        return new TrackGridView.OverlayShape(type, points, stroke, fill, strokeWidth,
                3f * density, selected,
                selected ? GIS_EDIT_COLOR : Color.TRANSPARENT,
                selected ? Math.max(3f, strokeWidth + 1.5f) : 0f, null);
    }

    private TrackGridView.OverlayShape draftShape() {
        TrackGridView.OverlayType type = overlayType(draftType);
        float[] points = project(draftPoints);
        if (type == null || points == null) {
            return null;
        }
        // A draft polygon gets a translucent cyan fill; other drafts have none.
        int fill = type == TrackGridView.OverlayType.POLYGON
                ? Color.argb(50, 0, 255, 255) : Color.TRANSPARENT;
        return new TrackGridView.OverlayShape(type, points, GIS_EDIT_COLOR, fill, 3f * density,
                type == TrackGridView.OverlayType.POINT ? 10f * density : 3f * density,
                type != TrackGridView.OverlayType.POINT, Color.TRANSPARENT, 0f, null);
    }

    private static TrackGridView.OverlayType overlayType(RtkProjectLayer.GeometryType type) {
        if (type == null) {
            return null;
        }
        // Any geometry type other than POINT and LINESTRING is drawn as a polygon.
        switch (type) {
            case POINT:
                return TrackGridView.OverlayType.POINT;
            case LINESTRING:
                return TrackGridView.OverlayType.LINESTRING;
            default:
                return TrackGridView.OverlayType.POLYGON;
        }
    }

    /**
     * Sets the projection reference from the first feature when neither a track origin nor a
     * reference exists, so a project opened before any fix still shows on the grid.
     */
    private void ensureReference() {
        // The track origin takes precedence, and an existing reference is kept. A reference is
        // therefore set at most once until something else clears it.
        if (coordinateContext.hasTrackOrigin() || projectionState.hasReference()) {
            return;
        }
        // The first feature with a non-empty geometry wins; features without geometry are passed
        // over.
        for (QgisFeatureRecord feature : features) {
            GeoPoint center = QgisFeatureGeometryUtils.computeFeatureCenter(feature);
            if (center != null) {
                projectionState.setReference(center.getLatitude(), center.getLongitude(),
                        center.getAltitude());
                return;
            }
        }
    }

    /**
     * Flat (east, north) pairs in metres, or null when there is no point or no reference.
     */
    private float[] project(List<GeoPoint> geometry) {
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        boolean hasTrackOrigin = coordinateContext.hasTrackOrigin();
        // Origin and reference are taken from the same source, so the position and ECEF pair
        // always match.
        double[] referencePos = hasTrackOrigin ? coordinateContext.getTrackOriginPos() : projectionState.getReferencePos();
        double[] referenceEcef = hasTrackOrigin ? coordinateContext.getTrackOriginEcef() : projectionState.getReferenceEcef();
        if (referencePos == null || referenceEcef == null) {
            return null;
        }
        // The result is interleaved as e0, n0, e1, n1…; the up component is dropped.
        float[] points = new float[geometry.size() * 2];
        for (int i = 0; i < geometry.size(); i++) {
            GeoPoint point = geometry.get(i);
            double[] enu = GeodesyUtils.ecefToEnu(referencePos, referenceEcef,
                    GeodesyUtils.posToEcef(point.getLatitude(), point.getLongitude(), point.getAltitude()));
            points[i * 2] = (float) enu[0];
            points[i * 2 + 1] = (float) enu[1];
        }
        return points;
    }
}
