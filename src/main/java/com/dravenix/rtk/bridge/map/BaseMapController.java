/*
 * Tracks which base map mode is active and keeps the layer controller bound to that mode's
 * renderer. Renderers and viewports are registered per mode in two enum maps. boundRendererMode
 * records whose layer this class currently has bound, so it holds at most one binding at a time.
 * setMode unbinds the old layer before binding the new one. Track refreshes go to the current
 * mode's viewport or to a named mode's, and clearing reaches every registered viewport.
 */
package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.project.QgisLayerController;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class BaseMapController {

    public enum Mode {
        OSM,
        GRID,
        GOOGLE
    }

    private Mode currentMode;
    private final QgisLayerController qgisLayerController;
    private final Map<Mode, RendererBinding> rendererBindings = new EnumMap<>(Mode.class);
    private final Map<Mode, ProjectBaseMapViewport> viewports = new EnumMap<>(Mode.class);
    /**
     * The mode whose renderer is currently bound, or null when none is. It differs from
     * currentMode when the current mode has no registered renderer.
     */
    private Mode boundRendererMode;

    public BaseMapController(QgisLayerController qgisLayerController, Mode initialMode) {
        this.qgisLayerController = qgisLayerController;
        this.currentMode = initialMode;
    }

    public void registerRenderer(Mode mode, String layerId, QgisMapLayerRenderer renderer) {
        // Replacing the bound mode's renderer with a different layer id unbinds the old layer
        // first; with the same id, the layer is simply bound again with the new renderer below.
        RendererBinding previous = rendererBindings.put(mode, new RendererBinding(layerId, renderer));
        if (previous != null && boundRendererMode == mode && !Objects.equals(previous.layerId, layerId)) {
            qgisLayerController.unbindRenderer(previous.layerId);
            boundRendererMode = null;
        }
        // Acts on the current mode regardless of which mode was registered, so registering any
        // mode also rebinds the current mode's renderer if it has one.
        bindActiveRendererIfNeeded();
    }

    public void unregisterRenderer(Mode mode) {
        RendererBinding binding = rendererBindings.remove(mode);
        // Unbinds only when the removed mode was the bound one; no other renderer is bound in its
        // place.
        if (binding != null && boundRendererMode == mode) {
            qgisLayerController.unbindRenderer(binding.layerId);
            boundRendererMode = null;
        }
    }

    public void registerViewport(Mode mode, ProjectBaseMapViewport viewport) {
        viewports.put(mode, viewport);
    }

    public void unregisterViewport(Mode mode) {
        viewports.remove(mode);
    }

    public void setMode(Mode mode) {
        // Returns early only when the mode is already current and bound. Setting the current mode
        // again while nothing is bound retries the bind.
        if (currentMode == mode && boundRendererMode == mode) {
            return;
        }

        if (boundRendererMode != null) {
            RendererBinding oldBinding = rendererBindings.get(boundRendererMode);
            if (oldBinding != null) {
                qgisLayerController.unbindRenderer(oldBinding.layerId);
            }
            boundRendererMode = null;
        }

        currentMode = mode;
        bindActiveRendererIfNeeded();
    }

    public Mode getMode() {
        return currentMode;
    }

    public ProjectBaseMapViewport getActiveViewport() {
        return viewports.get(currentMode);
    }

    public ProjectBaseMapViewport getViewport(Mode mode) {
        return viewports.get(mode);
    }

    public void refreshActiveTrack() {
        ProjectBaseMapViewport viewport = getActiveViewport();
        if (viewport != null) {
            viewport.refreshTrack();
        }
    }

    public void refreshTrack(Mode mode) {
        ProjectBaseMapViewport viewport = viewports.get(mode);
        if (viewport != null) {
            viewport.refreshTrack();
        }
    }

    public void clearAllTracks() {
        for (ProjectBaseMapViewport viewport : viewports.values()) {
            viewport.clearTrack();
        }
    }

    /**
     * Without a renderer for the current mode nothing is bound, and boundRendererMode keeps its
     * value, which is null on the setMode path.
     */
    private void bindActiveRendererIfNeeded() {
        RendererBinding binding = rendererBindings.get(currentMode);
        if (binding == null) {
            return;
        }
        qgisLayerController.bindRenderer(binding.layerId, binding.renderer);
        boundRendererMode = currentMode;
    }

    private static final class RendererBinding {
        private final String layerId;
        private final QgisMapLayerRenderer renderer;

        private RendererBinding(String layerId, QgisMapLayerRenderer renderer) {
            this.layerId = layerId;
            this.renderer = renderer;
        }
    }
}
