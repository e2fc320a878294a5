/*
 * Tracks a single feature-capture or geometry-edit workflow for a map layer and tells the UI which
 * actions to show. beginCapture or beginGeometryEdit sets the layer, the geometry type and a fresh
 * QgisGeometryDraft, and leaves Idle. Vertices are then added or undone through the draft, and
 * moveToAttributeEditing advances only once the draft can finish. completeSave, cancel or a null
 * geometry type return everything to Idle through reset. The shouldShow methods depend only on the
 * current state and geometry type.
 */
package com.dravenix.rtk.bridge.project;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class QgisCaptureController {

    public enum State {
        Idle,
        CapturingPoint,
        CapturingLine,
        CapturingPolygon,
        EditingAttributes,
        EditingGeometry
    }

    /**
     * Starts Idle; reset restores Idle and nulls every other field.
     */
    private State state = State.Idle;
    private String layerName;
    private RtkProjectLayer.GeometryType geometryType;
    private QgisGeometryDraft geometryDraft;
    private QgisFeatureRecord selectedFeature;

    public State getState() {
        return state;
    }

    public String getLayerName() {
        return layerName;
    }

    public RtkProjectLayer.GeometryType getGeometryType() {
        return geometryType;
    }

    public QgisGeometryDraft getGeometryDraft() {
        return geometryDraft;
    }

    public QgisFeatureRecord getSelectedFeature() {
        return selectedFeature;
    }

    public void setSelectedFeature(QgisFeatureRecord selectedFeature) {
        this.selectedFeature = selectedFeature;
    }

    public void clearSelectedFeature() {
        this.selectedFeature = null;
    }

    /**
     * Starting a capture drops any selected feature. A geometry type that the switch does not list
     * still gets a draft but leaves the state Idle, so isWorkflowActive stays false.
     */
    public void beginCapture(String layerName, RtkProjectLayer.GeometryType geometryType) {
        if (geometryType == null) {
            reset();
            return;
        }
        this.layerName = layerName;
        this.geometryType = geometryType;
        this.geometryDraft = new QgisGeometryDraft(geometryType);
        this.selectedFeature = null;
        switch (geometryType) {
            case POINT:
                this.state = State.CapturingPoint;
                break;
            case LINESTRING:
                this.state = State.CapturingLine;
                break;
            case POLYGON:
                this.state = State.CapturingPolygon;
                break;
            default:
                this.state = State.Idle;
                break;
        }
    }

    /**
     * Every vertex of the edited geometry gets an unknown capture.
     */
    public void beginGeometryEdit(
            String layerName,
            RtkProjectLayer.GeometryType geometryType,
            QgisFeatureRecord selectedFeature,
            List<GeoPoint> sourcePoints
    ) {
        beginGeometryEdit(layerName, geometryType, selectedFeature, sourcePoints, null);
    }

    /**
     * Seeds the draft with the existing points, pairing each with the capture at the same index. A
     * missing or shorter capture list fills the rest with unknown captures. Example: three points
     * with one capture give one real capture and two unknown ones. A null point list starts an
     * empty draft, still in EditingGeometry.
     */
    public void beginGeometryEdit(
            String layerName,
            RtkProjectLayer.GeometryType geometryType,
            QgisFeatureRecord selectedFeature,
            List<GeoPoint> sourcePoints,
            List<QgisVertexCapture> vertexCaptures
    ) {
        if (geometryType == null) {
            reset();
            return;
        }
        this.layerName = layerName;
        this.geometryType = geometryType;
        this.geometryDraft = new QgisGeometryDraft(geometryType);
        this.selectedFeature = selectedFeature;
        if (sourcePoints != null) {
            for (int i = 0; i < sourcePoints.size(); i++) {
                QgisVertexCapture capture = vertexCaptures != null && i < vertexCaptures.size()
                        ? vertexCaptures.get(i)
                        : QgisVertexCapture.unknown();
                geometryDraft.addVertex(sourcePoints.get(i), capture);
            }
        }
        this.state = State.EditingGeometry;
    }

    /**
     * Ignored when no workflow has created a draft.
     */
    public void addVertex(GeoPoint point) {
        if (geometryDraft != null) {
            geometryDraft.addVertex(point);
        }
    }

    public void addVertex(GeoPoint point, QgisVertexCapture capture) {
        if (geometryDraft != null) {
            geometryDraft.addVertex(point, capture);
        }
    }

    public boolean undoLastVertex() {
        return geometryDraft != null && geometryDraft.undoLastVertex();
    }

    public boolean canFinishGeometry() {
        return geometryDraft != null && geometryDraft.canFinish();
    }

    /**
     * Leaves the state unchanged when the draft cannot finish yet.
     */
    public void moveToAttributeEditing() {
        if (canFinishGeometry()) {
            this.state = State.EditingAttributes;
        }
    }

    public boolean isWorkflowActive() {
        return state != State.Idle;
    }

    public boolean isGeometryEditing() {
        return state == State.EditingGeometry;
    }

    public boolean isLayerSelectionEnabled() {
        return !isWorkflowActive();
    }

    public boolean shouldShowManageAction() {
        return !isWorkflowActive();
    }

    public boolean shouldShowCancelAction() {
        return isWorkflowActive();
    }

    /**
     * True during line or polygon capture and while editing their attributes, but never in
     * geometry editing or for point layers.
     */
    public boolean shouldShowAddPointAction() {
        return isWorkflowActive()
                && !isGeometryEditing()
                && geometryType != RtkProjectLayer.GeometryType.POINT;
    }

    /**
     * Undo follows exactly the same visibility rule as add-point.
     */
    public boolean shouldShowUndoAction() {
        return shouldShowAddPointAction();
    }

    /**
     * Shown only while editing the geometry of an existing line or polygon.
     */
    public boolean shouldShowVerticesAction() {
        return isGeometryEditing()
                && geometryType != RtkProjectLayer.GeometryType.POINT;
    }

    public boolean shouldUseSavePrimaryAction() {
        return isGeometryEditing();
    }

    /**
     * Saving and cancelling both go through reset, so they leave identical state.
     */
    public void completeSave() {
        reset();
    }

    public void cancel() {
        reset();
    }

    public void reset() {
        state = State.Idle;
        layerName = null;
        geometryType = null;
        selectedFeature = null;
        if (geometryDraft != null) {
            geometryDraft.clear();
        }
        geometryDraft = null;
    }
}
