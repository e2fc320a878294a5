/*
 * Keeps the selection state a map screen needs (chosen layer name, geometry type, selected vertex
 * and pending attributes) next to a QgisCaptureController that it creates and owns. Workflow
 * flags, capture start, save and reset are forwarded to that controller. Edits that depend on a
 * selected position (insert after, insert at selection, move, delete) work directly on the
 * controller's geometry draft and then adjust the selected vertex index. Every begin, save, cancel
 * and reset call first clears the selected vertex and pending attributes, so stale selections
 * never carry over into the next feature.
 */
package com.dravenix.rtk.bridge.project;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Small application-facing wrapper around QgisCaptureController.
 *
 * It keeps selected-layer context in one place while the controller owns the
 * capture lifecycle.
 */
public class QgisFeatureWorkflowController {
    /**
     * Created once per wrapper; getCaptureController hands out this same instance, so state
     * changed through it is seen here too.
     */
    private final QgisCaptureController captureController = new QgisCaptureController();

    /**
     * Defaults describe the point layer and match the POINT type below; applyLayerContext and
     * setSelectedGeometryType overwrite both fields together.
     */
    private String selectedLayerName = "rtk_points";
    private RtkProjectLayer.GeometryType selectedGeometryType = RtkProjectLayer.GeometryType.POINT;
    /**
     * -1 means no vertex is selected, and addVertexAtSelectionOrAppend then appends instead of
     * inserting.
     */
    private int selectedVertexIndex = -1;
    /**
     * Attribute values held between geometry capture and save; null when nothing is pending.
     */
    private QgisFeatureAttributes pendingAttributesDraft;

    public QgisCaptureController getCaptureController() {
        return captureController;
    }

    /**
     * Unknown or null names become "rtk_points", and the type is derived from the normalized name,
     * so "rtk_track" yields LINESTRING.
     */
    public void applyLayerContext(String layerName) {
        selectedLayerName = normalizedLayerName(layerName);
        selectedGeometryType = geometryTypeFromLayerName(selectedLayerName);
    }

    /**
     * The mapping runs one way only: LINESTRING always selects "rtk_lines", so the track layer
     * cannot be reached through this setter.
     */
    public void setSelectedGeometryType(RtkProjectLayer.GeometryType geometryType) {
        selectedLayerName = layerNameFromGeometryType(geometryType);
        selectedGeometryType = geometryType;
    }

    public RtkProjectLayer.GeometryType getSelectedGeometryType() {
        return selectedGeometryType;
    }

    public String getSelectedLayerName() {
        return selectedLayerName;
    }

    public boolean isWorkflowActive() {
        return captureController.isWorkflowActive();
    }

    public boolean isGeometryEditing() {
        return captureController.isGeometryEditing();
    }

    public boolean isLayerSelectionEnabled() {
        return captureController.isLayerSelectionEnabled();
    }

    public boolean shouldShowManageAction() {
        return captureController.shouldShowManageAction();
    }

    public boolean shouldShowCancelAction() {
        return captureController.shouldShowCancelAction();
    }

    public boolean shouldShowAddPointAction() {
        return captureController.shouldShowAddPointAction();
    }

    public boolean shouldShowUndoAction() {
        return captureController.shouldShowUndoAction();
    }

    public boolean shouldShowVerticesAction() {
        return captureController.shouldShowVerticesAction();
    }

    public boolean shouldUseSavePrimaryAction() {
        return captureController.shouldUseSavePrimaryAction();
    }

    public boolean canFinishGeometry() {
        return captureController.canFinishGeometry();
    }

    public String getLayerName() {
        return captureController.getLayerName();
    }

    public RtkProjectLayer.GeometryType getGeometryType() {
        return captureController.getGeometryType();
    }

    public QgisGeometryDraft getGeometryDraft() {
        return captureController.getGeometryDraft();
    }

    /**
     * Returns zero when no draft exists, so callers need no null check.
     */
    public int getVertexCount() {
        return captureController.getGeometryDraft() != null
                ? captureController.getGeometryDraft().getVertices().size()
                : 0;
    }

    public int getSelectedVertexIndex() {
        return selectedVertexIndex;
    }

    public void setSelectedVertexIndex(int index) {
        selectedVertexIndex = index;
    }

    public void clearSelectedVertexIndex() {
        selectedVertexIndex = -1;
    }

    public QgisFeatureAttributes getPendingAttributesDraft() {
        return pendingAttributesDraft;
    }

    public void setPendingAttributesDraft(QgisFeatureAttributes attributes) {
        pendingAttributesDraft = attributes;
    }

    public void clearPendingAttributesDraft() {
        pendingAttributesDraft = null;
    }

    public QgisFeatureRecord getSelectedFeature() {
        return captureController.getSelectedFeature();
    }

    public void setSelectedFeature(QgisFeatureRecord feature) {
        captureController.setSelectedFeature(feature);
    }

    public void clearSelectedFeature() {
        captureController.clearSelectedFeature();
    }

    public QgisCaptureController.State getState() {
        return captureController.getState();
    }

    /**
     * The selection stores the normalized name, while the controller receives layerName exactly as
     * passed; the geometry type is taken as given, not derived from the name.
     */
    public void beginCapture(String layerName, RtkProjectLayer.GeometryType geometryType) {
        selectedLayerName = normalizedLayerName(layerName);
        selectedGeometryType = geometryType;
        selectedVertexIndex = -1;
        pendingAttributesDraft = null;
        captureController.beginCapture(layerName, geometryType);
    }

    public void beginGeometryEdit(QgisFeatureRecord feature, List<GeoPoint> vertices) {
        beginGeometryEdit(feature, vertices, null);
    }

    /**
     * feature must be non-null; its layer name sets the selection (with type derived from that
     * name), while the controller gets the feature's own geometry type. captures may be null,
     * which is what the two-argument overload passes.
     */
    public void beginGeometryEdit(
            QgisFeatureRecord feature,
            List<GeoPoint> vertices,
            List<QgisVertexCapture> captures) {
        applyLayerContext(feature.getLayerName());
        selectedVertexIndex = -1;
        pendingAttributesDraft = null;
        captureController.beginGeometryEdit(
                feature.getLayerName(),
                feature.getGeometryType(),
                feature,
                vertices,
                captures);
    }

    public void addVertex(GeoPoint point) {
        captureController.addVertex(point);
    }

    public void addVertex(GeoPoint point, QgisVertexCapture capture) {
        captureController.addVertex(point, capture);
    }

    public void addVertexAtSelectionOrAppend(GeoPoint point) {
        addVertexAtSelectionOrAppend(point, QgisVertexCapture.unknown());
    }

    /**
     * With a selection, the point goes right after the selected vertex and becomes the new
     * selection; e.g. selection 1 in a 4-vertex draft inserts at 2 and selects 2. The min turns a
     * stale index past the end into an append. Without a selection the point is appended through
     * the controller and the selection stays -1; with no draft nothing happens.
     */
    public void addVertexAtSelectionOrAppend(GeoPoint point, QgisVertexCapture capture) {
        QgisGeometryDraft draft = captureController.getGeometryDraft();
        if (draft == null) {
            return;
        }
        if (selectedVertexIndex >= 0) {
            int insertIndex = Math.min(selectedVertexIndex + 1, draft.getVertices().size());
            if (draft.insertVertex(insertIndex, point, capture)) {
                selectedVertexIndex = insertIndex;
            }
        } else {
            captureController.addVertex(point, capture);
        }
    }

    /**
     * The selection is clamped only after a real removal, because the removed last vertex may have
     * been the selected one.
     */
    public boolean undoLastVertex() {
        boolean removed = captureController.undoLastVertex();
        if (removed) {
            normalizeSelectedVertexIndex();
        }
        return removed;
    }

    /**
     * A negative selectedIndex appends; otherwise the point goes after it, clamped to the end,
     * e.g. selectedIndex 5 in a 3-vertex draft inserts at 3. The new vertex is tagged as a manual
     * capture at the current time and becomes the selection; returns false with no draft or a
     * rejected insert.
     */
    public boolean insertVertexAfter(int selectedIndex, GeoPoint point) {
        QgisGeometryDraft draft = captureController.getGeometryDraft();
        if (draft == null) {
            return false;
        }
        int insertIndex = selectedIndex < 0
                ? draft.getVertices().size()
                : Math.min(selectedIndex + 1, draft.getVertices().size());
        boolean inserted = draft.insertVertex(
                insertIndex,
                point,
                QgisVertexCapture.manual(System.currentTimeMillis()));
        if (inserted) {
            selectedVertexIndex = insertIndex;
        }
        return inserted;
    }

    /**
     * The draft's two-argument replaceVertex records a manual capture at the current time; the
     * vertex becomes selected only when index was in range.
     */
    public boolean moveVertex(int index, GeoPoint point) {
        QgisGeometryDraft draft = captureController.getGeometryDraft();
        if (draft == null) {
            return false;
        }
        boolean moved = draft.replaceVertex(index, point);
        if (moved) {
            selectedVertexIndex = index;
        }
        return moved;
    }

    /**
     * After a removal the selection is clamped rather than cleared, so deleting the last vertex
     * while it is selected selects the new last one.
     */
    public boolean deleteVertex(int index) {
        QgisGeometryDraft draft = captureController.getGeometryDraft();
        if (draft == null) {
            return false;
        }
        boolean deleted = draft.removeVertex(index);
        if (deleted) {
            normalizeSelectedVertexIndex();
        }
        return deleted;
    }

    public void moveToAttributeEditing() {
        captureController.moveToAttributeEditing();
    }

    /**
     * Local selection is cleared before the controller finishes the save.
     */
    public void completeSave() {
        selectedVertexIndex = -1;
        pendingAttributesDraft = null;
        captureController.completeSave();
    }

    /**
     * Cancelling has exactly the same effect as reset.
     */
    public void cancel() {
        reset();
    }

    public void reset() {
        selectedVertexIndex = -1;
        pendingAttributesDraft = null;
        captureController.reset();
    }

    /**
     * Keeps the selection within 0 to count minus 1, or -1 when the draft is missing or empty;
     * e.g. selection 3 with 3 vertices becomes 2. A -1 selection stays -1.
     */
    private void normalizeSelectedVertexIndex() {
        int vertexCount = captureController.getGeometryDraft() != null
                ? captureController.getGeometryDraft().getVertices().size()
                : 0;
        if (vertexCount <= 0) {
            selectedVertexIndex = -1;
        } else if (selectedVertexIndex >= vertexCount) {
            selectedVertexIndex = vertexCount - 1;
        }
    }

    /**
     * Both line layers map to LINESTRING; any other name, null included, maps to POINT.
     */
    private RtkProjectLayer.GeometryType geometryTypeFromLayerName(String layerName) {
        if ("rtk_track".equals(layerName)) {
            return RtkProjectLayer.GeometryType.LINESTRING;
        }
        if ("rtk_lines".equals(layerName)) {
            return RtkProjectLayer.GeometryType.LINESTRING;
        }
        if ("rtk_polygons".equals(layerName)) {
            return RtkProjectLayer.GeometryType.POLYGON;
        }
        return RtkProjectLayer.GeometryType.POINT;
    }

    /**
     * Only the three non-point names pass through unchanged; everything else, null included,
     * becomes "rtk_points".
     */
    private String normalizedLayerName(String layerName) {
        if ("rtk_lines".equals(layerName)
                || "rtk_polygons".equals(layerName)
                || "rtk_track".equals(layerName)) {
            return layerName;
        }
        return "rtk_points";
    }

    /**
     * POINT and any other value both fall through to "rtk_points".
     */
    private String layerNameFromGeometryType(RtkProjectLayer.GeometryType geometryType) {
        switch (geometryType) {
            case LINESTRING:
                return "rtk_lines";
            case POLYGON:
                return "rtk_polygons";
            case POINT:
            default:
                return "rtk_points";
        }
    }
}
