/*
 * Holds the map-facing state for project features and pushes it to every bound renderer: the
 * cached feature list, layer and per-feature hide sets, the selection, the active drawing draft
 * and a COGO preview. Each mutator updates its field, then redraws all renderers or only the parts
 * it changed, while bindRenderer replays the whole state so a late renderer starts in sync.
 * Renderers only receive features filtered through the hide sets and sorted polygons, lines,
 * points, then other types. A selection whose layer or key is hidden is sent to them as null.
 */
package com.dravenix.rtk.bridge.project;

import androidx.annotation.Nullable;

import com.dravenix.rtk.bridge.map.QgisMapLayerRenderer;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

public class QgisLayerController {
    /**
     * Keyed by layer name and iterated in insertion order; binding the same name again replaces
     * its renderer in place.
     */
    private final Map<String, QgisMapLayerRenderer> renderers = new LinkedHashMap<>();
    private final Set<String> hiddenLayerNames = new LinkedHashSet<>();
    /**
     * Entries come from FeatureVisibilityPreferenceStore.featureKey(layerName, id), so every
     * lookup must build its key the same way.
     */
    private final Set<String> hiddenFeatureKeys = new LinkedHashSet<>();
    private List<QgisFeatureRecord> cachedFeatures = new ArrayList<>();
    private QgisFeatureRecord selectedFeature;
    private List<GeoPoint> activeDraftGeometry;
    private RtkProjectLayer.GeometryType activeDraftType;
    @Nullable
    private CogoEngine.Result cogoPreview;

    public void bindRenderer(String layerName, QgisMapLayerRenderer renderer) {
        renderers.put(layerName, renderer);
        renderer.drawQgisFeatures(visibleFeatures(cachedFeatures));
        renderer.setSelectedQgisFeature(visibleSelectedFeature());
        renderer.updateActiveDraft(activeDraftType, activeDraftGeometry);
        renderer.updateCogoPreview(cogoPreview);
    }

    /**
     * Only stops future updates; whatever the renderer last drew is left on it.
     */
    public void unbindRenderer(String layerName) {
        renderers.remove(layerName);
    }

    public void setFeatures(List<QgisFeatureRecord> records) {
        cachedFeatures = new ArrayList<>(records);
        // Re-matches the selection against the new records and adopts the new instance, so changes
        // to the selected feature are drawn; if it is gone the selection becomes null. Draft and
        // COGO preview are not re-pushed here.
        selectedFeature = resolveSelectedFeature(cachedFeatures, selectedFeature);
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.drawQgisFeatures(visibleFeatures(cachedFeatures));
            renderer.setSelectedQgisFeature(visibleSelectedFeature());
        }
    }

    /**
     * Unlike setFeatures this also drops the COGO preview; the hide sets and the draft survive.
     */
    public void clearFeatures() {
        cachedFeatures = new ArrayList<>();
        selectedFeature = null;
        cogoPreview = null;
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.updateCogoPreview(null);
            renderer.clearSelectedQgisFeature();
            renderer.clearQgisFeatures();
        }
    }

    public List<QgisFeatureRecord> getFeatures() {
        return new ArrayList<>(cachedFeatures);
    }

    /**
     * No visibility check here: a hidden record can be stored as selected, and renderers get null
     * for it through visibleSelectedFeature.
     */
    public void setSelectedFeature(QgisFeatureRecord record) {
        selectedFeature = record;
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.setSelectedQgisFeature(visibleSelectedFeature());
        }
    }

    public void clearSelectedFeature() {
        setSelectedFeature(null);
    }

    public QgisFeatureRecord getSelectedFeature() {
        return selectedFeature;
    }

    public boolean isLayerVisible(String layerName) {
        return !hiddenLayerNames.contains(layerName);
    }

    public void setLayerVisible(String layerName, boolean visible) {
        if (visible) {
            hiddenLayerNames.remove(layerName);
        } else {
            hiddenLayerNames.add(layerName);
            // Hiding the selected feature's layer drops the selection outright, so showing the
            // layer again does not reselect it.
            if (selectedFeature != null && layerName.equals(selectedFeature.getLayerName())) {
                selectedFeature = null;
            }
        }
        refreshRenderers();
    }

    public void clearLayerVisibilityOverrides() {
        if (hiddenLayerNames.isEmpty()) {
            return;
        }
        hiddenLayerNames.clear();
        refreshRenderers();
    }

    public void setFeatureVisible(String layerName, long featureId, boolean visible) {
        String key = FeatureVisibilityPreferenceStore.featureKey(layerName, featureId);
        if (visible) {
            hiddenFeatureKeys.remove(key);
        } else {
            hiddenFeatureKeys.add(key);
            if (selectedFeature != null
                    && featureId == selectedFeature.getId()
                    && layerName.equals(selectedFeature.getLayerName())) {
                selectedFeature = null;
            }
        }
        refreshRenderers();
    }

    /**
     * Replaces the whole set rather than merging, then drops the selection if its key is now
     * hidden.
     */
    public void setHiddenFeatureKeys(Set<String> keys) {
        hiddenFeatureKeys.clear();
        hiddenFeatureKeys.addAll(keys);
        if (selectedFeature != null && hiddenFeatureKeys.contains(
                FeatureVisibilityPreferenceStore.featureKey(selectedFeature.getLayerName(), selectedFeature.getId()))) {
            selectedFeature = null;
        }
        refreshRenderers();
    }

    public void updateActiveDraft(RtkProjectLayer.GeometryType geometryType, List<GeoPoint> geometry) {
        activeDraftType = geometryType;
        // The geometry is copied so later changes to the caller's list do not alter what refresh
        // or bind redraws; a null list stays null.
        activeDraftGeometry = geometry == null ? null : new ArrayList<>(geometry);
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.updateActiveDraft(activeDraftType, activeDraftGeometry);
        }
    }

    public void updateCogoPreview(@Nullable CogoEngine.Result preview) {
        cogoPreview = preview;
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.updateCogoPreview(cogoPreview);
        }
    }

    /**
     * Draws extra records with the cached ones without storing them, so the next setFeatures,
     * refreshRenderers or bind draws without them. Each part is filtered and sorted on its own, so
     * overlay records always follow every cached record whatever their geometry type. With no
     * overlay records, only the visible cached list is drawn.
     */
    public void drawTransientOverlay(List<QgisFeatureRecord> records) {
        List<QgisFeatureRecord> merged = records.isEmpty()
                ? visibleFeatures(cachedFeatures)
                : new ArrayList<>(cachedFeatures.size() + records.size());
        if (!records.isEmpty()) {
            merged.addAll(visibleFeatures(cachedFeatures));
            merged.addAll(visibleFeatures(records));
        }
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.drawQgisFeatures(merged);
            renderer.setSelectedQgisFeature(visibleSelectedFeature());
        }
    }

    public void refreshRenderers() {
        for (QgisMapLayerRenderer renderer : renderers.values()) {
            renderer.drawQgisFeatures(visibleFeatures(cachedFeatures));
            renderer.setSelectedQgisFeature(visibleSelectedFeature());
            renderer.updateActiveDraft(activeDraftType, activeDraftGeometry);
            renderer.updateCogoPreview(cogoPreview);
        }
    }

    private QgisFeatureRecord resolveSelectedFeature(List<QgisFeatureRecord> records, QgisFeatureRecord selected) {
        if (selected == null) {
            return null;
        }
        for (QgisFeatureRecord record : records) {
            // Both id and layer name must match, so an equal id in another layer is not taken as
            // the selection.
            if (record.getId() == selected.getId() && record.getLayerName().equals(selected.getLayerName())) {
                return record;
            }
        }
        return null;
    }

    private List<QgisFeatureRecord> visibleFeatures(List<QgisFeatureRecord> records) {
        List<QgisFeatureRecord> visible;
        // A new list is built in both branches, so the sort below never reorders cachedFeatures or
        // the caller's records.
        if (hiddenLayerNames.isEmpty() && hiddenFeatureKeys.isEmpty()) {
            visible = new ArrayList<>(records);
        } else {
            visible = new ArrayList<>();
            for (QgisFeatureRecord record : records) {
                if (hiddenLayerNames.contains(record.getLayerName())) {
                    continue;
                }
                if (hiddenFeatureKeys.contains(FeatureVisibilityPreferenceStore.featureKey(record.getLayerName(), record.getId()))) {
                    continue;
                }
                visible.add(record);
            }
        }
        // List.sort is stable, so features of the same geometry type keep their incoming order.
        visible.sort((left, right) -> Integer.compare(
                renderOrder(left.getGeometryType()),
                renderOrder(right.getGeometryType())));
        return visible;
    }

    /**
     * Lower values sort first; a null or unlisted type gets 3 and goes last.
     */
    private int renderOrder(RtkProjectLayer.GeometryType type) {
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            return 0;
        }
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return 1;
        }
        if (type == RtkProjectLayer.GeometryType.POINT) {
            return 2;
        }
        return 3;
    }

    private QgisFeatureRecord visibleSelectedFeature() {
        if (selectedFeature == null) {
            return null;
        }
        if (hiddenLayerNames.contains(selectedFeature.getLayerName())) {
            return null;
        }
        if (hiddenFeatureKeys.contains(FeatureVisibilityPreferenceStore.featureKey(selectedFeature.getLayerName(), selectedFeature.getId()))) {
            return null;
        }
        return selectedFeature;
    }
}
