package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewStub;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.map.GoogleMapOverlayManager;
import com.dravenix.rtk.bridge.map.GoogleProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.GridProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.GridProjectionState;
import com.dravenix.rtk.bridge.map.GridViewportFollowState;
import com.dravenix.rtk.bridge.map.MapOverlayManager;
import com.dravenix.rtk.bridge.map.OsmProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.ProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.TrackGridQgisRenderer;
import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener,
        SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener,
        CogoPanelFragment.Callback {

    private MapView mapView;
    private View googleMapContainer;
    private TrackGridView trackGridView;
    private ProjectBaseMapViewport osmBaseMapViewport;
    private ProjectBaseMapViewport googleBaseMapViewport;
    private ProjectBaseMapViewport gridBaseMapViewport;
    private BaseMapController baseMapController;
    private boolean osmMapResumed = false;
    private QgisLayerController qgisLayerController;
    private QgisFeatureEditor qgisFeatureEditor;
    private QgisFeatureWorkflowController qgisFeatureWorkflowController;
    private TrackGridQgisRenderer trackGridQgisRenderer;
    private GoogleMap googleMap;
    private SupportMapFragment googleMapFragment;
    private GoogleMapOverlayManager googleMapOverlayManager;
    private MapOverlayManager mapOverlayManager;
    private boolean googleMapSetupRequested = false;
    private QgisFeatureRecord pendingQgisFeatureFocus;
    private int mapViewGeneration = 0;
    private double lastGnssLat = 0.0;
    private double lastGnssLon = 0.0;
    private final GridProjectionState gridProjectionState = new GridProjectionState();
    private final GridViewportFollowState gridViewportFollowState = new GridViewportFollowState();
    private boolean qgisFeatureInfoActive = false;

    private void openQgisFeatureManager() {
        if (!isCurrentQgisProjectMode() || qgisFeatureEditor == null) {
            return;
        }
        if (isQgisWorkflowActive()) {
            status("Finish or cancel current capture first");
            return;
        }
        String layerName = getSelectedQgisLayerName();
        if (!hasFeaturesInLayer(layerName)) {
            status("No features in current layer");
            return;
        }
        // The info selection is cleared before the manager opens, so the map highlight does not
        // stay on a feature while the list is shown.
        if (qgisFeatureInfoActive) {
            clearQgisFeatureInfoSelection();
        }
        // The manager is added over the map and placed on the back stack, so Back returns to the
        // map.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment, QgisFeatureManagerFragment.newInstance(layerName),
                        "qgis_feature_manager")
                .addToBackStack("qgis_feature_manager")
                .commitAllowingStateLoss();
        requireActivity().setTitle(R.string.qgis_feature_manager_title);
    }

    private void showQgisLayerVisibilityDialog() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        if (isQgisWorkflowActive()) {
            status("Finish or cancel current capture first");
            return;
        }
        if (qgisLayerController == null) {
            status("Layer visibility unavailable");
            return;
        }
        // layerNames and labels are parallel arrays; index i in the dialog maps to layerNames[i].
        final String[] layerNames = new String[]{
                "rtk_points", "rtk_lines", "rtk_polygons", "rtk_track"
        };
        final CharSequence[] labels = new CharSequence[]{
                "Points", "Lines", "Polygons", "Tracks"
        };
        // Checkboxes start from each layer's current visibility.
        final boolean[] checked = new boolean[layerNames.length];
        for (int i = 0; i < layerNames.length; i++) {
            checked[i] = qgisLayerController.isLayerVisible(layerNames[i]);
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.gis_layer_visibility_title)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    // Each toggle applies immediately; OK only dismisses the dialog.
                    qgisLayerController.setLayerVisible(layerNames[which], isChecked);
                    updateGisModeControls();
                    updateQgisCaptureStatus();
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private boolean hasFeaturesInLayer(String layerName) {
        if (layerName == null || qgisLayerController == null) {
            return false;
        }
        for (QgisFeatureRecord feature : qgisLayerController.getFeatures()) {
            if (layerName.equals(feature.getLayerName())) {
                return true;
            }
        }
        return false;
    }

    private void handleQgisFeatureTap(QgisFeatureRecord feature) {
        // Records with id Long.MIN_VALUE are ignored on tap, so they never change the layer
        // context, move the map or open properties.
        if (feature.getId() == Long.MIN_VALUE) {
            return;
        }
        applyQgisLayerContext(feature.getLayerName());
        focusQgisFeatureOnMap(feature);
        openQgisFeatureProperties(feature);
    }

    private QgisFeatureRecord findCurrentQgisFeature(String layerName, long featureId) {
        // Negative ids, including Long.MIN_VALUE, never match and return null without scanning.
        if (layerName == null || featureId < 0) {
            return null;
        }
        if (qgisLayerController != null) {
            for (QgisFeatureRecord feature : qgisLayerController.getFeatures()) {
                if (featureId == feature.getId()
                        && layerName.equals(feature.getLayerName())) {
                    return feature;
                }
            }
        }
        // The layer controller's loaded list is checked first; the editor is only consulted when
        // no loaded record matches both layer name and id.
        return qgisFeatureEditor == null
                ? null : qgisFeatureEditor.findCurrentFeature(layerName, featureId);
    }

    private QgisFeatureRecord reloadCurrentQgisFeature(String layerName, long featureId) {
        if (layerName == null || featureId < 0) {
            return null;
        }
        // Features are reloaded before the lookup so the returned record reflects current stored
        // data rather than the cached list.
        loadQgisProjectFeatures(true);
        return findCurrentQgisFeature(layerName, featureId);
    }

    private void focusQgisFeatureOnMap(QgisFeatureRecord feature) {
        AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:start mode=" + getCurrentBaseMapMode()
                + " googleReady=" + (googleMap != null)
                + " feature=" + feature.getLayerName() + "#" + feature.getId()
                + " geom=" + feature.getGeometry().size());
        // The base map mode is synced with preferences first, so the Google-pending check below
        // uses the current mode.
        syncBaseMapModeWithPrefs();
        ensureMapVisibleForQgisFeatureFocus();
        updateTrackPanelVisibility();
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.setSelectedFeature(feature);
        }
        if (qgisLayerController != null) {
            qgisLayerController.setSelectedFeature(feature);
        }
        qgisFeatureInfoActive = true;
        updateQgisCaptureStatus();
        updateGisUiVisibility();
        // In grid mode following is paused so incoming GNSS positions do not pull the viewport
        // away from the focused feature.
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID) {
            gridViewportFollowState.pauseForFeatureFocus();
        }

        // Google map not ready yet: focus is applied once onMapReady fires
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap == null) {
            pendingQgisFeatureFocus = feature;
            AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:googlePending");
            return;
        }

        ProjectBaseMapViewport viewport = resolveProjectBaseMapViewportForQgisFocus();
        // No viewport yet for the active mode: the feature is kept pending and focused later.
        if (viewport == null) {
            pendingQgisFeatureFocus = feature;
            AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:viewport=null pending focus saved");
            return;
        }
        // Pending focus is cleared only once a viewport actually takes the focus, at zoom 19.
        pendingQgisFeatureFocus = null;
        AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:viewport=" + viewport.getClass().getSimpleName());
        viewport.focusOnFeature(feature, 19.0);
    }

    private void ensureMapVisibleForQgisFeatureFocus() {
        // setupGoogleMap is a no-op if setup was already requested, so repeated focus calls start
        // at most one map.
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap == null) {
            setupGoogleMap();
        }
    }

    private void syncSelectedQgisFeatureFromController() {
        if (qgisFeatureWorkflowController == null || qgisLayerController == null) {
            return;
        }
        QgisFeatureRecord selectedFeature = qgisLayerController.getSelectedFeature();
        // A null controller selection clears the workflow selection, keeping the two in step.
        if (selectedFeature != null) {
            qgisFeatureWorkflowController.setSelectedFeature(selectedFeature);
        } else {
            qgisFeatureWorkflowController.clearSelectedFeature();
        }
    }

    private void openQgisFeatureProperties(QgisFeatureRecord feature) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment, QgisFeaturePropertiesFragment.newInstance(
                        feature.getLayerName(), feature.getId()), "qgis_feature_properties")
                .addToBackStack("qgis_feature_properties")
                .commitAllowingStateLoss();
        requireActivity().setTitle(R.string.qgis_feature_properties_title);
    }

    private void beginQgisGeometryEdit(QgisFeatureRecord feature) {
        // Only lines and polygons have vertices to edit; points and other types are rejected.
        if (feature.getGeometryType() != RtkProjectLayer.GeometryType.LINESTRING
                && feature.getGeometryType() != RtkProjectLayer.GeometryType.POLYGON) {
            status("Vertex editing not supported for this feature");
            return;
        }
        if (qgisFeatureWorkflowController == null) {
            status("QGIS capture unavailable");
            return;
        }

        // Each vertex is copied into a new GeoPoint so draft editing does not touch the feature's
        // own geometry points.
        List<GeoPoint> vertices = new ArrayList<>();
        List<GeoPoint> geometry = feature.getGeometry();
        int count = geometry.size();
        // Closed polygon rings repeat the first vertex at the end; skip the duplicate
        if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON
                && geometry.size() > 1 && isSameCoordinate(geometry.get(0), geometry.get(geometry.size() - 1))) {
            count = geometry.size() - 1;
        }
        for (int i = 0; i < count; i++) {
            GeoPoint point = geometry.get(i);
            vertices.add(new GeoPoint(point.getLatitude(), point.getLongitude(), point.getAltitude()));
        }
        // Without an editor the edit starts with no vertex capture contexts.
        List vertexCaptureContexts = qgisFeatureEditor != null
                ? qgisFeatureEditor.listCurrentFeatureVertexCaptures(feature)
                : Collections.emptyList();
        qgisFeatureWorkflowController.beginGeometryEdit(feature, vertices, vertexCaptureContexts);
        updateGisModeControls();
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        // Features with an empty name are labelled by id, for example "#42".
        String label = feature.getName().isEmpty()
                ? "#" + feature.getId()
                : feature.getName();
        status("Editing geometry: " + label);
    }

    /**
     * Coordinates within 1e-9 degrees count as equal; in latitude that is about 0.11 mm (1e-9 ×
     * 111 km).
     */
    private boolean isSameCoordinate(GeoPoint first, GeoPoint second) {
        return Math.abs(first.getLatitude() - second.getLatitude()) < 1.0e-9
                && Math.abs(first.getLongitude() - second.getLongitude()) < 1.0e-9;
    }

    private void ensureOsmMapInitialized() {
        ensureOsmMapInitialized(getView());
    }

    private void ensureOsmMapInitialized(View root) {
        if (mapView != null || root == null) {
            return;
        }
        // osmdroid's user agent is set before the map view is obtained so tile requests carry this
        // package name.
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());
        View mapChild = root.findViewById(R.id.map_view);
        // The stub may already have been inflated, in which case the MapView is found directly and
        // the stub is gone.
        if (mapChild instanceof MapView) {
            mapView = (MapView) mapChild;
        } else {
            ViewStub mapStub = root.findViewById(R.id.map_view_stub);
            // With neither view nor stub, mapView stays null so a later call can try again.
            if (mapStub == null) {
                return;
            }
            mapView = (MapView) mapStub.inflate();
        }
        setupMapView();
        syncOsmMapLifecycle();
    }

    private void syncOsmMapLifecycle() {
        if (mapView == null) {
            return;
        }
        // The OSM view is resumed only while this fragment is resumed, visible and in OSM mode;
        // osmMapResumed keeps onResume and onPause calls strictly alternating.
        boolean active = isResumed() && !isHidden() && getCurrentBaseMapMode() == BaseMapController.Mode.OSM;
        if (active && !osmMapResumed) {
            mapView.onResume();
            osmMapResumed = true;
        } else if (!active && osmMapResumed) {
            mapView.onPause();
            osmMapResumed = false;
        }
    }

    private void setupGridMap() {
        // Runs once: a non-null renderer means the grid renderer and viewport already exist.
        if (trackGridView == null || trackGridQgisRenderer != null) {
            return;
        }
        trackGridQgisRenderer = new TrackGridQgisRenderer(trackGridView, gridCoordinateContext, gridProjectionState);
        gridBaseMapViewport = new GridProjectBaseMapViewport(trackGridView, gridCoordinateContext, gridProjectionState);
        if (baseMapController != null) {
            baseMapController.registerRenderer(BaseMapController.Mode.GRID, "grid", trackGridQgisRenderer);
            baseMapController.registerViewport(BaseMapController.Mode.GRID, gridBaseMapViewport);
        }
    }

    private void setupMapView() {
        if (mapView == null) return;
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        // The maximum zoom of 29 lets the view zoom past the usual tile zoom levels.
        mapView.setMaxZoomLevel(29.0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        float startupZoom = prefs.getFloat("map_startup_zoom", 10.0f);
        mapView.getController().setZoom((double) startupZoom);
        // A fixed start center is used until a GNSS position is available.
        mapView.getController().setCenter(new GeoPoint(34.65, 135.45));

        mapOverlayManager = new MapOverlayManager(mapView);
        mapOverlayManager.setTrackGridView(trackGridView);
        // Taps on features are ignored outside QGIS project mode or while a capture or edit is
        // running.
        mapOverlayManager.setOnQgisFeatureTapListener(feature -> {
            if (!isCurrentQgisProjectMode() || isQgisWorkflowActive()) {
                return;
            }
            handleQgisFeatureTap(feature);
        });
        osmBaseMapViewport = new OsmProjectBaseMapViewport(mapView, mapOverlayManager);
        if (baseMapController != null) {
            baseMapController.registerRenderer(BaseMapController.Mode.OSM, "osm", mapOverlayManager);
            baseMapController.registerViewport(BaseMapController.Mode.OSM, osmBaseMapViewport);
        }

        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });
    }

    private void setupGoogleMap() {
        if (googleMapContainer == null || googleMapSetupRequested) {
            return;
        }
        // The flag is set before setup so repeated calls cannot create a second map fragment.
        googleMapSetupRequested = true;
        performGoogleMapSetup();
    }

    private void requestGoogleMapSetupDeferred() {
        requestGoogleMapSetupDeferred(getView());
    }

    private void requestGoogleMapSetupDeferred(View root) {
        if (googleMapContainer == null || googleMapSetupRequested) {
            return;
        }
        googleMapSetupRequested = true;
        // Without a root view there is nothing to post to, so setup runs immediately.
        if (root == null) {
            performGoogleMapSetup();
            return;
        }
        // Setup runs on the next message-loop pass; if the fragment is no longer shown in Google
        // mode by then, the flag is reset so a later request can retry.
        root.post(() -> {
            if (!isAdded() || !isResumed() || isHidden()
                    || getCurrentBaseMapMode() != BaseMapController.Mode.GOOGLE) {
                googleMapSetupRequested = false;
                return;
            }
            performGoogleMapSetup();
        });
    }

    private void performGoogleMapSetup() {
        // The generation and fragment captured here let onMapReady drop callbacks that arrive
        // after the view was recreated or another setup replaced this fragment.
        final int requestGeneration = mapViewGeneration;
        final SupportMapFragment requestedFragment = SupportMapFragment.newInstance();
        googleMapFragment = requestedFragment;
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        // replace() drops any earlier map fragment in the container, so at most one
        // SupportMapFragment lives there.
        tx.replace(R.id.google_map_container, requestedFragment, "google_map");
        // commitAllowingStateLoss lets setup run after state is saved; the transaction can then be
        // lost on restore.
        tx.commitAllowingStateLoss();
        requestedFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Ignore callbacks from a stale map fragment or a destroyed view
                if (!isAdded() || getView() == null
                        || requestGeneration != mapViewGeneration
                        || googleMapFragment != requestedFragment) {
                    return;
                }
                // Map settings, overlays and viewport registration all happen only after the
                // stale-callback check above has passed.
                googleMap = map;
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                applyGoogleMapType();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
                float startupZoom = prefs.getFloat("map_startup_zoom", 10.0f);

                googleMapOverlayManager = new GoogleMapOverlayManager(map, requireContext());
                googleMapOverlayManager.setTrackGridView(trackGridView);
                googleMapOverlayManager.setOnQgisFeatureTapListener(feature -> {
                    if (!isCurrentQgisProjectMode() || isQgisWorkflowActive()) {
                        return;
                    }
                    handleQgisFeatureTap(feature);
                });
                googleBaseMapViewport = new GoogleProjectBaseMapViewport(map, googleMapOverlayManager);
                if (baseMapController != null) {
                    baseMapController.registerRenderer(BaseMapController.Mode.GOOGLE, "google",
                            googleMapOverlayManager);
                    baseMapController.registerViewport(BaseMapController.Mode.GOOGLE, googleBaseMapViewport);
                }
                // Features and selection loaded before the map was ready are drawn now, so the new
                // map shows the current project state.
                if (qgisLayerController != null) {
                    googleMapOverlayManager.drawQgisFeatures(qgisLayerController.getFeatures());
                    QgisFeatureRecord selectedFeature = qgisLayerController.getSelectedFeature();
                    if (selectedFeature != null) {
                        googleMapOverlayManager.setSelectedQgisFeature(selectedFeature);
                    }
                }
                if (baseMapController != null) {
                    baseMapController.refreshActiveTrack();
                }

                // A latitude of exactly 0 is treated as "no GNSS fix yet", so a fix on the equator
                // falls back to the fixed default center.
                if (lastGnssLat != 0) {
                    googleBaseMapViewport.focusOnLocation(lastGnssLat, lastGnssLon, startupZoom, false);
                } else {
                    googleBaseMapViewport.focusOnLocation(34.65, 135.45, startupZoom, false);
                }
                // Pending focus is applied only if Google is still the active mode; otherwise it
                // stays pending for whichever viewport becomes available.
                if (pendingQgisFeatureFocus != null
                        && getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE) {
                    googleBaseMapViewport.focusOnFeature(pendingQgisFeatureFocus, 19.0);
                    pendingQgisFeatureFocus = null;
                }
                updateTrackPanelVisibility();
            }
        });
    }

}
